/*
 * Shows and hides a floating view over the given activity.
 */
package com.s1.lib.plugin.interfaces;

import android.app.Activity;

public interface FloatLayerInterface {

    void showFloatView(Activity activity, boolean ignore);

    void hideFloatView(Activity activity);
}
