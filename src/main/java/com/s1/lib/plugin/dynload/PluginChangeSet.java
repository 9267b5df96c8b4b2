/*
 * Parses a server response whose "result" object may hold "add", "delete", "pause" and "update"
 * arrays into four PluginInfo lists, and keeps the raw text for toString. Each array that is
 * present goes to PluginJsonUtils.parsePluginInfos. hasChanges becomes true once any parsed list
 * is non-empty. A parse failure is logged, and lists not yet reached stay null.
 */
package com.s1.lib.plugin.dynload;

import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.FileUtils;
import com.s1.lib.plugin.dynload.util.PluginJsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 存放插件字段变化的信息， 有新增的，有删除的，有暂停的，有更新的 =====json格式=====
 * 
 */
public final class PluginChangeSet {

	/**
	 * Kept unchanged and returned by toString, even when parsing failed.
	 */
	String json; // json格式内容

	/**
	 * Each of the four lists stays null when its key is absent from "result" or when parsing stops
	 * before reaching it.
	 */
	List<PluginInfo> addList;

	List<PluginInfo> deleteList;

	List<PluginInfo> pauseList;

	List<PluginInfo> updateList;

	boolean hasChanges = false;

	public PluginChangeSet(String content) {
		json = content;
		try {
			JSONObject jsonObj = new JSONObject(json);
			// getJSONObject throws when "result" is missing, so no list is set and hasChanges
			// stays false.
			JSONObject result = jsonObj.getJSONObject("result");

			JSONArray array = result.optJSONArray("add");
			if (array != null) {
				parseAdd(array);
			}

			array = result.optJSONArray("delete");
			if (array != null) {
				parseDelete(array);
			}

			array = result.optJSONArray("pause");
			if (array != null) {
				parsePause(array);
			}

			array = result.optJSONArray("update");
			if (array != null) {
				parseUpdate(array);
			}

		} catch (Exception e) {

			FileUtils.logException(e);

		}
	}

	private void parseResult(String content) {

		try {

			JSONObject jsonObj = new JSONObject(content);

			JSONObject result = jsonObj.getJSONObject("result");

			JSONArray array = result.optJSONArray("add");

			if (array != null) {
				parseAdd(array);
			}

			array = result.optJSONArray("delete");

			if (array != null) {
				parseDelete(array);
			}

			array = result.optJSONArray("pause");

			if (array != null) {
				parsePause(array);
			}

			array = result.optJSONArray("update");
			if (array != null) {
				parseUpdate(array);
			}

		} catch (Exception e) {

			FileUtils.logException(e);

		}
	}

	private void parseAdd(JSONArray array) {
		addList = PluginJsonUtils.parsePluginInfos(array.toString());
		// Example: "add":[{...}] yields one item and sets hasChanges, while "add":[] leaves it
		// false unless another list is non-empty.
		if (addList != null && addList.size() > 0) {
			hasChanges = true;
		}
	}

	private void parseDelete(JSONArray array) {
		deleteList = PluginJsonUtils.parsePluginInfos(array.toString());
		if (deleteList != null && deleteList.size() > 0) {
			hasChanges = true;
		}
	}

	private void parsePause(JSONArray array) {

		pauseList = PluginJsonUtils.parsePluginInfos(array.toString());

		if (pauseList != null && pauseList.size() > 0) {
			hasChanges = true;
		}
	}

	private void parseUpdate(JSONArray array) {

		updateList = PluginJsonUtils.parsePluginInfos(array.toString());

		if (updateList != null && updateList.size() > 0) {
			hasChanges = true;
		}
	}

	@Override
	public String toString() {
		return json;
	}

}
