/*
 * Static logging facade that forwards every call to one replaceable delegate, tagged with a
 * priority from 0 (ERROR) to 4 (VERBOSE). The static initializer installs a console-printing
 * fallback, so logging works before any delegate is set, and passing null to setLoggingDelegate
 * brings that fallback back. The Throwable variants append a newline and the stack trace to the
 * message. The JSON variant logs the message and then each pretty-printed line of the object as
 * its own verbose entry.
 */
package com.garnotra.log;

import com.garnotra.client.config.Config;
import com.garnotra.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

/* Log
 * <p>Logging facade, consistent with android.util.Log API</p>
 */
public class Log 
{	
	/**
	 * Lower priority numbers are more severe, so a delegate can filter with a single comparison
	 * against a threshold.
	 */
	public static interface LoggingDelegate
	{
		final static public int ERROR = 0;
		final static public int WARN = 1;
		final static public int INFO = 2;
		final static public int DEBUG = 3;
		final static public int VERBOSE = 4;
		
		public void log(int priority, String tag, String msg);
	}
	
	/* Log.e
	 */
	static public void e(String tag, String msg)
	{
		sLoggingDelegate.log(LoggingDelegate.ERROR, tag, msg);
	}
	
	/* Log.e
	 */
	static public void e(String tag, String msg, Throwable tr)
	{
		// getStackTraceString returns an empty string for a null throwable, so the message then
		// ends with a bare newline.
		sLoggingDelegate.log(LoggingDelegate.ERROR, tag, msg+"\n"+StringUtils.getStackTraceString(tr));
	}
	
	
	/* Log.w
	 */
	static public void w(String tag, String msg)
	{
		sLoggingDelegate.log(LoggingDelegate.WARN, tag, msg);
	}

	/* Log.w
	 */
	static public void w(String tag, String msg, Throwable tr)
	{
		sLoggingDelegate.log(LoggingDelegate.WARN, tag, msg+"\n"+StringUtils.getStackTraceString(tr));
	}

	/* Log.i
	 */
	static public void i(String tag, String msg) 
	{
		sLoggingDelegate.log(LoggingDelegate.INFO, tag, msg);
	}
	
	/* Log.d
	 */
	static public void d(String tag, String msg) 
	{
		sLoggingDelegate.log(LoggingDelegate.DEBUG, tag, msg);
	}

	/* Log.v
	 */
	static public void v(String tag, String msg)
	{
		sLoggingDelegate.log(LoggingDelegate.VERBOSE, tag, msg);
	}
	
	/* Log.v
	 */
	static public void v(String tag, String msg, JSONObject json)
	{
		v(tag, msg);
		
		BufferedReader rdr;
		
		try
		{
			// An indent of 4 spreads each key onto its own line; if toString throws, only the
			// header message from the earlier v call has been logged.
			rdr = new BufferedReader(new StringReader(json.toString(4)), 8192);
			String line;
		
			while (null != (line = rdr.readLine()))
			{
				// Empty lines are skipped so the delegate never receives a blank verbose entry.
				if (line.length() > 0)
					v(tag, line);
			}
		}
		catch (IOException e)
		{
		}
		catch (JSONException e)
		{
		}
	}
	
	/* Log.setLoggingDelegate
	 */
	static public void setLoggingDelegate(LoggingDelegate loggingDelegate)
	{
		if (null != loggingDelegate)
		{
			sLoggingDelegate = loggingDelegate;
		}
		else
		{
			// The fallback prints the raw priority number, e.g. "(0) Net: timeout" for an error.
			sLoggingDelegate = new LoggingDelegate()
			{
				@Override
				public void log(int priority, String tag, String msg)
				{
					System.out.println("("+priority+") "+tag+": "+msg);
				}
			};
		}
	}
	
	
	/* Log.isVerbose
	 */
	public static boolean isVerbose()
	{
		// Reads the shared config flag "appInternal"; the v methods do not consult it, so callers
		// must check it themselves.
		return Config.getShared().getGlobalBoolean("appInternal");
	}
	
	
	/* Members */
	static private LoggingDelegate sLoggingDelegate;
	
	// static initializer
	static
	{
		// Runs at class load, before any static method can be called, so sLoggingDelegate is never
		// null.
		setLoggingDelegate(null);
	}
}
