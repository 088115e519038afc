/*
 * Offers a list of choices as checkboxes for multi-select or radio buttons for single select, and
 * reports which values are ticked. Constructors taking a list or array of current values build a
 * multi-select dialog, and those taking one current value build a single-select one. All of them
 * funnel into init, which wraps each description and value in a ListViewItem with its checked and
 * enabled state. That state is the model: getView rebinds the row widgets from it, and their
 * clicks and check changes write back to it and then call onSelectionChange to enable or disable
 * the positive button.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	private ListViewAdapter iAdapter;
	
	private ListSelectionDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> currentValues, List<String> disabledValues) {
		this(context);
		// Passing true selects multi-select. A null disabled list becomes an empty one so init can
		// call contains on it.
		init(title, descriptions, values, true, currentValues, (disabledValues == null) ? new ArrayList<String>() : disabledValues);
		LogUtilities.show(this, "Class created");
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> currentValues, String[] disabledValues) {
		this(context, title, descriptions, values, currentValues, (disabledValues == null) ? null : Arrays.asList(disabledValues));
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String[] currentValues, String[] disabledValues) {
		// currentValues may be null, meaning nothing is ticked, but descriptions and values may
		// not be null.
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), (currentValues == null) ? null : Arrays.asList(currentValues), disabledValues);
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> currentValues) {
		// The cast picks the List overload rather than the String[] one for the null argument.
		this(context, title, descriptions, values, currentValues, (List<String>) null);
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String currentValue, List<String> disabledValues) {
		this(context);
		List<String> currentValues = new ArrayList<String>();
		currentValues.add(currentValue);
		// For single select, the one current value is wrapped in a list so both modes share init.
		init(title, descriptions, values, false, currentValues, (disabledValues == null) ? new ArrayList<String>() : disabledValues);
		LogUtilities.show(this, "Class created");
	}
	
	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String currentValue, String[] disabledValues) {
		this(context, title, descriptions, values, currentValue, (disabledValues == null) ? null : Arrays.asList(disabledValues));
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String currentValue, String[] disabledValues) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), currentValue, disabledValues);
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String currentValue) {
		this(context, title, descriptions, values, currentValue, (List<String>) null);
	}

	private void init(String title, List<String> descriptions, List<String> values, boolean multiSelection, List<String> currentValues, List<String> disabledValues) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
		setTitle(title);
		iAdapter = new ListViewAdapter(getContext(), multiSelection);
		// Items are checked when their value is in currentValues and disabled when it is in
		// disabledValues. For example, values [a,b,c] with current [b] and disabled [c] gives b
		// checked and c greyed out.
		for(int i=0;i<values.size();i++)
			iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), (currentValues == null) ? false : currentValues.contains(values.get(i)), ! disabledValues.contains(values.get(i))));
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(view);
	}

	/**
	 * The positive button is enabled only while an enabled item is checked. This is called when
	 * shown and from clicks, after the buttons exist.
	 */
	private void onSelectionChange() {
		this.getButton(BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
	}
	
	@Override
	public void show() {
		// The first button state reflects the preset checks, so a dialog whose only preset value
		// is disabled opens with the positive button off.
		super.show();
		onSelectionChange();
	}
	
	/**
	 * Values are returned in list order and include checked items that are disabled, which
	 * checkExists ignores. With b checked but disabled, this returns [b] while the positive button
	 * stays off.
	 */
	public List<String> getSelection() {
		return iAdapter.getSelection();
	}
	
	public String getSelected() {
		List<String> list = getSelection();
		// With nothing checked, the first item's value is returned as a default.
		return (list.isEmpty()) ? iAdapter.getItem(0).getValue() : list.get(0);
	}

	private class ListViewItem {
		private final String iDescription, iValue;
		/**
		 * Only iChecked changes after construction; the adapter writes it from row events.
		 */
		private boolean iChecked;
		private final boolean iEnabled;
		
		ListViewItem(String description, String value, boolean checked, boolean enabled) {
			iDescription = description; iValue = value; iChecked = checked; iEnabled = enabled;
		}
		
		public String getDescription() { return iDescription; }
		public String getValue() { return iValue; }
		public boolean isChecked() { return iChecked; }
		public void setChecked(boolean checked) { iChecked = checked; }
		public void swapChecked() { iChecked = ! iChecked; }
		public boolean isEnabled() { return iEnabled; }
	}
	
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		/**
		 * Fixed for the dialog's lifetime, this decides between checkbox and radio rows and how
		 * clicks update the model.
		 */
		private final boolean iMultiSelect;
		ListViewAdapter(Context context, boolean multiSelect) {
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multiSelect;
		}
		
		private View getMultiSelectView(int position, View convertView, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (convertView == null)
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) convertView.findViewById(R.id.description)).setText(item.getDescription());
			((TextView) convertView.findViewById(R.id.description)).setEnabled(item.isEnabled());
			// One row layout holds both widgets, so multi-select hides the radio and shows the
			// checkbox.
			convertView.findViewById(androidx.appcompat.R.id.radio).setVisibility(View.GONE);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
			check.setVisibility(View.VISIBLE);
			check.setEnabled(item.isEnabled());
			// The listener is detached while the model state is pushed into the recycled widget,
			// so the rebind doesn't fire onCheckedChanged and write a stale value back.
			check.setOnCheckedChangeListener(null);
			check.setChecked(item.isChecked());
			check.setOnCheckedChangeListener(this);
			// Both the widget and the row carry the position, which the listeners use to find the
			// item.
			check.setTag(Integer.valueOf(position));
			convertView.setTag(Integer.valueOf(position));
			convertView.setOnClickListener(this);
			return convertView;
		}
		
		private View getSingleSelectView(int position, View convertView, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (convertView == null)
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) convertView.findViewById(R.id.description)).setText(item.getDescription());
			((TextView) convertView.findViewById(R.id.description)).setEnabled(item.isEnabled());
			convertView.findViewById(R.id.check).setVisibility(View.GONE);
			// Single select is the mirror case: the checkbox is hidden and the radio shown, again
			// with its listener detached during the rebind.
			RadioButton radio = (RadioButton) convertView.findViewById(androidx.appcompat.R.id.radio);
			radio.setVisibility(View.VISIBLE);
			radio.setEnabled(item.isEnabled());
			radio.setOnCheckedChangeListener(null);
			radio.setChecked(item.isChecked());
			radio.setOnCheckedChangeListener(this);
			radio.setTag(Integer.valueOf(position));
			convertView.setTag(Integer.valueOf(position));
			convertView.setOnClickListener(this);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return iMultiSelect ? getMultiSelectView(position, convertView, parent) : getSingleSelectView(position, convertView, parent);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// In single select, an unchecked radio just clears its item. A checked one goes
			// through onClick, which clears the previous choice and checks this one; the radio's
			// tag is the position, so onClick finds the same item. Multi-select writes the new
			// state directly and refreshes the button.
			if (! iMultiSelect) {
				if (! isChecked) getItem(((Integer) button.getTag()).intValue()).setChecked(false);
				else onClick(button);
			} else { getItem(((Integer) button.getTag()).intValue()).setChecked(isChecked); onSelectionChange(); }
		}
		
		@Override
		public void onClick(View view) {
			ListViewItem item = getItem(((Integer) view.getTag()).intValue());
			// A disabled value can't be changed by its row either.
			if (! item.isEnabled()) return;
			// In single select, tapping an unchecked item unchecks the first checked item and
			// checks this one: with b checked, tapping c leaves only c checked. Tapping an already
			// checked single-select row changes nothing.
			if ((! iMultiSelect) && (! item.isChecked())) {
				for(int s=0;s<getCount();s++) {
					ListViewItem it = getItem(s);
					if (it.isChecked()) { it.swapChecked(); break; }
				}
				item.swapChecked();
				onSelectionChange();
				// Rebinding the rows makes the previously chosen radio show unticked.
				notifyDataSetChanged();
			} else if (iMultiSelect) {
				// In multi-select, each row tap flips the item.
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		public List<String> getSelection() {
			List<String> list = new ArrayList<String>();
			for(int i=0;i<getCount();i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) list.add(item.getValue());
			}
			return list;
		}
		
		/**
		 * The result is true when any item is both enabled and checked; a checked item that is
		 * disabled doesn't count.
		 */
		public boolean checkExists() {
			for(int i=0;i<getCount();i++) if ((getItem(i).isEnabled()) && (getItem(i).isChecked())) return true;
			return false;
		}
	}
}
