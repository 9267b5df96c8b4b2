/*
 * Drives ValretixAd's static calls under Robolectric and records what listeners and plugins
 * receive. Calls go onto ValretixAd's background handler, which forwards them to the ad and
 * analysis plugins, and listener callbacks come back on the main thread, which Recorder asserts
 * for every event. settle waits for the handler queue and then idles the main looper, so
 * assertions after it see both the plugin events and the callbacks.
 */
package com.valretix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.s1.lib.plugin.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import plugins.AdPlugin;
import plugins.AnalysisPlugin;

/**
 * ValretixAd's public calls through the plugin framework and the plugin stand-ins. Plugins and
 * ValretixAd's flags may outlive a test, so each test uses its own bids and reads only the plugin
 * events it caused.
 */
@RunWith(RobolectricTestRunner.class)
public class ValretixAdTest {

    /**
     * Listener events in the order they were delivered on the main thread.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * One Recorder serves as every listener, so events from different calls interleave in got in
     * delivery order.
     */
    private final Recorder rec = new Recorder();
    private Activity activity;
    private AdPlugin ad;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init(String key) throws InterruptedException {
        ValretixAd.initialize(activity, key, rec);
        settle();
        // The ad plugin is kept so that tests can read its event list.
        ad = (AdPlugin) PluginManager.getDefault(null).findPlugin("ad");
    }

    /** Waits until the background queue has run what is in it. */
    private static void waitQueue() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A Handler runs its messages in order, so the latch opens only after everything posted
        // earlier has run. The 30 second limit turns a stuck queue into a test failure.
        ValretixAd.sInterfaceHandler.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** Waits for the background queue, then runs what it posted to the main thread. */
    private static void settle() throws InterruptedException {
        waitQueue();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> since(List<String> events, int mark) {
        // subList is a view of the events list, so it is copied to keep later events out of the
        // comparison.
        return new ArrayList<>(events.subList(mark, events.size()));
    }

    @Test
    public void initializeLoadsPluginsThenFinishesOnMainThread() throws Exception {
        // After the queue has run, the plugins are loaded with the key but got is still empty.
        // onInitializeFinish arrives only when the main looper is idled.
        ValretixAd.initialize(activity, "key1", rec);
        waitQueue();
        PluginManager pm = PluginManager.getDefault(null);
        assertEquals("key1", ((AdPlugin) pm.findPlugin("ad")).appKey);
        assertNotNull(pm.findPlugin("analysis"));
        assertEquals(List.of(), got);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("init"), got);
    }

    @Test
    public void promotionAdEventsReachListener() throws Exception {
        init("key");
        // Bid "b2" produces ready, present, action close and dismiss. An empty bid on the
        // full-screen call produces failed.
        ValretixAd.activatePromotionAd(activity, "b2", rec);
        ValretixAd.activatePromotionAd(activity, ValretixAd.TYPE_PROMOTION_FULL_SCREEN, "", rec);
        settle();
        assertEquals(List.of("init", "ready", "present", "action close", "dismiss", "failed"), got);
    }

    @Test
    public void bannersListViewAndCurrentActivity() throws Exception {
        init("key");
        int mark = ad.events.size();
        // The default-type and 320x50 banners each report ready, and the 0x0 request returns null
        // and reports failed. The click, list view and setCurrentActivity add the rest, and of
        // these the ad plugin sees only setCurrentActivity.
        View banner = ValretixAd.generateBannerView(activity, ValretixAd.TYPE_BANNER_DEFAULT, rec);
        assertNotNull(ValretixAd.generateBannerView(activity, 320, 50, rec));
        assertNull(ValretixAd.generateBannerView(activity, 0, 0, rec));
        banner.performClick();
        ValretixAd.showListAdView(activity, rec);
        ValretixAd.setCurrentActivity(activity);
        settle();
        assertEquals(List.of("init", "ready", "ready", "failed", "action click", "dismiss"), got);
        assertEquals(List.of("setCurrentActivity " + activity), since(ad.events, mark));
    }

    @Test
    public void loadsGiveAdInfoOrFailure() throws Exception {
        init("key");
        // Product ids are "type/bid" when a type is given (1 and "b4" give "1/b4") and the bid
        // alone otherwise ("r4"). An empty bid fails the load, and a null activity fails the list
        // load.
        ValretixAd.preloadPromotionAd(activity, 1, "b4", rec);
        ValretixAd.refreshPromotionAd(activity, 2, "", rec);
        ValretixAd.refreshPromotionAd(activity, "r4", rec);
        ValretixAd.preloadListAd(activity, rec);
        ValretixAd.preloadListAd(null, rec);
        settle();
        assertEquals(List.of("init", "loaded 1/b4", "load failed", "loaded r4", "list", "list failed"), got);
        assertTrue(rec.listIds.containsAll(List.of("1/b4", "r4")));
    }

    @Test
    public void cachedAdReportsClickAndGivesIcon() throws Exception {
        init("key");
        // Nothing is cached for type 3 and bid "b5" until the preload has run.
        assertFalse(ValretixAd.isCachedAdReady(3, "b5"));
        assertNull(ValretixAd.getCachedAd(3, "b5"));
        ValretixAd.preloadPromotionAd(activity, 3, "b5", rec);
        settle();
        assertTrue(ValretixAd.isCachedAdReady(3, "b5"));
        ValretixAdInfo info = ValretixAd.getCachedAd(3, "b5");
        int mark = ad.events.size();
        // The click reports the product id "3/b5" to the ad plugin through the queue.
        info.onClick();
        settle();
        assertEquals(List.of("click 3/b5"), since(ad.events, mark));
        assertNotNull(info.getIcon());
    }

    @Test
    public void paymentsAnalysisAndQueuedCallsReachPlugins() throws Exception {
        init("key");
        AnalysisPlugin analysis = (AnalysisPlugin) PluginManager.getDefault(null).findPlugin("analysis");
        int mark = ad.events.size();
        int analysisMark = analysis.events.size();
        // The record is a running total that earlier tests may have added to, so the check is
        // relative: 2.5 plus 1 adds 3.5.
        float before = ValretixAd.getRecord();
        ValretixAd.trackPayment(2.5f);
        ValretixAd.trackPayment(1f);
        assertEquals(before + 3.5f, ValretixAd.getRecord(), 0.001f);
        ValretixAd.analysisAdImpression("shown");
        ValretixAd.analysisListAdImpression();
        ValretixAd.analysisStartApp(activity, "1.0");
        ValretixAd.analysisRegist(activity, "1.0");
        // The queued calls reach the ad plugin in the order they were made. The analysis calls go
        // to the analysis plugin instead.
        ValretixAd.setShowAdTimeout(3000);
        ValretixAd.cancelAllPreemptive();
        ValretixAd.cancelTopPreemptive();
        ValretixAd.pushAd("banner");
        settle();
        assertEquals(List.of("payment 2.5", "payment 1.0", "impression shown", "list impression", "timeout 3000",
                "cancel all", "cancel top", "push banner"), since(ad.events, mark));
        assertEquals(List.of("startApp 1.0", "regist 1.0"), since(analysis.events, analysisMark));
    }

    @Test
    public void retrieveConfigGivesNameOrFailure() throws Exception {
        init("cfg");
        // The config answer is the app key, so "cfg" gives "config cfg". Initializing again with
        // an empty key gives a second "init" and then "config failed".
        ValretixAd.retrieveConfig(rec);
        settle();
        init("");
        ValretixAd.retrieveConfig(rec);
        settle();
        assertEquals(List.of("init", "config cfg", "init", "config failed"), got);
    }

    @Test
    public void callsBeforeInitializeOrItsPluginWorkThrow() throws Exception {
        // As in a new process: initialize not called yet.
        Field called = ValretixAd.class.getDeclaredField("sHasCallInit");
        called.setAccessible(true);
        called.setBoolean(null, false);
        ValretixAd.sHasInited = false;
        assertThrows(IllegalStateException.class, () -> ValretixAd.activatePromotionAd(activity, "b8", rec));
        PluginManager pm = PluginManager.getDefault(activity);
        // While this lock is held, initialize returns but cannot finish loading the plugins.
        // cancelTopPreemptive is still accepted, while the record, payment and impression calls
        // throw IllegalStateException.
        synchronized (pm) { // holds initialize's plugin loading back
            ValretixAd.initialize(activity, "key", rec);
            ValretixAd.cancelTopPreemptive();
            assertThrows(IllegalStateException.class, ValretixAd::getRecord);
            assertThrows(IllegalStateException.class, () -> ValretixAd.trackPayment(1f));
            assertThrows(IllegalStateException.class, () -> ValretixAd.analysisAdImpression("shown"));
            assertThrows(IllegalStateException.class, ValretixAd::analysisListAdImpression);
        }
        // Once the lock is released, only onInitializeFinish reaches the listener.
        settle();
        assertEquals(List.of("init"), got);
    }

    /**
     * Implements every listener interface and turns each callback into a short string in got.
     */
    private class Recorder implements ValretixAd.InitializeListener, ValretixAd.PromotionAdEventListener,
            ValretixAd.BannerAdEventListener, ValretixAd.AdListEventListener, ValretixAd.LoadAdCallback,
            ValretixAd.LoadAdListCallback, ValretixAd.RetrieveConfigListener {

        final List<String> listIds = new ArrayList<>();

        void note(String event) {
            // A callback on another thread fails here before it is recorded, so its event is
            // missing and the list comparison fails.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(event);
        }

        @Override public void onInitializeFinish() { note("init"); }
        @Override public void onAdReady() { note("ready"); }
        @Override public void onAdPresent() { note("present"); }
        @Override public void onAdDismiss() { note("dismiss"); }
        @Override public void onAdFailed() { note("failed"); }
        @Override public void onAdActionCallback(String operation) { note("action " + operation); }
        @Override public void onAdLoadSuccess(ValretixAdInfo info) { note("loaded " + info.getProductId()); }
        @Override public void onAdLoadFailed() { note("load failed"); }
        @Override public void onAdListLoadFailed() { note("list failed"); }
        @Override public void onConfigRetrieve(String config) { note("config " + config); }
        @Override public void onConfigRetrieveFailed() { note("config failed"); }

        @Override
        public void onAdListLoadSuccess(ArrayList<ValretixAdInfo> list) {
            note("list");
            for (ValretixAdInfo info : list) {
                listIds.add(info.getProductId());
            }
        }
    }
}
