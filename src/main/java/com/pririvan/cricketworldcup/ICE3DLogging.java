/*
 * Sends debug messages to the Android log, tagged with extra, or with "ICE3D-d" when extra is
 * null; the other levels and LogThrowable discard their input.
 */
package com.pririvan.cricketworldcup;

import android.util.Log;

public class ICE3DLogging {
	
	public static void LogError(String extra, String message)
	{
	}

	public static void LogVerbose(String extra, String message)
	{
	}

	public static void LogDebug(String extra, String message)
	{
		if(extra != null)
		{
			Log.d(extra, message);
		}
		else
		{
			Log.d("ICE3D-d", message);
		}
	}

	public static void LogInfo(String extra, String message)
	{
	}
	
	public static void LogThrowable(Throwable th)
	{
	}
}
