/*
 * Drives real screens to the library's web activities and checks which address each one loads.
 * opened() takes the next intent the caller started, checks that it names the expected activity
 * and that the package manager resolves it, builds that activity from the intent, and then finds
 * its WebView to read the last loaded URL. Settings and the agreement splash both lead to the
 * privacy policy. Settings and the project list's exit dialog both lead to the more-apps page.
 */
package net.quarino.kream.util.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKAgreementSplashActivity;
import net.quarino.kream.mylocker.ui.LKProjectListActivity;
import net.quarino.kream.mylocker.ui.LKSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The library's web pages as the app opens them: the privacy policy and "more apps". */
@RunWith(RobolectricTestRunner.class)
public class HNKWebPagesTest {

	/**
	 * Depth-first search: it returns the view itself if it is a WebView, otherwise the first
	 * WebView found among the children in index order, or null when there is none.
	 */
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

	/** Opens the page the caller started and returns the address it loads. */
	private static String opened(Activity caller, Class<? extends Activity> page) {
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(page.getName(), started.getComponent().getClassName());
		// A non-null resolve shows the target activity is declared in the manifest, so a real
		// device could start it.
		assertNotNull(caller.getPackageManager().resolveActivity(started, 0));
		// The activity is built from the very intent the caller sent, so any extras it reads are
		// the caller's.
		Activity a = Robolectric.buildActivity(page, started).setup().get();
		// The shadow records the URL passed to the WebView's load call.
		return shadowOf(webView(a.getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void settingsAndTheAgreementOpenThePrivacyPolicy() {
		// The expected address is the server config path with the language query appended; "en" is
		// the test locale's language.
		String policy = LKServerIOUtils.getServerConfig().PRIVACY_POLISH_SERVER_PATH + "?lang=en";
		LKSettingActivity settings = Robolectric.buildActivity(LKSettingActivity.class).setup().get();
		settings.findViewById(R.id.move_to_privacy_polish).performClick();
		assertEquals(policy, opened(settings, HNKWebViewActivity.class));

		LKAgreementSplashActivity agreement = Robolectric.buildActivity(LKAgreementSplashActivity.class).setup().get();
		agreement.findViewById(R.id.txt_agreement).performClick();
		assertEquals(policy, opened(agreement, HNKWebViewActivity.class));
	}

	@Test
	public void settingsAndTheListsExitDialogOpenMoreApps() {
		// Both routes must give the same store and language query.
		String moreApps = "http://apps.example/moreapps.php?store=0&lang=en";
		LKSettingActivity settings = Robolectric.buildActivity(LKSettingActivity.class).setup().get();
		settings.findViewById(R.id.move_to_moreapps).performClick();
		assertEquals(moreApps, opened(settings, HNKMoreAppsActivity.class));

		LKProjectListActivity list = Robolectric.buildActivity(LKProjectListActivity.class).setup().get();
		// Lets main-looper tasks that are posted during setup run, for two simulated seconds,
		// before the back press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Back on the project list opens an exit dialog, and its negative button leads to more
		// apps.
		list.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(net.quarino.kream.util.R.id.hnkdialog_btn_negative).performClick();
		assertEquals(moreApps, opened(list, HNKMoreAppsActivity.class));
	}
}
