/*
 * Shows one to three labelled text fields in a dialog and keeps the positive button enabled only
 * while every field marked as not accepting empty values holds text. The constructors pack their
 * per-field arguments into parallel arrays for init. init inflates the layout, fills the fields,
 * and hides unused rows and empty labels. Required fields report each edit through onTextChanged,
 * which rechecks all fields and passes the result through an optional listener before it reaches
 * the button. show must run before the button state is first applied; it also focuses the first
 * field and forces the soft keyboard up, and dismiss hides the keyboard again.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	/**
	 * Lets the caller override the computed button state: the value it returns, not the enable
	 * argument, is what the positive button receives, so it can veto enabling or enable the button
	 * despite an empty required field.
	 */
	public interface OnButtonStateChanged {
		boolean onButtonStateChanged(MultiEditTextDialog dialog, boolean enable);
	}

	/**
	 * Parallel to iAcceptEmptyValues: both get one entry per shown field, so their length is the
	 * field count that getText and setAcceptButtonState rely on.
	 */
	private EditText iTextEditViews[];
	private Boolean iAcceptEmptyValues[];
	
	private OnButtonStateChanged iOnButtonStateChangedListener = null;

    /**
     * Pre-Lollipop devices get the Holo light dialog theme with a transparent window background;
     * newer ones get the app's own dialog theme.
     */
    private MultiEditTextDialog (Context context) {
    	super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public MultiEditTextDialog (
    		Context context,
    		String text1, String text2, String text3,
    		boolean acceptEmptyValue1, boolean acceptEmptyValue2, boolean acceptEmptyValue3,
    		String label1, String label2, String label3) {
    	this(context);
        init(new String[] {text1, text2, text3},
        	 new Boolean[] {acceptEmptyValue1, acceptEmptyValue2, acceptEmptyValue3},
        	 new String[] {label1, label2, label3});
    	LogUtilities.show(this, "Class created");
    }

    public MultiEditTextDialog (
    		Context context,
    		String text1, String text2,
    		boolean acceptEmptyValue1, boolean acceptEmptyValue2,
    		String label1, String label2) {
    	this(context);
        init(new String[] {text1, text2},
        	 new Boolean[] {acceptEmptyValue1, acceptEmptyValue2},
        	 new String[] {label1, label2});
    	LogUtilities.show(this, "Class created");
    }

    public MultiEditTextDialog (Context context, String text, boolean acceptEmptyValue, String label) {
    	this(context);
        init(new String[] {text}, new Boolean[] {acceptEmptyValue}, new String[] {label});
    	LogUtilities.show(this, "Class created");
    }

    public MultiEditTextDialog (Context context, String text, boolean acceptEmptyValue, int labelId) {
        // A label id of 0 becomes a null label, which init hides.
        this(context, text, acceptEmptyValue, (labelId == 0 ? null : context.getString(labelId)));
    }

    public MultiEditTextDialog (Context context, String text, boolean acceptEmptyValue) {
        this(context, text, acceptEmptyValue, (String) null);
    }

    public MultiEditTextDialog (
            Context context,
            String text1, String text2,
            boolean acceptEmptyValue1, boolean acceptEmptyValue2,
            int label1, int label2) {
        // Each label id of 0 becomes a null label, so that row's label is hidden while its field
        // stays visible.
        this(context, text1, text2, acceptEmptyValue1, acceptEmptyValue2,
                (label1 == 0 ? null : context.getString(label1)),
                (label2 == 0 ? null : context.getString(label2)));
    }

    public MultiEditTextDialog (
            Context context,
            String text1, String text2, String text3,
            boolean acceptEmptyValue1, boolean acceptEmptyValue2, boolean acceptEmptyValue3,
            int label1, int label2, int label3) {
        this(context, text1, text2, text3, acceptEmptyValue1, acceptEmptyValue2, acceptEmptyValue3,
                (label1 == 0 ? null : context.getString(label1)),
                (label2 == 0 ? null : context.getString(label2)),
                (label3 == 0 ? null : context.getString(label3)));
    }

    /**
     * texts may hold at most three entries, since only three field ids and three label ids exist,
     * and acceptEmptyValues and labels need at least as many entries as texts. Example: the
     * two-field constructor fills rows 0 and 1, then the second loop hides row 2.
     */
    public void init (String texts[], Boolean acceptEmptyValues[], String labels[]) {
        int viewsNames[] = new int[] { R.id.name_1, R.id.name_2, R.id.name_3 };
        int labelsNames[] = new int[] { R.id.label_1, R.id.label_2, R.id.label_3 };
        LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.multi_edit_text_dialog, null);
        iTextEditViews = new EditText[texts.length];
        iAcceptEmptyValues = new Boolean[texts.length];
        for (int i=0; i<texts.length; i++) {
        	((TextView) view.findViewById(labelsNames[i])).setText(labels[i]);
        	((TextView) view.findViewById(labelsNames[i])).setVisibility((labels[i] == null)||(labels[i].length() == 0) ? View.GONE : View.VISIBLE);
        	iTextEditViews[i] = (EditText) view.findViewById(viewsNames[i]);
            iTextEditViews[i].setText(texts[i]);
            // Only required fields get this dialog as a TextWatcher; fields that accept empty
            // values never change the button state, so their edits need no recheck.
            if (! acceptEmptyValues[i]) iTextEditViews[i].addTextChangedListener(this);
            iAcceptEmptyValues[i] = acceptEmptyValues[i];
        }
        for (int i=texts.length; i<3; i++) {
    		view.findViewById(viewsNames[i]).setVisibility(View.GONE);
    		view.findViewById(labelsNames[i]).setVisibility(View.GONE);
        }
        setView(view);
    }

    /**
     * An index past the last field returns null instead of throwing; index 2 on a two-field dialog
     * gives null. Negative indexes are not checked.
     */
    public String getText (int index) {
    	return ((index < iTextEditViews.length) ? iTextEditViews[index].getText().toString() : null);
    }

    /**
     * The index is not bounds-checked here, unlike in getText(int).
     */
    public void setInputType (int index, int type) {
        iTextEditViews[index].setInputType(type);
    }
    
    public void setInputType (int type) {
    	setInputType(0, type);
    }

    public String getText () {
        return getText(0);
    }

    private void onButtonStateChanged(boolean enable) {
        // When a listener is set, its answer replaces the computed state before the button is
        // touched.
        if (iOnButtonStateChangedListener != null) enable = iOnButtonStateChangedListener.onButtonStateChanged(this, enable);
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * Returns at the first required field that is empty and disables the button; only when no
     * required field is empty is the button enabled. Example: field 0 required and empty, field 1
     * filled, gives false.
     */
    private void setAcceptButtonState() {
        for (int i=0; i<iTextEditViews.length; i++) {
        	if ((! iAcceptEmptyValues[i]) && (iTextEditViews[i].length() == 0)) {
                onButtonStateChanged(false);
                return;
            }
        }
        onButtonStateChanged(true);
    }

    // Methods from TextWatcher
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires on every edit of a required field, so the button follows each keystroke.
		setAcceptButtonState();
	}
    
	@Override
	public void show() {
		// The button state is applied only after super.show, because the dialog's buttons are
		// created when the dialog is first shown and getButton has nothing to return before that.
		super.show();
        setAcceptButtonState();
		iTextEditViews[0].requestFocus();
		Editable text = iTextEditViews[0].getText();
		// Moves the caret after any existing text so typing appends to it.
		if ((text != null) && (text.length() > 0)) iTextEditViews[0].setSelection(text.length());
		InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the first field, which has just taken focus.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void dismiss() {
		InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the focused view's window token while the dialog window
        // still exists, before super.dismiss removes it.
        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}

    public void setOnButtonStateChanged(OnButtonStateChanged listener) {
    	iOnButtonStateChangedListener = listener;
    }
}
