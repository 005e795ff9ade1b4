/*
 * When performed, looks up its item in the shared store and opens the stream named by the item's
 * stream id in IteratorActivity.
 */
package com.garnotra.client.android.actions;

import com.garnotra.client.android.IteratorActivity;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

/**
 * Opens the stream the item belongs to.
 */
public class ViewStreamAction extends AndroidAction {
  public static final int ACTION_KEY = 2001;
  public static final String ACTION_ID = "android_viewstream";
  
  public ViewStreamAction() {}
  
  @Override public String getActionId() {
    return ACTION_ID;
  }
  
  @Override public int getActionKey() {
    return ACTION_KEY;
  }
  
  @Override public void perform() {
    // The activity has to be set before perform is called, or this throws.
    if (getActivity() == null) throw new IllegalStateException(
      "Attempt to perform an AndroidAction without setting a calling Activity object");
    
    Item item = ItemsStore.getShared().get(getItemId());
    IteratorActivity.show(getActivity(), item.getStreamId());
  }
}
