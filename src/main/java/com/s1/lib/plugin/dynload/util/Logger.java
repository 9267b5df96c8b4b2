/*
 * Thin wrapper over android.util.Log under the S1Plugin tag: info lines, debug lines gated by a
 * DynConfig flag, and exceptions with their stack traces.
 */
package com.s1.lib.plugin.dynload.util;

import android.util.Log;

import com.s1.lib.plugin.dynload.config.DynConfig;

/**
 * 日志
 * 
 */
public final class Logger {

	private static final String TAG = "S1Plugin";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * Written only when DEBUG_VERSION is on.
	 */
	public static void debug(String msg) {
		if (DynConfig.DEBUG_VERSION) {
			Log.d(TAG, msg);
		}
	}

	public static void logException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
