/*
 * Drives Skynet's public calls under Robolectric and checks where each one lands: the cache,
 * DsStateAPI, the plugin manager and the started service, the login dialog, the float view, order
 * statuses, and the settings and charge pages. Skynet queues its work on sApiHandler and the
 * executor es, and results reach the main looper, so each test follows a call with settle() before
 * asserting. start() resets Skynet's static handler and init flag, so every test begins
 * uninitialized. Classes in the plugins package decide the outcomes, through
 * PaymentPlugin.setOrderStatus and ChargePlugin.setPaid.
 */
package com.dornero.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.dsstate.track.DsStateAPI;
import com.s1.lib.internal.SkynetCache;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.dynload.config.DynConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import plugins.ChargePlugin;
import plugins.FloatLayerPlugin;
import plugins.PaymentPlugin;
import plugins.SkynetPlugin;

@RunWith(RobolectricTestRunner.class)
public class SkynetTest {

	private Activity activity;

	@Before
	public void start() {
		// Skynet's statics outlive a test when Robolectric keeps its classes: start from scratch.
		if (Skynet.sApiHandler != null)
			Skynet.sApiHandler.getLooper().quitSafely();
		// Clearing both makes the next initialize build a new handler and run initialization
		// again; callsBeforeInitializeThrow relies on the flag being false.
		Skynet.sApiHandler = null;
		Skynet.sHasInitializingDone = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Waits for the work queued on Skynet's threads, and runs what it posted to the main looper. */
	private static void settle() throws Exception {
		// Runs three rounds because work on one queue can add work to another. A single pass would
		// leave work queued by the later stages unrun.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// A Handler runs its messages in order, so the latch opens only after everything
			// posted before it has run.
			Skynet.sApiHandler.post(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// Waiting on an empty task bounds each stage at 20 seconds, so a stuck queue fails the
			// test with a timeout instead of hanging it.
			Skynet.es.submit(() -> {}).get(20, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The secret is the key plus "-secret", so "k-init" gives "k-init-secret", which
	 * initializeSetsUpTheSdk reads back from the preferences.
	 */
	private void init(String key) throws Exception {
		SkynetSettings settings = new SkynetSettings();
		settings.key = key;
		settings.secret = key + "-secret";
		Skynet.initialize(activity, settings);
		settle();
	}

	/**
	 * The float view counts as shown when a view tagged TAG_FLOAT_VIEW is anywhere under the
	 * window's decor view.
	 */
	private static boolean floatShown(Activity a) {
		return a.getWindow().getDecorView().findViewWithTag(FloatLayerPlugin.TAG_FLOAT_VIEW) != null;
	}

	@Test
	public void callsBeforeInitializeThrow() {
		// Each call must throw IllegalStateException before initialize. A call that returns
		// reaches fail(), and its AssertionError is not caught by the handler below.
		Runnable[] calls = {
				() -> Skynet.getSkynetUser(),
				() -> Skynet.showFloatView(activity),
				() -> Skynet.hideFloatView(activity),
				() -> Skynet.setCurrentActivity(activity),
				() -> Skynet.showLoginView(activity, "x", null),
				() -> Skynet.requestOrder(null, "o"),
				() -> Skynet.showUserSettingsPage(),
				() -> Skynet.showChargePage("x", "s", null),
				() -> Skynet.showChargePage(1f, "d", "x", "s", null)};
		for (Runnable call : calls) {
			try {
				call.run();
				fail();
			} catch (IllegalStateException expected) {
			}
		}
	}

	@Test
	public void initializeSetsUpTheSdk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		init("k-init");
		// Initialization sets DynConfig's update address and turns its debug flag off.
		assertEquals("http://127.0.0.1:8760/plugin/update", DynConfig.REQUEST_URL);
		assertFalse(DynConfig.DEBUG_VERSION);
		// The cache keeps the context it was first made with, which may be an earlier test's.
		Field context = SkynetCache.class.getDeclaredField("context");
		context.setAccessible(true);
		// The preferences are read through the cache's own context from the file "skynet_cache",
		// which holds the consumer key and secret.
		SharedPreferences prefs = ((Context) context.get(SkynetCache.get(app))).getSharedPreferences("skynet_cache", 0);
		assertEquals("k-init", prefs.getString(SkynetCache.KEY_CONSUMER_KEY, null));
		assertEquals("k-init-secret", prefs.getString(SkynetCache.KEY_CONSUMER_SECRET, null));
		// No channel is set in the settings, so the channel comes out as "local". The same key and
		// channel must also reach DsStateAPI, the skynet plugin and the started service's extras.
		assertEquals("local", Skynet.channel_id);
		assertSame(activity, SkynetCache.get(app).getCurrentActivity());
		assertEquals("k-init", DsStateAPI.key);
		assertEquals("local", DsStateAPI.channelId);
		assertEquals("k-init", ((SkynetPlugin) PluginManager.getDefault(null).findPlugin("skynet")).key);
		// getNextStartedService returns the earliest start not yet read, which must be
		// PluginService.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("plugins.PluginService", service.getComponent().getClassName());
		assertEquals("k-init", service.getStringExtra("key_consume_key"));
		assertEquals("local", service.getStringExtra("key_channel_id"));
	}

	/** Shows the stand-in's login prompt through Skynet and taps one of its buttons. */
	private void login(int button, List<Object> got) throws Exception {
		// The prompt appears only after the first settle, and the tapped answer reaches the
		// listener only after the second.
		Skynet.showLoginView(activity, "extra-1", new Skynet.LoginListener() {
			public void onUserLoggedIn(Bundle b) {
				got.add(b);
			}

			public void onLoginCanceled() {
				got.add("canceled");
			}
		});
		settle();
		// The latest dialog is the prompt that settle just built.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	@Test
	public void loginGivesTheUser() throws Exception {
		SkynetSettings settings = new SkynetSettings();
		settings.key = "k-login";
		// The queued initialization waits on this lock, so it can't be done yet.
		synchronized (PluginManager.class) {
			// Holding the lock keeps the queued initialization blocked, yet getSkynetUser already
			// returns null rather than throwing. So initialize marks the SDK as started before its
			// queued work runs.
			Skynet.initialize(activity, settings);
			assertNull(Skynet.getSkynetUser());
		}
		settle();
		List<Object> got = new ArrayList<Object>();
		// Cancel first, then confirm, so got holds "canceled" and then the login bundle, and the
		// asserts below read them by index.
		login(AlertDialog.BUTTON_NEGATIVE, got);
		login(AlertDialog.BUTTON_POSITIVE, got);
		assertEquals("canceled", got.get(0));
		Bundle b = (Bundle) got.get(1);
		// The bundle carries the extra info passed to showLoginView and the package name as
		// game_id, and the user returned afterwards has the same open_id, session_id and game_id.
		assertEquals("extra-1", b.getString("extra_info"));
		assertEquals(activity.getPackageName(), b.getString("game_id"));
		SkynetUser user = Skynet.getSkynetUser();
		assertEquals(b.getString("open_id"), user.openId);
		assertEquals(b.getString("session_id"), user.sessionId);
		assertEquals(b.getString("game_id"), user.gameId);
		assertEquals("extra-1", user.extraInfo);
	}

	@Test
	public void floatViewShowsAndHides() throws Exception {
		init("k-float");
		// Hiding a float view that was never shown must leave nothing attached.
		Skynet.hideFloatView(activity);
		settle();
		assertFalse(floatShown(activity));
		Skynet.showFloatView(activity);
		settle();
		assertTrue(floatShown(activity));
		// Once a user is signed in, a new current activity gets the float view by itself.
		login(AlertDialog.BUTTON_POSITIVE, new ArrayList<Object>());
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		Skynet.setCurrentActivity(next);
		settle();
		// setCurrentActivity updates the cache's current activity, which is read here through the
		// old activity's context.
		assertSame(next, SkynetCache.get(activity).getCurrentActivity());
		assertTrue(floatShown(next));
	}

	@Test
	public void requestOrderMapsStatuses() throws Exception {
		init("k-order");
		List<Object> got = new ArrayList<Object>();
		Skynet.OrderCallback cb = new Skynet.OrderCallback() {
			public void onOrderStatusGot(ArrayList<Skynet.OrderInfo> orders) {
				for (Skynet.OrderInfo o : orders)
					got.add(o.orderId + " " + o.status);
			}

			public void onOrderStatusGotFailed(String message) {
				got.add("failed " + message);
			}
		};
		try {
			// The statuses map as 1 to OK, 2 to WAITING and 0 to FAILED, and each is reported once
			// per order id in the order given.
			for (int status : new int[] {1, 2, 0}) {
				PaymentPlugin.setOrderStatus(status);
				Skynet.requestOrder(cb, "a" + status, "b" + status);
				settle();
			}
		} finally {
			// The reset sits in finally so that a failure in settle cannot leave PaymentPlugin on
			// a non-zero status for later tests.
			PaymentPlugin.setOrderStatus(0);
		}
		// With no order id, the callback gets onOrderStatusGotFailed with "no order id" and no
		// orders.
		Skynet.requestOrder(cb);
		settle();
		assertEquals(List.of("a1 OK", "b1 OK", "a2 WAITING", "b2 WAITING", "a0 FAILED", "b0 FAILED",
				"failed no order id"), got);
	}

	@Test
	public void settingsAndChargePages() throws Exception {
		init("k-charge");
		Skynet.showUserSettingsPage();
		settle();
		// The settings page shows up here only as a toast that begins with "Settings: ".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Settings: "));
		List<String> got = new ArrayList<String>();
		Skynet.ChargeCallback cb = new Skynet.ChargeCallback() {
			public void onOrderCreated(String extraInfo, String serverId, String orderId) {
				got.add(extraInfo + " " + serverId + " " + !orderId.isEmpty());
			}

			public void onChargePageFinished() {
				got.add("finished");
			}
		};
		// Unpaid, only onChargePageFinished fires. Paid, only onOrderCreated fires, with a
		// non-empty order id. So got ends as "finished" followed by "x2 s2 true".
		Skynet.showChargePage("x1", "s1", cb);
		settle();
		ChargePlugin.setPaid(true);
		try {
			Skynet.showChargePage(6f, "60 gems", "x2", "s2", cb);
			settle();
		} finally {
			ChargePlugin.setPaid(false);
		}
		assertEquals(List.of("finished", "x2 s2 true"), got);
	}
}
