/*
 * Each test opens the editor on a freshly written 160x120 blue PNG through an ACTION_VIEW intent.
 * It then works the file jobs through the editor's own menus and dialogs: saving and reloading
 * projects, crash backups, the gallery screens, sharing and the settings screen. Files land under
 * the save path, which is read back from the editor's preferences. Writes the tests cannot watch
 * directly are awaited with waitFor before their files are checked.
 */
package com.hl.sketchtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.managers.LayerManager;
import com.hl.sketchtalk.managers.SystemManager;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The editor's file jobs, run when it is started to view an image. */
@RunWith(RobolectricTestRunner.class)
public class EditorFileJobsTest extends EditorTestBase {

	HandwritingActivity view() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		writePng(png, 160, 120, blue);
		return start(new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), HandwritingActivity.class)
				.setDataAndType(Uri.fromFile(png), "image/png"));
	}

	String savePath() {
		return a.getSystemManager().getPreference().getString("savepath", null);
	}

	/**
	 * Opens the file menu dialog and clicks one of its entries; idle then runs whatever that click
	 * posted to the main looper.
	 */
	void fileMenu(int entry) {
		click(R.id.topmenu_btn_file);
		dialog().findViewById(entry).performClick();
		idle();
	}

	void saveProject() throws Exception {
		fileMenu(R.id.btn_setting_save_project_group);
		dialog().findViewById(R.id.save_apply).performClick();
		// The save is not done when the click returns; the test treats a non-null loaded project
		// name as the sign that it has finished.
		waitFor(() -> a.getSystemManager().getLoadedProjectName() != null);
	}

	@Test
	public void savingAProjectKeepsTheActiveLayerDrawable() throws Exception {
		view();
		// Viewing an image yields two layers, and the save below is expected to write two files
		// under Projects/<name>.
		assertEquals(2, layers().getLayers().size());
		saveProject();
		String name = a.getSystemManager().getLoadedProjectName();
		assertEquals(name, a.getSystemManager().getPreference().getString("recentproject", null));
		assertEquals(2, new File(savePath() + "Projects/" + name).list().length);
		assertTrue(new File(savePath() + name + ".stalk").exists());
		// After saving, the active layer must still have a canvas, and a drag on it must still
		// push one undo entry.
		assertNotNull(active().getCanvas());
		drag(20, 20, 120, 90);
		waitFor(() -> undoDepth() == 1);
	}

	@Test
	public void loadingAProjectRestoresEachLayersOpacityAndVisibility() throws Exception {
		view();
		row(1).findViewById(R.id.layer_visible).performClick();
		idle();
		// The opacity slider set to 155 in this menu reads back later as alpha 100 (255 - 155),
		// the value asserted after loading.
		row(0).performLongClick();
		idle();
		((SeekBar) dialog().findViewById(R.id.layer_menu_opacity)).setProgress(155);
		saveProject();
		// Clearing all resets the bottom layer's alpha to 255, so a later 100 can only come from
		// the loaded project.
		fileMenu(R.id.btn_setting_back_clear_all_group);
		dialog().findViewById(R.id.selection_complete_button).performClick();
		idle();
		assertEquals(255, layers().getLayers().get(0).getAlpha());

		fileMenu(R.id.btn_setting_load_recent_group);
		Layer bottom = layers().getLayers().get(0), top = layers().getLayers().get(1);
		assertEquals(100, bottom.getAlpha());
		assertTrue(bottom.isVisible());
		assertEquals(255, top.getAlpha());
		assertFalse(top.isVisible());
	}

	@Test
	public void layersAreBackedUpAndRecoveredAfterACrash() throws Exception {
		view();
		File backup = new File(savePath() + "Backup/");
		// Backups are written in the background, and the test waits for one PNG per layer.
		waitFor(() -> backup.list((d, n) -> n.endsWith(".png")).length == 2);
		// an inactive layer's backup is a plain copy of its cache file: wait until each is whole
		waitFor(() -> {
			for (int i = 0; i < layers().getLayers().size(); i++) {
				Layer l = layers().getLayers().get(i);
				File png = new File(backup, i + "_layer_" + l.getLayerID() + ".png");
				// The active layer's backup is left out of the size check; an inactive one counts
				// as whole once its size matches its stored cache file.
				if (!png.isFile() || l != layers().getActiveLayer() && png.length() != l.getStoredPath().length())
					return false;
			}
			return true;
		});
		HandwritingActivity first = a;
		// A plain start with no data, after the first editor has left backups, should offer
		// recovery; its positive button restores the layers.
		start(new Intent(RuntimeEnvironment.getApplication(), HandwritingActivity.class));
		assertNotSame(first, a);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, layers().getLayers().size());
		// The recovered canvas width is the 160 of the viewed image.
		assertEquals(160, LayerManager.CANVAS_WIDTH);
	}

	@Test
	public void savedImagesAndProjectsAreListedInTheGalleryAndOpen() throws Exception {
		view();
		saveProject();
		String name = a.getSystemManager().getLoadedProjectName();
		fileMenu(R.id.btn_setting_save_sdcard_group);
		// The file name offered in the save dialog, plus .jpg, is where the saved image is
		// expected.
		String image = ((EditText) dialog().findViewById(R.id.save_file_name)).getText() + ".jpg";
		dialog().findViewById(R.id.save_apply).performClick();
		waitFor(() -> new File(savePath() + image).length() > 0);

		fileMenu(R.id.btn_setting_gallery_group);
		// The gallery is started as a separate activity, so it is built from that intent to drive
		// its screens directly.
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(savePath(), gallery.getStringExtra("SAVEPATH"));
		GalleryImageThumbnailViewerActivity g = Robolectric.buildActivity(GalleryImageThumbnailViewerActivity.class, gallery).setup().get();
		clickText(g.getWindow().getDecorView(), name + ".stalk");
		Intent open = shadowOf(g).getNextStartedActivity();
		assertEquals(GalleryImageViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(savePath() + name + ".stalk", open.getStringExtra("PATH"));
		assertEquals(name, open.getStringExtra("PROJECTNAME"));

		clickText(g.getWindow().getDecorView(), image);
		open = shadowOf(g).getNextStartedActivity();
		// A plain image opens without a project name, unlike the .stalk entry above.
		assertNull(open.getStringExtra("PROJECTNAME"));
		GalleryImageViewerActivity viewer = Robolectric.buildActivity(GalleryImageViewerActivity.class, open).setup().get();
		viewer.findViewById(R.id.btn_share).performClick();
		Intent send = shadowOf(viewer).getNextStartedActivity();
		assertEquals(savePath() + image, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void editCancelledInTheViewerKeepsTheImageShown() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shown.png");
		writePng(png, 40, 30, blue);
		GalleryImageViewerActivity viewer = Robolectric.buildActivity(GalleryImageViewerActivity.class,
				new Intent().putExtra("PATH", png.getPath())).setup().get();
		ImageView shown = viewer.findViewById(R.id.img_review);
		// The wait ends once the viewer has set a BitmapDrawable on its image view.
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
		viewer.findViewById(R.id.btn_edit).performClick();
		// Cancelling the edit prompt must leave the viewer open, with its bitmap not recycled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(viewer.isFinishing());
		assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void shareSendsTheMergedDrawing() throws Exception {
		view();
		click(R.id.topmenu_btn_share);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The merged drawing is shared through the fixed file SketchTalkTmp.jpg in the save path.
		assertEquals(new File(savePath(), "SketchTalkTmp.jpg").getPath(), stream.getPath());
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	@Test
	public void shareKeepsACopyNamedWithOneExtension() throws Exception {
		view();
		// With autosave on, sharing also keeps a copy in the save path.
		a.getSystemManager().getPreferenceEditor().putBoolean("autosave", true).commit();
		click(R.id.topmenu_btn_share);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		FilenameFilter copy = (d, n) -> n.startsWith("SketchTalk_");
		waitFor(() -> new File(savePath()).list(copy).length > 0);
		String[] copies = new File(savePath()).list(copy);
		assertEquals(1, copies.length);
		// There must be exactly one copy, whose name has only digits and underscores after
		// SketchTalk_ and a single .jpg extension.
		assertTrue(copies[0], copies[0].matches("SketchTalk_[0-9_]+\\.jpg"));
	}

	@Test
	public void settingsAreKeptForTheEditor() throws Exception {
		view();
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		// The first options item opens the settings screen.
		a.onOptionsItemSelected(menu.getItem(0));
		Intent settings = shadowOf(a).getNextStartedActivity();
		ActivityController<PreferenceActivity> c = Robolectric.buildActivity(PreferenceActivity.class, settings).setup();
		PreferenceActivity p = c.get();
		p.mSavePath.setText(savePath() + "mine");
		p.mPng.setChecked(true);
		p.mQuality.setProgress(80);
		p.mPressure.setChecked(true);
		p.mSensitivity.setProgress(60);
		// Pausing the settings screen is what writes the values, so the assertions read them only
		// after the pause.
		c.pause();
		SharedPreferences prefs = a.getSharedPreferences(SystemManager.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(savePath(), prefs.getString("savepath", null));
		// The path typed without a trailing slash is stored with one, and a Projects folder is
		// created under it.
		assertTrue(savePath().endsWith("/mine/"));
		assertTrue(new File(savePath() + "Projects").isDirectory());
		assertEquals("png", prefs.getString("saveformat", null));
		assertEquals(80, prefs.getInt("imgquality", 0));
		// Pressure recognition and sensitivity are checked on SystemManager's static fields, not
		// in the preferences.
		assertTrue(SystemManager.mbPressureRecognition);
		assertEquals(60f, SystemManager.mPressureSensitivity, 0f);
	}
}
