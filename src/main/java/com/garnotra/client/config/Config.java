/*
 * Keeps a process-wide map of string settings, with typed getters and setters built on string
 * storage. Global methods use keys as given, while user methods first add the current user prefix,
 * so per-user and global entries share one map. The map is guarded by its own lock and the prefix
 * by the instance lock. A PersistenceDelegate fills the map on load and receives it on save; by
 * default it does nothing.
 */
package com.garnotra.client.config;

import java.util.HashMap;
import java.util.Map;

public class Config
{

	private static final String DEFAULT_USER = "defaultuser";

	private static final Config sInstance = new Config();

	private final Map<String, String> mConfig = new HashMap<String, String>();

	private PersistenceDelegate mPersistenceDelegate;

	private String mUserPrefix;

	// user

	public void setCurrentUser(String username) {
		if (username == null) {
			username = DEFAULT_USER;
		}
		synchronized (this) {
			// For user "u1" the prefix is "u1_", so setString("email", …) stores under "u1_email",
			// the same entry as the global key "u1_email".
			mUserPrefix = username + "_";
		}
	}

	// global

	public boolean hasGlobal(String key) {
		return getGlobalString(key) != null;
	}

	public void setGlobalString(String key, String string) {
		synchronized (mConfig) {
			// Null removes the key, so has() and hasGlobal() return false for it afterwards.
			if (string != null) {
				mConfig.put(key, string);
			} else {
				mConfig.remove(key);
			}
		}
	}

	public String getGlobalString(String key) {
		synchronized (mConfig) {
			return mConfig.get(key);
		}
	}

	public void setGlobalBoolean(String key, boolean value) {
		setGlobalString(key, String.valueOf(value));
	}

	public boolean getGlobalBoolean(String key) {
		String string = getGlobalString(key);
		return Boolean.parseBoolean(string);
	}

	public void setGlobalInt(String key, int value) {
		setGlobalString(key, Integer.toString(value));
	}

	public int getGlobalInt(String key) {
		return getGlobalInt(key, 0);
	}

	public int getGlobalInt(String key, int defValue) {
		String string = getGlobalString(key);
		try {
			// A missing key means parseInt(null), which throws NumberFormatException just as "abc"
			// does, so both return defValue; "42" returns 42.
			defValue = Integer.parseInt(string);
		} catch (NumberFormatException ignore) {
		}
		return defValue;
	}

	// user

	public String getUserKey(String key) {
		synchronized (this) {
			return mUserPrefix + key;
		}
	}

	public boolean has(String key) {
		return getString(key) != null;
	}

	public void setString(String key, String string) {
		synchronized (this) {
			// The prefix is read under the instance lock, but the write happens under the map
			// lock, so a user switch after this read does not move the key.
			key = mUserPrefix + key;
		}
		setGlobalString(key, string);
	}

	public String getString(String key) {
		synchronized (this) {
			key = mUserPrefix + key;
		}
		return getGlobalString(key);
	}

	public void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defValue) {
		String string = getString(key);
		try {
			defValue = Integer.parseInt(string);
		} catch (NumberFormatException ignore) {
		}
		return defValue;
	}

	public void setLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	public long getLong(String key) {
		return getLong(key, 0L);
	}

	public long getLong(String key, long defValue) {
		String string = getString(key);
		try {
			defValue = Long.parseLong(string);
		} catch (NumberFormatException ignore) {
		}
		return defValue;
	}

	public void setBoolean(String key, boolean value) {
		setString(key, String.valueOf(value));
	}

	public boolean getBoolean(String key) {
		String string = getString(key);
		return Boolean.parseBoolean(string);
	}

	public boolean getBoolean(String key, boolean defValue) {
		// Only an absent key yields defValue; a stored value such as "yes" parses to false.
		return has(key) ? getBoolean(key) : defValue;
	}

	public void removeGlobal(String key) {
		setGlobalString(key, null);
	}

	public void remove(String key) {
		setString(key, null);
	}

	// persistence

	public void loadFromPersistence() {
		// Load runs outside the map lock; loaded entries overwrite keys with the same name, and
		// existing keys absent from the load are kept.
		Map<String, String> config = mPersistenceDelegate.load();
		synchronized (mConfig) {
			mConfig.putAll(config);
		}
	}

	public void saveToPersistence() {
		synchronized (mConfig) {
			// The live map is passed while locked, so setters block until save returns; a delegate
			// that keeps the reference would see later changes unsynchronized.
			mPersistenceDelegate.save(mConfig);
		}
	}

	public void setPersistenceDelegate(PersistenceDelegate persistenceDelegate) {
		if (persistenceDelegate != null) {
			mPersistenceDelegate = persistenceDelegate;
		} else {
			// Null installs a delegate that loads an empty map and discards saves, so load and
			// save never reach a null delegate.
			mPersistenceDelegate = new PersistenceDelegate() {
				@Override
				public Map<String, String> load() {
					return new HashMap<String, String>();
				}

				@Override
				public void save(Map<String, String> config) {
				}
			};
		}
	}

	// ctor

	public Config() {
		setCurrentUser(null);
		setPersistenceDelegate(null);
	}

	// shared

	public static Config getShared() {
		return sInstance;
	}

	// classes

	public interface PersistenceDelegate
	{

		Map<String, String> load();

		void save(Map<String, String> config);

	}

}
