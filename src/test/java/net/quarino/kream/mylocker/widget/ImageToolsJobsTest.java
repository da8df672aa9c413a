package net.quarino.kream.mylocker.widget;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.R;
import net.quarino.kream.util.crop.HNKCropActivity;
import net.quarino.kream.util.iconmaker.HNKIconMakerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image tools as the editor's image properties start them: the crop (with the gallery answered
 * by a registered result) and the icon maker, whose results come back through the editor to the
 * property that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageToolsJobsTest {

	private LKScreenEditorActivity editor;
	private File picture;

	@Before
	public void setUp() throws Exception {
		// the editor only hosts the request here: with no project loaded it builds no canvas
		editor = Robolectric.buildActivity(LKScreenEditorActivity.class).create().get();
		// one app answers the pick intent
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, filter);

		picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickItem(Dialog d, String text) {
		find(d.getWindow().getDecorView(), text).performClick();
		idle();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the crop the editor was asked to start (pick from the gallery, turn the shape into the
	 * given one, OK) and hands its result back to the editor. Returns the cropped file.
	 */
	private File crop(int shapeId) throws Exception {
		Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(HNKCropActivity.class.getName(), started.getComponent().getClassName());
		HNKCropActivity crop = Robolectric.buildActivity(HNKCropActivity.class, started).setup().get();
		idle();
		ViewGroup apps = ShadowDialog.getLatestDialog().findViewById(R.id.scroll_list);
		apps.getChildAt(0).performClick();
		Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals("com.example.gallery", pick.getPackage());
		shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle();

		crop.findViewById(R.id.shape_change).performClick();
		ShadowDialog.getLatestDialog().findViewById(shapeId).performClick();
		View root = crop.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.findViewById(R.id.btn_ok).performClick();
		for (int i = 0; i < 250 && !crop.isFinishing(); i++) {
			Thread.sleep(20);
		}
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent result = shadowOf(crop).getResultIntent();
		shadowOf(editor).receiveResult(started, Activity.RESULT_OK, result);
		return new File(result.getStringExtra(HNKCropActivity.OUTPUT_IMG_OUT_FILE_PATH));
	}

	private static String src(LKPropSet image) {
		return image.getProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, "").getStringValue();
	}

	@Test
	public void bothImageWidgetsCropAPickedImageAndShowIt() throws Exception {
		LKImageWidget widget = new LKImageWidget(editor, null);
		widget.getPropSet().showInitConfig(editor, null);
		File cropped = crop(R.id.shape_circle);
		// no ratio from the widget: the shape covers the whole picture
		Bitmap file = BitmapFactory.decodeFile(cropped.getPath());
		assertEquals(300, file.getWidth());
		assertEquals(200, file.getHeight());
		assertEquals(cropped.getPath(), src(widget.getPropSet().getChildPropSetByName("img_main")));
		assertNotNull(widget.mImageNode.getBitmap());

		LKImageUnlockWidget unlock = new LKImageUnlockWidget(editor, null);
		unlock.getPropSet().showInitConfig(editor, null);
		cropped = crop(R.id.shape_heart);
		assertEquals(cropped.getPath(), src(unlock.getPropSet().getChildPropSetByName("img_main")));
	}

	@Test
	public void imagePropertyCropsToTheWidgetsRatioAndMakesAnIcon() throws Exception {
		LKImageWidget widget = new LKImageWidget(editor, null);
		LKImageViewPropSet image = (LKImageViewPropSet) widget.getPropSet().getChildPropSetByName("img_main");

		image.showImageLoadOptionDialog(editor, 1f, 4L * 1024 * 1024);
		clickItem(ShadowDialog.getLatestDialog(), editor.getString(net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_crop));
		File cropped = crop(R.id.shape_roundrect);
		Bitmap file = BitmapFactory.decodeFile(cropped.getPath());
		assertEquals(200, file.getWidth());
		assertEquals(200, file.getHeight());
		assertEquals(cropped.getPath(), src(image));

		image.showImageLoadOptionDialog(editor, 1f, 4L * 1024 * 1024);
		clickItem(ShadowDialog.getLatestDialog(), editor.getString(net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_make_icon));
		Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
		HNKIconMakerActivity maker = Robolectric.buildActivity(HNKIconMakerActivity.class, started).setup().get();
		// the pack's icons are offered; take the second
		maker.findViewById(R.id.btn_icon_shape).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ViewGroup icons = list.findViewById(R.id.iconlist_container);
		((ViewGroup) icons.getChildAt(0)).getChildAt(1).performClick();
		assertFalse(list.isShowing());
		maker.findViewById(R.id.btn_ok).performClick();
		assertTrue(maker.isFinishing());
		Intent result = shadowOf(maker).getResultIntent();
		shadowOf(editor).receiveResult(started, shadowOf(maker).getResultCode(), result);
		String icon = result.getStringExtra(HNKIconMakerActivity.OUTPUT_IMG_OUT_FILE_PATH);
		assertEquals(icon, src(image));
		assertTrue(icon.endsWith(".png"));
		Bitmap made = BitmapFactory.decodeFile(icon);
		assertEquals(256, made.getWidth());
		assertEquals(256, made.getHeight());
		assertNotNull(widget.mImageNode.getBitmap());
	}
}
