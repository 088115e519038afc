package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over EnhancedListItem rows, showing only the rows visible at the last
 * notifyDataSetChanged, each with its own layout.
 */
public class EnhancedArrayAdapter extends BaseAdapter {
	private final Context iContext;
	private final List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
	private final List<EnhancedListItem> iVisibleItems = new ArrayList<EnhancedListItem>();

	public EnhancedArrayAdapter(Context context) {
		iContext = context;
	}

	public void add(EnhancedListItem item) {
		iItems.add(item);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Visibility is evaluated here and only here, so the count stays what the list was last
		// told.
		iVisibleItems.clear();
		for (EnhancedListItem item : iItems) if (item.isVisible()) iVisibleItems.add(item);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return iVisibleItems.size();
	}

	@Override
	public EnhancedListItem getItem(int position) {
		return iVisibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		// Rows may use different layouts, so convertView is not reused; every call inflates a
		// fresh view.
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(item.getLayout(), parent, false);
		item.initializeView(iContext, view, position);
		return view;
	}
}
