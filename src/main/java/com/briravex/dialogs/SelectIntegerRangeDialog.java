/*
 * Lets the user choose a lower and an upper integer bound between min and max with two seek bars
 * that both run over 0 to max - min. onProgressChanged keeps the first bar at or below the second,
 * pulling the other bar along when one crosses it, and disables a bar that has no room left to
 * move. show runs that handler once for each bar to fill in the value texts and enabled states.
 * getValues returns both bounds shifted back up by min.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

public class SelectIntegerRangeDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private SeekBar iSeekBar1, iSeekBar2;
	private TextView iSeekBar1Value, iSeekBar2Value;
	private int iMin, iMax;

    private SelectIntegerRangeDialog(Context context) {
        super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * seekAValue and seekBValue are progress offsets from min, not absolute values.
     */
    public SelectIntegerRangeDialog(Context context, String title, String subtitle, int min, int max, int seekAValue, int seekBValue) {
    	this(context);
        init(title, subtitle, min, max, seekAValue, seekBValue);
        LogUtilities.show(this, "Class created");
    }

    /**
     * subtitle is a string resource id and is resolved before delegating.
     */
    public SelectIntegerRangeDialog(Context context, String title, int subtitle, int min, int max, int seekAValue, int seekBValue) {
    	this(context, title, context.getString(subtitle), min, max, seekAValue, seekBValue);
    }

    public void init (String title, String subtitle, int min, int max, int seekAValue, int seekBValue) {
        LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.select_integer_range_dialog, null);
        setTitle(title);
        iMin = min;
        iMax = max;
        ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);

        iSeekBar1Value = (TextView) view.findViewById(R.id.seekbar1_value);
        iSeekBar1 = (SeekBar) view.findViewById(R.id.seekbar1);
        iSeekBar1.setMax(iMax - iMin);
        // The first start value is raised to at least 0, and the second is capped at the bars'
        // maximum, iMax - iMin. Displayed and returned values add iMin to progress.
        iSeekBar1.setProgress(Math.max(0, seekAValue));
        // The listener is attached only after the starting progress is set, so no value text is
        // written here; show fills the texts in.
        iSeekBar1.setOnSeekBarChangeListener(this);

        iSeekBar2Value = (TextView) view.findViewById(R.id.seekbar2_value);
        iSeekBar2 = (SeekBar) view.findViewById(R.id.seekbar2);
        iSeekBar2.setMax(iMax - iMin);
        iSeekBar2.setProgress(Math.min(iMax - iMin, seekBValue));
        iSeekBar2.setOnSeekBarChangeListener(this);
        setView(view);
    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	// Example: min 20, max 80, bars 0 to 60. Moving bar 1 to 60 shows 80, raises bar 2 to 60
    	// if it was lower, and disables bar 2, since its only allowed value is then 60.
    	if (seekBar == iSeekBar1) {
        	iSeekBar1Value.setText(Integer.toString(iMin + progress));
        	// Raising bar 2 through setProgress calls this handler again for bar 2, which updates
        	// bar 2's own value text.
        	if (iSeekBar2.getProgress() < progress) iSeekBar2.setProgress(progress);
        	iSeekBar2.setEnabled(progress < iMax - iMin);
        	iSeekBar2Value.setEnabled(progress < iMax - iMin);
    	} else {
    		iSeekBar2Value.setText(Integer.toString(iMin + progress));
    		// Likewise, lowering bar 1 updates bar 1's text through the nested call.
    		if (iSeekBar1.getProgress() > progress) iSeekBar1.setProgress(progress);
    		// At 0 the upper bar leaves the lower bar no value other than 0.
    		iSeekBar1.setEnabled(progress > 0);
    		iSeekBar1Value.setEnabled(progress > 0);
    	}
    }
    
    @Override
	public void show() {
    	super.show();
    	// Bar 1 runs first, so a starting bar 2 below bar 1 is raised before bar 2's own pass
    	// writes its text.
    	onProgressChanged(iSeekBar1, iSeekBar1.getProgress(), false);
    	onProgressChanged(iSeekBar2, iSeekBar2.getProgress(), false);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

    public int[] getValues() {
        int []result = new int[2];
        // Example: progress 10 and 45 with min 20 give [30, 65].
        result[0] = iMin + iSeekBar1.getProgress();
        result[1] = iMin + iSeekBar2.getProgress();
        return result;
    }
}
