/*
 * Contract every item content piece meets: loading, a title and a priority number.
 */
package com.garnotra.client.core.items;

public interface ItemContent {
	void fetch();
	String getTitle();
	int getPriority();
}
