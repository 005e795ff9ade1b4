/*
 * Reverses SetReadAction: clears the item's read flag, swaps the unread action back to the read
 * one, persists the item and queues an UnreadFeedback, which carries no time.
 */
package com.garnotra.client.core.actions;

import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.UnreadFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

public class SetUnreadAction extends ItemAction
{

	public static final String ACTION_ID = "setunread";

	public static final int ACTION_KEY = 1000;

	@Override
	public String getActionId() {
		return ACTION_ID;
	}

	@Override
	public int getActionKey() {
		return ACTION_KEY;
	}

	@Override
	public void perform() {
		Item item = ItemsStore.getShared().get(getItemId());
		item.setRead(false);
		item.replaceAction(SetUnreadAction.ACTION_KEY, SetReadAction.ACTION_KEY);
		item.saveToPersistence();
		FeedbacksQueue.getShared().send(new UnreadFeedback(getItemId(), getIteratorId()));
		notifyListeners();
	}

}
