/*
 * Stand-in for the Cocos2d-x engine's text bitmap helper: keeps the screen size it is given.
 */
package org.cocos2dx.lib;

public class Cocos2dxBitmap {

	public static int width;
	public static int height;

	public static void setPixels(int width, int height) {
		Cocos2dxBitmap.width = width;
		Cocos2dxBitmap.height = height;
	}
}
