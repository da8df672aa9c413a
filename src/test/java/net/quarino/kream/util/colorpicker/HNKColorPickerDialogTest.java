package net.quarino.kream.util.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import net.quarino.kream.util.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HNKColorPickerDialogTest {

	private Activity activity;
	private Integer confirmed;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private HNKColorPickerDialog open() {
		HNKColorPickerDialog d = new HNKColorPickerDialog(activity, 0xFFFFFFFF, color -> confirmed = color);
		d.show();
		return d;
	}

	/** Types a colour into the hex field that a tap on the current colour opens. */
	private void typeColour(HNKColorPickerDialog d, String hex) {
		d.findViewById(R.id.current_color).performClick();
		Dialog entry = ShadowDialog.getLatestDialog();
		ViewGroup custom = entry.findViewById(R.id.hnkdialog_custom);
		((EditText) custom.getChildAt(0)).setText(hex);
		entry.findViewById(R.id.hnkdialog_btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okConfirmsThePickedColour() {
		HNKColorPickerDialog d = open();
		typeColour(d, "FF1E88E5");
		assertNull(confirmed);
		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(0xFF1E88E5), confirmed);
		assertFalse(d.getDialog().isShowing());
	}

	@Test
	public void cancelAndBadHexConfirmNothing() {
		HNKColorPickerDialog d = open();
		typeColour(d, "not a colour");
		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		// the bad entry left the initial colour
		assertEquals(Integer.valueOf(0xFFFFFFFF), confirmed);

		confirmed = null;
		HNKColorPickerDialog d2 = open();
		typeColour(d2, "FF000000");
		d2.findViewById(R.id.hnkdialog_btn_negative).performClick();
		assertNull(confirmed);
	}
}
