/*
 * Robolectric test that HNKIconMakerActivity carries the background shape and shadow chosen in one
 * run over to the next run only when OK is pressed. open builds a fresh activity from an Intent
 * carrying an icon size of 256 and the cache folder as output folder. shown reads which drawable
 * resource each ImageView was given. The three opens share whatever the activity keeps between
 * instances, so their order matters.
 */
package net.quarino.kream.util.iconmaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import net.quarino.kream.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HNKIconMakerActivityTest {

	private static HNKIconMakerActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HNKIconMakerActivity.class);
		i.putExtra(HNKIconMakerActivity.INPUT_ICON_SIZE, 256);
		i.putExtra(HNKIconMakerActivity.INPUT_IMG_OUT_FOLDER_PATH, RuntimeEnvironment.getApplication().getCacheDir().getPath());
		return Robolectric.buildActivity(HNKIconMakerActivity.class, i).setup().get();
	}

	/**
	 * getCreatedFromResId gives the resource id the drawable was loaded from, so no pixel
	 * comparison is needed.
	 */
	private static int shown(Activity a, int imageId) {
		return shadowOf(((ImageView) a.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theNextIconStartsFromTheLastOnesBackgroundAndShadow() {
		HNKIconMakerActivity maker = open();
		// a round rect with a flat shadow at first; each tap takes the next one
		assertEquals(R.drawable.im_bg_rrect, shown(maker, R.id.img_bg_shape));
		assertEquals(R.drawable.im_shadow_flat, shown(maker, R.id.img_bg_shadow));
		maker.findViewById(R.id.btn_bg_shape).performClick();
		maker.findViewById(R.id.btn_bg_shape).performClick();
		maker.findViewById(R.id.btn_bg_shadow).performClick();
		// Two shape taps from round rect reach hexagon and one shadow tap turns flat into drop.
		assertEquals(R.drawable.im_bg_hexagon, shown(maker, R.id.img_bg_shape));
		assertEquals(R.drawable.im_shadow_drop, shown(maker, R.id.img_bg_shadow));

		// cancelled: nothing is kept
		maker.findViewById(R.id.btn_cancel).performClick();
		HNKIconMakerActivity again = open();
		assertEquals(R.drawable.im_bg_rrect, shown(again, R.id.img_bg_shape));

		again.findViewById(R.id.btn_bg_shape).performClick();
		again.findViewById(R.id.btn_bg_shadow).performClick();
		again.findViewById(R.id.btn_ok).performClick();
		HNKIconMakerActivity next = open();
		// Starting again from round rect, one tap gives circle, and OK kept it; so the shape order
		// is round rect, circle, hexagon, which matches the two taps earlier.
		assertEquals(R.drawable.im_bg_circle, shown(next, R.id.img_bg_shape));
		assertEquals(R.drawable.im_shadow_drop, shown(next, R.id.img_bg_shadow));
	}
}
