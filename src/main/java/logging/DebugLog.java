/*
 * Wraps Log.d behind Launcher.debugMode, which is read on every call, so a change to the flag
 * takes effect at once.
 */
package logging;

import android.util.Log;

import name.markus.droesser.tapeatalkpro.Launcher;

/**
 * Debug lines of the recording service; logged only in debug mode.
 */
public class DebugLog
{
	public static void log(String tag, String message)
	{
		if(Launcher.debugMode)
			Log.d(tag, message);
	}
}
