/*
 * Presents a list of descriptions where tapping a row at once reports the matching value to a
 * listener, with no checkboxes or buttons. The constructors pair descriptions with values into
 * ListViewItem objects held by an ArrayAdapter. When an item is bound to a row, it makes itself
 * that row's click listener, so onClick routes its value through onItemSelected to the
 * OnValueSelected callback. Nothing in this class dismisses the dialog.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.batterynotifier.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionByClickDialog extends AlertDialog {
	public static interface OnValueSelected {
		void onSelected(ListSelectionByClickDialog dialog, String value);
	}

	private ListViewAdapter iAdapter;
	private OnValueSelected iListener;
	
	/**
	 * Below Lollipop the Holo light dialog theme is used with a transparent window background;
	 * later versions use the app's dialog theme.
	 */
	private ListSelectionByClickDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public ListSelectionByClickDialog(Context context, String title, List<String> descriptions, List<String> values, OnValueSelected listener) {
		this(context);
		init(title, descriptions, values, listener);
	}
	
	/**
	 * Arrays.asList throws on a null array, so both arrays are required here.
	 */
	public ListSelectionByClickDialog(Context context, String title, String[] descriptions, String[] values, OnValueSelected listener) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), listener);
	}

	private void init(String title, List<String> descriptions, List<String> values, OnValueSelected listener) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
		if (title != null) setTitle(title);
		iAdapter = new ListViewAdapter(getContext());
		// Descriptions and values are parallel lists. The loop runs over values, so descriptions
		// needs at least as many entries: three values use descriptions 0 to 2.
		for(int i=0;i<values.size();i++) iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i)));
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
		// A null listener is allowed; clicks are then ignored in onItemSelected.
		iListener = listener;
		setView(view);
	}

	private void onItemSelected(String value) {
		if (iListener != null) iListener.onSelected(this, value);
	}

	private class ListViewItem implements View.OnClickListener {
		private final String iDescription, iValue;
		
		ListViewItem(String description, String value) {
			iDescription = description; iValue = value;
		}
		
		/**
		 * Rows are recycled, so each bind sets both the text and the click listener. A reused row
		 * then reports the value of the item it now shows.
		 */
		public View getView(View view) {
			((TextView) view.findViewById(R.id.description)).setText(iDescription);
			view.setOnClickListener(this);
			return view;
		}
		
		@Override
		public void onClick(View view) {
			onItemSelected(iValue);
		}
	}
	
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> {
		ListViewAdapter(Context context) {
			// Resource id 0 is passed because getView inflates the rows itself.
			super(context, 0, new ArrayList<ListViewItem>());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (convertView == null)
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_by_click_dialog_item, null);
			item.getView(convertView);
			return convertView;
		}
	}
}
