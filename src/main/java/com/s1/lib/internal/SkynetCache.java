/*
 * A process-wide singleton that buffers key-value settings in one SharedPreferences editor, reads
 * the channel id from manifest meta-data, reports a fixed SDK version and remembers the foreground
 * activity. put and commit share the editor under the instance lock, so values put by several
 * callers are written together at the next commit.
 */
package com.s1.lib.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Skynet的缓存: values put here are kept in SharedPreferences once committed; the current
 * activity is held weakly.
 */
public final class SkynetCache {

    public static final String KEY_CONSUMER_KEY    = "consumer_key";
    public static final String KEY_CONSUMER_SECRET = "consumer_secret";

    private static final String META_CHANNEL_ID = "skynet_channel_id";
    private static final String SDK_VERSION     = "1.0";
    private static final String PREFS           = "skynet_cache";

    private static SkynetCache instance;

    private final Context                  context;
    /**
     * One editor lasts for the cache's lifetime, and uncommitted puts collect in it until commit.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Volatile so that other threads see the latest activity.
     */
    private volatile WeakReference<Activity> currentActivity;

    private SkynetCache(Context context) {
        // The application context is kept, so an activity passed in is never retained by the
        // singleton.
        this.context = context.getApplicationContext();
        editor = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    }

    /**
     * Only the first call's context is used, and later ones are ignored.
     */
    public static synchronized SkynetCache get(Context context) {
        if (instance == null) {
            instance = new SkynetCache(context);
        }
        return instance;
    }

    public synchronized void put(String key, Object value) {
        // A null value removes the key. Any type other than the four checked below is stored
        // through toString, so a Double 1.5 becomes the string "1.5".
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
    }

    public synchronized void commit() {
        editor.commit();
    }

    /**
     * The channel id from the application's meta-data, or null.
     */
    public String getChannelId() {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString(META_CHANNEL_ID);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = currentActivity;
        return ref == null ? null : ref.get();
    }
}
