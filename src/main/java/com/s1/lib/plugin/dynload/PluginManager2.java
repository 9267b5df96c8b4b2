/*
 * Runs one round of plugin loading and updating for an app key and channel. The constructor takes
 * the list from the database, falling back to PluginRegistry's list when no static rows exist.
 * load filters that list by file checks, loads it, then queues a feed request. The feed's answer
 * is kept as a change set; prepareLoad applies it to the database and refreshPlugins loads the
 * resulting list again. All tasks share one single-thread executor, so they run in submission
 * order.
 */
package com.s1.lib.plugin.dynload;

import android.content.Context;
import android.text.TextUtils;

import com.s1.lib.plugin.dynload.config.DynConfig;
import com.s1.lib.plugin.dynload.model.PluginModel;
import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;
import com.s1.lib.plugin.dynload.util.FileUtils;
import com.s1.lib.plugin.dynload.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插件的加载与更新: checks and loads the plugins, then asks the plugin feed at
 * DynConfig.REQUEST_URL for changes and applies them. Every task runs on its one executor.
 * 
 */
public final class PluginManager2 {

	final Context context;

	/**
	 * Volatile because load, prepareLoad and refreshPlugins replace it and the executor thread
	 * reads it.
	 */
	volatile List<PluginInfo> pluginList;

	final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final String appKey;
	private final String channelId;
	private final boolean preferDynamic;
	/**
	 * Written by the feed request on the executor thread; prepareLoad takes it and clears it.
	 */
	private volatile PluginChangeSet changeSet;

	/**
	 * The plugins to load come from the plugin database as DbPluginProvider takes them.
	 */
	public PluginManager2(Context context, String appKey, String channelId, boolean preferDynamic) {
		this.context = context.getApplicationContext();
		this.appKey = appKey;
		this.channelId = channelId;
		this.preferDynamic = preferDynamic;
		PluginModel db = PluginModel.getInstance(this.context);
		List<PluginInfo> list = preferDynamic ? db.getDynamicPlugins() : db.getStaticPlugins();
		// The registry fallback applies only in static mode; an empty dynamic list stays empty.
		if (list.size() == 0 && !preferDynamic) {
			list = PluginRegistry.getInstance(this.context).getPlugins();
		}
		pluginList = new ArrayList<PluginInfo>(list);
	}

	/**
	 * Loads the plugins whose files pass the check, then queues the feed request and the version
	 * log. Returns what the load task returns.
	 */
	public boolean load() {
		try {
			List<PluginInfo> ready = new ArrayList<PluginInfo>();
			for (PluginInfo info : pluginList) {
				// Each check runs on the executor while get blocks the caller. A check task that
				// throws makes get throw, and load then returns false.
				if (executor.submit(new PluginFileCheckTask(this, info)).get()) {
					ready.add(info);
				} else {
					Logger.log("插件文件校验失败: " + info.name);
				}
			}
			pluginList = ready;
			boolean result = executor.submit(new PluginLoadTask(this)).get();
			// The feed request and version log are queued but not awaited, so load returns before
			// they run.
			executor.submit(new Runnable() {

				@Override
				public void run() {
					requestChanges();
				}
			});
			executor.submit(new PluginVersionLogTask(this));
			return result;
		} catch (Exception e) {
			FileUtils.logException(e);
			return false;
		}
	}

	/**
	 * Sends the loaded plugins to the feed and keeps its answer; nothing is sent without a
	 * REQUEST_URL.
	 */
	void requestChanges() {
		if (TextUtils.isEmpty(DynConfig.REQUEST_URL)) {
			return;
		}
		AppPluginInfo info = new AppPluginInfo();
		info.appKey = appKey == null ? "" : appKey;
		info.channelId = channelId == null ? "" : channelId;
		info.plugins = pluginList;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(DynConfig.REQUEST_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(info.toString().getBytes("UTF-8"));
			os.close();
			// Any status other than 200 leaves the earlier change set in place.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				changeSet = new PluginChangeSet(new String(FileUtils.readBytes(conn.getInputStream()), "UTF-8"));
				Logger.debug("插件更新信息===>" + changeSet);
			} else {
				Logger.log("插件更新请求失败: " + conn.getResponseCode());
			}
			conn.disconnect();
		} catch (Exception e) {
			FileUtils.logException(e);
		}
	}

	public boolean isLoadNeeded() {
		PluginChangeSet cs = changeSet;
		return cs != null && cs.hasChanges;
	}

	/**
	 * Applies the change set to the plugin database: added and updated plugins are fetched,
	 * validated and stored, deleted ones removed, paused ones kept from loading. The manager's
	 * list becomes the database's.
	 */
	public static void prepareLoad(PluginManager2 manager) {
		// Clearing it here makes isLoadNeeded report false until the next feed answer arrives.
		PluginChangeSet cs = manager.changeSet;
		manager.changeSet = null;
		PluginModel db = PluginModel.getInstance(manager.context);
		// On an empty database the current list is stored first, so the changes land on top of the
		// plugins already in use.
		if (db.getStaticPlugins().size() == 0) {
			for (PluginInfo info : manager.pluginList) {
				db.save(info);
			}
		}
		// Added and updated plugins are handled alike, because save replaces any row with the same
		// name.
		store(manager, db, cs.addList);
		store(manager, db, cs.updateList);
		if (cs.deleteList != null) {
			for (PluginInfo info : cs.deleteList) {
				db.delete(info.name);
			}
		}
		if (cs.pauseList != null) {
			for (PluginInfo info : cs.pauseList) {
				db.pause(info.name);
			}
		}
		// Deleted and paused plugins are now missing from this list, so the next refresh does not
		// load them.
		manager.pluginList = manager.preferDynamic ? db.getDynamicPlugins() : db.getStaticPlugins();
	}

	private static void store(PluginManager2 manager, PluginModel db, List<PluginInfo> list) {
		if (list == null) {
			return;
		}
		for (PluginInfo info : list) {
			File file = FileUtils.getPluginFile(manager.context, info);
			try {
				download(info.url, file);
				info.filePath = file.getAbsolutePath();
				if (new PluginValidateTask(manager, info).call()) {
					db.save(info);
				} else {
					Logger.log("插件校验失败: " + info.name);
					// A file that fails validation or download is removed, so no unvalidated file
					// stays at that path.
					file.delete();
				}
			} catch (Exception e) {
				FileUtils.logException(e);
				file.delete();
			}
		}
	}

	private static void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// The whole body is read into memory before the file is opened, so a failed read
			// leaves no partial file.
			byte[] bytes = FileUtils.readBytes(conn.getInputStream());
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Loads the manager's list, each plugin through the check task, then the load task; async
	 * queues this on the executor instead of running it here.
	 */
	public static void refreshPlugins(final PluginManager2 manager, boolean async) {
		// The async path queues the same call with async false, so the work runs on the executor
		// after any tasks already queued.
		if (async) {
			manager.executor.submit(new Runnable() {

				@Override
				public void run() {
					refreshPlugins(manager, false);
				}
			});
			return;
		}
		List<PluginInfo> ready = new ArrayList<PluginInfo>();
		for (PluginInfo info : manager.pluginList) {
			// The check runs on the calling thread here, which is the executor thread when reached
			// through the async path.
			if (new PluginCheckTask(manager, info).call()) {
				ready.add(info);
			} else {
				Logger.log("插件校验失败: " + info.name);
			}
		}
		manager.pluginList = ready;
		new PluginLoadTask(manager).call();
	}
}
