/*
 * Base64 with the standard 64-character alphabet: encodeBytes packs each group of three bytes into
 * one 24-bit number and emits four characters, padding with "=", and decode reverses this by
 * feeding 6 bits per character into a running buffer and taking out a byte whenever 8 or more bits
 * are waiting. The two methods share only the alphabet and keep no state.
 */
package com.garnotra.util;

/**
 * Base64 with the standard alphabet and "=" padding, on one line.
 */
public final class Base64
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	/* Base64.encodeBytes
	 */
	public static String encodeBytes(byte[] bytes)
	{
		// Every started group of three bytes gives four characters, e.g. 5 bytes give (5 + 2) / 3
		// * 4 = 8 characters, so the builder never grows.
		StringBuilder sb = new StringBuilder((bytes.length + 2) / 3 * 4);
		
		for (int i = 0; i < bytes.length; i += 3)
		{
			// The "& 0xff" turns signed bytes into 0 to 255 before shifting. Missing trailing
			// bytes stay zero, and their characters become "=".
			int n = (bytes[i] & 0xff) << 16;
			if (i + 1 < bytes.length) n |= (bytes[i + 1] & 0xff) << 8;
			if (i + 2 < bytes.length) n |= bytes[i + 2] & 0xff;
			
			sb.append(ALPHABET.charAt(n >> 18 & 63)).append(ALPHABET.charAt(n >> 12 & 63));
			sb.append(i + 1 < bytes.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
			sb.append(i + 2 < bytes.length ? ALPHABET.charAt(n & 63) : '=');
		}
		
		return sb.toString();
	}
	
	
	/* Base64.decode
	 * <p>Whitespace is skipped; any other character outside the alphabet throws
	 * IllegalArgumentException.</p>
	 */
	public static byte[] decode(String string)
	{
		// This is an upper bound on the output: each 4 characters hold at most 3 bytes. Padding,
		// whitespace and leftover bits make the real length shorter, so the result is copied to
		// its exact size at the end.
		byte[] out = new byte[string.length() * 3 / 4];
		int length = 0;
		int bits = 0;
		int bitCount = 0;
		
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			if (c == '=')
				break;
			if (Character.isWhitespace(c))
				continue;
			
			int value = ALPHABET.indexOf(c);
			if (value < 0)
				throw new IllegalArgumentException("Invalid Base64 character: " + c);
			
			// Older bits shift off the top of the int, but only the lowest bitCount + 8 bits are
			// ever read. Fewer than 8 bits left at the end are padding and are dropped.
			bits = bits << 6 | value;
			bitCount += 6;
			if (bitCount >= 8)
			{
				bitCount -= 8;
				out[length++] = (byte) (bits >> bitCount);
			}
		}
		
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}
	
	
	/* Constructor */
	private Base64() {}
}
