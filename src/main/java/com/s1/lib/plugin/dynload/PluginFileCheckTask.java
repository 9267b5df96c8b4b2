/*
 * Callable that checks one plugin's file on disk: a missing file counts as passing, while an
 * existing file must pass PluginModel.verify.
 */
package com.s1.lib.plugin.dynload;

import com.s1.lib.plugin.dynload.model.PluginModel;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * 用于检查插件文件
 * 
 */
final class PluginFileCheckTask implements Callable<Boolean> {

	private final PluginInfo pluginInfo;
	final PluginManager2 manager;

	PluginFileCheckTask(PluginManager2 pm, PluginInfo info) {
		manager = pm;
		pluginInfo = info;
	}

	@Override
	public Boolean call() {

		return checkFile();

	}

	private Boolean checkFile() {// 文件存在时检查是否完好，不存在时视为通过

		File pFile = FileUtils.getPluginFile(manager.context, pluginInfo);

		boolean isReady = true;

		// Verification runs only when the file exists, so a plugin whose file is not there yet
		// returns true rather than failing.
		if (pFile.exists()) {
			if (!PluginModel.verify(manager.context, pluginInfo)) {
				isReady = false;
			}
		}

		if (!isReady) {
			return false;
		}

		return true;
	}

}
