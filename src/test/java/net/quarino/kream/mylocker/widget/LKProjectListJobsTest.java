/*
 * Exercises the project list activity as a user would, with external storage mounted, storage
 * permissions granted and preferences cleared before each test. Each test opens the list through
 * openList, which also runs two seconds of the main looper's posted work. It then selects tiles
 * and presses buttons and dialog buttons, and checks the outcome through LKProjectManager's
 * project list and files. Most tests set LKAppManager.FIRST_LAUNCH to false before opening the
 * list, so the three first-run themes do not join the projects they count exactly.
 */
package net.quarino.kream.mylocker.widget;

import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKProjectListActivity;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.util.HNKPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The project jobs as a user starts them from the project list: new theme, rename, copy, delete, apply, first run. */
@RunWith(RobolectricTestRunner.class)
public class LKProjectListJobsTest {

	@Before
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server is a closed port on this machine: its calls fail as they do offline.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("SERVER_ROOT", "http://127.0.0.1:9/MLKThemeHub/").commit();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Cleared so that values written by a previous test do not leak into this one.
		HNKPreferences.getPreferences().clear();
	}

	static Activity openList() {
		Activity list = Robolectric.buildActivity(LKProjectListActivity.class).setup().get();
		// Advancing the looper clock by two seconds also runs work posted with a delay, which a
		// plain idle would leave pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return list;
	}

	/**
	 * Finds the tile by its visible name and climbs to its nearest ancestor with a click listener.
	 */
	static void select(Activity list, String project) {
		android.view.View tile = find(list.getWindow().getDecorView(), TextView.class, project);
		while (!tile.hasOnClickListeners()) tile = (android.view.View) tile.getParent();
		tile.performClick();
		idle();
	}

	/**
	 * Returns the first EditText in the latest dialog, or null if it has none.
	 */
	static EditText dialogEdit() {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null);
	}

	/**
	 * Names in the order getProjectList returns them, which the exact-list assertions rely on.
	 */
	static List<String> projects() {
		List<String> names = new ArrayList<String>();
		for (LKProjectManager.Project p : LKProjectManager.getProjectList(false)) names.add(p.mProjectName);
		return names;
	}

	@Test
	public void theFirstRunCreatesTheThreeBasicThemesAndAppliesOne() {
		// The flag is still true in a fresh environment, so opening the list runs the first-run
		// setup.
		assertTrue(LKAppManager.FIRST_LAUNCH);
		Activity list = openList();
		List<String> names = projects();
		assertEquals(3, names.size());
		for (int res : new int[] { R.string.tm_project_list_view_basic_theme_01, R.string.tm_project_list_view_basic_theme_02, R.string.tm_project_list_view_basic_theme_03 }) {
			String name = list.getString(res);
			assertTrue(names.contains(name));
			// A plain 400 by 800 container is enough to parse a project file and count its
			// widgets.
			LKWidgetContainer c = new LKWidgetContainer(list, 400, 800);
			assertTrue(c.loadFromFile(LKProjectManager.getProjectFile(name)));
			// A clock, a date and an unlock widget each.
			assertEquals(3, c.getWidgetCount());
			assertTrue(c.hasUnlockWidget());
		}
		// First run also applies one theme: the applied locker file exists and the locker is on.
		assertTrue(new File(LKAppManager.APP_APPLIED_LOCKER_PATH).isFile());
		assertTrue(LKAppManager.isLockerEnabled());
	}

	@Test
	public void aNewThemeIsNamedGivenATemplateAndOpensInTheEditor() {
		Activity list = openList();
		list.findViewById(R.id.project_layout_btn_new_project).performClick();
		idle();
		dialogEdit().setText("My theme");
		// The template is chosen by view id in the same dialog, before OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.theme_template_clock_bg).performClick();
		clickDialogButton(R.id.hnkdialog_btn_positive);
		// 300 ms of looper time lets the delayed start of the editor run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		// The editor is started with a plain startActivity, after the project was loaded under the
		// typed name.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(LKScreenEditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("My theme", LKProjectManager.getLoadedProjectName());
		LKScreenEditorActivity editor = Robolectric.buildActivity(LKScreenEditorActivity.class, next).setup().get();
		idle();
		// The clock template: a background image under a clock.
		assertEquals(java.util.Arrays.asList("LKImageWidget", "LKClockWidget"), types(editor(editor)));
		// Saving from the editor writes the file that existsProject then finds.
		save(editor);
		assertTrue(LKProjectManager.existsProject("My theme"));
	}

	@Test
	public void aProjectIsRenamedCopiedAndDeletedFromTheList() throws Exception {
		LKAppManager.FIRST_LAUNCH = false;
		// Makes the project straight from a base file, before the list is opened, so the list
		// shows it.
		assertTrue(LKProjectManager.newProjectFromBaseProject("BaseProject01.mlk", "Alpha"));
		Activity list = openList();
		// the banner row leaves the list its room: the tile shows
		android.graphics.Rect shown = new android.graphics.Rect();
		// getGlobalVisibleRect returns false for a fully hidden view, and the height check rejects
		// a tile squeezed to nothing.
		assertTrue(find(list.getWindow().getDecorView(), TextView.class, "Alpha").getGlobalVisibleRect(shown) && shown.height() > 0);

		select(list, "Alpha");
		list.findViewById(R.id.btn_rename).performClick();
		idle();
		dialogEdit().setText("Beta");
		// Positive in the rename dialog renames in place, so only the new name is left.
		clickDialogButton(R.id.hnkdialog_btn_positive);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(java.util.Arrays.asList("Beta"), projects());

		select(list, "Beta");
		list.findViewById(R.id.btn_rename).performClick();
		idle();
		dialogEdit().setText("Gamma");
		// Neutral in the same dialog copies instead: Beta stays and Gamma is added.
		clickDialogButton(R.id.hnkdialog_btn_neutral);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(projects().containsAll(java.util.Arrays.asList("Beta", "Gamma")));
		LKWidgetContainer copy = new LKWidgetContainer(list, 400, 800);
		// The list's thumbnail loader signs the new file on its first read, on its own thread; a
		// read that meets that rewrite fails, so the copy is read until that is over.
		boolean loaded = false;
		// At most 50 tries 100 ms apart, about five seconds; loaded keeps the result of the last
		// try.
		for (int i = 0; i < 50 && !(loaded = copy.loadFromFile(LKProjectManager.getProjectFile("Gamma"))); i++) Thread.sleep(100);
		assertTrue(loaded);
		assertEquals(3, copy.getWidgetCount());

		select(list, "Beta");
		list.findViewById(R.id.btn_delete).performClick();
		idle();
		// Delete asks for confirmation, and only positive removes the project.
		clickDialogButton(R.id.hnkdialog_btn_positive);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(java.util.Arrays.asList("Gamma"), projects());
	}

	@Test
	public void aProjectGoneFromStorageCanBeSelectedBeforeAnother() throws Exception {
		LKAppManager.FIRST_LAUNCH = false;
		assertTrue(LKProjectManager.newProjectFromBaseProject("BaseProject01.mlk", "Gone"));
		assertTrue(LKProjectManager.newProjectFromBaseProject("BaseProject02.mlk", "Kept"));
		Activity list = openList();
		// The file is deleted after the list has loaded, so the list still shows a tile for a
		// project that is no longer on disk.
		assertTrue(LKProjectManager.getProjectFile("Gone").delete());

		select(list, "Gone");
		select(list, "Kept");
		// The name in the selection panel must follow the second tile, which shows that selecting
		// the missing project left the list usable.
		assertEquals("Kept", ((TextView) list.findViewById(R.id.txt_component_name)).getText().toString());
	}

	@Test
	public void anAppliedProjectBecomesTheLockScreenWithTheLockerOn() throws Exception {
		LKAppManager.FIRST_LAUNCH = false;
		assertTrue(LKProjectManager.newProjectFromBaseProject("BaseProject02.mlk", "Mine"));
		// Making a project does not turn the locker on by itself.
		assertFalse(LKAppManager.isLockerEnabled());
		Activity list = openList();

		select(list, "Mine");
		list.findViewById(R.id.btn_apply).performClick();
		idle();
		clickDialogButton(R.id.hnkdialog_btn_positive);

		File applied = new File(LKAppManager.APP_APPLIED_LOCKER_PATH);
		// Applying copies the project file byte for byte to the applied locker path.
		assertArrayEquals(Files.readAllBytes(LKProjectManager.getProjectFile("Mine").toPath()), Files.readAllBytes(applied.toPath()));
		assertTrue(LKAppManager.isLockerEnabled());
		// The lock screen is built from the applied file, so its widgets are Mine's: a pattern
		// unlock and an analog clock.
		LKLockScreenActivity lock = Robolectric.buildActivity(LKLockScreenActivity.class).setup().get();
		idle();
		assertNotNull(find(lock.getWindow().getDecorView(), LKPatternUnlockWidget.class, null));
		assertNotNull(find(lock.getWindow().getDecorView(), LKAnalogClockWidget.class, null));
	}
}
