/*
 * Static helpers for lists. They convert between a list and a delimited string (newline by
 * default), parse such strings into Long or Integer lists, sort Long lists, and copy, merge and
 * compare lists. Each getStrings, getLongs and getIntegers overload appends to the list it is
 * given, or to a new one when null, so several strings can be collected into one list.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUtilities {
    
    /**
     * Default separator for the overloads that take none; the split methods treat the separator as
     * a regular expression.
     */
    private static final String VALUES_SEPARATOR = "\n";

    public static int indexOf(List<?> list, Object element, int notPresentResult) {
        int index = list.indexOf(element);
        // Maps the -1 that List.indexOf returns for a missing element to a value the caller
        // chooses.
        return index != -1 ? index : notPresentResult;
    }

    public static int indexOf(Object[] array, Object element, int notPresentResult) {
        // Calls each entry's equals with element, so array entries must be non-null; a null array
        // gives notPresentResult.
        if (array != null) for (int i=0;i<array.length;i++) if (array[i].equals(element)) return i;
        return notPresentResult;
    }

    /**
     * Sorts in place and returns the same list; null is returned as is. The comparators compare
     * the unboxed values, so [3, 1, 2] becomes [1, 2, 3] ascending or [3, 2, 1] descending.
     */
    public static List<Long> sort(List<Long> values, boolean ascending) {
        if (values == null) return values;
        if (ascending) {
            Collections.sort(values, new Comparator<Long>() {
                @Override
                public int compare(Long lhs, Long rhs) {
                    if (lhs < rhs) return -1;
                    if (lhs > rhs) return 1;
                    return 0;
                }
            });
        } else {
            Collections.sort(values, new Comparator<Long>() {
                @Override
                public int compare(Long lhs, Long rhs) {
                    if (lhs < rhs) return 1;
                    if (lhs > rhs) return -1;
                    return 0;
                }
            });
        }
        return values;
    }
    
    //////////////////////////////////////////////////////////////////////

    public static List<String> getStrings(List<String> list, String stringList, String separator) {
        if (list == null) list = new ArrayList<>();
        if ((stringList != null) && (stringList.length() > 0)) {
            // String.split drops trailing empty pieces: "a\n\nb\n" gives [a, "", b]. An empty or
            // null string adds nothing.
            String[] values = stringList.split(separator);
            for (String value:values) list.add(value);
        } 
        return list;
    }

    public static List<String> getStrings(List<String> list, String stringList) {
        return getStrings(list, stringList, VALUES_SEPARATOR);
    }

    public static List<String> getStrings(String stringList, String separator) {
        return getStrings(null, stringList, separator);
    }

    public static List<String> getStrings(String stringList) {
        return getStrings(null, stringList, VALUES_SEPARATOR);
    }

    //////////////////////////////////////////////////////////////////////

    public static String getString(List<?> list, String separator) {
        String result = "";
        if ((list != null) && (!list.isEmpty())) {
            String cat = "";
            for (int i=0,size=list.size();i<size;i++) {
                // cat is empty only for the first element, so [a, b] with "," gives "a,b" and a
                // single element gets no separator.
                result += String.format("%s%s", cat, list.get(i).toString());
                cat = separator;
            }
        }
        return result;
    }

    public static String getString(List<?> list) {
        return getString(list, VALUES_SEPARATOR);
    }

    public static String getString(String[] list, String separator) {
        String result = "";
        if ((list != null) && (list.length > 0)) {
            String cat = "";
            for (String string:list) {
                result += String.format("%s%s", cat, string);
                cat = separator;
            }
        }
        return result;
    }

    public static String getString(String[] list) {
        return getString(list, VALUES_SEPARATOR);
    }

    //////////////////////////////////////////////////////////////////////

	public static List<Long> getLongs(List<Long> list, String stringList, String separator) {
	    if (list == null) list = new ArrayList<>();
	    if ((stringList != null) && (stringList.length() > 0)) {
	        String[] values = stringList.split(separator);
	        // Long.parseLong throws NumberFormatException on a non-numeric or empty piece, such as
	        // the middle of "1\n\n2"; values parsed before that stay in the list.
	        for (String value:values) list.add(Long.parseLong(value));
	    }
	    return list;
	}
    
	public static List<Long> getLongs(List<Long> list, String stringList) {
	    return getLongs(list, stringList, VALUES_SEPARATOR);
	}
    
	public static List<Long> getLongs(String stringList, String separator) {
	    return getLongs(null, stringList, separator);
	}
    
	public static List<Long> getLongs(String stringList) {
	    return getLongs(null, stringList, VALUES_SEPARATOR);
	}

    //////////////////////////////////////////////////////////////////////

	public static List<Integer> getIntegers(List<Integer> list, String stringList, String separator) {
	    if (list == null) list = new ArrayList<>();
	    if ((stringList != null) && (stringList.length() > 0)) {
	        String[] values = stringList.split(separator);
	        // Integer.parseInt also throws for values outside the int range; earlier entries
	        // remain added.
	        for (String value:values) list.add(Integer.parseInt(value));
	    }
	    return list;
	}
    
	public static List<Integer> getIntegers(List<Integer> list, String stringList) {
	    return getIntegers(list, stringList, VALUES_SEPARATOR);
	}
    
	public static List<Integer> getIntegers(String stringList, String separator) {
	    return getIntegers(null, stringList, separator);
	}
    
	public static List<Integer> getIntegers(String stringList) {
	    return getIntegers(null, stringList, VALUES_SEPARATOR);
	}

	//////////////////////////////////////////////////////////////////////
	
    public static <E> List<E> clone(List<E> original) {
        // Makes a shallow copy: the elements are shared, not cloned. Null gives null rather than
        // an empty list.
        List<E> result = null;

        if (original != null) {
            result = new ArrayList<>();
            for (E item:original) result.add(item);
        }
        return result;
    }

    public static List<String> trim(List<String> list) {
        // Replaces each entry with its trimmed form, in place.
        if (list != null) for (int i=0;i<list.size(); i++) list.set(i, list.get(i).trim());
        return list;
    }

    public static <E> void copy(List<E> list, List<E> values) {
        // Clears list first, so null values leaves it empty.
        list.clear();
        if (values != null) for (E e:values) list.add(e);
    }

    public static <E> void combine(List<E> list, List<E> values, boolean duplicateds) {
        if ((values != null) && (!values.isEmpty())) {
            // With duplicateds false, each element is checked against list as it grows, so [1]
            // combined with [2, 2] gives [1, 2].
            for (E e:values) if ((duplicateds) || (!list.contains(e))) list.add(e);
        }
    }

    public static <E> boolean equals(List<E> list1, List<E> list2) {
        if (list1 == null) return list2 == null;
        if (list2 == null) return false;
        if (list1.size() != list2.size()) return false;
        // Only checks that both lists have the same size and that every element of list1 is in
        // list2. Order is ignored, and so [a, a, b] and [a, b, b] compare equal.
        for (E e:list1) if (!list2.contains(e)) return false;
        return true;
    }
}
