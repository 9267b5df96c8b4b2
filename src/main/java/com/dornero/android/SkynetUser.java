/*
 * Gson data holder that maps the snake_case JSON fields open_id, session_id, game_id and
 * extra_info onto camel-case string fields.
 */
package com.dornero.android;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as Skynet.getSkynetUser gives it, read by Gson from the user plugin's JSON.
 */
public class SkynetUser {
	@SerializedName("open_id")
	public String openId;
	@SerializedName("session_id")
	public String sessionId;
	@SerializedName("game_id")
	public String gameId;
	@SerializedName("extra_info")
	public String extraInfo;
}
