/*
 * Marks a stored item read and swaps its read action for the unread one, so the item now offers
 * the reverse. It then persists the item and queues a ReadFeedback.
 */
package com.garnotra.client.core.actions;

import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.ReadFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

public class SetReadAction extends ItemAction
{

	public static final String ACTION_ID = "setread";

	public static final int ACTION_KEY = 1001;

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
		item.setRead(true);
		item.replaceAction(SetReadAction.ACTION_KEY, SetUnreadAction.ACTION_KEY);
		item.saveToPersistence();
		// The start time is in whole seconds, so 12345678 ms gives 12345; no end time is given.
		FeedbacksQueue.getShared().send(new ReadFeedback(getItemId(), getIteratorId(),
				System.currentTimeMillis() / 1000L, ReadFeedback.NO_END_TIME));
		notifyListeners();
	}

}
