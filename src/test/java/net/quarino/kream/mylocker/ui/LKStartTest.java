/*
 * Starts the app through its real launcher and link intents under Robolectric, following each
 * hand-off by reading the intent one activity started and building the next activity from it.
 * Preferences are reset before each test so that each run is a first run; tests that skip the
 * agreement set POLICY_AGREEMENT themselves. exitStatusOf, also used by ServerJobsTest, turns
 * System.exit into a caught exception so tests can assert the exit status while the JVM keeps
 * running.
 */
package net.quarino.kream.mylocker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ui.ThemeHubActivity;
import net.quarino.kream.util.HNKPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start as a user meets it: the launcher's splash, the agreement on the first run, then the
 * project list. The server is pointed at a closed port on this machine, so its calls fail as they do
 * offline. This is also the README's command that starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LKStartTest {

	private Context context;

	@Before
	public void startAsANewInstall() {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commit writes synchronously, so the address is set before any activity starts.
		context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("SERVER_ROOT", "http://127.0.0.1:9/MLKThemeHub/").commit();
		// Clears the store, POLICY_AGREEMENT included, so every test begins without an agreement.
		HNKPreferences.getPreferences().clear();
	}

	private Activity launch() {
		// Checks that the manifest's launcher entry is the splash and starts it with that same
		// intent.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LKSplashActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(LKSplashActivity.class, launcher).setup().get();
	}

	/** Runs the main looper (the server call answers on its own thread) until the activity starts another. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		// Each round advances the main looper by 100 ms and sleeps 10 ms for the worker thread, up
		// to 400 rounds; peek leaves the intent in place and get then consumes it, so a later call
		// sees the next one.
		ShadowActivity shadow = shadowOf(activity);
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadow.peekNextStartedActivity();
			if (next != null) {
				return shadow.getNextStartedActivity();
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below is never reached.
		fail("nothing was started");
		return null;
	}

	/**
	 * Plays the system's part: builds the agreement from the intent the splash sent, presses the
	 * button, then delivers the agreement's result code and data back to the splash and idles so
	 * it can act on them.
	 */
	private Activity agree(Activity splash, Intent agreementIntent, int button) {
		Activity agreement = Robolectric.buildActivity(LKAgreementSplashActivity.class, agreementIntent).setup().get();
		agreement.findViewById(button).performClick();
		assertTrue(agreement.isFinishing());
		ShadowActivity shadow = shadowOf(agreement);
		shadowOf(splash).receiveResult(agreementIntent, shadow.getResultCode(), shadow.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return agreement;
	}

	private void assertListOpens(Intent listIntent) {
		assertEquals(LKProjectListActivity.class.getName(), listIntent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(LKProjectListActivity.class, listIntent).setup().get();
		// Two seconds of looper time let the list's start-up work, failed server calls included,
		// run before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(list.findViewById(R.id.project_layout_my_themes));
		assertFalse(list.isFinishing());
	}

	@Test
	public void theFirstRunShowsTheAgreementWithTheUsersId() throws Exception {
		Intent next = nextStarted(launch());
		assertEquals(LKAgreementSplashActivity.class.getName(), next.getComponent().getClassName());
		Activity agreement = Robolectric.buildActivity(LKAgreementSplashActivity.class, next).setup().get();
		String shown = ((TextView) agreement.findViewById(R.id.txt_my_id)).getText().toString();
		// The id field shows a label, a space, then the user id.
		assertTrue(shown, shown.endsWith(" " + LKAppManager.USER_ID));
	}

	@Test
	public void agreeingOpensTheProjectListAndIsRemembered() throws Exception {
		Activity splash = launch();
		agree(splash, nextStarted(splash), R.id.btn_proceed);
		assertTrue(HNKPreferences.getPreferences().getBoolean("POLICY_AGREEMENT", false));
		assertListOpens(nextStarted(splash));
	}

	@Test
	public void theNextRunOpensTheProjectListWithoutTheAgreement() throws Exception {
		HNKPreferences.getPreferences().putBoolean("POLICY_AGREEMENT", true);
		assertListOpens(nextStarted(launch()));
	}

	/** Runs the action, which ends the app, and returns the status the app exits with. */
	@SuppressWarnings("removal")
	public static int exitStatusOf(Runnable action) {
		// Starts at 1 and stays there if some other SecurityException ends the action. The
		// temporary manager records the status in checkExit and throws, which stops the exit;
		// checkPermission is left empty so that the managers can be installed and swapped back. An
		// action that returns normally fails the test, and the previous manager is restored in
		// finally either way.
		final int[] exitStatus = { 1 };
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			fail("the app went on");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		return exitStatus[0];
	}

	@Test
	public void cancellingTheAgreementEndsTheApp() throws Exception {
		Activity splash = launch();
		Intent agreementIntent = nextStarted(splash);
		// Cancel ends the app with status -1 inside agree, and the refusal is not stored.
		assertEquals(-1, exitStatusOf(() -> agree(splash, agreementIntent, R.id.btn_cancel)));
		assertTrue(splash.isFinishing());
		assertFalse(HNKPreferences.getPreferences().getBoolean("POLICY_AGREEMENT", false));
	}

	@Test
	public void themeHubsNewThemeButtonAsksTheListForTheNewThemesName() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<LKProjectListActivity> list = Robolectric.buildActivity(LKProjectListActivity.class).setup();
		LKAppManager.updateThemeHubConfigs(null);
		ThemeHubConfigs.getCurrent().mOnNewThemeBtnClicked.run();
		Intent back;
		// Drains started activities until one targets the project list; intents with no component
		// compare as null and are skipped.
		do {
			back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!LKProjectListActivity.class.getName().equals(back.getComponent() == null ? null : back.getComponent().getClassName()));
		// Delivers that intent to the running list, which must answer by opening the dialog for
		// the new theme's name.
		list.newIntent(back);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edit_theme_name));
	}

	@Test
	public void aThemeLinkOpensThatThemeInThemeHubThroughTheList() throws Exception {
		HNKPreferences.getPreferences().putBoolean("POLICY_AGREEMENT", true);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mlk://theme/12"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		// The browsable link must resolve to the splash through the manifest.
		assertEquals(LKSplashActivity.class.getName(),
				context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Intent listIntent = nextStarted(Robolectric.buildActivity(LKSplashActivity.class, link).setup().get());
		// The splash passes the link's data on to the list unchanged.
		assertEquals(link.getData(), listIntent.getData());
		Activity list = Robolectric.buildActivity(LKProjectListActivity.class, listIntent).setup().get();
		Intent next;
		// Skips started intents until the ThemeHub activity appears; the id from the link's path
		// arrives there as the ThemeId string extra.
		do {
			next = shadowOf(list).getNextStartedActivity();
		} while (!ThemeHubActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
		assertEquals("12", next.getStringExtra("ThemeId"));
	}
}
