/*
 * Calls NdPlatformUtil's static entry points while MainApplication runs, and checks what reaches
 * the native side, which ShadowNdPlatformUtil records as strings in calls. It also checks dialogs,
 * toasts, started intents, process kills and SMS service use. GameInterface's static setters
 * choose the billing and login results, so setUp resets them and both volumes before every test.
 * expect compares and then clears the recorded calls, so each expect sees only the calls made
 * since the previous one.
 */
package com.payment.commplatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.telephony.SmsManager;
import android.view.View;

import cn.cmgame.billing.api.GameInterface;

import com.evsarel.kongfu.MainApplication;
import com.android.internal.telephony.ISms;
import com.evsarel.kongfu.MainApplicationTest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ShadowNdPlatformUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NdPlatformUtilTest {

	private MainApplication activity;

	@Before
	public void setUp() {
		ShadowNdPlatformUtil.calls.clear();
		GameInterface.setBillingResult(2);
		GameInterface.setLoginResult(0, null);
		GameInterface.setMusicEnabled(true);
		Cocos2dxActivity.setBackgroundMusicVolume(1F);
		Cocos2dxActivity.setEffectsVolume(1F);
		activity = Robolectric.buildActivity(MainApplication.class).setup().get();
		idle();
	}

	private static void idle() {
		// Dialogs, button handlers and callbacks run through the main looper, so tests idle after
		// a call before checking it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void expect(String... calls) {
		assertEquals(Arrays.asList(calls), ShadowNdPlatformUtil.calls);
		ShadowNdPlatformUtil.calls.clear();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void initSDKExOfflineOffersOnlyExit() {
		// With a network, initSDKEx shows no dialog. With no active network, it shows one where
		// only the negative button is visible, and that button kills the process.
		NdPlatformUtil.initSDKEx(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A null active network is how this test models being offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NdPlatformUtil.initSDKEx(true);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void openUrlInitsSdkOrViewsUrl() {
		GameInterface.setMusicEnabled(false);
		GameInterface.setLoginResult(1, "uid");
		// Parameter 100 starts the SDK. With music disabled, both volumes drop to 0 at once and
		// nothing native is called yet. After idling, login result 1 with "uid" reaches
		// loginCallback as "uid,,0,YDLOGIN".
		String out = MainApplicationTest.printed(() -> {
			NdPlatformUtil.openUrl("param", 100);
			assertEquals(0F, Cocos2dxActivity.backgroundMusicVolume, 0F);
			assertEquals(0F, Cocos2dxActivity.effectsVolume, 0F);
			expect();
			idle();
		});
		assertTrue(out.contains("initializeApp param\n"));
		expect("loginCallback(uid,,0,YDLOGIN)");
		// With parameter 1, the string is opened as an ACTION_VIEW intent on that URI.
		NdPlatformUtil.openUrl("http://example.com/a", 1);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("http://example.com/a"), i.getData());
	}

	@Test
	public void loginAndLogout() {
		// login answers at once with empty fields and code 0.
		NdPlatformUtil.login();
		expect("loginCallback(,,0,)");
		NdPlatformUtil.logout();
		idle();
		// The negative button keeps the process and reports focus 200. The positive button reports
		// 100 and kills it.
		click(AlertDialog.BUTTON_NEGATIVE);
		expect("windowFocusChanged(200)");
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		NdPlatformUtil.logout();
		idle();
		click(AlertDialog.BUTTON_POSITIVE);
		expect("windowFocusChanged(100)");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void payForProduceBillsPriceWithOrder() {
		String out = MainApplicationTest.printed(() -> {
			// The price "6" reaches doBilling together with the order id, and billing result 2
			// from setUp becomes rechargeCallback code 1.
			NdPlatformUtil.payForProduce("order", "subject", "body", "6", "1");
			idle();
		});
		assertTrue(out.contains("doBilling 6 order\n"));
		expect("rechargeCallback(1,order,6)");
	}

	@Test
	public void shareMoreGamesFocusAndSms() {
		// These arguments share a screenshot, and enterPlatform shows a "More games" toast.
		// Neither call reaches the native side, so the next expect sees only the focus call.
		NdPlatformUtil.payForCoin("yidong", "fenxiang");
		idle();
		assertEquals("Screenshot shared", ShadowToast.getTextOfLatestToast());
		NdPlatformUtil.enterPlatform();
		idle();
		assertEquals("More games", ShadowToast.getTextOfLatestToast());
		NdPlatformUtil.handleWindowFocusChanged(7);
		expect("windowFocusChanged(7)");
		List<String> used = new ArrayList<>();
		Binder b = new Binder();
		// The proxy records every ISms method called and returns 1, false or null according to the
		// return type. asBinder returns the binder it is attached to.
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (p, m, a) -> {
			used.add(m.getName());
			return m.getName().equals("asBinder") ? b : m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null;
		});
		b.attachInterface(service, "com.android.internal.telephony.ISms");
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
		// 69 characters call no ISms method at all. 70 look up the preferred subscription but
		// still call no send method, and SmsManager records no message.
		String text = new String(new char[69]).replace('\0', 'x');
		NdPlatformUtil.sendSMS("10086", text);
		assertEquals(List.of(), used);
		NdPlatformUtil.sendSMS("10086", text + "x");
		assertTrue(used.contains("getPreferredSmsSubscription"));
		assertTrue(used.stream().noneMatch(n -> n.startsWith("send")));
		SmsManager sms = SmsManager.getDefault();
		assertNull(shadowOf(sms).getLastSentTextMessageParams());
		assertNull(shadowOf(sms).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void billingCodesMapToNative() {
		// Billing results map 1 to 0, 2 to 1, 3 to 2, 0 to 3 and any other value (9) to 4. A null
		// price becomes an empty last field.
		String[][] cases = {{"1", "5", "0,o,5"}, {"2", "5", "1,o,5"}, {"3", "5", "2,o,5"}, {"0", "5", "3,o,5"},
				{"9", "5", "4,o,5"}, {"2", null, "1,o,"}};
		for (String[] c : cases) {
			GameInterface.setBillingResult(Integer.parseInt(c[0]));
			NdPlatformUtil.payForProduce("o", "s", "b", c[1], "1");
			idle();
			expect("rechargeCallback(" + c[2] + ")");
		}
	}

	@Test
	public void loginCodesMapToNative() {
		// Login results 1 and 2 map to 0, 11 and 22 map to 1, and any other value (7) maps to 2. A
		// null or empty uid gives an empty first field.
		Object[][] cases = {{1, "u", "u,,0"}, {2, "u", "u,,0"}, {11, "u", "u,,1"}, {22, "u", "u,,1"},
				{7, "u", "u,,2"}, {1, null, ",,0"}, {1, "", ",,0"}};
		for (Object[] c : cases) {
			GameInterface.setLoginResult((Integer) c[0], (String) c[1]);
			NdPlatformUtil.openUrl("p", 100);
			idle();
			expect("loginCallback(" + c[2] + ",YDLOGIN)");
		}
	}
}
