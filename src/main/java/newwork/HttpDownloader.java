/*
 * Downloads one URL to a file by streaming the body of a 200 response through a 4 KB buffer.
 */
package newwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
	/**
	 * Saves the file at url as dir + fileName. 0 on success; -1 on any failure, with no partial
	 * file left behind.
	 */
	public int downFile(String url, String dir, String fileName) {
		// dir and fileName are joined as text, so dir must end with a separator: "d/" and "a.png"
		// give d/a.png.
		File file = new File(dir + fileName);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		int result = -1;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				os = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1)
					os.write(buffer, 0, len);
				os.close();
				// Closing here lets a failed flush count as failure; clearing os stops the finally
				// block from closing it twice.
				os = null;
				result = 0;
			}
		} catch (IOException e) {
			result = -1;
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
			if (result != 0)
				file.delete();
		}
		return result;
	}
}
