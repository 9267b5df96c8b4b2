/*
 * Callable that reports whether one plugin passes PluginModel.verify against the manager's
 * context, returning true on success and false otherwise.
 */
package com.s1.lib.plugin.dynload;

import com.s1.lib.plugin.dynload.model.PluginModel;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.util.concurrent.Callable;

/**
 * 校验插件
 * 
 */
final class PluginCheckTask implements Callable<Boolean> {

	private final PluginInfo pluginInfo;
	/**
	 * Only its context is read here.
	 */
	final PluginManager2 manager;

	PluginCheckTask(PluginManager2 pm, PluginInfo info) {
		manager = pm;
		pluginInfo = info;
	}

	@Override
	public Boolean call() {

		return isReady();

	}

	private Boolean isReady() {
		if (!PluginModel.verify(manager.context, pluginInfo)) {
			return false;
		}

		return true;
	}

}
