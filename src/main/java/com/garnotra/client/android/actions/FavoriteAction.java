/*
 * Marks the item's tweet as favorited locally at once, then confirms it with Twitter on a
 * background AsyncTask and undoes the local change if the call fails. The item's action list puts
 * UnfavoriteAction's key in place of this one, so menus built afterwards offer the reverse; the
 * task restores this key on failure.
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
 * Marks an item's source tweet as favorite.
 */
public class FavoriteAction extends AndroidAction {
  public static final int ACTION_KEY = 2009;
  public static final String ACTION_ID = "android_favorite";
  
  public FavoriteAction() {}
  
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
    // Without a connected Twitter service, only an error toast is shown; the item, its actions and
    // the feedback queue are left untouched.
    if (twitterService == null) AlertUtils.showToast(getActivity(),
        new GarnotraException(GarnotraException.TWITTER_NOT_CONNECTED));
    else {
      Item item = ItemsStore.getShared().get(getItemId());
      // The flag and the action swap happen on the calling thread before the task starts, so the
      // listeners notified below already see the favorited state while the network call is
      // pending. Positive feedback is sent at once, whatever the outcome.
      item.getFirstContentOfClass(TweetContent.class).getTweet().setFavorited(true);
      item.replaceAction(ACTION_KEY, UnfavoriteAction.ACTION_KEY);
      
      new FavoriteTask(getActivity(), item).execute();

      FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
      notifyListeners();
    }
  }
  
  private static class FavoriteTask extends AsyncTask<Void, Void, GarnotraException> {
    /**
     * Held weakly so a pending task does not keep a finished Activity alive; in that case
     * onPostExecute shows nothing.
     */
    private WeakReference<Activity> mActivity;
    private Item mItem;
    private Tweet mTweet;
    
    public FavoriteTask(Activity activity, Item item) {
      mActivity = new WeakReference<Activity>(activity);
      mItem = item;
      mTweet = mItem.getFirstContentOfClass(TweetContent.class).getTweet();
    }

    @Override
    protected GarnotraException doInBackground(Void... params) {
      // Persists the optimistic state first. If the Twitter call throws, the flag and action are
      // reverted and the item is saved again, so storage ends in the reverted state.
      mItem.saveToPersistence();
      
      GarnotraException exn = null;
      try {
        TwitterService twitterService = User.getCurrent().getTwitterService();
        // The numeric tweet id is sent as decimal text; for example, 42 becomes "42".
        twitterService.favorite(Long.toString(mTweet.getId()));
      } catch (GarnotraException e) {
        mTweet.setFavorited(false);
        mItem.replaceAction(UnfavoriteAction.ACTION_KEY, ACTION_KEY);
        mItem.saveToPersistence();
        exn = e;
      }
      return exn;
    }
    
    @Override
    protected void onPostExecute(GarnotraException error) {
      Activity act = mActivity.get();
      
      // A toast appears only on failure, and only while the Activity still exists; success is
      // silent.
      if (act != null && error != null) AlertUtils.showToast(act, error);
    }
  }
}
