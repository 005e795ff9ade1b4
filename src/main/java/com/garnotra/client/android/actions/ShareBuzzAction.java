/*
 * Opens the app's share screen with the item's title and summary passed through parseHtml, plus
 * its source, image and link, and records positive feedback. It differs from ShareFacebookAction
 * only in the first int passed to show and in its key and id.
 */
package com.garnotra.client.android.actions;

import com.garnotra.client.android.ShareActivity;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.SocialContent;

public class ShareBuzzAction extends AndroidAction {

  public static final int ACTION_KEY = 2006;
  public static final String ACTION_ID = "android_sharebuzz";
  
  public ShareBuzzAction() {
    
  }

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
    
    // The stream name is the default source; items that have social content and a non-null author
    // use the author instead.
    String source = item.getStreamName();
    if (item.getFirstContentOfClass(SocialContent.class) != null
        && item.getAuthor() != null) source = item.getAuthor();
    
    ShareActivity.show(getActivity(), 2,
        AndroidUtils.parseHtml(item.getTitle(), true),
        AndroidUtils.parseHtml(item.getSummary(), true),
        source, item.getImage(), item.getUrl());
    
    // Feedback is sent when the screen opens, before anything is shared.
    FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
  }
}
