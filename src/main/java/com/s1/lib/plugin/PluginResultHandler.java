/*
 * Callback through which a plugin delivers its PluginResult once an asynchronous operation
 * finishes.
 */
package com.s1.lib.plugin;

/**
 * Receives the answer of an asynchronous plugin call.
 */
public interface PluginResultHandler {

    void onHandlePluginResult(PluginResult result);
}
