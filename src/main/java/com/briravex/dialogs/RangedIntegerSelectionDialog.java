/*
 * Lets the user pick an integer from min to max in fixed steps with a SeekBar, shows the chosen
 * real value in a text view, and offers an optional checkbox that can disable both. init shifts
 * and scales the range into seek bar progress starting at 0. onProgressChanged and getProgress map
 * progress back by multiplying by the step and adding min. The layout comes from getLayout and the
 * inflated view is exposed through getView, so a subclass can supply its own layout as long as it
 * holds the same view ids.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private View iView;
    private TextView iProgressView;
    private CheckBox iCheckBox;
    private SeekBar iSeekBar;
    /**
     * Kept from init so that progress can be mapped back to real values in onProgressChanged and
     * getProgress.
     */
    private int iMin, iMax, iStepSize;
    private boolean iDisableSeekBarIfCheckChecked;

    private RangedIntegerSelectionDialog(Context context) {
        super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * stepSize must not be 0, since init divides by it; a null checkBoxMessage hides the checkbox
     * and a null subtitle hides the subtitle line.
     */
    public RangedIntegerSelectionDialog(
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

    public RangedIntegerSelectionDialog(
            Context context,
            String title,
            String subtitle,
            String checkBoxMessage,
            boolean checkBoxValue,
            boolean disableProgressBarIfCheckBoxIsChecked,
            int min,
            int current,
            int max) {
        // Uses a step size of 1, so progress plus min is the real value.
        this(context, title, subtitle, checkBoxMessage, checkBoxValue,
        		disableProgressBarIfCheckBoxIsChecked, min, current, max, 1);
    }

    public RangedIntegerSelectionDialog(
            Context context,
            String title,
            String subtitle,
            int min,
            int current,
            int max,
            int stepSize) {
        this(context, title, subtitle, null, false, false, min, current, max, stepSize);
    }

    public RangedIntegerSelectionDialog(
                Context context,
                String title,
                String subtitle,
                int min,
                int current,
                int max) {
        this(context, title, subtitle, null, false, false, min, current, max);
    }

    /**
     * Called from init, which runs inside the constructor, so an override runs before the
     * subclass's own fields are set and must not depend on them.
     */
    @SuppressWarnings("WeakerAccess")
    protected int getLayout() {
        return R.layout.ranged_integer_selection_dialog;
    }

    private void init(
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
        iView = factory.inflate(getLayout(), null);
        setTitle(title);
        iCheckBox = (CheckBox) iView.findViewById(R.id.check);
        iCheckBox.setText(checkBoxMessage);
        iCheckBox.setChecked(checkBoxValue);
        iCheckBox.setVisibility((checkBoxMessage == null ? View.GONE : View.VISIBLE));
        iCheckBox.setOnCheckedChangeListener(this);
        ((TextView) iView.findViewById(R.id.subtitle)).setText(subtitle);
        ((TextView) iView.findViewById(R.id.subtitle)).setVisibility((subtitle == null ? View.GONE : View.VISIBLE));
        iDisableSeekBarIfCheckChecked = disableProgressBarIfCheckBoxIsChecked;
        iMin = min;
        iMax = max;
        iStepSize = stepSize;
        iSeekBar = (SeekBar) iView.findViewById(R.id.seekbar);
        // The seek bar only handles integer progress starting at 0, so the range
        // is shifted by the minimum and scaled down by the step size.
        iSeekBar.setMax((iMax-iMin)/iStepSize);
        // Example: current 17 with min 5 and step 5 gives progress 12/5 = 2, shown as 15.
        iSeekBar.setProgress((current-iMin)/iStepSize);
        // The seek bar is disabled only when the checkbox is shown, is checked, and the disable
        // option is set.
        iSeekBar.setEnabled((iCheckBox.getVisibility() == View.GONE)||(!iCheckBox.isChecked())||(!iDisableSeekBarIfCheckChecked));
        iSeekBar.setOnSeekBarChangeListener(this);
        // Shows the real value, not the scaled progress
        iProgressView = (TextView) iView.findViewById(R.id.value);
        iProgressView.setText(Integer.toString(iMin + (iSeekBar.getProgress() * iStepSize)));
        // The value text is greyed out together with the seek bar.
        iProgressView.setEnabled(iSeekBar.isEnabled());
        setView(iView);
    }

    protected View getView() {
        return iView;
    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	// Example: progress 3 with min 5 and step 5 shows 20.
    	iProgressView.setText(Integer.toString(iMin + (progress * iStepSize)));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The value text follows the seek bar so both grey out together; without the disable
		// option the checkbox changes neither.
		if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(! isChecked);
			iProgressView.setEnabled(! isChecked);
		}
	}

    /**
     * Uses the same mapping as the value text, so the returned number matches what the user saw.
     */
    public int getProgress() {
    	return iMin + (iSeekBar.getProgress() * iStepSize);
    }

    public boolean isChecked() {
        return iCheckBox.isChecked();
    }
}
