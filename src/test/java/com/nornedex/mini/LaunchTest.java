package com.nornedex.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	static ActivityController<NornedexMiniActivity> launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.nornedex.mini");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(main, 0);
		assertEquals(NornedexMiniActivity.class.getName(), launcher.activityInfo.name);
		return Robolectric.buildActivity(NornedexMiniActivity.class, main).setup();
	}

	static int port(NornedexMiniActivity activity) {
		String url = shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
		Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/mobile/apple/miniiphone/index5\\.html"
				+ "\\?player\\.video-portal\\.example\\?&width=(\\d+)&heigth=(\\d+)").matcher(url);
		assertTrue(url, m.matches());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Pixels are turned into dp and rounded to nearest, so 1080 px at density 3.0 gives 360.0
		// + 0.5, truncated to 360.
		int w = (int) (dm.widthPixels / dm.density + 0.5f);
		int h = (int) (dm.heightPixels / dm.density + 0.5f);
		// The smaller side is expected as width and the larger as height in either orientation, so
		// an 800x480 dp landscape screen still expects width 480 and height 800.
		assertEquals(Math.min(w, h), Integer.parseInt(m.group(2)));
		assertEquals(Math.max(w, h), Integer.parseInt(m.group(3)));
		return Integer.parseInt(m.group(1));
	}

	static int status(int port) throws IOException {
		// The query names loopback port 1 as the upstream for /none, and the test expects 502 for
		// it, which shows the service is up and forwarding without needing a network.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/none?127.0.0.1:1")
				.openConnection();
		return c.getResponseCode();
	}

	@Test
	public void launchLoadsPortalThroughLocalServiceUnderSplash() throws Exception {
		NornedexMiniActivity activity = launch().get();
		assertEquals(502, status(port(activity)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
		assertTrue(activity.findViewById(R.id.background).isShown());
	}

	@Test(expected = ConnectException.class)
	public void exitStopsLocalService() throws Exception {
		ActivityController<NornedexMiniActivity> controller = launch();
		int port = port(controller.get());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The wake lock follows the started state: stop releases it and start takes it again.
		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.start();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.stop().destroy();
		// After destroy nothing listens on the port, so this request must throw ConnectException
		// for the test to pass.
		status(port);
	}
}
