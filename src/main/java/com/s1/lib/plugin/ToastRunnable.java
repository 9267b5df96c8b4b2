/*
 * Shows the message as a long toast on the plugin's app context, but only if the plugin's toast
 * flag is set when run.
 */
package com.s1.lib.plugin;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    private final CharSequence message;
    final         Plugin       plugin;

    ToastRunnable(Plugin plugin, CharSequence message) {
        this.plugin = plugin;
        this.message = message;
    }

    @Override
    public final void run() {
        if (plugin.mShowToast) {
            Toast.makeText(plugin.mAppContext, message, Toast.LENGTH_LONG).show();
        }
    }

}
