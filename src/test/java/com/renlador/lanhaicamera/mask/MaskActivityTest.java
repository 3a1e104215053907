/*
 * Drives MaskActivity from MainActivity's mask button and checks the mask grid, choosing and
 * clearing the mask over the camera preview, deleting in multiple select, and reloading after an
 * early stop. It also tests MaskData.MaskAdapter on its own. setUp imports the local masks and
 * starts a fresh main activity. open() clicks the button, launches the started intent and waits
 * for the asynchronous grid load to reach a given count. MainActivity only picks up a choice when
 * it pauses and resumes, so the tests do that after each pick.
 */
package com.renlador.lanhaicamera.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.renlador.lanhaicamera.Device;
import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;
import com.renlador.lanhaicamera.ShareData;
import com.renlador.lanhaicamera.Util;
import com.renlador.lanhaicamera.ui.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MaskActivityTest {
	/**
	 * The main screen started in setUp; tests pause and resume it so it reads the current mask
	 * choice.
	 */
	private ActivityController<MainActivity> mMain;

	@Before
	public void setUp() {
		Device.prepare();
		// With the local masks imported, the grid counts 16 entries; one added downloaded row
		// makes it 17.
		MaskData.importLocalMask(RuntimeEnvironment.getApplication());
		mMain = Device.startMain(null);
	}

	/**
	 * Opens the masks as MainActivity's mask button does, once the grid is loaded.
	 */
	private MaskActivity open(final int count) throws Exception {
		mMain.get().findViewById(R.id.maskButton).performClick();
		// Robolectric only records the intent MainActivity started, so the screen is built from
		// that intent by hand.
		final MaskActivity screen = Robolectric.buildActivity(MaskActivity.class, shadowOf(mMain.get()).getNextStartedActivity())
				.setup().get();
		// The grid fills asynchronously, so this polls until an adapter exists and holds exactly
		// count entries.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(screen).getAdapter() != null && grid(screen).getAdapter().getCount() == count;
			}
		});
		return screen;
	}

	private static GridView grid(MaskActivity screen) {
		return (GridView) screen.findViewById(R.id.mask_Grid);
	}

	private static int background(MaskActivity screen, int position) {
		// Gives the resource id of an item's background; the tests expect mask_icon_select_bk on
		// the selected item and mask_icon_bk on the others.
		return shadowOf(grid(screen).getAdapter().getView(position, null, grid(screen)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void chosenMaskLiesOverThePreviewUntilNoneIsChosen() throws Exception {
		MaskActivity screen = open(16);
		// Before any choice position 0 is selected; clicking it later clears the mask, so it
		// stands for no mask.
		assertEquals(R.drawable.mask_icon_select_bk, background(screen, 0));
		// Outside multiple select, one click chooses the mask and closes the screen.
		grid(screen).performItemClick(null, 1, 0);
		assertTrue(screen.isFinishing());
		mMain.pause().resume();
		MaskView maskView = (MaskView) mMain.get().findViewById(R.id.maskView);
		// Position 1 maps to this key, the same key the delete test keeps in use.
		assertEquals("localFile:mask/mask17.png", maskView.getMaskKey());
		Bitmap mask = maskView.getMask();
		Util.Size preview = ((CameraView) mMain.get().findViewById(R.id.cameraView)).getImmediatelySize();
		assertEquals(preview.height, mask.getHeight());
		// The mask is scaled to the preview: its height must match exactly and its width within
		// one pixel.
		assertEquals(preview.width, mask.getWidth(), 1);

		screen = open(16);
		// On reopening, the mask in use is selected instead of position 0.
		assertEquals(R.drawable.mask_icon_bk, background(screen, 0));
		assertEquals(R.drawable.mask_icon_select_bk, background(screen, 1));
		grid(screen).performItemClick(null, 0, 0);
		mMain.pause().resume();
		assertNull(maskView.getMask());
	}

	@Test
	public void multipleSelectDeletesTheChosenMasksButNotTheOneInUse() throws Exception {
		// Empty files named like a downloaded mask in the save folder, so deleting them can be
		// checked.
		File thumb = new File(Path.getMaskSavePath(), "9_thumb.jpg");
		File image = new File(Path.getMaskSavePath(), "9.png");
		thumb.createNewFile();
		image.createNewFile();
		ContentValues downloaded = new ContentValues();
		downloaded.put(MaskTable.THUMB, thumb.getPath());
		downloaded.put(MaskTable.IMAGE, image.getPath());
		new MaskTable(Path.getDbPath()).insert(downloaded);
		// Marks mask17 as in use through the shared key that MaskActivity reads.
		ShareData.getShareData().setData(MaskActivity.MASK_KEY, "localFile:mask/mask17.png");
		MaskActivity screen = open(17);
		View menu = screen.findViewById(R.id.mask_MultipleSelectMenu);
		// A long click on item 1, the mask in use, enters multiple select; the menu shows after a
		// delay, so the looper is advanced 400 ms before checking.
		grid(screen).getOnItemLongClickListener().onItemLongClick(grid(screen), null, 1, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, menu.getVisibility());
		// In multiple select an item click toggles item 2 and does not finish the screen.
		grid(screen).performItemClick(null, 2, 0);
		assertFalse(screen.isFinishing());
		// Item 2's files are gone at once, while item 1, the mask in use, is kept even though it
		// was long-pressed.
		screen.findViewById(R.id.mask_DelectButton).performClick();
		assertFalse(thumb.exists() || image.exists());
		final MaskActivity deleting = screen;
		// The grid reloads asynchronously, so the count is polled until it drops back to 16.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(deleting).getAdapter().getCount() == 16;
			}
		});
		assertEquals("localFile:mask/mask17.png", ((MaskData.MaskAdapter) grid(screen).getAdapter()).getDataList().get(1)
				.get(MaskData.BITMAP_KEY));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Deleting also leaves multiple select, so the menu is gone.
		assertEquals(View.GONE, menu.getVisibility());

		// Back leaves multiple select first, then the screen.
		grid(screen).getOnItemLongClickListener().onItemLongClick(grid(screen), null, 3, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The first back press only leaves multiple select and keeps the screen open.
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingBeforeTheGridLoadsReloadsItOnReturn() throws Exception {
		mMain.get().findViewById(R.id.maskButton).performClick();
		ActivityController<MaskActivity> controller = Robolectric.buildActivity(MaskActivity.class,
				shadowOf(mMain.get()).getNextStartedActivity()).create().start();
		final MaskActivity screen = controller.get();
		// The grid's load message waits while the screen is stopped.
		for (int i = 0; i < 2000 && !screen.mHandler.hasMessages(1); i++)
			Thread.sleep(10);
		controller.stop();
		Device.idle();
		// After the restart the grid must still reach all 16 entries.
		controller.restart().start().resume();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(screen).getAdapter() != null && grid(screen).getAdapter().getCount() == 16;
			}
		});
	}

	@Test
	public void adapterKeepsEachThumbnailAtItsPosition() {
		MaskData.MaskAdapter adapter = new MaskData.MaskAdapter(RuntimeEnvironment.getApplication());
		GridView grid = new GridView(RuntimeEnvironment.getApplication());
		// A grid may draw a later row first.
		Bitmap third = thumbnail(adapter.getView(2, null, grid));
		assertNotSame(third, thumbnail(adapter.getView(0, null, grid)));
	}

	private static Bitmap thumbnail(View item) {
		return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.mask_Icon)).getDrawable()).getBitmap();
	}

	@Test
	public void adapterSelectsOneOrTogglesManyAndFindsKeys() {
		MaskData.MaskAdapter adapter = new MaskData.MaskAdapter(RuntimeEnvironment.getApplication());
		List<Map<String, Object>> data = adapter.getDataList();
		// A new adapter starts with only item 0 selected.
		assertEquals(Arrays.asList(data.get(0)), adapter.getSelectList());
		adapter.setSelectItem(3);
		adapter.setSelectItem(5);
		// In single select a second choice replaces the first.
		assertEquals(Arrays.asList(data.get(5)), adapter.getSelectList());
		adapter.setIsMultipleSelect(true);
		// Entering multiple select clears the selection, and an empty selection reads as null.
		assertNull(adapter.getSelectList());
		adapter.setSelectItem(3);
		adapter.setSelectItem(5);
		// Selecting 3 a second time toggles it off and leaves only 5.
		adapter.setSelectItem(3);
		assertEquals(Arrays.asList(data.get(5)), adapter.getSelectList());
		adapter.setIsMultipleSelect(false);
		// Passing an Object looks an item up by its BITMAP_KEY value; the cast below picks that
		// overload for a String, and an unknown key falls back to item 0.
		adapter.setSelectItem(data.get(4).get(MaskData.BITMAP_KEY));
		assertEquals(Arrays.asList(data.get(4)), adapter.getSelectList());
		adapter.setSelectItem((Object) "localFile:mask/unknown.png");
		assertEquals(Arrays.asList(data.get(0)), adapter.getSelectList());
	}
}
