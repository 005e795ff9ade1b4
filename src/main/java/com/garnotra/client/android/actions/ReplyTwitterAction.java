/*
 * Opens the share screen prefilled with a mention of the tweet's author and sends positive
 * feedback for the item.
 */
package com.garnotra.client.android.actions;

import com.garnotra.client.android.ShareActivity;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.TweetContent;

/**
 * Opens the share activity to reply to a tweet on Twitter.
 */
public class ReplyTwitterAction extends AndroidAction {
  public static final int ACTION_KEY = 2007;
  public static final String ACTION_ID = "android_replytwitter";
  
  public ReplyTwitterAction() {}
  
  @Override public String getActionId() {
    return ACTION_ID;
  }
  
  @Override public int getActionKey() {
    return ACTION_KEY;
  }
  
  @Override public void perform() {
    if (getActivity() == null) throw new IllegalStateException(
      "Attempt to perform an AndroidAction without setting a calling Activity object");
    
    // The item must hold TweetContent, which is the only case in which ActionAdder adds this
    // action.
    Item item = ItemsStore.getShared().get(getItemId());
    TweetContent tc = item.getFirstContentOfClass(TweetContent.class);
    String screenName = tc.getTweet().getUsername();

    // The text is "@", then the username, then a space; for example, the username example gives
    // "@example ". The remaining four arguments are null, and unlike DMTwitterAction there is no
    // empty-username check.
    ShareActivity.show(getActivity(), 0, "@" + screenName + " ", null, null, null, null);
      
    // Feedback is sent when the share screen opens, not when a reply is posted.
    FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
  }
}
