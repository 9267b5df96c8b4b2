/*
 * Stand-in for the skynet plugin, whose sign-in service is not rebuilt. Its initialize keeps the
 * app key it is given and answers with it.
 */
package plugins;

import android.app.Activity;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

public class SkynetPlugin extends Plugin {

	public volatile String key;

	public void initialize(Activity activity, String key, String secret, PluginResultHandler handler) {
		this.key = key;
		System.out.println("------------>skynet plugin - initialize " + key);
		if (handler != null) {
			handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, key));
		}
	}
}
