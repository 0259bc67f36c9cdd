/*
 * Tests how the launched activity reacts to its page. A finished load sends NORNEDEX_VERSION to
 * the page and drops the splash view. With no network at start a dialog appears, and its negative
 * button keeps the activity open. A page error removes the WebView and offers a dialog whose
 * positive button finishes the activity. A screen-off broadcast reaches the page as
 * NORNEDEX_EVENT(2, 0).
 */
package com.nornedex.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

	@Test
	public void pageFinishReportsVersionAndRemovesSplash() throws Exception {
		// A fixed ANDROID_ID lets the id argument of the version call be matched as a1b2c3.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		NornedexMiniActivity activity = LaunchTest.launch().get();
		int port = LaunchTest.port(activity);
		WebView web = (WebView) activity.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Half a second of looper time passes so that work posted after the page finish runs
		// before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String call = shadowOf(web).getLastLoadedUrl();
		// The arguments as matched are '1', 'nornedex', the device id, the Android release, one
		// digit from 0 to 5 and the service port.
		assertTrue(call, call.matches("javascript:window\\.NORNEDEX_VERSION\\('1','nornedex','a1b2c3','"
				+ Build.VERSION.RELEASE + "','[0-5]','" + port + "'\\)"));
		assertNull(activity.findViewById(R.id.background));
	}

	@Test
	public void offlineStartAndPageErrorAskToExit() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the activity start offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		NornedexMiniActivity activity = LaunchTest.launch().get();
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前无网络！", shadowOf(offline).getTitle().toString());
		offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		WebView web = (WebView) activity.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://127.0.0.1/");
		assertNull(activity.findViewById(R.id.web));
		AlertDialog pageError = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请确认当前网络正常", shadowOf(pageError).getTitle().toString());
		pageError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenOffTellsPage() throws Exception {
		NornedexMiniActivity activity = LaunchTest.launch().get();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:window.NORNEDEX_EVENT( 2 , 0 ) ",
				shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
	}
}
