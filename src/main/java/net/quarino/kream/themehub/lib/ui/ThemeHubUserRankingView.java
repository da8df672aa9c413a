/*
 * Shows a paged user leaderboard from the theme server in a dialog, keeping a sliding window of
 * consecutive rank pages in one scrolling list. loadUserRanking fetches a page on a background
 * thread, jumping to the page that holds a target user if one is given. Back on the UI thread it
 * either rebuilds or extends the list, puts "previous"/"next" tap rows at the edges and scrolls to
 * the target user. Tapping an edge row requests the neighbouring page, and tapping a user row
 * offers to show that user's themes in the main view. Nickname images download on their own
 * threads and are collected so that cancel or dismiss can recycle them.
 */
package net.quarino.kream.themehub.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.Level;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserInfoContainer;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.activity.HNKLoginActivity;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.manager.HNKAccountManager;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKScrollView;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class ThemeHubUserRankingView extends Dialog {
	/**
	 * First and last rank page now in the list, inclusive; a rebuild resets both to the page just
	 * loaded.
	 */
	private int mStartPage = 0;
	private int mLastPage = 0;
	/**
	 * Row to highlight and scroll to; every load overwrites it, so paging with null drops the
	 * highlight.
	 */
	private String mTargetUserId = null;
	/**
	 * Set before the fetch thread starts and cleared only at the end of its UI callback, so a
	 * second load requested meanwhile is dropped, not queued.
	 */
	private boolean mOnLoading = false;
	private Activity mActivity;
	private LayoutInflater mLayoutInflater;
	private ThemeHubMainView mServerThemeView;

	private HNKScrollView mUserRankingScrollView;
	private HNKLinearLayout mUserRankingContainer;
	private ProgressBar mLoadingProgressBar;
	private WebView mUserRankInfoView;
	/**
	 * Edge rows are recreated on each load and removed at the start of every UI update.
	 */
	private HNKTextView mLoadingDummyNext;
	private HNKTextView mLoadingDummyPrev;
	/**
	 * Every decoded nickname bitmap; guarded by its own monitor because download threads add to it
	 * while cancel and dismiss iterate it.
	 */
	private ArrayList<Bitmap> mLoadedBitmap = new ArrayList<Bitmap>();
	/**
	 * Once the window spans this many pages, the next load rebuilds instead of extending; e.g.
	 * pages 3..8 is 8 - 3 + 1 = 6 pages.
	 */
	private static final int MAX_LOAD_PAGE = 6;

	public ThemeHubUserRankingView(Activity activity, ThemeHubMainView stv, String targetUserId) {
		super(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mServerThemeView = stv;
		setContentView(R.layout.layout_ui_server_user_ranking_view);
		// A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Dialog is 90% of screen width and 80% of height; e.g. 1080x1920 gives 972x1536.
		wlp.width = (int) (dm.widthPixels * 0.9f);
		wlp.height = (int) (dm.heightPixels * 0.8f);

		getWindow().setAttributes(wlp);
		mUserRankingScrollView = (HNKScrollView) findViewById(R.id.layout_user_ranking_scrollview);
		mUserRankingContainer = (HNKLinearLayout) findViewById(R.id.layout_user_ranking_container);
		mLoadingProgressBar = (ProgressBar) findViewById(R.id.progressbar_loading);
		mUserRankInfoView = (WebView) findViewById(R.id.webview_user_rank_info);
		mUserRankInfoView.getSettings().setJavaScriptEnabled(true);

		mUserRankingScrollView.setVerticalScrollBarEnabled(false);
		// Toggles the info web view, rebuilding its URL each time it is shown.
		findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserRankInfoView.getVisibility() == View.VISIBLE) {
					mUserRankInfoView.setVisibility(View.GONE);
				} else {
					mUserRankInfoView.setVisibility(View.VISIBLE);

					String lang = Locale.getDefault().getLanguage();
					String url;
					// Language comes from the default locale; a code containing ko or ja selects
					// that page, anything else gets en.
					if (lang.contains("ko")) {
						url = ThemeHubConfigs.getCurrent().USER_RANK_INFO_SERVER_PATH + "?lang=ko";
					} else if (lang.contains("ja")) {
						url = ThemeHubConfigs.getCurrent().USER_RANK_INFO_SERVER_PATH + "?lang=ja";
					} else {
						url = ThemeHubConfigs.getCurrent().USER_RANK_INFO_SERVER_PATH + "?lang=en";
					}
					String userID = ThemeHubConfigs.getCurrent().USER_ID;
					String key = ThemeHubServerIOUtils.getKeyFromUserID(userID);
					// The key is derived from the user id by ThemeHubServerIOUtils.
					url += "&user=" + userID + "&key=" + key;
					url += (HNKTransformerWrapper.isHigherAPI()) ? "" : "&lowerapi=1";
					try {
						// A compound += evaluates its right side before assigning, so an exception
						// while building the email part leaves the URL unchanged; it is swallowed
						// and the page loads without account parameters.
						if (HNKAccountManager.isLoggedIn(false)) {
							url += "&emailId=" + URLEncoder.encode(HNKAccountManager.getCurrentUser().getEmail(), "utf-8");
							url += "&deviceId=" + userID;
						}
					} catch (Exception e) {

					}
					mUserRankInfoView.loadUrl(url);
				}
			}
		});
		// Jumps back to page 0 with no highlight and a cleared list.
		findViewById(R.id.btn_top_rank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserRankInfoView.setVisibility(View.GONE);

				loadUserRanking(0, null, true);
			}
		});

		findViewById(R.id.btn_my_rank).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUserRankInfoView.setVisibility(View.GONE);

				// In login mode the account email is the user id for the lookup, otherwise the
				// device USER_ID; without a login it only opens the login dialog.
				if (ThemeHubConfigs.LOGIN_MODE) {
					if (!HNKAccountManager.isLoggedIn(false)) {
						HNKLoginActivity.showLoginDialog(mActivity, ThemeHubConfigs.getCurrent().USER_ID, false);
					} else {
						loadUserRanking(0, HNKAccountManager.getCurrentUser().getEmail(), true);
					}

				} else {
					loadUserRanking(0, ThemeHubConfigs.getCurrent().USER_ID, true);
				}
			}
		});

		// A non-empty targetUserId makes the first load fetch that user's page instead of page 0.
		loadUserRanking(0, targetUserId, true);
	}

	/**
	 * rankPage is the page to fetch, userId the user to jump to (null or empty means none),
	 * clearList forces a rebuild; nothing happens while a load is running or the server is not
	 * connectable.
	 */
	public void loadUserRanking(int rankPage, String userId, boolean clearList) {
		if (mOnLoading || !ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE) {
			return;
		}
		mOnLoading = true;
		mLoadingProgressBar.setVisibility(View.VISIBLE);
		mTargetUserId = userId;
		// Network calls run off the UI thread; all view changes are posted back through
		// runOnUiThread.
		Thread t = new Thread(new Runnable() {
			int loadingPage = rankPage;

			@Override
			public void run() {
				if (mTargetUserId != null && !mTargetUserId.equals("")) {
					// The target user's page overrides the requested page.
					loadingPage = ThemeHubServerIOUtils.getUserRankingPage(mTargetUserId);
				}
				final ArrayList<UserInfoContainer> users = ThemeHubServerIOUtils.getUserRanking(loadingPage);

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Edge rows go first so that index 0 is the first user row when earlier
						// pages are inserted.
						mUserRankingContainer.removeView(mLoadingDummyPrev);
						mUserRankingContainer.removeView(mLoadingDummyNext);
						View targetUser = null;

						// Start over when asked to, when too many pages are shown, or when the page jumped to a target user
						boolean reload = clearList || (mLastPage - mStartPage + 1 >= MAX_LOAD_PAGE || loadingPage != rankPage);
						// E.g. a window of 0..5 spans 6 pages, so loading page 6 rebuilds with
						// just page 6; a target lookup that returns a different page also
						// rebuilds.
						if (reload) {
							mStartPage = loadingPage;
							mLastPage = loadingPage;

							mUserRankingContainer.removeAllViews();
						}

						if (users.size() > 0) {
							// The update time shown is taken from the first user of the page only,
							// formatted with an English locale.
							Long longtime = users.get(0).mLastUpdateTime;
							Date date = new Date(longtime.longValue());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.ENGLISH);
							String time = sdf.format(date).toString();

							((HNKTextView) findViewById(R.id.txt_last_update)).setText(getContext().getString(R.string.tm_server_theme_view_user_ranking_last_update) + " : " + time);
						}
						// After a rebuild start, last and loadingPage are equal, so the last
						// branch runs. A page below the window is inserted at indexes 0, 1, … so
						// its rows keep their order on top; the prev row always asks for
						// mStartPage - 1, so decrementing by one matches it.
						if (loadingPage < mStartPage) {
							for (int i = 0; i < users.size(); i++) {
								View view = addUserComponent(users.get(i), i);
								if (mTargetUserId != null && users.get(i).mUserId.equals(mTargetUserId)) {
									targetUser = view;
								}
							}
							mStartPage--;
						} else if (loadingPage > mLastPage) {
							for (int i = 0; i < users.size(); i++) {
								View view = addUserComponent(users.get(i), -1);
								if (mTargetUserId != null && users.get(i).mUserId.equals(mTargetUserId)) {
									targetUser = view;
								}
							}
							mLastPage++;
						} else {
							for (int i = 0; i < users.size(); i++) {
								View view = addUserComponent(users.get(i), -1);
								if (mTargetUserId != null && users.get(i).mUserId.equals(mTargetUserId)) {
									targetUser = view;
								}
							}
						}

						// The prev row appears only while page 0 is not in the window.
						if (mStartPage > 0) {
							addLoadingDummyPrev();
						}

						// An empty page gets no next row, which ends forward paging.
						if (users.size() > 0) {
							addLoadingDummyNext();
						}

						if (reload) {
							mUserRankingScrollView.scrollTo(0, 0);
						}
						if (targetUser != null) {
							final View targetView = targetUser;
							// Posted so the row has been laid out and getTop is valid; the target
							// is placed 40% down the viewport, e.g. top 2000 and height 1000
							// scroll to 1600.
							targetView.post(new Runnable() {

								@Override
								public void run() {
									mUserRankingScrollView.scrollTo(0, (int) (targetView.getTop() - mUserRankingScrollView.getHeight() * 0.4f));

								}
							});
						}
						mOnLoading = false;
						mLoadingProgressBar.setVisibility(View.INVISIBLE);
					}

				});

			}
		});
		t.start();
	}

	/**
	 * Inflates and binds one user row, inserting it at addIndex or appending when addIndex is -1,
	 * and returns it; it returns null without adding anything when users is null or the server is
	 * not connectable.
	 */
	private ViewGroup addUserComponent(final UserInfoContainer users, final int addIndex) {
		ViewGroup vg = null;
		if (users == null || !ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE) {
			return vg;
		}
		vg = (ViewGroup) mLayoutInflater.inflate(R.layout.layout_ui_server_user_component, null);
		final HNKTextView tvOwnerName = (HNKTextView) vg.findViewById(R.id.txt_owner_nickname);
		HNKImageView ivLevelIcon = (HNKImageView) vg.findViewById(R.id.img_level);
		HNKTextView tvLevel = (HNKTextView) vg.findViewById(R.id.txt_level);
		HNKTextView tvScore = (HNKTextView) vg.findViewById(R.id.txt_score);
		HNKTextView tvRank = (HNKTextView) vg.findViewById(R.id.txt_rank);
		final HNKImageView imgNickname = (HNKImageView) vg.findViewById(R.id.img_nickname);
		// The shared reply menu is reused with every button hidden except "show user theme", which
		// searches the main view by this user's id and closes both dialogs.
		vg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				final HNKDialog hd = new HNKDialog(getContext());
				hd.setTitle(R.string.tm_server_theme_view_component_comment_user_menu);
				View reply_menu = mLayoutInflater.inflate(R.layout.layout_ui_server_theme_reply_menu, null);

				reply_menu.findViewById(R.id.btn_show_user_theme).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						if (mServerThemeView != null) {
							SearchParameter params = new SearchParameter();
							params.setSearchValue(users.mUserId, SearchType.USER);
							mServerThemeView.requestLoadPage(params, true);
						}
						hd.cancel();
						ThemeHubUserRankingView.this.cancel();
					}
				});

				reply_menu.findViewById(R.id.btn_show_user_rank).setVisibility(View.GONE);
				reply_menu.findViewById(R.id.btn_delete_reply).setVisibility(View.GONE);
				reply_menu.findViewById(R.id.btn_blame_comment).setVisibility(View.GONE);
				reply_menu.findViewById(R.id.btn_reply_on_reply).setVisibility(View.GONE);
				hd.setView(reply_menu);
				hd.setCanceledOnTouchOutside(true);
				hd.show();
			}
		});

		// The device's own row is blue and the target row yellow; the own-row check comes first.
		if (users.mUserId.equals(ThemeHubConfigs.getCurrent().USER_ID)) {
			vg.setBackgroundResource(R.drawable.click_bg_blue_ltgray);
		} else if (mTargetUserId != null && users.mUserId.equals(mTargetUserId)) {
			vg.setBackgroundResource(R.drawable.click_bg_yellow_ltgray);
		}

		// A null or empty nickname shows the anonymous text in light gray.
		if (users.mNickname != null && !users.mNickname.equals("")) {
			tvOwnerName.setText(users.mNickname);
			tvOwnerName.setTextColor(Color.BLACK);
		} else {
			tvOwnerName.setText(R.string.tm_project_manager_anonymous);
			tvOwnerName.setTextColor(Color.LTGRAY);
		}

		// The image is decoded on its own thread and recorded in mLoadedBitmap before the UI swap,
		// which hides the name text and fades the image in over 300 ms. Any failure is swallowed
		// and the text stays; a null decode result is also recorded, and cancel skips nulls.
		if (users.mNicknameImgPath != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						InputStream in = new URL(users.mNicknameImgPath).openStream();
						final Bitmap userImg;
						try {
							userImg = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						synchronized (mLoadedBitmap) {
							mLoadedBitmap.add(userImg);
						}
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvOwnerName.setVisibility(View.GONE);
								imgNickname.setVisibility(View.VISIBLE);
								imgNickname.setImageBitmap(userImg);
								AlphaAnimation aa = new AlphaAnimation(0, 1);
								aa.setDuration(300);
								imgNickname.setAnimation(aa);
								aa.start();

							}
						});
					} catch (Exception e) {

					}
				}
			});
			t.start();
		}

		tvScore.setText("" + users.mScore);

		tvRank.setText("" + users.mRank);
		// Levels past the end of Level are clamped to the last value; e.g. with 5 levels, mLevel 7
		// shows index 4.
		if (users.mLevel >= Level.values().length) {
			ivLevelIcon.setImageResource(Level.values()[Level.values().length - 1].getLevelIconRsc());
		} else if (users.mLevel < Level.values().length) {
			ivLevelIcon.setImageResource(Level.values()[users.mLevel].getLevelIconRsc());
		}

		if (users.mLevel >= Level.values().length) {
			tvLevel.setText(Level.values()[Level.values().length - 1].getLevelTextRsc());
		} else if (users.mLevel < Level.values().length) {
			tvLevel.setText(Level.values()[users.mLevel].getLevelTextRsc());
		}

		if (addIndex == -1) {
			mUserRankingContainer.addView(vg, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		} else {
			mUserRankingContainer.addView(vg, addIndex, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return vg;

	}

	/**
	 * Inserted at index 0 with the dimen height. A tap slides it right by twice its width, then
	 * loads mStartPage - 1 with no target and without clearing, so the window grows upward.
	 */
	private void addLoadingDummyPrev() {
		if (!ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE) {
			return;
		}
		mLoadingDummyPrev = new HNKTextView(mActivity);
		mLoadingDummyPrev.setTextSize(12);
		mLoadingDummyPrev.setTextColor(Color.WHITE);
		mLoadingDummyPrev.setShadowLayer(1, 1, 1, Color.BLACK);
		mLoadingDummyPrev.setGravity(Gravity.CENTER);
		mLoadingDummyPrev.setBackgroundColor(0xff333333);
		mLoadingDummyPrev.setText(R.string.tm_server_theme_view_load_prev_page);
		mLoadingDummyPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				HNKAnimation a = mServerThemeView.getAnimManager().createAnimation(mLoadingDummyPrev);
				a.addKey(0f, 200f, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_IN, new HNKPoint(mLoadingDummyPrev.getWidth() * 2, 0f));
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {

					@Override
					public void run() {
						loadUserRanking(mStartPage - 1, null, false);
					}
				});
			}
		});

		int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.themehub_user_ranking_loading_dummy_height);
		mUserRankingContainer.addView(mLoadingDummyPrev, 0, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, height));
	}

	/**
	 * Appended at the end; a tap animates the same way and then loads mLastPage + 1, growing the
	 * window downward.
	 */
	private void addLoadingDummyNext() {
		if (!ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE) {
			return;
		}
		mLoadingDummyNext = new HNKTextView(mActivity);
		mLoadingDummyNext.setTextSize(12);
		mLoadingDummyNext.setTextColor(Color.WHITE);
		mLoadingDummyNext.setShadowLayer(1, 1, 1, Color.BLACK);
		mLoadingDummyNext.setGravity(Gravity.CENTER);
		mLoadingDummyNext.setBackgroundColor(0xff333333);
		mLoadingDummyNext.setText(R.string.tm_server_theme_view_load_next_page);
		mLoadingDummyNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				HNKAnimation a = mServerThemeView.getAnimManager().createAnimation(mLoadingDummyNext);
				a.addKey(0f, 200f, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_IN, new HNKPoint(mLoadingDummyNext.getWidth() * 2, 0f));
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {

					@Override
					public void run() {
						loadUserRanking(mLastPage + 1, null, false);
					}
				});
			}
		});

		int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.themehub_user_ranking_loading_dummy_height);
		mUserRankingContainer.addView(mLoadingDummyNext, LayoutParams.FILL_PARENT, height);
	}

	/**
	 * Removes all rows, then recycles every recorded bitmap that is non-null and not yet recycled,
	 * holding the list's lock against download threads still adding to it.
	 */
	@Override
	public void cancel() {
		super.cancel();
		mUserRankingContainer.removeAllViews();
		synchronized (mLoadedBitmap) {
			for (Bitmap bm : mLoadedBitmap) {
				if (bm == null || bm.isRecycled()) {
					continue;
				}
				HNKBitmapManager.recycle(bm);
			}
		}
	}

	/**
	 * Same cleanup as cancel; the isRecycled check skips bitmaps already freed if both run.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		mUserRankingContainer.removeAllViews();
		synchronized (mLoadedBitmap) {
			for (Bitmap bm : mLoadedBitmap) {
				if (bm == null || bm.isRecycled()) {
					continue;
				}
				HNKBitmapManager.recycle(bm);
			}
		}
	}
}
