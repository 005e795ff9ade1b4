/*
 * Connects the current user's account to Facebook. On creation the activity opens the Facebook
 * login dialog, and once authorization completes it runs FinalizeConnectTask off the UI thread.
 * That task looks up the Facebook user id, registers a FacebookService with the server, persists
 * it to the configuration and refreshes streams. Every outcome (cancel, dialog or Facebook error,
 * task failure or success) ends with setResult and finish, so the caller gets RESULT_OK only after
 * the whole chain succeeds. The mFacebook object is shared by the login callbacks,
 * onActivityResult and the background task.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FacebookAdapter;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.streams.StreamsStore;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import org.json.JSONObject;

public class FacebookConnectActivity extends Activity
{
	private static final String LOGTAG = FacebookConnectActivity.class.getSimpleName();
	
	/**
	 * Created in connectToFacebook during onCreate; the background task sends the /me request
	 * through it and reads its access token.
	 */
	private Facebook mFacebook;

	/**
	 * Starts this activity for a result. The parent's onActivityResult receives requestCode with
	 * RESULT_OK after a full connect, otherwise RESULT_CANCELED.
	 */
	public static void show ( Activity parent, int requestCode)
	{
		Intent i = new Intent ( parent, FacebookConnectActivity.class);
		parent.startActivityForResult(i, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Open the login dialog on Facebook
		this.connectToFacebook();
		
		// Keeps the soft keyboard hidden while the login dialog is up; onDestroy puts the window's
		// input mode back to unspecified.
		getWindow ().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
        getWindow ().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.FACEBOOKCONNECT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Hands every result to the Facebook object so it can complete an authorization flow it
		// started from this activity; mFacebook is already set in onCreate.
		this.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	private void connectToFacebook ()
	{
		this.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Each listener callback either starts FinalizeConnectTask or sets RESULT_CANCELED and
		// closes the activity.
		this.mFacebook.authorize ( this, FacebookService.REQUIRED_PERMISSIONS, -1, new Facebook.DialogListener ( )
		{
			@Override
			public void onComplete (Bundle values)
			{
				// AsyncTask has to be executed from the UI thread, so the task is started through
				// runOnUiThread rather than directly in the callback.
				runOnUiThread ( new Runnable ( )
				{
					@Override
					public void run ()
					{
						new FinalizeConnectTask ( ).execute();
					}
				});
			}
			
			@Override
			public void onFacebookError (final FacebookError e)
			{
				Log.e(LOGTAG, "Error connecting to Facebook: ", e);
				runOnUiThread( new Runnable ( )
				{
					public void run ()
					{
						// Shows the SDK's error message, then reports cancellation to the caller.
						AlertUtils.showToast(FacebookConnectActivity.this, e.getMessage());
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}

			@Override 
			public void onError( final DialogError e)
			{
				Log.e(LOGTAG, "Error connecting to Facebook: ", e);
				runOnUiThread( new Runnable ( )
				{
					public void run()
					{
						AlertUtils.showToast(FacebookConnectActivity.this, e.getMessage());
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
			
			@Override
			public void onCancel()
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private class FinalizeConnectTask extends AsyncTask <Void, Void, GarnotraException>
	{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute ()
		{
			// Indeterminate and not cancelable, so the user cannot leave while the server update
			// runs; onPostExecute dismisses it.
			this.dialog = ProgressDialog.show(
					FacebookConnectActivity.this, 
					null, 
					getString(R.string.serverupdate_progress_message), 
					true, 
					false);
		}
		
		@Override
		protected GarnotraException doInBackground (Void... unused)
		{
			String facebookId;
			try
			{
				/* 
				 * Make a facebook /me query and decode the user id from the result
				 */
				String response = mFacebook.request("me");
				JSONObject userObj = new JSONObject ( response);
				facebookId = userObj.getString("id");
			}
			catch(Exception e)
			{
				Log.e(LOGTAG, "Couldn't query Facebook user id", e);
				// Any failure in the request or in JSON parsing, such as a response without an id
				// field, stops the task before anything is stored.
				return new GarnotraException ( "Couldn't query Facebook user id", e);
			}

			// The service is attached to the current user before the server save; if the save
			// fails it is detached again, so no half-connected service remains.
			FacebookService facebook = new FacebookService(mFacebook.getAccessToken(), facebookId);
			facebook.setFacebookDelegate(new FacebookAdapter(mFacebook));
			User.getCurrent().setFacebookService(facebook);
			
			try
			{
				facebook.saveToServer();
			}
			catch(GarnotraException e)
			{
				User.getCurrent().setFacebookService(null);
				return e;
			}
			// Reached only after the server accepted the service; the configuration is then
			// written to persistent storage.
			facebook.saveToConfiguration();						
			Config.getShared().saveToPersistence();

			try
			{
				// 1 is the Facebook service id
				CoreApi.getShared().streamsAddService(1);
				StreamsStore.getShared().updateFromServer();

			}
			catch(GarnotraException e)
			{
				// The service is already saved locally and on the server at this point, but the
				// caller is still told the connect failed.
				return e;
			}

			// Runs only when stream registration and the stream refresh both succeeded.
			AndroidUtils.loadAllItems(true);
			return null;
		}

		@Override
		protected void onPostExecute(GarnotraException e)
		{
			this.dialog.dismiss();

			// A non-null exception becomes a toast and RESULT_CANCELED; null gives the success
			// message and RESULT_OK. Either way the activity then closes.
			if(e != null)
			{
				AlertUtils.showToast(FacebookConnectActivity.this, e);
				setResult(RESULT_CANCELED);
			}
			else
			{
				AlertUtils.showToast(FacebookConnectActivity.this, R.string.facebook_connect_success);
				setResult(RESULT_OK);
			}

			finish();
		}
	}
}
