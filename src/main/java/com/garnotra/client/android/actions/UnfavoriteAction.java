/*
 * Clears the favorited flag on the item's tweet at once, then confirms it with Twitter on a
 * background AsyncTask and restores the flag if the call fails. It mirrors FavoriteAction: the
 * item's action list puts FavoriteAction's key in place of this one, and the task swaps them back
 * on failure, so the two keys alternate on one item.
 */
package com.garnotra.client.android.actions;

import android.app.Activity;
import android.os.AsyncTask;

import com.garnotra.client.android.utils.AlertUtils;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.services.twitter.Tweet;
import com.garnotra.client.core.services.twitter.TwitterService;
import com.garnotra.client.core.user.User;
import com.garnotra.util.GarnotraException;

import java.lang.ref.WeakReference;

/**
 * Marks an item's source tweet as unfavorite.
 */
public class UnfavoriteAction extends AndroidAction {
  public static final int ACTION_KEY = 2010;
  public static final String ACTION_ID = "android_unfavorite";
  
  public UnfavoriteAction() {}
  
  @Override public String getActionId() {
    return ACTION_ID;
  }
  
  @Override public int getActionKey() {
    return ACTION_KEY;
  }

  @Override public void perform() {
    if (getActivity() == null) throw new IllegalStateException(
      "Attempt to perform an AndroidAction without setting a calling Activity object");

    TwitterService twitterService = User.getCurrent().getTwitterService(); 
    // With no connected Twitter service, only an error toast appears; nothing on the item changes
    // and no feedback is sent.
    if (twitterService == null) AlertUtils.showToast(getActivity(),
      new GarnotraException(GarnotraException.TWITTER_NOT_CONNECTED));
    else {
      Item item = ItemsStore.getShared().get(getItemId());

      Tweet tweet = item.getFirstContentOfClass(TweetContent.class).getTweet();
      // The local change and the key swap happen before the task starts, so notifyListeners below
      // reports the unfavorited state while the request is pending. Positive feedback is queued
      // for unfavoriting too.
      tweet.setFavorited(false);
      item.replaceAction(ACTION_KEY, FavoriteAction.ACTION_KEY);

      new UnfavoriteTask(getActivity(), item).execute();
  
      FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
      notifyListeners();
    }
  }
  
  private static class UnfavoriteTask extends AsyncTask<Void, Void, GarnotraException> {
    /**
     * Held weakly so a running task does not keep the Activity alive; if the Activity is gone,
     * errors are not shown.
     */
    private WeakReference<Activity> mActivity;
    private Item mItem;
    private Tweet mTweet;
    
    public UnfavoriteTask(Activity activity, Item item) {
      mActivity = new WeakReference<Activity>(activity);
      mItem = item;
      mTweet = mItem.getFirstContentOfClass(TweetContent.class).getTweet();
    }

    @Override
    protected GarnotraException doInBackground(Void... params) {
      // Saves the optimistic state before the request. On a GarnotraException the flag goes back
      // to true, this key replaces FavoriteAction's again, and the item is saved a second time.
      mItem.saveToPersistence();
      
      GarnotraException exn = null;
      try {
        TwitterService twitterService = User.getCurrent().getTwitterService();
        // The id is sent as its decimal string; for example, 42 becomes "42".
        twitterService.unfavorite(Long.toString(mTweet.getId()));
      } catch (GarnotraException e) {
        mTweet.setFavorited(true);
        mItem.replaceAction(FavoriteAction.ACTION_KEY, ACTION_KEY);
        mItem.saveToPersistence();
        exn = e;
      }
      return exn;
    }
    
    @Override
    protected void onPostExecute(GarnotraException error) {
      Activity act = mActivity.get();
      
      // Only failures produce a toast, and only while the Activity still exists.
      if (act != null && error != null) AlertUtils.showToast(act, error);
    }
  }
}
