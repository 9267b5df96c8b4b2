/*
 * Turns plugin database records into PluginEntry objects, reading dynamic or static records
 * according to a flag fixed at construction, and using the plugin registry as a fallback when the
 * static records are empty.
 */
package com.s1.lib.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.s1.lib.plugin.dynload.PluginRegistry;
import com.s1.lib.plugin.dynload.model.PluginModel;

import java.util.ArrayList;
import java.util.List;

public final class DbPluginProvider extends PluginProvider {

    private static final String        TAG = "DBPluginProvider";
    private              boolean       preferDynamic;
    private              Context       context;

    public DbPluginProvider(Context context, boolean preferDynamic) {
        // Keeps the application context rather than the one passed in; a null context throws here.
        this.context = context.getApplicationContext();
        this.preferDynamic = preferDynamic;
    }

    @Override
    public ArrayList<PluginEntry> getEntries() {
        // Reloads from the database on every call, since nothing is cached.
        return this.loadEntries();
    }

    private ArrayList<PluginEntry> loadEntries() {
        ArrayList<PluginEntry> entries = new ArrayList<PluginEntry>();
        PluginModel db = PluginModel.getInstance(this.context);

        List<PluginModel.PluginInfo> list = null;
        if (preferDynamic) {
            list = db.getDynamicPlugins();
        } else {
            list = db.getStaticPlugins();
        }

        // The registry fallback applies only in static mode, so an empty dynamic list gives an
        // empty result.
        if (list.size() == 0 && !preferDynamic) {
            list = PluginRegistry.getInstance(this.context).getPlugins();
        }

        for (PluginModel.PluginInfo pi : list) {

            PluginEntry entry = new PluginEntry();
            entry.mainClass = pi.className;
            entry.required = pi.required;
            entry.label = pi.name;
            entry.description = pi.description;
            entry.icon = pi.icon;
            entry.index = pi.index;
            // A null or empty class name aborts the whole load if the entry is required; otherwise
            // only that entry is dropped.
            if (TextUtils.isEmpty(entry.mainClass)) {
                if (entry.required) {
                    throw new RuntimeException("label [" + entry.label
                                               + "] mainClass empty");
                } else {
                    Log.e(TAG, "label [" + entry.label + "] mainClass empty");
                    continue;
                }
            }
            entries.add(entry);
        }
        return entries;
    }
}
