/*
 * Stand-in for the ad plugin, whose ad service is not rebuilt.
 */
package plugins;

import android.app.Activity;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.interfaces.AdPluginInterface;

public class AdPlugin extends Plugin implements AdPluginInterface {

	public volatile String appKey;

	public void initialize(Activity activity, String appKey) {
		this.appKey = appKey;
		System.out.println("------------>ad plugin - initialize " + appKey);
	}
}
