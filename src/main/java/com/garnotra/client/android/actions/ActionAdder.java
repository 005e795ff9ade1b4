package com.garnotra.client.android.actions;

import com.garnotra.client.core.items.ArticleContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.items.WebsitePreviewContent;

/**
 * Assigns Item objects the most appropriate actions.
 */
public class ActionAdder implements Item.ActionsDelegate {

  /**
   * Each key added here must also be registered in ActionConsts, because its lookups fail with a
   * NullPointerException on an unknown key.
   */
  @Override
  public void addActions(Item item) {
    if (item.getFirstContentOfClass(ArticleContent.class) != null
        || item.getFirstContentOfClass(WebsitePreviewContent.class) != null) {
      item.addAction(2003);
    }
    // Tweet items get the Twitter-specific actions. Only items without TweetContent get
    // ShareTwitterAction, so the two sets never appear together.
    if (item.getFirstContentOfClass(TweetContent.class) != null) {
      item.addAction(RetweetAction.ACTION_KEY);
      item.addAction(FavoriteAction.ACTION_KEY);
      item.addAction(ReplyTwitterAction.ACTION_KEY);
      item.addAction(DMTwitterAction.ACTION_KEY);
    } else {
      item.addAction(ShareTwitterAction.ACTION_KEY);
    }
    item.addAction(ShareFacebookAction.ACTION_KEY);
    item.addAction(ShareBuzzAction.ACTION_KEY);
    item.addAction(1002);
    // Current state picks one of each pair of keys.
    item.addAction(item.isSaved()? 1004
        : 1003);
    item.addAction(item.isRead()? 1000
        : 1001);
    item.addAction(2001);
    item.addAction(ShareAction.ACTION_KEY);
  }

}
