/*
 * Tests MaskMoreActivity's page bridge, which downloads a mask's thumbnail and image, records it
 * in MaskTable and reports the outcome by toast. setUp writes two small files to a temporary
 * folder and serves them with the JDK HTTP server at the host and port of the maskMore_Url string,
 * so the bare file names in the first test are fetched from it. mFolder is the handler shared by
 * the plain and the HTTPS server. downMask calls the bridge off the main thread, then idles and
 * polls until mDownTask is cleared.
 */
package com.renlador.lanhaicamera.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.webkit.WebView;

import com.renlador.lanhaicamera.Device;
import com.renlador.lanhaicamera.Path;
import com.renlador.lanhaicamera.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class MaskMoreActivityTest {
	private HttpServer mStore;
	/**
	 * The folder the servers read from; the tests also compare saved files against it.
	 */
	private File mFiles;

	/**
	 * Serves a folder of files at the store's address.
	 */
	@Before
	public void setUp() throws Exception {
		Device.prepare();
		mFiles = Files.createTempDirectory("store").toFile();
		Device.jpeg(new File(mFiles, "dots_thumb.jpg"), 8, 8);
		Device.jpeg(new File(mFiles, "dots.png"), 16, 16);
		URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.maskMore_Url));
		// Binds to the host and port of the store address; a backlog of 0 leaves the queue length
		// to the system.
		mStore = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		mStore.createContext("/", mFolder);
		mStore.start();
	}

	private final HttpHandler mFolder = new HttpHandler() {
		public void handle(HttpExchange exchange) throws IOException {
			// The request path is mapped onto the folder; anything that is not a regular file gets
			// 404, and -1 means no response body.
			File file = new File(mFiles, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		}
	};

	@After
	public void tearDown() {
		// Stopped at once so that the next test can bind the same port again.
		mStore.stop(0);
	}

	/**
	 * Calls the page's android.downMask on a thread of its own, as the web view does, and waits
	 * for the download to end.
	 */
	private static void downMask(final MaskMoreActivity store, final String id, final String thumb, final String image)
			throws Exception {
		// The object registered under the name android, which the page script calls.
		final MaskMoreActivity.JsMaskObject page = (MaskMoreActivity.JsMaskObject) shadowOf(
				(WebView) store.findViewById(R.id.maskMore_WebView)).getJavascriptInterface("android");
		Thread script = new Thread(new Runnable() {
			public void run() {
				page.downMask(id, thumb, image, "Dots", "Blue dots");
			}
		});
		// Starting and then joining keeps the call off the main thread while still waiting for it
		// to return.
		script.start();
		script.join();
		Device.idle();
		// A download counts as ended once the activity clears mDownTask; this is polled because
		// the work ends on other threads.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return store.mDownTask == null;
			}
		});
	}

	@Test
	public void pageDownloadsANewMaskOnceAndReportsFailures() throws Exception {
		MaskActivity masks = Robolectric.buildActivity(MaskActivity.class).setup().get();
		masks.findViewById(R.id.mask_MoreButton).performClick();
		MaskMoreActivity store = Robolectric.buildActivity(MaskMoreActivity.class, shadowOf(masks).getNextStartedActivity())
				.setup().get();
		ShadowWebView page = shadowOf((WebView) store.findViewById(R.id.maskMore_WebView));
		// On creation the page loads the store address from resources.
		assertEquals(store.getString(R.string.maskMore_Url), page.getLastLoadedUrl());

		downMask(store, "21", "dots_thumb.jpg", "dots.png");
		assertEquals(store.getString(R.string.maskMore_DownSuccess), ShadowToast.getTextOfLatestToast());
		MaskTable table = new MaskTable(Path.getDbPath());
		// A successful download stores a row under mask id 21 and keeps the image in the mask save
		// folder.
		assertTrue(table.isExist(21));
		List<ContentValues> rows = table.queryPage(0, 10);
		assertEquals(1, rows.size());
		File image = new File(rows.get(0).getAsString(MaskTable.IMAGE));
		assertEquals(new File(Path.getMaskSavePath()), image.getParentFile());
		// The same length as the served file shows that the whole body was saved.
		assertEquals(new File(mFiles, "dots.png").length(), image.length());
		assertTrue(new File(rows.get(0).getAsString(MaskTable.THUMB)).exists());

		// A second request for id 21 is refused as already present, and the final count of 1 shows
		// that no row was added.
		downMask(store, "21", "dots_thumb.jpg", "dots.png");
		assertEquals(store.getString(R.string.maskMore_Exist), ShadowToast.getTextOfLatestToast());

		// The thumbnail exists but the image gets 404, so the error toast shows and no row for 22
		// is stored.
		downMask(store, "22", "dots_thumb.jpg", "lost.png");
		assertEquals(store.getString(R.string.maskMore_DownError), ShadowToast.getTextOfLatestToast());
		assertFalse(table.isExist(22));

		// A null id starts no task and adds no row.
		downMask(store, null, "dots_thumb.jpg", "dots.png");
		assertNull(store.mDownTask);
		assertEquals(1, table.queryCount());
	}

	/**
	 * The page may give https addresses; they are fetched as they are, from a server whose
	 * self-signed key this test trusts.
	 */
	@Test
	public void pageDownloadsAMaskFromSecureAddresses() throws Exception {
		// The key store is placed beside the served folder, not inside it, so the handler cannot
		// serve it.
		File keys = new File(mFiles.getParentFile(), mFiles.getName() + ".p12");
		char[] secret = "secret".toCharArray();
		// Runs the JDK's keytool to make a self-signed RSA key for localhost that is valid for two
		// days, with a matching subject alternative name so host name checks pass; an exit code of
		// 0 is required.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "store", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret", "-validity", "2")
				.inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keys);
		store.load(in, secret);
		in.close();
		KeyManagerFactory ours = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		ours.init(store, secret);
		TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store gives both the server's key and the trust material, so clients built from
		// tls accept this server.
		trusted.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(ours.getKeyManagers(), trusted.getTrustManagers(), null);
		// Port 0 takes any free port, which is read back below to build the addresses.
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", mFolder);
		secure.start();
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Replacing the default factory makes connections from HttpsURLConnection trust this
		// server; the finally block restores the old factory so that later tests are not affected.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			MaskMoreActivity page = Robolectric.buildActivity(MaskMoreActivity.class).setup().get();
			String files = "https://localhost:" + secure.getAddress().getPort() + "/";
			// Full https addresses are passed here instead of bare file names.
			downMask(page, "23", files + "dots_thumb.jpg", files + "dots.png");
			assertEquals(page.getString(R.string.maskMore_DownSuccess), ShadowToast.getTextOfLatestToast());
			assertTrue(new MaskTable(Path.getDbPath()).isExist(23));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			secure.stop(0);
		}
	}
}
