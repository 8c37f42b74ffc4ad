/*
 * Sends log lines to android.util.Log under one tag; log(boolean, msg) chooses error or debug
 * level.
 */
package com.zaltaro.exitpop.data;

import android.util.Log;

public class Logger {
	private static final String TAG = "exitpop";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(boolean error, String msg) {
		if (error) {
			error(msg);
		} else {
			log(msg);
		}
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
