/*
 * Runs the main battery screen: a coloured level badge, a list of battery detail rows, an image
 * slideshow and a menu of actions. BatteryIntentQueries calls onBatteryChanged, which recolours
 * the badge, starts or stops its blinking and makes the list rows read the same queries object
 * again. onResume calls initialize to enable the receiver, the queries and the shared handler, and
 * onPause disables them again. The static handler outlives each activity instance and keeps the
 * image list and the slideshow position, acting only while bound to the instance that last enabled
 * it.
 */
package com.briravex.batterynotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.utilities.BooleanAnimator;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ViewSwitcher.ViewFactory, BatteryIntentQueries.OnBatteryChangedListener {
	/**
	 * Request code for the settings screen; onActivityResult matches it to decide whether the
	 * service is started or stopped.
	 */
	private final static int PREFERENCES_ACTIVITY = 1;
	/**
	 * Blink interval in milliseconds, handed to the animator while the device is charging.
	 */
	private final static long BATTERY_LEVEL_BLINK_TIMEOUT = 500;

	/**
	 * Static, so one handler and its slideshow position carry over from one activity instance to
	 * the next; the image list comes from whichever instance created it first.
	 */
	private static MainActivityHandler iHandler = null;
	
	/**
	 * Stays false until the first initialize of this instance, so only the first resume sends the
	 * slideshow back to its first image.
	 */
	private boolean iInitialized = false;
	private MainActivityBroadcastReceiver iReceiver;
	private EnhancedArrayAdapter iAdapter;
	private BatteryIntentQueries iBatteryIntentQueries;
	private BooleanAnimator iBooleanAnimator;
	private InterstitialAd iInterstitialAd;
	private AdLoadedListener iAdLoadedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// Only the first creation builds the handler; later instances reuse it and the image list
		// it already holds.
		if (iHandler == null) iHandler = new MainActivityHandler(getSwitcherImages());
		iReceiver = new MainActivityBroadcastReceiver(this);
		ImageSwitcher imageLoader = (ImageSwitcher) findViewById(R.id.image_switcher);
		imageLoader.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		imageLoader.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		imageLoader.setFactory(this);
		// The activity is passed twice, as the context and as the listener that receives
		// onBatteryChanged.
		iBatteryIntentQueries = new BatteryIntentQueries(this, this);
		iAdapter = new EnhancedArrayAdapter(this);
		// The order of these adds is the order of the rows in the list.
		iAdapter.add(new BatteryStatusInformationListItem(iAdapter));
		iAdapter.add(new BatteryTemperatureInformationListItem(iAdapter));
		iAdapter.add(new BatteryTechnologyInformationListItem(iAdapter));
		iAdapter.add(new BatteryVoltageInformationListItem(iAdapter));
		iAdapter.add(new BatteryPlugInformationListItem(iAdapter));
		iAdapter.add(new BatteryHealthInformationListItem(iAdapter));
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		iBooleanAnimator = new BooleanAnimator();
		iAdLoadedListener = new AdLoadedListener(this);
		// The interstitial is loaded ahead of time so openSettings has one to show.
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.blue));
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
		initialize();
	}
	
	@Override
	protected void onPause() {
		// Undoes what initialize enabled, stopping the blink before the handler is unbound so no
		// badge messages arrive after this point.
		iReceiver.disable();
		iBooleanAnimator.stop();
		iHandler.disable(this);
		iBatteryIntentQueries.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	/**
	 * Called from onResume and from a handled permission result. firstInitialization is true only
	 * on the first call for this instance, which makes the handler start the slideshow over.
	 */
	private void initialize() {
		boolean firstInitialization = ! iInitialized;
		iInitialized = true;
		iReceiver.enable();
		iBatteryIntentQueries.enable();
        iHandler.enable(this, firstInitialization);
        // The background service is started only when Main reports it can run.
        if (Main.getInstance().checkRunnable(this)) MainService.startService(this);
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs initialization again only when Main reports the result as handled and the screen is
		// resumed. A result that arrives while paused is followed by onResume, which initializes.
		if (Main.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults) && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) initialize();
	}

	@Override
	public View makeView() {
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
		return image;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		// The purchase entry shows only when the pro version can be bought and has not been paid
		// for.
		menu.findItem(R.id.buy_it).setVisible(Main.getInstance().canBuyProVersion() && ! Main.getInstance().hasPayedFor());
		menu.findItem(R.id.cpu_usage_statistics).setVisible(CpuStatsReader.isCompatible(this));
		// Reflects the last dismissability state the service broadcast; a reset of that state
		// invalidates the menu so this line runs again.
		menu.findItem(R.id.dismiss_current_alert).setVisible(iReceiver.iDismissCurrentAlert.getIfCanBeDone());
		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem pItem) {
		// Unknown ids fall through the switch, but the method still reports the selection as
		// handled.
		switch (pItem.getItemId()) {
			case R.id.settings:
				openSettings();
				break;
			case R.id.battery_usage_statistics:
				showBatteryStats();
				break;
			case R.id.cpu_usage_statistics:
				CpuStatsReader.showCpuStatsReader(this);
				break;
			case R.id.buy_it:
				Main.getInstance().buyProVersion(MainActivity.this);
				break;
			case R.id.dismiss_current_alert:
				iReceiver.iDismissCurrentAlert.execute();
                break;
		}
		return true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Main gets the first chance at every result. Only results it does not consume, with
        // RESULT_OK from settings, start or stop the service according to needsToBeRun; cancelled
        // results change nothing.
        if (! Main.getInstance().onActivityResult(requestCode, resultCode, data)) {
	        if (resultCode == Activity.RESULT_OK) {
	             if (requestCode == PREFERENCES_ACTIVITY) {
	              	if (MainService.needsToBeRun(this)) MainService.startService(this, null);
	              	else MainService.stopService(this);
	             }
	        }
        }
     }
	
	private void openSettings() {
		// The settings screen is started from onAdClosed, so it opens once the interstitial is
		// dismissed.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), PREFERENCES_ACTIVITY); 
			}
		});
	}

	/**
	 * Collects the drawable ids image_1, image_2 and so on, stopping at the first name
	 * getIdentifier cannot find (it returns 0). With image_1 to image_3 present the list holds
	 * three ids; with image_2 missing it holds only image_1; with no image_1 it is empty.
	 */
	private List<Integer> getSwitcherImages() {
		List<Integer> images = new ArrayList<Integer>();
		Resources resources = getResources(); 
		int index = 1, resId;
		while ((resId = resources.getIdentifier(String.format("image_%d", index++), "drawable", getPackageName()))  != 0) {
			images.add(resId);
		}
		return images;
	}
	
	private MainActivity getActivity() {
		return this;
	}
	
	/**
	 * Listens for pro-version changes, which refresh the ads and the menu, and for the service's
	 * report on whether the current alert can be dismissed.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		/**
		 * Holds whether the menu should offer to dismiss the current alert. Each change
		 * invalidates the options menu so the item's visibility is read again.
		 */
		public class DismissCurrentAlert {
			private boolean iDismissable = false;
			
			private void reset(boolean pState) {
				iDismissable = pState;
				invalidateOptionsMenu();
			}
			
			public boolean getIfCanBeDone() {
				return iDismissable;
			}

			public void execute() {
				// When the service reports the dismiss did not happen, the item is hidden at once.
				// On success the flag keeps its value until the service broadcasts a new state.
				if (! MainService.dismissCurrentAlert(getBaseContext())) {
					iDismissable = false;
					invalidateOptionsMenu();
				}
			}
		}
		
		private final DismissCurrentAlert iDismissCurrentAlert = new DismissCurrentAlert();
		
		public MainActivityBroadcastReceiver(Context pContext) {
			super(pContext);
		}

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			LogUtilities.show(this, String.format("Received event named '%s'", action));
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				setAdsVisibility();
			} else if (MainService.ACTION_NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE.equals(action)) {
				// A broadcast without the extra counts as not dismissable.
				iDismissCurrentAlert.reset(pIntent.getBooleanExtra("dismissable", false));
			}
		}

		private void setAdsVisibility() {
			AdsUtilities.setAdsVisibility(MainActivity.this.getActivity(), iAdLoadedListener);
			invalidateOptionsMenu();
		}
		
		@Override
		protected void onEnabled() {
			iDismissCurrentAlert.reset(false);
			MainService.getIfCurrentAlertIsDismissable(getBaseContext());
			setAdsVisibility();
		}

		public void enable() {
			enable(new String[]{
				InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
				InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED,
				MainService.ACTION_NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE
			});
		}
	}
	
	/**
	 * Static nested class, so it keeps no hidden reference to an activity. iActivity is set only
	 * between enable and disable, and all of its work goes through that reference.
	 */
	private static class MainActivityHandler extends Handler {
		private static final long UPDATE_IMAGE_DELAY = 5000;
		private static final int UPDATE_IMAGE = 2;
		/**
		 * Hides the level text by making it transparent; SHOW makes it white again.
		 */
		private static final int BATTERY_LEVEL_HIDE = 12345;
		private static final int BATTERY_LEVEL_SHOW = 12346;
		private final List<Integer> iImages;
		/**
		 * -1 means nothing has been shown since the last reset, so the next update must show an
		 * image.
		 */
		private int iLastImageIndex = -1;

		MainActivity iActivity = null;

		MainActivityHandler(List<Integer> pImages) {
			iImages = pImages;
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public synchronized void handleMessage(Message pMessage) {
			// Messages handled while no activity is bound are dropped.
			if (iActivity != null) {
				switch(pMessage.what) {
					case BATTERY_LEVEL_HIDE:
						((TextView) iActivity.findViewById(R.id.battery_level)).setTextColor(Color.TRANSPARENT);
						break;
					case BATTERY_LEVEL_SHOW:
						((TextView) iActivity.findViewById(R.id.battery_level)).setTextColor(Color.WHITE);
						break;
					case UPDATE_IMAGE:
						show();
						break;
				}
			}
		}
		
		private void show() {
			if (iImages != null && ! iImages.isEmpty()) {
				// The first image is always shown. Later ticks move on only when the
				// show-animations preference is on; with three images the index goes -1, 0, 1, 2,
				// 0.
				if ((iLastImageIndex == -1) || (ApplicationPreferences.getBoolean(iActivity, "show-animations", ApplicationPreferences.SHOW_ANIMATIONS_DEFAULT))) {
					iLastImageIndex = (iLastImageIndex + 1) % iImages.size();
					((ImageSwitcher) iActivity.findViewById(R.id.image_switcher)).setImageResource(iImages.get(iLastImageIndex));
				}
				// The next tick is scheduled even when the image did not change, so the loop keeps
				// running every five seconds until disable removes it. An empty list never
				// schedules a tick.
				sendEmptyMessageDelayed(UPDATE_IMAGE, UPDATE_IMAGE_DELAY);
			}
		}
		
		public synchronized void enable(MainActivity pActivity, boolean pReset) {
			iActivity = pActivity;
			if (pReset) iLastImageIndex = -1;
			// Restores the text to white in case a pause during a blink left it transparent.
			sendEmptyMessage(BATTERY_LEVEL_SHOW);
			sendEmptyMessage(UPDATE_IMAGE);
		}

		public synchronized void disable(MainActivity pActivity) {
			// Only the activity currently bound can unbind, so a call from any other instance
			// leaves the handler as it is.
			if (iActivity == pActivity) {
				iActivity = null;
				removeMessages(UPDATE_IMAGE); 				
				removeMessages(BATTERY_LEVEL_HIDE); 				
				removeMessages(BATTERY_LEVEL_SHOW); 				
			}
		}
	}
	
	@Override
	public void onBatteryChanged() {
		// The badge stays red unless the state is valid and the level is at least the default low
		// limit. At or below the default charged limit it is blue, above it green.
		int drawable = R.drawable.ic_btn_red;
		String level;
		if (iBatteryIntentQueries.isValidState()) {
			// The badge blinks only while the battery is plugged in and not fully charged; every
			// other case stops the blink.
			if (iBatteryIntentQueries.isFullCharged()) iBooleanAnimator.stop();
			else if (iBatteryIntentQueries.isPlugged()) iBooleanAnimator.start(iHandler, BATTERY_LEVEL_BLINK_TIMEOUT); 
			else iBooleanAnimator.stop();
			int[] levels = new int[] {ApplicationPreferences.BATTERY_LOW_LIMIT_DEFAULT, ApplicationPreferences.BATTERY_CHARGED_LIMIT_DEFAULT};
			int percent = iBatteryIntentQueries.getChargeLevel();
			if (percent >= levels[0]) drawable = percent > levels[1] ? R.drawable.ic_btn_green : R.drawable.ic_btn_blue; 
			level = getString(R.string.charge_percent, percent);
		} else {
			iBooleanAnimator.stop();
			// An unknown state shows "?" on the red badge.
			level = "?";
		}
		((TextView) findViewById(R.id.battery_level)).setBackgroundResource(drawable);
		((TextView) findViewById(R.id.battery_level)).setText(level);
		// Makes the list rebuild its rows, and each row reads the queries object again for both
		// its value and its visibility.
		iAdapter.notifyDataSetChanged();
	}

	private void showBatteryStats() {
		// Any failure, such as no activity handling the power usage action, is logged instead of
		// crashing the screen.
		try {
		    startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
	}
	
	/**
	 * Base row that resolves its title string once at construction and uses a common layout;
	 * subclasses fill in the value field.
	 */
	private class BatteryInformationListItem extends EnhancedListItem {
		private final String iTitle;
		
		protected BatteryInformationListItem(EnhancedArrayAdapter pAdapter, int pTitle) {
			super(pAdapter);
			iTitle = getString(pTitle);
		}

		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			((TextView) pView.findViewById(R.id.name)).setText(iTitle);
		}

		@Override
		public int getLayout() {
			return R.layout.battery_information_list_item;
		}
	}
	
	private class BatteryStatusInformationListItem extends BatteryInformationListItem {
		public BatteryStatusInformationListItem(EnhancedArrayAdapter pAdapter) { super(pAdapter, R.string.status); }
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			// Checked in this order: an invalid state wins, then a full charge, then plugged in
			// (charging) or not (discharging).
			if (! iBatteryIntentQueries.isValidState()) ((TextView) pView.findViewById(R.id.value)).setText(R.string.battery_unknown_state);
			else if (iBatteryIntentQueries.isFullCharged())((TextView) pView.findViewById(R.id.value)).setText(R.string.charged);
			else ((TextView) pView.findViewById(R.id.value)).setText(iBatteryIntentQueries.isPlugged() ? R.string.charging : R.string.discharging);
		}
		
		@Override
		public boolean isVisible() { return true; }
	}
	
	private class BatteryTemperatureInformationListItem extends BatteryInformationListItem {
		public BatteryTemperatureInformationListItem(EnhancedArrayAdapter pAdapter) { super(pAdapter, R.string.temperature); }
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			((TextView) pView.findViewById(R.id.value)).setText(ApplicationPreferences.Temperature.getTemperatureString(getBaseContext(), iBatteryIntentQueries.getTemperature()));
		}
		
		@Override
		public boolean isVisible() { return iBatteryIntentQueries.isValidState(); }
	}
	
	private class BatteryTechnologyInformationListItem extends BatteryInformationListItem {
		public BatteryTechnologyInformationListItem(EnhancedArrayAdapter pAdapter) { super(pAdapter, R.string.technology); }
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			((TextView) pView.findViewById(R.id.value)).setText(iBatteryIntentQueries.getTechnology());
		}
		
		@Override
		public boolean isVisible() { return iBatteryIntentQueries.isValidState(); }
	}
	
	private class BatteryVoltageInformationListItem extends BatteryInformationListItem {
		public BatteryVoltageInformationListItem(EnhancedArrayAdapter pAdapter) { super(pAdapter, R.string.voltage); }
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			((TextView) pView.findViewById(R.id.value)).setText(getString(R.string.voltage_value, iBatteryIntentQueries.getVoltage()));
		}
		
		@Override
		public boolean isVisible() { return iBatteryIntentQueries.isValidState(); }
	}
	
	private class BatteryPlugInformationListItem extends BatteryInformationListItem {
		public BatteryPlugInformationListItem(EnhancedArrayAdapter pAdapter) { super(pAdapter, R.string.plugged_to); }
		
		/**
		 * Maps the AC, USB and wireless plug constants to labels; any other value, including
		 * unplugged, gives null, which also hides the row through isVisible.
		 */
		private String getPlugConnector(int pPlugState) {
			switch (pPlugState) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					return getString(R.string.monitorized_charger_ac);
				case BatteryManager.BATTERY_PLUGGED_USB:
					return getString(R.string.monitorized_charger_usb);
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
					return getString(R.string.monitorized_charger_wireless);
				default: return null;
			}
		}
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			((TextView) pView.findViewById(R.id.value)).setText(getPlugConnector(iBatteryIntentQueries.getChargerType()));
		}
		
		@Override
		public boolean isVisible() { return getPlugConnector(iBatteryIntentQueries.getChargerType()) != null; }
	}
	
	private class BatteryHealthInformationListItem extends BatteryInformationListItem {
		public BatteryHealthInformationListItem(EnhancedArrayAdapter pAdapter) { super(pAdapter, R.string.health); }
		
		/**
		 * Health values outside these six give null, so the row is hidden instead of showing an
		 * empty value.
		 */
		private String getHealth(int pHealth) {
			switch (pHealth) {
				case BatteryManager.BATTERY_HEALTH_COLD:
					return getString(R.string.health_cold);
				case BatteryManager.BATTERY_HEALTH_DEAD:
					return getString(R.string.health_dead);
				case BatteryManager.BATTERY_HEALTH_GOOD:
					return getString(R.string.health_good);
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					return getString(R.string.health_over_heat);
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					return getString(R.string.health_over_voltage);
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					return getString(R.string.health_unespecified_failure);
				default: return null;
			}
		}
		
		@Override
		public void initializeView(Context pContext, View pView, int pPosition) {
			super.initializeView(pContext, pView, pPosition);
			((TextView) pView.findViewById(R.id.value)).setText(getHealth(iBatteryIntentQueries.getHealth()));
		}
		
		@Override
		public boolean isVisible() { return getHealth(iBatteryIntentQueries.getHealth()) != null; }
	}
}
