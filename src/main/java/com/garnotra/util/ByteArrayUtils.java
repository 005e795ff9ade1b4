/*
 * Converts objects to and from bytes with Java serialization, and drains an InputStream into a
 * byte array. The three methods fail differently: serialize throws IllegalArgumentException,
 * deserialize returns null on an I/O or missing-class error, and readStream returns an empty array
 * for a null stream but null if reading fails.
 */
package com.garnotra.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.apache.http.util.ByteArrayBuffer;

public class ByteArrayUtils
{
	/* ByteArrayUtils.serialize
	 */
	public static byte[] serialize(Object object)
	{
		ByteArrayOutputStream bytesOut;
		ObjectOutput oout;		
		
		bytesOut = new ByteArrayOutputStream();
		
		try
		{
			oout = new ObjectOutputStream(bytesOut);
			oout.writeObject(object);
			// Closing flushes the object stream, so bytesOut holds the complete serialized form
			// before toByteArray is called.
			oout.close();
		}
		catch (IOException e)
		{	
			throw new IllegalArgumentException("Couldn't serialize object: "+object);
		}
		
		return bytesOut.toByteArray();	
	}
	
	
	/* ByteArrayUtils.deserialize
	 */
	public static Object deserialize(byte[] data)
	{
		ByteArrayInputStream bytesIn;
		ObjectInputStream oin;
		
		// Stays null when either catch block runs, which is how callers detect failure.
		Object object = null;
		
		bytesIn = new ByteArrayInputStream(data);
		
		try
		{
			oin = new ObjectInputStream(bytesIn);
			object = oin.readObject();
			oin.close();
		}
		catch (IOException e)
		{

		}
		catch (ClassNotFoundException e)
		{

		}
		
		return object;
	}
	
	
	/* ByteArrayUtils.readStream
	 */
	public static byte[] readStream(InputStream is)
	{
		byte[] data;
		
		if (null == is)
		{
			data = new byte[0];
		}
		else
		{
			try
			{
				data = null;
				
				// available() only sizes the first buffer; a value of 0 or less falls back to
				// 4096, and the buffer grows while appending.
				int startSize = is.available();
				
				if (startSize <= 0)
					startSize = 4096;
				
				ByteArrayBuffer buffer = new ByteArrayBuffer(startSize);
				
				try
				{
					byte[] tmp = new byte[4096];
					int r;
					
					while (-1 != (r = is.read(tmp)))
						buffer.append(tmp, 0, r);
					
					data = buffer.toByteArray();
				}
				finally
				{
					// The stream is closed even when a read throws, so a caller cannot reuse it
					// after this method.
					is.close();
				}
			}
			catch (IOException e)
			{
				data = null;
			}
		}
		
		return data;
	}
	
	
	/* Constructor (private) */
	private ByteArrayUtils() {}
}
