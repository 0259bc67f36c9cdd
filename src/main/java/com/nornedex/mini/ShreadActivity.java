/*
 * Shows a web page passed in the key_share_url extra inside a WebView with back, forward, reload
 * and close buttons. A progress dialog shown in onCreate stays up until the first page finishes
 * loading. Each finished page updates the back and forward buttons from the WebView's history.
 * getHTMLContext is a separate blocking helper that downloads a URL into a string.
 */
package com.nornedex.mini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShreadActivity extends Activity implements View.OnClickListener {

	private final String TAG = "td.example";
	private int createConst = 0;

	private Button backButton;
	private Button forwardButton;
	private Button closeButton;
	private Button reloadButton;
	private WebView webView;
	private ProgressDialog mDialog;

	private String httpPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate const = " + createConst);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share);

		Intent intent = getIntent();
		if (intent != null) {
			String url = intent.getStringExtra("key_share_url");
			// Without the extra, httpPath stays null and is still passed to loadUrl.
			if (url != null) {
				httpPath = url;
			}
		}
		backButton = (Button) findViewById(R.id.bank);
		forwardButton = (Button) findViewById(R.id.forward);
		reloadButton = (Button) findViewById(R.id.updata);
		closeButton = (Button) findViewById(R.id.close);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.shareweb);

		mDialog = new ProgressDialog(this);
		mDialog.setProgress(0);
		mDialog.setMessage("请稍候...");
		Window mwindow = mDialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		lp.x = 0;
		lp.y = 100;
		mwindow.setAttributes(lp);
		mDialog.show();

		// Must follow the dialog setup, because the page-finished callback dismisses mDialog.
		initWebView();

		// screen-off receiver; currently does nothing
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(Intent.ACTION_SCREEN_OFF));

	}

	private void initWebView() {
		WebSettings setting = webView.getSettings();
		setting.setUseWideViewPort(true);
		setting.setJavaScriptEnabled(true);
		setting.setPluginsEnabled(true);
		setting.setAllowFileAccess(false);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// close dialog
				updateButtonState();
				mDialog.dismiss();
				super.onPageFinished(view, url);
			}

		});

		webView.canGoBack();
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes the activity instead of going back in history, and returning false
				// lets the event continue.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// The key action is not checked, so both the down and up events of one press
					// reach finish.
					finish();
				}
				return false;
			}
		});

		webView.loadUrl(httpPath);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; the page is not reloaded here.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			Log.d(TAG, "ORIENTATION_LANDSCAPE");
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			Log.d(TAG, "ORIENTATION_PORTRAIT");
			break;
		case Configuration.ORIENTATION_SQUARE:
			Log.d(TAG, "ORIENTATION_SQUARE");
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			Log.d(TAG, "ORIENTATION_UNDEFINED");
			break;
		default:
			break;
		}
		Log.d(TAG, "onConfigurationChanged");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.bank:
			// Back and forward only navigate when history allows it; reload works on any page.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.updata:
			webView.reload();
			break;
		default:
			break;
		}
	}

	private void updateButtonState() {
		// Disables a button whose direction has no history, for example back on the first page
		// loaded.
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());

		backButton.invalidate();
		forwardButton.invalidate();
	}

	String getHTMLContext(String url) {
		String result = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(url);
		try {
			// Blocks the calling thread for the whole download, so callers should keep it off the
			// UI thread.
			InputStream in = client.execute(method).getEntity().getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			// Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
			int len = in.read(temp);
			while (len != -1) {
				out.write(temp, 0, len);
				len = in.read(temp);
			}

			// Decodes with the platform default charset, whatever charset the page declares.
			result = new String(out.toByteArray());
			// The finally block still shuts the client down before this value is returned.
			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}
		// Reached only after a caught exception, returning null.
		return result;
	}
}
