/*
 * The app's host here: Robolectric builds MainApplication through the manifest (application
 * CmgameApplication), takes it through create, start and resume, and prints the views it shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evsarel.kongfu.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		// visible() attaches the activity's window after resume, so the views in the window are
		// laid out before their sizes are printed.
		MainApplication activity = Robolectric.buildActivity(MainApplication.class)
				.create().start().resume().visible().get();
		// Robolectric holds tasks posted to the main looper until it is idled, so work posted
		// during startup is run here before the view tree is printed.
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A view without an id gets no id part, because getResourceEntryName cannot look up
		// View.NO_ID.
		String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
		// Each view gives one line, such as "  android.widget.TextView id/title 320x48 (hidden)",
		// and the suffix appears only when the view is not VISIBLE.
		System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The tree is walked depth first, and each level down adds two spaces of indent.
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
