/*
 * Opens a separate companion statistics app if it is installed, and otherwise shows a dialog that
 * offers to open that app's store page. Any exception while checking or launching is logged and
 * reported to the user with a long toast, so callers never see it. The compatibility check depends
 * only on the running platform version.
 */
package com.briravex.batterynotifier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;

public class CpuStatsReader {

	private static final String CPU_STATS_READER_PACKAGE_NAME = "com.briravex.cpustatsreader";
	/**
	 * The store page address is built from the same package name that the install check and the
	 * launch use, so changing the name keeps all three in step.
	 */
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=" + CPU_STATS_READER_PACKAGE_NAME;
	
	private static void showCpuStatsReaderNotFoundAdvertisementDialog (final Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.cpu_usage_statistics_advertisement));
		dialog.setTitle(R.string.information);
		dialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.install_now), new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_APP_LINK));
				// setFlags replaces any existing flags, so NEW_TASK is the only flag the view
				// intent carries.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});
		dialog.show();
	}
	
	public static void showCpuStatsReader (Activity activity) {
		try {
			// The install check picks the branch: a missing package shows the advertisement, and a
			// present one is launched. An exception from either branch lands in the catch below.
			if (!PackageManagerUtilities.isPackageInstalled(activity, CPU_STATS_READER_PACKAGE_NAME)) showCpuStatsReaderNotFoundAdvertisementDialog(activity);
			else PackageManagerUtilities.execute(activity, CPU_STATS_READER_PACKAGE_NAME);
		} catch (Exception e) {
			LogUtilities.show(CpuStatsReader.class, e);
			Toast.makeText(activity, R.string.cant_exec_cpu_usage_statistics_app, Toast.LENGTH_LONG).show();
		}
	}
	
	public static boolean isCompatible (Context context) {
		// JELLY_BEAN is API level 16, so any device at level 16 or above counts as compatible.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
