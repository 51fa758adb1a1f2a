/*
 * Shows the preference screen and reads the stored settings through the default SharedPreferences,
 * under the keys outFolder, androidSelector and lastPickPath. The static fields are process-wide
 * run state. TranscodeBackground sets and clears transcodingIsRunning and clears forceStopFlag
 * after each run, and invokeService writes inputFileSize to the log.
 */
package com.netcompss.ffwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The preferences screen, and the settings and run state that the wizards share.
 */
public class Prefs extends PreferenceActivity {

	/** Set while a transcode runs in the background. */
	public static boolean transcodingIsRunning = false;
	/** Set by the force stop, so the ending transcode is reported as stopped. */
	public static boolean forceStopFlag = false;
	/** Size in bytes of the last checked input file. */
	public static long inputFileSize = 0;

	/**
	 * Must be set through setContext before getOutFolder is called, because getOutFolder reads the
	 * preferences through it.
	 */
	private Context _context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_ics);
	}

	public void setContext(Context context) {
		_context = context;
	}

	/**
	 * The output folder, always ending with "/" because the wizards append the file name to it.
	 */
	public String getOutFolder() {
		String folder = getPrefs(_context).getString("outFolder", "/sdcard/videokit/");
		// For example, a stored /sdcard/out comes back as /sdcard/out/, while a value already
		// ending in "/" is returned unchanged.
		return folder.endsWith("/") ? folder : folder + "/";
	}

	/** True when the user chose the system picker instead of the file chooser. */
	public static boolean isAndroidSelector(Context context) {
		return getPrefs(context).getBoolean("androidSelector", false);
	}

	/** The folder of the last picked input file, or null before the first pick. */
	public static String getLastPickPath(Context context) {
		return getPrefs(context).getString("lastPickPath", null);
	}

	public static void setLastPickPath(Context context, String path) {
		// commit writes synchronously, so the next pick already sees the new folder.
		getPrefs(context).edit().putString("lastPickPath", path).commit();
	}

	public static boolean isICSOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
