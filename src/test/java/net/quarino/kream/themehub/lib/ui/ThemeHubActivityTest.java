/*
 * Opens ThemeHub with every server call failing, because a setup step points the server root at a
 * port on loopback that nothing listens on. One test sets the shared config's connectable flag to
 * false with a notice and expects the busy dialog to show, no hub view to be added, and its OK
 * button to finish the activity. Two tests open the hub from the project list and from a theme-id
 * link and expect it to stay empty yet open. finishSearch counts the searching dialogs by polling
 * the main looper until none of them is still showing. The tearDown method restores the two config
 * fields the tests change.
 */
package net.quarino.kream.themehub.lib.ui;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.ui.LKProjectListActivity;
import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** ThemeHub as it opens: from the project list, the busy notice when the server says so, an empty hub when the server can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class ThemeHubActivityTest {
	/**
	 * Held once per test instance, so a test can change the flags ThemeHubActivity reads and reset
	 * can restore them afterwards.
	 */
	private ThemeHubConfigs mConfigs = ThemeHubConfigs.getCurrent();

	/** The app's settings point at a closed port on this machine, so every server call fails as it does offline. */
	@Before
	public void unreachableServer() throws Exception {
		// Port 0 lets the OS pick a free port; closing the socket right away leaves that port
		// unbound, so connections to it are refused.
		ServerSocket s = new ServerSocket(0);
		String root = "http://127.0.0.1:" + s.getLocalPort() + "/MLKThemeHub/";
		s.close();
		// commit writes synchronously, so the new root is stored before the server config is reset
		// and re-read.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("SERVER_ROOT", root).commit();
		LKServerIOUtils.getServerConfig().reset();
		LKAppManager.updateThemeHubConfigs(LKServerIOUtils.getServerConfig());
	}

	@After
	public void reset() {
		// The config object outlives the test, so the connectable flag and notice go back to their
		// defaults for whatever runs next.
		mConfigs.THEMEHUB_CONNECTABLE = true;
		mConfigs.THEMEHUB_NOTICE = null;
	}

	@Test
	public void busyServerShowsItsNoticeAndOkLeaves() {
		mConfigs.THEMEHUB_CONNECTABLE = false;
		mConfigs.THEMEHUB_NOTICE = "Back at noon";
		ThemeHubActivity activity = Robolectric.buildActivity(ThemeHubActivity.class).setup().get();

		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(activity.getString(R.string.tm_server_theme_activity_server_busy), ((TextView) d.findViewById(R.id.hnkdialog_title)).getText().toString());
		assertEquals("Back at noon", ((TextView) d.findViewById(R.id.hnkdialog_message)).getText().toString());
		// While the server is busy, the main layout never receives the hub view.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildCount());

		d.findViewById(R.id.hnkdialog_btn_positive).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theListsButtonOpensTheHubWhichStaysEmptyWithoutTheServer() throws Exception {
		// Granted first so the project list's storage permission check passes when it is set up.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LKProjectListActivity list = Robolectric.buildActivity(LKProjectListActivity.class).setup().get();
		list.findViewById(R.id.project_layout_btn_theme_hub).performClick();
		Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(ThemeHubActivity.class.getName(), opened.getComponent().getClassName());

		ThemeHubActivity activity = Robolectric.buildActivity(ThemeHubActivity.class, opened).setup().get();
		ThemeHubMainView hub = (ThemeHubMainView) ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildAt(0);
		// One search runs at opening; against the refused port it ends with no themes and no
		// further page.
		assertEquals(1, finishSearch(activity));
		assertEquals(0, hub.mThumbnailAdapter.getDataListCount());
		assertFalse(hub.mThumbnailAdapter.hasMorePage());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aSharedThemeThatCantBeFoundLeavesTheHubUsable() throws Exception {
		// Started from the application context, so the resulting intent is taken from the
		// application's shadow, not from an activity's.
		ThemeHubActivity.invokeForThemeId(RuntimeEnvironment.getApplication(), "42");
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ThemeHubActivity activity = Robolectric.buildActivity(ThemeHubActivity.class, opened).setup().get();
		assertEquals(1, finishSearch(activity));

		activity.findViewById(R.id.btn_my_theme).performClick();
		// getShownDialogs keeps every dialog shown so far, so the count is cumulative: 2 means the
		// My theme button ran one more search.
		assertEquals(2, finishSearch(activity));
	}

	/** Waits until every "searching" dialog the hub has shown while it loads is closed; returns how many it showed. */
	private static int finishSearch(ThemeHubActivity activity) throws Exception {
		String searching = activity.getString(R.string.tm_server_theme_view_searching);
		int searches = 0;
		// Server calls finish off the main thread, so the loop idles the looper and sleeps 25 ms,
		// for up to 200 rounds (about 5 s).
		for (int i = 0; i < 200; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// Recounted from zero each round, so the value returned is the count from the last
			// round, even if the loop ran out while a dialog stayed open.
			searches = 0;
			boolean open = false;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (((TextView) d.findViewById(R.id.hnkdialog_title)).getText().toString().equals(searching)) {
					searches++;
					open |= d.isShowing();
				}
			}
			if (!open) break;
			Thread.sleep(25);
		}
		return searches;
	}
}
