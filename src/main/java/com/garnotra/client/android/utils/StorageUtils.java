/*
 * Tracks whether external storage is mounted and writable, and manages where the database and
 * cached images live. startListening keeps a context and listens for media mount and removal
 * broadcasts. Each broadcast, and each isAccessible call, reads the storage state again and posts
 * EXTERNAL_STORAGE_STATE_CHANGED. The methods that read sContext need startListening to have run
 * first. migrateDatabase moves the database file between internal storage and garnotra/databases
 * on external storage, records the choice and posts DATABASE_MIGRATED.
 */
package com.garnotra.client.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.garnotra.client.android.persistence.ConfigurationPersistence;
import com.garnotra.client.android.provider.GarnotraProvider;
import com.garnotra.client.config.Config;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.util.GarnotraException;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
	private static final String LOGTAG = StorageUtils.class.getSimpleName();
	
	/**
	 * These are event names posted through EventCenter, and listeners compare against them.
	 */
	public static final String EXTERNAL_STORAGE_STATE_CHANGED = "externalStorageStateChanged";
	public static final String DATABASE_MIGRATED = "databaseMigrated";
	
	private static boolean sListening;
	private static Context sContext;
	private static boolean sAvailable;
	private static boolean sWritable;
	
	private static BroadcastReceiver sReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
	
	/**
	 * Reads the state again on every call, even without a listener, so each call also posts a
	 * state-changed event.
	 */
	public static boolean isAccessible() {
		refresh();
		return (sAvailable && sWritable);
	}
	
	/**
	 * The setting is stored as a string, and parseBoolean treats anything but "true" (in any case)
	 * as false. External use also needs storage that is mounted and writable right now.
	 */
	public static boolean useExternalStorage() {
		String value = 
			sContext.getSharedPreferences(ConfigurationPersistence.PREFERENCES_NAME, 
				Context.MODE_PRIVATE).
				getString("sdcardDatabase", "false");
		boolean sdcard = Boolean.parseBoolean(value);
		return sdcard && isAccessible();
	}
	
	/**
	 * Removes only the cached images and the internal database file. Any copy on external storage
	 * is left alone.
	 */
	public static void cleanupInternalStorage() {
		cleanupInternalImages();
		
		File db = new File(getInternalDatabaseDir(), GarnotraProvider.DATABASE_NAME);
		db.delete();
	}

	/**
	 * Only plain files directly in the cache directory are deleted. Subdirectories and their
	 * contents stay.
	 */
	public static void cleanupInternalImages() {
		File dir = sContext.getCacheDir();
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	public static void cleanupExternalImages() {
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + "/garnotra/images");
		// If the images directory does not exist, listFiles returns null and nothing is deleted.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	public static File getExternalDatabaseDir() {
		File root = Environment.getExternalStorageDirectory();
		return new File(root.getAbsolutePath() + "/garnotra/databases");
	}
	
	public static File getInternalDatabaseDir() {
		// The database directory is the parent of any database path.
		File db = sContext.getDatabasePath("temp.db");
		return db.getParentFile();
	}
	
	/**
	 * Moves garnotra.db to external storage when sdcard is true, or back to internal storage when
	 * false. The setting is saved and the event posted before the source is deleted, so a failed
	 * delete only leaves a stale copy. If copyFile throws, the setting is left unchanged and the
	 * event carries the exception.
	 */
	public static void migrateDatabase(boolean sdcard) throws GarnotraException {
		// The source and target swap with the flag. true copies from internal to external storage,
		// and false copies from external to internal storage.
		final File srcDir = sdcard ? getInternalDatabaseDir() : getExternalDatabaseDir();
		final File dstDir = sdcard ? getExternalDatabaseDir() : getInternalDatabaseDir();
		File src = new File(srcDir, GarnotraProvider.DATABASE_NAME);
		File dst = new File(dstDir, GarnotraProvider.DATABASE_NAME);

		// Creates the target on first use, for example "<external root>/garnotra/databases".
		dstDir.mkdirs();
		try {
			 AndroidUtils.copyFile(src, dst);
			 Config.getShared().setGlobalBoolean("sdcardDatabase", sdcard);
			 Config.getShared().saveToPersistence();
			 EventCenter.getShared().postEvent(DATABASE_MIGRATED, StorageUtils.class);
			 boolean success = src.delete();
			 if (!success) {
				 Log.w(LOGTAG, "Source database couldn't be deleted");
			 }
		} catch (IOException e) {
			Log.e(LOGTAG, "Couldn't migrate database", e);
			GarnotraException me = new GarnotraException("Couldn't migrate database", e);
			EventCenter.getShared().postEvent(DATABASE_MIGRATED, StorageUtils.class, me);
			throw me;
		}
	}
	
	/**
	 * MEDIA_MOUNTED gives available and writable, and read-only mounting gives available only.
	 * Every other state, such as removed or unmounted, gives neither. The event is posted even
	 * when nothing changed.
	 */
	private static void refresh() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sAvailable = true;
			sWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			sAvailable = true;
			sWritable = false;
		} else {
			sAvailable = false;
			sWritable = false;
		}
		EventCenter.getShared().postEvent(EXTERNAL_STORAGE_STATE_CHANGED, StorageUtils.class);
	}
	
	/**
	 * Further calls while already listening are ignored, so the first context is kept.
	 */
	public static synchronized void startListening(Context context) {
		if (!sListening) {
			sContext = context;
			
			IntentFilter filter = new IntentFilter();
			// Media broadcasts carry a file URI, and a filter without a matching data scheme would
			// not receive them.
			filter.addDataScheme("file");
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			sContext.registerReceiver(sReceiver, filter);
			
			sListening = true;
			
			refresh();
		}
	}
	
	public static synchronized void stopListening() {
		if (sListening) {
			sContext.unregisterReceiver(sReceiver);
			sContext = null;
			
			sListening = false;
		}
	}
}
