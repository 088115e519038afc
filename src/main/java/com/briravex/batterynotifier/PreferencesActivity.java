/*
 * Hosts the preference screens: a root MainPreferencesFragment kept on the fragment back stack,
 * ads tied to the activity lifecycle, a buy menu item, and the promo-code registration flow.
 * onPromoCodeEnterRequired may first request the GET_ACCOUNTS permission or open the Android O+
 * account chooser; those answers come back through onRequestPermissionsResult and
 * onActivityResult, which start the flow again using the flag saved in a static field. Results
 * this activity does not handle are passed to the fragment on top of the back stack, found by its
 * tag.
 */
package com.briravex.batterynotifier;

import android.Manifest.permission;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
    /**
     * The permission request code and the account chooser request code are kept distinct so the
     * two callbacks can tell their own results apart.
     */
    private static final int REQUEST_ACCOUNT_PERMISSION = 102;
    private static final int GET_ACCOUNTS = 103;

	/**
	 * Static so the flag survives the permission and chooser round trips and is shared by every
	 * caller; the value from the most recent call wins.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		MainPreferencesFragment fragment = new MainPreferencesFragment();
        // Pushed onto the back stack so getCurrentFragmentName() always has an entry, and
        // onBackPressed() treats a count of 1 as only the root being left. A recreated activity
        // gets its back stack restored, root included.
        if (savedInstanceState == null) getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.blue));
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
        // The result is OK however the activity is closed.
        setResult(RESULT_OK);
	}
	
	@Override
	protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preferences_activity, menu);
        // Shown only when a purchase is possible and has not already been paid for.
        menu.findItem(R.id.buy_it).setVisible(Main.getInstance().canBuyProVersion() && ! Main.getInstance().hasPayedFor());
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home: onBackPressed(); break;
            case R.id.buy_it: Main.getInstance().buyProVersion(this); break;
		}
		return true;
	}
	
	/**
	 * The top entry's name equals the tag used in onCreate, so it can look up the visible
	 * fragment; this throws if the back stack is empty.
	 */
	public String getCurrentFragmentName() { return(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName()); }

    private void getAccounts() {
        // On Android O+ the chooser lists only Google accounts, and its result returns under
        // GET_ACCOUNTS; earlier versions go straight back into the promo flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null), GET_ACCOUNTS);
        else onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permission is denied, the result is forwarded to the current fragment instead,
        // and that happens only on Android M+.
        if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && PermissionUtilities.permissionGranted(this, permission.GET_ACCOUNTS)) getAccounts();
		else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled chooser falls through to Main and then to the current fragment.
        if ((requestCode == GET_ACCOUNTS) && (resultCode == RESULT_OK)) {
            onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
        } else if (! Main.getInstance().onActivityResult(requestCode, resultCode, intent))
            getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * There are three outcomes. Without the permission it is requested and the method returns. On
	 * Android O+, inside this activity, with no accounts available, the chooser opens. Otherwise
	 * the registration dialog is shown.
	 */
	public static void onPromoCodeEnterRequired(final Activity activity, boolean terminateAppIfPromoCodeVerificationDialogDismissed) {
		iTerminateAppIfPromoCodeVerificationDialogDismissed = terminateAppIfPromoCodeVerificationDialogDismissed;
        boolean showDialog = true;

        if (! PermissionUtilities.permissionGranted(activity, permission.GET_ACCOUNTS)) {
            PermissionUtilities.requestPermission(activity, permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
            showDialog = false;
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activity instanceof PreferencesActivity)) {
            // Registration data is cleared before the available accounts are read.
            Main.getInstance().clearRegistrationData();
            String[] accounts = Main.getInstance().getRegistrationAvailableAccounts();
            if ((accounts == null) || (accounts.length == 0)) {
                ((PreferencesActivity) activity).getAccounts();
                showDialog = false;
            }
        }

		if (showDialog) {
            RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
            // Made non-cancelable so back or an outside tap cannot close the dialog without using
            // a button.
            if (terminateAppIfPromoCodeVerificationDialogDismissed) dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
                    RegistrationDialog dialog = (RegistrationDialog) dialogInterface;
                    // The account and key are saved before validation, because
                    // isRegistrationKeyValid is called without arguments; an invalid key stays
                    // saved and the dialog stays open.
                    ApplicationPreferences.putString(activity, "pro-account", dialog.getAccount());
                    ApplicationPreferences.putString(activity, "pro-key", dialog.getKey());
					if (Main.getInstance().isRegistrationKeyValid()) {
                        Toast.makeText(activity, R.string.registration_key_is_valid, Toast.LENGTH_LONG).show();
                        dialogInterface.dismiss();
                        // Recreating runs onCreate and onCreateOptionsMenu again with the new
                        // registration state.
                        if (activity instanceof PreferencesActivity) activity.recreate();
					} else Toast.makeText(activity, R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                }
            });
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterfae, int which) {
                    // Reads the static field rather than the parameter; the two agree unless
                    // another call changed the field in between.
                    if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
                }
            });
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
        // A count of 1 is the root fragment alone, so the activity finishes instead of popping to
        // an empty screen.
        if (getFragmentManager().getBackStackEntryCount() <= 1) finish();
        else getFragmentManager().popBackStack(); }

    public PreferencesActivity getActivity() { return(this); }
}
