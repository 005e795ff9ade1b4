/*
 * Decides which action keys an item offers, based on its contents and its current saved and read
 * state, by calling Item.addAction once per chosen key. The keys are described in ActionConsts and
 * become menu entries through ActionMenuBuilder.
 */
package com.garnotra.client.android.actions;

import com.garnotra.client.core.actions.DeleteAction;
import com.garnotra.client.core.actions.SetReadAction;
import com.garnotra.client.core.actions.SetSavedAction;
import com.garnotra.client.core.actions.SetUnreadAction;
import com.garnotra.client.core.actions.SetUnsavedAction;
import com.garnotra.client.core.items.ArticleContent;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.TweetContent;
import com.garnotra.client.core.items.WebsitePreviewContent;

/**
 * Assigns Item objects the most appropriate actions.
 */
public class ActionAdder implements Item.ActionsDelegate {

  @Override
  public void addActions(Item item) {
    // View-source is offered when the item holds article content or website-preview content; an
    // item with both still gets the key only once from this block.
    if (item.getFirstContentOfClass(ArticleContent.class) != null
        || item.getFirstContentOfClass(WebsitePreviewContent.class) != null) {
      item.addAction(ViewSourceAction.ACTION_KEY);
    }
    // Tweet items get the Twitter-specific actions instead of share-to-Twitter. UnfavoriteAction
    // is not added here; FavoriteAction puts it in place through replaceAction.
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
    item.addAction(DeleteAction.ACTION_KEY);
    // Each toggle offers the opposite of the current state: a saved item gets SetUnsavedAction and
    // an unsaved one gets SetSavedAction, and read works the same way.
    item.addAction(item.isSaved()? SetUnsavedAction.ACTION_KEY
        : SetSavedAction.ACTION_KEY);
    item.addAction(item.isRead()? SetUnreadAction.ACTION_KEY
        : SetReadAction.ACTION_KEY);
    item.addAction(ViewStreamAction.ACTION_KEY);
    item.addAction(ShareAction.ACTION_KEY);
  }

}
