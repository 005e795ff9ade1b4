/*
 * Clears an item's saved flag, swaps its unsave action back to save and persists it on the calling
 * thread; unlike saving, it sends no feedback and makes no Instapaper call.
 */
package com.garnotra.client.core.actions;

import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

public class SetUnsavedAction extends ItemAction
{

	public static final String ACTION_ID = "unsave";

	public static final int ACTION_KEY = 1004;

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
		item.setSaved(false);
		item.replaceAction(SetUnsavedAction.ACTION_KEY, SetSavedAction.ACTION_KEY);
		item.saveToPersistence();
		notifyListeners();
	}

}
