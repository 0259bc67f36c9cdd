/*
 * Tests the video player that the page drives through its JavaScript interface named nornedex.
 * Before each test the activity is launched, the interface and service port are taken, and
 * ShadowMediaPlayer is told that both clips, as addressed through the local service, last 1000 ms,
 * so looper time decides when a clip completes. play hands the two-item playlist to perform_cmd,
 * then start calls startPlay and fires surfaceCreated by hand, since the fake holder does not call
 * its callbacks itself. Tests then read the private mMediaPlayer field and the shadow's data
 * source to see which clip plays.
 */
package com.nornedex.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Items are separated by commas, each written as media url|title|show id|picture url; the
	 * title, vote and share tests read them in that order.
	 */
	static final String ITEMS = "http://media.example/v/a.mp4|Clip A|11|http://media.example/a.jpg,"
			+ "http://media.example/v/b.mp4|Clip B|12|http://media.example/b.jpg";

	ActivityController<NornedexMiniActivity> controller;
	NornedexMiniActivity activity;
	WebView web;
	NornedexMiniActivity.JSIntface page;
	int port;

	@Before
	public void launch() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		controller = LaunchTest.launch();
		activity = controller.get();
		web = (WebView) activity.findViewById(R.id.web);
		page = (NornedexMiniActivity.JSIntface) shadowOf(web).getJavascriptInterface("nornedex");
		port = LaunchTest.port(activity);
		// MediaInfo(1000, 0) means 1000 ms long with no preparation delay. It is keyed by the
		// proxied url, which is the source the player is expected to be given.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied("a")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied("b")), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	String proxied(String clip) {
		return "http://127.0.0.1:" + port + "/v/" + clip + ".mp4?media.example";
	}

	void play(String isLoop) {
		page.perform_cmd("1", isLoop, ITEMS, "0", "0", "320", "240");
		start(isLoop);
	}

	void start(String isLoop) {
		page.startPlay("1", "1", isLoop);
		idle(0);
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	void idle(long millis) {
		// Runs the main looper work that falls due within millis and moves the clock on, which is
		// how a playing clip reaches its 1000 ms end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mMediaPlayer");
	}

	void assertPlaying(String clip) {
		idle(0);
		assertEquals(DataSource.toDataSource(proxied(clip)), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	@Test
	public void playlistOpensPlayerAndPlaysFirstItemUntilStop() {
		play("1");
		ViewGroup surfaceLayout = (ViewGroup) activity.findViewById(R.id.layout_surface);
		assertEquals("Clip A", ((TextView) activity.findViewById(R.id.text)).getText().toString());
		assertNotNull(surfaceLayout.findViewById(43605));
		assertEquals("javascript:window.NORNEDEX_EVENT( 1 , 0 ) ", shadowOf(web).getLastLoadedUrl());
		assertPlaying("a");
		// The monitor's Timer is taken before stopping. Timer.schedule throws
		// IllegalStateException once the timer is cancelled, so reaching fail means stop left the
		// stall watch running.
		Timer monitor = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMPStateMonitor"), "mTimer");
		controller.pause().stop();
		assertNull(player());
		try {
			monitor.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0);
			fail("the stall watch still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void completionPlaysOnWhenLoopingAndWrapsToFirst() {
		play("1");
		assertPlaying("a");
		// Each idle(1000) runs out the current clip, so with looping on, a is followed by b and
		// then wraps back to a.
		idle(1000);
		assertPlaying("b");
		idle(1000);
		assertPlaying("a");
	}

	@Test
	public void completionShowsReplayButtonWhenNotLooping() {
		play("0");
		assertPlaying("a");
		// With looping off, completion leaves the player stopped. The view with id 21930 then
		// replays clip a and removes itself when clicked.
		idle(1000);
		assertFalse(player().isPlaying());
		click(21930);
		assertNull(activity.findViewById(21930));
		assertPlaying("a");
	}

	@Test
	public void unknownErrorDialogPlaysNextItem() {
		play("1");
		assertPlaying("a");
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button of the error dialog moves on to the next item.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertPlaying("b");
	}

	@Test
	public void nextWrapsAndPriorWrapsOrClosesAndCloseGivesPageBack() {
		play("1");
		click(R.id.button_next);
		assertPlaying("b");
		click(R.id.button_next);
		assertPlaying("a");
		click(R.id.button_prior);
		assertPlaying("b");
		// A down event on the WebView is consumed while the player is open and passed through
		// after close.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		assertTrue(shadowOf(web).getOnTouchListener().onTouch(web, touch));
		click(R.id.button_close);
		assertNull(activity.findViewById(R.id.layout_surface));
		assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, touch));

		// With looping off, prior on the first item closes the player instead of wrapping to the
		// last.
		play("0");
		click(R.id.button_prior);
		assertNull(activity.findViewById(R.id.layout_surface));
	}

	@Test
	public void sendStoresClipRowAndComposesMmsThenReplaysOnReturn() {
		// The provider is registered under the authority media so that the clip row, inserted with
		// its _data path, can be read back below.
		Robolectric.setupContentProvider(StandInMediaProvider.class, "media");
		play("1");
		assertPlaying("a");
		click(R.id.button_send);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.android.mms/.ui.ComposeMessageActivity", send.getComponent().flattenToShortString());
		assertEquals("Clip A", send.getStringExtra("subject"));
		Uri row = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Cursor cursor = activity.getContentResolver().query(row, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("/mnt/sdcard/uuseemini/v/a.mp4", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
		cursor.close();
		assertNull(activity.findViewById(R.id.layout_surface));
		assertNull(player());

		controller.pause().stop().start();
		assertPlaying("a");
	}

	void awaitToasts(int count) throws InterruptedException {
		// Votes are answered on another thread, so up to 500 rounds of a 10 ms sleep and a looper
		// idle are allowed.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(10);
			idle(0);
		}
	}

	@Test
	public void votesReachVoteServerAndShowToasts() throws Exception {
		VoteServer server = new VoteServer();
		try {
			play("1");
			click(R.id.button_up);
			awaitToasts(1);
			assertEquals("+1", ShadowToast.getTextOfLatestToast());
			click(R.id.button_down);
			awaitToasts(2);
			assertEquals("-1", ShadowToast.getTextOfLatestToast());
			// Action 1 is the up vote and action 2 the down vote; showId 11 comes from the first
			// item.
			assertEquals("platformId=2&showId=11&userId=a1b2c3&action=1", server.queries.get(0));
			assertEquals("platformId=2&showId=11&userId=a1b2c3&action=2", server.queries.get(1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void shareButtonAndPageOpenShareScreen() {
		play("1");
		click(R.id.button_shared);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShreadActivity.class.getName(), share.getComponent().getClassName());
		// The clip url, picture url and title are percent-encoded, with the space in Clip A as
		// %20.
		assertTrue(share.getStringExtra("key_share_url").startsWith("http://v.t.sina.com.cn/share/share.php"
				+ "?url=http%3A%2F%2Fmedia.example%2Fv%2Fa.mp4&pic=http%3A%2F%2Fmedia.example%2Fa.jpg&title=Clip%20A&"));
		page.share("http://share.example/x");
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShreadActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("http://share.example/x", share.getStringExtra("key_share_url"));
	}

	@Test
	public void pageToolsEmptyPlaylistCleanMp4AndGivePort() throws Exception {
		page.perform_cmd("1", "1", ITEMS, "0", "0", "320", "240");
		// deleteUrl empties the playlist, so the next perform_cmd with only item b leaves b as the
		// first clip.
		page.deleteUrl();
		page.perform_cmd("1", "1", ITEMS.substring(ITEMS.indexOf(',') + 1), "0", "0", "320", "240");
		start("1");
		assertPlaying("b");

		// The files are made in a v folder under the app's private nornedexMini directory.
		// cleanMP4 must remove the .mp4 there and keep the rest.
		File folder = new File(activity.getDir("nornedexMini", Context.MODE_PRIVATE), "v");
		folder.mkdirs();
		File clip = new File(folder, "a.mp4");
		File picture = new File(folder, "a.jpg");
		clip.createNewFile();
		picture.createNewFile();
		page.cleanMP4();
		assertFalse(clip.exists());
		assertTrue(picture.exists());
		assertEquals(String.valueOf(port), page.getPort());
	}
}
