package com.garnotra.client.android.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garnotra.client.android.images.ImagesStore;
import com.garnotra.client.android.provider.ProviderConsts;
import com.garnotra.client.android.utils.StorageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implementation of {@link ImagesStore.StorageDelegate} which stores the images both to a database
 * and to files.
 */
public class ImagesStorePersistence implements ImagesStore.StorageDelegate {
	
	public static final String LOGTAG = "ImagesStorePersistence";

	private static final String[] GET_PROJECTION = {
		"_id",
	};
	
	private ContentResolver mContentResolver;
    
    public ImagesStorePersistence(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }
	
	/**
	 * Returns null when no row matches the url or the image cannot be read; if several rows match,
	 * only the first is used.
	 */
	@Override
	public byte[] get(String url) {
		byte[] data = null;
		
        Cursor cursor = mContentResolver.query(ProviderConsts.ImagesTable.CONTENT_URI, GET_PROJECTION,
                "url = ?", new String[] {url}, null);
        
    	if (cursor.moveToFirst()) {
    		try {
        		// The row id appended to the table URI is the key through which the provider opens
        		// the image file.
        		Uri uri = ContentUris.withAppendedId(ProviderConsts.ImagesTable.CONTENT_URI, cursor.getInt(0));
    			InputStream imageIn = mContentResolver.openInputStream(uri);
    			data = byteArrayFromInputStream(imageIn);
    		} catch (IOException e) {
    			Log.w(LOGTAG, "Couldn't read image from file: " + url);
    		}
    	}
    	
    	cursor.close();
    	
		return data;
	}

	@Override
	public void put(String url, byte[] data) {
		// Insert a new db entry to use as a key to the image file name
		// Every call inserts a new row, even for a url already stored; the URI that insert returns
		// is then used as the key for writing the file.
		ContentValues values = new ContentValues(1);
		values.put("url", url);
		Uri uri = mContentResolver.insert(ProviderConsts.ImagesTable.CONTENT_URI, values);
		
		if (uri != null) {
			try {
				// Open an output stream with the uri as key
				OutputStream imageOut = mContentResolver.openOutputStream(uri);
				try {
					imageOut.write(data);
				} finally {
					imageOut.close();
				}
			} catch (IOException e) {
				mContentResolver.delete(uri, null, null);
				Log.e(LOGTAG, "Couldn't write image to file: " + url);
			}
		} else {
			Log.e(LOGTAG, "Couldn't insert image to database: " + url);
		}
	}

	/**
	 * Database rows are deleted first, then the image files in both internal and external storage.
	 */
	@Override
	public void clear() {
		// Clear images database
		mContentResolver.delete(ProviderConsts.ImagesTable.CONTENT_URI, null, null);
		
		// Clear image files
		StorageUtils.cleanupInternalImages();
		StorageUtils.cleanupExternalImages();
	}
	
	/**
	 * available() is only a size hint for the initial capacity, with 0 falling back to 4096; the
	 * buffer grows as needed, so the whole stream is returned and the stream is always closed.
	 */
	private byte[] byteArrayFromInputStream(InputStream in) throws IOException {
		int size = in.available();
		
		if (size == 0) {
			size = 4096;
		}
		
		ByteArrayBuffer buffer = new ByteArrayBuffer(size);

        try {
        	final byte[] tmp = new byte[4096];
			int l; 
			while ((l = in.read(tmp)) != -1) { 
			    buffer.append(tmp, 0, l); 
			} 
        } finally {
            in.close();
        }
        
        return buffer.toByteArray();
	}
	
}
