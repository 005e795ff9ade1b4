/*
 * Turns an item's action keys into Android menu entries, taking titles and icons from ActionConsts
 * and skipping share actions whose service the current user has not connected.
 */
package com.garnotra.client.android.actions;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.user.User;

import java.util.List;

/**
 * Helper class to create options and context menus from item actions.
 *
 */
public class ActionMenuBuilder {
  private static final String LOGTAG = ActionMenuBuilder.class.getSimpleName();
  
  
  /**
   * Constructs a menu from the item's actions.
   */
  public static void build (Context context, Item item, Menu menu) {
    // Delegates with a zero mask; which keys a given mask selects is decided by
    // Item.getActionsMatchingFlags.
    build(context, item, menu, ActionConsts.NO_FLAGS);
  }
  
  public static void build (Context context, Item item, Menu menu, long requiredFlags) {
    List<Integer> actionKeys = item.getActionsMatchingFlags(requiredFlags);
    for (Integer actionKey : actionKeys) {
      // The switch unboxes each key. continue here moves on to the next key of the for loop, so no
      // menu entry is added for a share action whose service is null.
      switch (actionKey) {
      case ShareTwitterAction.ACTION_KEY:
        if (User.getCurrent().getTwitterService() == null) continue;
        break;
      case ShareFacebookAction.ACTION_KEY:
        if (User.getCurrent().getFacebookService() == null) continue;
        break;
      case ShareBuzzAction.ACTION_KEY:
        if (User.getCurrent().getBuzzService() == null) continue;
        break;
      }
      
      // The action key doubles as the menu item id, so the id of a selected MenuItem is its action
      // key.
      MenuItem menuItem = menu.add(Menu.NONE, actionKey, Menu.NONE, ActionConsts.getName(actionKey));

      int iconId = ActionConsts.getIcon(actionKey);
      // A zero resource id means no icon, so setIcon is skipped.
      if (iconId != 0) menuItem.setIcon(iconId);
    }
  }
}
