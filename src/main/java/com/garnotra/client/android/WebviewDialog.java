/*
 * Shows a single web page in a dialog-styled activity opened through show(), with an optional URL
 * and an optional starting title passed as intent extras. A WebViewClient swaps between a progress
 * view and the page while loading, then replaces the title with the page's own once it has loaded.
 * If loading fails, it shows a network error toast and closes the activity.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.util.GarnotraException;

public class WebviewDialog extends Activity {
	
	public static final String EXTRA_TITLE = "com.garnotra.client.android.TITLE";
	public static final String EXTRA_URL = "com.garnotra.client.android.URL";
	
	private static final String LOGTAG = WebviewDialog.class.getSimpleName();
	
	private View mProgressView;
	private WebView mWebView;
	private TextView mTitle;

	// Toggles progress and page title while pages load
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressView.setVisibility(View.INVISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			// The page's title replaces the one from the extras only when it is non-empty.
			String title = mWebView.getTitle();
			if (title != null && title.length() > 0) {
				mTitle.setText(title);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error ends the dialog instead of leaving a blank page behind.
			AlertUtils.showToast(WebviewDialog.this, new GarnotraException(GarnotraException.NETWORK_GENERIC));
			finish();
		}
	};

	public static void show(Context context, String url, String title) {
		Intent i = new Intent(context, WebviewDialog.class);
		// Extras are added only for non-null arguments. onCreate checks hasExtra, so a missing
		// title keeps the layout's text and a missing URL loads nothing.
		if (url != null)
			i.putExtra(EXTRA_URL, url);
		if (title != null)
			i.putExtra(EXTRA_TITLE, title);
		context.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_webview);

		mProgressView = findViewById(R.id.progress);
		
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript runs in loaded pages, while the WebView does not store form data or
		// passwords.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setWebViewClient(mWebViewClient);
		AndroidUtils.setViewScrollbarFadingEnabled(mWebView, false);
		
		mTitle = (TextView) findViewById(R.id.title);
		
		// Process extras
		Intent i = getIntent();
		if (i.hasExtra(EXTRA_TITLE))
			mTitle.setText(i.getStringExtra(EXTRA_TITLE));
		
		// The views that the client callbacks touch are all looked up above, before loading
		// starts.
		if (i.hasExtra(EXTRA_URL))
			mWebView.loadUrl(i.getStringExtra(EXTRA_URL));
	}
	
}
