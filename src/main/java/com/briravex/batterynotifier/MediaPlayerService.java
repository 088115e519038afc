package com.briravex.batterynotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.wearable.Node;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.WearableConnectionChecker;

import java.util.List;

/**
 * Plays one alert sound at a time on a given stream, unless a silencing setting applies: during a
 * call, while the screen is on, or while a watch is connected. A volume set for a sound is put
 * back on its stream when the sound ends or is stopped, and the service stops once idle.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, WearableConnectionChecker.OnWearableConnectionCheckerListener {
	private static final String EXTRA_STREAM = "stream";
	private static final String EXTRA_VOLUME = "volume";

	/**
	 * The running instance, so stop can reach it directly; null while the service is not running.
	 */
	private static MediaPlayerService iInstance = null;

	private MediaPlayer iPlayer = null;
	private int iStream;
	/**
	 * -1 while the stream's volume has not been changed.
	 */
	private int iPreviousVolume = -1;
	/**
	 * A play request waiting for the wearable check. Only the latest one is kept.
	 */
	private Intent iPendingRequest = null;

	/**
	 * A pVolume of -1 leaves the stream at its current volume.
	 */
	public static void play(Context pContext, Uri pSound, int pStream, int pVolume) {
		pContext.startService(new Intent(pContext, MediaPlayerService.class).setData(pSound).putExtra(EXTRA_STREAM, pStream).putExtra(EXTRA_VOLUME, pVolume));
	}

	/**
	 * Stops the sound playing now. A sound still waiting for the wearable check may play later.
	 */
	public static void stop(Context pContext) {
		stop(pContext, false);
	}

	/**
	 * With pIncludingPending, the whole service ends, so a sound still waiting for the wearable
	 * check is dropped as well.
	 */
	public static void stop(Context pContext, boolean pIncludingPending) {
		if (pIncludingPending) pContext.stopService(new Intent(pContext, MediaPlayerService.class));
		else if (iInstance != null) iInstance.onStopRequested();
	}

	@Override
	public IBinder onBind(Intent pIntent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		iPendingRequest = pIntent;
		if (isSilenced()) {
			iPendingRequest = null;
			stopIfIdle();
		} else if (ApplicationPreferences.getBoolean(this, "silence-sounds-if-wearable-connected-key", ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) {
			// The answer comes in onWearableConnectionChecked. When no check can be started, no
			// watch can be known, so the sound plays at once.
			WearableConnectionChecker checker = new WearableConnectionChecker(this, this);
			if (! checker.check(pIntent)) {
				checker.disconnect();
				start(pIntent);
			}
		} else {
			start(pIntent);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		iPendingRequest = null;
		stopSound();
		iInstance = null;
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private boolean isSilenced() {
		if (ApplicationPreferences.getBoolean(this, "silence-sounds-while-in-call", ApplicationPreferences.SILENCE_SOUNDS_WHILE_IN_CALL_DEFAULT) && ! PhoneCallStateChangedReceiver.isPhoneIdle(this)) {
			LogUtilities.show(this, "Sound silenced due to a phone call");
			return true;
		}
		if (ApplicationPreferences.getBoolean(this, "silence-sounds-if-screen-on", ApplicationPreferences.SILENCE_SOUNDS_IF_SCREEN_ON_DEFAULT)) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// isInteractive exists from API 20. Older versions fall back to isScreenOn.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? pm.isInteractive() : pm.isScreenOn()) {
				LogUtilities.show(this, "Sound silenced due to the screen is on");
				return true;
			}
		}
		return false;
	}

	@Override
	public void onWearableConnectionChecked(WearableConnectionChecker pChecker, boolean pConnected, List<Node> pNodes, Object pRequest) {
		pChecker.disconnect();
		// A request replaced by a newer one, or dropped by a stop, is not played.
		if (pRequest == iPendingRequest) {
			if (pConnected) {
				LogUtilities.show(this, "Sound silenced due to a wearable is connected");
				iPendingRequest = null;
				stopIfIdle();
			} else {
				start((Intent) pRequest);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void start(Intent pRequest) {
		iPendingRequest = null;
		// A new sound replaces the one playing.
		stopSound();
		iStream = pRequest.getIntExtra(EXTRA_STREAM, AudioManager.STREAM_NOTIFICATION);
		int volume = pRequest.getIntExtra(EXTRA_VOLUME, -1);
		try {
			if (volume >= 0) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				iPreviousVolume = audioManager.getStreamVolume(iStream);
				audioManager.setStreamVolume(iStream, volume, 0);
			}
			iPlayer = new MediaPlayer();
			iPlayer.setAudioStreamType(iStream);
			iPlayer.setOnPreparedListener(this);
			iPlayer.setOnCompletionListener(this);
			iPlayer.setOnErrorListener(this);
			iPlayer.setDataSource(this, pRequest.getData());
			iPlayer.prepareAsync();
			LogUtilities.show(this, String.format("Playing '%s' on stream %d at volume %d", pRequest.getData(), iStream, volume));
		} catch (Exception e) {
			LogUtilities.show(this, e);
			stopSound();
			stopIfIdle();
		}
	}

	/**
	 * Releasing the player also stops it. The stream gets back the volume it had before.
	 */
	private void stopSound() {
		if (iPlayer != null) {
			iPlayer.release();
			iPlayer = null;
		}
		if (iPreviousVolume >= 0) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(iStream, iPreviousVolume, 0);
			iPreviousVolume = -1;
		}
	}

	private void stopIfIdle() {
		if ((iPlayer == null) && (iPendingRequest == null)) stopSelf();
	}

	private void onStopRequested() {
		stopSound();
		stopIfIdle();
	}

	@Override
	public void onPrepared(MediaPlayer pPlayer) {
		pPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer pPlayer) {
		stopSound();
		stopIfIdle();
	}

	@Override
	public boolean onError(MediaPlayer pPlayer, int pWhat, int pExtra) {
		LogUtilities.show(this, String.format("Player error %d (%d)", pWhat, pExtra));
		stopSound();
		stopIfIdle();
		return true;
	}
}
