/*
 * Holds the app's key and secret as two public string fields.
 */
package com.dornero.android;

/**
 * What Skynet.initialize needs from the app: its key and secret.
 */
public class SkynetSettings {
	public String key;
	public String secret;
}
