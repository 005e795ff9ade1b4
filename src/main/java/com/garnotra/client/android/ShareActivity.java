package com.garnotra.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.services.bitly.BitlyService;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.util.HashMap;
import java.util.Map;

/**
 * Composes and posts a share or a direct message through Twitter (0), Facebook (1) or Buzz (2).
 * The service comes from an intent extra or from the activity alias name.
 */
public class ShareActivity extends PublishActivity {

	public static final String EXTRA_SERVICE = "com.garnotra.client.android.SERVICE";
	public static final String EXTRA_TEXTONLY = "com.garnotra.client.android.TEXT_ONLY";
	public static final String EXTRA_SOURCE = "com.garnotra.client.android.SOURCE";
	public static final String EXTRA_IMAGE = "com.garnotra.client.android.IMAGE";
	public static final String EXTRA_URL = "com.garnotra.client.android.URL";
	public static final String EXTRA_RECIPIENT = "com.garnotra.client.android.RECIPIENT";
	
	private static final String LOGTAG = ShareActivity.class.getSimpleName();

	private static final int REQUESTCODE_CONNECT = 10;

	private static final int FACEBOOK_CHAR_LIMIT_NO_ATTACHMENT = 420;
	private static final int TWITTER_CHAR_LIMIT = 140;
	
	private static final int DIALOG_SHARING_PROGRESS = 10;
	
	protected int mService;
	protected boolean mTextOnly;
	protected String mTitle;
	protected String mBody;
	protected String mSource;
	protected String mImage;
	protected String mUrl;
    protected String mShortenedUrl;
	protected String mRecipient;
	
    protected boolean mShortening;
	
	/**
	 * Added only when setup starts a shortening. URL_SHORTENED events for other URLs are ignored,
	 * matching case-insensitively.
	 */
	private UIEventListener mUrlShortenedListener = new UIEventListener(this) {
		
		@Override
		public void onUIEvent(EventCenter.Event event) {
		
			// Only handle the result for this activity's URL.
			String url = (String) event.getData().get(ShortenUrlTask.PARAM_URL);
			if (url.equalsIgnoreCase(mUrl)) {
				mShortening = false;
				setProgressVisibility(false);
				
				// The cursor position is captured before any append, so the caret returns to where
				// it was instead of moving past the added URL.
				int curPos = mTextbox.length();
				
				// If the shortener failed, and the URL has not yet been added to the text, we append it on to be safe.
				if (event.getError() != null) {
					if (!mTextbox.getText().toString().contains(mUrl)) {
						AlertUtils.showToast(ShareActivity.this, event.getError());
						mTextbox.setText(mTextbox.getText() + " " + mUrl);
					}
				} else {
					mShortenedUrl = (String) event.getData().get(ShortenUrlTask.PARAM_SHORTURL);
					
					// The shortener was successful.  Append the shortened URL to the text.
					if (mShortenedUrl != null && !mTextbox.getText().toString().contains(mShortenedUrl)) {
						mTextbox.setText(mTextbox.getText() + " " + mShortenedUrl);
					}
				}
				
				mTextbox.setSelection(curPos);
			}
		}
	};
	
	/**
	 * Any completion closes the activity. An error is shown as a toast first.
	 */
	private UIEventListener mShareFinishedListener = new UIEventListener(this) {
		public void onUIEvent(EventCenter.Event event) {
			removeDialog(DIALOG_SHARING_PROGRESS);

			if (event.getError() != null) {
				AlertUtils.showToast(ShareActivity.this, event.getError());
			}

			finish();
		}
	};
	
	/**
	 * Opens a dialog to share content through the specified service.
	 * 
	 * @param context the context reference
	 * @param service the service to share through: 0 for Twitter, 1 for Facebook, 2 for Buzz
	 * @param title the title of the item to share
	 * @param body the body of the item to share
	 * @param source the source of the item to share
	 * @param image the image or logo of the item to share
	 * @param url the url of the item to share 
	 */
	public static void show(Context context, int service, 
							String title, String body, String source, String image, String url)
	{
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra(EXTRA_SERVICE, service);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(EXTRA_SOURCE, source);
		intent.putExtra(EXTRA_IMAGE, image);
		intent.putExtra(EXTRA_URL, url);
		
		context.startActivity(intent);
	}
	
	public static void show(Context context, int service, String recipient)
	{
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra(EXTRA_SERVICE, service);
		intent.putExtra(EXTRA_RECIPIENT, recipient);
		
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Show the soft keyboard and resize the window to fit it.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
									 LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		User user = User.getCurrent();
		if (!user.isLoggedIn()) {
			AlertUtils.showToast(this, R.string.share_notloggedin);
			HomeActivity.show(this);
			finish();
			// No connect screen for a logged-out user; the Activity still needs its onCreate.
			super.onCreate(savedInstanceState);
			return;
		}
		
		// If our intent has the service passed already, we grab it here. Otherwise this
		// is an aliased activity and we compute it from the activity name.
		Intent intent = getIntent();
		// Without the extra, the lowercased class name is matched by substring in this order:
		// "facebook", "twitter", "buzz". For example, a name containing "twittershare" gives 0.
		if (intent.hasExtra(EXTRA_SERVICE)) {
			mService = intent.getIntExtra(EXTRA_SERVICE, 0);
		} else {
			String activityName = getIntent().getComponent().getClassName();
			activityName = activityName.toLowerCase();
	
			// The class name tells us which service is hosting this activity.
			if (activityName.contains("facebook")) {
				mService = 1; // Facebook
			}
			else if (activityName.contains("twitter")) {
				mService = 0; // Twitter
			}
			else if (activityName.contains("buzz")) {
				mService = 2; // Buzz
			}
			else {
				// Something is wrong, we should not have been directed here...
				Log.e(LOGTAG, "Unknown activity alias: " + activityName);
				finish();
				return;
			}
		}
		
		// Connect the service first if the user has not done so yet.
		if (mService == 1) {
			if (user.getFacebookService() == null) {
				FacebookConnectActivity.show(this, REQUESTCODE_CONNECT);
			}
		} else if (mService == 0) {
			if (user.getTwitterService() == null) {
				TwitterConnectActivity.show(this, REQUESTCODE_CONNECT);
			}
		} else if (mService == 2) {
			if (user.getBuzzService() == null) {
				GoogleConnectActivity.showForBuzz(this, REQUESTCODE_CONNECT);
			}
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_CONNECT) {
			// Only a cancelled connect closes the composer. Any other result continues.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getShared().removeListener(mUrlShortenedListener);
		EventCenter.getShared().removeListener(mShareFinishedListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getShared().trackPageView(AnalyticsPage.SHARE);
	}
	
	@Override
	protected void setup()
	{	
		Intent intent = getIntent();
		mTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		mBody = intent.getStringExtra(Intent.EXTRA_TEXT);
		mSource = intent.getStringExtra(EXTRA_SOURCE);
		mImage = intent.getStringExtra(EXTRA_IMAGE);
		mUrl = intent.getStringExtra(EXTRA_URL);
		mShortening = false;
		mTextOnly = intent.getBooleanExtra(EXTRA_TEXTONLY, false);
		mRecipient = intent.getStringExtra(EXTRA_RECIPIENT);
		
		// If marked as text only, the text becomes the title.
		if (mTextOnly) {
			mTitle = mBody;
			mBody = null;
			mSource = null;
			mImage = null;
			mUrl = null;
		}
		
		// If there is only a body, use it as the title.
		if (TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mBody)) {
			mTitle = mBody;
			mBody = null;
		}
		
		// If the body contains the url, remove its last instance and everything after it
		// from the body.
		if (!TextUtils.isEmpty(mBody) && !TextUtils.isEmpty(mUrl)) {
			int urlIndex = mBody.lastIndexOf(mUrl);
			if (urlIndex != -1) {
				mBody = mBody.substring(0, urlIndex).trim();
			}
		}

		if (mService == 0) {
			// Twitter posts are capped at TWITTER_CHAR_LIMIT (140). The title is prefilled with
			// the cursor at its end.
			mCharLimit = TWITTER_CHAR_LIMIT;
			
			if (!TextUtils.isEmpty(mTitle)) {
				
				// Set the title, make sure you put the text cursor at the end of the title. 
				mTextbox.setText(mTitle);
				mTextbox.setSelection(mTextbox.length());
				
                // If we have a url attachment, shorten it in the background.
                if (!TextUtils.isEmpty(mUrl) && !mTitle.contains("http://")) {

                	// Show the progress while shortening.
                	mShortening = true;
                	// mShortening blocks onGoPressed until the shortener's event arrives.
                	setProgressVisibility(true);
	            	EventCenter.getShared().addListener(ShortenUrlTask.URL_SHORTENED, mUrlShortenedListener);
	                new ShortenUrlTask(mUrl).execute();
                }
			}
			
			if (!TextUtils.isEmpty(mRecipient)) {
				// A recipient turns this into a direct message, shown in the title as "@" plus the
				// name.
				TitleBar.from(this).setTitle(getString(R.string.action_dm_title, "@" + mRecipient));
			} else {
				TitleBar.from(this).setTitle(R.string.action_share_twitter_title);
			}
		} 
		else if (mService == 1) {			
			TitleBar.from(this).setTitle(R.string.action_share_facebook);
			
			// With both title and body, the text box starts empty and the title appears only in
			// the hint. No character limit is set in that case.
			if (!TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mBody)) {
				// If we have a title and a body, they go with the attachment; the title is
				// only shown as a hint.
				mTextbox.setHint(getText(R.string.share_attachment_hint) + "\n\n" + mTitle);
				
			} else {
				
				// Without an attachment, limit the text and make the title the whole content.
				mCharLimit = FACEBOOK_CHAR_LIMIT_NO_ATTACHMENT;
				mTextbox.setText(mTitle);
				mTextbox.setSelection(mTextbox.length());
				
			}
		}
		else if (mService == 2) {
			TitleBar.from(this).setTitle(R.string.action_share_buzz);
			// Buzz never sets a character limit, with or without an attachment.
			if (!TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mBody)) {
				// If we have a title and a body, they go with the attachment; the title is
				// only shown as a hint.
				mTextbox.setHint(getText(R.string.share_attachment_hint) + "\n\n" + mTitle);
				
			} else {
				// Make the title the whole content; no character limit is set.
				mTextbox.setText(mTitle);
				mTextbox.setSelection(mTextbox.length());
			}
		}
	}
	
	@Override
	public void onGoPressed(View view) {
		String text = mTextbox.getText().toString();
		
		if (mShortening) {
			
			// The URL is still being shortened.
			AlertUtils.showToast(this, R.string.share_shortening);
			
		} else if (mCharLimit > 0 && text.length() > mCharLimit) {
			
			// We have a character limit, and are over it. Shake the counter and refuse to send.
			AndroidUtils.shakeAnimation(findViewById(R.id.counter), 7, false, true);
			
		} else {
			
			// Either the character limit has not been reached, or we have never had one.
			showDialog(DIALOG_SHARING_PROGRESS);

			// Set up the completion listener.
			EventCenter.getShared().addListener(ShareTask.SHARE_FINISHED, mShareFinishedListener);
			
			// Kick off the sharing. If we have a recipient, this is a DM.
			if (!TextUtils.isEmpty(mRecipient)) {
				
				ShareTask task = new ShareTask(mService, mRecipient, text);
				task.execute();
				
			} else {

				// The shortened URL is sent when shortening succeeded. Otherwise the original URL
				// is sent.
				ShareTask task = new ShareTask(mService, text, mTitle, mBody, mSource, 
							(mShortenedUrl != null) ? mShortenedUrl : mUrl, mImage);
				task.execute();
				
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		if (id == DIALOG_SHARING_PROGRESS) {
			FixedProgressDialog pd = new FixedProgressDialog(this);
			pd.setMessage(getText(R.string.share_progress));
			pd.setIndeterminate(true);
			// Cancelling closes the activity, but the running ShareTask is not cancelled.
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {		
				public void onCancel(DialogInterface dialog) {
					ShareActivity.this.finish();
				}
			});

			dialog = pd;
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * The AsyncTask responsible for sharing an item.
	 * 
	 * Task arguments: None<br/>
	 * Progress arguments: None<br/>
	 * Success results: None<br/>
	 * Error results: GarnotraException describing the error condition
	 */
	private static class ShareTask extends AsyncTask<Void, Void, GarnotraException>
	{
		private static final String SHARE_FINISHED = "shareFinished";

		private final int mService;
		private final String mText;
		private final String mBody;
		private final String mTitle;
		private final String mSource;
		private final String mUrl;
		private final String mImage;
		private final String mRecipient;
		
		/**
		 * Creates a new ShareTask with the specified arguments.
		 * 
		 * @param service The service to share through: 0 for Twitter, 1 for Facebook, 2 for Buzz.
		 * @param text The optional user-provided text to share (status, message, etc).
		 * @param title The optional title of the item to share.
		 * @param body The optional summary/description of the item to share.
		 * @param source The optional item source name.
		 * @param dest The destination (shortened) URL of the item.
		 * @param image The optional image URL of the item to share.
		 */
		public ShareTask(int service, String text, String title, String body, String source, String dest, String image) {
			mService = service;
			mText = text;
			mTitle = title;
			mBody = body;
			mSource = source;
			mUrl = dest;
			mImage = image;

			// The recipient is null, so shareTwitter posts a status rather than a direct message.
			mRecipient = null;
		}

		public ShareTask(int service, String recipient, String message) {
			mService = service;
			mText = message;
			mTitle = null;
			mBody = null;
			mSource = null;
			mUrl = null;
			mImage = null;
			
			mRecipient = recipient;
		}
		
		
		@Override
		protected GarnotraException doInBackground(Void... args)
		{
			GarnotraException result = null;

			try {
				// A service value other than 0, 1 or 2 shares nothing and returns null, which is
				// treated as success.
				switch(mService) {
				case 0:
					shareTwitter();
					break;
				case 1:
					shareFacebook();
					break;
				case 2:
					shareBuzz();
					break;
				}
			} catch(GarnotraException x) {
				result = x;
			}

			return result;
		}

		private void shareFacebook() throws GarnotraException
		{
			FacebookService service = User.getCurrent().getFacebookService();
			// An unlinked service is skipped without an error, which is also reported as success.
			if (service != null) {
				service.streamPublish(mText, mTitle, mBody, mSource, mUrl, mImage);
			}
		}

		private void shareBuzz() throws GarnotraException
		{
			BuzzService service = User.getCurrent().getBuzzService();
			if (service != null) {
				String text = mText;
				// Example: text "Nice", title "T", source "S", body "B", url "U" give "Nice\n\nT
				// (S)\n\nB\n\nU". Without a body, only the text and url are joined.
				if (!TextUtils.isEmpty(mBody) && !TextUtils.isEmpty(mTitle)) {
					text = (TextUtils.isEmpty(mText) ? "" : mText + "\n\n")
							+ mTitle
							+ (TextUtils.isEmpty(mSource) ? "" : (" (" + mSource + ")"))
							+ "\n\n"
							+ mBody;
				}
				if (!TextUtils.isEmpty(mUrl)) {
					text = (TextUtils.isEmpty(text) ? mUrl : text + "\n\n" + mUrl);
				}
				service.createActivity(text, mTitle, mImage);
			}
		}

		private void shareTwitter() throws GarnotraException
		{
			TwitterService service = User.getCurrent().getTwitterService();
			if (service != null) {
				// A non-empty recipient sends a direct message. Otherwise the text is posted as a
				// status.
				if (TextUtils.isEmpty(mRecipient)) {
					service.statusUpdate(mText);
				} else {
					service.directMessage(mRecipient, mText);
				}
			}
		}

		protected void onPostExecute(GarnotraException result)
		{
			// Post an event to let the activity know the sharing is complete.
			EventCenter.getShared().postEvent(SHARE_FINISHED, this, result);
		}
	}
	
	/**
     * The AsyncTask responsible for shortening a URL through bit.ly.
     * 
     * Task arguments: none<br/>
     * Progress arguments: none<br/>
     * Success results: none<br/>
     * Error results: GarnotraException describing the error condition
     */
    private static class ShortenUrlTask extends AsyncTask<Void, Void, GarnotraException>
    {
    	private static final String PARAM_SHORTURL = "shortUrl";
    	private static final String PARAM_URL = "url";
    	private static final String URL_SHORTENED = "urlShortened";
    	
		private final String mUrl;
		private String mShortenedUrl;
		
		/**
    	 * Creates a new ShortenUrlTask with the specified url argument.
    	 * 
    	 * @param url The long URL to shorten.
    	 */
    	public ShortenUrlTask(String url) {
    		mUrl = url;
    	}
   
    	@Override
	   	protected GarnotraException doInBackground(Void... args)
	   	{
    		GarnotraException result = null;
	   		BitlyService bitlyService = User.getCurrent().getBitlyService();
	   		
	   		try {
	   			mShortenedUrl = bitlyService.shorten(mUrl);
	   		
	   		} catch(GarnotraException x) {
	   			result = x;
	   		}
	   		
			return result;
	   	}
    	
    	protected void onPostExecute(GarnotraException result)
    	{
    		// The original url is always included so listeners can tell whose result this is.
    		// Alongside it goes either the short URL or, on failure, "error".
    		Map<String,Object> params = new HashMap<String,Object>();
    		params.put(PARAM_URL, mUrl);
    		
    		if (result == null) {
    			params.put(PARAM_SHORTURL, mShortenedUrl);
    		} else {
    			params.put("error", result);
    		}
    		
    		// Post an event to let the activity know the url has been shortened.
			EventCenter.getShared().postEvent(URL_SHORTENED, this, params);
    	}
    }
}
