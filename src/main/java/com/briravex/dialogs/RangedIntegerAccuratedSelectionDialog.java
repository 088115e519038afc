/*
 * Lets the user pick an integer from min to max in fixed steps with a NumberPicker, with an
 * optional checkbox that can disable the picker. init maps the real range onto the consecutive
 * picker values min, min+1 and so on, one per step, and for steps above 1 sets labels that show
 * the real numbers. getProgress maps the picker value back to a real value. onCheckedChanged ties
 * the picker's enabled state to the checkbox only when the constructor asked for that.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerAccuratedSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
    private CheckBox iCheckBox;
    private boolean iDisableSeekBarIfCheckChecked;
    private NumberPicker iNumberPicker;
    /**
     * Kept from init so that getProgress can turn a picker value back into a real value.
     */
    private int iMin, iStepSize;

    private RangedIntegerAccuratedSelectionDialog(Context context) {
        super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * stepSize must not be 0, since init divides by it; a null checkBoxMessage hides the checkbox
     * and a null subtitle hides the subtitle line.
     */
    public RangedIntegerAccuratedSelectionDialog(
            Context context,
            String title,
            String subtitle,
            String checkBoxMessage,
            boolean checkBoxValue,
            boolean disableProgressBarIfCheckBoxIsChecked,
            int min,
            int current,
            int max,
            int stepSize) {
    	this(context);
        init(title, subtitle, checkBoxMessage, checkBoxValue,
        		disableProgressBarIfCheckBoxIsChecked, min, current, max, stepSize);
        LogUtilities.show(this, "Class created");
    }

    public RangedIntegerAccuratedSelectionDialog(
            Context context,
            String title,
            String subtitle,
            String checkBoxMessage,
            boolean checkBoxValue,
            boolean disableProgressBarIfCheckBoxIsChecked,
            int min,
            int current,
            int max) {
        // Uses a step size of 1, so picker values equal real values.
        this(context, title, subtitle, checkBoxMessage, checkBoxValue,
        		disableProgressBarIfCheckBoxIsChecked, min, current, max, 1);
    }

    public RangedIntegerAccuratedSelectionDialog(
            Context context,
            String title,
            String subtitle,
            int min,
            int current,
            int max,
            int stepSize) {
        // Builds the dialog with no checkbox, so the picker is always enabled.
        this(context, title, subtitle, null, false, false, min, current, max, stepSize);
    }

    public RangedIntegerAccuratedSelectionDialog(
            Context context,
            String title,
            String subtitle,
            int min,
            int current,
            int max) {
        this(context, title, subtitle, null, false, false, min, current, max);
    }

    public void init(
    		String title,
    		String subtitle,
    		String checkBoxMessage,
    		boolean checkBoxValue,
    		boolean disableProgressBarIfCheckBoxIsChecked,
    		int min,
    		int current,
    		int max,
    		int stepSize) {
        LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.ranged_integer_accurated_selection_dialog, null);
        setTitle(title);
        iCheckBox = (CheckBox) view.findViewById(R.id.check);
        iCheckBox.setText(checkBoxMessage);
        iCheckBox.setChecked(checkBoxValue);
        iCheckBox.setVisibility((checkBoxMessage == null ? View.GONE : View.VISIBLE));
        iCheckBox.setOnCheckedChangeListener(this);
        ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
        ((TextView) view.findViewById(R.id.subtitle)).setVisibility((subtitle == null ? View.GONE : View.VISIBLE));
        iDisableSeekBarIfCheckChecked = disableProgressBarIfCheckBoxIsChecked;
        iNumberPicker = (NumberPicker) view.findViewById(R.id.value);
        // The picker counts steps from min, so each of its values has one label below.
        iNumberPicker.setMaxValue(min + (max-min)/stepSize);
        iNumberPicker.setMinValue(min);
        iMin = min;
        iStepSize = stepSize;
        // With a step of 1 the picker values already are the real values, so no labels are set.
        // Otherwise the array holds (max-min)/stepSize+1 entries, the same count as the picker
        // values, and the loop fills exactly that many. Example: min 10, max 50, step 10 gives
        // picker values 10 to 14 labelled 10, 20, 30, 40, 50.
        if (stepSize > 1) {
        	String displayedValues[] = new String[(max-min)/stepSize+1];
        	int count=0, number=min;
        	while (number <= max) {
        		displayedValues[count++] = String.valueOf(number);
        		number += stepSize;
        	}
            iNumberPicker.setDisplayedValues(displayedValues);
        }
        // Rounds current down to a step: with the example above, current 35 gives picker value 10
        // + 25/10 = 12, shown as 30.
        iNumberPicker.setValue(min + (current-min)/stepSize);
        // The picker is disabled only when the checkbox is shown, is checked, and the disable
        // option is set.
        iNumberPicker.setEnabled(
        		(iCheckBox.getVisibility() == View.GONE)||
        		(! iCheckBox.isChecked())||
        		(! iDisableSeekBarIfCheckChecked));
        setView(view);
   }

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without the disable option, checking or unchecking has no effect on the picker.
		if (iDisableSeekBarIfCheckChecked) iNumberPicker.setEnabled(! isChecked);
	}

    public int getProgress() {
        // Clearing focus makes the picker take in a value typed into its edit field before the
        // value is read.
        iNumberPicker.clearFocus();
    	// Example: picker value 12 with min 10 and step 10 gives 10 + 2*10 = 30.
    	return iMin + (iNumberPicker.getValue()-iMin)*iStepSize;
    }

    public boolean isChecked() {
        return iCheckBox.isChecked();
    }
}
