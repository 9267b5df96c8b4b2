/*
 * Singleton front for the plugin system, created once with a context, app key and
 * dynamic-or-static choice and reused afterwards. loadAllPlugins builds a fresh PluginManager2
 * with the current key and channel id and lets it load. It then checks every provider entry
 * against what findPlugin can reach, which is read from the shared PluginLoader and so reflects
 * the latest load.
 */
package com.s1.lib.plugin;

import android.content.Context;
import android.util.Log;

import com.s1.lib.plugin.dynload.PluginLoader;
import com.s1.lib.plugin.dynload.PluginManager2;

import java.util.ArrayList;

/**
 * The one place plugins are loaded and found. Entries come from a DbPluginProvider; loading and
 * keeping the plugins current is PluginManager2's work.
 */
public final class PluginManager {

    private static final String        TAG = "PluginManager";
    private static       PluginManager sDefault;

    private final Context        context;
    private final PluginProvider provider;
    private final boolean        preferDynamic;
    private       String         key;
    private       String         channelId;

    private PluginManager(Context context, String key, boolean preferDynamic) {
        this.context = context.getApplicationContext();
        this.key = key;
        this.preferDynamic = preferDynamic;
        this.provider = new DbPluginProvider(this.context, preferDynamic);
    }

    /**
     * The manager made by the first call; a null context is only accepted after that.
     */
    public static PluginManager getDefault(Context context) {
        return getDefault(context, null, false);
    }

    public static synchronized PluginManager getDefault(Context context, String key, boolean preferDynamic) {
        if (sDefault == null) {
            if (context == null) {
                throw new IllegalStateException("PluginManager is not created yet");
            }
            sDefault = new PluginManager(context, key, preferDynamic);
        } else if (key != null) {
            sDefault.key = key;
        }
        return sDefault;
    }

    /**
     * Takes effect at the next loadAllPlugins, where it goes into the feed request.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Loads every plugin of the provider; false when a required one can't be loaded.
     */
    public synchronized boolean loadAllPlugins() {
        ArrayList<PluginEntry> entries = provider.getEntries();
        PluginManager2 manager2 = new PluginManager2(context, key, channelId, preferDynamic);
        boolean result = manager2.load();
        for (PluginEntry entry : entries) {
            // An entry counts as loaded when its label names a loaded plugin. A missing optional
            // plugin is only logged, but a missing required one makes the result false even if the
            // load itself succeeded.
            if (findPlugin(entry.label) == null) {
                Log.e(TAG, "label [" + entry.label + "] not loaded");
                if (entry.required) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The loaded plugin of that name, or null.
     */
    public Plugin findPlugin(String name) {
        return PluginLoader.getInstance().getPlugin(name);
    }
}
