/*
 * Hosts a web page fetched through a local HTTP proxy and lays a native video player over it,
 * which the page drives through a JavaScript bridge. onCreate starts NornedexHttpService, appends
 * the port it returns to localUrl and loads the page through that proxy. The page hands over a
 * playlist with perform_cmd and triggers playback with startPlay. That posts mwBeginPlay, which
 * inflates the player layout; once its surface exists, playVideo rewrites the current entry's URL
 * onto the proxy and prepares a MediaPlayer asynchronously. Completion, errors and the player
 * buttons move playIndex through playTab with wrap-around, and each start is reported back to the
 * page through window.NORNEDEX_EVENT. The playlist fields are written from the bridge and read by
 * the UI callbacks.
 */
package com.nornedex.mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NornedexMiniActivity extends Activity implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
		MPStateListener, View.OnClickListener {
	private View background;
	private WebView mWebView;
	private MediaPlayer mMediaPlayer;
	private String localUrl = "http://127.0.0.1:";
	/**
	 * Used as the proxy's working directory when external storage is mounted; initSend prefixes it
	 * to derive the cached file path of the playing clip.
	 */
	private String baseLocalPath = "/mnt/sdcard/uuseemini";
	private ProgressDialog mDialog;
	private SurfaceView mSurface;
	private SurfaceHolder mHolder;
	private FrameLayout mLayout;
	private int gPort;
	private String playUrl;
	private FrameLayout viewLayout;
	private ImageButton replayButton;
	private TextView mText;
	private int layoutWidth;
	private int layoutHeight;
	/**
	 * Holds UU_WORK once playback starts and UU_ERROR after onError; onBuffering and onReplay
	 * forward only while it is UU_WORK.
	 */
	private int state;
	private PowerManager.WakeLock wl;
	private ConnectivityManager cm;
	private Dialog exitDialog;
	private IntentFilter mIntentFilter;
	/**
	 * The first connectivity broadcast re-runs getNetInfo and sets this flag; any later
	 * connectivity broadcast unregisters the receiver.
	 */
	protected boolean netNotifystatus;
	/**
	 * Set just before the page load, so mwPageFinish can report the load time in whole seconds.
	 */
	protected long startTime;
	private View playView;
	private AlertDialog mErrorDialog;
	private int versionCode;
	private String imei;
	private String versionBuild;
	/**
	 * Number of times each clip should play before the playlist moves on; it comes from the page
	 * as a string.
	 */
	private int replayCount;
	/**
	 * Completions of the current clip so far; reset to zero whenever the clip changes or the
	 * replay button is pressed.
	 */
	private int replayNumber;
	/**
	 * Number of entries appended by fillPlayTab; it is only zeroed by deleteUrl.
	 */
	private int playCount;
	/**
	 * Zero-based position in playTab of the clip being played.
	 */
	private int playIndex;
	public String cmdIsLoop;
	NornedexHttpService mNornedexHttpService;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * Created on the main thread, so posting to it moves bridge and network results onto the UI
	 * thread before they touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case mwPageFinish:
				// Whole seconds since the page load started, e.g. a 2750 ms load reports 2.
				long duration = (System.currentTimeMillis() - startTime) / 1000L;
				// All six values are sent as quoted strings; a null dictName or imei is
				// concatenated as the text "null".
				mWebView.loadUrl("javascript:window.NORNEDEX_VERSION('" + versionCode
						+ "','" + dictName + "','" + imei + "','" + versionBuild
						+ "','" + duration + "','" + gPort + "')");
				// Removes the splash view that covered the page while it loaded.
				mLayout.removeView(background);
				mLayout.invalidate();
				break;
			case mwBeginPlay:
				dip2px(NornedexMiniActivity.this, cmdWidth);
				dip2px(NornedexMiniActivity.this, cmdHeight + 80);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				flp.gravity = Gravity.CENTER_VERTICAL;
				LayoutInflater inflater = getLayoutInflater();
				playView = inflater.inflate(R.layout.layout_player, null);
				mLayout.addView(playView, flp);
				// Looked up from the activity's tree only after playView is attached; showProgress
				// and showReplayButton need viewLayout to be set.
				viewLayout = (FrameLayout) findViewById(R.id.layout_surface);
				mLayout.invalidate();
				// initPlay only registers the surface callback; the clip starts later in
				// surfaceCreated.
				initPlay();
				break;
			case mwEvaluateUp:
			// A send error shares the up-vote branch, so it shows the "+1" toast with the bundled
			// result.
			case mwLocalSendError:
				Bundle dataUp = msg.getData();
				int resultUp = dataUp.getInt(KEY_EVALUATE_ACTION);
				showToast(1, resultUp);
				break;
			case mwEvaluateDown:
				Bundle dataDown = msg.getData();
				int resultDown = dataDown.getInt(KEY_EVALUATE_ACTION);
				showToast(2, resultDown);
				break;
			case mwLocalSend:
				// The file path travels in the message bundle under the "FILENAME" key.
				String fileName = msg.getData().getString("FILENAME");
				sendMSG(fileName);
				break;
			default:
				break;
			}
		}
	};
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// SCREEN_ON is also in the filter but falls through both branches without any action.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (!netNotifystatus) {
					getNetInfo();
					netNotifystatus = true;
				} else {
					// onStart registers the receiver again, so this removal lasts only until the
					// next start.
					unregisterReceiver(this);
				}
			}
			/* 如果锁屏状态发送通知 */
			else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// Tells the page the screen went off, with event code 2 and index 0.
				sendEvent(NORNEDEX_RESIGNACTIVE, 0);
			}
		}
	};
	private GifView mGifView;
	/**
	 * Entry page; initComponent rewrites it to go through the local proxy instead of being fetched
	 * directly.
	 */
	private final String smallPath = "http://player.video-portal.example/mobile/apple/miniiphone/index5.html";
	private Button sendButton;
	private Button closeButton;
	private Button upButton;
	private Button downButton;
	private Button sharedButton;
	private Button nextButton;
	public String cmdUrlAndTitle;
	public String cmdIndex;
	public int cmdWidth;
	public int cmdHeight;
	public int cmdX;
	public int cmdY;
	private int hDIP;
	private int wDIP;
	private String msgTitle;
	private final String TAG = "com.nornedex.mini";
	public final String KEY_SHARE_URL = "key_share_url";
	/**
	 * Event code sent with playIndex each time a clip starts or restarts.
	 */
	private final int EventPlay = 1;
	private List<UrlAndTitle> playTab;
	private String dictName;
	private Button priorButton;
	/**
	 * Message codes for handler; other classes that receive the handler can post the evaluate and
	 * send codes.
	 */
	public static final int mwPageStart = 200;
	public static final int mwPageFinish = 201;
	public static final int mwBeginPlay = 203;
	/**
	 * Holds the same key text as KEY_EVALUATE_ACTION, so either name reads the same bundle entry.
	 */
	public static final String KEY_EVALUATE_RESULT = "key_evaluate_action";
	public static final String KEY_EVALUATE_ACTION = "key_evaluate_action";
	public static final int mwEvaluateUp = 204;
	public static final int mwEvaluateDown = 205;
	public static final int mwLocalPlay = 206;
	public static final int mwLocalPause = 207;
	public static final int mwLocalResume = 208;
	private static final int mwSendBUFFERING = 211;
	private static final int mwSendREPLAYING = 212;
	public static final int mwLocalSend = 213;
	public static final int mwLocalSendError = 214;
	private MPStateMonitor mMPStateMonitor = null;

	protected static final int NORNEDEX_RESIGNACTIVE = 2;
	/**
	 * Values for state; only these two are ever stored.
	 */
	private final int UU_WORK = 5;
	private final int UU_ERROR = 8;

	public void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before the content view is set, so this runs ahead
		// of setContentView.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.main, null);
		setContentView(root);

		mWebView = (WebView) root.findViewById(R.id.web);
		background = root.findViewById(R.id.background);
		mLayout = (FrameLayout) root;
		mNornedexHttpService = new NornedexHttpService();
		File dir;
		Window mWindow = getWindow();
		// The display size in raw pixels is passed to the proxy when it starts.
		layoutWidth = mWindow.getWindowManager().getDefaultDisplay().getWidth();
		layoutHeight = mWindow.getWindowManager().getDefaultDisplay()
				.getHeight();

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dir = new File(baseLocalPath);
			if (!dir.exists())
				dir.mkdir();
		} else
			dir = getDir("nornedexMini", Context.MODE_PRIVATE);

		// The proxy must be running and localUrl complete before initComponent builds the page URL
		// from it.
		gPort = mNornedexHttpService.startHttpService(dir.getAbsolutePath(),
				layoutWidth, layoutHeight);
		localUrl = localUrl + gPort + "/";

		// initState runs first because it fills wDIP and hDIP, which initComponent appends to the
		// page URL.
		initState();
		initComponent();
	}

	private void initComponent() {
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);

		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);

		WebSettings setting = mWebView.getSettings();
		setting.setUseWideViewPort(true);
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setPluginsEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setAppCacheEnabled(true);
		setting.setSupportZoom(true);
		setting.setDatabaseEnabled(true);
		File workPath = getDir("nornedexData", Context.MODE_PRIVATE);
		setting.setDatabasePath(workPath.getPath());
		setting.setDomStorageEnabled(true);

		/** jsOpenWindow enabled */
		setting.setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setInitialScale(100);
		// Exposes the public methods of JSIntface to page scripts as the object "nornedex".
		mWebView.addJavascriptInterface(new JSIntface(), "nornedex");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The 500 ms delay before mwPageFinish runs gives the page's scripts time to
				// define window.NORNEDEX_VERSION.
				handler.sendEmptyMessageDelayed(mwPageFinish, 500);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error the page view is dropped and the dialog offers to close the
				// activity; cancelling leaves the layout without the web view.
				mLayout.removeView(mWebView);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NornedexMiniActivity.this);
				builder.setMessage("确认退出？");

				builder.setTitle("请确认当前网络正常");

				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				builder.setNegativeButton("取消", null);

				builder.create().show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient());

		// the page is fetched through the local proxy: <localUrl><path>?<host>
		String url = smallPath;
		int index2 = url.indexOf('/', 8);
		String baseurl = url.substring(0, index2);
		String host = null;
		if (baseurl.contains("http://")) {
			host = baseurl.replaceFirst("http://", "");
		} else if (baseurl.contains("https://")) {
			host = baseurl.replaceFirst("https://", "");
		}
		String urlEntry = url.substring(index2 + 1);
		url = localUrl + urlEntry;
		url += "?" + host;
		String location;
		if ((wDIP >= 700 && hDIP >= 450) || (wDIP >= 450 && hDIP >= 700)) {
			// The final URL carries a second '?' followed by the width and "heigth" parameters in
			// dip, with the short side as width.
			location = "?&width=" + wDIP + "&heigth=" + hDIP;
		} else
			location = "?&width=" + wDIP + "&heigth=" + hDIP;
		startTime = System.currentTimeMillis();
		mWebView.loadUrl(url + location);
	}

	protected void onStart() {
		super.onStart();
		// onStop releases the lock and the player, so each start reacquires the lock and
		// re-registers the receiver.
		acquireWakeLock();
		registerReceiver(mReceiver, mIntentFilter);

		Log.e(TAG, "g__________port====" + gPort);
		// Set by sendMSG before it opens the messaging screen, so returning from that screen
		// resumes the clip at playIndex.
		if (sendMsgFlg) {
			sendMsgFlg = false;
			playVideo(playIndex);
		}
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		// The player is released on every stop; the surface callback or onStart starts playback
		// again later.
		releaseMediaPlayer();
		if (wl != null) {
			wl.release();
			wl = null;
		}

		super.onStop();
	}

	protected void onDestroy() {
		// Stops the local proxy that every page and video URL depends on.
		mNornedexHttpService.stopHttpService();
		super.onDestroy();
	}

	/**
	 * Parses the asset config.txt as XML and takes the text of the first string element under the
	 * first dict element. Any exception is swallowed, which leaves dictName as it was, null on
	 * first run.
	 */
	private void getDict() {
		AssetManager mAssetManger = getAssets();
		Document dom = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			InputStream in = mAssetManger.open("config.txt");
			DocumentBuilder builder = factory.newDocumentBuilder();
			dom = builder.parse(in);
			in.close();
			Element root = dom.getDocumentElement();
			NodeList cc = root.getElementsByTagName("dict");
			Element element = (Element) cc.item(0);
			NodeList data = element.getElementsByTagName("string");
			Node dd = data.item(0);
			dictName = dd.getTextContent();
			if (dictName == null)
				dictName = "";
			Log.d(TAG, dictName);
		} catch (Exception e) {
		}
	}

	private void acquireWakeLock() {
		if (wl == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen on at full brightness; it is acquired only while wl
			// is null, so repeated starts do not stack locks.
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					getClass().getCanonicalName());
			wl.acquire();
		}
	}

	public int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// At density 1.5, 100 dip gives 150.5, which truncates to 150 px.
		return (int) (dipValue * scale + 0.5f); // density有小数，+0.5四舍五入
	}

	public int px2dip(float pxValue) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// At density 2.0, 721 px gives 360.5 + 0.5 = 361 dip; the 0.5 rounds instead of
		// truncating.
		return (int) (pxValue / scale + 0.5f);
	}

	private void initState() {
		// getDict and getVersion must run before the page finishes loading, because mwPageFinish
		// sends dictName and versionCode to it.
		getDict();
		getVersion();

		getNetInfo();
		getIMEI();

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);

		registerReceiver(mReceiver, mIntentFilter);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		wDIP = px2dip(dm.widthPixels);
		hDIP = px2dip(dm.heightPixels);
		// Swaps so wDIP is always the short side, e.g. a 1280x720 px landscape screen at density 2
		// gives wDIP 360 and hDIP 640.
		if(hDIP < wDIP){
			int temp =wDIP;
			wDIP = hDIP;
			hDIP = temp;
		}

		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息

		int ori = mConfiguration.orientation; // 获取屏幕方向

		// If the device already reports landscape, this replaces the portrait request made in
		// onCreate.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void getVersion() {
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
			versionBuild = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Returns whether an active network is available; when there is none it shows a cached dialog
	 * whose confirm button closes the activity and whose cancel button does nothing.
	 */
	private boolean getNetInfo() {
		boolean available = false;
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable()) {
			available = true;
		} else {
			if (exitDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NornedexMiniActivity.this);
				builder.setMessage("确认退出？");

				builder.setTitle("当前无网络！");

				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				exitDialog = builder.create();
			}
			exitDialog.show();
		}
		return available;
	}

	private void getIMEI() {
		// Stores Settings.Secure.ANDROID_ID, not a telephony IMEI; it is sent to the page and with
		// votes.
		imei = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Requires initPlay to have set mHolder, mText and viewLayout, and requires index to be valid
	 * in playTab. Any exception, including from setDataSource, is swallowed, so a failure only
	 * leaves the spinner shown.
	 */
	private void playVideo(int index) {
		sendEvent(EventPlay, index);
		
		// 21930 is the replay button's id; the button is removed before a new clip starts.
		View v = mLayout.findViewById(21930);
		if (v != null) {
			viewLayout.removeView(replayButton);
		}

		// Same proxy rewrite as the page URL: the entry's host moves into the query and its path
		// is appended to localUrl.
		int index1 = playTab.get(index).url.indexOf('/', 8);
		String baseurl = playTab.get(index).url.substring(0, index1);
		String host = null;
		if (baseurl.contains("http://")) {
			host = baseurl.replaceFirst("http://", "");
		} else if (baseurl.contains("https://")) {
			host = baseurl.replaceFirst("https://", "");
		}
		String urlEntry = playTab.get(index).url.substring(index1 + 1);
		String url = localUrl + urlEntry;
		url += "?" + host;
		String text = playTab.get(index).title;

		try {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// The player and its state monitor are created only when none exists; after
			// releaseMediaPlayer nulls the player, the next call builds a fresh pair.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMPStateMonitor = new MPStateMonitor(mMediaPlayer,this);
				
				mMediaPlayer.setDisplay(mHolder);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				mMediaPlayer.setOnInfoListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMPStateMonitor.setSuspend(true);
				mMPStateMonitor.run();
			}
			mMPStateMonitor.setSuspend(true);
			// The player loops unless each clip is to play exactly once.
			if (replayCount != 1)
				mMediaPlayer.setLooping(true);
			else
				mMediaPlayer.setLooping(false);

			// reset returns the player to the idle state, which setDataSource requires when the
			// player is reused for a new clip.
			mMediaPlayer.reset();
			playUrl = url;

			mMediaPlayer.setDataSource(url);

			// Preparation is asynchronous; onPrepared starts playback, and the spinner stays until
			// onVideoSizeChanged reports a non-zero size.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setDisplay(mHolder);
			mText.setText(text);
			mText.invalidate();
			showProgress();
		} catch (Exception e) {
		}
	}

	private void showReplayButton() {
		// Stops without releasing, so the replay click can still find mMediaPlayer non-null and
		// replay.
		mMediaPlayer.stop();
		if (replayButton == null) {
			replayButton = new ImageButton(this);
			// The fixed id lets playVideo, onClick and finishPlay find the button through
			// findViewById.
			replayButton.setId(21930);
			replayButton.setBackgroundResource(R.drawable.selector_replay);
			replayButton.setOnClickListener(this);
		}
		View v = mLayout.findViewById(21930);
		if (v == null) {
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(80, 80);
			flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			viewLayout.addView(replayButton, flp);
		}

	}

	private void setState(int state) {
		this.state = state;
	}

	private int getPlayState() {
		return state;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Zero dimensions are reported before the size is known, so they are ignored and the
		// spinner stays.
		if (width == 0 || height == 0) {
			return;
		}

		hideProgress();
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			getPlayState();
		}

	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// Playback starts as soon as preparation finishes; mIsVideoSizeKnown is not waited for.
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed) {
			startVideoPlayback();
		}

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false tells MediaPlayer the info event was not handled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean handled = false;
		switch (what) {
		// Only unknown errors are handled here; returning false for other codes lets MediaPlayer
		// go on to call onCompletion.
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			if (mErrorDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NornedexMiniActivity.this);
				builder.setMessage("视频离家出走了，看看其他的怎么样？");

				builder.setPositiveButton("确定",

						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The confirm button skips to the next clip, wrapping from the
								// last entry back to 0.
								playIndex += 1;
								if (playIndex == playCount)
									playIndex = 0;
								replayNumber = 0;
								playVideo(playIndex);
							}
						});

				builder.setNegativeButton("取消", null);
				mErrorDialog = builder.create();
			}
			// The player is released before the dialog shows, so playVideo on confirm creates a
			// new one.
			releaseMediaPlayer();
			setState(UU_ERROR);// onError
			mMPStateMonitor.setSuspend(true);

			mErrorDialog.show();
			handled = true;

			break;
		default:
			break;
		}
		return handled;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		replayNumber++;
		// With replayCount 2, the first completion makes replayNumber 1 and restarts the clip; the
		// second makes it 2 and moves on.
		if (replayNumber >= replayCount) {
			// A loop flag containing "1" advances to the next clip, wrapping at playCount;
			// otherwise the replay button is shown. cmdIsLoop must already have been set by
			// perform_cmd or startPlay.
			if (cmdIsLoop.contains("1")) {
				playIndex += 1;
				replayNumber = 0;
				releaseMediaPlayer();
				if (playIndex >= playCount)
					playIndex = 0;
				playVideo(playIndex);
			} else
				showReplayButton();
		} else {
			sendEvent(EventPlay, playIndex);
			mMediaPlayer.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Fires when the player layout's surface first exists and again whenever the surface is
		// recreated, restarting the current index each time.
		playVideo(playIndex);
	}

	@Override
	public void onBuffering(MediaPlayer mediaPlayer) {
		// MPStateListener callback; it is forwarded to the handler only while a clip is playing.
		if (getPlayState() == UU_WORK) {
			handler.sendEmptyMessage(mwSendBUFFERING);
		}
	}

	@Override
	public void onReplay(MediaPlayer mediaPlayer) {

		if (getPlayState() == UU_WORK) {
			handler.sendEmptyMessage(mwSendREPLAYING);
		}

	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// The monitor is suspended and stopped before the player it watches is released;
			// nulling the field marks that no player exists.
			mMPStateMonitor.setSuspend(true);
			mMPStateMonitor.stop();
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		// The surface buffer is set to 1.5 times the video size, e.g. 320x240 becomes 480x360.
		mHolder.setFixedSize(mVideoWidth * 3 / 2, mVideoHeight * 3 / 2);
		Log.d("media.player", "startVideoPlayback start");
		mMediaPlayer.start();
		mMPStateMonitor.setSuspend(false);
		setState(UU_WORK);
	}

	/**
	 * Registers the file in the external video table of MediaStore and asks the media scanner to
	 * scan it; the returned Uri becomes the attachment.
	 */
	private Uri insertVideo(String fileName) {
		ContentValues cv = new ContentValues(3);
		cv.put(MediaStore.Video.Media.TITLE, "nornedex_test_mp4");
		cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		cv.put(MediaStore.Video.Media.DATA, fileName);
		ContentResolver cr = getContentResolver();
		Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		return uri;
	}

	private void sendMSG(String fileName) {
		Uri uri = insertVideo(fileName);

		ContentResolver cr = getContentResolver();
		// Collects the DATA path of every external video into result.
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		startManagingCursor(cursor);
		String[] result = new String[cursor.getCount()];
		int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		do {

			String p = cursor.getString(dataColumn);
			result[cursor.getPosition()] = p;
		} while (cursor.moveToNext());

		Intent sendMSGIntent = new Intent(Intent.ACTION_SEND);
		sendMSGIntent.setType("video/mp4");
		sendMSGIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendMSGIntent.putExtra("subject", msgTitle);
		sendMSGIntent.putExtra("sms_body", "");
		sendMSGIntent.putExtra("compose_mode", false);
		sendMSGIntent.putExtra("exit_on_sent", true);
		sendMSGIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Targets the platform messaging compose screen directly instead of showing a chooser.
		sendMSGIntent.setClassName("com.android.mms",
				"com.android.mms.ui.ComposeMessageActivity");
		// The player is closed before the messaging screen opens, and sendMsgFlg makes onStart
		// resume playIndex on return.
		finishPlay();
		sendMsgFlg = true;
		startActivity(sendMSGIntent);
	}

	private boolean sendMsgFlg = false;

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case 21930:
			// Replays only while a player object still exists, which is the case after
			// showReplayButton because it stops but does not release.
			replayNumber = 0;
			View v2 = mLayout.findViewById(21930);
			if (v2 != null)
				mLayout.removeView(replayButton);
			if (mMediaPlayer != null)
				playVideo(playIndex);
			break;
		case R.id.button_close:
			finishPlay();
			break;
		case R.id.button_next:
			playIndex++;
			// Next wraps from the last clip back to the first.
			if (playIndex == playCount)
				playIndex = 0;
			replayNumber = 0;
			playVideo(playIndex);
			break;
		case R.id.button_prior:
			playIndex--;
			// Before the first clip, prior wraps to the last entry only in loop mode; otherwise it
			// closes the player.
			if (playIndex < 0)
				if (cmdIsLoop.contains("1")) {
					playIndex = playCount - 1;
					replayNumber = 0;
				} else {
					finishPlay();
					break;
				}
			playVideo(playIndex);
			break;
		case R.id.button_send:
			initSend();

			break;
		case R.id.button_up:
			// The uid must parse as an int, otherwise Integer.valueOf throws; it is passed with
			// the handler and device id.
			int showIdUp = Integer.valueOf(playTab.get(playIndex).uid);
			NornedexHttpGet.evaluateUp(handler, showIdUp, imei);
			break;
		case R.id.button_down:
			int showIdDown = Integer.valueOf(playTab.get(playIndex).uid);
			NornedexHttpGet.evaluateDown(handler, showIdDown, imei);
			break;
		case R.id.button_shared:
			Intent intent = new Intent(this, ShreadActivity.class);
			UrlAndTitle temp = playTab.get(playIndex);
			// Builds the share link with the clip's URL, image and title URL-encoded, and passes
			// it to ShreadActivity under KEY_SHARE_URL.
			String url = "http://v.t.sina.com.cn/share/share.php?url="
					+ Uri.encode(temp.url) + "&pic=" + Uri.encode(temp.imgUrl)
					+ "&title=" + Uri.encode(temp.title)
					+ "&appkey=YOUR_APP_KEY&source=VideoPortal"
					+ "&sourceUrl=http://www.video-portal.example" + "&content=utf8"
					+ "&ralateUid=YOUR_RELATED_UID";

			intent.putExtra(KEY_SHARE_URL, url);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void initSend() {
		if (playUrl != null) {
			// The slash search from index 8 is used only when the URL has no query.
			int index = playUrl.indexOf("/", 8);
			String fileName;
			int index1 = playUrl.indexOf("?");
			if (index1 > 0) {
				fileName = baseLocalPath
						+ playUrl.substring(0, playUrl.indexOf("?"));
			} else {
				fileName = baseLocalPath + playUrl.substring(index);
			}

			fileName = fileName.replace(localUrl, "/");
			msgTitle = playTab.get(playIndex).title;

			sendMSG(fileName);

		}
	}

	/**
	 * An action of 1 shows "+1" and any other value shows "-1". The toast sits 180 px below
	 * centre, and its horizontal offset is zero unless the button exists.
	 */
	private void showToast(int action, int result) {

		String text = null;
		int[] location = new int[2];
		Rect rect = new Rect();
		Toast toast;
		if (action == 1) {
			text = "+1";
			toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			if (upButton != null) {
				upButton.getLocationInWindow(location);
				upButton.getDrawingRect(rect);
				location[0] = rect.top;
				location[1] = rect.right / 2 - rect.left / 2;
			}
			toast.setGravity(Gravity.CENTER, location[0], 180);
		} else {
			text = "-1";
			toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			if (downButton != null) {

				downButton.getDrawingRect(rect);
				toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				location[0] = rect.top;
				location[1] = rect.right / 2 - rect.left / 2;
			}
			toast.setGravity(Gravity.CENTER, location[0], 180);
		}
		toast.show();
	}

	/**
	 * Methods called from page scripts through the "nornedex" object; view work is posted to
	 * handler rather than done here.
	 */
	class JSIntface {
		public synchronized void perform_cmd(String replayCount,
				String isLoop, String urlAndTitle, String x, String y,
				String width, String height) {
			// Also locks the activity, so the playlist fields are changed as one step.
			synchronized (NornedexMiniActivity.this) {
				NornedexMiniActivity.this.replayCount = Integer
						.valueOf(replayCount);
				cmdIsLoop = isLoop;
				cmdUrlAndTitle = urlAndTitle;

				// Width and height are parsed as doubles, so "320.5" is accepted and truncated to
				// 320.
				cmdWidth = Double.valueOf(width).intValue();
				cmdHeight = Double.valueOf(height).intValue();
				// fillPlayTab appends to the current list, so the page must call deleteUrl first
				// to replace a playlist.
				fillPlayTab(cmdUrlAndTitle);
			}
		}

		public synchronized void deleteUrl() {
			// Resets both the count and the list, because fillPlayTab only ever adds to them.
			playCount = 0;
			if (playTab != null) {
				playTab.clear();
				playTab = null;
			}

		}

		public synchronized void share(String url) {
			Bundle data = new Bundle();
			data.putString(KEY_SHARE_URL, url);
			Intent intent = new Intent(NornedexMiniActivity.this,
					ShreadActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}

		public synchronized void cleanMP4() {
			mNornedexHttpService.cleanNative();

		}

		/**
		 * Lets the page learn the proxy port as a string.
		 */
		public synchronized String getPort() {
			return gPort + "";
		}

		/**
		 * Requires a playlist from perform_cmd, since playTab.size() is read at once.
		 */
		public synchronized void startPlay(String index, String replayCount,
				String isLoop) {
			int size = playTab.size();
			Log.d("", size + "");
			replayNumber = 0;
			// The page counts from 1, so index "1" selects entry 0.
			playIndex = Integer.valueOf(index) - 1;
			NornedexMiniActivity.this.replayCount = Integer.valueOf(replayCount);
			cmdIsLoop = isLoop;
			handler.sendEmptyMessage(mwBeginPlay);
		}

	}

	protected void initPlay() {

		mSurface = (SurfaceView) playView.findViewById(R.id.surface);
		mHolder = mSurface.getHolder();
		// The surface callback drives playback: surfaceCreated calls playVideo.
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		handler.sendEmptyMessageDelayed(12, 2000);
		mText = (TextView) playView.findViewById(R.id.text);

		closeButton = (Button) playView.findViewById(R.id.button_close);
		closeButton.setOnClickListener(this);

		nextButton = (Button) playView.findViewById(R.id.button_next);
		nextButton.setOnClickListener(this);

		priorButton = (Button) playView.findViewById(R.id.button_prior);
		priorButton.setOnClickListener(this);

		sendButton = (Button) playView.findViewById(R.id.button_send);
		sendButton.setOnClickListener(this);

		upButton = (Button) playView.findViewById(R.id.button_up);
		upButton.setOnClickListener(this);

		downButton = (Button) playView.findViewById(R.id.button_down);
		downButton.setOnClickListener(this);

		sharedButton = (Button) playView.findViewById(R.id.button_shared);
		sharedButton.setOnClickListener(this);

		// block touches on the page while the player is shown
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		showProgress();
	}

	/**
	 * Releases the player, removes the player layout and replay button, lets touches reach the
	 * page again and clears any spinner or dialog.
	 */
	private void finishPlay() {
		releaseMediaPlayer();

		mLayout.removeView(playView);

		View v = mLayout.findViewById(21930);
		if (v != null) {
			mLayout.removeView(replayButton);
		}
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		hideProgress();
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	String getFilePath(String url) {
		int index;
		int com0 = url.compareTo("https://");
		if (com0 < 0) {
			index = 7;
			url = url.substring(index);
		} else {
			index = 8;
			url = url.substring(index);
		}
		System.out.println(url);
		url = url.substring(url.indexOf('/') + 1);
		System.out.println(url);
		return url;

	}

	/**
	 * Parses "u1|t1|7|i1,u2|t2|8|i2" into two entries and adds 2 to playCount. Empty pieces
	 * between commas are skipped, and parsing stops at the first entry with fewer than four
	 * fields.
	 */
	private void fillPlayTab(String play) {
		replayNumber = 0;
		playIndex = 0;
		if (playTab == null)
			playTab = new ArrayList<UrlAndTitle>();
		int index = 0;
		int endindex = 0;
		String strnew = play;
		ArrayList<String> tempList = new ArrayList<String>();
		while (strnew.contains(",")) {
			endindex = strnew.indexOf(',');
			String temp1 = strnew.substring(index, endindex);
			strnew = strnew.substring(endindex + 1, strnew.length());
			if (temp1.length() > 0)
				tempList.add(temp1);
		}
		tempList.add(strnew);

		// each entry is "url|title|uid|imgUrl"
		Iterator<String> iterator = tempList.iterator();
		while (iterator.hasNext()) {
			String temp = iterator.next();
			List<String> list = split(temp);
			if (list.size() < 4) {
				break;
			}
			playTab.add(new UrlAndTitle(list.get(0), list.get(1), list.get(2),
					list.get(3)));
			playCount++;
		}
	}

	/**
	 * Splits on '|' and drops empty fields between pipes, so "u||7|i" yields three fields and
	 * fillPlayTab stops there. The last field is kept even when empty.
	 */
	private List<String> split(String str) {
		int index = 0;
		int endindex = 0;
		String strnew = str;
		ArrayList<String> tempList = new ArrayList<String>();
		while (strnew.contains("|")) {
			endindex = strnew.indexOf('|');
			String temp1 = strnew.substring(index, endindex);
			strnew = strnew.substring(endindex + 1, strnew.length());
			if (temp1.length() > 0)
				tempList.add(temp1);
		}
		tempList.add(strnew);
		return tempList;
	}

	/**
	 * One playlist entry; uid is parsed as an int for votes, and imgUrl is used only in the share
	 * link.
	 */
	private class UrlAndTitle {
		String url;
		String title;
		String uid;
		String imgUrl;

		public UrlAndTitle(String url, String title, String uid, String imgurl) {
			this.url = url;
			this.title = title;
			this.uid = uid;
			this.imgUrl = imgurl;
		}
	}

	void showProgress() {
		// The spinner has id 43605; the check keeps it from being added to viewLayout twice.
		if (viewLayout.findViewById(43605) != null)
			return;
		if (mGifView == null) {
			mGifView = new GifView(this);
			mGifView.setId(43605);
			mGifView.setGifImage(R.drawable.gif1);
			mGifView.setOnClickListener(this);
			mGifView.setShowDimension(80, 80);
			mGifView.setGifImageType(GifView.GifImageType.COVER);

		}
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(80, 80);
		flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		viewLayout.addView(mGifView, flp);

	}

	void hideProgress() {
		if (mGifView == null)
			return;
		// findViewById on the view itself matches its own id, so this finds mGifView whenever it
		// exists.
		View v = mGifView.findViewById(43605);
		if (v != null)
			viewLayout.removeView(mGifView);
	}

	/**
	 * Notifies the page with window.NORNEDEX_EVENT(event, index); event 1 is a play start and 2 is
	 * the screen turning off.
	 */
	private void sendEvent(int event,int  playIndex) {
		if (mWebView != null)
			mWebView.loadUrl("javascript:window.NORNEDEX_EVENT( " + event + " , " + playIndex
					+ " ) ");
	}
}
