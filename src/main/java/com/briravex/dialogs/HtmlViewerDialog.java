/*
 * Shows a web page in a dialog: the given URL is loaded into a WebView inflated from the
 * html_viewer layout, and that view becomes the dialog content.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.batterynotifier.R;
import com.briravex.utilities.LogUtilities;

public class HtmlViewerDialog extends AlertDialog {
	private HtmlViewerDialog(Context context) {
		// Below Lollipop the Holo light dialog theme is used with a transparent window background;
		// later versions use the app's dialog theme.
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public HtmlViewerDialog(Context context, String url) {
		this(context);
		init(url);
		LogUtilities.show(this, "Class created");
	}
	
	/**
	 * Each call inflates a fresh view, starts loading the URL in its WebView and hands the view to
	 * setView.
	 */
	public void init(String url) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
		((WebView) view.findViewById(R.id.web_view)).loadUrl(url);
		setView(view);
	}
}
