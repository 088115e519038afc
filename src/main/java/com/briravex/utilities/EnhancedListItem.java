package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * A row of an EnhancedArrayAdapter: its layout, how to fill it, and whether it is listed now.
 */
public abstract class EnhancedListItem {
	protected final EnhancedArrayAdapter iAdapter;

	public EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
	}

	public abstract void initializeView(Context context, View view, int position);

	public abstract int getLayout();

	/**
	 * Asked again on every notifyDataSetChanged of the adapter. Rows are listed unless a subclass
	 * says otherwise.
	 */
	public boolean isVisible() {
		return true;
	}
}
