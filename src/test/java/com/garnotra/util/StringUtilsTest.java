/*
 * Checks StringUtils.encrypt against fixed expected outputs, and checks that decrypt undoes
 * encrypt.
 */
package com.garnotra.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The userpass cipher, against the values the server side checks (SERVICES.md §1.2).
 */
public class StringUtilsTest
{
	@Test
	public void encryptGivesTheServerCheckValues()
	{
		// These expected values are Base64 strings fixed by the test. Any change to the cipher's
		// key, mode or padding breaks these assertions.
		assertEquals("l1nuFeqZPg1gIN1Fr83OTD==", StringUtils.encrypt("secret5"));
		assertEquals("FPX+dGlm8pJlHCKIu/9GCbUe1DBZm6/8MXEZt+lsBMc=", StringUtils.encrypt("0123456789abcdef"));
		assertEquals("AOO35Mus1pLh4PMvs6N0XdumlyKK7RNuif9ZFGITvyFUrEfrQyms3+SYOCSfYHmh",
				StringUtils.encrypt("user=alice%40example.com&password=secret5"));
	}
	
	@Test
	public void decryptReversesEncrypt()
	{
		String text = "user=alice%40example.com&password=a%26b";
		// The round trip is expected to drop the leading and trailing spaces added around the text
		// and to leave "%40" and "%26" as they are.
		assertEquals(text, StringUtils.decrypt(StringUtils.encrypt(" " + text + " ")));
	}
}
