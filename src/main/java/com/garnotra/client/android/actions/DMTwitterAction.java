/*
 * Opens the share screen addressed to the author of the item's tweet; the item is looked up in the
 * shared store by this action's item id.
 */
package com.garnotra.client.android.actions;

import android.text.TextUtils;

import com.garnotra.client.android.ShareActivity;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.TweetContent;

/**
 * Opens the share activity to send a direct message on Twitter.
 */
public class DMTwitterAction extends AndroidAction {
  public static final int ACTION_KEY = 2008;
  public static final String ACTION_ID = "android_dmtwitter";
  
  public DMTwitterAction() {}
  
  @Override public String getActionId() {
    return ACTION_ID;
  }
  
  @Override public int getActionKey() {
    return ACTION_KEY;
  }
  
  @Override public void perform() {
    // setActivity must be called before perform; otherwise this throws before any lookup.
    if (getActivity() == null) throw new IllegalStateException(
        "Attempt to perform an AndroidAction without setting a calling Activity object");
    
    Item item = ItemsStore.getShared().get(getItemId());
    TweetContent tc = item.getFirstContentOfClass(TweetContent.class);
    String screenName = tc.getTweet().getUsername();
    
    // TextUtils.isEmpty is true for both null and "", so a tweet without a username opens nothing.
    // No feedback or listener notification is sent in either case.
    if (!TextUtils.isEmpty(screenName)) {
      ShareActivity.show(getActivity(), 0, screenName);
    }
  }
}
