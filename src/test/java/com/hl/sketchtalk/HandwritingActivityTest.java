/*
 * Each test starts the editor from the image property's intent, usually on a blank 200x150 canvas,
 * and drives one tool through its buttons, dialogs and canvas touches. The tools covered are pens,
 * fill and undo, the eraser, the layer menu and effects, rectangle and lasso selection, text,
 * pinch zoom and image import. Edits the editor finishes later are awaited through the undo
 * stack's depth, each committed edit adding one entry. Small helpers below build strokes, lassos,
 * two-finger events and effect picks.
 */
package com.hl.sketchtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.Vector;

import com.hl.sketchtalk.components.ImageTransformerV2;
import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.components.Pen;
import com.hl.sketchtalk.components.TopMenu;

import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.SystemManager;
import com.hl.sketchtalk.managers.UndoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The editor's jobs, each started from the image property's intent. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingActivityTest extends EditorTestBase {

	@Test
	public void strokesWithEachPenAreCommittedToTheActiveLayer() throws Exception {
		start(imagePropertyIntent());
		Vector<Pen> pens = a.getCanvasManager().getPenManager().getAllPens();
		for (int k = 0; k < pens.size(); k++) {
			// Each pen is picked as a user would: open the colour dialog, click the k-th child of
			// its brush list, then finish.
			click(R.id.color_preview);
			((ViewGroup) dialog().findViewById(R.id.brushes_layout)).getChildAt(k).performClick();
			dialog().findViewById(R.id.finish_selection).performClick();
			idle();
			assertSame(pens.get(k), a.getCanvasManager().getPenManager().getSelectedPen());
			// Each pen's stroke is the next undo entry, so pen k leaves depth k+1.
			stroke(k + 1);
		}
		click(R.id.pantype_brush);
		// The brush button sets pen type 1.
		assertEquals(1, a.getCanvasManager().getPenManager().getPenType());
		stroke(pens.size() + 1);
		assertTrue(a.getSystemManager().isCanvasModified());
	}

	/** A stroke across the canvas, committed as the given undo entry. */
	void stroke(int depth) throws Exception {
		// Each stroke runs 15 px lower than the one before: depth 1 goes from (20, 35) to (150,
		// 45).
		drag(20, 20 + 15 * depth, 150, 30 + 15 * depth);
		waitFor(() -> undoDepth() == depth);
		// The stroke spans x 20 to 150, so the bounds kept in CanvasManager must reach below 30 on
		// the left and above 140 on the right.
		assertTrue(CanvasManager.mBoundaryLeft < 30 && CanvasManager.mBoundaryRight > 140);
	}

	@Test
	public void fillThenUndoRestoresThePixels() throws Exception {
		start(imagePropertyIntent());
		// The line at x 100 walls off the left part: the fill at 50 stops there, and x 150 stays
		// transparent (0).
		drawLine(100);
		fill(red, 50, 75);
		assertEquals(red, pixel(active(), 50, 75));
		assertEquals(0, pixel(active(), 150, 75));
		waitFor(() -> undoDepth() == 1);
		click(R.id.pantype_undo);
		assertEquals(0, pixel(active(), 50, 75));
		assertEquals(0, undoDepth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undoInALaterEditorOfAnotherSizeRestoresTheWholeCanvas() throws Exception {
		// An earlier editor of 180x120 runs first. (200, 100) lies outside that size and inside
		// the 220x160 canvas, so the undo must restore the whole of the larger canvas.
		start(imagePropertyIntent().putExtra("KTM_IMG_SOURCE_WIDTH", 180).putExtra("KTM_IMG_SOURCE_HEIGHT", 120));
		start(imagePropertyIntent().putExtra("KTM_IMG_SOURCE_WIDTH", 220).putExtra("KTM_IMG_SOURCE_HEIGHT", 160));
		fill(red, 200, 100);
		assertEquals(red, pixel(active(), 200, 100));
		waitFor(() -> undoDepth() == 1);
		click(R.id.pantype_undo);
		assertEquals(0, pixel(active(), 200, 100));
	}

	@Test
	public void eraserStrokesEraseStraightIntoTheActiveLayer() throws Exception {
		start(imagePropertyIntent());
		click(R.id.pantype_eraser);
		assertEquals(6, a.getCanvasManager().getModeManager().getMode());
		assertEquals(25f, a.getCanvasManager().getPenManager().getEraserPenSize(), 0f);
		assertEquals(127, a.getCanvasManager().getPenManager().getEraserPaint().getAlpha());
		drag(30, 30, 120, 100);
		waitFor(() -> undoDepth() == 1);
		// The undo entry the eraser leaves names the active layer as its target.
		assertSame(active(), UndoManager.getUndoStack().get(0).getTargetLayer());
	}

	@Test
	public void layerMenuAddsHidesReordersCopiesMergesAndDeletesLayers() throws Exception {
		start(imagePropertyIntent());
		Layer background = active();
		click(R.id.add_layer);
		assertEquals(2, layers().getLayers().size());
		Layer top = layers().getLayers().get(1);
		assertSame(top, active());

		// The visibility toggle in the top row hides the top layer.
		row(1).findViewById(R.id.layer_visible).performClick();
		idle();
		assertFalse(top.isVisible());

		// Moving the top layer down puts it at index 0, under the background.
		layerMenu(1, R.id.layer_menu_down);
		assertSame(top, layers().getLayers().get(0));

		// The copy of the layer at index 0 appears at index 2, the top, named with " copy" added.
		layerMenu(0, R.id.layer_menu_copy);
		assertEquals(3, layers().getLayers().size());
		assertEquals(top.getLayerName() + " copy", layers().getLayers().get(2).getLayerName());

		layerMenu(2, R.id.layer_menu_delete);
		assertEquals(2, layers().getLayers().size());

		// Index 1 is now the background; merging it down onto the moved layer keeps the background
		// object.
		layerMenu(1, R.id.layer_menu_merge_down);
		assertEquals(1, layers().getLayers().size());
		assertSame(background, layers().getLayers().get(0));
	}

	@Test
	public void opacityAndEffectsChangeTheLayer() throws Exception {
		start(imagePropertyIntent());
		drawLine(100);
		fill(red, 50, 75);
		// The slider set to 55 in this menu gives alpha 200, that is 255 - 55.
		row(0).performLongClick();
		idle();
		((SeekBar) dialog().findViewById(R.id.layer_menu_opacity)).setProgress(55);
		assertEquals(200, active().getAlpha());

		effect(R.id.layer_effect_invert);
		// Red inverted is cyan, desaturated cyan becomes 0xFFAAAAAA, and brightness 0 then turns
		// it black.
		waitFor(() -> pixel(active(), 50, 75) == Color.CYAN);
		effect(R.id.layer_effect_desaturation);
		waitFor(() -> pixel(active(), 50, 75) == 0xFFAAAAAA);
		effect(R.id.layer_effect_color_conversion);
		((SeekBar) dialog().findViewById(R.id.color_converter_brightness)).setProgress(0);
		dialog().findViewById(R.id.color_converter_apply).performClick();
		waitFor(() -> pixel(active(), 50, 75) == Color.BLACK);
		effect(R.id.layer_effect_shadow);
		dialog().findViewById(R.id.shadow_apply).performClick();
		idle();
		// After the colour steps, both the fill and the line at x 100 are black. (108, 83) was
		// transparent and now holds half-transparent black from the shadow, while (115, 75) stays
		// empty.
		assertEquals(0x7F000000, pixel(active(), 108, 83));
		assertEquals(0, pixel(active(), 115, 75));
		effect(R.id.layer_effect_blur);
		// Blur spreads alpha into (115, 75); sharpen is only required to change (110, 75).
		waitFor(() -> Color.alpha(pixel(active(), 115, 75)) > 0);
		int before = pixel(active(), 110, 75);
		effect(R.id.layer_effect_sharpen);
		waitFor(() -> pixel(active(), 110, 75) != before);
		int corner = pixel(active(), 100, 60);
		effect(R.id.layer_effect_mosaic);
		// (119, 79) must take the colour that (100, 60) had, so both lie in one mosaic block.
		waitFor(() -> pixel(active(), 119, 79) == corner);
	}

	@Test
	public void rectangleSelectionCopiesCutsAndPastesWithTheTransformer() throws Exception {
		start(imagePropertyIntent());
		drawLine(100);
		fill(red, 50, 75);
		waitFor(() -> undoDepth() == 1);
		click(R.id.pentype_selector);
		assertEquals(7, a.getCanvasManager().getModeManager().getMode());
		// The selection drag runs from (20, 20) to (140, 110), over the red fill and the line.
		drag(20, 20, 140, 110);
		dialog().findViewById(R.id.selector_copy).performClick();
		idle();
		ImageTransformerV2 t = SystemManager.mActiveTransformer;
		assertNotNull(t);
		int w = t.getBitmapWrapper().getWidth();
		assertTrue(w > 100 && w < 120);
		// The copy's top-left pixel is red from the fill, and its top-right one is transparent,
		// right of the line.
		assertEquals(red, t.getBitmapWrapper().getBitmap().getPixel(0, 0));
		assertEquals(0, t.getBitmapWrapper().getBitmap().getPixel(w - 1, 0));

		View v = t.getView(), corner = v.findViewById(R.id.resize_right_bottom);
		int width = v.getWidth();
		// Dragging the bottom-right handle 40 px right and down widens the transformer's layout by
		// exactly 40.
		corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getRight(), v.getBottom(), 0));
		corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, v.getRight() + 40, v.getBottom() + 40, 0));
		assertEquals(width + 40, v.getLayoutParams().width);
		// OK commits the pasted copy as undo entry 2 and clears the active transformer.
		clickText(TopMenu.mSubMenuLayout, a.getString(R.string.okay));
		assertNull(SystemManager.mActiveTransformer);
		waitFor(() -> undoDepth() == 2);

		drag(20, 20, 140, 110);
		dialog().findViewById(R.id.selector_cut).performClick();
		idle();
		// Cutting pushes its own undo entry at once, before any paste is committed; cancel then
		// drops the transformer.
		assertEquals(3, undoDepth());
		assertNotNull(SystemManager.mActiveTransformer);
		clickText(TopMenu.mSubMenuLayout, a.getString(R.string.cancel));
		assertNull(SystemManager.mActiveTransformer);

		int pens = a.getCanvasManager().getPenManager().getAllPens().size();
		drag(20, 20, 140, 110);
		dialog().findViewById(R.id.selector_define_brush).performClick();
		idle();
		// Defining a brush from the selection adds one pen and writes one file under Brushes/ in
		// the save path.
		assertEquals(pens + 1, a.getCanvasManager().getPenManager().getAllPens().size());
		String brushes = a.getSystemManager().getPreference().getString("savepath", "") + "Brushes/";
		assertEquals(1, new File(brushes).list().length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aResizedSelectionIsCommittedAtItsNewSize() throws Exception {
		start(imagePropertyIntent());
		drawLine(100);
		fill(red, 50, 75);
		waitFor(() -> undoDepth() == 1);
		click(R.id.pentype_selector);
		drag(20, 20, 90, 60);
		dialog().findViewById(R.id.selector_copy).performClick();
		idle();
		View v = SystemManager.mActiveTransformer.getView(), corner = v.findViewById(R.id.resize_right_bottom);
		int[] at = new int[2];
		((View) v.getParent()).getLocationOnScreen(at);
		corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + v.getRight(), at[1] + v.getBottom(), 0));
		corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + v.getRight() + 60, at[1] + v.getBottom(), 0));
		clickText(TopMenu.mSubMenuLayout, a.getString(R.string.okay));
		waitFor(() -> undoDepth() == 2);
		// The red copy reached x 90 before the 60 px drag. A point 40 view pixels further,
		// converted to canvas pixels, lies past the line at 100, where only the stretched copy can
		// be red.
		int x = 90 + (int) (40 / CanvasManager.scaleX);
		assertTrue(x > 101);
		assertEquals(red, pixel(active(), x, 40));
	}

	@Test
	public void completingKeepsTheEditorOpenWhenTheImageCannotBeWritten() throws Exception {
		// The target lies in a folder that does not exist, so writing the finished image fails.
		target = new File(target.getParentFile(), "missing/" + target.getName());
		start(imagePropertyIntent());
		// In this mode the share button completes the edit; confirming must not close the editor
		// when the write fails.
		TopMenu.tBtnShare.performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
	}

	@Test
	public void lassoSelectionCopiesTheEnclosedArea() throws Exception {
		startAFreeSelectionOnRed();
		assertEquals(13, a.getCanvasManager().getModeManager().getMode());
		// An 80x60 lasso should give a transformer of 80x60, within one pixel.
		lasso(40, 40, 120, 100);
		dialog().findViewById(R.id.selector_copy).performClick();
		idle();
		ImageTransformerV2 t = SystemManager.mActiveTransformer;
		assertNotNull(t);
		assertEquals(80, t.getBitmapWrapper().getWidth(), 1);
		assertEquals(60, t.getBitmapWrapper().getHeight(), 1);
	}

	@Test
	public void lassoPastTheCanvasEdgeDefinesABrush() throws Exception {
		startAFreeSelectionOnRed();
		int pens = a.getCanvasManager().getPenManager().getAllPens().size();
		// This lasso runs from x 150 to 230, past the 200 px canvas edge.
		lasso(150, 40, 230, 100);
		dialog().findViewById(R.id.selector_define_brush).performClick();
		idle();
		assertEquals(pens + 1, a.getCanvasManager().getPenManager().getAllPens().size());
	}

	private void startAFreeSelectionOnRed() throws Exception {
		start(imagePropertyIntent());
		// No line is drawn, so the fill turns the whole canvas red.
		fill(red, 50, 75);
		click(R.id.pentype_selector);
		// The rect entry in the selector's submenu opens a dialog, in which free selection is
		// picked.
		clickText(TopMenu.mSubMenuLayout, a.getString(R.string.rect));
		clickText(dialog().getWindow().getDecorView(), a.getString(R.string.freeselection));
	}

	/** Draws a rectangular lasso from (left, top) to (right, bottom). */
	private void lasso(int left, int top, int right, int bottom) {
		touch(MotionEvent.ACTION_DOWN, left, top);
		touch(MotionEvent.ACTION_MOVE, right, top);
		touch(MotionEvent.ACTION_MOVE, right, bottom);
		// The up event at the bottom-left corner ends the path there, with no move back to the
		// start.
		touch(MotionEvent.ACTION_UP, left, bottom);
		idle();
	}

	@Test
	public void textIsTypedInABoxAndCommitted() throws Exception {
		start(imagePropertyIntent());
		click(R.id.pentype_text);
		assertEquals(3, a.getCanvasManager().getModeManager().getMode());
		drag(20, 20, 150, 120);
		assertNotNull(SystemManager.mActiveTextAttacher);
		SystemManager.mActiveTextAttacher.getEditText().setText("Hello");
		clickText(TopMenu.mSubMenuLayout, a.getString(R.string.text_fonts));
		// Picking a font from the dialog sets a typeface on the text box.
		clickText(dialog().getWindow().getDecorView(), "Acens.ttf");
		assertNotNull(SystemManager.mActiveTextAttacher.getEditText().getTypeface());
		clickText(TopMenu.mSubMenuLayout, a.getString(R.string.okay));
		assertNull(SystemManager.mActiveTextAttacher);
		waitFor(() -> undoDepth() == 1);
	}

	@Test
	public void pinchZoomsAndPansTheCanvas() throws Exception {
		start(imagePropertyIntent());
		float scale = CanvasManager.scaleX;
		pinch(MotionEvent.ACTION_DOWN, 60, 100);
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100);
		assertEquals(9, a.getCanvasManager().getModeManager().getMode());
		// The gap between the fingers grows from 100 to 200, doubling the scale.
		for (int d = 110; d <= 200; d += 10)
			pinch(MotionEvent.ACTION_MOVE, 60, d);
		assertEquals(scale * 2, CanvasManager.scaleX, 0.01f);
		float zoomed = CanvasManager.transX;
		// Moving both fingers 30 px left at the same gap pans the canvas, so transX drops by about
		// 30.
		pinch(MotionEvent.ACTION_MOVE, 30, 200);
		assertEquals(zoomed - 30, CanvasManager.transX, 0.5f);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200);
		// Lifting the second finger returns the editor to mode 0.
		assertEquals(0, a.getCanvasManager().getModeManager().getMode());
	}

	@Test
	public void importedImageIsPlacedWithTheTransformer() throws Exception {
		start(imagePropertyIntent());
		click(R.id.pentype_camera);
		dialog().findViewById(R.id.btn_import_from_gallery).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked image comes back as a content URI, after which the editor asks for a crop.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result is supplied by writing a 60x40 PNG to the file the editor named for the
		// cropped image.
		writePng(new File(a.getIOManager().getImageCropedUri().getPath()), 60, 40, red);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		idle();
		ImageTransformerV2 t = SystemManager.mActiveTransformer;
		assertNotNull(t);
		assertEquals(60, t.getBitmapWrapper().getWidth());
		assertEquals(40, t.getBitmapWrapper().getHeight());
	}

	/** A two-finger event: the first finger at (x, 160), the second dist pixels to its right. */
	void pinch(int action, float x, float dist) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = x;
		pc[0].y = 160;
		pc[1].x = x + dist;
		pc[1].y = 160;
		// ACTION_DOWN carries only the first finger; every other action carries both.
		int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		// Both fingers share y 160, so dist is the whole gap between them.
		a.getCanvasManager().getCanvasLayout().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		idle();
	}

	/** Picks an effect in the effects menu of the active layer. */
	void effect(int entry) {
		// The active layer's row is found from its index in the layer list.
		int index = layers().getLayers().indexOf(active());
		layerMenu(index, R.id.layer_menu_effects);
		dialog().findViewById(entry).performClick();
		idle();
	}
}
