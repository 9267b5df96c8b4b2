/*
 * Serializes an app key, channel id and plugin list into a hand-built JSON object string. toString
 * first rebuilds pluginItems from plugins, copying each name and turning versionCode into a
 * string, then writes the pairs. The "plugin" array is written only when there is at least one
 * plugin.
 */
package com.s1.lib.plugin.dynload;

import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装应用的插件信息
 * 
 */
public final class AppPluginInfo {

	public String appKey = "";// 应用的标识

	public String channelId = ""; // 渠道号

	public List<PluginInfo> plugins; // 插件列表

	private List<PluginItem> pluginItems = new ArrayList<AppPluginInfo.PluginItem>();

	@Override
	public String toString() {

		// Cleared on every call so that repeated toString calls don't pile up items left over from
		// earlier calls.
		pluginItems.clear();
		for (PluginInfo pi : plugins) {
			PluginItem item = new PluginItem();
			item.name = pi.name;
			item.version = pi.versionCode + "";
			pluginItems.add(item);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"app_key\"").append(":");
		sb.append("\"").append(appKey).append("\"");
		sb.append(",");
		sb.append("\"channel_id\"").append(":");
		sb.append("\"").append(channelId).append("\"");
		if (pluginItems != null && pluginItems.size() > 0) {
			sb.append(",");
			sb.append("\"plugin\"").append(":");
			sb.append("[");
			int i = 0;
			for (PluginItem item : pluginItems) {
				sb.append("{");
				sb.append("\"name\"").append(":");
				sb.append("\"").append(item.name).append("\"");
				sb.append(",");
				sb.append("\"version\"").append(":");
				sb.append("\"").append(item.version).append("\"");
				sb.append("}");
				// Commas go only between elements: for three items, a comma follows indexes 0 and
				// 1 but not 2.
				if (i < pluginItems.size() - 1) {
					sb.append(",");
				}
				i++;
			}
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}

	final class PluginItem {
		public String name = "";
		public String version = "";
	}
}
