/*
 * Requests one or more orders by id and answers through a result handler.
 */
package com.s1.lib.plugin.interfaces;

import com.s1.lib.plugin.PluginResultHandler;

public interface PaymentFrameworkInterface {

    void requestOrder(PluginResultHandler handler, String... orderIds);
}
