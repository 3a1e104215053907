/*
 * Runs the app start as a device would: the intro first, then MainActivity with the intent the
 * intro launched, saving a snapshot of each screen.
 */
package com.renlador.lanhaicamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start, outside the default test run: mvn test -Dtest=Launch. Robolectric is the device; this
 * does the launcher's and the device's part, and for each screen prints its name and writes a PNG
 * of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Device.prepare();
		final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().windowFocusChanged(true).get();
		show(intro);
		// The intro starts MainActivity only after some time, so the run polls until an activity
		// is queued.
		Device.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(intro).peekNextStartedActivity() != null;
			}
		});
		show(Device.startMain(shadowOf(intro).getNextStartedActivity()).get());
	}

	static void show(Activity activity) throws Exception {
		View window = activity.getWindow().getDecorView();
		// The window has its laid-out size here; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String name = activity.getClass().getSimpleName();
		// The path is relative to the working directory, which under Maven is the project folder,
		// so target/ exists.
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(name + " shown: target/" + name + ".png");
	}
}
