/*
 * Tests drive one HandwritingActivity held in a, built by start from an intent, and reach its
 * managers through small helpers. The editor keeps much of its state in static fields of
 * SystemManager and BottomMenu, so resetEditorState clears them before each test. waitFor awaits
 * background work and keeps running the main looper while it polls; idle runs what clicks and
 * touches posted. Positions are given in canvas pixels and turned into view coordinates by touch.
 */
package com.hl.sketchtalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hl.sketchtalk.components.BottomMenu;
import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.LayerManager;
import com.hl.sketchtalk.managers.SystemManager;
import com.hl.sketchtalk.managers.UndoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the drawing editor as the image property does (a new 200x150 image to hand back) and
 * drives it with touches and clicks on its own views.
 */
public abstract class EditorTestBase {
	HandwritingActivity a;
	File target;

	@Before
	public void resetEditorState() {
		// Static fields can outlive a test in the same JVM, so without this reset a test could
		// start in the mode the previous one left.
		SystemManager.KTM_EDITOR_MODE = SystemManager.EDITOR_MODE = SystemManager.KTM_SOURCE_NEW_IMAGE_MODE = false;
		SystemManager.KTM_SOURCE_IMG_PATH = SystemManager.KTM_TARGET_IMG_PATH = null;
		SystemManager.mActiveLayer = null;
		SystemManager.mActiveTransformer = null;
		SystemManager.mActiveTextAttacher = null;
		SystemManager.mCurrentRectSelector = null;
		SystemManager.mCurrentFreeSelector = null;
		BottomMenu.isLayerMenuHidden = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tmp_from_sketchtalk_1");
	}

	Intent imagePropertyIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), HandwritingActivity.class)
				.setAction("net.quarino.kakaothememaker.EDITIMG")
				.putExtra("KTM_IMG_SOURCE_WIDTH", 200).putExtra("KTM_IMG_SOURCE_HEIGHT", 150)
				.putExtra("KTM_IMG_TARGET_PATH", target.getPath()).putExtra("KTM_IMG_SOURCE_NEW_IMG", true);
	}

	HandwritingActivity start(Intent i) {
		a = Robolectric.buildActivity(HandwritingActivity.class, i).setup().get();
		idle();
		return a;
	}

	static void idle() {
		// Advances the main looper's fake clock by 1.5 s, running every task due in that time,
		// delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 750 rounds of 20 ms, about 15 s of real time. Each round runs the main looper, so
		// results that worker threads post there are handled.
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	LayerManager layers() {
		return a.getCanvasManager().getLayerManager();
	}

	Layer active() {
		return SystemManager.mActiveLayer;
	}

	int undoDepth() {
		return UndoManager.getUndoStack().size();
	}

	/** A touch on the canvas at canvas pixel (x, y). */
	void touch(int action, float x, float y) {
		View v = a.getCanvasManager().getCanvasLayout();
		// Maps canvas pixels to view coordinates using the canvas's current offset and scale: at
		// transX 10 and scaleX 2, x 20 lands at 50.
		MotionEvent e = MotionEvent.obtain(0, 0, action, CanvasManager.transX + x * CanvasManager.scaleX, CanvasManager.transY + y * CanvasManager.scaleY, 0);
		v.dispatchTouchEvent(e);
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// Ten even steps: going from x 20 to 120, the moves land at 30, 40 and so on up to 120.
		for (int k = 1; k <= 10; k++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10);
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Fills the active layer at (x, y) with the fill tool, as a user does. */
	void fill(int color, float x, float y) {
		// Selects a normal pen in the given colour before switching to the fill tool, and the
		// tests expect the fill to use that colour.
		a.getCanvasManager().getPenManager().selectPen(color, "Normal", false, a.getCanvasManager());
		click(R.id.pentype_floodfill);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	int pixel(Layer l, int x, int y) {
		// The layer is activated before it is read; every caller in these tests passes active().
		l.activate();
		return l.getBitmapWrapper().getBitmap().getPixel(x, y);
	}

	/** A black vertical line at x on the active layer, as a stroke leaves it. */
	void drawLine(int x) {
		// Pixels are set straight on the bitmap, so no undo entry is made and the fill tool still
		// meets a wall at x.
		for (int y = 0; y < 150; y++)
			active().getBitmapWrapper().getBitmap().setPixel(x, y, Color.BLACK);
	}

	static void writePng(File f, int w, int h, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] px = new int[w * h];
		Arrays.fill(px, color);
		b.setPixels(px, 0, w, 0, 0, w, h);
		FileOutputStream o = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
	}

	/** The row of the layer at the given index (0 is the bottom layer) in the layer list. */
	View row(int index) {
		// Rows list the top layer first, starting at child 1: with two layers, index 1 is child 1
		// and index 0 is child 2.
		return BottomMenu.mLayerLayout.getChildAt(layers().getLayers().size() - index);
	}

	/** Long-presses the layer's row and picks an entry of its menu. */
	void layerMenu(int index, int entry) {
		row(index).performLongClick();
		idle();
		dialog().findViewById(entry).performClick();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the view showing text in the given tree. */
	static void clickText(View root, CharSequence text) {
		View v = findText(root, text);
		assertTrue("no " + text, v != null);
		v.performClick();
		idle();
	}

	static View findText(View v, CharSequence text) {
		// A matching label that is not clickable hands the click to its parent.
		if (v instanceof TextView && text.toString().contentEquals(((TextView) v).getText()))
			return v.isClickable() ? v : (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static int red = Color.RED, blue = Color.BLUE;
}
