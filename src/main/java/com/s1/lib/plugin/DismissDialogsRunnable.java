/*
 * Dismisses every loading dialog recorded on the plugin, then empties that list, undoing what
 * LoadingDialogRunnable adds.
 */
package com.s1.lib.plugin;

import android.app.Dialog;

final class DismissDialogsRunnable implements Runnable {

    final Plugin plugin;

    DismissDialogsRunnable(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        for (Dialog d : plugin.loadDialogs) {
            d.dismiss();
        }
        plugin.loadDialogs.clear();
    }
}
