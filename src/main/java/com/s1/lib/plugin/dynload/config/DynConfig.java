/*
 * Static settings for dynamic loading: where the plugin configuration and files sit in the assets,
 * whether Logger.debug writes, and the update address, which PluginManager2 skips when it is
 * empty.
 */
package com.s1.lib.plugin.dynload.config;

import java.io.File;

/**
 * 动态加载的配置
 * 
 */
public final class DynConfig {

	// assets中插件配置所在目录, 以分隔符结尾
	public static final String ASSETS_CONFIG_DIR = "plugin" + File.separator;

	public static final String CONFIG = "plugins.xml";

	// 交给DLJNI解读插件配置的密钥; 这里带的配置未加密, 没有密钥
	public static final String PLUGIN_RSA = "";

	// assets中插件文件所在目录
	public static final String ASSETS_DEX_DIR = "plugin" + File.separator + "dex";

	// 打印插件版本信息
	public static boolean DEBUG_VERSION = false;

	// 插件更新地址, 为空时不请求
	public static String REQUEST_URL = null;
}
