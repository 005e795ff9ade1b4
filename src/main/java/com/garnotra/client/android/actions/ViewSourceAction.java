/*
 * When performed, looks up its item in the shared store and opens the item's URL through a VIEW
 * intent from the calling activity.
 */
package com.garnotra.client.android.actions;

import android.content.Intent;
import android.net.Uri;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

/**
 * Opens the item's original website in the browser.
 */
public class ViewSourceAction extends AndroidAction {
  public static final int ACTION_KEY = 2003;
  public static final String ACTION_ID = "android_viewsource";
  
  public ViewSourceAction() {}
  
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
    // Items without a URL do nothing.
    if (item.getUrl() == null) return;
    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
  }
}
