/*
 * Robolectric tests of HNKFileBrowseDialog over a fixed tree that setUp builds in a temporary
 * folder: one folder, one hidden folder, a .ttf file and a .txt file. open configures and shows a
 * dialog rooted there, and row and rows read the listed names back from the file_path_container
 * views. A selected path reaches the tests only through the callback, which writes the field
 * chosen, so a test reads chosen after clicking the positive button.
 */
package net.quarino.kream.util.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quarino.kream.util.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HNKFileBrowseDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private File root;
	/**
	 * Written by the callback set in open; JUnit makes a new instance for each test, so it starts
	 * at null every time.
	 */
	private String chosen;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = tmp.newFolder("sdcard");
		new File(root, "Fonts").mkdir();
		new File(root, ".hidden").mkdir();
		new File(root, "a.ttf").createNewFile();
		new File(root, "b.txt").createNewFile();
	}

	/**
	 * Options are set before show() in every test; a null filter is passed here only together with
	 * directory mode.
	 */
	private HNKFileBrowseDialog open(boolean onlyDirectories, String[] filter) {
		HNKFileBrowseDialog d = new HNKFileBrowseDialog(activity, root.getPath());
		d.setShowOnlyDirectories(onlyDirectories);
		d.setFileFilterString(filter);
		d.setOnPathSelectedCallback(path -> chosen = path);
		d.show();
		return d;
	}

	/**
	 * Matches the exact text of a row's fileitem_name view, so names must be given as listed; a
	 * missing name fails the test with AssertionError instead of returning null.
	 */
	private static View row(HNKFileBrowseDialog d, String name) {
		ViewGroup list = (ViewGroup) d.findViewById(R.id.file_path_container);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (((TextView) r.findViewById(R.id.fileitem_name)).getText().toString().equals(name)) return r;
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Names come back in child order, which the listing test compares as one string.
	 */
	private static List<String> rows(HNKFileBrowseDialog d) {
		ViewGroup list = (ViewGroup) d.findViewById(R.id.file_path_container);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileitem_name)).getText().toString());
		return names;
	}

	@Test
	public void returnsTheChosenFolder() {
		HNKFileBrowseDialog d = open(true, null);
		// The test expects a row click followed by the positive button to report that folder's
		// path rather than root's.
		row(d, "Fonts").performClick();
		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		assertEquals(new File(root, "Fonts").getPath(), chosen);
	}

	@Test
	public void newFolderIsMadeAndChosen() {
		HNKFileBrowseDialog d = open(true, null);
		newThemesFolderIsMadeAndChosen(d);
	}

	@Test
	public void newFolderAfterAFileIsHighlightedIsMadeBesideIt() {
		HNKFileBrowseDialog d = open(false, new String[] { "TTF" });
		// The TTF filter keeps a.ttf listed so it can be clicked; the new folder must still land
		// in root, beside the file.
		row(d, "a.ttf").performClick();
		newThemesFolderIsMadeAndChosen(d);
	}

	/** Makes the folder "Themes" with the new-folder button and chooses it: it lands in root. */
	private void newThemesFolderIsMadeAndChosen(HNKFileBrowseDialog d) {
		d.findViewById(R.id.btn_new_dir).performClick();
		// The new-folder button opens a second dialog, and getLatestDialog picks it rather than
		// the browser because it was shown last.
		Dialog question = ShadowDialog.getLatestDialog();
		// The first child of its custom area is taken as the name field.
		ViewGroup custom = question.findViewById(R.id.hnkdialog_custom);
		((EditText) custom.getChildAt(0)).setText("Themes");
		question.findViewById(R.id.hnkdialog_btn_positive).performClick();
		// Idling the main looper runs whatever the click posted, so the checks see the finished
		// work.
		shadowOf(Looper.getMainLooper()).idle();

		File made = new File(root, "Themes");
		assertTrue(made.isDirectory());
		// Pressing positive on the browser must now return the new folder, which shows it became
		// the selection.
		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		assertEquals(made.getPath(), chosen);
	}

	@Test
	public void listingHidesDotNamesAndFiltersFiles() {
		// a ".." row leads up; directory mode lists no files, and dot names never show
		assertEquals("[.., Fonts]", rows(open(true, null)).toString());
		// A second dialog over the same Activity; rows reads only that dialog's own views.
		List<String> fonts = rows(open(false, new String[] { "TTF" }));
		assertTrue(fonts.toString(), fonts.contains("a.ttf") && fonts.contains("Fonts"));
		assertTrue(fonts.toString(), !fonts.contains("b.txt") && !fonts.contains(".hidden"));
	}
}
