/*
 * Plain data record for one plugin: its entry class, whether it is required, display text, icon
 * and position.
 */
package com.s1.lib.plugin;

/**
 * One plugin as a provider describes it; label is the name it is found by.
 */
public final class PluginEntry {

    public String  mainClass;
    public boolean required;
    public String  label;
    public String  description;
    public String  icon;
    public int     index;
}
