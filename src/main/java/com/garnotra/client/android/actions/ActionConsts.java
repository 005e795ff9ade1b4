/*
 * Keeps a static table that maps each action key to a display-name resource, an icon resource and
 * a flag mask, filled once when the class loads. Menu building and filtering read it only through
 * the three static getters. The flags are single bits, so they can be combined with bitwise OR.
 */
package com.garnotra.client.android.actions;

import com.garnotra.client.android.R;
import com.garnotra.client.core.actions.DeleteAction;
import com.garnotra.client.core.actions.SetReadAction;
import com.garnotra.client.core.actions.SetSavedAction;
import com.garnotra.client.core.actions.SetUnreadAction;
import com.garnotra.client.core.actions.SetUnsavedAction;

import java.util.Hashtable;
import java.util.Map;

/**
 * Contains metadata information about all the app's actions.
 *
 * Holds a mapping between each action's key and a package
 * of data about the action includeing its name, icon and
 * any flags describing when he action should be displayed.
 *
 * Possible flags can be found above.
 *
 * The metadata can be accessed via getName, getFlags and getIcon.
 */
public class ActionConsts {

  /**
   * Zero mask: an entry using it sets none of the bits below.
   */
  public static final long NO_FLAGS = 0;

  /**
   * Each flag is a distinct power of two, so a mask can hold any combination; for example,
   * CONTEXT_MENU_FLAG | SAVED_FLAG is 5.
   */
  public static final long CONTEXT_MENU_FLAG = 1;
  public static final long OPTIONS_MENU_FLAG = 2;
  public static final long SAVED_FLAG = 4;

  /**
   * 1 | 2 | 4 = 7, with every defined bit set.
   */
  public static final long ALL_FLAGS = CONTEXT_MENU_FLAG | OPTIONS_MENU_FLAG | SAVED_FLAG;

  /**
   * Hashtable is synchronized. Its keys are the actions' int ACTION_KEY values autoboxed, so if
   * two puts used the same key, the later one would overwrite the earlier one.
   */
  private static Map<Integer, ActionEntry> sEntries = new Hashtable<Integer, ActionEntry>();
  static {
    // The read and unread entries carry no flags and share one icon. Saved and unsaved share
    // ic_menu_save, and favorite and unfavorite share ic_menu_favorite, so each pair differs only
    // in its name.
    sEntries.put(SetUnreadAction.ACTION_KEY,    new ActionEntry(R.string.action_setunread_name, android.R.drawable.ic_menu_agenda, NO_FLAGS));
    sEntries.put(SetReadAction.ACTION_KEY,      new ActionEntry(R.string.action_setread_name, android.R.drawable.ic_menu_agenda, NO_FLAGS));
    // Delete carries only the context-menu bit and view-source only the options-menu bit; most
    // other entries carry ALL_FLAGS.
    sEntries.put(DeleteAction.ACTION_KEY,       new ActionEntry(R.string.action_delete_name, android.R.drawable.ic_menu_delete, CONTEXT_MENU_FLAG));
    sEntries.put(SetSavedAction.ACTION_KEY,     new ActionEntry(R.string.action_setsaved_name, android.R.drawable.ic_menu_save, ALL_FLAGS));
    sEntries.put(SetUnsavedAction.ACTION_KEY,   new ActionEntry(R.string.action_setunsaved_name, android.R.drawable.ic_menu_save, ALL_FLAGS));
    sEntries.put(ShareAction.ACTION_KEY,        new ActionEntry(R.string.action_share_name, android.R.drawable.ic_menu_share, ALL_FLAGS));
    sEntries.put(ViewStreamAction.ACTION_KEY,   new ActionEntry(R.string.action_view_stream, R.drawable.ic_menu_gotostream, ALL_FLAGS));
    sEntries.put(RetweetAction.ACTION_KEY,      new ActionEntry(R.string.action_retweet, R.drawable.ic_menu_retweet, ALL_FLAGS));
    sEntries.put(ViewSourceAction.ACTION_KEY,   new ActionEntry(R.string.action_view_source, R.drawable.ic_menu_website, OPTIONS_MENU_FLAG));
    sEntries.put(ShareTwitterAction.ACTION_KEY, new ActionEntry(R.string.action_share_twitter, R.drawable.ic_menu_sharetwitter, ALL_FLAGS));
    sEntries.put(ShareFacebookAction.ACTION_KEY, new ActionEntry(R.string.action_share_facebook, R.drawable.ic_menu_sharefacebook, ALL_FLAGS));
    sEntries.put(ShareBuzzAction.ACTION_KEY,    new ActionEntry(R.string.action_share_buzz, R.drawable.ic_menu_sharebuzz, ALL_FLAGS));
    sEntries.put(ReplyTwitterAction.ACTION_KEY, new ActionEntry(R.string.action_reply, R.drawable.ic_menu_reply, ALL_FLAGS));
    sEntries.put(DMTwitterAction.ACTION_KEY,    new ActionEntry(R.string.action_dm, R.drawable.ic_menu_dm, ALL_FLAGS));
    sEntries.put(FavoriteAction.ACTION_KEY,     new ActionEntry(R.string.action_favorite, R.drawable.ic_menu_favorite, ALL_FLAGS));
    sEntries.put(UnfavoriteAction.ACTION_KEY,   new ActionEntry(R.string.action_unfavorite, R.drawable.ic_menu_favorite, ALL_FLAGS));
  }

  /**
   * Each getter looks up the entry by key. A key not put in the static block makes get return
   * null, and reading the field then throws NullPointerException, so every key passed here must be
   * registered above.
   */
  public static int getName(int actionKey) {
    return sEntries.get(actionKey).name;
  }

  public static int getIcon(int actionKey) {
    return sEntries.get(actionKey).icon;
  }

  public static long getFlags(int actionKey) {
    return sEntries.get(actionKey).flags;
  }

  /**
   * Plain holder for one action's resource ids and flag mask; the constructor sets the fields
   * once.
   */
  private static class ActionEntry {
    public int name, icon;
    public long flags;

    public ActionEntry(int name, int icon, long flags) {
      this.name = name;
      this.icon = icon;
      this.flags = flags;
    }
  }

  private ActionConsts() {
    // Prevent instantiating this class.
  }
}
