/*
 * Sends a show vote as an HTTP GET on a background thread and reports the outcome to a Handler as
 * a message whose what field names the vote direction. Both vote methods build a query string from
 * showId and userId, call httpGet, and put its 0 or -1 into the bundle. The Handler receives the
 * message on its own looper thread.
 */
package com.nornedex.mini;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NornedexHttpGet {
	Handler mHandler;

	Runnable mTask;

	public NornedexHttpGet(Handler handler) {
		mTask = new Runnable() {

			@Override
			public void run() {
			}
		};

		mHandler = handler;
	}

	/**
	 * Sends the vote on a new thread and posts mwEvaluateUp to the handler. KEY_EVALUATE_ACTION
	 * ends up holding httpGet's result, because the second putInt replaces the first.
	 */
	public static void evaluateUp(final Handler handler, int showId, String userId) {
		final String url = "http://pack.service.example:8080/userAction.do?platformId=2&showId="
				+ showId + "&userId=" + userId + "&action=1";
		new Thread() {
			public void run() {
				// Blocks this worker thread, not the caller, until the request finishes or fails.
				int result = httpGet(url);
				Message msg = new Message();
				msg.what = NornedexMiniActivity.mwEvaluateUp;
				Bundle data = new Bundle();
				data.putInt(NornedexMiniActivity.KEY_EVALUATE_ACTION, 1);
				data.putInt(NornedexMiniActivity.KEY_EVALUATE_ACTION, result);
				msg.setData(data);
				// The message is processed later on the thread that owns handler.
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Same as evaluateUp, but with action=2 and mwEvaluateDown.
	 */
	public static void evaluateDown(final Handler handler, int showId, String userId) {
		final String url = "http://pack.service.example:8080/userAction.do?platformId=2&showId="
				+ showId + "&userId=" + userId + "&action=2";
		new Thread() {
			public void run() {
				int result = httpGet(url);
				Message msg = new Message();
				msg.what = NornedexMiniActivity.mwEvaluateDown;
				Bundle data = new Bundle();
				data.putInt(NornedexMiniActivity.KEY_EVALUATE_ACTION, 2);
				data.putInt(NornedexMiniActivity.KEY_EVALUATE_ACTION, result);
				msg.setData(data);
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Returns 0 for status 200, and -1 for another status or when execute throws.
	 */
	private static int httpGet(String url) {
		int result = 0;

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			// The response body is never read; only the status code decides the result.
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				result = -1;
			}
		} catch (Exception e) {
			result = -1;
			Log.e("com.nornedex.mini",
					"Us  meet a Error when download file  write in sdcard @message ==="
							+ e.getMessage());
		}
		// Runs on success and after a caught exception, releasing the client's connections; each
		// call uses a fresh client.
		client.getConnectionManager().shutdown();

		return result;
	}
}
