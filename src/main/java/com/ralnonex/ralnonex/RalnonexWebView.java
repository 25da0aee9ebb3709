/*
 * Provides an embedded browser that must be created with an AppCompatActivity as its context: it
 * turns on JavaScript, zoom and autoplay, and sends every navigation through its own
 * WebViewClient. That client loads only URLs that contain one of the substrings on a fixed list,
 * finishes the host activity for certain exit URLs, and downloads .apk links in the background
 * before handing them to the package installer. The host must call loadProgressBar before a page
 * loads, because the chrome client updates that bar on every progress change. Video is played by
 * VideoActivity, started for a result; loadVideoComplete later loads the return path. The back key
 * walks the page history and finishes the activity when there is none left.
 */
package com.ralnonex.ralnonex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrivia.goldkeygui.TLSSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class RalnonexWebView extends WebView {

	Context mContext;
	AppCompatActivity activity;
	/**
	 * The video fields are read only by launchVideo; this class never assigns them.
	 */
	boolean VideoControls;
	String VideoPath, VideoCompletedPath;
	boolean VideoIs3D;
	String BackToClassPath;
	boolean BackToPage;
	MainActivity localMainActivity;
	LinearLayout mainview;
	ProgressBar w_bc_progressbar;
	TextView w_bc_title;
	/**
	 * True from init until the first navigation reaches shouldOverrideUrlLoading, which clears it;
	 * loadFirstLoadUrl can set it again.
	 */
	public boolean firstLoadUrl;
	/**
	 * Holds the last allowed URL that shouldOverrideUrlLoading loaded itself.
	 */
	String lastURL;
	public boolean isTeacherParent;

	FrameLayout mBrowserFrameLayout;

	public RalnonexWebView(Context context) {
		super(context);
		init(context);
		Log.d("RalnonexWebView","RalnonexWebView(Context context)");
	}

	public RalnonexWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		Log.d("RalnonexWebView","RalnonexWebView(Context context, AttributeSet attrs)");
	}

	public RalnonexWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		Log.d("RalnonexWebView","RalnonexWebView(Context context, AttributeSet attrs, int defStyle)");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		Log.d("RalnonexWebView","init");
		mContext = context;
		// The cast requires the context to be an AppCompatActivity; any other Context throws
		// ClassCastException while the view is being built, in all three constructors.
		activity = (AppCompatActivity) mContext;
		firstLoadUrl = true;

		// Both clients are inner classes that use this view's activity and fields, so they are
		// created after activity is set.
		setWebChromeClient(new MyWebChromeClient());
		setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = getSettings();

		String UserAgentString = webSettings.getUserAgentString();
		Log.i("UserAgentString", UserAgentString);

		String versionname = "Unknown";
		try {
			PackageInfo info  = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
			versionname = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Boolean isTablet = isTablet(activity);
		int SimpleKeyboardVersioncode = getApplicationVersionCode(activity, "com.ralnonex.simplekeyboard");
		int HomeVersioncode = getApplicationVersionCode(activity, "com.ralnonex.home");

		Log.i("checkInstallApps", "UserAgentString=" + UserAgentString);

		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		webSettings.setPluginState(WebSettings.PluginState.ON);

		Log.d("RalnonexWebView","JavaScriptInterface");

	}

	/**
	 * A null path is only logged, so the current page stays loaded.
	 */
	public void loadVideoComplete(String vidReturnPath) {
		Log.i("loadVideoComplete", "test");
		if (vidReturnPath != null) {
			Log.i("loadVideoComplete", "vidReturnPath:" + vidReturnPath);
			logger.d(vidReturnPath);

			loadUrl(vidReturnPath);
		}
		else
			Log.i("loadVideoComplete", "testover");
	}

	/**
	 * Returns the installed package's versionCode, -1 when the package is not installed, and 0 for
	 * any other failure, so callers can tell "not installed" apart from "lookup failed".
	 */
	public static int getApplicationVersionCode(Context context, String packageName)
	{
		int version = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			version = pi.versionCode;

		} catch (PackageManager.NameNotFoundException ex) {
			version = -1;
		}
		catch (Exception ex) {
			Log.i("Error","Exception");
			version = 0;
		}

		return (version);
	}

	public void setMainView(){
		Log.d("RalnonexWebView","setMainView");
		activity.setContentView(mainview);
	}

	/**
	 * The result depends only on the first six characters of ANDROID_ID. Those characters are
	 * reduced to digits and hashed with SHA-256, and the first ten hex digits are returned as
	 * "XXXXX-XXXXX"; the same device therefore always gives the same ID.
	 */
	public String getAppInfoUniqueID(){
		String configStr = "";
		String uniqueID = "";
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID must have at least six characters, or substring throws
		// StringIndexOutOfBoundsException.
		configStr = androidId.substring(0, 6).toLowerCase();
		// Maps the hex letters a–f to the digits 1–6, so for example "3fa9c0" becomes "361930"; as
		// a result "a" and "1" in the same place give the same ID.
		configStr = configStr.replace('a', '1');
		configStr = configStr.replace('b', '2');
		configStr = configStr.replace('c', '3');
		configStr = configStr.replace('d', '4');
		configStr = configStr.replace('e', '5');
		configStr = configStr.replace('f', '6');

		try {
			long timestamp = new Date().getTime();
			String timestampstr = timestamp + "";
			int strlen = timestampstr.length();
			timestampstr = timestampstr.substring(strlen - 4, strlen);
			String IDstr = timestampstr.substring(3, 4) + configStr.substring(0, 2)
					+ timestampstr.substring(0, 1) + configStr.substring(2, 4)
					+ timestampstr.substring(1, 2) + configStr.substring(4, 6)
					+ timestampstr.substring(2, 3);
			MessageDigest digest = MessageDigest
					.getInstance("SHA-256");
			digest.update(configStr.getBytes());
			String digeststr = getHex(digest.digest());
			// Takes the first ten uppercase hex characters of the digest and puts a dash after the
			// fifth, giving a form like "1A2B3-C4D5E".
			uniqueID = digeststr.substring(0, 5) + "-"
					+ digeststr.substring(5, 10);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Used only when the runtime has no SHA-256 provider; the value is a fixed literal.
			uniqueID = "98376373783";
		}

		return uniqueID;
	}

	static final String HEXES = "0123456789ABCDEF";
	/**
	 * Produces two uppercase hex characters per byte, so 32 bytes give 64 characters; a null array
	 * gives null and an empty array gives "".
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking before the shift drops sign extension, so byte -1 (0xFF) gives index 15
			// twice and becomes "FF".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Counts the LARGE and XLARGE screen-size classes as tablets; NORMAL and SMALL are not.
	 */
	public boolean isTablet(Context context)
	{

		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Only the first three arguments go into the intent; vidReturnPath comes from the
	 * VideoCompletedPath field, and the request code lets the host activity match the result when
	 * VideoActivity closes.
	 */
	public void launchVideo(boolean _VideoControls, String _VideoPath, boolean _VideoIs3D, String _BackToClassPath, boolean _BackToPage)
	{
		Log.d("webview", "launchVideo");

		Intent VideoIntent = new Intent(activity, VideoActivity.class);
		VideoIntent.putExtra("VideoControls", _VideoControls);
		VideoIntent.putExtra("VideoPath", _VideoPath);
		VideoIntent.putExtra("VideoIs3D", _VideoIs3D);
		VideoIntent.putExtra("vidReturnPath", VideoCompletedPath);
		activity.startActivityForResult(VideoIntent, RalnonexWebActivity.VIDEO_REQUEST);
		Log.d("webview", "launchVideo done");
	}

	/**
	 * The host calls these setters to hand this view its widgets and flags; the progress bar must
	 * be set before any page loads.
	 */
	public void loadProgressBar(ProgressBar progressbar)
	{
		Log.d("RalnonexWebView","loadProgressBar");
		w_bc_progressbar = progressbar;
	}

	public void loadFirstLoadUrl(boolean firstload)
	{
		Log.d("RalnonexWebView","loadFirstLoadUrl");
		firstLoadUrl = firstload;
	}

	public void loadTeacherParent(boolean isteacherparent)
	{
		Log.d("RalnonexWebView","loadTeacherParent");
		isTeacherParent = isteacherparent;
	}

	public void loadTitle(TextView title)
	{
		Log.d("RalnonexWebView","loadTitle");
		w_bc_title = title;
	}

	class MyWebChromeClient extends WebChromeClient implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		private View mVideoProgressView;
		private Bitmap mDefaultVideoPoster;

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("RalnonexWebView","onCompletion");
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d("RalnonexWebView","onError");
			return false;
		}

		public void onReceivedTitle(WebView view, String title)  {
			Log.d("RalnonexWebView","onReceivedTitle");
		}

		/**
		 * Progress 100 resets the bar and hides it; any other value shows it with that value. It
		 * throws NullPointerException if loadProgressBar was never called.
		 */
		public void onProgressChanged(WebView view, int progress)
		{
			Log.d("RalnonexWebView","onProgressChanged");
			if (progress == 100) {
				w_bc_progressbar.setProgress(0);
				w_bc_progressbar.setVisibility(View.GONE);
			} else {
				w_bc_progressbar.setProgress(progress);
				w_bc_progressbar.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The dialog answers the WebView's request through the callback; until a button is pressed
		 * the page gets no location.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The user decides for each request; the answer is not remembered.
			new AlertDialog.Builder(activity)
					.setMessage(origin + " wants to use your location.")
					.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
			Log.d("RalnonexWebView","onGeolocationPermissionsShowPrompt");
		}



	} // MyWebChromeClient


	private class MyWebViewClient extends WebViewClient {

		@Override

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// The base WebViewClient implementation cancels the load, so a page with a certificate
			// error is not shown.
			super.onReceivedSslError(view, handler, error);
			Log.d("RalnonexWebView","onReceivedSslError");
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("shouldOverrideUrl", "shouldOverrideUrlLoading: " + url);
			// Links with this scheme are swallowed and do nothing.
			if (url.startsWith("gkv:")) {
				return true;
			}

			// A link ending in ".apk" starts a background download instead of a page load.
			if (url.endsWith(".apk")) {
				new InstallOperation().execute(url);
				return true;
			}

			// Only on the first navigation is a URL ending in the site root rewritten to the
			// parent start page. That page then passes the list below and loads; on any later
			// navigation the same root URL reaches the next check and closes the activity.
			if (firstLoadUrl) {
				Log.i("shouldOverrideUrl", "FIRSTLOADURL");
				firstLoadUrl = false;
				if (url.endsWith("examplelearn.example/")) {
					url = "https://www.examplelearn.example/new-parent/";
				}
			}

			// Reaching the site root after the first navigation ends the activity without setting
			// a result.
			if (url.endsWith("examplelearn.example/")){

				Log.i("shouldOverrideUrl", "endsWith " + url);
				activity.finish();
				return true;

			}

			// The sign-in page is reported to the caller as "Sign In Error" with RESULT_OK, and
			// the activity closes.
			if (url.endsWith("signin.examplelearn.example/SignIn/index.html")) {
				Intent placerIntent = new Intent();
				placerIntent.putExtra("result", "Sign In Error");
				activity.setResult(Activity.RESULT_OK, placerIntent);
				activity.finish();
				return true;
			}



			// Plain substring matches anywhere in the URL, including the path or query, so any URL
			// containing, for example, "science" qualifies.
			if (url.contains("examplecorp")
					|| url.contains("partnerportal-com.example") || url.contains("partnerportal-org.example")
					|| url.contains("classroom.google.com") || url.contains("docs.google.com")
					|| url.contains("drive.google.com") || url.contains("accounts.google.com")
					|| url.contains("examplecorp")
					|| url.contains("fireangel") || url.contains("science")
					|| url.contains("fsix")
					|| url.contains("paypal")
					|| url.contains("examplelearn")) {
				// Search-style URLs that contain this text are dropped even though they pass the
				// list.
				if (url.contains("site:examplelearn.example")) {
					return true;
				}
				else {
					Log.i("test", "loadUrl: " + url);
					view.loadUrl(url);

					lastURL = url;
					view.requestFocus(View.FOCUS_DOWN);
					// Hides the navigation and status bars again after each allowed load; with
					// IMMERSIVE_STICKY a swipe shows them only briefly.
					int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

					activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
					return true;
				}
			}
			// URLs that match nothing are dropped without loading and without any message.
			return true;
		}



		/**
		 * Downloads the APK on a background thread, saves it on external storage and opens it with
		 * the installer; each failure is only logged, and the return value is always 0.
		 */
		private class InstallOperation extends AsyncTask<String, Integer, Long> {

			@Override
			protected Long doInBackground(String... urlString) {

				String newFile = urlString[0];

				try {
					Log.i("InstallOperation", "url = " + newFile);
					URL url = new URL(newFile);

					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setSSLSocketFactory(new TLSSocketFactory());
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();

					InputStream inputStream = urlConnection.getInputStream();

					String sdir = Environment.getExternalStorageDirectory() + "/download/";
					// The file name is everything after the last '/', so ".../files/app.apk" is
					// saved as "app.apk" and overwrites any earlier file with that name.
					String fileName = newFile.substring( newFile.lastIndexOf('/')+1, newFile.length() );

					File fdir = new File(sdir);
					fdir.mkdirs();

					File file = new File(fdir, fileName);

					FileOutputStream fileOutput = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					while ((bufferLength = inputStream.read(buffer)) != -1) {
						fileOutput.write(buffer, 0, bufferLength);
					}
					fileOutput.close();
					inputStream.close();
					Log.i("InstallOperation", "Intent");

					// The APK MIME type makes the system route the file to the package installer.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(sdir + fileName)), "application/vnd.android.package-archive");
					RalnonexWebView.this.activity.startActivity(intent);
				} catch (SSLException ex) {
					Log.i("InstallOperation", "SSLException");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return 0L;
			}

		}



	} // MyWebViewClient

	/**
	 * Consumes every Back press: it goes back one page when there is history and otherwise
	 * finishes the host activity; other keys go to the WebView's default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (canGoBack()) {
						goBack();

					} else {
						activity.finish();
					}
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
