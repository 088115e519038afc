/*
 * An ArrayList limited to a fixed number of elements. Each add path inserts through ArrayList and
 * then removes index 0 until the size fits, so elements at the head are dropped first. With
 * capacity 3 and contents [a, b, c], add(d) leaves [b, c, d].
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collection;

public class MaxCapacityList<E> extends ArrayList<E> {

    private final int iMaxCapacity;
    
    public MaxCapacityList(int maxCapacity) {
        iMaxCapacity = maxCapacity;
    }
    
    @Override
    public boolean add(E element) {
        boolean result = super.add(element);
        if (result) while (size() > iMaxCapacity) remove(0);
        return result;
    }
    
    @Override
    public void add(int index, E element) {
        // Trimming always removes from index 0, so add(0, x) on a full list removes x itself.
        super.add(index, element);
        while (size() > iMaxCapacity) remove(0);
    }
    
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = super.addAll(collection);
        if (result) while (size() > iMaxCapacity) remove(0);
        return result;
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean result = super.addAll(index,  collection);
        if (result) while (size() > iMaxCapacity) remove(0);
        return result;
    }

}
