/*
 * Retweets the item's tweet on a background AsyncTask, showing a progress toast at once and a
 * success or error toast when the task finishes. No local state changes before the call, so
 * nothing needs reverting if it fails.
 */
package com.garnotra.client.android.actions;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garnotra.client.android.R;
import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.services.twitter.Tweet;
import com.garnotra.util.GarnotraException;

import java.lang.ref.WeakReference;

/**
 * Retweets an item.
 *
 * This actions supposes that the item contains a TweetContent under which
 * there is the actual tweet to be retweeted.
 *
 * The following feedback is sent:
 *   - POSITIVE
 */
public class RetweetAction extends AndroidAction {

  public static final int ACTION_KEY = 2002;
  public static final String ACTION_ID = "android_retweet";

  public RetweetAction() {}

  @Override public String getActionId() {
    return ACTION_ID;
  }

  @Override public int getActionKey() {
    return ACTION_KEY;
  }

  @Override public void perform() {
    if (getActivity() == null) throw new IllegalStateException(
        "Attempt to perform an AndroidAction without setting a calling Activity object");

    Item item = ItemsStore.getShared().get(getItemId());

    // The progress toast, task start, feedback and listener notification all happen at once on the
    // calling thread. Feedback and listeners therefore fire before the retweet has succeeded or
    // failed.
    Toast.makeText(getActivity(), R.string.action_retweet_progress, Toast.LENGTH_SHORT).show();
    new RetweetTask(getActivity(), item).execute();

    FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
    notifyListeners();  // Notify listeners that the item has changed.
  }

  private static class RetweetTask extends AsyncTask<Void, Void, GarnotraException> {
    /**
     * The weak reference lets the Activity be collected while the task runs; if it has been
     * collected, no result toast appears.
     */
    private WeakReference<Activity> mActivity;
    private Item mItem;

    public RetweetTask(Activity activity, Item item) {
      mActivity = new WeakReference<Activity>(activity);
      mItem = item;
    }

    @Override
    protected GarnotraException doInBackground(Void... params) {
      // The item must hold TweetContent; this lookup runs on the background thread.
      Tweet tweet = mItem.getFirstContentOfClass(TweetContent.class).getTweet();

      try {
        // An exception returns early, so saveToPersistence runs only after retweet returns without
        // throwing.
        tweet.retweet();
      } catch (GarnotraException exn) {
        return exn;
      }
      mItem.saveToPersistence();

      return null;
    }

    @Override
    protected void onPostExecute(GarnotraException error) {
      Activity act = mActivity.get();

      // Both outcomes are silent if the Activity is gone. Otherwise null means success, and any
      // other value is shown as an error toast.
      if (act != null) {
        if (error == null) {
          Toast.makeText(act, R.string.action_retweet_success, Toast.LENGTH_SHORT).show();
        } else {
          AlertUtils.showToast(act, error);
        }
      }
    }
  }
}
