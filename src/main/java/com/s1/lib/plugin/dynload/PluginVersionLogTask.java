/*
 * Runnable that waits five seconds and, when debug versioning is on, logs each plugin's name and
 * versionCode. When the manager reports that a load is needed, it prepares the load and submits a
 * PluginRefreshTask to the manager's executor.
 */
package com.s1.lib.plugin.dynload;

import com.s1.lib.plugin.dynload.config.DynConfig;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.Logger;

/**
 * 延迟后打印当前插件版本信息，并在需要时异步刷新插件
 * 
 */
final class PluginVersionLogTask implements Runnable {

	final PluginManager2 manager;

	PluginVersionLogTask(PluginManager2 pm) {
		manager = pm;
	}

	@Override
	public void run() {

		try {
			// An interrupt ends the wait early, and the task simply carries on.
			Thread.sleep(5 * 1000);
		} catch (InterruptedException e) {

		}

		if (DynConfig.DEBUG_VERSION) {
			StringBuilder sb = new StringBuilder();
			sb.append("当前使用的插件版本信息===>");
			for (PluginInfo info : manager.pluginList) {
				sb.append("NAME:" + info.name + " ");
				sb.append("VERSION:" + info.versionCode + ",");
			}

			Logger.log(sb.toString());
		}

		if (manager.isLoadNeeded()) {
			PluginManager2.prepareLoad(manager);
			manager.executor.submit(new PluginRefreshTask(this));
		}

	}

}
