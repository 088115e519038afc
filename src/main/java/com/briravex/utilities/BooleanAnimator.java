package com.briravex.utilities;

import android.os.Handler;

/**
 * Blinks something through a handler: every period it sends HIDE_MESSAGE and SHOW_MESSAGE in
 * turn, starting with HIDE_MESSAGE, and the handler applies them.
 */
public class BooleanAnimator {
	private static final int HIDE_MESSAGE = 12345;
	private static final int SHOW_MESSAGE = 12346;

	private Handler iHandler = null;
	private long iPeriod;
	private boolean iShown;

	private final Runnable iStep = new Runnable() {
		@Override
		public void run() {
			synchronized (BooleanAnimator.this) {
				if (iHandler != null) {
					iShown = !iShown;
					iHandler.sendEmptyMessage(iShown ? SHOW_MESSAGE : HIDE_MESSAGE);
					iHandler.postDelayed(this, iPeriod);
				}
			}
		}
	};

	/**
	 * Does nothing while already running, so calling it on every update keeps the blink steady.
	 */
	public synchronized void start(Handler handler, long period) {
		if (iHandler == null) {
			iHandler = handler;
			iPeriod = period;
			iShown = true;
			iHandler.post(iStep);
		}
	}

	/**
	 * Ends the blink in the shown state.
	 */
	public synchronized void stop() {
		if (iHandler != null) {
			iHandler.removeCallbacks(iStep);
			iHandler.sendEmptyMessage(SHOW_MESSAGE);
			iHandler = null;
		}
	}
}
