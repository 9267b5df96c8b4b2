/*
 * Callable that asks the PluginLoader singleton to load every plugin in the manager's pluginList,
 * returning loadAll's result.
 */
package com.s1.lib.plugin.dynload;

import java.util.concurrent.Callable;

/**
 * 根据获取到的插件列表，加载插件
 * 
 */
final class PluginLoadTask implements Callable<Boolean> {

	final PluginManager2 manager;

	PluginLoadTask(PluginManager2 pm) {
		manager = pm;
	}

	@Override
	public Boolean call() {
		return loadPlugins();
	}

	private Boolean loadPlugins() {
		return PluginLoader.getInstance().loadAll(manager.context, manager.pluginList);
	}

}
