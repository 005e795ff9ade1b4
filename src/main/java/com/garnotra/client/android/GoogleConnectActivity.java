/*
 * Runs an OAuth sign-in to a Google service (Buzz or Reader) inside a WebView and reports the
 * outcome to the calling activity. onCreate reads which service to use, and startAuthProcess
 * clears cookies and starts AuthTokenTask, which fetches a request token off the UI thread and
 * loads the authorization page. The WebViewClient watches for the redirect back to REDIRECT_URL,
 * extracts the verifier and hands it to AccessTokenTask. onComplete then either returns the tokens
 * in the result intent or runs SaveServiceTask to store the service on the server, on the current
 * user and in the config. All three tasks share mGoogleService, and a failure at any step shows a
 * toast, sets RESULT_CANCELED and finishes.
 */
package com.garnotra.client.android;

import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.google.GoogleService;
import com.garnotra.client.core.services.google.ReaderService;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;
import com.garnotra.util.StringUtils;

public class GoogleConnectActivity extends Activity {
	
	/**
	 * EXTRA_SERVICE and EXTRA_ONLY_CONNECT are read in onCreate. The two token keys are written to
	 * the result intent by onComplete when only connecting.
	 */
	public static final String EXTRA_SERVICE = "service";
	public static final String EXTRA_ONLY_CONNECT = "onlyConnect";
	public static final String EXTRA_ACCESS_TOKEN = "accessToken";
	public static final String EXTRA_TOKEN_SECRET = "tokenSecret";
	private static final String LOGTAG = GoogleConnectActivity.class.getSimpleName();
	private static final int DIALOG_SETUP_ACCOUNT = 0;
	
	/**
	 * Service code from the intent: 2 selects Buzz and any other positive value selects Reader.
	 * Zero or below ends the activity in onCreate.
	 */
	private int mService;
	private WebView mWebView;
	private TextView mUrl;
	private TextView mTitle;
	private View mProgressView;
	private GoogleService mGoogleService;
	private boolean mOnlyConnect;
	/**
	 * Set by onLoadResource when any loaded resource URL contains "speedbump". onPageFinished
	 * reads it and clears it, but only for Buzz.
	 */
	private boolean mSpeedbumpEncountered;
	
	/**
	 * Passed as the callback with the request-token call. The WebView intercepts any load that
	 * starts with it instead of navigating to it.
	 */
	private static final String REDIRECT_URL = "goog://success";
	// Replaces the custom scheme so the redirect URL can be parsed for its query parameters
	private static final String REDIRECT_URL_FOR_PARSING = "http://www.feedapp.example";
	
	/**
	 * Starts the full flow for service 2, including the save step, and delivers the result to the
	 * caller's onActivityResult under requestCode.
	 */
	public static void showForBuzz(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, GoogleConnectActivity.class);
		intent.putExtra(EXTRA_SERVICE, 2);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Uses service 3 with onlyConnect set, so the caller receives the access token and secret as
	 * extras and nothing is saved.
	 */
	public static void showForReaderOnlyConnect(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, GoogleConnectActivity.class);
		intent.putExtra(EXTRA_SERVICE, 3);
		intent.putExtra(EXTRA_ONLY_CONNECT, true);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void showForReader(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, GoogleConnectActivity.class);
		intent.putExtra(EXTRA_SERVICE, 3);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The -1 default means a missing extra falls into the mService <= 0 branch.
		mService = getIntent().getIntExtra(EXTRA_SERVICE, -1);
		if (mService <= 0) { // No service specified
			Log.e(LOGTAG, "No service was specified");
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			mOnlyConnect = getIntent().getBooleanExtra(EXTRA_ONLY_CONNECT, false);
			
			// requestWindowFeature has to run before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_googleconnect);
			mProgressView = findViewById(R.id.progress);
			// The URL label sits inside the progress view, so it is visible only while a page is
			// loading.
			mUrl = (TextView) mProgressView.findViewById(R.id.url);
			mWebView = (WebView) findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Turning these off stops the WebView from storing what the user types into the
			// sign-in form.
			mWebView.getSettings().setSaveFormData(false);
			mWebView.getSettings().setSavePassword(false);
			mWebView.setWebViewClient(mWebViewClient);
			AndroidUtils.setViewScrollbarFadingEnabled(mWebView, false);
			
			mTitle = (TextView) findViewById(R.id.title);
			if (mService == 2) {
				mTitle.setText(R.string.googleconnect_title_buzz);
			} else {
				mTitle.setText(R.string.googleconnect_title_reader);
			}
		
			startAuthProcess();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (mService == 2) {
			Analytics.getShared().trackPageView(AnalyticsPage.BUZZCONNECT);
		} else {
			Analytics.getShared().trackPageView(AnalyticsPage.READERCONNECT);
		}
	}
	
	/**
	 * Clears every WebView cookie so the sign-in page starts with no earlier session.
	 * CookieSyncManager.createInstance has to come before CookieManager is used on older Android
	 * versions.
	 */
	protected void startAuthProcess() {
		
		if (mService == 2) {
			mGoogleService = new BuzzService();
		} else {
			mGoogleService = new ReaderService();
		}
		
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		
		new AuthTokenTask().execute();
	}
	
	/**
	 * Runs on the UI thread after AccessTokenTask succeeds, so mGoogleService already holds the
	 * access token and secret.
	 */
	protected void onComplete() {
		if (!mOnlyConnect) {
			new SaveServiceTask().execute();			
		} else {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_ACCESS_TOKEN, mGoogleService.getAccessToken());
			intent.putExtra(EXTRA_TOKEN_SECRET, mGoogleService.getTokenSecret());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Shown from onPageFinished when a Buzz account still needs setup. Its only button cancels
		// and closes the activity.
		if (id == DIALOG_SETUP_ACCOUNT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.googleconnect_title_buzz)
					.setMessage(R.string.googleconnect_setupaccount)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getText(R.string.ok_button_title), new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int which) { 
					    	   setResult(Activity.RESULT_CANCELED);
					    	   finish();
					       } });
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		
		private static final String SPEEDBUMP = "speedbump";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean handled;
			
			// The custom scheme is swapped for an http prefix so the query string can be parsed.
			// Intercepting the load also keeps the WebView from trying to open the custom scheme.
			if (url.startsWith(REDIRECT_URL)) {
				url = url.replace(REDIRECT_URL, REDIRECT_URL_FOR_PARSING);
				Map<?, ?> params = StringUtils.getUrlParams(url);
				String verifier = (String) params.get("oauth_verifier");
				// A missing or empty oauth_verifier ends the flow with an authorization error.
				// Otherwise the raw value is URL-decoded and passed to AccessTokenTask.
				if (TextUtils.isEmpty(verifier)) {
					AlertUtils.showToast(GoogleConnectActivity.this, new GarnotraException(GarnotraException.GOOGLE_AUTHORIZATION));
					setResult(RESULT_CANCELED);
					finish();
				} else {
					verifier = StringUtils.urlDecode(verifier);
					new AccessTokenTask().execute(verifier);
				}
				handled = true;
			} else {
				// Any other URL goes to the default handler, which returns false, so the WebView
				// loads it itself.
				handled = super.shouldOverrideUrlLoading(view, url);
			}
			
			return handled;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// While a page loads, it is hidden behind the progress view and the label shows the
			// URL being fetched.
			if (!TextUtils.isEmpty(url)) {
				mUrl.setVisibility(View.VISIBLE);
				mUrl.setText(url);
			} else {
				mUrl.setVisibility(View.GONE);
			}
			
			mProgressView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			mProgressView.setVisibility(View.INVISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			
			// The page title replaces the service title in the header. An empty or null title
			// leaves the header unchanged.
			String title = mWebView.getTitle();
			if (title != null && title.length() > 0) {
				((TextView) findViewById(R.id.title)).setText(title);
			}
			
			// Before Froyo, injected script makes every input field 32px tall with a 16px font.
			if (!AndroidUtils.isFroyo()) { // Work-around to make input fields easier to tap while zoomed out in webview
				mWebView.loadUrl("javascript:"
							+ "var inputCollection = document.getElementsByTagName(\"input\");"
							+ "for (var i=0; i<inputCollection.length; i++) {"
							+ "    inputCollection[i].style.height = '32px';"
							+ "    inputCollection[i].style.fontSize = '16px';"
							+ "}"
						);
			}
			
			// The flag is cleared first, so each detection shows the dialog once. The page stays
			// hidden behind the progress view while the dialog is open.
			if (mSpeedbumpEncountered && mService == 2) {
				mSpeedbumpEncountered = false;
				mProgressView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.INVISIBLE);
				showDialog(DIALOG_SETUP_ACCOUNT);
			}
			
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The match ignores case and checks every resource the page loads, not only the page
			// URL.
			if (url.toLowerCase().contains(SPEEDBUMP)) { // Assume this is the screen that appears if you haven't setup your Google account
				mSpeedbumpEncountered = true;
			}
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// Any load error ends the whole flow with a network-error toast and RESULT_CANCELED.
			AlertUtils.showToast(GoogleConnectActivity.this, new GarnotraException(GarnotraException.GOOGLE_NETWORK));
			setResult(RESULT_CANCELED);
			finish();
		}
		
	};
	
	/**
	 * Step one: gets a request token with REDIRECT_URL as the callback on a background thread. It
	 * returns the exception rather than throwing, so onPostExecute can report it on the UI thread.
	 */
	private class AuthTokenTask extends AsyncTask<Void, Void, GarnotraException> {
		
		@Override
		protected void onPreExecute() {
			// Shows the endpoint being contacted in the progress label while the request runs.
			mUrl.setText("https://www.google.com/accounts/OAuthGetRequestToken");
		}
		
		@Override
		protected GarnotraException doInBackground(Void... params) {
			GarnotraException error = null;
			
			try {
				mGoogleService.requestAuthToken(REDIRECT_URL);
			} catch (GarnotraException ex) {
				error = ex;
			}
			
			return error;
		}
		
		@Override
		protected void onPostExecute(GarnotraException error) {
			if (error == null) {
				String url;
				// The request token is URL-encoded into the query along with the English and
				// mobile-template options. Buzz adds a domain and scope and uses its own authorize
				// endpoint.
				String params = "hl=en&btmpl=mobile&oauth_token=" + StringUtils.urlEncode(mGoogleService.getAuthToken());
				if (mService == 2) {
					params += "&domain=" + StringUtils.urlEncode("www.feedapp.example");
					params += "&scope=" + StringUtils.urlEncode("https://www.googleapis.com/auth/buzz");
					url = "https://www.google.com/buzz/api/auth/OAuthAuthorizeToken?" + params;
				} else {
					url = "https://www.google.com/accounts/OAuthAuthorizeToken?" + params;
				}
				mWebView.loadUrl(url);
			} else {
				AlertUtils.showToast(GoogleConnectActivity.this, error);
				setResult(RESULT_CANCELED);
				finish();
			}
		}
				
	}
	
	/**
	 * Step two: exchanges the verifier in params[0] for an access token. For Buzz it also loads
	 * the user id, and both happen before onComplete reads the tokens.
	 */
	private class AccessTokenTask extends AsyncTask<String, Void, GarnotraException> {
		
		@Override
		protected void onPreExecute() {
			mProgressView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected GarnotraException doInBackground(String... params) {
			GarnotraException error = null;
			
			try {
				mGoogleService.requestAccessToken(params[0]);
				// Load the userid for this service if the service is buzz
				if (mGoogleService instanceof BuzzService) {
					((BuzzService) mGoogleService).loadUserId();
				}
			} catch (GarnotraException ex) {
				error = ex;
			}
			
			return error;
		}
		
		@Override
		protected void onPostExecute(GarnotraException error) {
			if (error == null) {
				onComplete();
			} else {
				AlertUtils.showToast(GoogleConnectActivity.this, error);
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		
	}
	
	/**
	 * Final step when not only connecting. If saveToServer fails, it returns before any local
	 * state changes. After that, a failure while adding the stream or refreshing returns with the
	 * user and config already updated.
	 */
	protected class SaveServiceTask extends AsyncTask<String, Void, GarnotraException> {
		
		@Override
		protected void onPreExecute() {
			mProgressView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected GarnotraException doInBackground(String... params) {
			
			GarnotraException error = null;
			
			try {
				mGoogleService.saveToServer();
			} catch (GarnotraException ex) {
				return ex;
			}
			
			// Only Buzz and Reader instances are attached to the current user.
			if (mGoogleService instanceof BuzzService) {
				User.getCurrent().setBuzzService((BuzzService) mGoogleService);
			} else if (mGoogleService instanceof ReaderService) {
				User.getCurrent().setReaderService((ReaderService) mGoogleService);
			}
			
			mGoogleService.saveToConfiguration();
			// Persists the shared Config after the service has written its settings into it.
			Config.getShared().saveToPersistence();
			
			try {
				CoreApi.getShared().streamsAddService(mService);
				StreamsStore.getShared().updateFromServer();
			} catch (GarnotraException ex) {
				return ex;
			}
			
			// Runs only when every earlier step succeeded, because each failure returns early.
			AndroidUtils.loadAllItems(true);
			
			return error;
		}
		
		@Override
		protected void onPostExecute(GarnotraException error) {
			// On an error the result is RESULT_CANCELED, otherwise RESULT_OK, and the activity
			// finishes either way. A success toast appears only for service codes 2 and 3.
			if (error != null) {
				Log.e(LOGTAG, "Service connect failed", error);
				AlertUtils.showToast(GoogleConnectActivity.this, error);
				setResult(RESULT_CANCELED);
			} else {
				if (mService == 2) {
					AlertUtils.showToast(GoogleConnectActivity.this, R.string.googleconnect_success_buzz);
				} else if (mService == 3) {
					AlertUtils.showToast(GoogleConnectActivity.this, R.string.googleconnect_success_reader);
				}
				setResult(RESULT_OK);
			}
			
			finish();
		}
		
	}
	
}
