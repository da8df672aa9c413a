/*
 * Adds an image widget in the layout editor, opens its image option and chooses the drawing entry,
 * then builds the drawing activity from the intent that entry started. In the drawing activity, a
 * red flood fill on the blank canvas is saved through the share button and its confirm dialog. The
 * drawing activity's result is handed back to the editor and the widget is confirmed. The test
 * then checks that the widget's image source is the target path from the intent, and that the PNG
 * there has the requested width and a red centre.
 */
package net.quarino.kream.mylocker.widget;

import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.add;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.editor;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.find;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.openEditor;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.SystemManager;

import java.time.Duration;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An image widget's "Draw" option opens the drawing editor on a new image; completing the drawing
 * hands the PNG back, and the widget shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchTalkImagePropertyTest {

	/**
	 * Advances the main looper's clock by 1.5 seconds, so posted and delayed UI work in that
	 * window runs before the next step.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	@Test
	public void drawingANewImageForAnImageWidget() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The chained assignment clears both static editor-mode flags; being static, they would
		// otherwise keep whatever an earlier test in the same process left.
		SystemManager.KTM_EDITOR_MODE = SystemManager.EDITOR_MODE = false;
		LKScreenEditorActivity a = openEditor("Drawing");
		add(a, R.id.menu_add_image_widget);
		// Adding the widget starts a crop for result; taking it off the queue here makes the
		// lookup further down return the drawing intent instead.
		shadowOf(a).getNextStartedActivityForResult(); // the first crop, left unanswered
		LKWidget widget = editor(a).mWidgets.get(0);
		// A down and up pair at the same point on the configuration cover selects the widget,
		// which the option button below then acts on.
		touch(widget.getConfigurationCover(), MotionEvent.ACTION_DOWN, 5, 5);
		touch(widget.getConfigurationCover(), MotionEvent.ACTION_UP, 5, 5);
		a.findViewById(R.id.btn_widget_option).performClick();
		idle();
		// The click listener may sit on an enclosing row rather than the title text, so the loop
		// climbs parents until it reaches the view that handles clicks.
		View title = find(a.findViewById(R.id.layout_controller_container), TextView.class, a.getString(R.string.lk_widget_config_imageview_image_title));
		while (!title.hasOnClickListeners())
			title = (View) title.getParent();
		title.performClick();
		// The edit entry of the image-option dialog is the one that starts the drawing activity.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, a.getString(R.string.lk_widget_config_imageview_image_option_edit)).performClick();

		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(HandwritingActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("KTM_IMG_SOURCE_NEW_IMG", false));
		// The width the drawing should have; 0 if the extra is absent, which would then fail the
		// width check at the end.
		int size = started.getIntExtra("KTM_IMG_SOURCE_WIDTH", 0);

		// Built from the very intent the editor sent, so the drawing activity sees the same
		// new-image, size and target-path extras.
		HandwritingActivity st = Robolectric.buildActivity(HandwritingActivity.class, started).setup().get();
		idle();
		st.getCanvasManager().getPenManager().selectPen(Color.RED, "Normal", false, st.getCanvasManager());
		st.findViewById(com.hl.sketchtalk.R.id.pentype_floodfill).performClick();
		idle();
		View canvas = st.getCanvasManager().getCanvasLayout();
		// Maps canvas point (10, 10) into view coordinates; with transX 100 and scaleX 2, for
		// example, x = 100 + 10 * 2 = 120.
		float x = CanvasManager.transX + 10 * CanvasManager.scaleX, y = CanvasManager.transY + 10 * CanvasManager.scaleY;
		// With the flood-fill tool active, a tap at that point fills its region in red; on a blank
		// canvas that region reaches the centre pixel checked below.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		st.findViewById(com.hl.sketchtalk.R.id.topmenu_btn_share).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(st).getResultCode());

		// Delivers the drawing activity's result intent to the editor as the answer to the request
		// it started.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(st).getResultIntent());
		a.findViewById(R.id.btn_ok).performClick();
		idle();
		// The widget's image source is read from the property set of its child named img_main.
		String shown = widget.getPropSet().getChildPropSetByName("img_main").getProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, "").getStringValue();
		assertEquals(started.getStringExtra("KTM_IMG_TARGET_PATH"), shown);
		Bitmap png = BitmapFactory.decodeFile(shown);
		assertEquals(size, png.getWidth());
		// size / 2 gives the centre; for a size of 480, pixel (240, 240) must be pure red.
		assertEquals(Color.RED, png.getPixel(size / 2, size / 2));
	}
}
