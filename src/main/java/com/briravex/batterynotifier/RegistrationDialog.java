/*
 * Registration dialog that lets the user pick an account in a spinner and type a key; the positive
 * button is enabled only while the key is non-empty. show() routes positive clicks to the dialog
 * itself, so the listener given to setButton runs without the automatic dismiss and must close the
 * dialog itself. The soft keyboard is forced open on show and hidden on dismiss.
 */
package com.briravex.batterynotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	
    private EditText iEditText;
    private Spinner iSpinner;
    private String[] iAccounts;
    
    /**
     * Captured in setButton and called from onClick(View) after show() takes over the positive
     * button.
     */
    private DialogInterface.OnClickListener iButtonPositiveListener = null;
    
    public RegistrationDialog(Context context) {
    	super(context);
    	init();
        LogUtilities.show(this, "Class created");
	}
    
    public void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.registration_dialog, null, false);
        // Accounts are read once at construction; a dialog already built does not see account
        // changes.
        iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
        iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) view.findViewById(R.id.text);
        iEditText.addTextChangedListener(this);
    	setView(view);
    }

    /**
     * Returns null when there are no accounts; the spinner position indexes the same array that
     * backs the adapter.
     */
    public String getAccount() { return(iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null); }

    public String getKey() { return(iEditText.getText().toString()); }

    public void show() {
    	super.show();
    	// Must run after super.show(), because the dialog's buttons exist only once it has been
    	// shown.
    	getButton(BUTTON_POSITIVE).setOnClickListener(this);
    	// Sets the initial enabled state, since no text-change event has fired yet.
    	onIntroducedDataChanged();
    	iEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    public void dismiss() {
    	try {
    		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    		// The finally block still dismisses the dialog if hiding the keyboard throws.
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	} finally { super.dismiss(); }
    }
    
    public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
    	if (which == DialogInterface.BUTTON_POSITIVE) iButtonPositiveListener = listener;
    	// The listener still goes to super so the button is created; after show() its default
    	// click handling is replaced.
    	super.setButton(which, text, listener);
    }

    // Positive button clicks go here so the dialog stays open unless the listener dismisses it
    public void onClick(View v) {
    	if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
    	else dismiss();
    }
    
    private void onIntroducedDataChanged() {
    	boolean enabled = (iEditText.getText().toString().length() != 0);
    	getButton(BUTTON_POSITIVE).setEnabled(enabled);
    }
    
    public void afterTextChanged(Editable s) { }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    /**
     * Re-evaluated on every edit so the button follows whether the key is empty.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) { onIntroducedDataChanged(); }
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onIntroducedDataChanged(); }
    public void onNothingSelected(AdapterView<?> parent) { }
}
