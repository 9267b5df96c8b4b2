/*
 * Holds one ad's product id and icon URL as read from the plugin's JSON, and hands a click or an
 * icon request for that ad to ValretixAd's static calls with the stored id or URL.
 */
package com.valretix.android;

import android.graphics.Bitmap;

/**
 * One ad as the ad plugin describes it; the plugin's JSON answers are converted to it with Gson.
 */
public class ValretixAdInfo {

    private String productId;

    private String iconUrl;

    public String getProductId() {
        return productId;
    }

    /**
     * 上报广告点击: reports this ad's product id to the ad plugin.
     */
    public void onClick() {
        ValretixAd.onAdClick(productId);
    }

    /**
     * The ad's icon, which the ad plugin gives for its iconUrl.
     */
    public Bitmap getIcon() {
        return ValretixAd.getIconBitmap(iconUrl);
    }
}
