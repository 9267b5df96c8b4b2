/*
 * User plugin contract: the current user as a PluginResult, an authorization check, a login screen
 * with a result callback, and a settings page.
 */
package com.s1.lib.plugin.interfaces;

import android.app.Activity;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

public interface UserInterface {

    PluginResult getSkynetUser();

    boolean isAuthorized();

    void showLoginView(Activity activity, String extraInfo, PluginResultHandler handler);

    void showSettingsPage();
}
