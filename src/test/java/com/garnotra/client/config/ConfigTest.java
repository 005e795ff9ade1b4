package com.garnotra.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Per-user keys: what Settings stores under getUserKey is what the app reads with getString. */
public class ConfigTest {

	@Test
	public void userValuesLiveUnderTheUsersKeyOnly() {
		Config conf = new Config();
		conf.setCurrentUser("42");
		conf.setGlobalString(conf.getUserKey("fontSize"), "115");
		assertEquals(115, conf.getInt("fontSize", 100));
		conf.setCurrentUser("43");
		assertNull(conf.getString("fontSize"));
		conf.setCurrentUser(null);
		assertEquals(100, conf.getInt("fontSize", 100));
	}
}
