/*
 * Stand-in for DsStateAPI, the entry of the tracking SDK, whose tracking service is not rebuilt:
 * initApi keeps the app key and channel id it is told and prints them.
 */
package com.dsstate.track;

import android.content.Context;

public final class DsStateAPI {

	public static volatile String key;
	public static volatile String channelId;

	public static void initApi(Context context, String key, String channelId) {
		DsStateAPI.key = key;
		DsStateAPI.channelId = channelId;
		System.out.println("------------>DsStateAPI - initApi " + key + " / " + channelId);
	}
}
