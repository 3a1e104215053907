/*
 * Robolectric tests that run IntroActivity, MainActivity and ScreenTurn on the simulated device
 * that Device.prepare resets before each test, with DeviceCamera producing each capture. A test
 * sets camera parameters and stored settings first, then starts MainActivity through
 * Device.startMain so the preview opens with them, and then acts through clicks, touches, sensor
 * events or activity results. Saved pictures are checked by their size and by where the drawn red
 * quarter lands, which shows the rotation and mirroring applied.
 */
package com.renlador.lanhaicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renlador.lanhaicamera.mask.MaskTable;
import com.renlador.lanhaicamera.picture.PictureActivity;
import com.renlador.lanhaicamera.ui.CameraView;

import file.SharedEdit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import sensor.ScreenTurn;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	private Context mApp;

	@Before
	public void setUp() {
		// The application context serves strings and a SharedEdit over the same preferences the
		// app reads.
		mApp = RuntimeEnvironment.getApplication();
		// Shadow cameras keep their parameters for the whole run, so they are reset here before
		// each test changes them.
		Device.prepare();
	}

	@Test
	public void introImportsTheMasksOnceAndOpensMain() throws Exception {
		final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().windowFocusChanged(true).get();
		// A second focus event must not import again: the mask table still holds 15 rows
		// afterwards.
		intro.onWindowFocusChanged(true);
		assertEquals(15, new MaskTable(Path.getDbPath()).queryCount());
		// Main is not started within a single idle, so the test polls for up to 20 s.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(intro).peekNextStartedActivity() != null;
			}
		});
		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void previewOpensTheBackCameraWithTheStoredSettings() {
		// Parameters fetched through Camera.open(0) are the ones the app's camera sees, so the
		// supported ISO and white balance lists are set before MainActivity starts.
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("iso-values", "100,200");
		params.set("whitebalance-values", "auto,daylight");
		SharedEdit stored = new SharedEdit(mApp);
		stored.setValue("isoBack", "200");
		stored.setValue("whiteBalanceBack", "daylight");
		stored.setValue("flashBack", "off");
		MainActivity main = Device.startMain(null).get();
		Camera camera = cameraView(main).getCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals("200", camera.getParameters().get("iso"));
		assertEquals("daylight", camera.getParameters().getWhiteBalance());
		assertEquals("off", camera.getParameters().getFlashMode());
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(800, camera.getParameters().getPictureSize().width);
		// The orientation the app set on the camera is read back from its shadow.
		assertEquals(90, ((ShadowCamera) Shadow.extract(camera)).getDisplayOrientation());
		assertEquals(R.drawable.flash_off, icon(main, R.id.flashButton));
		assertEquals(View.VISIBLE, main.findViewById(R.id.turnButton).getVisibility());
	}

	@Test
	public void previewHidesFlashAndSwitchThatTheCameraLacks() {
		// Drops both cameras Device.prepare registered, so only a back camera is known and the
		// switch has nothing to switch to.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Without the supported flash modes the flash button is hidden.
		Camera.open(0).getParameters().remove("flash-mode-values");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = Device.startMain(null).get();
		assertEquals(View.GONE, main.findViewById(R.id.flashButton).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.turnButton).getVisibility());
		assertEquals(mApp.getString(R.string.main_NoSdCard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takenPictureIsSavedTurnedAndOpened() {
		MainActivity main = Device.startMain(null).get();
		// Clicking take makes DeviceCamera deliver an 800 by 600 JPEG with a red top-left quarter.
		main.findViewById(R.id.takeButton).performClick();
		// Saved as 600 by 800, the red quarter covers x 300 to 600 and y 0 to 400, which holds the
		// point 450, 200.
		File saved = savedPicture(main, 600, 800);
		// Held upright, the back camera's picture turns 90 degrees: its red top-left goes top right.
		assertRed(BitmapFactory.decodeFile(saved.getPath()), 450, 200);
	}

	@Test
	public void switchOpensTheFrontCameraWhosePictureIsMirrored() {
		// Its large picture is decoded downscaled from a cache file.
		Camera.open(1).getParameters().set("picture-size-values", "1600x1200");
		MainActivity main = Device.startMain(null).get();
		// The switch button reopens the preview on id 1, the front camera in Device.prepare.
		main.findViewById(R.id.turnButton).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The 1600 by 1200 capture, the only size offered, is saved at 600 by 800: halved to 800
		// by 600, its red quarter at x 0 to 400, y 0 to 300 turns to x 0 to 300, y 400 to 800, and
		// mirroring moves it to x 300 to 600, which holds 450, 600.
		main.findViewById(R.id.takeButton).performClick();
		// Turned 270 degrees the red quarter is bottom left; mirrored, bottom right.
		assertRed(BitmapFactory.decodeFile(savedPicture(main, 600, 800).getPath()), 450, 600);
	}

	@Test
	public void flashButtonCyclesTheSupportedModes() {
		MainActivity main = Device.startMain(null).get();
		Camera camera = cameraView(main).getCamera();
		// Each click moves to the next mode in this order, and the icon follows the mode.
		String[] modes = { "on", "off", "auto" };
		int[] icons = { R.drawable.flash_on, R.drawable.flash_off, R.drawable.flash_auto };
		for (int i = 0; i < modes.length; i++) {
			main.findViewById(R.id.flashButton).performClick();
			assertEquals(modes[i], camera.getParameters().getFlashMode());
			assertEquals(icons[i], icon(main, R.id.flashButton));
		}
		// The last mode is stored under the back camera's key, the one the preview reads its flash
		// setting from.
		assertEquals("auto", new SharedEdit(mApp).getValue("flashBack", null, SharedEdit.ValueType.STRING));
	}

	@Test
	public void tapFocusesWithMarkerAndSound() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each focus sound is registered as a 100 ms clip with no preparation delay, so
		// ShadowMediaPlayer can create and start a player for it.
		for (int raw : new int[] { R.raw.focusing, R.raw.focus_success })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		// Players are recorded in creation order, which lets the test tell the focusing sound from
		// the success sound.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		MainActivity main = Device.startMain(null).get();
		// A down touch at 160, 200 in the preview asks the camera to focus and shows the marker.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		ImageView marker = (ImageView) main.findViewById(R.id.focusView);
		assertEquals(View.VISIBLE, marker.getVisibility());
		Camera camera = cameraView(main).getCamera();
		ShadowCamera shadow = Shadow.extract(camera);
		assertTrue(shadow.hasRequestedAutoFocus());
		// Reporting success from the shadow runs the app's focus callback, which swaps the marker
		// icon and plays the second sound.
		shadow.invokeAutoFocusCallback(true, camera);
		assertEquals(R.drawable.focus_succeed, icon(main, R.id.focusView));
		assertEquals(R.raw.focusing, players.get(0).getSourceResId());
		assertEquals(R.raw.focus_success, players.get(1).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.exposureSeek).getParent()).getVisibility());
		// 150 ms of looper time is enough for the marker to be hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(View.GONE, marker.getVisibility());
	}

	@Test
	public void zoomAndExposureBarsSetTheCameraAndHideAfterThreeSeconds() {
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("zoom-supported", "true");
		// With max-zoom 30, the zoom bar's progress 50 below maps to zoom 15, the middle of 0 to
		// 30.
		params.set("max-zoom", 30);
		MainActivity main = Device.startMain(null).get();
		// The touch that focuses also shows the zoom and exposure bars.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		SeekBar zoom = (SeekBar) main.findViewById(R.id.zoomSeek);
		SeekBar exposure = (SeekBar) main.findViewById(R.id.exposureSeek);
		assertEquals(View.VISIBLE, ((View) zoom.getParent()).getVisibility());
		zoom.setProgress(50);
		exposure.setProgress(100);
		Camera camera = cameraView(main).getCamera();
		assertEquals(15, camera.getParameters().getZoom());
		assertEquals(6, camera.getParameters().getExposureCompensation());
		// Idling 4000 ms passes the three seconds after which both bars are hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(View.GONE, ((View) zoom.getParent()).getVisibility());
		assertEquals(View.GONE, ((View) exposure.getParent()).getVisibility());
	}

	@Test
	public void turningTheDeviceTurnsTheButtonsAndThePicture() {
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before MainActivity starts, so the app can register with it
		// on start.
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity main = Device.startMain(null).get();
		// Gravity of 9.8 along x alone means the device lies on its side.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
		// 500 ms lets the buttons' turn animation advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Transformation turned = new Transformation();
		main.findViewById(R.id.configButton).getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), turned);
		float[] matrix = new float[9];
		turned.getMatrix().getValues(matrix);
		// A turned matrix has MSKEW_X equal to minus the sine of the angle, so -1 means the
		// buttons are turned by 90 degrees.
		assertEquals(-1, matrix[Matrix.MSKEW_X], 0.01);
		// The capture taken now is saved 800 by 600 with red at x 0 to 400, y 0 to 300, so the
		// point 200, 150 checked below lies in it.
		main.findViewById(R.id.takeButton).performClick();
		// Held sideways the picture keeps the sensor's direction.
		assertRed(BitmapFactory.decodeFile(savedPicture(main, 800, 600).getPath()), 200, 150);
	}

	@Test
	public void pickedGalleryImageOpensInThePictureScreen() throws Exception {
		MainActivity main = Device.startMain(null).get();
		// The gallery button starts a pick for result; its intent is kept so the test can answer
		// it.
		main.findViewById(R.id.grallyButton).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 40 by 30 JPEG, whose path the provider cursor below reports for any column.
		final File image = Device.jpeg(new File(Path.getCompletePictureSavePath(), "picked.jpg"), 40, 30);
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		// The cursor stands for the provider's row for image 7: a first row is present, every
		// column is at index 0, the file path is the text and 7 the number.
		shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return image.getPath();
			}

			public int getInt(int column) {
				return 7;
			}

			public void close() {
			}
		});
		// Answering the pick with the image Uri makes MainActivity resolve it to a path and open
		// the picture screen with it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(image.getPath(), shadowOf(main).getNextStartedActivity().getStringExtra(PictureActivity.PICTURE_PATH));
	}

	@Test
	public void pickedUriWithoutAPathOpensNothing() throws Exception {
		MainActivity main = Device.startMain(null).get();
		main.findViewById(R.id.grallyButton).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri empty = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8");
		// Uri 8 answers with no row; no cursor is set for Uri 9 at all.
		shadowOf(main.getContentResolver()).setCursor(empty, withoutPath(false));
		// A provider with no cursor, then one with no row.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9")));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(empty));
		// The pick itself is still queued as a started activity; after it nothing else was
		// started, so neither answer opened a screen.
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shadowOf(main).getNextStartedActivity());

		Uri unsaved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "10");
		// Uri 10 has a row whose path is null, and convertUriToFile then gives null.
		shadowOf(main.getContentResolver()).setCursor(unsaved, withoutPath(true));
		assertNull(Util.convertUriToFile(main, unsaved));
	}

	/**
	 * A provider's answer with no row, or with one whose path is null.
	 */
	private static BaseCursor withoutPath(final boolean row) {
		return new BaseCursor() {
			public boolean moveToFirst() {
				return row;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			// Both lookup forms return column 0, whichever one the caller uses.
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public String getString(int column) {
				return null;
			}

			public void close() {
			}
		};
	}

	@Test
	public void backOnceWarnsAndTwiceExits() {
		final MainActivity main = Device.startMain(null).get();
		main.onBackPressed();
		assertEquals(mApp.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		// The second press ends the process; Device.exits turns that exit into a result so the
		// test can go on to check that the activity is finishing.
		assertTrue(Device.exits(new Runnable() {
			public void run() {
				main.onBackPressed();
			}
		}));
		assertTrue(main.isFinishing());
	}

	@Test
	public void screenTurnReportsEachNewDirection() {
		final List<Integer> turns = new ArrayList<Integer>();
		// The listener's answer is held in an array so the test can change it after registering.
		final boolean[] refuse = { false };
		ScreenTurn turn = new ScreenTurn(mApp);
		turn.register(new ScreenTurn.TurnListener() {
			public boolean onTurnListener(int direction) {
				turns.add(direction);
				return refuse[0];
			}
		});
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Traced: 9,1 gives RIGHT, -9,1 LEFT, 1,9 TOP and 4.7,-9.8 BOTTOM; the repeated BOTTOM
		// reading, 0,0 and 5,5 report nothing.
		float[][] readings = { { 9, 1 }, { -9, 1 }, { 1, 9 }, { 4.7f, -9.8f }, { 4.7f, -9.8f }, { 0, 0 }, { 5, 5 } };
		for (float[] xy : readings)
			turn.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { xy[0], xy[1], 0 }).build());
		assertEquals(Arrays.asList(ScreenTurn.RIGHT, ScreenTurn.LEFT, ScreenTurn.TOP, ScreenTurn.BOTTOM), turns);
		// A refused turn is reported again by the next reading.
		refuse[0] = true;
		// Neither refused reading is kept as the current direction, so both are reported: four
		// earlier turns plus two make six.
		turn.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9, 1, 0 }).build());
		turn.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9, 1, 0 }).build());
		assertEquals(6, turns.size());
	}

	@Test
	public void cameraViewMatchesPreviewRatioAndPictureScale() {
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("preview-size-values", "320x240,960x640,720x480");
		params.set("picture-size-values", "1280x960,2160x1440,1080x720");
		CameraView view = cameraView(Device.startMain(null).get());
		// The view is 320x470: 720x480 is near its ratio and height, 1080x720 has its scale and
		// comes closest to 870x870 pixels.
		assertEquals(720, view.getCamera().getParameters().getPreviewSize().width);
		assertEquals(1080, view.getCamera().getParameters().getPictureSize().width);
		// The preview fills the height: 470 * 480 / 720 = 313.3, giving a width of 313.
		assertEquals(313, view.getImmediatelySize().width);
		assertEquals(470, view.getImmediatelySize().height);
	}

	@Test
	public void cameraViewFallsBackToTheLargestPreviewWithoutAMatchingPicture() {
		Camera.Parameters params = Camera.open(0).getParameters();
		params.set("preview-size-values", "320x240,640x480");
		params.set("picture-size-values", "1000x300");
		CameraView view = cameraView(Device.startMain(null).get());
		// 1000 by 300 shares a ratio with neither 4:3 preview, so the larger preview, 640 by 480,
		// is used.
		assertEquals(640, view.getCamera().getParameters().getPreviewSize().width);
	}

	private static CameraView cameraView(Activity main) {
		return (CameraView) main.findViewById(R.id.cameraView);
	}

	private static int icon(Activity activity, int id) {
		// The resource id the image's drawable was created from, read from its shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The one picture in the original folder, of the given size, which the picture screen opens.
	 */
	private static File savedPicture(Activity main, int width, int height) {
		File[] saved = new File(Path.getOriginalPictureSavePath()).listFiles();
		assertEquals(1, saved.length);
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(width, picture.getWidth());
		assertEquals(height, picture.getHeight());
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(saved[0].getPath(), opened.getStringExtra(PictureActivity.PICTURE_PATH));
		return saved[0];
	}

	private static void assertRed(Bitmap picture, int x, int y) {
		int pixel = picture.getPixel(x, y);
		// Red is bits 16 to 23 and blue bits 0 to 7; loose bounds allow for JPEG error, and the
		// message shows the pixel in hex.
		assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xff) > 200 && (pixel & 0xff) < 60);
	}
}
