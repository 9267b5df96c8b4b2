package com.s1.lib.plugin;

import java.util.ArrayList;

/**
 * Source of plugin entries; each subclass decides where the entries come from.
 */
public abstract class PluginProvider {

    /**
     * 获取 Entry
     * 
     * @return List of Plugin Entry
     */
    public abstract ArrayList<PluginEntry> getEntries();

}
