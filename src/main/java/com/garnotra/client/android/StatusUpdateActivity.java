/*
 * Lets the user write a status and post it to any of three networks, identified by the ids 0, 1
 * and 2. A network is used only when the current User has a service object for it and its posting
 * flag in the shared Config is on. Before the superclass's onCreate runs, checkNetworks counts the
 * connected networks; when there is exactly one, it forces that network's flag on and setup hides
 * the post-to bar. The toggle buttons flip and save the flags, and updateServices redraws the
 * buttons and picks the character limit. onGoPressed validates the text, registers a listener and
 * runs PostTask in the background; the task reports failed ids through an EventCenter event, and
 * the listener shows a toast and finishes the activity.
 */
package com.garnotra.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garnotra.client.android.analytics.Analytics;
import com.garnotra.client.android.analytics.AnalyticsPage;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.android.utils.FixedProgressDialog;
import com.garnotra.client.android.utils.UIEventListener;
import com.garnotra.client.android.views.TitleBar;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.services.facebook.FacebookService;
import com.garnotra.client.core.services.google.BuzzService;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.util.LinkedList;
import java.util.List;

// Service ids used throughout: 0 = Twitter, 1 = Facebook, 2 = Buzz
public class StatusUpdateActivity extends PublishActivity
{
	/**
	 * When Twitter and Facebook are both selected, the Twitter limit is used; updateServices
	 * checks Twitter first.
	 */
	private static final int TWITTER_CHAR_LIMIT = 140;
	private static final int FACEBOOK_CHAR_LIMIT_NO_ATTACHMENT = 420;
	
	/**
	 * These ids go to showDialog and removeDialog and are matched in onCreateDialog.
	 */
	private static final int DIALOG_NONETWORKS = 10;
	private static final int DIALOG_POSTING_PROGRESS = 11;
	
	/**
	 * True only when exactly one of the three networks is connected. Set in checkNetworks and read
	 * in setup.
	 */
	private boolean mSingleNetwork;
	
	public static void show(Context ctx)
	{
		Intent i = new Intent(ctx, StatusUpdateActivity.class);
		// Opens without a window animation; the exit paths also call disablePendingTransition.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ctx.startActivity(i);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	///////////////////////////////////////////////////////////////////////////
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    	// Runs before super.onCreate, so mSingleNetwork and any forced posting flag are already
    	// set while the superclass creates the activity.
    	checkNetworks();
    	
		super.onCreate(savedInstanceState);
	}
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The listener is only added in onGoPressed. It is removed here in case the activity goes
    	// away before the POST_FINISHED event arrives.
    	EventCenter.getShared().removeListener(mPostFinishedListener);
    }
    
    @Override
	protected void onStart()
	{
    	super.onStart();
    	
    	// Track this page
		Analytics.getShared().trackPageView(AnalyticsPage.POSTSTATUS);
	}
	
	// When only one network is connected, always post to it
	private void checkNetworks()
	{
		int numNetworks = 0;
		if (isConnectedTo(0))
		{
			numNetworks++;
		}
		if (isConnectedTo(1))
		{
			numNetworks++;
		}
		if (isConnectedTo(2))
		{
			numNetworks++;
		}
		
		// Example: only Facebook connected gives a count of 1, so flag 1 is set to true and saved.
		// With zero, two or three networks, the stored flags are left unchanged.
		mSingleNetwork = numNetworks == 1;
		if (mSingleNetwork)
		{
			if (isConnectedTo(0))
			{
				setPostingTo(0, true);
			}
			else if (isConnectedTo(1))
			{
				setPostingTo(1, true);
			}
			else if (isConnectedTo(2))
			{
				setPostingTo(2, true);
			}
		}
	}
	
	@Override
	protected void setup()
	{
		// With a single network, its flag is already forced on, so the toggle bar is hidden and
		// the title names that network instead.
		setPostToBarVisible(!mSingleNetwork);
				
		TitleBar titlebar = TitleBar.from(this);
		if (!mSingleNetwork)
		{
			titlebar.setTitle(R.string.status_activity);
		}
		else
		{
			if (isConnectedTo(0))
			{
				titlebar.setTitle(getString(R.string.status_activity_one, getString(R.string.status_twitter)));
			}
			else if (isConnectedTo(1))
			{
				titlebar.setTitle(getString(R.string.status_activity_one, getString(R.string.status_facebook)));
			}
			else if (isConnectedTo(2))
			{
				titlebar.setTitle(getString(R.string.status_activity_one, getString(R.string.status_buzz)));
			}
		}
		
		mTextbox.setHint(R.string.status_hint);
		
		updateServices();
	}
	
	private void updateServices()
	{
		ImageButton twitter = (ImageButton)findViewById(R.id.btn_twitter);
		twitter.setBackgroundResource(isPostingTo(0) ? R.drawable.ic_postto_twitter_on : R.drawable.ic_postto_twitter_off);
		twitter.setVisibility(isConnectedTo(0) ? View.VISIBLE : View.GONE);
		
		ImageButton facebook = (ImageButton)findViewById(R.id.btn_facebook);
		facebook.setBackgroundResource(isPostingTo(1) ? R.drawable.ic_postto_facebook_on : R.drawable.ic_postto_facebook_off);
		facebook.setVisibility(isConnectedTo(1) ? View.VISIBLE : View.GONE);
		
		ImageButton buzz = (ImageButton)findViewById(R.id.btn_buzz);
		buzz.setBackgroundResource(isPostingTo(2) ? R.drawable.ic_postto_buzz_on : R.drawable.ic_postto_buzz_off);
		buzz.setVisibility(isConnectedTo(2) ? View.VISIBLE : View.GONE);
		
		// The limit follows the first selected, connected network in the order Twitter, then
		// Facebook. For example, both selected gives 140. Buzz alone, or nothing selected, gives
		// 0, which onGoPressed treats as no limit.
		if (isPostingTo(0) && isConnectedTo(0))
		{
			mCharLimit = TWITTER_CHAR_LIMIT;
		}
		else if (isPostingTo(1) && isConnectedTo(1))
		{
			mCharLimit = FACEBOOK_CHAR_LIMIT_NO_ATTACHMENT;
		}
		else
		{
			mCharLimit = 0;
		}
		
		// Refreshes the counter after mCharLimit may have changed.
		updateCounter();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// EVENT HANDLERS
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onGoPressed(View v)
	{
		// A flag counts only together with a live connection, because a flag stored in Config can
		// still be on for a network that is no longer connected.
		boolean posting = (isPostingTo(0) && isConnectedTo(0)) || (isPostingTo(1) && isConnectedTo(1))
				|| (isPostingTo(2) && isConnectedTo(2));
		if (!posting)
		{
			showDialog(DIALOG_NONETWORKS);
		}
		else
		{
			final String text = mTextbox.getText().toString();
			// Empty text shakes the text box. Text over a nonzero limit shakes the counter
			// instead; for example, 141 characters with Twitter selected.
			if (text.length() == 0)
			{
				AndroidUtils.shakeAnimation(mTextbox, 3, false, true);
			}
			else if (mCharLimit > 0 && text.length() > mCharLimit)
			{
				View counter = findViewById(R.id.counter);
				AndroidUtils.shakeAnimation(counter, 7, false, true);
			}
			else
			{
				showDialog(DIALOG_POSTING_PROGRESS);
				// The listener is registered before the task starts, so the event posted from
				// onPostExecute reaches it.
				EventCenter.getShared().addListener(PostTask.POST_FINISHED, mPostFinishedListener);
				
				// The task copies the text, but it reads the flags and connections again on its
				// background thread.
				new PostTask(text).execute();
			}
		}
	}
	
	private UIEventListener mPostFinishedListener = new UIEventListener(this)
	{
		@Override
		public void onUIEvent(EventCenter.Event event)
		{
			removeDialog(DIALOG_POSTING_PROGRESS);
			
			// The list holds the ids that threw during posting, in the order 0, 1, 2, as built by
			// doInBackground.
			@SuppressWarnings("unchecked")
			List<Integer> fails = (List<Integer>)event.getData().get("failures");
			if (!fails.isEmpty())
			{
				String s;
				// One or two failures are named by service. Three means every network failed,
				// since only three ids exist.
				if (fails.size() == 1)
				{
					s = getString(R.string.status_fail_one, getServiceName(fails.get(0)));
				}
				else if (fails.size() == 2)
				{
					s = getString(R.string.status_fail_two, getServiceName(fails.get(0)), getServiceName(fails.get(1)));
				}
				else
				{
					s = getString(R.string.status_fail_all);
				}
				
				AlertUtils.showToast(StatusUpdateActivity.this, s);
			}
			
			// The activity finishes whether or not anything failed; the toast reports the
			// failures.
			finish();
			AndroidUtils.disablePendingTransition(StatusUpdateActivity.this);
		}
	};
	
	private String getServiceName(int id)
	{
		// An unknown id returns an empty string.
		String s = "";
		switch (id)
		{
		case 0:
			s = getString(R.string.status_twitter);
			break;
		case 1:
			s = getString(R.string.status_facebook);
			break;
		case 2:
			s = getString(R.string.status_buzz);
			break;
		}
		return s;
	}
	
	public void onTwitterPressed(View v)
	{
		setPostingTo(0, !isPostingTo(0));
		updateServices();
	}
	
	public void onFacebookPressed(View v)
	{
		setPostingTo(1, !isPostingTo(1));
		updateServices();
	}
	
	public void onBuzzPressed(View v)
	{
		setPostingTo(2, !isPostingTo(2));
		updateServices();
	}
	
	public void setPostToBarVisible(boolean aVisible)
	{
		View postTo = findViewById(R.id.postto_wrapper);
		postTo.setVisibility(aVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Each change is saved right away, so the selection carries over to the next launch. An
	 * unknown id changes nothing but still triggers a save.
	 */
	private static void setPostingTo(int networkType, boolean isPosting)
	{
		Config c = Config.getShared();
		switch (networkType)
		{
		case 0: c.setBoolean("postToTwitter", isPosting); break;
		case 1: c.setBoolean("postToFacebook", isPosting); break;
		case 2: c.setBoolean("postToBuzz", isPosting); break;
		}
		
		c.saveToPersistence();
	}
	
	/**
	 * An unknown id returns false.
	 */
	private static boolean isPostingTo(int networkType)
	{
		Config c = Config.getShared();
		boolean posting = false;
		switch (networkType)
		{
		case 0: posting = c.getBoolean("postToTwitter"); break;
		case 1: posting = c.getBoolean("postToFacebook"); break;
		case 2: posting = c.getBoolean("postToBuzz"); break;
		}
		
		return posting;
	}
	
	/**
	 * Connected means the current User returns a non-null service object for that network; an
	 * unknown id returns false.
	 */
	private static boolean isConnectedTo(int networkType)
	{
		User user = User.getCurrent();
		boolean connected = false;
		switch (networkType)
		{
		case 0: connected = user.getTwitterService() != null; break;
		case 1: connected = user.getFacebookService() != null; break;
		case 2: connected = user.getBuzzService() != null; break;
		}
		
		return connected;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// DIALOGS
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_NONETWORKS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.status_activity)
				.setMessage(R.string.status_nonetworks)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok_button_title, null);
			
			return builder.create();
		case DIALOG_POSTING_PROGRESS:
			ProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getText(R.string.share_progress));
			progressDialog.setIndeterminate(true);
			// Cancelling finishes the activity but does not stop the running PostTask. The
			// listener is detached in onDestroy.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
					AndroidUtils.disablePendingTransition(StatusUpdateActivity.this);
				}
			});
			
			return progressDialog;
		}
		
		// Any other dialog id is left to the superclass.
		return super.onCreateDialog(id);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// TASK
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCancelPressed(View v)
	{
		super.onCancelPressed(v);
		AndroidUtils.disablePendingTransition(this);
	}
	
	/**
	 * Static, so the task holds no reference to the activity. It reports back only through the
	 * EventCenter event.
	 */
	private static class PostTask extends AsyncTask<Void, Void, List<Integer>>
	{
		/**
		 * The same event name is used by addListener in onGoPressed and by postEvent in
		 * onPostExecute.
		 */
		private static final String POST_FINISHED = "postFinished";

		private final String mText;
		
		public PostTask(String aText)
		{
			mText = aText;
		}
		
		@Override
		protected List<Integer> doInBackground(Void... params)
		{
			// Each network is tried on its own. A GarnotraException from one adds that id to the
			// list, and the next network is still tried.
			List<Integer> failures = new LinkedList<Integer>();
			
			if (isPostingTo(0) && isConnectedTo(0))
			{
				try
				{
					postTwitter();
				}
				catch (GarnotraException e)
				{
					failures.add(0);
				}
			}
			
			if (isPostingTo(1) && isConnectedTo(1))
			{
				try
				{
					postFacebook();
				}
				catch (GarnotraException e)
				{
					failures.add(1);
				}
			}
			
			if (isPostingTo(2) && isConnectedTo(2))
			{
				try
				{
					postBuzz();
				}
				catch (GarnotraException e)
				{
					failures.add(2);
				}
			}
			
			return failures;
		}
		
		/**
		 * If the service has become null since the check, nothing is posted and no failure is
		 * recorded; the same holds in postBuzz and postTwitter.
		 */
		private void postFacebook() throws GarnotraException
		{
			FacebookService fb = User.getCurrent().getFacebookService();
			if (fb != null)
			{
				fb.streamPublish(mText, null, null, null, null, null);
			}
		}
		
		private void postBuzz() throws GarnotraException
		{
			BuzzService bz = User.getCurrent().getBuzzService();
			if (bz != null)
			{
				bz.createActivity(mText, null, null);
			}
		}
		
		private void postTwitter() throws GarnotraException
		{
			TwitterService tw = User.getCurrent().getTwitterService();
			if (tw != null)
			{
				tw.statusUpdate(mText);
			}
		}
		
		@Override
		protected void onPostExecute(List<Integer> failures)
		{
			// Runs on the UI thread once posting ends, and sends the failure list, possibly empty,
			// under the "failures" key that the listener reads.
			EventCenter.getShared().postEvent(POST_FINISHED, this, "failures", failures);
		}
	}
}
