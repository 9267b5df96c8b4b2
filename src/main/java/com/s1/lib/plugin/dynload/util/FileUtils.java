/*
 * Helpers for plugin files: where a plugin's file lives, reading a stream fully, MD5 hex digests
 * for verification, and error logging under the S1Plugin tag.
 */
package com.s1.lib.plugin.dynload.util;

import android.content.Context;
import android.util.Log;

import com.s1.lib.plugin.dynload.model.PluginModel.PluginInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 插件文件工具
 * 
 */
public final class FileUtils {

	private static final String TAG = "S1Plugin";

	public static void logException(Exception e) {
		Logger.logException(e);
	}

	public static void logError(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	/**
	 * The plugin's file in the app's private plugin folder; it need not exist.
	 */
	public static File getPluginFile(Context context, PluginInfo info) {
		// getDir creates the private plugins folder if it does not exist yet.
		return new File(context.getDir("plugins", Context.MODE_PRIVATE), getFileName(info));
	}

	public static String getFileName(PluginInfo info) {
		// Name plus version, so plugin pay at version 5 gives pay_5.apk and each version gets its
		// own file.
		return info.name + "_" + info.versionCode + ".apk";
	}

	public static boolean isEmptyArray(String[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed here even when reading fails, so callers must not reuse it.
			is.close();
		}
	}

	/**
	 * The file's MD5 in lower-case hex.
	 */
	public static String md5(File file) throws Exception {
		return md5(readBytes(new FileInputStream(file)));
	}

	/**
	 * The bytes' MD5 in lower-case hex.
	 */
	public static String md5(byte[] bytes) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// %02x pads each byte to two digits, and a negative byte prints its low eight bits, so
			// 0x0f gives 0f and -1 gives ff.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
