/*
 * Stand-in for the billing and sign-in SDK (cn.cmgame.billing.api.GameInterface), which is not
 * rebuilt. Billing always answers unpaid (code 2, which NdPlatformUtil maps to failure) unless a
 * test's own call to setBillingResult sets another answer; sign-in answers "unknown" (code 0, no
 * user) unless a test's own call to setLoginResult does. Prompts are plain dialogs and toasts.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class GameInterface {

	public interface ILoginCallback {
		void onResult(int resultCode, String userId, Object obj);
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	private static int billingResult = 2;
	private static int loginResult = 0;
	private static String loginUser = null;
	private static boolean musicEnabled = true;

	/** For tests only: the code billing answers with. */
	public static void setBillingResult(int resultCode) {
		billingResult = resultCode;
	}

	/** For tests only: the code and user that sign-in answers with. */
	public static void setLoginResult(int resultCode, String userId) {
		loginResult = resultCode;
		loginUser = userId;
	}

	/** For tests only: the player's music setting. */
	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}

	public static void initializeApp(Activity activity, String gameName, String provider,
			String serviceTel, String cpParam, ILoginCallback callback) {
		System.out.println("------------>GameInterface - initializeApp " + cpParam);
		callback.onResult(loginResult, loginUser, cpParam);
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	public static void viewMoreGames(Context context) {
		Toast.makeText(context, "More games", Toast.LENGTH_SHORT).show();
	}

	public static void doScreenShotShare(Context context, Object uri) {
		Toast.makeText(context, "Screenshot shared", Toast.LENGTH_SHORT).show();
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				})
				.show();
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		System.out.println("------------>GameInterface - doBilling " + billingIndex + " " + cpParam);
		callback.onResult(billingResult, billingIndex, cpParam);
	}
}
