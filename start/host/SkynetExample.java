/*
 * A short Skynet example: an activity initializes Skynet with its key and secret, then signs in,
 * shows and hides the float view, asks about orders and opens the settings and charge pages,
 * printing what each call gives. Skynet works on its own thread and answers later, so the host
 * runs the main looper until each answer is in.
 * Run: mvn -q test -Dtest=SkynetExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.dornero.android.Skynet;
import com.dornero.android.SkynetSettings;
import com.dornero.android.SkynetUser;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import plugins.FloatLayerPlugin;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkynetExample {

	@Test
	public void example() throws Exception {
		// setup() takes the plain activity through its whole start sequence, so Skynet gets an
		// activity that has been resumed and is visible.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		SkynetSettings settings = new SkynetSettings();
		settings.key = "example-key";
		settings.secret = "example-secret";
		Skynet.initialize(activity, settings);

		// Both callbacks count this latch down, so the wait below ends whether the player logs in
		// or cancels.
		final CountDownLatch login = new CountDownLatch(1);
		Skynet.showLoginView(activity, "example-extra", new Skynet.LoginListener() {
			@Override
			public void onUserLoggedIn(Bundle userInfo) {
				System.out.println("showLoginView: logged in " + userInfo);
				login.countDown();
			}

			@Override
			public void onLoginCanceled() {
				System.out.println("showLoginView: canceled");
				login.countDown();
			}
		});
		// The stand-in's login view is a prompt the player answers; here the host taps "Log in".
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// This relies on the wait above; if no dialog appeared within its time limit,
		// getLatestAlertDialog() is still null here and the call throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The result of waitFor is ignored, so if no login callback arrives in time, the example
		// goes on regardless.
		waitFor(() -> login.getCount() == 0);

		// The user is read only after the login wait, so any fields it has are printed after login
		// has answered or timed out.
		SkynetUser user = Skynet.getSkynetUser();
		System.out.println("getSkynetUser: open_id " + user.openId + ", session_id " + user.sessionId
				+ ", game_id " + user.gameId + ", extra_info " + user.extraInfo);

		Skynet.showFloatView(activity);
		// The printed boolean is what waitFor returns: true once a view with the float tag is
		// found under the decor view, and false after the time limit.
		System.out.println("showFloatView: float view shown " + waitFor(() -> floatShown(activity)));
		Skynet.hideFloatView(activity);
		// The condition is negated, so true here means the tagged view has left the window.
		System.out.println("hideFloatView: float view gone " + waitFor(() -> !floatShown(activity)));

		final CountDownLatch order = new CountDownLatch(1);
		// Both order ids are asked about in one call, and one callback answers for all of them;
		// either outcome releases the latch.
		Skynet.requestOrder(new Skynet.OrderCallback() {
			@Override
			public void onOrderStatusGot(ArrayList<Skynet.OrderInfo> orders) {
				for (Skynet.OrderInfo o : orders) {
					System.out.println("requestOrder: " + o.orderId + " " + o.status);
				}
				order.countDown();
			}

			@Override
			public void onOrderStatusGotFailed(String message) {
				System.out.println("requestOrder: failed " + message);
				order.countDown();
			}
		}, "order-1", "order-2");
		waitFor(() -> order.getCount() == 0);

		// The count is taken before the call, so the wait below looks for a toast shown after it,
		// not an earlier one.
		int toasts = ShadowToast.shownToastCount();
		Skynet.showUserSettingsPage();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		System.out.println("showUserSettingsPage: shows \"" + ShadowToast.getTextOfLatestToast() + "\"");

		// The count is two because two charge pages are opened; each callback event from either
		// page takes one off.
		CountDownLatch charged = new CountDownLatch(2);
		Skynet.showChargePage("example-extra", "server-1", printing("showChargePage", charged));
		Skynet.showChargePage(6f, "60 gems", "example-extra", "server-1", printing("showChargePage with price", charged));
		waitFor(() -> charged.getCount() == 0);
	}

	/**
	 * This makes a callback that tags each print with the name of the call and counts done down on
	 * either event.
	 */
	private static Skynet.ChargeCallback printing(final String call, final CountDownLatch done) {
		return new Skynet.ChargeCallback() {
			@Override
			public void onOrderCreated(String extraInfo, String serverId, String orderId) {
				System.out.println(call + ": order " + orderId + " created for " + extraInfo + " on " + serverId);
				done.countDown();
			}

			@Override
			public void onChargePageFinished() {
				System.out.println(call + ": page finished");
				done.countDown();
			}
		};
	}

	private static boolean floatShown(Activity activity) {
		// The float view is found by its tag anywhere under the decor view, so it need not be a
		// direct child.
		return activity.getWindow().getDecorView().findViewWithTag(FloatLayerPlugin.TAG_FLOAT_VIEW) != null;
	}

	/** Runs the main looper until done holds, for at most 20 s; says whether it holds. */
	private static boolean waitFor(BooleanSupplier done) {
		// The condition is checked before each round, so one that already holds returns at once
		// without idling or sleeping.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			// idle runs whatever has been posted to the main looper so far, and the sleep gives
			// other threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the check below still reports whether the
				// condition holds.
				break;
			}
		}
		// The condition is checked again after the loop, so the result reflects the state after
		// the last idle.
		return done.getAsBoolean();
	}
}
