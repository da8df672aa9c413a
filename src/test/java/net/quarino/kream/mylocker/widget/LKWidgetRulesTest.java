/*
 * Checks the rules beneath the jobs, mostly by calling widget and container methods directly
 * instead of going through the UI. It covers a project file written by the editor's container and
 * read back by a plain container, the free version's cap of four widgets on add and on save, the
 * number keypad's entry and password check, and weather widgets on the lock screen fed by the
 * local server. Lock-screen tests write the project, apply it with applyProject and only then
 * build the lock activity, which reads the applied copy. Helpers from LKScreenEditorJobsTest do
 * the view searches, looper idling and editor opening.
 */
package net.quarino.kream.mylocker.widget;

import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.ui.layouteditor.LKWidgetContainerEditable;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKPreferences;

import hubserver.ThemeHubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the project jobs rest on: the project file, the free version's limit, the number keypad. */
@RunWith(RobolectricTestRunner.class)
public class LKWidgetRulesTest {

	@Test
	public void theProjectFileKeepsEachKindOfProperty() {
		LKScreenEditorActivity a = openEditor("Kinds");
		LKWidgetContainerEditable ed = editor(a);
		// The 0x80 alpha shows that the whole 32-bit ARGB value survives, not just its RGB part.
		ed.setBackgroundColor(0x80123456);
		LKWidget clock = new LKAnalogClockWidget(a, null);
		// One float, one boolean and one integer, each read back with its own typed getter.
		clock.getPropSet().setProperty("hand_scale", 0.25f);
		clock.getPropSet().setProperty("second_enable", false);
		clock.getPropSet().setProperty("hour_hand_color", 0xFF00FF00);
		ed.addWidget(clock, true, true);
		LKWidget text = new LKTextWidget(a, null);
		// Characters the file's own encoding must carry: quotes, markup, '&', '+' and '%'.
		text.getPropSet().setProperty("text", "<\"a\"> & b+c 100%");
		text.getPropSet().getChildPropSetByName("txt_main").setProperty("scale", 1.5f);
		text.getPropSet().getChildPropSetByName("txt_main").setProperty("bold", true);
		ed.addWidget(text, true, true);
		idle();
		File f = LKProjectManager.getProjectFile("Kinds");
		ed.writeToFile(f);

		LKWidgetContainer c = new LKWidgetContainer(a, 400, 800);
		assertTrue(c.loadFromFile(f));
		assertEquals(0x80123456, c.mBgColor);
		LKPropSet ps = c.mWidgets.get(0).getPropSet();
		assertEquals(Float.valueOf(0.25f), ps.getProperty("hand_scale", null).getFloatValue());
		assertEquals(Boolean.FALSE, ps.getProperty("second_enable", null).getBooleanValue());
		assertEquals(Integer.valueOf(0xFF00FF00), ps.getProperty("hour_hand_color", null).getIntegerValue());
		// position_x was never set here, yet it comes back from the file as 0.
		assertEquals(Integer.valueOf(0), ps.getProperty("position_x", null).getIntegerValue());
		LKPropSet ts = c.mWidgets.get(1).getPropSet();
		assertEquals("<\"a\"> & b+c 100%", ts.getProperty("text", null).getStringValue());
		// Nested property sets come back under their names, with their own values.
		assertEquals(Float.valueOf(1.5f), ts.getChildPropSetByName("txt_main").getProperty("scale", null).getFloatValue());
		assertEquals(Boolean.TRUE, ts.getChildPropSetByName("txt_main").getProperty("bold", null).getBooleanValue());
	}

	@Test
	public void theFreeVersionKeepsFourWidgetsAndSavesNoMore() {
		// The test relies on the free project type being in effect.
		assertEquals(0, LKAppManager.getProjectType());
		LKScreenEditorActivity a = openEditor("Five");
		LKWidgetContainerEditable ed = editor(a);
		for (int i = 0; i < 4; i++) add(a, R.id.menu_add_dclock_widget);
		add(a, R.id.menu_add_date_widget);
		// The fifth add is refused: the count stays at 4, and the latest dialog offers Pro.
		assertEquals(4, ed.getWidgetCount());
		assertTrue(latestDialogSays(a.getString(R.string.tm_general_get_pro)));

		// A project that holds five (made elsewhere) opens, but Save offers Pro and writes nothing.
		ed.addWidget(new LKDateWidget(a, null), true, true);
		idle();
		File f = LKProjectManager.getProjectFile("Five");
		ed.writeToFile(f);
		// The length is kept to show that the refused save leaves the file untouched.
		long written = f.length();
		a = openEditor("Five");
		assertEquals(5, editor(a).getWidgetCount());
		// One widget is swapped for another, so the count stays at five and the save would have
		// something new to write.
		editor(a).removeWidget(editor(a).mWidgets.get(0));
		editor(a).addWidget(new LKBatteryWidget(a, null), true, true);
		idle();
		save(a);
		// A refused save keeps the editor open.
		assertFalse(a.isFinishing());
		assertTrue(latestDialogSays(a.getString(R.string.tm_general_get_pro)));
		assertEquals(written, f.length());
		// The file still starts with the clock that was removed, not with the battery added before
		// the refused save.
		assertEquals("LKClockWidget", types(loadedFrom(a, f)).get(0));
	}

	static boolean latestDialogSays(String text) {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class, text) != null;
	}

	static LKWidgetContainer loadedFrom(LKScreenEditorActivity a, File f) {
		LKWidgetContainer c = new LKWidgetContainer(a, 400, 800);
		// The boolean from loadFromFile is ignored; callers assert on the contents instead.
		c.loadFromFile(f);
		return c;
	}

	/** Taps the keypad's keys, as a finger would, at the middle of each key's cell. */
	static void enter(LKNumberUnlockWidget w, String digits) {
		// The keypad is a grid of 3 columns and 4 rows: digits 1 to 9 fill cells 0 to 8 left to
		// right, and 0 is cell 10, the middle of the last row. E.g. '5' is cell 4, so x = (1 +
		// 0.5) / 3 = half the width and y = (1 + 0.5) / 4 = 3/8 of the height.
		LKNodeView keypad = w.mKeypadView;
		for (char ch : digits.toCharArray()) {
			int d = ch - '0';
			int cell = d == 0 ? 10 : d - 1;
			float x = (cell % 3 + 0.5f) / 3 * keypad.getWidth(), y = (cell / 3 + 0.5f) / 4 * keypad.getHeight();
			long t = SystemClock.uptimeMillis();
			// Down and up share one timestamp and one point, so each key gets a tap with no
			// movement.
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
				keypad.dispatchTouchEvent(e);
				e.recycle();
			}
			idle();
		}
	}

	@Test
	public void theKeypadJoinsFourDigitsAndListsEachEntry() {
		LKScreenEditorActivity a = openEditor("Keypad");
		LKNumberUnlockWidget w = new LKNumberUnlockWidget(a, null);
		a.setContentView(w);
		idle();
		final List<Integer> counts = new ArrayList<Integer>();
		// Counts are collected in order, to check that each digit is reported as it arrives.
		w.setOnNumberEnteredListener(new LKNumberUnlockWidget.OnNumberEnteredListener() {
			@Override
			public void onNumberEntered(LKNumberUnlockWidget widget, int count) {
				counts.add(count);
			}
		});
		assertNull(w.getSelectedSequenceString());
		// Five digits are entered, but only the first four are joined with '#'.
		enter(w, "90210");
		// Without a lock screen the entry is kept for the caller, and a fifth digit is ignored.
		assertEquals("9#0#2#1", w.getSelectedSequenceString());
		assertEquals(java.util.Arrays.asList(1, 2, 3, 4), counts);
		// Clearing returns to null, the state before any entry.
		w.clearSelection();
		assertNull(w.getSelectedSequenceString());
	}

	@Test
	public void onTheLockScreenTheKeypadUnlocksOnlyWithTheStoredPassword() {
		LKScreenEditorActivity a = openEditor("Locked");
		LKWidget keypad = new LKNumberUnlockWidget(a, null);
		keypad.getPropSet().setProperty("position_y", 40);
		keypad.getPropSet().setProperty("height", 40);
		editor(a).addWidget(keypad, true, true);
		idle();
		editor(a).writeToFile(LKProjectManager.getProjectFile("Locked"));
		assertTrue(LKProjectManager.applyProject("Locked", false));
		// Stored in the same '#'-joined form that the keypad produces.
		LKAppManager.setNumberLockPassword("1#2#3#4");

		LKLockScreenActivity lock = Robolectric.buildActivity(LKLockScreenActivity.class).setup().get();
		idle();
		LKNumberUnlockWidget w = find(lock.getWindow().getDecorView(), LKNumberUnlockWidget.class, null);
		// Wrong order: the lock stays, a toast reports it, the wrong count goes to 1 and the entry
		// is cleared for a new try.
		enter(w, "4321");
		assertFalse(lock.isFinishing());
		assertEquals(a.getString(R.string.lk_general_incorrect_password), ShadowToast.getTextOfLatestToast());
		assertEquals(1, HNKPreferences.getPreferences().getInt("WRONG_PASSWORD_COUNT", 0));
		assertNull(w.getSelectedSequenceString());

		// The right digits finish the lock screen and reset the wrong count to 0.
		enter(w, "1234");
		assertTrue(lock.isFinishing());
		assertEquals(0, HNKPreferences.getPreferences().getInt("WRONG_PASSWORD_COUNT", 0));
	}

	@Test
	public void onTheLockScreenWeatherWidgetsShowTheirCitysNameTemperatureAndIcon() throws Exception {
		ThemeHubServer server = weatherServer();
		try {
			// the icons come from the app's server
			RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
					.putString("SERVER_ROOT", server.getRoot()).commit();
			// The server config is reset so that the new SERVER_ROOT is read, instead of a value
			// kept from earlier.
			LKServerIOUtils.getServerConfig().reset();
			LKScreenEditorActivity a = openEditor("Weather");
			// Lower- and upper-case city names, each with a different unit.
			String[][] settings = { { "seoul", "celsius" }, { "BUSAN", "fahrenheit" } };
			for (String[] set : settings) {
				LKWidget w = new LKWeatherWidget(a, null);
				w.getPropSet().setProperty("city", set[0]);
				w.getPropSet().setProperty("temperature_unit", set[1]);
				editor(a).addWidget(w, true, true);
			}
			idle();
			editor(a).writeToFile(LKProjectManager.getProjectFile("Weather"));
			assertTrue(LKProjectManager.applyProject("Weather", false));

			LKLockScreenActivity lock = Robolectric.buildActivity(LKLockScreenActivity.class).setup().get();
			List<LKWidget> shown = find(lock.getWindow().getDecorView(), LKLockScreenView.class, null).getWidgetContainer().mWidgets;
			LKWeatherWidget seoul = (LKWeatherWidget) shown.get(0), busan = (LKWeatherWidget) shown.get(1);
			// Waits up to about 15 seconds for both names to show, idling so that results posted
			// to the main thread are applied.
			for (int i = 0; i < 1500 && !("Seoul".equals(seoul.mWeatherCityNode.getText()) && "Busan".equals(busan.mWeatherCityNode.getText())); i++) {
				Thread.sleep(10);
				idle();
			}
			assertEquals("Seoul", seoul.mWeatherCityNode.getText());
			// 21.5 is shown with two decimals and °C.
			assertEquals("21.50\u00b0C", seoul.mWeatherInfoNode.getText());
			// The 30 px icon shows that Seoul got 01d, and the 50 px icon below shows that Busan
			// got 13n.
			assertEquals(30, seoul.mWeatherIconNode.getBitmap().getWidth());
			assertEquals("Busan", busan.mWeatherCityNode.getText());
			// Busan's -3 is in Celsius, and the fahrenheit setting converts it: -3 × 9/5 + 32 =
			// 26.6, shown as 26.60°F.
			assertEquals("26.60\u00b0F", busan.mWeatherInfoNode.getText());
			assertEquals(50, busan.mWeatherIconNode.getBitmap().getWidth());
		} finally {
			server.stop();
		}
	}
}
