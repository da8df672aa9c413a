/*
 * Checks that share keys use only URL-safe characters, are at least 16 long and never repeat over
 * 100 calls. It also checks that the story post throws NameNotFoundException and starts nothing
 * while the story app's package is absent. Once that package is installed in the shadow package
 * manager, the post sends an ACTION_SEND intent addressed to that package with the link as its
 * text.
 */
package net.quarino.kream.themehub.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Share keys go unencoded into links, and the KakaoStory post needs KakaoStory. */
@RunWith(RobolectricTestRunner.class)
public class ThemeHubShareManagerTest {
	@Test
	public void shareKeysAreUrlSafeAndNewForEveryShare() {
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < 100; i++) {
			String key = ThemeHubShareManager.getShareHashKey();
			// Letters, digits, underscore and hyphen need no percent-encoding in a URL; the key is
			// also the failure message, so a bad key shows in the report.
			assertTrue(key, key.matches("[A-Za-z0-9_-]{16,}"));
			keys.add(key);
		}
		// The set drops duplicates, so a size of 100 means every one of the 100 keys was distinct.
		assertEquals(100, keys.size());
	}

	@Test
	public void storyPostNeedsKakaoStoryAndCarriesTheLink() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] images = new String[] { "http://127.0.0.1/a.jpg" };
		try {
			ThemeHubShareManager.sendAppDataWithStoryLink(activity, images, "http://127.0.0.1/web.php?hid=1");
			fail("KakaoStory is not installed");
		} catch (PackageManager.NameNotFoundException expected) {
		}
		// A throwing call must leave no started activity behind.
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

		PackageInfo story = new PackageInfo();
		story.packageName = "com.kakao.story";
		// A PackageInfo carrying only the package name is enough for the package lookup to
		// succeed.
		Shadows.shadowOf(activity.getPackageManager()).installPackage(story);
		ThemeHubShareManager.sendAppDataWithStoryLink(activity, images, "http://127.0.0.1/web.php?hid=1");
		Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.kakao.story", sent.getPackage());
		assertEquals("http://127.0.0.1/web.php?hid=1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
