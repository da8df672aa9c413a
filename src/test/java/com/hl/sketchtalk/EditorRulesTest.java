/*
 * Starts the editor as the image property does and checks the rules its jobs rely on. These are
 * the free version's caps on undo depth, layer count and colour tools, and which layer survives a
 * merge. They also cover that merging a half-transparent layer keeps the merged picture, and how
 * far the fill tolerance reaches.
 */
package com.hl.sketchtalk;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.widget.SeekBar;

import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.functions.FloodFillThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest extends EditorTestBase {

	@Test
	public void theFreeVersionKeepsItsLimits() throws Exception {
		start(imagePropertyIntent());
		assertEquals(0, a.getSystemManager().getAuthCode());

		// drawLine adds no undo entry. The fills alternate colour so each meets a colour other
		// than its own, and nine of them leave only eight undo entries.
		drawLine(100);
		for (int i = 0; i < 9; i++)
			fill(i % 2 == 0 ? red : blue, 50, 75);
		waitFor(() -> undoDepth() == 8);

		// Copying the only layer four times stops at four layers and shows the full-version toast.
		for (int i = 0; i < 4; i++)
			layerMenu(0, R.id.layer_menu_copy);
		assertEquals(4, layers().getLayers().size());
		assertEquals(a.getString(R.string.avail_in_full), ShadowToast.getTextOfLatestToast());

		int children = a.getCanvasHolder().getChildCount();
		// The long click on the colour preview is refused and adds no view to the canvas holder.
		assertFalse(a.findViewById(R.id.color_preview).performLongClick());
		assertEquals(children, a.getCanvasHolder().getChildCount());
		ShadowToast.reset();
		click(R.id.topmenu_btn_edit);
		dialog().findViewById(R.id.edit_menu_color_picker).performClick();
		idle();
		assertEquals(a.getString(R.string.avail_in_full), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mergesKeepTheChosenLayerInItsPlace() throws Exception {
		start(imagePropertyIntent());
		click(R.id.add_layer);
		click(R.id.add_layer);
		Layer bottom = layers().getLayers().get(0), middle = layers().getLayers().get(1), top = layers().getLayers().get(2);

		layerMenu(0, R.id.layer_menu_merge_down);
		assertEquals(3, layers().getLayers().size());

		// Merging the top layer down removes the middle one and keeps the top layer object, now at
		// index 1.
		layerMenu(2, R.id.layer_menu_merge_down);
		assertEquals(2, layers().getLayers().size());
		assertSame(bottom, layers().getLayers().get(0));
		assertSame(top, layers().getLayers().get(1));
		assertFalse(layers().getLayers().contains(middle));

		layerMenu(0, R.id.layer_menu_merge_up);
		assertEquals(1, layers().getLayers().size());
		assertSame(bottom, layers().getLayers().get(0));
		assertSame(bottom, active());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mergingDownATranslucentLayerKeepsThePicture() throws Exception {
		start(imagePropertyIntent());
		click(R.id.add_layer);
		fill(red, 150, 90);
		row(1).performLongClick();
		idle();
		((SeekBar) dialog().findViewById(R.id.layer_menu_opacity)).setProgress(155);
		// 0x64FF0000 is red at alpha 100, the slider's 155 read back as 255 - 155; the merged
		// result must hold that value after the merge as well.
		assertEquals(0x64FF0000, layers().getLayerMergedResult().getBitmap().getPixel(150, 90));

		layerMenu(1, R.id.layer_menu_merge_down);
		assertEquals(1, layers().getLayers().size());
		assertEquals(0x64FF0000, layers().getLayerMergedResult().getBitmap().getPixel(150, 90));
	}

	@Test
	public void fillTakesColoursWithinTheToleranceOnly() throws Exception {
		start(imagePropertyIntent());
		// Three bands: black, then 0xFF000064 from x 60 and 0xFF0000FA from x 120. They differ
		// from black only in blue, by 100 and by 250, and with a tolerance of 200 the fill is
		// expected to take the middle band and stop at the right one.
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++)
				active().getBitmapWrapper().getBitmap().setPixel(x, y, x < 60 ? Color.BLACK : x < 120 ? 0xFF000064 : 0xFF0000FA);
		fill(red, 10, 75);
		assertEquals(200, FloodFillThread.FILL_TOLLERANCE);
		assertEquals(red, pixel(active(), 10, 75));
		assertEquals(red, pixel(active(), 100, 75));
		assertEquals(0xFF0000FA, pixel(active(), 150, 75));
	}
}
