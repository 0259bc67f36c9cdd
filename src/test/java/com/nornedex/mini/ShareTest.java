/*
 * Tests ShreadActivity, the share screen that loads the url from key_share_url into its WebView.
 * The first test fills the shadow WebView's history by hand and fires onPageFinished itself, since
 * the shadow loads nothing. It then checks that a finished page hides the wait dialog and sets the
 * back and forward buttons from the history, and that the reload and close buttons act. The second
 * test reaches the WebView's key listener through View's listener info and checks that back
 * finishes the screen.
 */
package com.nornedex.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	ShreadActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShreadActivity.class);
		intent.putExtra("key_share_url", "http://share.example/a");
		return Robolectric.buildActivity(ShreadActivity.class, intent).setup().get();
	}

	@Test
	public void historyButtonsReloadAndClose() {
		ShreadActivity activity = open();
		WebView web = (WebView) activity.findViewById(R.id.shareweb);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://share.example/a", shadow.getLastLoadedUrl());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());

		shadow.pushEntryToHistory("http://share.example/a");
		shadow.pushEntryToHistory("http://share.example/b");
		// With two entries and b current, back is possible and forward is not.
		shadow.getWebViewClient().onPageFinished(web, "http://share.example/b");
		assertFalse(wait.isShowing());
		assertTrue(activity.findViewById(R.id.bank).isEnabled());
		assertFalse(activity.findViewById(R.id.forward).isEnabled());

		activity.findViewById(R.id.bank).performClick();
		// The page finish after the back click is fired by hand. With a now current, back is off
		// and forward is on.
		shadow.getWebViewClient().onPageFinished(web, "http://share.example/a");
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.findViewById(R.id.bank).isEnabled());
		assertTrue(activity.findViewById(R.id.forward).isEnabled());
		activity.findViewById(R.id.forward).performClick();
		assertEquals(1, shadow.getGoForwardInvocations());
		activity.findViewById(R.id.updata).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyFinishes() {
		ShreadActivity activity = open();
		View web = activity.findViewById(R.id.shareweb);
		// getListenerInfo and mOnKeyListener are not public in View, so reflection is used to
		// reach the listener set on the WebView.
		Object listeners = ReflectionHelpers.callInstanceMethod(View.class, web, "getListenerInfo");
		View.OnKeyListener keys = ReflectionHelpers.getField(listeners, "mOnKeyListener");
		keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
