/*
 * Runs an authorization round trip across the external browser and an in-app WebView. On first
 * creation a background task clears WebView cookies, resolves the launching intent's auth URL into
 * a redirect location plus cookies, stores the cookies and opens the location in a browser. The
 * browser's callback returns through onNewIntent, is rewritten onto AUTH_ORIGIN and loaded in the
 * WebView. The page then reports the outcome through the jsbv script bridge, which sets the result
 * and finishes.
 */
package jp.co.milarix.jsbv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.helper.BrowserLocator;

public class GoogleCalendarAuthActivity extends Activity {

	private static final String AUTH_ORIGIN = "https://www.calendar-auth.example";

	private WebView webView;
	/**
	 * 1 before the browser opens, 2 while the browser is open, 3 once the callback loads; onResume
	 * finishes only in state 2.
	 */
	private int authState = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gcal_auth);

		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(), "jsbv");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Let the WebView load URLs of the auth origin itself; others open in the browser.
				Uri uri = Uri.parse(url);
				if (isAuthOrigin(uri)) {
					return false;
				}
				openInBrowser(uri);
				return true;
			}
		});
		// A recreated activity does not resume the flow; it closes right after the WebView setup.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		Intent intent = getIntent();
		String authUrl = intent.getStringExtra("extra.auth.url");
		new AuthTask(authUrl).execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Android calls onNewIntent before onResume, so setting state 3 here stops onResume from
		// finishing when the browser returns a callback.
		Uri callback = intent.getData();
		if (callback != null) {
			authState = 3;
			webView.loadUrl(toAppUri(callback).toString());
		} else {
			Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (authState == 2) {
			finish();
		}
	}

	/**
	 * Keeps the callback's query and fragment, swaps in the origin's scheme and authority, and
	 * drops the first path segment: path /cb/done?code=x becomes /done?code=x on AUTH_ORIGIN.
	 */
	private Uri toAppUri(Uri callback) {
		Uri.Builder builder = callback.buildUpon();
		Uri origin = Uri
				.parse(AUTH_ORIGIN);
		builder.scheme(origin.getScheme());
		builder.authority(origin.getAuthority());
		builder.path(null);
		List<String> pathSegments = callback.getPathSegments();
		for (int i = 1; i < pathSegments.size(); i++) {
			builder.appendPath(pathSegments.get(i));
		}
		return builder.build();
	}

	/**
	 * Compares scheme and authority only, ignoring case; a URI without a scheme fails, since
	 * equalsIgnoreCase(null) is false.
	 */
	private static boolean isAuthOrigin(Uri uri) {
		Uri origin = Uri.parse(AUTH_ORIGIN);
		return origin.getScheme().equalsIgnoreCase(uri.getScheme())
				&& origin.getAuthority().equalsIgnoreCase(uri.getAuthority());
	}

	/**
	 * Tries the package chosen by BrowserLocator first, then any ACTION_VIEW handler; returns
	 * false only when neither starts.
	 */
	private boolean openInBrowser(Uri authUri) {
		String browserPackageName = BrowserLocator
				.findBrowserPackage(getApplicationContext());
		if (browserPackageName != null) {
			try {
				Intent browserStartIntent = new Intent(Intent.ACTION_VIEW);
				browserStartIntent.setData(authUri);
				browserStartIntent.setPackage(browserPackageName);
				startActivity(browserStartIntent);
				return true;
			} catch (ActivityNotFoundException e) {
				// fall
			}
		}
		try {
			Intent browserStartIntent = new Intent(Intent.ACTION_VIEW);
			browserStartIntent.setData(authUri);
			startActivity(browserStartIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Called from page script, not Java; both methods set the activity result and finish, and
	 * success also sends a broadcast.
	 */
	class JsBridge {
		@JavascriptInterface
		public void onAuthorized(Long missionId) {
			setResult(Activity.RESULT_OK);
			Log.d( "", "google calendar onAuthorized RESULT_OK" );

			Intent intent = new Intent();
			intent.setAction( "broadcast_action_auth_ok" );
			sendBroadcast(intent);

			finish();
		}

		@JavascriptInterface
		public void onAuthorizationFailed() {
			Toast.makeText(GoogleCalendarAuthActivity.this,
					getString(R.string.message_error),
					Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			Log.d( "", "google calendar onAuthorized RESULT_CANCELED" );

			finish();
		}
	}

	private class AuthTask extends AsyncTask<Void, Void, Pair<String, List<String>>> {

		private final String url;

		private AuthTask(String url) {
			this.url = url;
		}

		@Override
		protected Pair<String, List<String>> doInBackground(Void... params) {
			// Cookies are wiped before the redirect is resolved, so the only ones left are those
			// handleResult stores from this response.
			CookieSyncManager.createInstance(GoogleCalendarAuthActivity.this);
			CookieManager.getInstance().removeAllCookie();
			return JsbvClient.resolveRedirect(getApplicationContext(), this.url);
		}

		@Override
		protected void onPostExecute(Pair<String, List<String>> result) {
			handleResult(result);
		}

		/**
		 * A null result means the server could not be reached; otherwise first is the redirect
		 * location and second the cookies, which are set against the original URL before the
		 * location opens.
		 */
		protected void handleResult(Pair<String, List<String>> result) {
			if (result == null) {
				// fail to connect server
				Toast.makeText(GoogleCalendarAuthActivity.this, getString(R.string.error_common_failed_connection),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				String loc = result.first;
				List<String> cookies = result.second;
				CookieManager manager = CookieManager.getInstance();
				for (String cookie : cookies) {
					manager.setCookie(url, cookie);
				}
				if (openInBrowser(Uri.parse(loc))) {
					authState = 2;
				} else {
					Toast.makeText(GoogleCalendarAuthActivity.this,
							getString(R.string.message_error),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

}
