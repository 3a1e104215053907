/*
 * Inserts one row describing an existing image file into MediaStore's external images table.
 */
package media;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

public class MeidaData {
	/**
	 * Registers a saved picture with the system gallery, so that the gallery lists it.
	 */
	public static void UpdateSystemGallery(Context context, String path, String mimeType, String description, String title) {
		ContentValues values = new ContentValues();
		// DATA carries the file path; the Uri of the new row is not kept.
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.TITLE, title);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
