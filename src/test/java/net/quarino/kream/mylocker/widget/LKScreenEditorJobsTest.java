/*
 * Drives the layout editor through its real buttons, menus, dialogs and touch events, and holds
 * the static helpers that the other test classes import. openEditor loads a project by name and
 * then builds the editor activity. find and allViews search view trees depth first, while add,
 * touch, save and clickDialogButton each idle the main looper so that posted work has run before
 * the next step. Tests check the editor's widget container, then reopen the project to see what
 * the saved file brought back. weatherServer starts a local ThemeHubServer over a cache folder
 * holding sample weather and icons, for the weather tests here and in LKWidgetRulesTest.
 */
package net.quarino.kream.mylocker.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import hubserver.ThemeHubServer;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.ui.layouteditor.LKWidgetContainerEditable;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectCircle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The layout editor as a user drives it: add, move, resize, configure, delete, save, and load again. */
@RunWith(RobolectricTestRunner.class)
public class LKScreenEditorJobsTest {

	/**
	 * Runs every task already due on the main looper; tasks posted with a delay stay pending.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The project is loaded before the activity is built, because the editor opens whatever
	 * project is loaded; the empty intent carries nothing else.
	 */
	static LKScreenEditorActivity openEditor(String project) {
		LKProjectManager.loadProject(project);
		LKScreenEditorActivity a = Robolectric.buildActivity(LKScreenEditorActivity.class, new Intent()).setup().get();
		idle();
		return a;
	}

	/**
	 * The editable container is found in the view tree instead of through the activity.
	 */
	static LKWidgetContainerEditable editor(LKScreenEditorActivity a) {
		return find(a.getWindow().getDecorView(), LKWidgetContainerEditable.class, null);
	}

	/**
	 * Pre-order depth-first search: the view itself is tested before its children, so the first
	 * match in layout order wins, and null means none. When text is given, a view of the matching
	 * type must be a TextView, or the cast throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Acts only on the latest dialog, so it must be called while the intended dialog is the most
	 * recent one shown.
	 */
	static void clickDialogButton(int buttonId) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(buttonId).performClick();
		idle();
	}

	/**
	 * The add button opens the menu, and the item is then clicked by id; effect items such as the
	 * circle effect are in this menu too.
	 */
	static void add(LKScreenEditorActivity a, int menuId) {
		a.findViewById(R.id.editor_widget_add).performClick();
		idle();
		a.findViewById(menuId).performClick();
		idle();
	}

	/**
	 * Down time and event time are the same instant, and the event is recycled after dispatch; a
	 * drag takes three calls: down, move and up.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/**
	 * Exit asks whether to save; positive saves and finishes the editor unless the save is
	 * refused, as with the free-version limit.
	 */
	static void save(LKScreenEditorActivity a) {
		a.findViewById(R.id.editor_exit).performClick();
		idle();
		clickDialogButton(R.id.hnkdialog_btn_positive);
	}

	/**
	 * Simple class names in container order, for comparison with expected lists.
	 */
	static List<String> types(LKWidgetContainer c) {
		List<String> l = new ArrayList<String>();
		for (LKWidget w : c.mWidgets) l.add(w.getClass().getSimpleName());
		return l;
	}

	@Test
	public void everyWidgetIsAddedSavedAndLoadedBackWithItsProperties() {
		// Each row holds one project's four add-menu ids; expected gives, at the same position,
		// the widget class each id must produce.
		int[][] rounds = {
				{ R.id.menu_add_image_widget, R.id.menu_add_text_widget, R.id.menu_add_memo_widget, R.id.menu_add_dclock_widget },
				{ R.id.menu_add_aclock_widget, R.id.menu_add_date_widget, R.id.menu_add_weather_widget, R.id.menu_add_calendar_widget },
				{ R.id.menu_add_battery_widget, R.id.menu_add_music_player_widget, R.id.menu_add_messages_widget, R.id.menu_add_appicon_widget },
				{ R.id.menu_add_flash_widget, R.id.menu_add_ringer_widget, R.id.menu_add_wifi_widget, R.id.menu_add_number_unlock_widget } };
		String[][] expected = {
				{ "LKImageWidget", "LKTextWidget", "LKMemoWidget", "LKClockWidget" },
				{ "LKAnalogClockWidget", "LKDateWidget", "LKWeatherWidget", "LKCalendarWidget" },
				{ "LKBatteryWidget", "LKMusicPlayerWidget", "LKMessagesWidget", "LKAppIconWidget" },
				{ "LKFlashWidget", "LKRingerWidget", "LKWifiWidget", "LKNumberUnlockWidget" } };

		// The free version keeps four widgets a project, so each round is a project of its own.
		for (int r = 0; r < rounds.length; r++) {
			String name = "Round" + r;
			LKScreenEditorActivity a = openEditor(name);
			for (int id : rounds[r]) {
				add(a, id);
				// The '+' and '%' in the typed text must come back unchanged, which is checked
				// after the project is reopened.
				if (id == R.id.menu_add_text_widget) {
					// The text widget asks for its text first.
					EditText et = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null);
					et.setText("a+b 100%");
					clickDialogButton(R.id.hnkdialog_btn_positive);
				}
			}
			assertEquals(java.util.Arrays.asList(expected[r]), types(editor(a)));
			save(a);
			// A successful save finishes the editor.
			assertTrue(a.isFinishing());
			assertTrue(LKProjectManager.getProjectFile(name).isFile());

			LKWidgetContainerEditable loaded = editor(openEditor(name));
			assertEquals(java.util.Arrays.asList(expected[r]), types(loaded));
			// Only round 0 has the text widget, at index 1.
			if (r == 0) {
				// Stored and shown as typed.
				assertEquals("a+b 100%", loaded.mWidgets.get(1).getPropSet().getProperty("text", "").getStringValue());
				assertEquals("a+b 100%", ((LKTextWidget) loaded.mWidgets.get(1)).mTextNode.getText());
			}
		}
	}

	@Test
	public void aWidgetIsMovedResizedConfiguredAndDeletedAndAnEffectChosen() {
		LKScreenEditorActivity a = openEditor("Edited");
		LKWidgetContainerEditable ed = editor(a);
		add(a, R.id.menu_add_dclock_widget);
		add(a, R.id.menu_add_battery_widget);
		LKWidget clock = ed.mWidgets.get(0);
		LKWidget battery = ed.mWidgets.get(1);

		// A tap selects the widget; a drag then moves it by whole grid cells.
		View cover = clock.getConfigurationCover();
		touch(cover, MotionEvent.ACTION_DOWN, 5, 5);
		touch(cover, MotionEvent.ACTION_UP, 5, 5);
		// The first tap only selects; the drag below starts from the same point on the widget that
		// is now selected.
		assertSame(clock, a.getActiveModifyTarget());
		float gw = ed.getGridWidth(), gh = ed.getGridHeight();
		touch(cover, MotionEvent.ACTION_DOWN, 5, 5);
		// The move is 3 grid widths across and 2 grid heights down, e.g. with a 40 px grid the
		// finger ends at (125, 85), which lands the widget at cell (3, 2).
		touch(cover, MotionEvent.ACTION_MOVE, 5 + 3 * gw, 5 + 2 * gh);
		touch(cover, MotionEvent.ACTION_UP, 5 + 3 * gw, 5 + 2 * gh);
		assertEquals(3, clock.getPositionXInGrid());
		assertEquals(2, clock.getPositionYInGrid());

		// The right-bottom handle widens and lengthens it, the left-top corner staying put.
		int w = clock.getWidthInGrid(), h = clock.getHeightInGrid();
		// The handle has no id, so it is found by the drawable resource its background came from;
		// if several views match, the last in tree order is kept.
		View handle = null;
		for (View v : allViews(a.getWindow().getDecorView())) {
			if (v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.icon_layout_modifier_right_bottom) handle = v;
		}
		touch(handle, MotionEvent.ACTION_DOWN, 0, 0);
		// Dragging 4 cells across and 5 down adds 4 to the width and 5 to the height.
		touch(handle, MotionEvent.ACTION_MOVE, 4 * gw, 5 * gh);
		touch(handle, MotionEvent.ACTION_UP, 4 * gw, 5 * gh);
		assertEquals(w + 4, clock.getWidthInGrid());
		assertEquals(h + 5, clock.getHeightInGrid());
		assertEquals(3, clock.getPositionXInGrid());

		// Settings: AM/PM after the time, on a copy that OK hands back to the widget.
		a.findViewById(R.id.btn_widget_option).performClick();
		idle();
		View panel = a.findViewById(R.id.layout_controller_container);
		find(panel, RadioButton.class, a.getString(R.string.lk_widget_config_clock_show_ampm_back)).performClick();
		assertEquals("front", clock.getPropSet().getProperty("ampm_type", "").getStringValue());
		a.findViewById(R.id.btn_ok).performClick();
		idle();
		assertEquals("back", clock.getPropSet().getProperty("ampm_type", "").getStringValue());

		// Delete the battery widget.
		touch(battery.getConfigurationCover(), MotionEvent.ACTION_DOWN, 5, 5);
		touch(battery.getConfigurationCover(), MotionEvent.ACTION_UP, 5, 5);
		// Delete acts on the selected widget, which is why the tap comes first, and it asks for
		// confirmation.
		a.findViewById(R.id.btn_widget_delete).performClick();
		idle();
		clickDialogButton(R.id.hnkdialog_btn_positive);
		assertEquals(java.util.Arrays.asList("LKClockWidget"), types(ed));

		// An unlock effect, tried and kept.
		add(a, R.id.menu_effect_circle);
		a.findViewById(R.id.btn_effect_ok).performClick();
		idle();
		assertTrue(ed.getUnlockEffect() instanceof LKLockScreenUnlockEffectCircle);

		save(a);
		// Reopening checks that position, size, setting and effect were all written to the file.
		LKWidgetContainerEditable loaded = editor(openEditor("Edited"));
		assertEquals(java.util.Arrays.asList("LKClockWidget"), types(loaded));
		LKWidget c = loaded.mWidgets.get(0);
		assertEquals(3, c.getPositionXInGrid());
		assertEquals(2, c.getPositionYInGrid());
		assertEquals(w + 4, c.getWidthInGrid());
		assertEquals("back", c.getPropSet().getProperty("ampm_type", "").getStringValue());
		assertTrue(loaded.getUnlockEffect() instanceof LKLockScreenUnlockEffectCircle);
	}

	@Test
	public void aLetterTypedInTheTextSettingIsAddedToTheWidgetsText() {
		LKScreenEditorActivity a = openEditor("Typed");
		add(a, R.id.menu_add_text_widget);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText("Hello");
		clickDialogButton(R.id.hnkdialog_btn_positive);
		LKWidget text = editor(a).mWidgets.get(0);
		a.findViewById(R.id.btn_widget_option).performClick();
		idle();
		EditText box = find(a.findViewById(R.id.layout_controller_container), EditText.class, null);
		// Appends to the existing Editable the way a keystroke would, instead of replacing the
		// text, so the setting must pick up edits made in place.
		box.getText().append("!");
		a.findViewById(R.id.btn_ok).performClick();
		idle();
		assertEquals("Hello!", text.getPropSet().getProperty("text", "").getStringValue());
	}

	/** The ThemeHub replacement with the operator's weather for two cities and their icons; the weather setting points at it. */
	static ThemeHubServer weatherServer() throws Exception {
		// Each line of weather.txt names a city and ends with an icon code that names a PNG under
		// WeatherIcons; the icons are 30 and 50 px wide, so a test can tell which one was loaded.
		File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hub");
		new File(data, "WeatherIcons").mkdirs();
		Files.write(new File(data, "weather.txt").toPath(), "Seoul, 21.5, 60, clear sky, 01d\nBusan, -3, 80, light snow, 13n\n".getBytes(StandardCharsets.UTF_8));
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB), "png", new File(data, "WeatherIcons/01d.png"));
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB), "png", new File(data, "WeatherIcons/13n.png"));
		// Port 0 asks for any free port; getRoot then gives the address that goes into the
		// preferences.
		ThemeHubServer server = new ThemeHubServer(0, data).start();
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("WEATHER_ROOT", server.getRoot().replace("MLKThemeHub/", "")).commit();
		return server;
	}

	@Test
	public void theWeatherCitySettingAcceptsACityTheWeatherDataHoldsAndRefusesOneItDoesNot() throws Exception {
		ThemeHubServer server = weatherServer();
		try {
			LKScreenEditorActivity a = openEditor("Weather");
			add(a, R.id.menu_add_weather_widget);
			a.findViewById(R.id.btn_widget_option).performClick();
			idle();
			View panel = a.findViewById(R.id.layout_controller_container);
			EditText city = (EditText) panel.findViewById(R.id.et_city_name);
			TextView check = (TextView) panel.findViewById(R.id.btn_check_validity);
			// Lower-case busan against Busan in the data: the check accepts the name regardless of
			// case.
			city.setText("busan");
			check.performClick();
			String found = "busan found";
			// Polls up to 1500 times at 10 ms (about 15 seconds), idling each time so that the
			// answer posted back to the main thread is shown.
			for (int i = 0; i < 1500 && !found.contentEquals(check.getText()); i++) {
				Thread.sleep(10);
				idle();
			}
			assertEquals(found, check.getText().toString());

			// The check runs on a thread of its own: wait for it to end, whatever it answers.
			city.setText("Atlantis");
			// Threads alive before the click are recorded, so only the default-named ones started
			// by the check are joined, each for up to 20 seconds.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			check.performClick();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
			idle();
			// An unknown city leaves the button showing its prompt text instead of a found
			// message.
			assertEquals(a.getString(R.string.lk_widget_config_weather_city_name_check_validity), check.getText().toString());
			a.findViewById(R.id.btn_ok).performClick();
			idle();
			// OK keeps busan, the last accepted name, and not Atlantis.
			assertEquals("busan", editor(a).mWidgets.get(0).getPropSet().getProperty("city", "").getStringValue());
		} finally {
			server.stop();
		}
	}

	/**
	 * Pre-order list of the view and all of its descendants.
	 */
	static List<View> allViews(View v) {
		List<View> l = new ArrayList<View>();
		l.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(allViews(((ViewGroup) v).getChildAt(i)));
		}
		return l;
	}
}
