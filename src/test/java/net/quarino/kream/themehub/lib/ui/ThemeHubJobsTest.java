/*
 * Runs ThemeHub screens against a ThemeHubServer started on a free loopback port with a temporary
 * data folder. The SERVER_ROOT preference points the app there, and receiveConfig copies the
 * fetched settings into ThemeHubConfigs. Themes are seeded by multipart uploads, with their
 * indexes returned by the server. ThemeHubServerIOUtils calls set votes, downloads, reports and
 * deletions directly. Because the app's server work finishes off the main thread, every wait goes
 * through idleUntil, which alternates short sleeps with main-looper idling. Helpers read the hub
 * view's adapter, query single themes by index and open the detail dialog through the theme-id
 * link.
 */
package net.quarino.kream.themehub.lib.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hubserver.ThemeHubServer;
import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.ApprovalStatus;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserInfoContainer;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.server.HNKMultipartPost;
import net.quarino.kream.util.server.HNKServerUtils.URLParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ThemeHub's jobs from the app's start against the ThemeHub replacement, started on loopback here
 * and set through the SERVER_ROOT preference: browsing, searching, the detail view, votes,
 * reports, replies and the ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeHubJobsTest {

	/**
	 * Holds the server's data under hub/ and each seeded theme's files; JUnit deletes it after
	 * every test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ThemeHubServer server;
	private final ThemeHubConfigs c = ThemeHubConfigs.getCurrent();

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port; start returns the server itself, so it can be kept in one
		// assignment.
		server = new ThemeHubServer(0, tmp.newFolder("hub")).start();
		// commit stores the root synchronously, so the config fetch that follows already targets
		// this server.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("SERVER_ROOT", server.getRoot()).commit();
		receiveConfig();
	}

	/** The app's start-up config fetch, taken into ThemeHub's settings. */
	private static void receiveConfig() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// The callback counts the latch down; waiting at most 10 s turns a fetch that never calls
		// back into a failed assertion.
		LKServerIOUtils.receiveServerConfigs(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		LKAppManager.updateThemeHubConfigs(LKServerIOUtils.getServerConfig());
	}

	@After
	public void stopServer() {
		server.stop();
		// the preferences outlive the test (HNKPreferences keeps its stores), so later tests start clean
		HNKPreferences.getPreferences().clear();
	}

	static void idleUntil(Callable<Boolean> cond) throws Exception {
		// The condition is checked before each round; up to 1500 rounds of a 10 ms sleep plus a
		// looper idle gives at least 15 s.
		for (int i = 0; i < 1500 && !cond.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is evaluated once more here, so a timeout fails as an assertion, and a
		// condition with side effects, such as drawing, runs one extra time.
		assertTrue(cond.call());
	}

	/** A theme another user uploads, sent as the project list sends it; returns its index. */
	private String seed(String name, boolean editable, boolean isPrivate) throws Exception {
		return seed(name, editable, isPrivate, "painter");
	}

	private String seed(String name, boolean editable, boolean isPrivate, String owner) throws Exception {
		File dir = tmp.newFolder();
		// Each file holds its own name followed by the theme name, e.g. project.mlkAurora, which
		// the download test reads back.
		for (String f : new String[] { "preview.jpg", "thumb.jpg", "project.mlk" })
			Files.write(new File(dir, f).toPath(), (f + name).getBytes());
		// The zip is written beside the folder, not inside it, so the archive does not contain
		// itself.
		File zip = new File(dir.getPath() + ".zip");
		HNKUtils.zipDirectory(dir, zip);
		URLParameter p = new URLParameter(c.PUSH_SERVER_PATH);
		p.add("user", owner);
		p.add("nickname", "Painter");
		p.add("pname", name);
		// Private themes are sent with expire 3 and public ones with 0; the nickname is always
		// Painter, whoever the owner is.
		p.add("prvt", isPrivate ? 1 : 0);
		p.add("eid", editable ? 1 : 0);
		p.add("authorcomment", "About " + name);
		p.add("expire", isPrivate ? 3 : 0);
		HNKMultipartPost post = new HNKMultipartPost(p.getURLWithParams(), "UTF-8", 2000);
		post.addFilePart("file", zip);
		// The server's reply to the upload is the new theme's index, used as a string id by the
		// tests.
		return post.finish();
	}

	private static List<String> ids(ThemeHubMainView hub) {
		List<String> ids = new ArrayList<String>();
		for (UserThemeInfoContainer t : hub.mThumbnailAdapter.getDataList())
			ids.add(t.mId);
		return ids;
	}

	private static ThemeHubMainView open(Intent i) {
		// setup drives the activity to resumed; the hub view is the first child of its main
		// layout.
		ThemeHubActivity a = Robolectric.buildActivity(ThemeHubActivity.class, i).setup().get();
		return (ThemeHubMainView) ((ViewGroup) a.findViewById(R.id.main_layout)).getChildAt(0);
	}

	private static UserThemeInfoContainer theme(String id) {
		SearchParameter p = new SearchParameter();
		p.setSearchValue(id, SearchType.THEME_INDEX);
		// get(0) throws when the index query matches nothing, so this is only called for indexes
		// expected to be listed.
		return ThemeHubServerIOUtils.getUserThemes(p, false, false, 15).get(0);
	}

	/** The detail view the deep link (mlk://.../id) opens. */
	private ThemeHubDetailView openDetail(String id) throws Exception {
		// The link is started from the application context, so its intent comes from the
		// application's shadow and is built here.
		ThemeHubActivity.invokeForThemeId(RuntimeEnvironment.getApplication(), id);
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ThemeHubDetailView);
		return (ThemeHubDetailView) ShadowDialog.getLatestDialog();
	}

	/** Waits until ThemeHub's "searching" progress is gone. */
	private static void loaded() throws Exception {
		idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.hnkdialog_title) != null && text(d, R.id.hnkdialog_title)
						.equals(d.getContext().getString(R.string.tm_server_theme_view_searching)))
					return false;
			return true;
		});
	}

	private static void clickPositive() {
		ShadowDialog.getLatestDialog().findViewById(R.id.hnkdialog_btn_positive).performClick();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void browseInEachOrderAndCategoryAndPageOn() throws Exception {
		// Sixteen themes, numbered 1 to 16 in upload order; only theme 3 is editable.
		for (int i = 1; i <= 16; i++)
			seed("Theme " + i, i == 3, false);
		ThemeHubServerIOUtils.setVote("fan1", "5");
		ThemeHubServerIOUtils.setVote("fan2", "5");
		ThemeHubServerIOUtils.setVote("fan1", "9");
		ThemeHubServerIOUtils.setDownload("fan1", "7");
		ThemeHubServerIOUtils.setDownload("fan2", "7");
		ThemeHubServerIOUtils.setDownload("fan1", "8");
		// The hub must open only after the server reports these totals: votes 5 = 2 and 9 = 1,
		// downloads 7 = 2 and 8 = 1.
		idleUntil(() -> theme("9").mNumVote == 1 && theme("5").mNumVote == 2 && theme("8").mNumDownloads == 1 && theme("7").mNumDownloads == 2);

		ThemeHubMainView hub = open(new Intent());
		idleUntil(() -> ids(hub).size() == 15);
		// The first page holds 15 themes, newest first, so 16 leads and theme 1 arrives only with
		// the appended page.
		assertEquals("16", ids(hub).get(0));
		assertTrue(hub.mThumbnailAdapter.hasMorePage());
		hub.requestAppendPage(null);
		idleUntil(() -> ids(hub).size() == 16);
		assertEquals("1", ids(hub).get(15));
		assertFalse(hub.mThumbnailAdapter.hasMorePage());

		// the order buttons: index, random best, recent downloads, recent votes, downloads, votes
		String[][] firsts = { { "7", "8", "16" }, { "5", "9", "16" }, { "7", "8", "16" }, { "5", "9", "16" } };
		// Button i is checked against firsts[i - 2]. The download orders lead with 7 then 8, the
		// vote orders with 5 then 9, and 16 comes third each time.
		for (int i = 2; i <= 5; i++) {
			hub.mSubControlOrderBtns[i].performClick();
			loaded();
			assertEquals(Arrays.asList(firsts[i - 2]), ids(hub).subList(0, 3));
		}
		hub.mSubControlOrderBtns[1].performClick();
		loaded();
		assertEquals(15, ids(hub).size());
		// The random order only guarantees that the two voted themes come first, so their order is
		// not asserted.
		assertTrue(ids(hub).subList(0, 2).containsAll(Arrays.asList("5", "9")));
		// the category buttons: all, pro, editable, ...
		hub.mSubControlCategoryBtns[2].performClick();
		loaded();
		assertEquals(Arrays.asList("3"), ids(hub));
		hub.mSubControlCategoryBtns[1].performClick();
		loaded();
		// No seeded theme falls in category 1, so that view is empty.
		assertTrue(ids(hub).isEmpty());
	}

	@Test
	public void aTileReusedForAnotherThemeShowsOnlyThatThemesBands() throws Exception {
		seed("Plain", false, false);
		seed("Handy", true, false);
		ThemeHubMainView hub = open(new Intent());
		// Handy, uploaded second, gets index 2 and is listed first; findViewById returns the first
		// match in the tree, i.e. the first tile.
		idleUntil(() -> ids(hub).equals(Arrays.asList("2", "1")));
		// the first tile shows the editable theme with its one band
		assertEquals(1, ((ViewGroup) hub.findViewById(R.id.pro_indicator)).getChildCount());
		assertEquals("Handy", ((TextView) hub.findViewById(R.id.txt_theme_name)).getText().toString());

		EditText search = (EditText) hub.findViewById(R.id.edittext_search);
		search.setText("plain");
		((View) search.getParent()).findViewById(R.id.btn_search).performClick();
		idleUntil(() -> ids(hub).equals(Arrays.asList("1")));
		// A further idle lets the reused tile rebind before its name and bands are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Plain", ((TextView) hub.findViewById(R.id.txt_theme_name)).getText().toString());
		assertEquals(0, ((ViewGroup) hub.findViewById(R.id.pro_indicator)).getChildCount());
	}

	@Test
	public void aThemesThumbnailFadesInToFullyOpaque() throws Exception {
		seed("Blue Moon", false, false);
		ThemeHubMainView hub = open(new Intent());
		idleUntil(() -> ids(hub).size() == 1);
		idleUntil(() -> hub.findViewById(R.id.img_preview) != null);
		View preview = hub.findViewById(R.id.img_preview);
		// A 10 by 10 bitmap is enough to run the view's draw path, which advances the fade.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// the loaded thumbnail starts the fade; each drawn frame is a step of it
		idleUntil(() -> {
			preview.draw(canvas);
			// An alpha below 1 shows that the fade has begun, so the frames counted below start
			// from a known point.
			return preview.getAlpha() < 1f;
		});
		for (int i = 0; i < 40; i++)
			preview.draw(canvas);
		// After 40 more frames the alpha must be exactly 1, since the tolerance is 0.
		assertEquals(1f, preview.getAlpha(), 0f);
	}

	@Test
	public void searchByTextAndASearchCodeOpensThePrivateThemesDetail() throws Exception {
		seed("Blue Moon", false, false);
		seed("Red Sun", false, false);
		String secret = seed("Secret Garden", true, true);

		ThemeHubMainView hub = open(new Intent());
		// Only the two public themes are listed; the private one is reachable only through its
		// search code.
		idleUntil(() -> ids(hub).size() == 2);
		EditText search = (EditText) hub.findViewById(R.id.edittext_search);
		View searchButton = ((View) search.getParent()).findViewById(R.id.btn_search);
		search.setText("moon");
		searchButton.performClick();
		// The lower-case query matches Blue Moon, index 1.
		idleUntil(() -> ids(hub).equals(Arrays.asList("1")));
		// the search is shared in the recent-search list
		assertEquals(Arrays.asList("moon"), Arrays.asList(ThemeHubServerIOUtils.getRecentSearchList()));

		// The search code is the private theme's index run through NumberEncoder; searching for it
		// opens the detail instead of filtering the list.
		search.setText(HNKUtils.NumberEncoder.encode(Integer.parseInt(secret)));
		searchButton.performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ThemeHubDetailView);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Secret Garden", text(d, R.id.txt_theme_name));
		assertEquals("Painter", text(d, R.id.txt_owner_nickname));
		assertEquals("About Secret Garden", text(d, R.id.txt_author_comment));
		// The available-date line shows for the private theme, which was uploaded with an expiry.
		assertEquals(View.VISIBLE, d.findViewById(R.id.txt_available_date).getVisibility());
	}

	@Test
	public void voteOnceAndReportFromTheDetail() throws Exception {
		String id = seed("Forest", false, false);
		ThemeHubDetailView d = openDetail(id);

		d.findViewById(R.id.btn_recommand).performClick();
		clickPositive();
		idleUntil(() -> theme(id).mNumVote == 1);
		// A second vote on the same theme is refused, and the refusal is shown as a toast.
		d.findViewById(R.id.btn_recommand).performClick();
		clickPositive();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(d.getContext().getString(R.string.tm_server_theme_view_already_vote), ShadowToast.getTextOfLatestToast());

		d.findViewById(R.id.txt_blame).performClick();
		clickPositive();
		idleUntil(() -> theme(id).mBlameCount == 1);
	}

	@Test
	public void postReadAndDeleteAReply() throws Exception {
		String id = seed("Desert", false, false);
		ThemeHubDetailView d = openDetail(id);
		ViewGroup replies = (ViewGroup) d.findViewById(R.id.layout_comment_container);
		// The reply button is waited for because the reply area fills in after the detail loads.
		idleUntil(() -> replies.findViewById(R.id.btn_comment) != null);

		replies.findViewById(R.id.btn_comment).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.edittext_nickname)).setText("Walker");
		((EditText) form.findViewById(R.id.edittext_comment)).setText("Warm colours");
		clickPositive();
		idleUntil(() -> replies.findViewById(R.id.text_content) != null);
		assertEquals("Warm colours", ((TextView) replies.findViewById(R.id.text_content)).getText().toString());
		assertEquals("Walker", ((TextView) replies.findViewById(R.id.text_nickname)).getText().toString());
		assertEquals(1, theme(id).mNumComment);

		View reply = replies.findViewById(R.id.text_content);
		// The long click belongs to the reply's row, i.e. the container's direct child, so the
		// loop climbs from the text to that row.
		while (reply.getParent() != replies)
			reply = (View) reply.getParent();
		reply.performLongClick();
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_reply) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_reply).performClick();
		// Deleting must lower the server's reply count to 0 and also take the reply off the
		// screen.
		idleUntil(() -> theme(id).mNumComment == 0 && replies.findViewById(R.id.text_content) == null);
	}

	@Test
	public void reportedThemesLeaveTheHubAndTheirReportersHearOfItWhenThemeHubOpens() throws Exception {
		String id = seed("Storm", false, false);
		seed("Calm", false, false);
		// Five reports, one from this app's own user, take theme 1 out of the listing and give
		// this user a report result to hear about.
		for (String u : new String[] { c.USER_ID, "r1", "r2", "r3", "r4" })
			ThemeHubServerIOUtils.setBlame(u, id, "copyright:");
		idleUntil(() -> theme(id).mBlameCount == 5);

		ThemeHubMainView hub = open(new Intent());
		// Only Calm, index 2, stays listed.
		idleUntil(() -> ids(hub).equals(Arrays.asList("2")));
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.hnkdialog_title) != null
				&& text(ShadowDialog.getLatestDialog(), R.id.hnkdialog_title)
						.equals(hub.getContext().getString(R.string.tm_server_theme_activity_blame_result_title)));
		// told once
		assertTrue(ThemeHubServerIOUtils.getBlameResult().isEmpty());
	}

	@Test
	public void theRankingListsUsersByScore() throws Exception {
		String a = seed("Dawn", false, false);
		seed("Dusk", false, false);
		ThemeHubServerIOUtils.setVote("fan", a);
		idleUntil(() -> theme(a).mNumVote == 1);

		ThemeHubMainView hub = open(new Intent());
		idleUntil(() -> ids(hub).size() == 2);
		hub.findViewById(R.id.btn_user_ranking).performClick();
		Dialog ranking = ShadowDialog.getLatestDialog();
		assertTrue(ranking instanceof ThemeHubUserRankingView);
		idleUntil(() -> ranking.findViewById(R.id.txt_owner_nickname) != null);
		assertEquals("Painter", text(ranking, R.id.txt_owner_nickname));
		// 10 for each of two themes and 5 for the vote
		assertEquals("25", text(ranking, R.id.txt_score));

		ArrayList<UserInfoContainer> users = ThemeHubServerIOUtils.getUserRanking(0);
		// The voter fan uploaded nothing and is absent, so painter is the only ranked user, with
		// rank 1 on page 0.
		assertEquals(1, users.size());
		assertEquals("painter", users.get(0).mUserId);
		assertEquals(2, users.get(0).mUpload);
		assertEquals(1, users.get(0).mVote);
		assertEquals(1, users.get(0).mRank);
		assertEquals(0, ThemeHubServerIOUtils.getUserRankingPage("painter"));
	}

	@Test
	public void downloadAThemeAndFindItAmongMyProjects() throws Exception {
		String id = seed("Aurora", true, false);
		ThemeHubDetailView d = openDetail(id);
		d.findViewById(R.id.btn_download).performClick();
		clickPositive();
		// The downloaded project is named after the theme, holds the uploaded project.mlk bytes
		// and records the hub index it came from.
		idleUntil(() -> LKProjectManager.existsProject("Aurora"));
		assertEquals("project.mlkAurora", new String(Files.readAllBytes(LKProjectManager.getProjectFile("Aurora").toPath())));
		assertEquals(id, LKProjectManager.getOriginalThemeIndex("Aurora"));
		idleUntil(() -> theme(id).mNumDownloads == 1);
	}

	@Test
	public void shareAHubThemeBySearchCodeAndAWrongCallShowsItsError() throws Exception {
		String id = seed("Lake", false, false);
		ThemeHubDetailView d = openDetail(id);
		d.findViewById(R.id.btn_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_via_search_code).performClick();
		String title = d.getContext().getString(R.string.tm_share_select_search_code);
		idleUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.hnkdialog_title).equals(title));
		// the code names a private copy of the theme, valid for three days
		String code = text(ShadowDialog.getLatestDialog(), R.id.hnkdialog_message).split("\n")[0];
		// The first line of the dialog's message is the code, and decoding it gives the index of
		// the copy.
		UserThemeInfoContainer copy = theme("" + HNKUtils.NumberEncoder.decode(code));
		assertNotEquals(id, copy.mId);
		assertEquals("Lake", copy.mThemeName);
		assertTrue(copy.mIsPrivate && copy.mIsMine);

		// once its owner has deleted it, the copy is refused and the reason shown
		ThemeHubServerIOUtils.setDelete("painter", id);
		// The copy is requested again only once the deletion shows on the server, when the index
		// search comes back empty.
		idleUntil(() -> {
			SearchParameter p = new SearchParameter();
			p.setSearchValue(id, SearchType.THEME_INDEX);
			return ThemeHubServerIOUtils.getUserThemes(p, false, false, 15).isEmpty();
		});
		d.findViewById(R.id.btn_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_via_search_code).performClick();
		// The server's error text reaches the toast as is.
		idleUntil(() -> "_not_found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void askForApprovalOfMyThemeAndSeeItsStatus() throws Exception {
		String id = seed("Harbour", false, false, c.USER_ID);
		ThemeHubDetailView d = openDetail(id);
		Button request = (Button) d.findViewById(R.id.btn_request_approval);
		// Both the visible container and an attached listener are awaited, since the button is set
		// up only after the theme loads.
		idleUntil(() -> d.findViewById(R.id.layout_approval_btn_container).getVisibility() == View.VISIBLE && request.hasOnClickListeners());
		request.performClick();
		clickPositive();
		String underVerification = d.getContext().getString(R.string.tm_server_themehub_under_verification);
		idleUntil(() -> request.getText().toString().equals(underVerification));
		assertEquals(ApprovalStatus.REQUESTED, ThemeHubServerIOUtils.getApprovalStatus(id));
	}

	@Test
	public void deleteMyThemeAndOnlyMine() throws Exception {
		String mine = seed("Harbour", false, false, c.USER_ID);
		String theirs = seed("Bridge", false, false);
		ThemeHubDetailView d = openDetail(mine);
		d.findViewById(R.id.btn_delete).performClick();
		clickPositive();
		// The detail closes at once, before the server confirms the deletion.
		assertFalse(d.isShowing());
		idleUntil(() -> theme(mine).mIsDeleted);
		ArrayList<UserThemeInfoContainer> hub = ThemeHubServerIOUtils.getUserThemes(new SearchParameter(), false, false, 15);
		assertEquals(1, hub.size());
		assertEquals(theirs, hub.get(0).mId);

		// another's theme offers no delete, and the server refuses one
		assertEquals(View.GONE, openDetail(theirs).findViewById(R.id.btn_delete).getVisibility());
		ThemeHubServerIOUtils.setDelete(c.USER_ID, theirs);
		// A refused delete changes nothing to wait for, so a fixed pause precedes the check.
		Thread.sleep(300);
		assertFalse(theme(theirs).mIsDeleted);
	}

	@Test
	public void theOperatorsMarqueeNoticeRunsOnThemeHubAndItsNoticeShowsWhileTheHubIsClosed() throws Exception {
		// The config file sits in the server's hub folder; the server serves it on the next config
		// fetch.
		File config = new File(tmp.getRoot(), "hub/adcommand.xml");
		Files.write(config.toPath(), "<themehub_marquee_notice value=\"새 테마 주간\"/>".getBytes(StandardCharsets.UTF_8));
		receiveConfig();
		ThemeHubMainView hub = open(new Intent());
		// The marquee text from the config appears in the hub's notice line.
		assertEquals("새 테마 주간", ((TextView) hub.findViewById(R.id.notice_text)).getText().toString());

		// The connectable flag set to false together with a notice makes the next opening show
		// that notice in a dialog.
		Files.write(config.toPath(), "<themehub_connectable value=\"false\"/><themehub_notice value=\"Closed tonight\"/>".getBytes(StandardCharsets.UTF_8));
		receiveConfig();
		open(new Intent());
		assertEquals("Closed tonight", text(ShadowDialog.getLatestDialog(), R.id.hnkdialog_message));
	}
}
