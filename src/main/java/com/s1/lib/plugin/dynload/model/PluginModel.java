/*
 * SQLite store of plugin descriptions, one row per name, shared through a singleton helper. save
 * writes a whole PluginInfo and clears its pause mark, while pause and delete act by name. The two
 * queries return unpaused rows in index order; the dynamic one returns only rows not from the
 * app's configuration. verify decides whether a plugin's file may be used by comparing it with the
 * stored MD5.
 */
package com.s1.lib.plugin.dynload.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.s1.lib.plugin.dynload.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 插件数据库: one row per plugin name. The static list is every plugin the app has installed,
 * the dynamic list the ones fetched from the plugin feed; paused plugins are in neither.
 * 
 */
public final class PluginModel extends SQLiteOpenHelper {

	private static final String DB_NAME = "s1_plugins.db";
	private static final String TABLE = "plugins";

	private static PluginModel instance;

	private PluginModel(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static synchronized PluginModel getInstance(Context context) {
		if (instance == null) {
			instance = new PluginModel(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, so saving a plugin again replaces its row; paused defaults to
		// 0.
		db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, class_name TEXT, version_code INTEGER,"
				+ " from_config INTEGER, so_files TEXT, file_path TEXT, service_class TEXT, init INTEGER,"
				+ " required INTEGER, description TEXT, icon TEXT, idx INTEGER, url TEXT, md5 TEXT,"
				+ " paused INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<PluginInfo> getStaticPlugins() {
		return query("paused = 0", null);
	}

	public List<PluginInfo> getDynamicPlugins() {
		// Feed plugins are parsed without fromConfig, so they are stored with from_config 0 and
		// only they are listed here.
		return query("paused = 0 AND from_config = ?", new String[] {"0"});
	}

	/**
	 * Stores the plugin, replacing the row of the same name.
	 */
	public synchronized void save(PluginInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("name", info.name);
		cv.put("class_name", info.className);
		cv.put("version_code", info.versionCode);
		cv.put("from_config", info.fromConfig ? 1 : 0);
		// Library names are stored as one comma-joined string, for example a.so and b.so as
		// "a.so,b.so"; null stays null.
		cv.put("so_files", info.soFiles == null ? null : TextUtils.join(",", info.soFiles));
		cv.put("file_path", info.filePath);
		cv.put("service_class", info.serviceClass);
		cv.put("init", info.init ? 1 : 0);
		cv.put("required", info.required ? 1 : 0);
		cv.put("description", info.description);
		cv.put("icon", info.icon);
		cv.put("idx", info.index);
		cv.put("url", info.url);
		cv.put("md5", info.md5);
		// Saving always unpauses, so a paused plugin that the feed sends again becomes loadable.
		cv.put("paused", 0);
		getWritableDatabase().replace(TABLE, null, cv);
	}

	public synchronized void delete(String name) {
		getWritableDatabase().delete(TABLE, "name = ?", new String[] {name});
	}

	public synchronized void pause(String name) {
		ContentValues cv = new ContentValues();
		cv.put("paused", 1);
		// Only the flag changes and the row stays, so the plugin keeps its data but drops out of
		// both lists.
		getWritableDatabase().update(TABLE, cv, "name = ?", new String[] {name});
	}

	private synchronized List<PluginInfo> query(String selection, String[] args) {
		List<PluginInfo> list = new ArrayList<PluginInfo>();
		// Rows are sorted by idx, then name, so plugins with the same index come in alphabetical
		// order.
		Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "idx, name");
		// The cursor is closed even when getColumnIndexOrThrow throws on a missing column.
		try {
			while (c.moveToNext()) {
				PluginInfo info = new PluginInfo();
				info.name = c.getString(c.getColumnIndexOrThrow("name"));
				info.className = c.getString(c.getColumnIndexOrThrow("class_name"));
				info.versionCode = c.getInt(c.getColumnIndexOrThrow("version_code"));
				info.fromConfig = c.getInt(c.getColumnIndexOrThrow("from_config")) == 1;
				String so = c.getString(c.getColumnIndexOrThrow("so_files"));
				info.soFiles = so == null ? null : so.split(",");
				info.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
				info.serviceClass = c.getString(c.getColumnIndexOrThrow("service_class"));
				info.init = c.getInt(c.getColumnIndexOrThrow("init")) == 1;
				info.required = c.getInt(c.getColumnIndexOrThrow("required")) == 1;
				info.description = c.getString(c.getColumnIndexOrThrow("description"));
				info.icon = c.getString(c.getColumnIndexOrThrow("icon"));
				info.index = c.getInt(c.getColumnIndexOrThrow("idx"));
				info.url = c.getString(c.getColumnIndexOrThrow("url"));
				info.md5 = c.getString(c.getColumnIndexOrThrow("md5"));
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * A plugin without its file is sound only when it comes with the app (its classes are the
	 * app's own); a plugin file must match the MD5 the feed gave for it.
	 */
	public static boolean verify(Context context, PluginInfo info) {
		// The file is found by name and version, so after a version change a different file is
		// checked.
		File file = FileUtils.getPluginFile(context, info);
		if (!file.exists()) {
			return info.fromConfig;
		}
		try {
			// The comparison ignores case, so an upper-case MD5 from the feed matches the
			// lower-case hex from FileUtils; a null MD5 fails.
			return info.md5 != null && info.md5.equalsIgnoreCase(FileUtils.md5(file));
		} catch (Exception e) {
			FileUtils.logException(e);
			return false;
		}
	}

	/**
	 * 插件信息
	 */
	public static final class PluginInfo {
		public String name;
		public String className;
		public int versionCode;
		/**
		 * When true, verify passes without a plugin file.
		 */
		public boolean fromConfig;
		public String[] soFiles;
		public String filePath;
		public String serviceClass;
		public boolean init;
		public boolean required;
		public String description;
		public String icon;
		/**
		 * Sort key for both queries, stored in the idx column.
		 */
		public int index;
		// 插件更新接口给出的下载地址和文件MD5
		public String url;
		public String md5;
	}
}
