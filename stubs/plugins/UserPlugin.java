/*
 * Stand-in for the user (sign-in) plugin, whose service is not rebuilt. Its login view is a
 * plain prompt: "Log in" signs in a guest with new ids, "Cancel" answers a plain string. The
 * user it holds is the one signed in last.
 */
package plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.UserInterface;

import java.util.UUID;

public class UserPlugin extends Plugin implements UserInterface {

	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile JsonObject user;

	@Override
	public PluginResult getSkynetUser() {
		JsonObject u = user;
		if (u == null) {
			return new PluginResult(PluginResult.Status.ERROR, "not logged in");
		}
		return new PluginResult(PluginResult.Status.OK, u.toString());
	}

	@Override
	public boolean isAuthorized() {
		return user != null;
	}

	@Override
	public void showLoginView(final Activity activity, final String extraInfo, final PluginResultHandler handler) {
		showLoadingDialog(activity);
		main.post(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialogs();
				new AlertDialog.Builder(activity)
						.setMessage("Log in as a guest?")
						.setPositiveButton("Log in", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								JsonObject u = new JsonObject();
								u.addProperty("open_id", UUID.randomUUID().toString());
								u.addProperty("session_id", UUID.randomUUID().toString());
								u.addProperty("game_id", activity.getPackageName());
								u.addProperty("extra_info", extraInfo == null ? "" : extraInfo);
								user = u;
								showToast("Logged in");
								handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, u.toString()));
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showToast("Login canceled");
								handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, "cancel"));
							}
						})
						.show();
			}
		});
	}

	@Override
	public void showSettingsPage() {
		JsonObject u = user;
		showToast(u == null ? "Settings: not logged in" : "Settings: " + u.get("open_id").getAsString());
	}
}
