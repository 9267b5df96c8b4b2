/*
 * Stand-in for DLJNI, the native decoder of the bundled plugin config, which can't be had. It
 * decodes nothing: the config text goes on as given (the bundled config here is plain XML).
 */
package com.s1.lib.plugin.dynload;

import android.content.Context;

public final class DLJNI {

	public static void setK(String key) {
	}

	public static String getPlugin(String config, Context context) {
		return config;
	}
}
