/*
 * Shows a fullscreen translucent dialog with a centered spinner over a dimmed background on the
 * given activity, and records it in the plugin's loading-dialog list so DismissDialogsRunnable can
 * close it.
 */
package com.s1.lib.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class LoadingDialogRunnable implements Runnable {

    final Plugin   plugin;
    private final Activity activity;

    LoadingDialogRunnable(Plugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Returns early if any recorded dialog is still showing, so at most one spinner is created
        // while one is visible.
        for (Dialog d : plugin.loadDialogs) {
            if (d != null && d.isShowing()) {
                // 不重复创建
                return;
            }
        }
        ProgressBar bar = new ProgressBar(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setBackgroundColor(0x99000000);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setGravity(Gravity.CENTER);
        layout.addView(bar, params);
        dialog.setContentView(layout);
        // A failure to show is ignored, but the dialog is still recorded and dismissed later.
        try {
            dialog.show();
        } catch (Exception e) {
        }
        plugin.loadDialogs.add(dialog);
    }
}
