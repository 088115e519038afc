/*
 * Shows a URL in a WebView, optionally as an accept/cancel prompt whose outcome is saved as a
 * boolean preference. The static show overloads build the intent. The int variants resolve string
 * resources and delegate, and the shorter variants pass false for termination. The buttons appear
 * only when a preference key was passed. Back and up first step back through web history, and only
 * then act like the cancel button.
 */
package com.briravex.batterynotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

	public static void show (Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void show (Context context, String url, String key, String accept, String cancel, boolean terminateIfCancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, key);
		intent.putExtra(EXTRA_ACCEPT_TEXT, accept);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancel);
		intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED, terminateIfCancelled);
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void show (Context context, String url, String key, String accept, String cancel) {
		show(context, url, key, accept, cancel, false);
	}
	
	public static void show (Context context, String url, String key, int accept, int cancel, boolean terminate) {
		show(context, url, key, context.getString(accept), context.getString(cancel), terminate);
	}
	
	public static void show (Context context, String url, String key, int accept, int cancel) {
		show(context, url, key, accept, cancel, false);
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		((TextView) findViewById(R.id.accept_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		((TextView) findViewById(R.id.cancel_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// The one-URL show passes no key, so the page is shown without buttons.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME)?View.VISIBLE:View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.blue));
		// The result is RESULT_OK whichever button is pressed.
		setResult(RESULT_OK);
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If the app has been terminated, for example by cancelling a prompt that terminates on
		// cancel, this screen closes on resume.
		if (Main.getInstance().terminated()) {
			finish();
		} else {
			AdsUtilities.resumeAds(this);
		}
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		if (((WebView) findViewById(R.id.web_view)).canGoBack()) {
			((WebView) findViewById(R.id.web_view)).goBack();
		} else {
			// With no page history left, back counts as cancel, so a keyed prompt stores false.
			onClick(findViewById(R.id.cancel_button));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (((WebView) findViewById(R.id.web_view)).canGoBack()) {
				((WebView) findViewById(R.id.web_view)).goBack();
			} else {
				onClick(findViewById(R.id.cancel_button));
			}
		}
		// Returns true for every item, so each menu selection counts as consumed.
		return true;
	}

	@Override
	public void onClick (View v) {
		// Stores true only for the accept button; any other view stores false. For example, with
		// key "x" and cancel pressed, x becomes false.
		if (getIntent().hasExtra(EXTRA_PREFERENCE_NAME))  ApplicationPreferences.putBoolean(this, getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), v.getId() == R.id.accept_button);
		// Termination happens only on cancel and only when the flag was passed; the activity
		// finishes in every case.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false)) {
			if (v.getId() == R.id.cancel_button) Main.getInstance().terminate();
		}
		finish();
	}
}
