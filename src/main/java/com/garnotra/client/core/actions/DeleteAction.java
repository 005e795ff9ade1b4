/*
 * Deletes an item by queueing a DeleteFeedback with its item and iterator ids and then notifying
 * listeners; the local item store is not touched here.
 */
package com.garnotra.client.core.actions;

import com.garnotra.client.core.feedbacks.DeleteFeedback;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;

public class DeleteAction extends ItemAction
{

	public static final String ACTION_ID = "delete";

	public static final int ACTION_KEY = 1002;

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
		FeedbacksQueue.getShared().send(new DeleteFeedback(getItemId(), getIteratorId()));
		notifyListeners();
	}

}
