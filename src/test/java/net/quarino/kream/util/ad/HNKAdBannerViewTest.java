package net.quarino.kream.util.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fsn.cauly.CaulyAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HNKAdBannerViewTest {

	// No network has an ad here: the banner falls through its list once and then stays as it is.
	@Test
	public void fallsThroughEachNetworkOnceThenStops() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] types = HNKAdManager.getAdTypeList("admob#cauly");
		HNKAdBannerView banner = new HNKAdBannerView(activity, types, HNKAdManager.getAdIdList(types, HNKAdManager.TYPE_BANNER));
		activity.setContentView(banner);

		// a bounded run: a banner that kept retrying would never leave the queue empty
		for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}

		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof CaulyAdView);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
