/*
 * Lets the user choose an amount with a NumberPicker and a time unit with a Spinner built from the
 * given unit labels. An optional checkbox, when shown and checked, disables both. The checkbox's
 * checked state counts only while the checkbox is visible: onCheckedChanged and isChecked both
 * ignore it otherwise. getValue and getType return the picked amount and the position of the
 * chosen unit in the timeUnit array.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.batterynotifier.R;

public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
    private NumberPicker iNumberPicker;
    private Spinner iSpinner;
    private CheckBox iCheckBox;
    /**
     * Stored because a hidden checkbox still holds a checked state, which must not disable the
     * inputs or be reported.
     */
    private boolean iCheckBoxVisible;
    
    private SelectTimeIntervalDialog(Context context) {
        super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Builds the dialog with the checkbox hidden, unchecked and without text.
     */
    public SelectTimeIntervalDialog(
			Activity parent,
			String subtitle,
			int value,
			int min,
			int max,
			String timeUnit[],
			int timeUnitIndex
			) {
    	this(parent);
    	init(subtitle, value, min, max, timeUnit, timeUnitIndex, false, null, false);
    }
    
    public SelectTimeIntervalDialog(
			Activity parent,
			String subtitle,
			int value,
			int min,
			int max,
			String timeUnit[],
			int timeUnitIndex,
			boolean checkBoxVisible,
			String checkBoxText,
			boolean checkBoxChecked
			) {
    	this(parent);
    	init(subtitle, value, min, max, timeUnit, timeUnitIndex, checkBoxVisible, checkBoxText, checkBoxChecked);
    }
    
    private void init(
			String subtitle,
			int value,
			int min,
			int max,
			String timeUnit[],
			int timeUnitIndex,
			boolean checkBoxVisible,
			String checkBoxText,
			boolean checkBoxChecked
			) {
        LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.select_time_interval_dialog, null);
        ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
        iNumberPicker = (NumberPicker) view.findViewById(R.id.value);
        iNumberPicker.setMinValue(min);
        iNumberPicker.setMaxValue(max);
        // A value below min is raised to min.
        iNumberPicker.setValue(Math.max(min, value));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, timeUnit);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iSpinner = (Spinner) view.findViewById(R.id.type);
        iSpinner.setAdapter(spinnerAdapter);
        // timeUnitIndex is a position in timeUnit.
        iSpinner.setSelection(timeUnitIndex);
        iCheckBoxVisible = checkBoxVisible;
        // The inflated layout must contain a checkbox with this appcompat id.
        iCheckBox = (CheckBox) view.findViewById(androidx.appcompat.R.id.checkbox);
        iCheckBox.setText(checkBoxText);
        iCheckBox.setChecked(checkBoxChecked);
        iCheckBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
        iCheckBox.setOnCheckedChangeListener(this);
        setView(view);
        // setChecked ran before the listener was attached, so the handler is called directly to
        // apply the initial enabled state.
        onCheckedChanged(iCheckBox, iCheckBox.isChecked());
    }
    
    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// Example: a hidden checkbox created as checked still leaves the picker and spinner
    	// enabled.
    	isChecked = (iCheckBoxVisible && isChecked);
		iNumberPicker.setEnabled(! isChecked);
		iSpinner.setEnabled(! isChecked);
	}

    public boolean isChecked() {
    	return ((iCheckBoxVisible)&&(iCheckBox.isChecked()));
    }
    
    public int getValue() {
    	// Clearing focus makes the picker take in a value typed into its edit field before the
    	// value is read.
    	iNumberPicker.clearFocus();
    	return iNumberPicker.getValue();
    }

    public int getType() {
    	// The result is a position in the timeUnit array passed to the constructor.
    	return iSpinner.getSelectedItemPosition();
    }
}
