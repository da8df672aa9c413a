/*
 * Drives the image tools end to end under Robolectric: the editor starts a crop or icon-maker
 * activity for a result, the test builds that activity from the started intent, works its dialogs
 * and buttons, and hands the result intent back to the editor with receiveResult. Set-up registers
 * one gallery activity for image picks and writes a 300 by 200 blue PNG that every crop picks.
 * crop and makeIcon each take the editor's next started-for-result intent, so they must follow
 * right after the action that starts the tool. fromImageSetting wraps either helper inside the
 * widget settings panel, whose OK then commits the settings.
 */
package net.quarino.kream.mylocker.widget;

import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.add;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.editor;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.find;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.idle;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.openEditor;
import static net.quarino.kream.mylocker.widget.LKScreenEditorJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;
import net.quarino.kream.util.R;
import net.quarino.kream.util.crop.HNKCropActivity;
import net.quarino.kream.util.crop.HNKCropTargetView;
import net.quarino.kream.util.iconmaker.HNKIconMakerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image tools as the layout editor starts them: the crop when an image widget is added or its
 * image is set (the gallery is answered by a registered result), and the icon maker, each result
 * going back through the editor to the property that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageToolsJobsTest {

	/**
	 * The picked image, written again before each test; one test deletes it to see how a widget
	 * copes with a missing file.
	 */
	private File picture;

	@Before
	public void setUp() throws Exception {
		// one app answers the pick intent
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, filter);

		picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// 300 by 200 is a 3:2 picture, the proportions that the crop test checks on the output
		// file and on the shown bitmap.
		Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		// try-with-resources closes the stream, so the PNG is complete on disk before any test
		// decodes it.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Runs the crop the editor started (pick from the gallery, turn the shape into the given one,
	 * OK) and hands its result back to the editor. Returns the cropped file.
	 */
	private File crop(LKScreenEditorActivity editor, int shapeId) throws Exception {
		// Takes the next intent the editor queued for a result; the same object is passed back to
		// receiveResult at the end, so the editor matches the result to this request.
		Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(HNKCropActivity.class.getName(), started.getComponent().getClassName());
		// resolveActivity finds nothing unless the crop activity is declared, so this catches a
		// tool the app could not start.
		assertNotNull(editor.getPackageManager().resolveActivity(started, 0));
		// setup() runs create, start and resume, so the source chooser dialog is up after this
		// call and the idle that follows.
		HNKCropActivity crop = Robolectric.buildActivity(HNKCropActivity.class, started).setup().get();
		idle();
		// The chooser has one row per app that answers the pick intent; set-up registered exactly
		// one, so child 0 is the gallery.
		ViewGroup apps = ShadowDialog.getLatestDialog().findViewById(R.id.scroll_list);
		apps.getChildAt(0).performClick();
		// The crop then sends a pick aimed at the gallery's package, and the picture's file URI
		// comes back to it as a successful result.
		Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals("com.example.gallery", pick.getPackage());
		shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle();
		// the banner row leaves the crop view its room
		assertTrue(find(crop.getWindow().getDecorView(), HNKCropTargetView.class, null).getHeight() > 0);

		// Opens the shape dialog and clicks the view with the requested shape id.
		crop.findViewById(R.id.shape_change).performClick();
		ShadowDialog.getLatestDialog().findViewById(shapeId).performClick();
		// the crop measures its bound when the screen draws
		View root = crop.getWindow().getDecorView();
		// The bitmap is only a drawing target the size of the decor view; nothing reads it
		// afterwards.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.findViewById(R.id.btn_ok).performClick();
		// Polls isFinishing every 20 ms, at most 250 times (about five seconds); if the crop never
		// finishes, the result-code assertion below fails.
		for (int i = 0; i < 250 && !crop.isFinishing(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent result = shadowOf(crop).getResultIntent();
		// The crop's result goes back under the original request, so the editor routes it to
		// whatever started the crop.
		shadowOf(editor).receiveResult(started, Activity.RESULT_OK, result);
		idle();
		// The output path comes from the result extra and not from the widget, so callers can
		// compare the two.
		return new File(result.getStringExtra(HNKCropActivity.OUTPUT_IMG_OUT_FILE_PATH));
	}

	/**
	 * Reads the image source string from the widget's nested img_main property set, with an empty
	 * default.
	 */
	private static String imageOf(LKWidget w) {
		return w.getPropSet().getChildPropSetByName("img_main").getProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, "").getStringValue();
	}

	@Test
	public void anImageWidgetWhosePictureIsGoneKeepsNoRecycledPicture() {
		// A widget built directly on the editor, never added to it, is enough to exercise loading
		// from a path.
		LKScreenEditorActivity a = openEditor("Gone");
		LKImageWidget image = new LKImageWidget(a, null);
		image.getPropSet().getChildPropSetByName("img_main").setProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, picture.getPath());
		image.layoutWidgetProperties(false);
		assertNotNull(image.mImageNode.getBitmap());
		assertTrue(picture.delete());
		// A second layout after the file is gone must not leave the node holding a recycled
		// bitmap.
		image.layoutWidgetProperties(true);
		Bitmap shown = image.mImageNode.getBitmap();
		// Passes when the bitmap is null or still usable; only a recycled one fails.
		assertFalse(shown != null && shown.isRecycled());
	}

	@Test
	public void addedImageWidgetsCropAPickedImageAndShowIt() throws Exception {
		LKScreenEditorActivity a = openEditor("Pictures");
		// Adding an image widget starts the crop at once, and crop below takes that intent.
		add(a, net.quarino.kream.mylocker.R.id.menu_add_image_widget);
		File circle = crop(a, R.id.shape_circle);
		// no ratio asked: the shape covers the whole picture
		Bitmap file = BitmapFactory.decodeFile(circle.getPath());
		// A 300 by 200 output shows that the circle shape kept the full picture size.
		assertEquals(300, file.getWidth());
		assertEquals(200, file.getHeight());
		LKImageWidget image = (LKImageWidget) editor(a).mWidgets.get(0);
		assertEquals(circle.getPath(), imageOf(image));
		Bitmap shown = image.mImageNode.getBitmap();
		// 3h = 2w holds for any size of a 3:2 picture, e.g. 300 by 200 gives 600 = 600, and 150 by
		// 100 gives 300 = 300.
		assertEquals(3 * shown.getHeight(), 2 * shown.getWidth());

		// The unlock image widget goes through the same crop, with the heart shape this time, and
		// fills the second slot.
		add(a, net.quarino.kream.mylocker.R.id.menu_add_image_unlock_widget);
		File heart = crop(a, R.id.shape_heart);
		assertEquals(heart.getPath(), imageOf(editor(a).mWidgets.get(1)));

		// the picture goes with the saved project
		LKScreenEditorJobsTest.save(a);
		// Reopening builds a fresh editor from the saved file; only the file name has to match the
		// crop's output.
		LKImageWidget loaded = (LKImageWidget) editor(openEditor("Pictures")).mWidgets.get(0);
		assertEquals(circle.getName(), new File(imageOf(loaded)).getName());
		assertNotNull(loaded.mImageNode.getBitmap());
	}

	@Test
	public void theImageSettingCropsToTheWidgetsShapeAndMakesAnIcon() throws Exception {
		LKScreenEditorActivity a = openEditor("Icons");
		add(a, net.quarino.kream.mylocker.R.id.menu_add_image_widget);
		// Discards the crop queued by the add, so that the next intent taken is the one started
		// from the settings.
		shadowOf(a).getNextStartedActivityForResult(); // the first crop, left unanswered
		LKImageWidget widget = (LKImageWidget) editor(a).mWidgets.get(0);
		// The ratio is read before cropping; the roundrect output's height/width must be within
		// 0.02 of it, e.g. a ratio of 0.5 accepts 300 by 150.
		float ratio = widget.getWidgetRatio();
		// A down and an up at the same spot make a tap that selects the widget, which the options
		// button then acts on.
		touch(widget.getConfigurationCover(), MotionEvent.ACTION_DOWN, 5, 5);
		touch(widget.getConfigurationCover(), MotionEvent.ACTION_UP, 5, 5);

		File cropped = fromImageSetting(a, net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_crop,
				() -> crop(a, R.id.shape_roundrect));
		Bitmap file = BitmapFactory.decodeFile(cropped.getPath());
		assertEquals(ratio, (float) file.getHeight() / file.getWidth(), 0.02f);
		assertEquals(cropped.getPath(), imageOf(widget));

		File icon = fromImageSetting(a, net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_make_icon,
				() -> makeIcon(a));
		assertEquals(icon.getPath(), imageOf(widget));
		Bitmap made = BitmapFactory.decodeFile(icon.getPath());
		// The icon maker writes a 256 by 256 PNG whatever the source.
		assertEquals(256, made.getWidth());
		assertEquals(256, made.getHeight());
		assertNotNull(widget.mImageNode.getBitmap());
	}

	/**
	 * A hook whose run may throw checked exceptions, so that crop can be passed as a lambda.
	 */
	interface Tool {
		File run() throws Exception;
	}

	/** Opens the widget's settings, chooses the image option, runs the tool and presses OK. */
	private static File fromImageSetting(LKScreenEditorActivity a, int option, Tool tool) throws Exception {
		a.findViewById(net.quarino.kream.mylocker.R.id.btn_widget_option).performClick();
		idle();
		View panel = a.findViewById(net.quarino.kream.mylocker.R.id.layout_controller_container);
		View title = find(panel, TextView.class, a.getString(net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_title));
		// The title text has no listener of its own; the walk climbs parents until it reaches the
		// clickable row that holds it.
		while (!title.hasOnClickListeners()) {
			title = (View) title.getParent();
		}
		title.performClick();
		// The option is found by its localized string in the dialog, so the same helper can choose
		// either crop or make icon.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, a.getString(option)).performClick();
		// The tool runs while the settings panel is still open, and the OK below commits what it
		// produced.
		File made = tool.run();
		a.findViewById(net.quarino.kream.mylocker.R.id.btn_ok).performClick();
		idle();
		return made;
	}

	/** Runs the icon maker the editor started: the pack's second icon, OK; hands the result back. */
	private static File makeIcon(LKScreenEditorActivity editor) {
		Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertNotNull(editor.getPackageManager().resolveActivity(started, 0));
		HNKIconMakerActivity maker = Robolectric.buildActivity(HNKIconMakerActivity.class, started).setup().get();
		// The shape button opens the icon list; the container holds rows, and child 1 of row 0 is
		// the second icon.
		maker.findViewById(R.id.btn_icon_shape).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ViewGroup icons = list.findViewById(R.id.iconlist_container);
		((ViewGroup) icons.getChildAt(0)).getChildAt(1).performClick();
		// Choosing an icon closes the list dialog by itself.
		assertFalse(list.isShowing());
		maker.findViewById(R.id.btn_ok).performClick();
		// The icon maker finishes during the click, so unlike crop no polling is needed.
		assertTrue(maker.isFinishing());
		Intent result = shadowOf(maker).getResultIntent();
		// The maker's own result code is passed on, so a canceled maker would reach the editor as
		// canceled.
		shadowOf(editor).receiveResult(started, shadowOf(maker).getResultCode(), result);
		idle();
		String icon = result.getStringExtra(HNKIconMakerActivity.OUTPUT_IMG_OUT_FILE_PATH);
		assertTrue(icon.endsWith(".png"));
		return new File(icon);
	}
}
