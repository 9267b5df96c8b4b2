/*
 * Callable that returns whether one plugin passes PluginModel.verify with the manager's context;
 * its logic matches PluginCheckTask.
 */
package com.s1.lib.plugin.dynload;

import com.s1.lib.plugin.dynload.model.PluginModel;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.util.concurrent.Callable;

/**
 * 校验插件
 * 
 */
final class PluginValidateTask implements Callable<Boolean> {

	private final PluginInfo pluginInfo;

	/**
	 * Supplies the context passed to verify.
	 */
	final PluginManager2 manager;

	PluginValidateTask(PluginManager2 pm, PluginInfo info) {
		manager = pm;
		pluginInfo = info;
	}

	@Override
	public Boolean call() {

		return isValid();

	}

	private Boolean isValid() {
		if (!PluginModel.verify(manager.context, pluginInfo)) {
			return false;
		}

		return true;
	}

}
