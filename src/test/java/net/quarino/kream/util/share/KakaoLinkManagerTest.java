/*
 * Robolectric test of KakaoLinkManager.sendKakaoAppLink. With no app able to take the link,
 * nothing is started; once a com.kakao.talk activity is registered for kakaolink VIEW intents, the
 * call starts an Intent for that package whose data URI carries the message parts. Both calls use
 * the same arguments, so only the registration differs between them.
 */
package net.quarino.kream.util.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KakaoLinkManagerTest {

	@Test
	public void appLinkGoesToKakaoTalkWithItsParts() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// without KakaoTalk nothing is sent
		KakaoLinkManager.sendKakaoAppLink(activity, "My theme", "http://127.0.0.1/t.png", 0, 0, "", "themeId=12&shareHash=ab");
		assertNull(shadowOf(activity).getNextStartedActivity());

		ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Link");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("kakaolink");
		// The activity is registered first, and its filter then lets intent resolution match a
		// kakaolink URI.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(talk);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(talk, filter);

		KakaoLinkManager.sendKakaoAppLink(activity, "My theme", "http://127.0.0.1/t.png", 0, 0, "", "themeId=12&shareHash=ab");

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.kakao.talk", sent.getPackage());
		Uri message = sent.getData();
		assertEquals("My theme", message.getQueryParameter("text"));
		// With these arguments the test expects no image and no weblink_url parameter, even though
		// an image URL was passed.
		assertNull(message.getQueryParameter("image"));
		assertNull(message.getQueryParameter("weblink_url"));
		// getQueryParameter decodes its value, so the & and = inside the parameter come back whole
		// only if they were escaped.
		assertEquals("themeId=12&shareHash=ab", message.getQueryParameter("appbutton_android"));
	}
}
