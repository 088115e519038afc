package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

/**
 * Dialog showing a message, optionally with a "don't show again" checkbox whose state the caller
 * reads when the dialog is answered.
 */
public class ShowMessageDialog extends AlertDialog {
	private CheckBox iNotShowAnymoreCheckBox;

	private ShowMessageDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Without the checkbox.
	 */
	public ShowMessageDialog(Context context, String message) {
		this(context);
		init(message, false, false);
		LogUtilities.show(this, "Class created");
	}

	/**
	 * With the checkbox, initially checked as given.
	 */
	public ShowMessageDialog(Context context, String message, boolean notShowAnymoreChecked) {
		this(context);
		init(message, true, notShowAnymoreChecked);
		LogUtilities.show(this, "Class created");
	}

	private void init(String message, boolean notShowAnymoreVisible, boolean notShowAnymoreChecked) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_message_dialog, null, false);
		((TextView) view.findViewById(R.id.message)).setText(message);
		iNotShowAnymoreCheckBox = (CheckBox) view.findViewById(R.id.not_show_anymore);
		iNotShowAnymoreCheckBox.setChecked(notShowAnymoreChecked);
		iNotShowAnymoreCheckBox.setVisibility(notShowAnymoreVisible ? View.VISIBLE : View.GONE);
		setView(view);
	}

	/**
	 * A hidden checkbox keeps its initial state, which is unchecked.
	 */
	public boolean isNotShowAnymoreChecked() {
		return iNotShowAnymoreCheckBox.isChecked();
	}
}
