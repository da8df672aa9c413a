/*
 * Serves files from a local HttpServer on a free port and downloads them through
 * HNKDownloadProgressDialog. download() shows the dialog, then polls and idles the main looper
 * until the dialog closes, so results from the background thread get delivered. The tests check
 * the bytes written, the request method, the finish path reported by the listener, the percent
 * text when the body has no length, and that a 404 closes the dialog without reporting.
 */
package net.quarino.kream.util.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HNKDownloadProgressDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * 5000 bytes filled with a varying pattern in setUp, so a truncated or shifted copy fails the
	 * comparison.
	 */
	private final byte[] font = new byte[5000];
	/**
	 * Written on the server's thread and read on the test thread.
	 */
	private volatile String method;
	/**
	 * Null until the finish listener runs.
	 */
	private String finished;

	@Before
	public void setUp() throws Exception {
		// (byte) (i * 31) keeps the low 8 bits, so the values cycle through a wide mix of bytes.
		for (int i = 0; i < font.length; i++) font[i] = (byte) (i * 31);
		// Port 0 lets the system pick a free port, and backlog 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			boolean found = exchange.getRequestURI().getPath().equals("/fonts/a.ttf");
			// A length of -1 sends no body, which the 404 uses.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? font.length : -1);
			OutputStream out = exchange.getResponseBody();
			if (found) out.write(font);
			out.close();
		});
		server.start();
		// The chosen port is known only after start.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private HNKDownloadProgressDialog download(String url, File target) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HNKDownloadProgressDialog d = new HNKDownloadProgressDialog(activity, url, target.getPath());
		d.setOnDownloadFinishListener(path -> finished = path);
		d.show();
		// the download runs on a background thread and reports on the main looper
		for (int i = 0; i < 500 && d.getDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pause and idle, for callbacks posted just as the dialog closed.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void writesTheServedFileToItsPath() throws Exception {
		File target = new File(tmp.getRoot(), "a.ttf");
		HNKDownloadProgressDialog d = download(base + "/fonts/a.ttf", target);
		assertEquals(target.getPath(), finished);
		assertArrayEquals(font, Files.readAllBytes(target.toPath()));
		// The handler records the method of the last request it served.
		assertEquals("GET", method);
		assertFalse(d.getDialog().isShowing());
	}

	@Test
	public void aDownloadOfUnknownLengthShowsNoPercentPastAHundred() throws Exception {
		// length 0 makes the server send the body chunked, with no content length
		server.createContext("/stream/", exchange -> {
			// This context is added after setUp, and only requests under /stream/ reach it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(font);
			out.close();
		});
		File target = new File(tmp.getRoot(), "b.ttf");
		HNKDownloadProgressDialog d = download(base + "/stream/b.ttf", target);
		assertArrayEquals(font, Files.readAllBytes(target.toPath()));
		// Reads the dialog's percent view directly.
		String percent = d.mProgressPercent.getText().toString();
		// Accepts an empty text or any number up to 100; with no length known, the 5000 bytes must
		// not produce a larger figure.
		assertTrue(percent, percent.isEmpty() || Integer.parseInt(percent.replace("%", "")) <= 100);
	}

	@Test
	public void failedDownloadClosesTheDialogWithoutReporting() throws Exception {
		File target = new File(tmp.getRoot(), "missing.ttf");
		HNKDownloadProgressDialog d = download(base + "/fonts/missing.ttf", target);
		assertFalse(d.getDialog().isShowing());
		assertEquals(null, finished);
		// File.length is 0 both for an empty file and for one that was never created, so either
		// case passes.
		assertTrue(target.length() == 0);
	}
}
