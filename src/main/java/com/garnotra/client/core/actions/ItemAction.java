/*
 * Base for per-item actions: holds the target item id, an optional iterator id and listeners, and
 * serves as a cloneable prototype for the manager.
 */
package com.garnotra.client.core.actions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ItemAction implements Cloneable
{

	protected long mItemId;

	protected String mIteratorId;

	protected List<ActionListener> mListeners;

	{
		mListeners = new LinkedList<ActionListener>();
	}

	public abstract int getActionKey();

	public abstract String getActionId();

	public abstract void perform();

	@Override
	public Object clone() {
		ItemAction clone;
		try {
			clone = (ItemAction) super.clone();
			// super.clone copies the list reference, so a fresh list keeps listeners added to the
			// clone off the prototype; the listener objects themselves are shared.
			clone.mListeners = new LinkedList<ActionListener>(mListeners);
		} catch (CloneNotSupportedException ex) {
			// this will never happen
			clone = null;
		}
		return clone;
	}

	public long getItemId() {
		return mItemId;
	}

	public void setItemId(long itemId) {
		mItemId = itemId;
	}

	public String getIteratorId() {
		return mIteratorId;
	}

	public void setIteratorId(String iteratorId) {
		mIteratorId = iteratorId;
	}

	public Map<String, Object> getParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		if (getIteratorId() != null) {
			// Without an iterator id the map is empty.
			params.put("iteratorid", getIteratorId());
		}
		return params;
	}

	public void addListener(ActionListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(ActionListener listener) {
		mListeners.remove(listener);
	}

	protected void notifyListeners() {
		// Listeners run in the order added; the list is iterated directly, so onPerform must not
		// add or remove listeners.
		for (ActionListener listener : mListeners) {
			listener.onPerform(this);
		}
	}

	// classes

	public interface ActionListener
	{

		public void onPerform(ItemAction action);

	}

}
