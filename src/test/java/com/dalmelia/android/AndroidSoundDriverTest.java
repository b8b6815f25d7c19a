/*
 * Drives AndroidSoundDriver against Robolectric's ShadowMediaPlayer. It covers creating tracks by
 * id from assets, playing them under play ids, restarting a busy track and releasing it.
 * Completion must reach the engine as "soundCompleted <playId>" exactly once per play. Main-looper
 * time is advanced so preparation and playback delays elapse.
 */
package com.dalmelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidSoundDriverTest {

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int completed(long playId) {
		// Counting log entries makes a duplicate report show as 2.
		return Collections.frequency(EngineLog.calls(), "soundCompleted " + playId);
	}

	@Test
	public void playsAreStartedRestartedAndReportedOnce() {
		// the test's asset plays 100 ms and is prepared 10 ms after prepareAsync
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 10));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// False for an asset that can't be opened, true for one that can.
		assertFalse(AndroidSoundDriver.createSoundTrack(40, "missing.wav"));
		assertTrue(AndroidSoundDriver.createSoundTrack(41, "click.wav"));

		AndroidSoundDriver.playSoundTrack(41, 1);
		idleFor(200);
		assertEquals(1, completed(1));

		// Trace: play 2 needs 10 ms preparation plus 100 ms, so at 50 ms it is unfinished; play 3
		// on the same track reports play 2 at once. Play 3 completes between 60 and 160 ms, and
		// never a second time.
		AndroidSoundDriver.playSoundTrack(41, 2);
		idleFor(50);
		assertEquals(0, completed(2));
		AndroidSoundDriver.playSoundTrack(41, 3);
		assertEquals(1, completed(2));
		idleFor(60);
		assertEquals(0, completed(3));
		idleFor(100);
		assertEquals(1, completed(3));
		idleFor(200);
		assertEquals(1, completed(3));

		AndroidSoundDriver.releaseSoundTrack(41);
		// The second player created is checked; after release it is in END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		AndroidSoundDriver.playSoundTrack(41, 4);
		// Playing a released track reports no completion.
		idleFor(200);
		assertEquals(0, completed(4));
	}
}
