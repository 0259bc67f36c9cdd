package com.nornedex.mini;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

	@Test
	public void pageFinishReportsVersionAndRemovesSplash() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		NornedexMiniActivity activity = LaunchTest.launch().get();
		int port = LaunchTest.port(activity);
		WebView web = (WebView) activity.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String call = shadowOf(web).getLastLoadedUrl();
		assertTrue(call, call.matches("javascript:window\\.NORNEDEX_VERSION\\('1','nornedex','a1b2c3','"
				+ Build.VERSION.RELEASE + "','[0-5]','" + port + "'\\)"));
		assertNull(activity.findViewById(R.id.background));
	}
}
