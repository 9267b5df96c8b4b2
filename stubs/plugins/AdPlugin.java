/*
 * Stand-in for the ad plugin, whose ad service is not rebuilt. It answers from each call's input:
 * an ad's info is made from the type and bid it is asked for (an empty bid finds no ad) and kept
 * as cached; a shown ad goes ready, present, closed, dismissed; a banner is a plain labelled view.
 * Calls that only report something are printed and kept in events, in order.
 */
package plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.AdPluginInterface;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdPlugin extends Plugin implements AdPluginInterface {

	public volatile String appKey;

	public final List<String> events = new CopyOnWriteArrayList<String>();

	/** Each loaded ad's info as JSON, by product id. */
	private final Map<String, String> cache = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private float addupAmount;

	public void initialize(Activity activity, String appKey) {
		this.appKey = appKey;
		System.out.println("------------>ad plugin - initialize " + appKey);
	}

	public void activatePromotionAd(Activity activity, String bid, PluginResultHandler handler) {
		if (TextUtils.isEmpty(bid)) {
			answer(handler, PluginResult.Status.ERROR, "onAdFailed");
			return;
		}
		for (String event : new String[] {"onAdReady", "onAdPresent", "onAdActionCallback:close", "onAdDismiss"}) {
			answer(handler, PluginResult.Status.OK, event);
		}
	}

	public void activatePromotionAd(Activity activity, int fullType, String bid, PluginResultHandler handler) {
		activatePromotionAd(activity, bid, handler);
	}

	public View generateBannerView(Activity activity, int type, PluginResultHandler handler) {
		return banner(activity, type >= 0 && type <= 3, "banner " + type, handler);
	}

	public View generateBannerView(Activity activity, int width, int height, PluginResultHandler handler) {
		View view = banner(activity, width > 0 && height > 0, "banner " + width + "x" + height, handler);
		if (view != null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		}
		return view;
	}

	/** Ready at once; a click on it is the user's action. */
	private View banner(Activity activity, boolean known, String label, final PluginResultHandler handler) {
		if (!known) {
			answer(handler, PluginResult.Status.ERROR, "onAdFailed");
			return null;
		}
		TextView view = new TextView(activity);
		view.setText(label);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answer(handler, PluginResult.Status.OK, "onAdActionCallback:click");
			}
		});
		answer(handler, PluginResult.Status.OK, "onAdReady");
		return view;
	}

	/** No list is shown, so it is dismissed at once. */
	public void showListAdView(Activity activity, PluginResultHandler handler) {
		answer(handler, PluginResult.Status.OK, "onAdDismiss");
	}

	public void setCurrentActivity(Activity activity) {
		record("setCurrentActivity " + activity);
	}

	public void preloadPromotionAd(Activity activity, int type, String bid, PluginResultHandler handler) {
		load(type + "/" + bid, bid, handler);
	}

	public void refreshPromotionAd(Activity activity, int type, String bid, PluginResultHandler handler) {
		load(type + "/" + bid, bid, handler);
	}

	public void refreshPromotionAd(Activity activity, String bid, PluginResultHandler handler) {
		load(bid, bid, handler);
	}

	private void load(String productId, String bid, PluginResultHandler handler) {
		if (TextUtils.isEmpty(bid)) {
			answer(handler, PluginResult.Status.ERROR, "no ad for bid " + bid);
			return;
		}
		JsonObject info = new JsonObject();
		info.addProperty("productId", productId);
		info.addProperty("iconUrl", productId + ".png");
		cache.put(productId, info.toString());
		answer(handler, PluginResult.Status.OK, info.toString());
	}

	/** The ads loaded so far; none, or no activity to show them in, is an error. */
	public void preloadAdList(Activity activity, PluginResultHandler handler) {
		String list;
		synchronized (cache) {
			list = "[" + TextUtils.join(",", cache.values()) + "]";
		}
		if (activity == null || cache.isEmpty()) {
			answer(handler, PluginResult.Status.ERROR, "no ads");
		} else {
			answer(handler, PluginResult.Status.OK, list);
		}
	}

	public boolean isCachedProductReady(int type, String bid) {
		return cache.containsKey(type + "/" + bid);
	}

	public String getCachedProduct(int type, String bid) {
		return cache.get(type + "/" + bid);
	}

	public void onProductClick(String productId) {
		record("click " + productId);
	}

	/** A plain grey square, whatever the url. */
	public Bitmap getIconBitmap(String url) {
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.GRAY);
		return icon;
	}

	public synchronized void trackPayment(float price) {
		addupAmount += price;
		record("payment " + price);
	}

	public synchronized Float getAddupAmount() {
		return addupAmount;
	}

	public void analysisAdImpression(String event) {
		record("impression " + event);
	}

	public void analysisListAdImpression() {
		record("list impression");
	}

	public void setTimeout(long millisecond) {
		record("timeout " + millisecond);
	}

	public void cancelAllPreemptive() {
		record("cancel all");
	}

	public void cancelTopPreemptive() {
		record("cancel top");
	}

	/** Status 0 with the app key as the config's name; without an app key there is none (1). */
	public void retrieveGameConfig(PluginResultHandler handler) {
		JsonObject config = new JsonObject();
		config.addProperty("status", TextUtils.isEmpty(appKey) ? 1 : 0);
		config.addProperty("retrieveName", appKey);
		answer(handler, PluginResult.Status.OK, config.toString());
	}

	public void push(String mediaAdType) {
		record("push " + mediaAdType);
	}

	private void answer(PluginResultHandler handler, PluginResult.Status status, String message) {
		System.out.println("------------>ad plugin - " + status + " " + message);
		handler.onHandlePluginResult(new PluginResult(status, message));
	}

	private void record(String event) {
		System.out.println("------------>ad plugin - " + event);
		events.add(event);
	}
}
