/*
 * Stand-in for the payment plugin, whose billing service is not rebuilt. Every order it is asked
 * about answers unpaid (status 0) unless a test's own call to setOrderStatus sets another status;
 * a request without order ids answers ERROR.
 */
package plugins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.PaymentFrameworkInterface;

public class PaymentPlugin extends Plugin implements PaymentFrameworkInterface {

	private static volatile int orderStatus = 0;

	/** For tests only: the status every order answers with. */
	public static void setOrderStatus(int status) {
		orderStatus = status;
	}

	@Override
	public void requestOrder(PluginResultHandler handler, String... orderIds) {
		if (orderIds == null || orderIds.length == 0) {
			handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, "no order id"));
			return;
		}
		JsonArray orders = new JsonArray();
		for (String id : orderIds) {
			JsonObject order = new JsonObject();
			order.addProperty("order_id", id);
			order.addProperty("status", orderStatus);
			orders.add(order);
		}
		JsonObject message = new JsonObject();
		message.add("result", orders);
		handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, message.toString()));
	}
}
