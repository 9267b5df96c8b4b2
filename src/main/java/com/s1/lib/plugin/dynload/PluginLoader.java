/*
 * Singleton that turns plugin descriptions into live Plugin instances, kept by name. loadAll
 * builds new maps and swaps them in at the end, so the unsynchronized getPlugin sees either the
 * old set or the complete new one.
 */
package com.s1.lib.plugin.dynload;

import android.content.Context;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.FileUtils;
import com.s1.lib.plugin.dynload.util.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载插件: a plugin's class comes from its plugin file where there is one, else from the
 * app's own classes. The loaded plugins are exactly those of the last list given.
 * 
 */
public final class PluginLoader {

	private static final PluginLoader instance = new PluginLoader();

	/**
	 * Volatile because getPlugin reads it without the lock while loadAll replaces it.
	 */
	private volatile Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private Map<String, PluginInfo> infos = new HashMap<String, PluginInfo>();

	public static PluginLoader getInstance() {
		return instance;
	}

	/**
	 * A plugin already loaded at the same version and class is kept as it is. False when a
	 * required plugin can't be loaded.
	 */
	public synchronized Boolean loadAll(Context context, List<PluginInfo> list) {
		boolean result = true;
		Map<String, Plugin> nextPlugins = new HashMap<String, Plugin>();
		Map<String, PluginInfo> nextInfos = new HashMap<String, PluginInfo>();
		for (PluginInfo info : list) {
			Plugin plugin = plugins.get(info.name);
			PluginInfo old = infos.get(info.name);
			// A plugin is reloaded when it is new, its version code differs or its class name
			// changed. For example, if version 3 is loaded and version 4 is listed, a new instance
			// is made.
			if (plugin == null || old.versionCode != info.versionCode || !info.className.equals(old.className)) {
				try {
					plugin = load(context, info);
				} catch (Exception e) {
					FileUtils.logError("插件加载失败: " + info.name, e);
					if (info.required) {
						result = false;
					}
					// A plugin that fails to load stays out of the new maps, so any earlier
					// instance of it is dropped as well.
					continue;
				}
			}
			nextPlugins.put(info.name, plugin);
			nextInfos.put(info.name, info);
		}
		plugins = nextPlugins;
		infos = nextInfos;
		return result;
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	private Plugin load(Context context, PluginInfo info) throws Exception {
		File file = FileUtils.getPluginFile(context, info);
		ClassLoader cl = context.getClassLoader();
		if (file.exists()) {
			// The app class loader is the parent, so shared types such as Plugin resolve to the
			// app's own class and the cast below holds.
			cl = new DexClassLoader(file.getAbsolutePath(), context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(),
					null, cl);
		}
		Plugin plugin = (Plugin) cl.loadClass(info.className).newInstance();
		plugin.onInitialize(context);
		Logger.log("插件已加载: " + info.name + " " + info.versionCode);
		return plugin;
	}
}
