package net.quarino.kream.mylocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hubserver.ThemeHubServer;
import net.quarino.kream.util.HNKActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's server-backed jobs against the ThemeHub replacement, started on loopback here and set
 * through the SERVER_ROOT preference; every job begins with the app's start-up config fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ThemeHubServer server;
	private File data;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder("hub");
		server = new ThemeHubServer(0, data).start();
		setRoot(server.getRoot());
		receiveConfig();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void setRoot(String root) {
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("SERVER_ROOT", root).commit();
	}

	static void receiveConfig() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		LKServerIOUtils.receiveServerConfigs(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void idleUntil(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 500 && !cond.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.call());
	}

	@Test
	public void theSettingPointsEveryAddressAtTheReplacementAndItsAbsenceKeepsTheCodesOwn() {
		LKServerIOUtils.ServerConfigurations config = LKServerIOUtils.getServerConfig();
		assertEquals(server.getRoot(), config.SERVER_PROGRAM_ROOT);
		assertEquals(server.getRoot() + "fontlist.php", config.FONT_SERVER_PATH);
		assertTrue(config.mThemeHubConnectable);
		assertFalse(config.mBanned);

		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.remove("SERVER_ROOT").commit();
		config.reset();
		assertEquals("http://server-d.example/MLKThemeHub/", config.SERVER_PROGRAM_ROOT);
	}

	@Test
	public void theFontListIsServedAndAFontInstalls() throws Exception {
		byte[] font = new byte[3000];
		for (int i = 0; i < font.length; i++)
			font[i] = (byte) (i * 7);
		new File(data, "fonts").mkdirs();
		Files.write(new File(data, "fonts/Round.ttf").toPath(), font);

		Vector<LKServerIOUtils.FontInfo> fonts = LKServerIOUtils.getServerFontList();
		assertEquals(1, fonts.size());
		final LKServerIOUtils.FontInfo info = fonts.get(0);
		assertEquals("Round", info.mFontName);
		assertEquals("Round.ttf", info.mFontFileName);
		assertEquals(3000, info.mFontSize);
		assertFalse(LKResourceManager.isFontFileExist(info.mFontFileName));

		Robolectric.buildActivity(HNKActivity.class).setup();
		final boolean[] finished = { false };
		LKResourceManager.FontDownloader d = new LKResourceManager.FontDownloader(info);
		d.setOnDownloadFinished(new Runnable() {
			public void run() {
				finished[0] = true;
			}
		});
		d.startDownload();
		idleUntil(() -> finished[0]);
		assertTrue(LKResourceManager.isFontFileExist(info.mFontFileName));
		assertArrayEquals(font, Files.readAllBytes(new File(LKAppManager.APP_FONT_DATA_PATH, "Round.ttf").toPath()));
	}

	@Test
	public void proChecksAndTheMasterKeyAreRefused() throws Exception {
		assertFalse(LKServerIOUtils.checkProVersion());
		assertFalse(LKServerIOUtils.checkProValidation("someone@example.com"));
		assertFalse(LKServerIOUtils.checkPasswordMasterKey("1234-5678"));
		assertFalse(LKServerIOUtils.requestMasterKey("someone@example.com"));
	}
}
