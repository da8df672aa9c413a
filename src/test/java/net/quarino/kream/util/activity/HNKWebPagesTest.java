package net.quarino.kream.util.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKAgreementSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library's web pages as the app opens them: the privacy policy and "more apps". */
@RunWith(RobolectricTestRunner.class)
public class HNKWebPagesTest {

	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	private static String loadedUrl(Class<? extends Activity> page, Intent intent) {
		Activity a = Robolectric.buildActivity(page, intent).setup().get();
		return shadowOf(webView(a.getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void theAgreementOpensThePrivacyPolicy() {
		LKAgreementSplashActivity agreement = Robolectric.buildActivity(LKAgreementSplashActivity.class).setup().get();
		agreement.findViewById(R.id.txt_agreement).performClick();
		Intent started = shadowOf(agreement).getNextStartedActivity();
		assertEquals(HNKWebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(LKServerIOUtils.getServerConfig().PRIVACY_POLISH_SERVER_PATH + "?lang=en",
				loadedUrl(HNKWebViewActivity.class, started));
	}

	@Test
	public void moreAppsOpensTheStoresPageInTheLanguage() {
		// as Settings and the project list start it
		Intent i = new Intent().putExtra("STORE", 0).putExtra("LANG", "ja");
		assertEquals("http://apps.example/moreapps.php?store=0&lang=ja", loadedUrl(HNKMoreAppsActivity.class, i));
	}
}
