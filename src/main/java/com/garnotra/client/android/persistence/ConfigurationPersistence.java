/*
 * Keeps a string-to-string configuration map in a private shared preferences file so a Config can
 * read it back after a reboot. load copies every stored key into a new HashMap, and save replaces
 * the file's whole contents with the given map, so the two round-trip.
 */
package com.garnotra.client.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnotra.client.config.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A {@link Config.PersistenceDelegate} implemented using shared preferences.
 */
public class ConfigurationPersistence implements Config.PersistenceDelegate {

	private static final String LOGTAG = ConfigurationPersistence.class.getSimpleName();
	
	/**
	 * Part of PREFERENCES_NAME, so a different value reads and writes a different file; "1" gives
	 * "garnotra_preferences_1".
	 */
	public static final String VERSION = "1";
    
    /**
     * The name of the shared preferences file used to persist configuration state between device
     * reboots.
     */
    public static final String PREFERENCES_NAME = "garnotra_preferences_" + VERSION;
	
	private SharedPreferences mPrefs;
	
	public ConfigurationPersistence(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public Map<String, String> load() {
		Map<String, String> prefs = new HashMap<String, String>();
		Map<String, ?> sharedPrefs = mPrefs.getAll();
		for (String key : sharedPrefs.keySet()) {
			prefs.put(key, mPrefs.getString(key, ""));
		}
		
		return prefs;
	}
	
    @Override
	public void save(Map<String, String> config) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Clearing first makes save a full replacement: keys absent from config are removed from
		// the file rather than kept.
		editor.clear();
		
		Set<Entry<String, String>> entries = config.entrySet();
		
		for (Entry<String, String> e : entries) {
			editor.putString(e.getKey(), e.getValue());
		}
		
		// commit writes the changes before save returns; its boolean result is not checked.
		editor.commit();
	}
}
