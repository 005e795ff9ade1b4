/*
 * Stores items as rows of the items table through a ContentResolver, writing them with
 * ItemContentValuesExporter and reading them with ItemCursorImporter over the same column names.
 * Rows are matched on the itemid column, not on _id. update is a delete followed by an insert, and
 * prune drops rows whose flags are 0, which means unsaved items. search returns at most
 * MAX_QUERY_RESULTS items matched on title or stream title.
 */
package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Persistence methods for accessing item stores in SQLite.
 */
public class ItemPersistence implements ItemsStore.PersistenceDelegate, Item.PersistenceDelegate {
    
    private static final String LOGTAG = ItemPersistence.class.getSimpleName();
    
    /**
     * Cap on search results; further matching rows are left unread.
     */
    public static final int MAX_QUERY_RESULTS = 50;
    
    private ContentResolver mContentResolver;
    
    public ItemPersistence(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public Item get(long id) {
        Item item = null;
        
        Cursor cursor = mContentResolver.query(ProviderConsts.ItemsTable.CONTENT_URI, ItemCursorImporter.QUERY_PROJECTION,
                "itemid = ?", new String[] {String.valueOf(id)}, null);
        
        // If several rows share the itemid, only the first is used.
        if (cursor.moveToFirst()) {
            // The Item is built while the cursor is still open, before the close below.
            item = new Item(new ItemCursorImporter(cursor));
        } else {
            Log.w(LOGTAG, "Couldn't find item in database: " + id);
        }
        cursor.close();
    	
        return item;
    }

    @Override
    public void put(Collection<Item> items) {
    	// One ContentValues per item lets a single bulkInsert cover them all; an empty collection
    	// gives an empty array.
    	ContentValues[] values = new ContentValues[items.size()];
    	
    	int i = 0;
    	
        for (Item item : items) {
            values[i++] = ItemContentValuesExporter.exportItem(item);
        }
        
        int rowsInserted = mContentResolver.bulkInsert(ProviderConsts.ItemsTable.CONTENT_URI, values);
        
        // A short insert count is only logged; nothing is retried or thrown.
        if (rowsInserted != values.length) {
        	Log.w(LOGTAG, "Only " + rowsInserted + " rows were inserted even "
        			+ "though there were " + values.length + " items");
        }
    }
    
    @Override
    public void update(Item item) {
        // Every row with this itemid is deleted before the new values are inserted.
        remove(item.getId());
        put(Collections.singleton(item));
    }
    
    @Override
    public void remove(long id) {
        mContentResolver.delete(ProviderConsts.ItemsTable.CONTENT_URI, "itemid = ?",
        		new String[] {String.valueOf(id)});
    }
    
    @Override
    public void prune() {
    	// Delete items that have no flags
        mContentResolver.delete(ProviderConsts.ItemsTable.CONTENT_URI, "flags = 0",
        		null);
    }

    @Override
    public void clear() {
        mContentResolver.delete(ProviderConsts.ItemsTable.CONTENT_URI, null, null);
    }
    
    @Override
	public List<Item> search(String query) {
    	List<Item> items = new LinkedList<Item>();
    	
    	// Wrapping the query in % makes LIKE match it anywhere in the text, so "net" becomes
    	// "%net%". A % or _ inside query still acts as a wildcard.
    	String likeQuery = "%" + query + "%";
    	
    	Cursor cursor = mContentResolver.query(ProviderConsts.ItemsTable.CONTENT_URI, ItemCursorImporter.QUERY_PROJECTION,
                "title like ? OR streamtitle like ?",
                new String[] {likeQuery, likeQuery}, null);
    	
    	// The loop stops once 50 items are built, even if more rows match.
    	while (cursor.moveToNext() && items.size() < MAX_QUERY_RESULTS) {
    		Item item = new Item(new ItemCursorImporter(cursor));
    		items.add(item);
    	}
    	
    	cursor.close();
    	
    	return items;
	}
    
}
