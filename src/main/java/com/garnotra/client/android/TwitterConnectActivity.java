/*
 * Collects a username and password, then connects the account to Twitter on a background thread.
 * It returns RESULT_OK to the caller on success and RESULT_CANCELED when the user cancels. While
 * FinalizeConnectTask runs, the form is hidden behind a progress view. The task hands any
 * GarnotraException back to onPostExecute, which either shows the error and restores the form or
 * closes the activity.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

public class TwitterConnectActivity extends Activity {
	
	private static final String LOGTAG = TwitterConnectActivity.class.getSimpleName();
	
	private View mProgressView;
	private View mFormView;
	private EditText mUsername;
	private EditText mPassword;

	/**
	 * The caller receives the outcome in onActivityResult under requestCode.
	 */
	public static void show(Activity parent, int requestCode) {
		Intent i = new Intent(parent, TwitterConnectActivity.class);
		parent.startActivityForResult(i, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_twitterconnect);
		
		mProgressView = findViewById(R.id.progress);
		mFormView = findViewById(R.id.form);
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.TWITTERCONNECT);
	}
	
	public void onGoPressed(View v) {
		// Hide form and show progress
		mFormView.setVisibility(View.INVISIBLE);
		mProgressView.setVisibility(View.VISIBLE);
		
		// The entered values reach doInBackground as params[0] (username) and params[1]
		// (password), in that order.
		new FinalizeConnectTask().execute(mUsername.getText().toString(), mPassword.getText().toString());
	}

	public void onCancelPressed(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Returns the failure instead of throwing it, so error handling runs on the UI thread in
	 * onPostExecute; null means every step succeeded.
	 */
	private class FinalizeConnectTask extends AsyncTask<String, Void, GarnotraException> {

		@Override
		protected GarnotraException doInBackground(String... params) {
			try {
				// Steps run in this order. Any GarnotraException skips the remaining ones and the
				// item reload.
				TwitterService.authenticateViaServer(params[0], params[1]);
				User.getCurrent().updateProfile();
				// Service 0 is Twitter
				CoreApi.getShared().streamsAddService(0);
				StreamsStore.getShared().updateFromServer();
			}
			catch (GarnotraException error) {
				return error;
			}
			
			// Reload all items
			AndroidUtils.loadAllItems(true);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(GarnotraException result) {
			// On failure the activity stays open so the user can correct the input and try again.
			if (result != null) {
				// Handle error
				Log.e(LOGTAG, "Twitter connect failed", result);
				AlertUtils.showError(TwitterConnectActivity.this, result);
				
				// Re-enable form
				mFormView.setVisibility(View.VISIBLE);
				mProgressView.setVisibility(View.INVISIBLE);
			}
			else {
				// Notify about the success
				AlertUtils.showToast(TwitterConnectActivity.this, R.string.twitterconnect_success);
				setResult(RESULT_OK);
				finish();
			}
		}
		
	}

}
