/*
 * Static helpers for saving a bitmap into a folder, checking and deleting files, and splitting
 * names; folder and name are joined by File rather than as text.
 */
package file;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File helpers. A folder may be given with or without a trailing separator.
 */
public class FileOperat {
	/**
	 * Joins folders and file names, and a page address with a file name.
	 */
	public static final String separator = "/";

	/**
	 * Creates the folder when missing. False when the file cannot be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format, int quality) {
		File folder = new File(dir);
		// If the folder cannot be made, opening the stream below throws and the method returns
		// false.
		if (!folder.exists())
			folder.mkdirs();
		OutputStream os = null;
		try {
			os = new FileOutputStream(new File(folder, name));
			// compress itself returns false when encoding fails, and that result is passed on.
			return bitmap.compress(format, quality, os);
		} catch (IOException e) {
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static boolean isExistsPath(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	public static String getName(String path) {
		return new File(path).getName();
	}

	public static boolean isExistsName(String dir, String name) {
		return new File(dir, name).exists();
	}

	/**
	 * The text after the last dot, or "" when the name has none.
	 */
	public static String getExt(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives "gz", "name." gives "", and "README" gives
		// "".
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
