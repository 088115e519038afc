package com.briravex.utilities;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that passes messages on only while it has an owner. The owner is whatever object the
 * messages act on, e.g. the service instance alive at the time.
 */
public abstract class EnhancedHandler extends Handler {
	private Object iOwner = null;

	public synchronized void setOwner(Object owner) {
		iOwner = owner;
	}

	/**
	 * Only the current owner can unset itself, so an older owner leaving late does not cut off a
	 * newer one.
	 */
	public synchronized void unsetOwner(Object owner) {
		if (iOwner == owner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}

	public synchronized Object getOwner() {
		return iOwner;
	}

	@Override
	public synchronized void handleMessage(Message message) {
		// Messages arriving while no owner is set are dropped.
		if (iOwner != null) onHandleMessage(message);
	}

	protected abstract void onHandleMessage(Message message);

	protected abstract void onOwnerUnassigned();
}
