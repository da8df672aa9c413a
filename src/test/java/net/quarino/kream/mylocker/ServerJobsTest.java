/*
 * Drives the app's server jobs end to end against a ThemeHubServer that reads a temporary data
 * folder. Before each test the server starts, its root goes into the SERVER_ROOT preference, the
 * start-up config is fetched and handed on, and after each test the server stops and the
 * HNKPreferences store is cleared. Tests place fonts, images and operator XML in the data folder
 * and then act through the app's own managers, activities and dialogs, so each check covers what
 * the app got back from that folder. Work that answers on worker threads is awaited with
 * idleUntil, and dialogs and views are reached through Robolectric shadows.
 */
package net.quarino.kream.mylocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hubserver.ThemeHubServer;
import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.mylocker.ui.LKProjectListActivity;
import net.quarino.kream.mylocker.ui.LKProjectListView;
import net.quarino.kream.mylocker.ui.LKStartTest;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's server-backed jobs against the ThemeHub replacement, started on loopback here and set
 * through the SERVER_ROOT preference; every job begins with the app's start-up config fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * A fresh folder for each test, deleted by JUnit afterwards; the server's data folder sits
	 * inside it, so files written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started in startServer and stopped in stopServer; tests reach it only through the root it
	 * reports.
	 */
	private ThemeHubServer server;
	/**
	 * The folder the server reads its content from; tests drop fonts, images and operator files
	 * here before the app asks for them.
	 */
	private File data;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder("hub");
		// Port 0 is passed in, and the root actually served is read back from getRoot rather than
		// assumed.
		server = new ThemeHubServer(0, data).start();
		// Stored before the fetch below so that the config request goes to this server.
		setRoot(server.getRoot());
		receiveConfig();
		// Runs only after receiveConfig has waited for the fetch, so the config handed on is the
		// one this server answered with.
		LKAppManager.updateThemeHubConfigs(LKServerIOUtils.getServerConfig());
	}

	@After
	public void stopServer() {
		server.stop();
		// the preferences outlive the test (HNKPreferences keeps its stores), so later tests start clean
		HNKPreferences.getPreferences().clear();
	}

	/**
	 * commit writes synchronously, so the new root can be read as soon as this returns.
	 */
	static void setRoot(String root) {
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("SERVER_ROOT", root).commit();
	}

	/**
	 * Starts the app's asynchronous config fetch and blocks until its completion callback counts
	 * the latch down; if that does not happen within 10 seconds the assertion fails the test
	 * instead of letting it hang.
	 */
	static void receiveConfig() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		LKServerIOUtils.receiveServerConfigs(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Checks cond up to 1500 times, sleeping 10 ms and running the main looper's queued tasks
	 * between checks, so results posted back from worker threads get delivered; that allows at
	 * least about 15 seconds. The last call checks cond once more, so a timeout fails with an
	 * assertion instead of returning quietly.
	 */
	static void idleUntil(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 1500 && !cond.call(); i++) {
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

		// With the setting removed and the config reset, the root falls back to the one built into
		// the code.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.remove("SERVER_ROOT").commit();
		config.reset();
		assertEquals("http://server-d.example/MLKThemeHub/", config.SERVER_PROGRAM_ROOT);
	}

	@Test
	public void theFontListIsServedAndAFontInstalls() throws Exception {
		// Byte i is i*7 kept to its low 8 bits, e.g. i=37 gives 259, stored as 3, so the content
		// varies and a truncated or reordered copy would not match.
		byte[] font = new byte[3000];
		for (int i = 0; i < font.length; i++)
			font[i] = (byte) (i * 7);
		new File(data, "fonts").mkdirs();
		Files.write(new File(data, "fonts/Round.ttf").toPath(), font);

		// The list comes from the fonts folder just written: one file gives one entry whose name
		// drops the .ttf extension and whose size is the byte count.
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
		// The download finishes off the main thread; the callback sets finished, and idleUntil
		// runs the looper until it has.
		d.startDownload();
		idleUntil(() -> finished[0]);
		assertTrue(LKResourceManager.isFontFileExist(info.mFontFileName));
		// Compares the installed copy byte for byte with the file the server held.
		assertArrayEquals(font, Files.readAllBytes(new File(LKAppManager.APP_FONT_DATA_PATH, "Round.ttf").toPath()));
	}

	@Test
	public void proChecksAndTheMasterKeyAreRefused() throws Exception {
		// The test server refuses every pro and master key check, so each of these calls must
		// return false.
		assertFalse(LKServerIOUtils.checkProVersion());
		assertFalse(LKServerIOUtils.checkProValidation("someone@example.com"));
		assertFalse(LKServerIOUtils.checkPasswordMasterKey("1234-5678"));
		assertFalse(LKServerIOUtils.requestMasterKey("someone@example.com"));
	}

	/** A project as the editor saves it: ids, layout and the two images. */
	private void makeProject(String name) throws Exception {
		// Each project gets its own temporary source folder; the six files are packed into one
		// file signed with the project key, at the path the manager uses for this name.
		File src = tmp.newFolder();
		String[][] files = { { ".uid", "AD" }, { ".tid", "AH" }, { ".eid", "AH" }, { "layout.xml", "<layout/>" },
				{ "preview.jpg", "preview" }, { "thumb.jpg", "thumb" } };
		for (String[] f : files)
			Files.write(new File(src, f[0]).toPath(), f[1].getBytes());
		new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY).genTMFFile(src.getPath(), LKProjectManager.getProjectPath(name));
	}

	/** Uploads as the project list does and returns the index the server gave. */
	private int upload(Activity a, String name, String password, int days, boolean isPrivate) throws Exception {
		// Starts at -1 so idleUntil waits until the callback reports; a negative count from the
		// callback would keep it waiting until the timeout fails.
		final int[] index = { -1 };
		LKProjectManager.uploadTheme(a, name, name, "Painter", "Stars at night", password, days, isPrivate, true,
				new LKProjectManager.OnUploadFinished() {
					public void onUploadFinished(int count) {
						index[0] = count;
					}
				});
		idleUntil(() -> index[0] >= 0);
		return index[0];
	}

	/**
	 * Searches ThemeHub for value by the given type; with a null value and NORMAL it serves below
	 * as the public listing.
	 */
	private static ArrayList<UserThemeInfoContainer> themes(String value, SearchType type) {
		SearchParameter p = new SearchParameter();
		p.setSearchValue(value, type);
		return ThemeHubServerIOUtils.getUserThemes(p, false, false, 15);
	}

	/**
	 * Depth-first: checks v itself, then each child in order, and returns the first view of the
	 * given type, or null when the tree has none.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Fills the project list's upload form and sends it. */
	private static void sendUploadForm(String password) {
		// Takes the most recently shown dialog, which must be the upload form opened just before.
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.edit_theme_nickname)).setText("Painter");
		((TextView) form.findViewById(R.id.edit_theme_author_comment)).setText("Stars at night");
		((CheckBox) form.findViewById(R.id.checkbox_editable)).setChecked(true);
		// A null password leaves the password box unchecked, so the upload carries none.
		if (password != null) {
			((CheckBox) form.findViewById(R.id.checkbox_password)).setChecked(true);
			((TextView) form.findViewById(R.id.edit_theme_password)).setText(password);
		}
		form.findViewById(R.id.hnkdialog_btn_positive).performClick();
	}

	@Test
	public void aProjectIsSharedPrivatelyByCodeAndPublishedFromTheProjectList() throws Exception {
		makeProject("Night Sky");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LKProjectListActivity a = Robolectric.buildActivity(LKProjectListActivity.class).setup().get();
		LKProjectListView list = find(a.getWindow().getDecorView(), LKProjectListView.class);
		// the list gets ready on its own thread (a notice about drawing over other apps may stay open)
		String ready = a.getString(R.string.tm_project_list_activity_prepare_launch);
		// Waits while any showing dialog carries the prepare-launch title; once none does, the
		// list is ready and its menus can be opened.
		idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.hnkdialog_title) != null && text(d, R.id.hnkdialog_title).equals(ready))
					return false;
			return true;
		});

		// share privately: the code the list shows finds the private theme
		list.showMenu("Night Sky", false);
		a.findViewById(R.id.btn_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_via_search_code).performClick();
		sendUploadForm("1234");
		String title = a.getString(R.string.tm_share_select_search_code);
		// The search-code dialog only appears once the upload has answered; the first line of its
		// message is the code.
		idleUntil(() -> title.equals(text(ShadowDialog.getLatestDialog(), R.id.hnkdialog_title)));
		String code = text(ShadowDialog.getLatestDialog(), R.id.hnkdialog_message).split("\n")[0];
		// The code decodes to the theme index, so a THEME_INDEX search returns the theme just
		// uploaded.
		UserThemeInfoContainer t = themes("" + HNKUtils.NumberEncoder.decode(code), SearchType.THEME_INDEX).get(0);
		assertEquals("Night Sky", t.mThemeName);
		assertEquals("Painter", t.mOwnerNickName);
		assertTrue(t.mIsPrivate && t.mIsMine && t.mIsEditable);
		assertFalse(t.mExpireDate.isEmpty());
		// The stored password is the MD5 of the fixed prefix joined to the entered password, not
		// the password itself.
		assertEquals(HNKUtils.getMD5Hash("TMPassMod1234"), t.mPassword);
		// A private share must not show up in the public listing.
		assertTrue(themes(null, SearchType.NORMAL).isEmpty());

		// publish to ThemeHub
		list.showMenu("Night Sky", false);
		a.findViewById(R.id.btn_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_via_theme_hub).performClick();
		sendUploadForm(null);
		// Published to ThemeHub, the same project now appears once in the public listing, this
		// time without the private flag.
		idleUntil(() -> themes(null, SearchType.NORMAL).size() == 1);
		UserThemeInfoContainer hub = themes(null, SearchType.NORMAL).get(0);
		assertEquals("Stars at night", hub.mAuthorComment);
		assertFalse(hub.mIsPrivate);
		assertTrue(hub.mIsMine);
		// The completion toast follows the upload's answer, so it is awaited rather than checked
		// at once.
		idleUntil(() -> a.getString(R.string.tm_project_manager_sending_completed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewReplyToMyThemeReachesMeAsANotification() throws Exception {
		makeProject("Sea");
		// Uploaded with no password, 0 days and public; the returned index names the theme the
		// reply attaches to.
		int index = upload(Robolectric.buildActivity(HNKActivity.class).setup().get(), "Sea", null, 0, false);
		ThemeHubConfigs c = ThemeHubConfigs.getCurrent();
		String me = c.USER_ID;
		// The reply is sent under another user id so that it counts as someone else's; the owner's
		// id is put back before the check runs.
		c.USER_ID = "reader";
		ThemeHubServerIOUtils.pushReply("" + index, "Reader", "Lovely colours", null);
		c.USER_ID = me;

		LKNotificationManager service = Robolectric.buildService(LKNotificationManager.class).create().get();
		// The periodic server check is run once by hand instead of waiting for its schedule.
		service.mServerCheckRunnable.run();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Lovely colours", shadowOf(n).getContentText().toString());
		// The notification's tap intent carries the theme index as a string extra.
		assertEquals("" + index, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("NEW_REPLY_THEME_INDEX"));

		// delivered once
		service.mServerCheckRunnable.run();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).size());
	}

	/** Puts the operator's file in the server's data folder. */
	private void operatorFile(String name, String content) throws Exception {
		// Written as UTF-8 so non-ASCII operator texts reach the app unchanged.
		Files.write(new File(data, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** The project list as it opens after the start-up config with the operator's adcommand.xml. */
	private LKProjectListActivity openListWithConfig(String config) throws Exception {
		// The file is in place before receiveConfig, so the refetched start-up config includes it;
		// the root must still be this server's afterwards.
		operatorFile("adcommand.xml", config);
		receiveConfig();
		assertEquals(server.getRoot(), LKServerIOUtils.getServerConfig().SERVER_PROGRAM_ROOT);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(LKProjectListActivity.class).setup().get();
	}

	/**
	 * Returns the first showing dialog whose message equals the text, or null when none does, so
	 * callers assert non-null.
	 */
	private static Dialog shownWithMessage(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.hnkdialog_message) != null && text(d, R.id.hnkdialog_message).equals(message))
				return d;
		return null;
	}

	@Test
	public void theOperatorsStartUpNoticeAndToastShowWhenTheProjectListOpens() throws Exception {
		// One config file carries both an alert notice and a toast, and both must appear when the
		// list opens.
		openListWithConfig("<alert_notice value=\"오늘 밤 서버 점검\"/><toast value=\"Welcome back\"/>");
		assertNotNull(shownWithMessage("오늘 밤 서버 점검"));
		assertTrue(ShadowToast.showedToast("Welcome back"));
	}

	@Test
	public void aBannedUserIsToldSoAndTheAppEnds() throws Exception {
		LKProjectListActivity a = openListWithConfig("<banned value=\"true\"/>");
		Dialog d = shownWithMessage(a.getString(R.string.tm_project_list_activity_not_allowed_user));
		// Confirming the ban dialog exits with status -1, which exitStatusOf captures, and the
		// list is left finishing.
		assertEquals(-1, LKStartTest.exitStatusOf(() -> d.findViewById(R.id.hnkdialog_btn_positive).performClick()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void theOperatorsUpdatePromptShowsWithItsMessage() throws Exception {
		openListWithConfig("<update value=\"Version 2 is out\" force=\"false\"/>");
		assertNotNull(shownWithMessage("Version 2 is out"));
	}

	@Test
	public void theExitDialogShowsOneOfTheOperatorsRecommendedApps() throws Exception {
		new File(data, "images").mkdirs();
		// A 30 by 20 PNG, so the icon can later be recognised by its width.
		try (FileOutputStream out = new FileOutputStream(new File(data, "images/clock.png"))) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The icon address points at this server, so the image must be fetched from it.
		operatorFile("recommendAppList.xml", "<appinfo><name value=\"Big Clock\"/><pkgname value=\"com.example.bigclock\"/>"
				+ "<message value=\"큰 시계\"/><icon value=\"" + server.getRoot() + "images/clock.png\"/></appinfo>");
		// An empty config leaves the start-up free of notices that would get in the way of the
		// back presses.
		LKProjectListActivity a = openListWithConfig("");
		// the list asks for the apps on its own thread: back until the exit dialog has one
		idleUntil(() -> {
			// Each round presses back and keeps the dialog only if it already shows a recommended
			// app; otherwise it is dismissed so the next press opens a fresh one.
			a.onBackPressed();
			Dialog exit = ShadowDialog.getLatestDialog();
			if (exit.findViewById(R.id.app_intro_title) != null)
				return true;
			exit.dismiss();
			return false;
		});
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("Big Clock", text(exit, R.id.app_intro_title));
		assertEquals("큰 시계", text(exit, R.id.app_intro_message));
		ImageView icon = (ImageView) exit.findViewById(R.id.recommend_app_icon);
		// The icon loads on its own; a bitmap 30 wide shows the server's image arrived and was
		// decoded.
		idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 30);
	}
}
