/*
 * Drives MPStateMonitor with a MediaPlayer whose position only advances while moving is set and
 * whose start only counts calls. It checks that a suspended monitor does nothing, that a stalled
 * player gets repeated start calls and a single onBuffering, and that movement then brings exactly
 * one onReplay.
 */
package com.nornedex.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MPStateMonitorTest {

	/**
	 * These are volatile because the monitor calls back on another thread while the test thread
	 * sleeps and reads them.
	 */
	volatile int position;
	volatile boolean moving;
	volatile int starts;
	volatile int buffering;
	volatile int replays;

	@Test
	public void stallStartsAndBuffersOnceThenMovingReplaysOnceAndSuspendSilences() throws Exception {
		MediaPlayer player = new MediaPlayer() {
			@Override
			public int getCurrentPosition() {
				if (moving) {
					position += 100;
				}
				return position;
			}

			@Override
			public void start() {
				starts++;
			}
		};
		MPStateMonitor monitor = new MPStateMonitor(0, 10, player, new MPStateListener() {
			@Override
			public void onBuffering(MediaPlayer media) {
				buffering++;
			}

			@Override
			public void onReplay(MediaPlayer media) {
				replays++;
			}
		});
		monitor.setSuspend(true);
		monitor.run();
		Thread.sleep(300);
		assertEquals(0, starts + buffering + replays);

		monitor.setSuspend(false);
		Thread.sleep(300);
		assertEquals(1, buffering);
		assertTrue(starts > 1);
		moving = true;
		Thread.sleep(300);
		assertEquals(1, replays);
		assertEquals(1, buffering);
	}
}
