/*
 * Parses the plugin feed's JSON array into PluginInfo records.
 */
package com.s1.lib.plugin.dynload.util;

import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析插件更新接口返回的插件信息
 * 
 */
public final class PluginJsonUtils {

	/**
	 * One PluginInfo per object of the JSON array: name, class, version, url, md5, required.
	 * Returns null when the text is not such an array.
	 */
	public static List<PluginInfo> parsePluginInfos(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<PluginInfo> list = new ArrayList<PluginInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				PluginInfo info = new PluginInfo();
				// name is mandatory: an object without it throws, and the whole parse returns null
				// rather than a partial list.
				info.name = obj.getString("name");
				info.className = obj.optString("class", null);
				// A missing version reads as 0, and a missing required flag reads as false.
				info.versionCode = obj.optInt("version");
				info.url = obj.optString("url", null);
				info.md5 = obj.optString("md5", null);
				info.required = obj.optBoolean("required");
				// Every parsed plugin is marked init, and fromConfig stays false, so they are
				// stored as feed plugins.
				info.init = true;
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			FileUtils.logException(e);
			return null;
		}
	}
}
