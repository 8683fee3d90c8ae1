package util;

import android.util.Log;

import name.markus.droesser.tapeatalkpro.Launcher;

/**
 * Debug lines of the cloud classes; logged only in debug mode.
 */
public class Log2
{
	public static void d(String tag, String message)
	{
		if(Launcher.debugMode)
			Log.d(tag, message);
	}
}
