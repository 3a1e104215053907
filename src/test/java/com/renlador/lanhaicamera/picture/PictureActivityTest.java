/*
 * Exercises picture editing. A photo taken on MainActivity opens PictureActivity, each tool is
 * started from its grid, and the tool's result is fed back. The tests check the history text, undo
 * and redo, saving, sharing, deleting, going back, mask stickers and the filter list. open() and
 * edit() replay by hand the starts and results that Robolectric only records, and they keep
 * mScreen, mEditing and mPath for the helpers. shown() polls because pictures are made
 * asynchronously and each finished step produces a new Bitmap object. Pixel checks compare colour
 * channels with margins rather than exact values.
 */
package com.renlador.lanhaicamera.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlador.lanhaicamera.Device;
import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.ShareData;
import com.renlador.lanhaicamera.filter.FilterData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
	private ActivityController<PictureActivity> mScreen;
	/**
	 * The tool screen that is open during a change, read by slide().
	 */
	private PictureBaseActivity mEditing;
	/**
	 * The path of the photo just taken, which later checks look for on disk and in the gallery.
	 */
	private String mPath;

	@Before
	public void setUp() {
		Device.prepare();
	}

	/**
	 * Takes a picture on MainActivity, with the mask in use if any, and opens it as MainActivity does.
	 */
	private PictureActivity open(String maskKey) throws Exception {
		ActivityController<MainActivity> main = Device.startMain(null);
		// Set before pause and resume so that MainActivity takes the picture with this mask in
		// use; null means no mask.
		ShareData.getShareData().setData("maskKey", maskKey);
		main.pause().resume();
		main.get().findViewById(R.id.takeButton).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The taken picture's path travels in the PICTURE_PATH extra.
		mPath = intent.getStringExtra(PictureActivity.PICTURE_PATH);
		mScreen = Robolectric.buildActivity(PictureActivity.class, intent).setup();
		shown(mScreen.get(), null);
		return mScreen.get();
	}

	/**
	 * Waits until the screen shows a picture other than before.
	 */
	private static void shown(final PictureBaseActivity screen, final Bitmap before) throws Exception {
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A step counts as shown only when mPicture is a different object from before, so
				// every edit must produce a new Bitmap.
				return screen.mPicture != null && screen.mPicture != before;
			}
		});
	}

	/**
	 * Opens the tool at position in the tools grid, lets change() edit there, then accepts.
	 */
	private void edit(int position, Class<? extends PictureBaseActivity> tool, Runnable change) throws Exception {
		PictureActivity picture = mScreen.get();
		((GridView) picture.findViewById(R.id.picture_Grid)).performItemClick(null, position, 0);
		ShadowActivity.IntentForResult started = shadowOf(picture).getNextStartedActivityForResult();
		// Checking the class name makes sure the grid position and the expected tool agree.
		assertEquals(tool.getName(), started.intent.getComponent().getClassName());
		// The picture screen is paused and stopped, as it would be while the tool is in front.
		mScreen.pause().stop();
		ActivityController<? extends PictureBaseActivity> editor = Robolectric.buildActivity(tool, started.intent).setup();
		PictureBaseActivity screen = editor.get();
		shown(screen, null);
		// The tool's first image is kept so that shown() waits for the image that change()
		// produces.
		Bitmap before = screen.mPicture;
		mEditing = screen;
		change.run();
		shown(screen, before);
		screen.findViewById(R.id.picture_CheckButton).performClick();
		assertTrue(screen.isFinishing());
		// The picture screen's current image is kept so that shown() waits for the result to be
		// applied.
		before = picture.mPicture;
		// The platform's order since Android 9: the editor pauses, the picture screen restarts,
		// receives the result, then resumes.
		editor.pause();
		mScreen.restart();
		// Hands the tool's result code and intent to the picture screen between its restart and
		// its resume.
		shadowOf(picture).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		mScreen.resume();
		shown(picture, before);
	}

	private void slide(int seek, int progress) {
		SeekBar bar = (SeekBar) mEditing.findViewById(seek);
		bar.setProgress(progress);
		((SeekBar.OnSeekBarChangeListener) mEditing).onStopTrackingTouch(bar);
	}

	private String step() {
		return ((TextView) mScreen.get().findViewById(R.id.picture_HistoryText)).getText().toString();
	}

	private static ImageView image(PictureBaseActivity screen) {
		return (ImageView) screen.findViewById(R.id.picture_Image);
	}

	@Test
	public void filterStepPreviewsAndBecomesStepOne() throws Exception {
		final PictureActivity picture = open(null);
		// No steps yet, so the history text is empty.
		assertEquals("", step());
		edit(0, PictureFilterActivity.class, new Runnable() {
			public void run() {
				((GridView) mEditing.findViewById(R.id.picture_Grid)).performItemClick(null, 3, 0);
			}
		});
		// The history reads as the step number, a dot and the tool's name.
		assertEquals("1." + picture.getString(R.string.picture_Filter), step());
		assertEquals(View.VISIBLE, picture.findViewById(R.id.picture_PrevBtn).getVisibility());
		int pixel = picture.mPicture.getPixel(10, 10);
		// Filter 3 leaves blue more than 40 above red at (10, 10); the pixel in hex is the failure
		// message.
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 40);
		// Holding the picture shows the original.
		image(picture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// assertSame checks the exact bitmap objects, not just equal pixels.
		assertSame(picture.mOrgPicture, ((BitmapDrawable) image(picture).getDrawable()).getBitmap());
		image(picture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertSame(picture.mPicture, ((BitmapDrawable) image(picture).getDrawable()).getBitmap());
	}

	@Test
	public void colourAndSmoothingStepsUndoAndRedo() throws Exception {
		final PictureActivity picture = open(null);
		edit(1, PictureColorActivity.class, new Runnable() {
			public void run() {
				slide(R.id.picture_ColorBrightnessSeek, 80);
			}
		});
		assertEquals("1." + picture.getString(R.string.picture_Color), step());
		// Brightness 80 raises red at (250, 350) by more than 60 over the original.
		int brighter = Color.red(picture.mPicture.getPixel(250, 350));
		assertTrue(brighter > Color.red(picture.mOrgPicture.getPixel(250, 350)) + 60);
		edit(2, PictureDermabActivity.class, new Runnable() {
			public void run() {
				slide(R.id.dermab_PhotometricSeek, 40);
			}
		});
		assertEquals("2." + picture.getString(R.string.picture_Dermab), step());
		Bitmap before = picture.mPicture;
		// Prev goes back to step 1 and shows Next; red returns to within 2 of the step 1 value, so
		// undo restores that step's result and not the original.
		picture.findViewById(R.id.picture_PrevBtn).performClick();
		shown(picture, before);
		assertEquals("1." + picture.getString(R.string.picture_Color), step());
		assertEquals(View.VISIBLE, picture.findViewById(R.id.picture_NextBtn).getVisibility());
		assertEquals(brighter, Color.red(picture.mPicture.getPixel(250, 350)), 2);
		before = picture.mPicture;
		// Next redoes step 2, and at the newest step Next is hidden.
		picture.findViewById(R.id.picture_NextBtn).performClick();
		shown(picture, before);
		assertEquals("2." + picture.getString(R.string.picture_Dermab), step());
		assertEquals(View.GONE, picture.findViewById(R.id.picture_NextBtn).getVisibility());
	}

	@Test
	public void saveWritesTheEditedPictureToTheGallery() throws Exception {
		final PictureActivity picture = open(null);
		edit(0, PictureFilterActivity.class, new Runnable() {
			public void run() {
				((GridView) mEditing.findViewById(R.id.picture_Grid)).performItemClick(null, 4, 0);
			}
		});
		picture.findViewById(R.id.picture_SaveLayout).performClick();
		// Saving ends by finishing the screen, which is polled because the save runs
		// asynchronously.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.isFinishing();
			}
		});
		// The picture is saved in the complete-picture folder under the taken file's name, and the
		// taken file itself is removed.
		File saved = new File(Path.getCompletePictureSavePath(), new File(mPath).getName());
		Bitmap edited = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(600, edited.getWidth());
		int pixel = edited.getPixel(300, 700);
		// The saved picture is 600 wide, and after filter 4 the pixel at (300, 700) has red and
		// blue within 12 of each other.
		assertEquals(Color.red(pixel), Color.blue(pixel), 12);
		assertFalse(new File(mPath).exists());
		ShadowContentResolver gallery = shadowOf(picture.getContentResolver());
		// The gallery receives a delete for the taken path and an insert of the saved path as a
		// JPEG in external images.
		assertEquals(mPath, gallery.getDeleteStatements().get(0).getSelectionArgs()[0]);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getInsertStatements().get(0).getUri());
		assertEquals(saved.getPath(), gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/jpeg", gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void shareOffersTheSharedFile() throws Exception {
		PictureActivity picture = open(null);
		picture.findViewById(R.id.picture_ShareBtn).performClick();
		Intent chooser = shadowOf(picture).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File share = new File(Path.getShareFilePath());
		// The share intent points at the file at getShareFilePath, which is written 300 pixels
		// wide.
		assertEquals(Uri.fromFile(share), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(300, BitmapFactory.decodeFile(share.getPath()).getWidth());
	}

	@Test
	public void deleteRemovesTheFileAndItsGalleryRow() throws Exception {
		PictureActivity picture = open(null);
		picture.findViewById(R.id.picture_DeleteButton).performClick();
		assertFalse(new File(mPath).exists());
		ShadowContentResolver.DeleteStatement row = shadowOf(picture.getContentResolver()).getDeleteStatements().get(0);
		// The gallery row is removed by matching the _data column against the path.
		assertEquals("_data=?", row.getWhere());
		assertEquals(mPath, row.getSelectionArgs()[0]);
		assertTrue(picture.isFinishing());
	}

	@Test
	public void backRemovesOnlyTheOriginalCopy() throws Exception {
		// Same file name in the complete and the original folders; going back must remove only the
		// copy in the original folder.
		File kept = Device.jpeg(new File(Path.getCompletePictureSavePath(), "Lanhai_5.jpg"), 30, 40);
		File copy = Device.jpeg(new File(Path.getOriginalPictureSavePath(), "Lanhai_5.jpg"), 30, 40);
		Intent intent = new Intent().putExtra(PictureActivity.PICTURE_PATH, kept.getPath());
		PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		picture.findViewById(R.id.picture_BackButton).performClick();
		assertTrue(kept.exists());
		assertFalse(copy.exists());
		assertTrue(picture.isFinishing());
	}

	@Test
	public void pictureTakenWithAMaskShowsItAsASticker() throws Exception {
		final PictureActivity picture = open("localFile:mask/mask1.png");
		// With a mask in use, the tools grid is hidden.
		assertEquals(View.GONE, picture.findViewById(R.id.picture_GridLayout).getVisibility());
		// mask1 is a red frame, laid over the picture's blue bottom right; inside it the picture shows.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled because the sticker is drawn after the picture first appears; the pixel
				// two in from the bottom right corner must be red.
				int frame = picture.mPicture.getPixel(picture.mPicture.getWidth() - 2, picture.mPicture.getHeight() - 2);
				return Color.red(frame) > 180 && Color.blue(frame) < 100;
			}
		});
		// At three quarters across and down, inside the frame, the picture's own blue still shows.
		int inside = picture.mPicture.getPixel(picture.mPicture.getWidth() * 3 / 4, picture.mPicture.getHeight() * 3 / 4);
		assertTrue(Integer.toHexString(inside), Color.blue(inside) > 180 && Color.red(inside) < 60);
	}

	@Test
	public void filterCatalogueListsTheFiltersWithTitles() {
		List<Map<String, Object>> filters = FilterData.getDataList(RuntimeEnvironment.getApplication());
		// Nine filters are listed, the first of type none, and getSonFilter gives null for an
		// unknown type.
		assertEquals(9, filters.size());
		assertEquals("none", filters.get(0).get(FilterData.TYPE));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.filter_sunset), filters.get(2).get(FilterData.TITLE));
		assertEquals(R.drawable.filter_japcool, filters.get(7).get(FilterData.ICON));
		assertNull(FilterData.getSonFilter("unknown", RuntimeEnvironment.getApplication()));
	}
}
