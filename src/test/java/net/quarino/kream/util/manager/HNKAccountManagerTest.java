/*
 * Robolectric tests that both login routes of HNKAccountManager end logged out when nothing
 * answers. The Google route goes through HNKLoginActivity, whose sign-in client only ever reports
 * a failed connection; the email route calls a server that gives no answer. setUp initializes
 * HNKAppManager with the test application, and tearDown logs out so that no session from one test
 * leaks into the next.
 */
package net.quarino.kream.util.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.R;
import net.quarino.kream.util.activity.HNKLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HNKAccountManagerTest {

	@Before
	public void setUp() {
		HNKAppManager.initialize(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		HNKAccountManager.logout(true);
	}

	// The app's way in: HNKLoginActivity.showLoginActivity, then the Google sign-in, which never connects.
	@Test
	public void loginActivityIsRefusedAndCloses() {
		Activity prev = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(HNKAccountManager.isLoggedIn(false));
		// showLoginActivity returns true and starts an Intent from prev; that Intent is replayed
		// to build the login activity as the app would.
		assertTrue(HNKLoginActivity.showLoginActivity(prev, "device-1", false));
		Intent started = shadowOf(prev).getNextStartedActivity();

		ActivityController<HNKLoginActivity> login = Robolectric.buildActivity(HNKLoginActivity.class, started).setup();
		// The sign-in client posts its failed connection to the main looper, so idling delivers it
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(login.get().isFinishing());
		assertFalse(HNKAccountManager.isLoggedIn(false));
	}

	// The email and password login: the account server can't be reached, so it is refused with a toast.
	@Test
	public void emailLoginIsRefused() throws Exception {
		ActivityController<HNKActivity> host = Robolectric.buildActivity(HNKActivity.class).setup();
		// A one-element array lets the anonymous Runnable record success, since a captured local
		// must be effectively final.
		final boolean[] succeeded = { false };
		HNKAccountManager.login(host.get(), HNKAccountManager.getProgramUrl("device-1"), "user@example.com", "secret",
				new Runnable() {
					@Override
					public void run() {
						succeeded[0] = true;
					}
				}, false);
		// wait for the background login to end, and run what it posted
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hnk_ui_login_activity_login_error),
				ShadowToast.getTextOfLatestToast());
		assertFalse(succeeded[0]);
		assertFalse(HNKAccountManager.isLoggedIn(false));
		// Both the flag and the current user are checked, so a half-set session would fail too.
		assertNull(HNKAccountManager.getCurrentUser());
	}
}
