/*
 * Registry of action prototypes: each ItemAction is stored under its integer key with a flag mask,
 * and its string id maps to that key. Callers turn an id into a key, then get a clone bound to an
 * item.
 */
package com.garnotra.client.core.actions;

import java.util.Hashtable;
import java.util.Map;

public class ActionsManager
{

	public static final int UNSUPPORTED_ACTION = Integer.MIN_VALUE;

	private static final ActionsManager sInstance = new ActionsManager();

	private final Map<Integer, ActionEntry> mActions;

	private final Map<String, Integer> mKeys;

	public void registerAction(ItemAction actionInstance, long actionFlags) {
		ActionEntry entry = new ActionEntry();
		entry.flags = actionFlags;
		entry.instance = actionInstance;
		// Registering the same key again replaces the earlier entry.
		mActions.put(actionInstance.getActionKey(), entry);
		mKeys.put(actionInstance.getActionId(), actionInstance.getActionKey());
	}

	public ItemAction newItemAction(int actionKey, long itemId) {
		ActionEntry entry = mActions.get(actionKey);
		if (entry == null) {
			throw new IllegalArgumentException("Attempt to instantiate an unregistered action: " + actionKey);
		}

		// The clone keeps the prototype's iterator id and a copy of its listener list; only the
		// item id is set here.
		ItemAction action = (ItemAction) entry.instance.clone();
		action.setItemId(itemId);
		return action;
	}

	public boolean isItemActionMatchingFlags(int actionKey, long flags) {
		ActionEntry entry = mActions.get(actionKey);
		// All requested bits must be present: entry flags 0b101 match 0b100 but not 0b110, and 0
		// matches any registered action.
		return entry != null ? (entry.flags & flags) == flags : false;
	}

	public int getActionKey(String actionId) {
		Integer key = mKeys.get(actionId);
		return key != null ? key.intValue() : UNSUPPORTED_ACTION;
	}

	public static ActionsManager getShared() {
		return sInstance;
	}

	{
		mActions = new Hashtable<Integer, ActionEntry>();
		mKeys = new Hashtable<String, Integer>();
	}

	private static class ActionEntry
	{

		long flags;

		ItemAction instance;

	}

}
