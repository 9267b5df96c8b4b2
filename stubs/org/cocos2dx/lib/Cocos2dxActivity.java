/*
 * Stand-in for the Cocos2d-x engine's Java layer (org.cocos2dx.lib), which no registry serves.
 * The engine itself (its renderer and sound) is not rebuilt: this keeps what the game's
 * activity hands it, so the app's own code runs in its host.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public static Cocos2dxGLSurfaceView mGLSurfaceView;
	public static int screenWidth;
	public static int screenHeight;

	// what the engine's sound would play at, 1 when untouched
	public static float backgroundMusicVolume = 1F;
	public static float effectsVolume = 1F;

	private static String packageName;

	protected void setPackageName(String packageName) {
		Cocos2dxActivity.packageName = packageName;
	}

	/**
	 * This only stores the value; in Cocos2d-x, this call sets the volume of its background music
	 * player.
	 */
	public static void setBackgroundMusicVolume(float volume) {
		backgroundMusicVolume = volume;
	}

	public static void setEffectsVolume(float volume) {
		effectsVolume = volume;
	}
}
