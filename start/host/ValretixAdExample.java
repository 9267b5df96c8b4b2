/*
 * An example caller of ValretixAd: from an activity it initializes the SDK, makes each of its
 * calls and prints what each gives. ValretixAd answers on the main thread, whose messages this
 * runs while it waits for an answer.
 * Run: mvn -q test -Dtest=ValretixAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.valretix.android.ValretixAd;
import com.valretix.android.ValretixAdInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValretixAdExample {

	/**
	 * Listener appends every answer here in arrival order, and the list is never cleared. As a
	 * result, waitFor also matches answers left by earlier calls.
	 */
	private final List<String> answers = new ArrayList<String>();

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One Listener implements every callback interface, so the same object is passed to every
		// call.
		Listener listener = new Listener();
		ValretixAd.initialize(activity, "example-app-key", listener);
		// No other call is made until the initialize answer has come.
		waitFor("onInitializeFinish");

		ValretixAd.setCurrentActivity(activity);
		ValretixAd.activatePromotionAd(activity, "splash", listener);
		// This is the same call as the one above, but with the full-screen type given explicitly.
		ValretixAd.activatePromotionAd(activity, ValretixAd.TYPE_PROMOTION_FULL_SCREEN, "interstitial", listener);
		print("generateBannerView(TYPE_BANNER_DEFAULT)",
				ValretixAd.generateBannerView(activity, ValretixAd.TYPE_BANNER_DEFAULT, listener));
		// This is the width and height overload, as opposed to the preset banner type used above.
		print("generateBannerView(320, 50)", ValretixAd.generateBannerView(activity, 320, 50, listener));
		ValretixAd.showListAdView(activity, listener);
		// Type 1 and bid "splash" match the cache lookups below, so those lookups ask for what
		// these loads were for.
		ValretixAd.preloadPromotionAd(activity, 1, "splash", listener);
		ValretixAd.refreshPromotionAd(activity, 1, "splash", listener);
		ValretixAd.refreshPromotionAd(activity, "interstitial", listener);
		ValretixAd.preloadListAd(activity, listener);
		// This prefix matches both "onAdListLoadSuccess …" and "onAdListLoadFailed", so the wait
		// ends on either outcome.
		waitFor("onAdListLoad");

		print("isCachedAdReady(1, splash)", ValretixAd.isCachedAdReady(1, "splash"));
		ValretixAdInfo info = ValretixAd.getCachedAd(1, "splash");
		// getCachedAd may give null, and null is printed as is rather than dereferenced.
		print("getCachedAd(1, splash)", info == null ? null : info.getProductId());
		if (info != null) {
			info.onClick();
			Bitmap icon = info.getIcon();
			// A missing icon prints as null; otherwise it prints its size, such as "48x48".
			print("getIcon()", icon == null ? null : icon.getWidth() + "x" + icon.getHeight());
		}

		ValretixAd.trackPayment(6f);
		print("getRecord()", ValretixAd.getRecord());
		ValretixAd.analysisAdImpression("splash");
		ValretixAd.analysisListAdImpression();
		ValretixAd.analysisStartApp(activity, "1.0");
		ValretixAd.analysisRegist(activity, "1.0");
		ValretixAd.setShowAdTimeout(5000);
		ValretixAd.cancelAllPreemptive();
		ValretixAd.cancelTopPreemptive();
		ValretixAd.pushAd("banner");
		ValretixAd.retrieveConfig(listener);
		// This prefix also matches "onConfigRetrieveFailed", so a failure ends the wait as well.
		waitFor("onConfigRetrieve");
	}

	private static void print(String call, Object value) {
		System.out.println(call + " -> " + value);
	}

	private void answer(String answer) {
		System.out.println("  " + answer);
		answers.add(answer);
	}

	/** Runs the main thread's messages until an answer starting so has come. */
	private void waitFor(String prefix) throws InterruptedException {
		// There are at most 3000 rounds with a 10 ms sleep each, so the wait gives up after
		// roughly 30 s plus the time spent idling.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Callbacks run inside idle() on this same thread, so the list does not change while
			// it is being iterated.
			for (String answer : answers) {
				if (answer.startsWith(prefix)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		// The wait throws instead of returning, so an answer that never arrives fails the example.
		throw new AssertionError("no " + prefix);
	}

	/**
	 * Listener is an inner class so that each callback can call the outer instance's answer() and
	 * fill its list.
	 */
	private class Listener implements ValretixAd.InitializeListener, ValretixAd.PromotionAdEventListener,
			ValretixAd.BannerAdEventListener, ValretixAd.AdListEventListener, ValretixAd.LoadAdCallback,
			ValretixAd.LoadAdListCallback, ValretixAd.RetrieveConfigListener {

		@Override public void onInitializeFinish() { answer("onInitializeFinish"); }
		@Override public void onAdReady() { answer("onAdReady"); }
		@Override public void onAdPresent() { answer("onAdPresent"); }
		@Override public void onAdDismiss() { answer("onAdDismiss"); }
		@Override public void onAdFailed() { answer("onAdFailed"); }
		@Override public void onAdActionCallback(String operation) { answer("onAdActionCallback " + operation); }
		/**
		 * Only the product id of the loaded ad is recorded.
		 */
		@Override public void onAdLoadSuccess(ValretixAdInfo info) { answer("onAdLoadSuccess " + info.getProductId()); }
		@Override public void onAdLoadFailed() { answer("onAdLoadFailed"); }
		@Override public void onAdListLoadFailed() { answer("onAdListLoadFailed"); }
		@Override public void onConfigRetrieve(String config) { answer("onConfigRetrieve " + config); }
		@Override public void onConfigRetrieveFailed() { answer("onConfigRetrieveFailed"); }

		@Override
		public void onAdListLoadSuccess(ArrayList<ValretixAdInfo> list) {
			// The answer lists the product ids in the order given; for example, ads p1 and p2 give
			// "onAdListLoadSuccess [p1, p2]".
			List<String> ids = new ArrayList<String>();
			for (ValretixAdInfo info : list) {
				ids.add(info.getProductId());
			}
			answer("onAdListLoadSuccess " + ids);
		}
	}
}
