/*
 * Opens the app's share screen with only the item's parsed title and its link, then records
 * positive feedback for the item.
 */
package com.garnotra.client.android.actions;

import com.garnotra.client.android.ShareActivity;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

/**
 * Opens the share activity to send a tweet linking to the
 * item's http source.
 */
public class ShareTwitterAction extends AndroidAction {
  public static final int ACTION_KEY = 2004;
  public static final String ACTION_ID = "android_sharetwitter";

  public ShareTwitterAction() {}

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

    // Summary, source and image are passed as null, so the title and URL are the only content.
    // ActionMenuBuilder drops this action when the current user has no Twitter service.
    ShareActivity.show(getActivity(), 0,
        AndroidUtils.parseHtml(item.getTitle(), true),
        null, null, null, item.getUrl());
    // Feedback is queued when the screen opens, not after posting.
    FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
  }
}
