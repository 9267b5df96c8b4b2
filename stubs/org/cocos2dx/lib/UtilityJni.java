/*
 * Stand-in for the engine's JNI helper, which hands the activity to the native game. The native
 * game is not rebuilt, so it only keeps the activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class UtilityJni {

	static Activity activity;

	public static void initJni(Activity activity) {
		UtilityJni.activity = activity;
	}
}
