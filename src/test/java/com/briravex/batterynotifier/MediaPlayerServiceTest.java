/*
 * Drives MediaPlayerService through its static play and stop calls under Robolectric, catching
 * each MediaPlayer it makes through a shadow create listener, and checks playback, the alarm
 * stream's volume and whether the service stopped itself. Every test starts with the alarm stream
 * at volume 2 and a 1000 ms media entry registered for SOUND, so volume changes and the end of
 * playback can be measured. The helpers share one ServiceController: the first request of a test
 * builds it, later requests reuse it, and tearDown destroys it. request hands the started intent
 * to onStartCommand without idling the main looper, while play idles it as well.
 */
package com.briravex.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.briravex.utilities.WearableConnectionChecker;

import java.time.Duration;
import java.util.Collections;

/**
 * Plays alert sounds as MainService asks for them, and honours the silencing settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
	/**
	 * Only has to match the media info registered in setUp, so that the shadow player can prepare
	 * it.
	 */
	private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");
	private final Application iApp = RuntimeEnvironment.getApplication();
	/**
	 * Read back to see whether the service raised the alarm stream and gave it its volume back.
	 */
	private final AudioManager iAudio = (AudioManager) iApp.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Built by the first request of a test and reused afterwards, so several sounds in one test
	 * reach the same service instance.
	 */
	private ServiceController<MediaPlayerService> iService;
	/**
	 * Holds the last player made; tests reset it to null so that a later null proves no new player
	 * was created.
	 */
	private MediaPlayer iPlayer;

	@Before
	public void setUp() {
		// Gives SOUND a 1000 ms duration with no preparation delay; without an entry the shadow
		// player can't load the source, and the duration is what lets one second of idling end the
		// playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(iApp, SOUND), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> iPlayer = pPlayer);
		// Volume 2 is the baseline: a sound played at 6 must leave 2 behind when it ends.
		iAudio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
	}

	@After
	public void tearDown() {
		// Destroying the service lets it release its player; idling afterwards runs whatever that
		// posted to the main looper.
		if (iService != null) iService.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Asks for the sound as MainService does, and runs the service the system starts for it.
	 */
	private MediaPlayerService play(int pVolume) {
		request(pVolume);
		// Runs the work the service posted on the main looper, so playback has started before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return iService.get();
	}

	/**
	 * Asks for the sound as play does, but runs no looper after it, so that Play services' own
	 * answer waits for awaitChecks. Returns the request the service got.
	 */
	private Intent request(int pVolume) {
		MediaPlayerService.play(iApp, SOUND, AudioManager.STREAM_ALARM, pVolume);
		// The static play only queues a start request in the shadow application; the test takes
		// that intent and delivers it itself.
		Intent intent = shadowOf(iApp).getNextStartedService();
		// create runs onCreate only once per test; each later request goes straight to
		// onStartCommand on the same instance.
		if (iService == null) iService = Robolectric.buildService(MediaPlayerService.class, intent).create();
		iService.get().onStartCommand(intent, 0, 1);
		return intent;
	}

	private void callState(String pState) {
		// Sent as the system sends it, then idled so the phone-state receiver has stored the state
		// before the next sound is asked for.
		iApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, pState));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAtTheVolumeAndGivesTheStreamItsVolumeBackWhenDone() {
		MediaPlayerService service = play(6);
		assertTrue(shadowOf(iPlayer).isReallyPlaying());
		assertEquals(SOUND, shadowOf(iPlayer).getSourceUri());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(iPlayer).getTheAudioStreamType());
		assertEquals(6, iAudio.getStreamVolume(AudioManager.STREAM_ALARM));
		// Advances exactly the 1000 ms duration from setUp, so completion fires: the player
		// reaches END, the alarm stream is back at 2 and the service has stopped itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(iPlayer).getState());
		assertEquals(2, iAudio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopEndsThePlaybackAndAVolumeOfMinusOneLeavesTheStream() {
		// A volume of -1 leaves the stream at its own level, which is why 2 is still read while
		// the sound plays.
		MediaPlayerService service = play(-1);
		assertTrue(shadowOf(iPlayer).isReallyPlaying());
		assertEquals(2, iAudio.getStreamVolume(AudioManager.STREAM_ALARM));
		// stop takes effect without idling the looper: the player is already at END right after
		// the call.
		MediaPlayerService.stop(iApp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(iPlayer).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void silencedWhileInACallOrWithTheScreenOnWhenSet() {
		// In a call but with the in-call setting still off, the sound plays.
		callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		play(6);
		assertTrue(shadowOf(iPlayer).isReallyPlaying());
		MediaPlayerService.stop(iApp);
		iPlayer = null;
		// Turning the setting on during the call gives no player, an unchanged volume of 2 and a
		// service that stops itself.
		ApplicationPreferences.putBoolean(iApp, "silence-sounds-while-in-call", true);
		MediaPlayerService service = play(6);
		assertNull(iPlayer);
		assertEquals(2, iAudio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Back to idle, so only the screen setting decides the next two sounds: interactive
		// silences it, non-interactive lets it play.
		callState(TelephonyManager.EXTRA_STATE_IDLE);
		ApplicationPreferences.putBoolean(iApp, "silence-sounds-if-screen-on", true);
		shadowOf((PowerManager) iApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		play(6);
		assertNull(iPlayer);
		shadowOf((PowerManager) iApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		play(6);
		assertTrue(shadowOf(iPlayer).isReallyPlaying());
	}

	@Test
	public void withTheWearableSettingTheSoundWaitsForTheWatchCheck() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "silence-sounds-if-wearable-connected-key", true);
		// No watch connects here: the check answers not connected and the sound plays.
		request(6);
		assertNull(iPlayer);
		// Waits for the pending wearable checks to answer; the not-connected answer then starts
		// the sound.
		WearableNotificationSenderTest.awaitChecks();
		assertTrue(shadowOf(iPlayer).isReallyPlaying());
		MediaPlayerService.stop(iApp);
		iPlayer = null;
		// Play services report a watch for the next sound, before their own answer: it is silenced.
		Intent request = request(6);
		MediaPlayerService service = iService.get();
		// Delivers a connected result for the saved request straight to the service's callback
		// before the real check answers; the later real answer then starts nothing and the service
		// stops itself.
		service.onWearableConnectionChecked(new WearableConnectionChecker(service, service), true, Collections.emptyList(), request);
		WearableNotificationSenderTest.awaitChecks();
		assertNull(iPlayer);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
