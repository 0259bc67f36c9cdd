/*
 * Checks that NornedexHttpGet.evaluateUp reports -1 through the handler both when the vote server
 * answers 500 and when nothing listens after the server is stopped. voteUp resets result[0] and
 * waits for the handler's reply before checking its what.
 */
package com.nornedex.mini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NornedexHttpGetTest {

	final int[] result = new int[] { 0, 99 };

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			result[0] = msg.what;
			result[1] = msg.getData().getInt(NornedexMiniActivity.KEY_EVALUATE_ACTION);
		}
	};

	void voteUp() throws InterruptedException {
		result[0] = 0;
		NornedexHttpGet.evaluateUp(handler, 11, "a1b2c3");
		// Up to 500 rounds of a 10 ms sleep and a looper idle, about 5 seconds, are allowed,
		// because the reply is posted from another thread.
		for (int i = 0; i < 500 && result[0] == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(NornedexMiniActivity.mwEvaluateUp, result[0]);
	}

	@Test
	public void nonOkAnswerAndRefusedConnectionGiveMinusOne() throws Exception {
		VoteServer server = new VoteServer();
		server.status = 500;
		try {
			voteUp();
			assertEquals(-1, result[1]);
		} finally {
			server.stop();
		}
		voteUp();
		assertEquals(-1, result[1]);
	}
}
