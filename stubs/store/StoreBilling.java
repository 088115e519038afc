package store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the app store's in-app billing service. It reports billing as available, holds no
 * purchase, and every purchase flow ends unpaid.
 */
public class StoreBilling {
	public interface Listener {
		void onBillingAvailabilityChanged(boolean available);

		void onPurchaseFinished(String productId, boolean purchased);
	}

	private final Listener iListener;
	private String iProductId = null;

	public StoreBilling(Context context, Listener listener) {
		iListener = listener;
	}

	public void connect() {
		iListener.onBillingAvailabilityChanged(true);
	}

	public boolean isPurchased(String productId) {
		return false;
	}

	/**
	 * The store would show its purchase screen, answering through onActivityResult with
	 * requestCode. There is no store here, so the flow ends at once, unpaid.
	 */
	public void launchPurchaseFlow(Activity activity, String productId, int requestCode) {
		iProductId = productId;
		iListener.onPurchaseFinished(productId, false);
	}

	public void handlePurchaseResult(int resultCode, Intent data) {
		iListener.onPurchaseFinished(iProductId, false);
	}
}
