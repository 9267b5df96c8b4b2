/*
 * Starts MainApplication under Robolectric and checks its setup: the GL surface view fills the
 * screen, its size reaches MainApplication's statics and Cocos2dxBitmap, and NdPlatformUtil keeps
 * the activity as its current one. Also checks key handling, where back and menu are consumed and
 * passed to handleKeyDown while other keys fall through. printed captures System.out for one run
 * and is shared with NdPlatformUtilTest.
 */
package com.evsarel.kongfu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.payment.commplatform.NdPlatformUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

	@Test
	public void startShowsGameViewAndSetsUpPlatform() throws Exception {
		MainApplication a = Robolectric.buildActivity(MainApplication.class).setup().get();
		// Idling runs what startup posted to the main thread, so the size checks below see a
		// laid-out view.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
		Cocos2dxGLSurfaceView view = a.findViewById(R.id.helloworld_gl_surfaceview);
		assertSame(a.findViewById(R.id.ghost_edit), view.getTextField());
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		assertSame(view, MainApplication.mGLSurfaceView);
		assertEquals(view.getWidth(), MainApplication.screenWidth);
		assertEquals(view.getHeight(), MainApplication.screenHeight);
		assertEquals(view.getWidth(), Cocos2dxBitmap.width);
		assertEquals(view.getHeight(), Cocos2dxBitmap.height);
		Field f = NdPlatformUtil.class.getDeclaredField("CURACTIVITY");
		f.setAccessible(true);
		assertSame(a, f.get(null));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAndMenuGoToGameViewOtherKeysDefault() {
		ActivityController<MainApplication> c = Robolectric.buildActivity(MainApplication.class).setup();
		MainApplication a = c.get();
		String out = printed(() -> {
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
			assertFalse(a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		});
		// 4 and 82 are the Android key codes for BACK and MENU. The trailing newline keeps, for
		// example, "42" from matching. The A key (29) must not reach handleKeyDown and returns
		// false.
		assertTrue(out.contains("handleKeyDown 4\n") && out.contains("handleKeyDown 82\n"));
		assertFalse(out.contains("handleKeyDown 29"));
		assertFalse(a.isFinishing());
		// Pausing and resuming must not finish the activity either.
		c.pause().resume();
		assertFalse(a.isFinishing());
	}

	public static String printed(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush pushes every println into the buffer at once. Restoring the old stream in
		// finally keeps output working for later tests even when r throws.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}
}
