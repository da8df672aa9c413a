package net.quarino.kream.util.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import net.quarino.kream.util.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The crop's shape rules: what size the cropped file has, and what of it stays transparent. */
@RunWith(RobolectricTestRunner.class)
public class HNKCropActivityTest {

	private File picture;
	private File outFolder;

	@Before
	public void setUp() throws Exception {
		// Without a matching activity, the crop's chooser would have no entry for a gallery.
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, filter);

		// The app's cache dir is both where the picture is saved and the crop's output folder.
		outFolder = RuntimeEnvironment.getApplication().getCacheDir();
		picture = new File(outFolder, "picked.png");
		// Fully opaque, so any transparent pixel in a result must come from the crop itself.
		Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Starts the crop as the image property does, with the given ratio; the app chooser shows. */
	private HNKCropActivity started(float ratio) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HNKCropActivity.class);
		i.putExtra(HNKCropActivity.INPUT_IMG_RATIO, ratio);
		i.putExtra(HNKCropActivity.INPUT_IMG_ALLOW_JPG_OUTPUT, true);
		// 4 * 1024 * 1024 = 4194304 bytes as the maximum output size.
		i.putExtra(HNKCropActivity.INPUT_IMG_MAX_SIZE, 4L * 1024 * 1024);
		i.putExtra(HNKCropActivity.INPUT_IMG_OUT_FOLDER_PATH, outFolder.getPath());
		HNKCropActivity crop = Robolectric.buildActivity(HNKCropActivity.class, i).setup().get();
		// Runs posted work so the chooser dialog is showing before gallery() looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return crop;
	}

	/** Chooses the gallery and lets it answer with the given result. */
	private static void gallery(HNKCropActivity crop, int resultCode, Intent data) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.scroll_list)).getChildAt(0).performClick();
		// The gallery entry starts an activity for a result; its intent is needed to send the
		// answer back.
		Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
		// Delivers the gallery's answer as if it had returned, and the idle below lets the crop
		// handle it.
		shadowOf(crop).receiveResult(pick, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The crop with the picture picked. */
	private HNKCropActivity picked(float ratio) {
		HNKCropActivity crop = started(ratio);
		gallery(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return crop;
	}

	@Test
	public void backingOutOfTheGalleryOrTheChooserCancelsTheCrop() {
		// Ratio 0 puts no fixed ratio on the crop; the rotate test shows that it then covers the
		// whole picture.
		HNKCropActivity crop = started(0f);
		gallery(crop, Activity.RESULT_CANCELED, null);
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

		crop = started(0f);
		// Cancel on the chooser itself, without picking any app, must also end the crop as
		// cancelled.
		ShadowDialog.getLatestDialog().findViewById(R.id.hnkdialog_btn_negative).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
	}

	@Test
	public void aCameraThatReturnsNoPictureCancelsTheCrop() {
		// A fake camera that answers IMAGE_CAPTURE, so the camera source has something to launch.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), HNKCropActivity.class);
		i.putExtra(HNKCropActivity.SOURCE_TYPE, HNKCropActivity.SOURCE_TYPE_CAMERA);
		i.putExtra(HNKCropActivity.INPUT_IMG_OUT_FOLDER_PATH, outFolder.getPath());
		HNKCropActivity crop = Robolectric.buildActivity(HNKCropActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The camera answers RESULT_OK but with no data, as when a capture returns no picture.
		gallery(crop, Activity.RESULT_OK, null);
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
	}

	/** Draws the screen once (the crop measures its bound there), presses OK and returns the file. */
	private static File ok(HNKCropActivity crop) throws Exception {
		View root = crop.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.findViewById(R.id.btn_ok).performClick();
		// Waits at most 250 × 20 ms = 5 s for the activity to finish after OK.
		for (int i = 0; i < 250 && !crop.isFinishing(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The result intent carries the path of the written file.
		return new File(shadowOf(crop).getResultIntent().getStringExtra(HNKCropActivity.OUTPUT_IMG_OUT_FILE_PATH));
	}

	@Test
	public void theFileIsTheShapesBoundAndAMarginAroundItIsTransparent() throws Exception {
		// ratio 1 on a 300x200 picture: the centred 200x200 square, opaque, so JPEG as allowed
		File square = ok(picked(1f));
		// JPEG is allowed and the square is fully inside the opaque picture, so it is saved as
		// .jpg.
		assertTrue(square.getName().endsWith(".jpg"));
		Bitmap b = BitmapFactory.decodeFile(square.getPath());
		// The centred square takes the shorter side, 200, and spans x 50 to 250 of the 300-wide
		// picture.
		assertEquals(200, b.getWidth());
		assertEquals(200, b.getHeight());

		// a 25% margin adds 50 on every side, past the picture's top and bottom: PNG with alpha
		HNKCropActivity crop = picked(1f);
		// Opens the margin control, so the seek bar below takes effect.
		crop.findViewById(R.id.cropper_margin).performClick();
		((SeekBar) crop.findViewById(R.id.margin_seekbar)).setProgress(25);
		File framed = ok(crop);
		// The margin reaches outside the picture, so the file needs alpha and comes out as PNG.
		assertTrue(framed.getName().endsWith(".png"));
		b = BitmapFactory.decodeFile(framed.getPath());
		// 25% of 200 is 50, so each side becomes 50 + 200 + 50 = 300; vertically that spans
		// picture rows -50 to 250, past rows 0 to 199.
		assertEquals(300, b.getWidth());
		assertEquals(300, b.getHeight());
		// Row 0 of the file is picture row -50, above the picture, so it is transparent.
		assertEquals(0, Color.alpha(b.getPixel(0, 0)));
		// Row 299 is picture row 249, below the picture's last row 199, so it is transparent.
		assertEquals(0, Color.alpha(b.getPixel(150, 299)));
		// The centre falls inside the picture, so it stays opaque.
		assertEquals(255, Color.alpha(b.getPixel(150, 150)));
	}

	@Test
	public void rotatingTurnsTheFilesSides() throws Exception {
		HNKCropActivity crop = picked(0f);
		crop.findViewById(R.id.cropper_rotate).performClick();
		Bitmap b = BitmapFactory.decodeFile(ok(crop).getPath());
		// The whole 300x200 picture turned by a quarter comes out 200 wide and 300 tall.
		assertEquals(200, b.getWidth());
		assertEquals(300, b.getHeight());
	}

	/** The mask the crop fills for a shape: the part of its bound that comes out opaque. */
	private static Region mask(int type, RectF bound) {
		// Works on a copy, so closing the contour leaves the shape's own path unchanged.
		Path p = new Path(new HNKCropShape(type, bound).mPath);
		p.close();
		Region r = new Region();
		// The 1000 by 1000 clip holds every bound used here, so nothing of the mask is cut off.
		r.setPath(p, new Region(0, 0, 1000, 1000));
		return r;
	}

	@Test
	public void aResizedFreeCropFillsItsNewBound() {
		Path clip = new Path();
		clip.addRect(100, 100, 200, 200, Path.Direction.CW);
		// A free shape built from a 100 by 100 square path.
		HNKCropShape shape = new HNKCropShape(clip);
		shape.updateBound(new RectF(100, 100, 300, 300));
		RectF b = new RectF();
		shape.mPath.computeBounds(b, true);
		// After the resize, the path's bounds match the new 200 by 200 bound exactly.
		assertEquals(new RectF(100, 100, 300, 300), b);
	}

	@Test
	public void roundShapesLeaveTheCornersTransparentAndTheRectKeepsThem() {
		// A 200 by 100 bound centred at (110, 70).
		RectF bound = new RectF(10, 20, 210, 120);
		for (int type : new int[] { HNKCropShape.TYPE_ROUNDRECT, HNKCropShape.TYPE_CIRCLE }) {
			Region m = mask(type, bound);
			// The centre is kept, and each corner point below lies two or three pixels inside a
			// corner of the bound.
			assertTrue(m.contains(110, 70));
			assertFalse(m.contains(12, 22));
			assertFalse(m.contains(207, 22));
			assertFalse(m.contains(12, 117));
			assertFalse(m.contains(207, 117));
		}
		// the round rect's corner radius is a fifth of the shorter side: 20 here
		Region roundRect = mask(HNKCropShape.TYPE_ROUNDRECT, bound);
		// (31, 21) is 21 in from the left and 1 below the top, just past the 20 radius, so the
		// round rect's straight top edge covers it.
		assertTrue(roundRect.contains(31, 21));
		// For the ellipse, (79 / 100)² + (49 / 50)² = 0.62 + 0.96 > 1, so the same point lies
		// outside it.
		assertFalse(mask(HNKCropShape.TYPE_CIRCLE, bound).contains(31, 21));
		Region rect = mask(HNKCropShape.TYPE_RECT, bound);
		assertTrue(rect.contains(10, 20));
		// A plain rect keeps its corner pixels; (209, 119) is the last pixel inside the right and
		// bottom edges.
		assertTrue(rect.contains(209, 119));
	}
}
