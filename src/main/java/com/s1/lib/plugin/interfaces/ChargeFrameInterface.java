/*
 * Charge screen entry points, with or without a fixed price and description; results arrive
 * through the handler.
 */
package com.s1.lib.plugin.interfaces;

import com.s1.lib.plugin.PluginResultHandler;

public interface ChargeFrameInterface {

    void showChargeView(String extraInfo, String serverId, PluginResultHandler handler);

    void showChargeView(float price, String desc, String extraInfo, String serverId, PluginResultHandler handler);
}
