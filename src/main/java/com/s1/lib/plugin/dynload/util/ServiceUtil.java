/*
 * Starts the background services that registered plugins declare, passing each one the same
 * extras.
 */
package com.s1.lib.plugin.dynload.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.s1.lib.plugin.dynload.PluginRegistry;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

/**
 * 启动插件配置的服务
 * 
 */
public final class ServiceUtil {

	/**
	 * Starts the service that each registered plugin names in serviceClass, with the bundle as
	 * extras.
	 */
	public static void startService(Context context, Bundle bundle) {
		for (PluginInfo info : PluginRegistry.getInstance(context).getPlugins()) {
			if (TextUtils.isEmpty(info.serviceClass)) {
				continue;
			}
			Intent intent = new Intent();
			// The class is resolved in this app's package, so the service must be declared in this
			// app's manifest.
			intent.setClassName(context, info.serviceClass);
			intent.putExtras(bundle);
			context.startService(intent);
		}
	}
}
