/*
 * Drives the whole locker under Robolectric: a packed and applied project, the LKService that
 * reacts to screen-off, the lock screen activity it starts, the settings and change-password
 * screens, and the home activity. Helpers write and apply an encrypted project, send screen-off
 * and return the started intent, build the activity that intent names, and feed taps, drags,
 * keypad digits and patterns as MotionEvents. Shared state is kept in LKAppManager, HNKPreferences
 * and LKServerIOUtils statics, so setUp clears it before each test. Tests that need the server
 * start a ThemeHubServer and point SERVER_ROOT at it, then poll the main looper until the
 * background reply is handled.
 */
package net.quarino.kream.mylocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.mylocker.ui.LKChangePasswordActivity;
import net.quarino.kream.mylocker.ui.LKSettingActivity;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBlur;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBrush;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectCircle;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectSnow;
import net.quarino.kream.mylocker.widget.LKLockScreenView;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;

import hubserver.ThemeHubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The lock screen as the service shows it: lock and unlock, settings, passwords and the home key. */
@RunWith(RobolectricTestRunner.class)
public class LKLockScreenTest {
	/**
	 * Widget fragments placed inside the locker element by applyProject; the type picks the unlock
	 * widget, a keypad or a 3x3 pattern grid, found later as an LKNodeView.
	 */
	private static final String NUMBER_WIDGET = "<widget type=\"NumberUnlockWidget\"></widget>\n";
	private static final String PATTERN_WIDGET = "<widget type=\"PatternUnlockWidget\"></widget>\n";

	private Application app;
	private ShadowApplication shadowApp;
	/**
	 * Collects the shadow of every MediaPlayer made during a test, filled by the create listener
	 * set in setUp.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Built by the first screenOff of a test and reused by later calls in that same test.
	 */
	private LKService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HNKPreferences.getPreferences().clear();
		// The lock screen asks the server for its banner when it pauses: no server listens here.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("SERVER_ROOT", "http://127.0.0.1:9/MLKThemeHub/").commit();
		// Reset so the server config is read again with the SERVER_ROOT just written.
		LKServerIOUtils.getServerConfig().reset();
		shadowApp = shadowOf(app);
		// A lock screen view kept by an earlier test's activity belongs to that test's application.
		LKAppManager.popLockScreenView();
		// With the locker on, a screen-off broadcast starts a lock screen activity.
		LKAppManager.setEnableLocker(true);
		// Gives every media source a 150 ms duration with no preparation delay, so unlock sounds
		// can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(150, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> sounds.add(shadow));
	}

	@After
	public void tearDown() {
		// The create listener is static and would otherwise keep adding players into this test
		// instance's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	/** Writes a project file as the editor saves it, and applies it as the project list does. */
	private static void applyProject(String effect, String widgets) throws Exception {
		applyProject(effect, widgets, false);
	}

	private static void applyProject(String effect, String widgets, boolean activateNow) throws Exception {
		File dir = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "testproject");
		// Removes files from an earlier call so only the new layout.xml is packed.
		HNKUtils.delete(dir);
		dir.mkdirs();
		// With a null effect the unlock_effect attribute is left out entirely.
		String xml = "<locker g_width=\"40\" g_height=\"80\" g_bgcolor=\"-16777216\""
				+ (effect == null ? "" : " unlock_effect=\"" + effect + "\"") + ">\n" + widgets + "</locker>\n";
		// layout.xml is stored AES-encoded with a key derived from the package code path and MKEY,
		// and packed with the project sign key.
		String key = LKAppManager.getAKey(LKAppManager.getContext().getPackageCodePath(), LKAppManager.MKEY);
		FileWriter w = new FileWriter(new File(dir, "layout.xml"));
		w.write(HNKUtils.AES_Encode(key, xml));
		w.close();
		File project = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "test.mlk");
		new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY).genTMFFile(dir.getPath(), project.getPath());
		// activateNow is passed straight through; with true the lock screen is shown at once, as
		// applyingAProjectShowsItAtOnceWhateverTheDelay checks.
		assertTrue(LKProjectManager.applyProject(project, activateNow));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen goes off with the service running; returns the lock screen it starts, or null. */
	private Intent screenOff() {
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1 after create.
		if (service == null) {
			service = Robolectric.buildService(LKService.class).create().startCommand(0, 1).get();
		}
		// Cleared so the intent returned is only one started by this screen-off.
		shadowApp.clearNextStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Null when no lock screen was started, such as when the locker is off or a lock delay is
		// pending.
		return shadowApp.getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<LKLockScreenActivity> show(Intent lock) {
		Class<? extends LKLockScreenActivity> c;
		try {
			// The intent may name LKLockScreenActivity or its transparent subclass, so the class
			// is loaded by name to build the right one.
			c = (Class<? extends LKLockScreenActivity>) Class.forName(lock.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// setup runs create, start and resume; the idle afterwards runs work those steps posted.
		ActivityController<LKLockScreenActivity> ac = (ActivityController<LKLockScreenActivity>) Robolectric.buildActivity(c, lock).setup();
		idle();
		return ac;
	}

	private static LKLockScreenView lockView(Activity a) {
		// The lock screen view is the first child of widget_container.
		return (LKLockScreenView) ((FrameLayout) a.findViewById(R.id.widget_container)).getChildAt(0);
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float distance) {
		touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		touch(v, MotionEvent.ACTION_MOVE, 5 + distance, 5);
		touch(v, MotionEvent.ACTION_UP, 5 + distance, 5);
	}

	/**
	 * Depth-first search that returns the first view of the given type, v itself included, or null
	 * if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps each digit on a number keypad (1-9 in three rows, 0 under 8). */
	private static void enterNumber(LKNodeView keypad, int... digits) {
		for (int d : digits) {
			// Cells run 0-8 for digits 1-9 in three rows, and 0 takes cell 10, column 1 of row 3,
			// under 8. For example, 5 is cell 4, so x is 1.5/3 of the width and y is 1.5/4 of the
			// height.
			int cell = d == 0 ? 10 : d - 1;
			float x = ((cell % 3) + 0.5f) / 3 * keypad.getWidth();
			float y = ((cell / 3) + 0.5f) / 4 * keypad.getHeight();
			touch(keypad, MotionEvent.ACTION_DOWN, x, y);
			touch(keypad, MotionEvent.ACTION_UP, x, y);
		}
	}

	/** Draws a pattern over the 3x3 grid through the given points (0 top left, 8 bottom right). */
	private static void drawPattern(LKNodeView grid, int... points) {
		// Points sit at 15%, 50% and 85% of each side, with p % 3 as the column and p / 3 as the
		// row; point 5 is at 0.85 of the width and 0.5 of the height.
		float[] at = {0.15f, 0.5f, 0.85f};
		touch(grid, MotionEvent.ACTION_DOWN, at[points[0] % 3] * grid.getWidth(), at[points[0] / 3] * grid.getHeight());
		for (int p : points) {
			touch(grid, MotionEvent.ACTION_MOVE, at[p % 3] * grid.getWidth(), at[p / 3] * grid.getHeight());
		}
		int last = points[points.length - 1];
		touch(grid, MotionEvent.ACTION_UP, at[last % 3] * grid.getWidth(), at[last / 3] * grid.getHeight());
	}

	private static boolean clickText(View v, String text) {
		// The first TextView whose text matches exactly is clicked; a match whose performClick
		// returns false lets the search go on to later views.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static void chooseInDialog(String text) {
		assertTrue(text, clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
		idle();
	}

	private void setTopTask(ComponentName top) {
		// The running-task list is replaced by one task with this component as both top and base
		// activity, which is what the home-key and relaunch checks read.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = top;
		t.baseActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	@Test
	public void screenOffShowsTheAppliedProjectAndItsEffectUnlocksWithTheSound() throws Exception {
		applyProject("Circle", "");
		Intent lock = screenOff();
		assertEquals(LKLockScreenActivity.class.getName(), lock.getComponent().getClassName());

		LKLockScreenActivity a = show(lock).get();
		LKLockScreenUnlockEffect effect = lockView(a).getWidgetContainer().getUnlockEffect();
		assertTrue(effect instanceof LKLockScreenUnlockEffectCircle);
		assertSame(lockView(a), effect.getParent());
		assertTrue(sounds.isEmpty());

		// Twice unlock_distance is used because Circle unlocks past one unlock_distance, as
		// unlockEffectsUnlockPastTheirDistanceAndNotBefore shows.
		drag(effect, 2 * app.getResources().getDimensionPixelSize(R.dimen.unlock_distance));
		assertTrue(a.isFinishing());
		// The first player made after setUp plays unlock01, the sound used when none was chosen.
		assertEquals(R.raw.unlock01, sounds.get(0).getSourceResId());
		assertTrue(sounds.get(0).isReallyPlaying());
	}

	@Test
	public void applyingAProjectShowsItAtOnceWhateverTheDelay() throws Exception {
		LKAppManager.setLockDelayTime(5000);
		// With a 5-second delay the screen-off starts nothing yet.
		assertNull(screenOff());
		applyProject("Snow", "", true);
		idle();
		Intent lock = shadowApp.getNextStartedActivity();
		assertEquals(LKLockScreenActivity.class.getName(), lock.getComponent().getClassName());
		assertTrue(lockView(show(lock).get()).getWidgetContainer().getUnlockEffect() instanceof LKLockScreenUnlockEffectSnow);
	}

	@Test
	public void aWrongPatternKeepsTheLockAndCountsATryTheStoredOneUnlocks() throws Exception {
		LKAppManager.setPatternLockPassword("0#4#8#5");
		applyProject(null, PATTERN_WIDGET);
		LKLockScreenActivity a = show(screenOff()).get();
		LKLockScreenUnlockEffect effect = lockView(a).getWidgetContainer().getUnlockEffect();
		// A project without unlock_effect has no effect, or one that is not attached to a view.
		assertTrue(effect == null || effect.getParent() == null);
		// The offer to set a password stays hidden because a pattern password is already stored.
		assertEquals(View.GONE, a.findViewById(R.id.lockscreen_info_layout).getVisibility());
		LKNodeView grid = find(lockView(a), LKNodeView.class);

		drawPattern(grid, 0, 4, 8, 7);
		assertFalse(a.isFinishing());
		// tryWrongPassword itself adds a try, so 2 means the wrong pattern counted exactly one.
		assertEquals(2, LKAppManager.tryWrongPassword());

		drawPattern(grid, 0, 4, 8, 5);
		assertTrue(a.isFinishing());
		// The stored pattern unlocks and clears the count, so the next try is number 1 again.
		assertEquals(1, LKAppManager.tryWrongPassword());
	}

	@Test
	public void afterTooManyWrongTriesTheMasterKeyIsAskedForAndTheServerRefusesIt() throws Exception {
		ThemeHubServer server = new ThemeHubServer(0, new File(app.getCacheDir(), "hub")).start();
		SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
		try {
			pref.edit().putString("SERVER_ROOT", server.getRoot()).commit();
			LKServerIOUtils.getServerConfig().reset();
			LKAppManager.setNumberLockPassword("1#2#3#4");
			// Fifty wrong tries are stored up front, so the next wrong entry brings up the master
			// key dialog.
			for (int i = 0; i < 50; i++) LKAppManager.tryWrongPassword();
			applyProject(null, NUMBER_WIDGET);
			LKLockScreenActivity a = show(screenOff()).get();
			enterNumber(find(lockView(a), LKNodeView.class), 5, 5, 5, 5);

			View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((EditText) dialog.findViewById(R.id.et_master_key)).setText("0000");
			// The toast count is taken first, so the loop below waits for a new toast and not an
			// old one.
			int toasts = ShadowToast.shownToastCount();
			chooseInDialog(a.getString(R.string.hnk_ok));
			// The key is checked against the server away from the main thread; this polls for up
			// to about 5 seconds, 100 times 50 ms, idling the looper so the reply can be shown.
			for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) {
				Thread.sleep(50);
				idle();
			}
			assertEquals(a.getString(R.string.lk_general_incorrect_password), ShadowToast.getTextOfLatestToast());
			// A refused key leaves the lock screen open.
			assertFalse(a.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theOperatorsNoticeShowsOnTheLockThatRefreshesNoticesUntilItsCount() throws Exception {
		File data = new File(app.getCacheDir(), "hub");
		ThemeHubServer server = new ThemeHubServer(0, data).start();
		try {
			new File(data, "images").mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(data, "images/sale.png"))) {
				// A 30 by 20 PNG, so a width of 30 later shows that this served image was loaded.
				Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The notice carries a count of 1, so it is shown on one lock only.
			Files.write(new File(data, "lockscreen_noti.xml").toPath(), ("<noti value=\"sale1\"><title value=\"Sale\"/><message value=\"반값 세일\"/>"
					+ "<img value=\"" + server.getRoot() + "images/sale.png\"/><count value=\"1\"/></noti>").getBytes(StandardCharsets.UTF_8));
			app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("SERVER_ROOT", server.getRoot()).commit();
			LKServerIOUtils.getServerConfig().reset();
			applyProject("Circle", "");
			// a lock asks for its notice when it pauses; the server is asked once in eleven, this time
			LKServerIOUtils.mLockSendCount = 10;
			ActivityController<LKLockScreenActivity> ac = show(screenOff());
			View noti = ac.get().findViewById(R.id.noti_view);
			ac.pause();
			// Waits up to about 10 seconds for the notice view's noti_ready tag to turn true.
			for (int i = 0; i < 500 && !(Boolean) noti.getTag(R.id.noti_ready); i++) {
				Thread.sleep(20);
				idle();
			}
			// The notice is made visible when the screen comes back on.
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			idle();
			assertEquals(View.VISIBLE, noti.getVisibility());
			assertEquals("반값 세일", ((TextView) noti.findViewById(R.id.noti_txt)).getText().toString());
			assertEquals(30, ((BitmapDrawable) ((ImageView) noti.findViewById(R.id.noti_img)).getDrawable()).getBitmap().getWidth());
			ac.stop().destroy();
			// unlocked while the notice shows: the app outlives the notice's time
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

			// shown once, as its count says: the next lock has none
			ac = show(screenOff());
			noti = ac.get().findViewById(R.id.noti_view);
			ac.pause();
			// Waits while mLockSendCount is still zero, up to about 10 seconds, for the second
			// pause to be counted, then half a second more for any late reply.
			for (int i = 0; i < 500 && LKServerIOUtils.mLockSendCount == 0; i++) {
				Thread.sleep(20);
				idle();
			}
			Thread.sleep(500);
			idle();
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			idle();
			// The count of 1 is used up, so this lock shows no notice.
			assertNotEquals(View.VISIBLE, noti.getVisibility());
		} finally {
			server.stop();
			// mLockNotiInfo is static and would carry this notice into later tests.
			LKServerIOUtils.mLockNotiInfo = null;
		}
	}

	@Test
	public void anUnsetPasswordIsOfferedOnTheLockScreen() throws Exception {
		applyProject(null, PATTERN_WIDGET);
		LKLockScreenActivity a = show(screenOff()).get();
		// No password is set, so the lock screen offers to set one.
		assertEquals(View.VISIBLE, a.findViewById(R.id.lockscreen_info_layout).getVisibility());

		a.findViewById(R.id.lockscreen_info_button_move).performClick();
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LKChangePasswordActivity.class.getName(), next.getComponent().getClassName());
		// Type 1 is the pattern password, matching the pattern widget of this project.
		assertEquals(1, next.getIntExtra("PASSWORD_TYPE", -1));
	}

	@Test
	public void settingsAreKeptAndTakeEffect() throws Exception {
		applyProject("Circle", "");
		ActivityController<LKSettingActivity> sc = Robolectric.buildActivity(LKSettingActivity.class).setup();
		LKSettingActivity s = sc.get();

		// Each click toggles the stored setting, so the second click below turns the locker back
		// on.
		s.findViewById(R.id.btn_enable_locker).performClick();
		assertFalse(LKAppManager.isLockerEnabled());
		assertNull(screenOff());
		s.findViewById(R.id.btn_enable_locker).performClick();
		assertTrue(LKAppManager.isLockerEnabled());

		s.findViewById(R.id.btn_transparent_bg).performClick();
		assertEquals(LKLockScreenActivityTransparent.class.getName(), screenOff().getComponent().getClassName());
		// Power saving turns the transparent background off, and the plain lock screen class is
		// used again.
		s.findViewById(R.id.btn_power_saving).performClick();
		assertTrue(LKAppManager.isPowerSavingModeEnabled());
		assertFalse(LKAppManager.isTransparentBgEnabled());
		assertEquals(LKLockScreenActivity.class.getName(), screenOff().getComponent().getClassName());

		s.findViewById(R.id.btn_show_locker_notibar).performClick();
		boolean notibar = LKAppManager.isShowLockerNotibar();
		// Whatever state the click left, FLAG_FULLSCREEN must be set exactly when the notibar is
		// hidden.
		int flags = show(screenOff()).get().getWindow().getAttributes().flags;
		assertEquals(!notibar, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// While the status shows on the notibar, the service runs in the foreground; switching it
		// off stops that.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		s.findViewById(R.id.btn_noti_status).performClick();
		idle();
		assertFalse(LKAppManager.isStatusOnNotibarEnabled());
		assertTrue(shadowOf(service).isForegroundStopped());

		String sec = s.getString(R.string.lk_setting_activity_option_lock_delay_time_second);
		s.findViewById(R.id.btn_lock_delay_time_settings).performClick();
		chooseInDialog("3 " + sec);
		assertEquals(3000, LKAppManager.getLockDelayTime());
		// With a 3-second delay the screen-off starts nothing until the main looper has advanced 3
		// seconds.
		assertNull(screenOff());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LKLockScreenActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

		s.findViewById(R.id.btn_security_settings).performClick();
		chooseInDialog(s.getString(R.string.lk_setting_activity_option_security_always));
		assertEquals(2, LKAppManager.getSecurityMode());

		s.findViewById(R.id.btn_unlock_sound_settings).performClick();
		chooseInDialog(s.getString(R.string.lk_unlock_sound_03));
		assertEquals(3, LKResourceManager.getUnlockSound());
		// Choosing a sound plays it, so the newest player holds unlock03.
		assertEquals(R.raw.unlock03, sounds.get(sounds.size() - 1).getSourceResId());

		s.findViewById(R.id.btn_comment_alarm).performClick();
		// The getter defaults to true, so false can only come from the click.
		assertFalse(HNKPreferences.getPreferences().getBoolean("NOTI_ENABLED", true));
		sc.pause().stop().destroy();

		// A new settings screen shows what was kept.
		LKSettingActivity again = Robolectric.setupActivity(LKSettingActivity.class);
		assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.toggle_enable_locker)).isChecked());
		assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.toggle_enable_power_saving)).isChecked());
		assertFalse(((android.widget.ToggleButton) again.findViewById(R.id.toggle_enable_noti_status)).isChecked());
		assertEquals(s.getString(R.string.lk_setting_activity_option_security_always),
				((TextView) again.findViewById(R.id.security_settings_value)).getText().toString());
		assertEquals("3 " + sec, ((TextView) again.findViewById(R.id.lock_delay_time_settings_value)).getText().toString());
	}

	@Test
	public void aNumberPasswordSetTwiceInSettingsIsAskedByTheLockScreen() throws Exception {
		LKSettingActivity s = Robolectric.setupActivity(LKSettingActivity.class);
		s.findViewById(R.id.btn_change_number_lock).performClick();
		LKChangePasswordActivity p = Robolectric.buildActivity(LKChangePasswordActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		idle();
		LKNodeView keypad = find(p.findViewById(R.id.change_password_main), LKNodeView.class);

		enterNumber(keypad, 1, 2, 3, 4);
		p.findViewById(R.id.btn_ok).performClick();
		// A different confirmation leaves no password stored.
		enterNumber(keypad, 1, 2, 3, 5);
		assertNull(LKAppManager.getNumberLockPassword());
		enterNumber(keypad, 1, 2, 3, 4);
		p.findViewById(R.id.btn_ok).performClick();
		// The dialog after the matching entry is answered No, and the password is stored as the
		// screen finishes.
		chooseInDialog(p.getString(R.string.hnk_no));
		assertTrue(p.isFinishing());
		assertEquals("1#2#3#4", LKAppManager.getNumberLockPassword());

		LKAppManager.setSecurityMode(1);
		applyProject(null, NUMBER_WIDGET);
		LKLockScreenActivity a = show(screenOff()).get();
		// Mode 1 with a number password set puts the lock screen in password mode.
		assertTrue(LKAppManager.isPasswordLocked());
		keypad = find(lockView(a), LKNodeView.class);
		enterNumber(keypad, 4, 3, 2, 1);
		assertFalse(a.isFinishing());
		enterNumber(keypad, 1, 2, 3, 4);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aPatternPasswordNeedsFourPointsAndTheSameTwice() {
		Intent i = new Intent(app, LKChangePasswordActivity.class).putExtra("PASSWORD_TYPE", 1);
		LKChangePasswordActivity p = Robolectric.buildActivity(LKChangePasswordActivity.class, i).setup().get();
		idle();
		LKNodeView grid = find(p.findViewById(R.id.change_password_main), LKNodeView.class);

		// A two-point pattern is refused, and the title still asks for a new password.
		drawPattern(grid, 0, 1);
		p.findViewById(R.id.btn_ok).performClick();
		assertEquals(p.getString(R.string.lk_password_activity_enter_new_password),
				((TextView) p.findViewById(R.id.change_password_title)).getText().toString());

		drawPattern(grid, 0, 1, 2, 5);
		p.findViewById(R.id.btn_ok).performClick();
		drawPattern(grid, 0, 1, 2, 4);
		// A confirmation that differs from the first pattern leaves the OK button without text.
		assertEquals("", ((TextView) p.findViewById(R.id.btn_ok)).getText().toString());
		drawPattern(grid, 0, 1, 2, 5);
		p.findViewById(R.id.btn_ok).performClick();
		chooseInDialog(p.getString(R.string.hnk_no));
		assertEquals("0#1#2#5", LKAppManager.getPatternLockPassword());
	}

	@Test
	public void theHomeKeyBringsTheLockScreenBackAndOtherwiseOpensTheLauncher() {
		setTopTask(new ComponentName(app, LKLockScreenActivity.class));
		// With the lock screen on top and not unlocked, Home brings it back to the front and the
		// home activity finishes.
		LKLockScreenActivity.UNLOCKED = false;
		LKHomeActivity h = Robolectric.setupActivity(LKHomeActivity.class);
		Intent back = shadowOf(h).getNextStartedActivity();
		assertEquals(LKLockScreenActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(h.isFinishing());

		ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		// The only other launcher, registered with the MAIN, HOME and DEFAULT filter used for home
		// screens.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
		LKLockScreenActivity.UNLOCKED = true;

		// The only other launcher is saved and opened.
		h = Robolectric.setupActivity(LKHomeActivity.class);
		// The first Home press once unlocked stores the launcher's package and opens it.
		assertEquals("com.example.launcher", HNKPreferences.getPreferences().getString("HOME_PACKAGE_NAME", null));
		assertEquals("com.example.launcher", shadowOf(h).getNextStartedActivity().getPackage());
		// Then it is opened straight away.
		h = Robolectric.setupActivity(LKHomeActivity.class);
		Intent next = shadowOf(h).getNextStartedActivity();
		assertEquals("com.example.launcher", next.getPackage());
		assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(h.isFinishing());
	}

	@Test
	public void leavingTheLockScreenRelaunchesItOnlyInTheModesThatKeepIt() throws Exception {
		setTopTask(new ComponentName("com.example.other", "com.example.other.Main"));
		// Rows pair a project, a security mode and whether the lock is kept: modes 0 and 1 without
		// a password widget let the user leave, while mode 2, and mode 1 with a number widget and
		// stored password, keep the lock.
		String[] projects = {"", "", "", NUMBER_WIDGET};
		int[] modes = {0, 1, 2, 1};
		boolean[] kept = {false, false, true, true};
		LKAppManager.setNumberLockPassword("1#2#3#4");
		for (int i = 0; i < modes.length; i++) {
			LKAppManager.setSecurityMode(modes[i]);
			applyProject("Circle", projects[i]);
			LKAppManager.setNeedToReloadLockscreen(true);
			Intent lock = screenOff();
			// Cleared so only broadcasts sent while showing this lock are examined.
			shadowApp.clearBroadcastIntents();
			ActivityController<LKLockScreenActivity> ac = show(lock);
			boolean statusBarLocked = false;
			for (Intent b : shadowApp.getBroadcastIntents()) {
				statusBarLocked |= LKService.ACTION_LOCK_STATUSBAR.equals(b.getAction());
			}
			assertEquals("mode " + modes[i], kept[i], statusBarLocked);

			// Pausing always finishes the lock screen; only the kept modes start it again.
			ac.pause();
			idle();
			assertTrue(ac.get().isFinishing());
			Intent relaunch = shadowApp.getNextStartedActivity();
			assertEquals("mode " + modes[i], kept[i], relaunch != null);
			if (relaunch != null) {
				assertEquals(LKLockScreenActivity.class.getName(), relaunch.getComponent().getClassName());
			}
			ac.stop().destroy();
		}
	}

	@Test
	public void unlockEffectsUnlockPastTheirDistanceAndNotBefore() {
		float r = app.getResources().getDimensionPixelSize(R.dimen.unlock_distance);
		LKLockScreenUnlockEffect[] effects = {new LKLockScreenUnlockEffectCircle(app, null),
				new LKLockScreenUnlockEffectSnow(app, null), new LKLockScreenUnlockEffectBlur(app, null)};
		// Circle unlocks past one unlock_distance, Snow and Blur past one and a half; 90% of that
		// must not unlock and 110% must unlock exactly once.
		float[] distance = {1f, 1.5f, 1.5f};
		for (int i = 0; i < effects.length; i++) {
			final int[] unlocks = {0};
			effects[i].setOnUnlockListener(() -> unlocks[0]++);
			drag(effects[i], r * distance[i] * 0.9f);
			assertEquals(effects[i].getEffectType(), 0, unlocks[0]);
			drag(effects[i], r * distance[i] * 1.1f);
			assertEquals(effects[i].getEffectType(), 1, unlocks[0]);
		}
	}

	@Test
	public void theBrushEffectTakesATouchAtTheScreensBottomRightCorner() {
		// A screen whose size is no multiple of 8, touched at its last pixel.
		View screen = new View(app);
		// A 405 by 805 screen, neither side a multiple of 8, touched at its last pixel (404, 804);
		// the test passes as long as the touch throws nothing.
		screen.layout(0, 0, 405, 805);
		LKLockScreenUnlockEffectBrush brush = new LKLockScreenUnlockEffectBrush(app, null);
		brush.setTargetView(screen);
		touch(brush, MotionEvent.ACTION_DOWN, 404, 804);
		touch(brush, MotionEvent.ACTION_UP, 404, 804);
	}
}
