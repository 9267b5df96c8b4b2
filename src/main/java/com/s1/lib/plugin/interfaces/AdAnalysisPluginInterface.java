/*
 * Declares the by-name invoke entry point for ad analysis plugins.
 */
package com.s1.lib.plugin.interfaces;

/**
 * Reached by method name, as on Plugin.
 */
public interface AdAnalysisPluginInterface {

    Object invoke(String methodName, Class<?>[] paramTypes, Object[] params);
}
