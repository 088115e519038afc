/*
 * Presents a set of strings to an Android Spinner, keyed by integer id. Items live in a
 * SparseArray sorted by key, so an adapter position is the index in key order and the item id is
 * the key. The constructors copy their input into a new array; lists and arrays use each element's
 * index as its id. addItem stores an entry and then calls onChanged on every registered observer.
 * getView and getDropDownView inflate rows whose text is shortened by StringUtilities.reduce, each
 * with its own length limit.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.batterynotifier.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	/**
	 * Length limits passed to StringUtilities.reduce: the larger one for rows in the open
	 * drop-down, the smaller one for the closed spinner.
	 */
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40; 
	private static final int MAX_SHORT_TITLE_LENGTH = 25; 
	
	/**
	 * Returned by both getItemIndex overloads when nothing matches.
	 */
	public static final int NO_ITEM = -1;

	private Context iContext;
	private SparseArray<String> iItems;
	private List<DataSetObserver> iObservers;
	
	/**
	 * Copies entries into a new SparseArray, so later changes to the caller's array do not reach
	 * the adapter; null gives an empty adapter.
	 */
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		iContext = context;
		iItems = new SparseArray<String>();
		if (items != null) {
			for (int i=0;i<items.size();i++) iItems.put(items.keyAt(i), items.valueAt(i));
		}
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null) {
			for (int i=0;i<items.size();i++) iItems.put(i, items.get(i));
		}
	}

	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null) {
			for (int i=0;i<items.length;i++) iItems.put(i, items[i]);
		}
	}
	
	/**
	 * The cast to SparseArray picks the first constructor, so the subclass of overloads is not
	 * ambiguous for null.
	 */
	EnhancedSpinnerAdapter(Context context) {
		this(context, (SparseArray<String>)null);
	}
	
	/**
	 * An id already present has its value replaced, and the count stays the same. The method
	 * returns count minus one, the last position; since entries sort by id, the new entry is at
	 * that position only when its id is the largest.
	 */
	public int addItem(int id, String value) {
		iItems.put(id, value);
		notifyDataSetChanged();
		return iItems.size()-1;
	}
	
	public void addItem(String value) {
		// Uses the first free id from the current count on. Ids 0..n-1 make this the count; with
		// sparse keys such as {0, 5}, the new id 2 sorts between them, and {0, 2} give 3.
		int id = iItems.size();
		while (iItems.indexOfKey(id) >= 0) id++;
		addItem(id, value);
	}
	
	@Override
	public int getCount() {
		return iItems.size();
	}

	@Override
	public Object getItem(int position) {
		// A position is an index in ascending key order, not an id; for keys {2, 7}, position 1 is
		// the value stored under 7.
		return iItems.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return iItems.keyAt(position);
	}

	/**
	 * Scans linearly and widens each int key to long for the comparison.
	 */
	public int getItemIndex(long id) {
		for (int i=0;i<iItems.size();i++) {
			if (iItems.keyAt(i) == id) return i;
		}
		return NO_ITEM;
	}
	
	public int getItemIndex(String value) {
		for (int i=0;i<iItems.size();i++) {
			// Returns the first position whose value equals the argument.
			if (iItems.valueAt(i).equals(value)) return i;
		}
		return NO_ITEM;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView.
		LayoutInflater mInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);				
		((TextView) view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_SHORT_TITLE_LENGTH));
		return view;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored, and an observer already present is not added twice.
		synchronized (iObservers) {
			if ((observer != null) && (!iObservers.contains(observer))) iObservers.add(observer);
		}
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}
	
	/**
	 * Observers are called while the lock on the list is held, so registering from inside
	 * onChanged waits on that same lock.
	 */
	public void notifyDataSetChanged() {
		synchronized (iObservers) {
			for (DataSetObserver observer:iObservers) observer.onChanged();
		}
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The drop-down uses the app's own layout, but it still looks up the standard text1 id.
		View view = mInflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);				
		((TextView) view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return view;
	}

	/**
	 * Ids are returned in position order, which is ascending key order.
	 */
	public List<Integer> getIdentifiers() {
		List<Integer> result = new ArrayList<Integer>();
		for (int i=0;i<iItems.size();i++) result.add(iItems.keyAt(i));
		return result;
	}
	
	public List<String> getValues() {
		List<String> result = new ArrayList<String>();
		for (int i=0;i<iItems.size();i++) result.add(iItems.valueAt(i));
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		return android.R.layout.simple_spinner_item;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
