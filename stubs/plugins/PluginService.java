/*
 * Stand-in for the plugins' background service (the one a plugin's serviceClass names in
 * plugins.xml). The service it stands in for talks to the plugin maker's servers, which are not
 * rebuilt: this one keeps the app key and channel id it is started with and prints them.
 */
package plugins;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PluginService extends Service {

	public static volatile String consumerKey;
	public static volatile String channelId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			consumerKey = intent.getStringExtra("key_consume_key");
			channelId = intent.getStringExtra("key_channel_id");
			System.out.println("------------>PluginService - started for " + consumerKey + " / " + channelId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
