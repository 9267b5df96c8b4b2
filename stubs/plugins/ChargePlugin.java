/*
 * Stand-in for the charge plugin, whose billing service is not rebuilt. It shows the loading
 * dialog while it works and answers unpaid (ERROR) unless a test's own call to setPaid(true)
 * makes it create an order for the call's extra info and server.
 */
package plugins;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.s1.lib.internal.SkynetCache;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.ChargeFrameInterface;

import java.util.UUID;

public class ChargePlugin extends Plugin implements ChargeFrameInterface {

	private static volatile boolean paid = false;

	/** For tests only: whether a charge is paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	public void showChargeView(String extraInfo, String serverId, PluginResultHandler handler) {
		charge(extraInfo, serverId, handler);
	}

	@Override
	public void showChargeView(float price, String desc, String extraInfo, String serverId, PluginResultHandler handler) {
		charge(extraInfo, serverId, handler);
	}

	private void charge(String extraInfo, String serverId, PluginResultHandler handler) {
		Activity activity = SkynetCache.get(mAppContext).getCurrentActivity();
		if (activity != null) {
			showLoadingDialog(activity);
		}
		PluginResult result;
		if (paid) {
			JsonObject order = new JsonObject();
			order.addProperty("extra_info", extraInfo);
			order.addProperty("server_id", serverId);
			order.addProperty("order_id", UUID.randomUUID().toString());
			result = new PluginResult(PluginResult.Status.OK, order.toString());
		} else {
			result = new PluginResult(PluginResult.Status.ERROR, "unpaid");
		}
		dismissLoadingDialogs();
		showToast(result.getStatus() == PluginResult.Status.OK ? "Order created" : "Not paid");
		handler.onHandlePluginResult(result);
	}
}
