/*
 * Tests MaskTable on the database at Path.getDbPath, with external storage marked mounted. It
 * checks that an insert returns the row id, that pages come newest first, and that isExist looks
 * rows up by mask id. It also checks that rows whose downloaded files are missing are left out of
 * queries, and that delete removes a row together with its files.
 */
package com.renlador.lanhaicamera.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;

import com.renlador.lanhaicamera.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaskTableTest {
	private MaskTable mTable;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mTable = new MaskTable(Path.getDbPath());
	}

	@Test
	public void rowsComeNewestFirstInPagesAndAreFoundByMaskId() {
		// Inserts give ids 1, 2 and 3 in order, with mask ids 41 to 43.
		for (int i = 1; i <= 3; i++)
			assertEquals(i, mTable.insert(row("localFile:mask/mask" + i + "_thumb.jpg", "localFile:mask/mask" + i + ".png", 40 + i)));
		assertTrue(mTable.isExist(42));
		assertFalse(mTable.isExist(44));
		// Page 0 of size 2 holds ids 3 and 2, newest first.
		List<ContentValues> first = mTable.queryPage(0, 2);
		assertEquals(2, first.size());
		assertEquals(3, (int) first.get(0).getAsInteger(MaskTable.ID));
		assertEquals("localFile:mask/mask2.png", first.get(1).getAsString(MaskTable.IMAGE));
		// The first argument is an offset: offset 2 gives the oldest row, id 1, and offset 3 is
		// past the end and gives null, not an empty list.
		assertEquals(1, (int) mTable.queryPage(2, 2).get(0).getAsInteger(MaskTable.ID));
		assertNull(mTable.queryPage(3, 2));
		// A row with no values fails and returns -1.
		assertEquals(-1, mTable.insert(new ContentValues()));
	}

	@Test
	public void downloadedRowWithoutFilesIsDroppedAndDeleteRemovesRowAndFiles() throws Exception {
		File thumb = new File(Path.getMaskSavePath(), "1_thumb.jpg");
		File image = new File(Path.getMaskSavePath(), "1.png");
		thumb.createNewFile();
		image.createNewFile();
		long kept = mTable.insert(row(thumb.getPath(), image.getPath(), 7));
		// Mask 8 names files under the save path that were never created.
		mTable.insert(row(Path.getMaskSavePath() + "gone_thumb.jpg", Path.getMaskSavePath() + "gone.png", 8));
		// Only the row whose files exist is listed and counted.
		assertEquals(1, mTable.queryPage(0, 10).size());
		assertEquals(1, mTable.queryCount());
		// delete returns true and removes both files; a second delete of the same id returns
		// false.
		assertTrue(mTable.delete((int) kept));
		assertFalse(thumb.exists() || image.exists());
		assertEquals(0, mTable.queryCount());
		assertFalse(mTable.delete((int) kept));
	}

	private static ContentValues row(String thumb, String image, int maskId) {
		ContentValues values = new ContentValues();
		values.put(MaskTable.THUMB, thumb);
		values.put(MaskTable.IMAGE, image);
		values.put(MaskTable.MASK_ID, maskId);
		return values;
	}
}
