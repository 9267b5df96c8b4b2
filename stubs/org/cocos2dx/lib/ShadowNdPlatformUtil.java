/*
 * Stand-in for the native game's side (libG, libPayment) of NdPlatformUtil's native methods.
 * The native game is not rebuilt: under Robolectric this shadow receives each call, prints it
 * and keeps it in calls, in order.
 */
package org.cocos2dx.lib;

import com.payment.commplatform.NdPlatformUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies in place of NdPlatformUtil's native methods, so each call lands in
 * calls instead of reaching native code.
 */
@Implements(NdPlatformUtil.class)
public class ShadowNdPlatformUtil {

	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void receive(String call) {
		System.out.println("------------>native " + call);
		calls.add(call);
	}

	@Implementation
	protected static void loginCallback(String uid, String sessionId, int result, String extra) {
		receive("loginCallback(" + uid + "," + sessionId + "," + result + "," + extra + ")");
	}

	@Implementation
	protected static void rechargeCallback(int result, String orderId, String billingIndex) {
		receive("rechargeCallback(" + result + "," + orderId + "," + billingIndex + ")");
	}

	@Implementation
	protected static void windowFocusChanged(int type) {
		receive("windowFocusChanged(" + type + ")");
	}
}
