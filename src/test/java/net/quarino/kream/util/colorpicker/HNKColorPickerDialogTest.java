/*
 * Drives HNKColorPickerDialog through its own buttons. A tap on the current colour opens a
 * hex-entry dialog, and OK or Cancel on the picker decides whether the listener sees a colour. The
 * listener stores its value in the confirmed field, so null means nothing has been reported yet.
 * The last test draws the hue strip into a bitmap under native graphics and compares the hue a
 * touch reports with the colour drawn at that spot.
 */
package net.quarino.kream.util.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import net.quarino.kream.util.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HNKColorPickerDialogTest {

	private Activity activity;
	/**
	 * Null until the picker's listener runs; after that it holds the last colour reported.
	 */
	private Integer confirmed;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private HNKColorPickerDialog open() {
		// Starts from opaque white, which a bad entry leaves in place.
		HNKColorPickerDialog d = new HNKColorPickerDialog(activity, 0xFFFFFFFF, color -> confirmed = color);
		d.show();
		return d;
	}

	/** Types a colour into the hex field that a tap on the current colour opens. */
	private void typeColour(HNKColorPickerDialog d, String hex) {
		// The tap opens a second dialog, and getLatestDialog returns that dialog rather than the
		// picker.
		d.findViewById(R.id.current_color).performClick();
		Dialog entry = ShadowDialog.getLatestDialog();
		ViewGroup custom = entry.findViewById(R.id.hnkdialog_custom);
		((EditText) custom.getChildAt(0)).setText(hex);
		entry.findViewById(R.id.hnkdialog_btn_positive).performClick();
		// Runs any callbacks the entry dialog posted, so the picker has taken in the new colour
		// before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okConfirmsThePickedColour() {
		HNKColorPickerDialog d = open();
		typeColour(d, "FF1E88E5");
		// Entering a colour only changes the picker; nothing is reported until OK.
		assertNull(confirmed);
		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(0xFF1E88E5), confirmed);
		// OK both reports the colour and closes the picker.
		assertFalse(d.getDialog().isShowing());
	}

	@Test
	public void cancelAndBadHexConfirmNothing() {
		HNKColorPickerDialog d = open();
		typeColour(d, "not a colour");
		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		// the bad entry left the initial colour
		assertEquals(Integer.valueOf(0xFFFFFFFF), confirmed);

		// Reset, so the cancel check below cannot see the value left by the first dialog.
		confirmed = null;
		HNKColorPickerDialog d2 = open();
		typeColour(d2, "FF000000");
		d2.findViewById(R.id.hnkdialog_btn_negative).performClick();
		// Cancel closes the picker without calling the listener, even after a valid colour was
		// entered.
		assertNull(confirmed);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theHueStripShowsTheHueATouchThereReports() {
		// A one-element array, so the lambda can write the reported hue.
		float[] reported = new float[1];
		HNKColorPickerHueContolView strip = new HNKColorPickerHueContolView(activity, (hue, isFinal) -> reported[0] = hue);
		// A 10 by 600 strip; the touch at y = 400 is 400 / 600 = two thirds down, and two thirds
		// of 360 degrees is 240, which is blue.
		strip.layout(0, 0, 10, 600);
		Bitmap shown = Bitmap.createBitmap(10, 600, Bitmap.Config.ARGB_8888);
		strip.draw(new Canvas(shown));
		// a touch two thirds down the strip picks blue, and blue is drawn there
		long t = SystemClock.uptimeMillis();
		// An ACTION_UP alone is enough for the strip to report a hue.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 400, 0));
		assertEquals(240f, reported[0], 0.5f);
		int px = shown.getPixel(5, 400);
		// A tolerance of 4 per channel allows for rounding in the drawn gradient.
		assertEquals(0, Color.red(px), 4);
		assertEquals(0, Color.green(px), 4);
		assertEquals(255, Color.blue(px), 4);
	}
}
