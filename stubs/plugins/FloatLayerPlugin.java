/*
 * Stand-in for the float_layer plugin: its floating button is a plain labelled view added over
 * the activity's content, and removed again on hide.
 */
package plugins;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.interfaces.FloatLayerInterface;

public class FloatLayerPlugin extends Plugin implements FloatLayerInterface {

	public static final String TAG_FLOAT_VIEW = "s1_float_view";

	private final Handler main = new Handler(Looper.getMainLooper());

	@Override
	public void showFloatView(final Activity activity, boolean ignore) {
		main.post(new Runnable() {

			@Override
			public void run() {
				if (activity.getWindow().getDecorView().findViewWithTag(TAG_FLOAT_VIEW) != null) {
					return;
				}
				TextView view = new TextView(activity);
				view.setTag(TAG_FLOAT_VIEW);
				view.setText("S1");
				view.setTextColor(Color.WHITE);
				view.setBackgroundColor(Color.rgb(0x1e, 0x6f, 0xd9));
				view.setPadding(16, 16, 16, 16);
				activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
			}
		});
	}

	@Override
	public void hideFloatView(final Activity activity) {
		main.post(new Runnable() {

			@Override
			public void run() {
				View view = activity.getWindow().getDecorView().findViewWithTag(TAG_FLOAT_VIEW);
				if (view != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
			}
		});
	}
}
