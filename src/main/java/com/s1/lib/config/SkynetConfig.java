/*
 * Loads the plugin feed address and a debug flag from the application's manifest meta-data into
 * static fields that the rest of the library reads. checkConfig must run before those fields are
 * used; until then SKYNET_FEED_URL is null and DEBUG_VERSION is false.
 */
package com.s1.lib.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Skynet的配置, read from the application's meta-data in AndroidManifest.xml.
 */
public final class SkynetConfig {

    public static final String META_FEED_URL = "skynet_feed_url";
    public static final String META_DEBUG    = "skynet_debug";

    public static boolean DEBUG_VERSION   = false;
    public static String  SKYNET_FEED_URL = null;

    /**
     * Reads the settings; throws when the manifest lacks the feed address.
     */
    public static void checkConfig(Context context) throws PackageManager.NameNotFoundException {
        Bundle meta = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // A missing meta-data bundle and an empty feed entry both fail here, so a call that
        // returns always leaves SKYNET_FEED_URL non-empty.
        if (meta == null || TextUtils.isEmpty(meta.getString(META_FEED_URL))) {
            throw new IllegalStateException("meta-data " + META_FEED_URL + " missing in AndroidManifest.xml");
        }
        SKYNET_FEED_URL = meta.getString(META_FEED_URL);
        // An absent skynet_debug entry reads as false.
        DEBUG_VERSION = meta.getBoolean(META_DEBUG, false);
    }
}
