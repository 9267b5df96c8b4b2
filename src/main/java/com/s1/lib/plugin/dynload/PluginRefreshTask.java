/*
 * Runnable that calls PluginManager2.refreshPlugins with false, using the manager held by the
 * given version log task.
 */
package com.s1.lib.plugin.dynload;

/**
 * 异步刷新插件
 * 
 */
final class PluginRefreshTask implements Runnable {

	final PluginVersionLogTask task;

	PluginRefreshTask(PluginVersionLogTask tk) {
		task = tk;
	}

	@Override
	public void run() {
		PluginManager2.refreshPlugins(task.manager, false);
	}

}
