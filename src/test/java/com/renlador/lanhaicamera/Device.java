/*
 * Static helpers shared by the tests: prepare resets the shared camera and storage state,
 * startMain brings MainActivity up to a running preview, waitFor and idle advance the main looper,
 * and picture and jpeg make images whose red quarter shows how they were turned.
 */
package com.renlador.lanhaicamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.renlador.lanhaicamera.ui.CameraView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.concurrent.Callable;

/**
 * The device's part for the tests and the start: a back and a front camera, mounted external
 * storage, window focus, a created preview surface, and time for the app's threads.
 */
public class Device {
	public static void prepare() {
		// Robolectric keeps each camera's parameters for the whole run; an unused id has the defaults.
		String defaults = Camera.open(9).getParameters().flatten();
		// The default parameters, flattened from id 9, are restored onto ids 0 and 1, undoing any
		// sizes or lists an earlier test set.
		for (int id = 0; id < 2; id++) {
			Camera.open(id).getParameters().unflatten(defaults);
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			// Id 0 faces back and id 1 faces front; the tests rely on these ids.
			ShadowCamera.addCameraInfo(id, info);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears the maskKey entry in ShareData so no test inherits an earlier choice.
		ShareData.getShareData().setData("maskKey", null);
	}

	/**
	 * Starts MainActivity as the intro does, focused, with its preview surface created.
	 */
	public static ActivityController<MainActivity> startMain(Intent intent) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup()
				.windowFocusChanged(true);
		CameraView cameraView = (CameraView) main.get().findViewById(R.id.cameraView);
		ShadowSurfaceView surface = Shadow.extract(cameraView);
		// Each callback the camera view registered is told the surface now exists, as a device
		// would report on first layout; idle then runs what that posted.
		for (SurfaceHolder.Callback callback : surface.getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(cameraView.getHolder());
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's threads and the main looper run until done is true, for at most 20 s.
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 2000 tries of 10 ms each bound the wait at about 20 s, and the looper is idled between
		// tries.
		for (int i = 0; i < 2000 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		// A last check after the loop decides between success and timeout.
		if (!done.call())
			throw new AssertionError("timed out");
	}

	/**
	 * A picture of the given size, blue with a red top-left quarter.
	 */
	public static Bitmap picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The red rectangle spans 0 to width / 2 and 0 to height / 2; for 800 by 600 that is x 0
		// to 400, y 0 to 300.
		new Canvas(bitmap).drawRect(0, 0, width / 2, height / 2, red);
		return bitmap;
	}

	public static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		picture(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/**
	 * True when run ends the process: System.exit is refused meanwhile, so the test goes on.
	 */
	public static boolean exits(Runnable run) {
		// Every other permission is allowed, so only exiting is blocked.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			run.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			// The manager is removed in every case, so later code may exit normally.
			System.setSecurityManager(null);
		}
	}
}
