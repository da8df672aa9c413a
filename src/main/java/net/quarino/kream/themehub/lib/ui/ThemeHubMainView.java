/*
 * Builds a theme-browsing screen as a slide layout: a top menu bar that stays open, three
 * sub-panels under it (sort order, category, and search with a recent-search strip that refreshes
 * itself), an optional notice line, and a grid of thumbnails that ends in a load-next-page button.
 * Buttons that change what is shown build or edit a SearchParameter and call requestLoadPage. That
 * method decides whether to push the parameter onto mSearchParamsStack, fetches one page through
 * ThemeHubServerIOUtils and passes the result to the thumbnail adapter. The stack top is the
 * current search: the menus and paging edit it in place, undoStatus pops it, and requestAppendPage
 * advances its page counter. The mOnLoading flag is shared by requestLoadPage and
 * requestAppendPage, so a request is dropped while another is in flight, and every result path has
 * to clear the flag or later loads are ignored.
 */
package net.quarino.kream.themehub.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.Category;
import net.quarino.kream.themehub.lib.data.OrderType;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.themehub.lib.task.PageLoaderTask;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKAsyncLoader;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.activity.HNKLoginActivity;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressTask;
import net.quarino.kream.util.manager.HNKAccountManager;
import net.quarino.kream.util.task.BaseAsyncTask;
import net.quarino.kream.util.transform.HNKEditText;
import net.quarino.kream.util.transform.HNKHorizontalScrollView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.view.HNKSlideLayout;
import net.quarino.kream.util.view.ThumbnailBrowser.BaseThumbnailAdapter;
import net.quarino.kream.util.view.ThumbnailBrowser.BaseThumbnailHolder;
import net.quarino.kream.util.view.ThumbnailBrowser.ThumbnailBrowserView;

public class ThemeHubMainView extends HNKSlideLayout
{
	/**
	 * Labels for the category buttons. Entry i labels the button that selects CATEGORY[i], so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] CATEGORY_TEXTS = new int[] { R.string.tm_server_theme_view_category_all,
		R.string.tm_server_theme_view_category_pro, R.string.tm_server_theme_view_category_edit, R.string.tm_server_theme_view_category_human,
		R.string.tm_server_theme_view_category_landscape, R.string.tm_server_theme_view_category_animal, R.string.tm_server_theme_view_category_cute,
		R.string.tm_server_theme_view_category_cool };

	/**
	 * Categories in button order. updateCategoryBtnStatus walks this array with the same index as
	 * mSubControlCategoryBtns, and that array is sized from CATEGORY_TEXTS.
	 */
	private static final Category[] CATEGORY = new Category[] { Category.ALL, Category.PRO, Category.EDIT, Category.HUMAN, Category.LANDSCAPE,
			Category.ANIMAL, Category.CUTE, Category.COOL };

	/**
	 * Labels for the sort-order buttons, paired by index with ORDER_TYPES. The button array is
	 * sized from this array but recolored by walking ORDER_TYPES, so the two arrays must have
	 * equal length.
	 */
	private static final int[] ORDER_TEXTS = new int[] { R.string.tm_server_theme_view_order_index,
		R.string.tm_server_theme_view_order_random_recommends, R.string.tm_server_theme_view_order_download_recent,
		R.string.tm_server_theme_view_order_vote_recent, R.string.tm_server_theme_view_order_download, R.string.tm_server_theme_view_order_vote };

	private static final OrderType[] ORDER_TYPES = new OrderType[] { OrderType.INDEX, OrderType.RANDOM_BEST, OrderType.DOWNLOAD_RECENT,
			OrderType.VOTE_RECENT, OrderType.DOWNLOAD, OrderType.VOTE };

	private static final float APPEND_TOLLERANCE = 20;

	private Activity mActivity;

	private LayoutInflater mLayoutInflater;

	private HNKLinearLayout mTopControlLayout;

	/**
	 * Slide id returned by addSlideView for the top bar. The order, category and search panels are
	 * all attached under this id with addSubSlideView.
	 */
	private int mTopMenuId;

	/**
	 * Row of order buttons. It sits inside a horizontal scroll view, so it scrolls when the
	 * buttons do not fit.
	 */
	HNKLinearLayout mSubControlOrder;

	/**
	 * Order buttons, created in the constructor at the same index as ORDER_TYPES and recolored by
	 * updateOrderBtnStatus.
	 */
	HNKTextView[] mSubControlOrderBtns;

	/**
	 * Slide id of the order panel, used with isOpen and openSlideView.
	 */
	private int mSubTopOrderId;

	HNKLinearLayout mSubControlCategory;

	/**
	 * Category buttons, at the same index as CATEGORY and recolored by updateCategoryBtnStatus.
	 */
	HNKTextView[] mSubControlCategoryBtns;

	private int mSubTopCategoryId;

	/**
	 * Inflated search panel. Its edittext_search provides the window token that every menu handler
	 * uses to hide the soft keyboard, so the panel must be built before any of those handlers can
	 * run.
	 */
	private HNKLinearLayout mSubControlSearch;

	/**
	 * Container for the recent-search chips that updateRecentSearchList rebuilds. It is also the
	 * view on which the periodic refresh is posted and from which it is removed.
	 */
	private HNKLinearLayout mRecentSearch;

	private int mSubTopSearch;

	ThumbnailBrowserView mThumbnailBrowser;

	BaseThumbnailAdapter<UserThemeInfoContainer> mThumbnailAdapter;

	/**
	 * Built once, on the first refresh with a positive rate, and reused afterwards. It therefore
	 * keeps the refreshRate of that first call: after updateRecentSearchList(10000), each rerun
	 * calls updateRecentSearchList(10000) again.
	 */
	private Runnable mRecentSearchRefreshRunnable;

	/**
	 * Set only by setShowOnlyBlamed and read by the fetch in requestLoadPage. Nothing here sets it
	 * back to false.
	 */
	private boolean mShowOnlyBlamed = false;

	/**
	 * Grid column count, which also sets the page size. Every fetch asks for mNumComponentInRow *
	 * 5 items, so 15 with the default of 3, and a page shorter than that turns paging off.
	 */
	protected int mNumComponentInRow = 3;

	/**
	 * True when any of the three sub-panels is open. The top bar itself is not counted.
	 */
	public boolean isSubControlOpened()
	{
		return isOpen(mSubTopCategoryId) || isOpen(mSubTopOrderId) || isOpen(mSubTopSearch);
	}

	/**
	 * Opens a detail view for one theme, with this view passed as its parent. It is used for taps,
	 * for single-theme lookups and after the indexed-with-order search.
	 */
	public void showDetailView(UserThemeInfoContainer info)
	{
		ThemeHubDetailView dv = new ThemeHubDetailView(mActivity, ThemeHubMainView.this, info);
		dv.show();
	}

	/**
	 * The top-bar ranking button passes null. The long-press menu on a thumbnail passes the theme
	 * owner's id.
	 */
	public void showUserRankingView(String userId)
	{
		ThemeHubUserRankingView urv = new ThemeHubUserRankingView(mActivity, ThemeHubMainView.this, userId);
		urv.show();
	}

	/**
	 * 
	 * Constructor for View with specified Activity
	 * 
	 * @param activity
	 */
	public ThemeHubMainView(Activity activity)
	{
		// The slide layout must be built before any slide view is added below.
		super(activity);

		mActivity = activity;

		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Creates the folders above the configured temporary path. Any failure, including a path
		// with no parent, is caught and ignored, so construction goes on.
		if (ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH != null)
		{
			File f = new File(ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
			try
			{
				f.getParentFile().mkdirs();
			}
			catch (Exception e)
			{
			}
		}

		// Sub-panels slide in with ease-out and slide out with ease-in.
		setEaseFuncOpenForChild(HNKAnimation.KEY_EASE_OUT);
		setEaseFuncCloseForChild(HNKAnimation.KEY_EASE_IN);

		int controlHeight = getResources().getDimensionPixelOffset(R.dimen.themehub_top_control_height);

		// ***** Create Menu View

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, controlHeight);

		// The top bar is added closed and opened in a post, so the open runs only after this
		// constructor has returned and the view has been attached.
		mTopControlLayout = (HNKLinearLayout) mLayoutInflater.inflate(R.layout.layout_ui_server_theme_top_control, null);
		mTopMenuId = addSlideView(mTopControlLayout, POSITION_TOP, false, flp);
		mTopControlLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				openSlideView(mTopMenuId, false);
			}
		});

		// The new-theme button only runs a configured callback. The button is made visible at the
		// end of the constructor only when that callback is set.
		mTopControlLayout.findViewById(R.id.btn_new_theme).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ThemeHubConfigs.getCurrent().mOnNewThemeBtnClicked != null)
				{
					ThemeHubConfigs.getCurrent().mOnNewThemeBtnClicked.run();
				}
			}
		});
		
		// Toggles the order panel. Its colors are refreshed before opening so the highlighted
		// button matches the stack top. CLOSE_ALL_CHILDREN closes whichever sibling panel is open.
		mTopControlLayout.findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(mSubControlSearch.findViewById(R.id.edittext_search).getWindowToken(), 0);
				if (isOpen(mSubTopOrderId))
					closeAllChildSlideView(true);
				else
				{
					updateOrderBtnStatus();
					openSlideView(mSubTopOrderId, CLOSE_ALL_CHILDREN, true);
				}
			}
		});

		// Same toggle as the order button, for the category panel.
		mTopControlLayout.findViewById(R.id.btn_category).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(mSubControlSearch.findViewById(R.id.edittext_search).getWindowToken(), 0);
				if (isOpen(mSubTopCategoryId))
					closeAllChildSlideView(true);
				else
				{
					updateCategoryBtnStatus();
					openSlideView(mSubTopCategoryId, CLOSE_ALL_CHILDREN, true);
				}
			}
		});

		mTopControlLayout.findViewById(R.id.btn_my_theme).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In login mode, a user who is not logged in gets the login dialog and no search
				// runs.
				if (ThemeHubConfigs.LOGIN_MODE && !HNKAccountManager.isLoggedIn(false))
				{
					HNKLoginActivity.showLoginDialog(mActivity, ThemeHubConfigs.getCurrent().USER_ID, false);
				}
				else
				{
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(mSubControlSearch.findViewById(R.id.edittext_search).getWindowToken(), 0);

					closeAllChildSlideView(true);
					SearchParameter params = new SearchParameter();
					// Starts from the configured USER_ID and switches to the account email when an
					// account is logged in. The value is then searched as a USER search.
					String myId = ThemeHubConfigs.getCurrent().USER_ID;
					if (HNKAccountManager.isLoggedIn(false))
					{
						myId = HNKAccountManager.getCurrentUser().getEmail();
					}
					params.setSearchValue(myId, SearchType.USER);
					// The new parameter is pushed unless it equals the current stack top. In that
					// case the top is reloaded from page 0.
					requestLoadPage(params, true);
					closeAllChildSlideView(true);
				}
			}
		});

		mTopControlLayout.findViewById(R.id.btn_user_ranking).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(mSubControlSearch.findViewById(R.id.edittext_search).getWindowToken(), 0);

				closeAllChildSlideView(true);
				// Passing null opens the ranking view without a specific user.
				showUserRankingView(null);
			}
		});

		mTopControlLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(mSubControlSearch.findViewById(R.id.edittext_search).getWindowToken(), 0);

				// The recent-search row is shown or hidden by the same preference that decides
				// whether searches are shared with the server.
				if (HNKPreferences.getPreferences().getBoolean("RECENT_SEARCH_ENABLED", true))
					findViewById(R.id.recent_search_layout).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.recent_search_layout).setVisibility(View.GONE);

				// Closing the search panel also cancels the pending recent-search refresh, so the
				// list updates only while the panel is open.
				if (isOpen(mSubTopSearch))
				{
					stopRefreshRecentSearchList();
					closeAllChildSlideView(true);
				}
				else
				{
					// Loads the list now and then every 10000 ms until stopRefreshRecentSearchList
					// is called.
					updateRecentSearchList(10000);
					// The panel is built INVISIBLE and made visible only here, the first time it
					// is opened.
					mSubControlSearch.setVisibility(VISIBLE);
					openSlideView(mSubTopSearch, CLOSE_ALL_CHILDREN, true);
					final HNKEditText et = (HNKEditText) mSubControlSearch.findViewById(R.id.edittext_search);
					et.selectAll();
					et.requestFocus();
					// Setting the listener on each open replaces the previous one, since a
					// TextView holds only one editor-action listener.
					et.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							boolean result = false;

							if (actionId == EditorInfo.IME_ACTION_SEARCH)
							{
								result = true;
								String searchValue = ((HNKEditText) mSubControlSearch.findViewById(R.id.edittext_search)).getText().toString();
								// Empty input is treated as no search value.
								if (searchValue.equals(""))
									searchValue = null;

								SearchParameter params = new SearchParameter();
								if (searchValue != null)
								{
									// Input that HNKUtils.NumberEncoder.decode accepts, shown by a
									// result above -1, becomes a THEME_INDEX lookup by the decoded
									// number. Any other text is a NORMAL search.
									int decodedId = HNKUtils.NumberEncoder.decode(searchValue);
									if (decodedId > -1)
									{
										params.setSearchValue(decodedId + "", SearchType.THEME_INDEX);
									}
									else
									{
										params.setSearchValue(searchValue, SearchType.NORMAL);
									}
								}
								else
								{
									// Empty input lists all themes in INDEX order. The panel's own
									// search button uses DOWNLOAD order for this case instead.
									params.setSearchValue(searchValue, SearchType.NORMAL);
									params.mOrder = OrderType.INDEX;
								}
								// Called before the load, so the colors still reflect the stack
								// top at this moment, not the new parameter.
								updateOrderBtnStatus();
								requestLoadPage(params, true);
								closeAllChildSlideView(true);

							}

							return result;
						}
					});
					// The keyboard is shown 100 ms later, after the panel has started opening and
					// the field has taken focus.
					et.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							m.showSoftInput(mSubControlSearch.findViewById(R.id.edittext_search), InputMethodManager.SHOW_FORCED);
						}
					}, 100);
				}
			}
		});

		int subControlHeight = getResources().getDimensionPixelOffset(R.dimen.themehub_top_sub_control_edit_control_height);
		int subControlItemSize = getResources().getDimensionPixelOffset(R.dimen.themehub_top_sub_control_order_item_size);

		// ********************* Create Order Menu View

		LinearLayout.LayoutParams llp = null;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, subControlHeight);

		mSubControlOrder = new HNKLinearLayout(mActivity);
		mSubControlOrder.setOrientation(LinearLayout.HORIZONTAL);
		mSubControlOrder.setGravity(Gravity.CENTER);
		// A weight sum equal to the button count, with weight 1 on each button, splits any spare
		// width equally among the buttons.
		mSubControlOrder.setWeightSum(ORDER_TEXTS.length);

		mSubControlOrderBtns = new HNKTextView[ORDER_TEXTS.length];
		for (int i = 0; i < ORDER_TEXTS.length; i++)
		{
			// Captured per button so each listener sets its own order.
			final OrderType orderType = ORDER_TYPES[i];
			mSubControlOrderBtns[i] = new HNKTextView(mActivity);
			HNKTextView tv = mSubControlOrderBtns[i];
			tv.setText(getResources().getString(ORDER_TEXTS[i]));
			tv.setTextSize(12);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					// Edits the current stack top in place and restarts it at page 0. Because the
					// same object is then passed to requestLoadPage, it equals the top, so nothing
					// is pushed and the top is reloaded. peek throws EmptyStackException if no
					// search has been made yet.
					SearchParameter params = mSearchParamsStack.peek();
					params.mOrder = orderType;
					params.mPage = 0;
					requestLoadPage(params, true);
					closeAllChildSlideView(true);
				}
			});
			llp = new LinearLayout.LayoutParams(subControlItemSize, LinearLayout.LayoutParams.MATCH_PARENT);
			llp.weight = 1;
			mSubControlOrder.addView(tv, llp);
		}
		// Has no effect while the stack is empty, which is the case during construction.
		updateOrderBtnStatus();

		HNKHorizontalScrollView sv = new HNKHorizontalScrollView(mActivity);
		sv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		sv.setBackgroundResource(R.drawable.bg_editor_top_submenu);
		sv.addView(mSubControlOrder, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Attached under the top bar with the fixed sub-control height.
		mSubTopOrderId = addSubSlideView(mTopMenuId, sv, false, lp);

		subControlHeight = getResources().getDimensionPixelOffset(R.dimen.themehub_top_sub_control_edit_control_height);
		subControlItemSize = getResources().getDimensionPixelOffset(R.dimen.themehub_top_sub_control_category_item_size);

		// ********************* Creating Category Menu View

		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, subControlHeight);

		mSubControlCategory = new HNKLinearLayout(mActivity);
		mSubControlCategory.setOrientation(LinearLayout.HORIZONTAL);
		mSubControlCategory.setGravity(Gravity.CENTER);
		mSubControlCategory.setWeightSum(CATEGORY_TEXTS.length);

		mSubControlCategoryBtns = new HNKTextView[CATEGORY_TEXTS.length];
		for (int i = 0; i < CATEGORY_TEXTS.length; i++)
		{
			final Category category = CATEGORY[i];
			mSubControlCategoryBtns[i] = new HNKTextView(mActivity);

			HNKTextView tv = mSubControlCategoryBtns[i];
			tv.setText(getResources().getString(CATEGORY_TEXTS[i]));
			tv.setTextSize(12);
			tv.setPadding(0, 0, 0, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					// Same in-place edit as the order buttons, applied to the category. Paging
					// restarts at 0, and the stack keeps its depth.
					SearchParameter params = mSearchParamsStack.peek();
					params.mCategory = category;
					params.mPage = 0;
					requestLoadPage(params, true);
					closeAllChildSlideView(true);
				}
			});
			llp = new LinearLayout.LayoutParams(subControlItemSize, LinearLayout.LayoutParams.MATCH_PARENT);
			llp.weight = 1;
			mSubControlCategory.addView(tv, llp);
		}
		updateCategoryBtnStatus();
		HNKHorizontalScrollView sv1 = new HNKHorizontalScrollView(mActivity);
		sv1.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		sv1.setBackgroundResource(R.drawable.bg_editor_top_submenu);
		sv1.addView(mSubControlCategory, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		mSubTopCategoryId = addSubSlideView(mTopMenuId, sv1, false, lp);

		// ********************* Creating Search Menu View

		int searchControlHeight = getResources().getDimensionPixelOffset(R.dimen.themehub_top_sub_control_edit_control_height);

		// WRAP_CONTENT height lets the search panel grow when the recent-search row is shown.
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		mSubControlSearch = (HNKLinearLayout) mLayoutInflater.inflate(R.layout.layout_ui_server_theme_search, null);

		mRecentSearch = (HNKLinearLayout) mSubControlSearch.findViewById(R.id.layout_recent_search_container);

		mSubControlSearch.setVisibility(View.INVISIBLE);
		mSubControlSearch.setBackgroundResource(R.drawable.bg_editor_top_submenu);

		// Same parsing as the keyboard search action, except that empty input here uses DOWNLOAD
		// order.
		mSubControlSearch.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HNKActionTracker.pushTrackingItem(Thread.currentThread());
				String searchValue = ((HNKEditText) mSubControlSearch.findViewById(R.id.edittext_search)).getText().toString();
				if (searchValue.equals(""))
					searchValue = null;

				SearchParameter params = new SearchParameter();
				if (searchValue != null)
				{
					int decodedId = HNKUtils.NumberEncoder.decode(searchValue);
					if (decodedId > -1)
					{
						params.setSearchValue(decodedId + "", SearchType.THEME_INDEX);
					}
					else
					{
						params.setSearchValue(searchValue, SearchType.NORMAL);
					}
				}
				else
				{
					params.setSearchValue(searchValue, SearchType.NORMAL);
					params.mOrder = OrderType.DOWNLOAD;
				}
				updateOrderBtnStatus();
				requestLoadPage(params, true);
				closeAllChildSlideView(true);
			}
		});

		mSubTopSearch = addSubSlideView(mTopMenuId, mSubControlSearch, false, lp);

		// *********** Creating Notice Text View

		int noticeHeight = 0;
		// The notice line exists only outside closed mode. Otherwise noticeHeight stays 0 and the
		// grid sits right under the top bar.
		if (!ThemeHubConfigs.getCurrent().CLOSED_MODE)
		{
			noticeHeight = getResources().getDimensionPixelOffset(R.dimen.themehub_top_notice_height);
			HNKLinearLayout l = (HNKLinearLayout) mLayoutInflater.inflate(R.layout.layout_ui_server_theme_top_notice, null);
			HNKTextView noticeView = (HNKTextView) l.findViewById(R.id.notice_text);
			noticeView.setText(R.string.tm_server_theme_view_default_notice);
			noticeView.setSingleLine(true);
			// A TextView scrolls as a marquee only while it is selected. The config notice
			// replaces the default text only when the server is reachable and a notice is set.
			noticeView.setSelected(true);
			if (ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE && ThemeHubConfigs.getCurrent().THEMEHUB_MARQUEE_NOTICE != null)
				noticeView.setText(ThemeHubConfigs.getCurrent().THEMEHUB_MARQUEE_NOTICE);
			FrameLayout.LayoutParams flp_notice = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, noticeHeight);
			flp_notice.gravity = Gravity.TOP | Gravity.LEFT;
			// Placed right below the top bar, whose height is controlHeight.
			flp_notice.topMargin = controlHeight;
			addOnMainPageView(l, flp_notice);

		}

		// **** Create Thumbnail View

		flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The grid starts below the top bar and the notice, if any, so neither covers it.
		flp.topMargin = controlHeight + noticeHeight;
		flp.gravity = Gravity.TOP | Gravity.LEFT;

		mThumbnailBrowser = new ThumbnailBrowserView(mActivity, mNumComponentInRow);
		mThumbnailAdapter = new BaseThumbnailAdapter<UserThemeInfoContainer>()
		{
			@Override
			public ThemeHubThumbnailHolder createViewHolder(int viewType)
			{
				ThemeHubThumbnailHolder holder = null;
				// 0: theme component, 1: next page loader button
				if (viewType == BaseThumbnailAdapter.VIEW_TYPE_THUMBNAIL)
				{
					HNKLinearLayout componentContainer = new HNKLinearLayout(ThemeHubMainView.this.getContext())
					{
						@Override
						protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
						{
							int width = View.MeasureSpec.getSize(widthMeasureSpec);
							// Each thumbnail is forced to a 2:3 aspect. A cell measured 200 px
							// wide is laid out 200 x 300.
							int height = (int) (width * 1.5F);

							super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
						}
					};
					componentContainer.setPadding(1, 1, 1, 1);
					LayoutInflater.from(ThemeHubMainView.this.getContext()).inflate(R.layout.layout_ui_server_theme_component, componentContainer);
					holder = new ThemeHubThumbnailHolder(componentContainer);
				}
				else if (viewType == BaseThumbnailAdapter.VIEW_TYPE_LOADER_BAR)
				{
					// The loader bar starts transparent and is faded in by updateHolder only when
					// more pages exist. Any other view type returns a null holder.
					View btn = LayoutInflater.from(ThemeHubMainView.this.getContext()).inflate(R.layout.layout_ui_thumbnail_browser_load_next_page_btn, null);
					holder = new ThemeHubThumbnailHolder(btn);
					holder.setIsPageLoaderBtn(true);
					btn.setAlpha(0);
				}
				return holder;
			}

			@Override
			public void updateHolder(final BaseThumbnailHolder viewHolder, final UserThemeInfoContainer item)
			{
				if (((ThemeHubThumbnailHolder) viewHolder).isPageLoaderButton())
				{
					// The button appends the next page. When that page comes back empty, paging is
					// turned off and the button is hidden.
					if (hasMorePage())
					{
						viewHolder.getView().findViewById(R.id.btn_load_nextpage).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								requestAppendPage(new OnPageLoadingFinishedListener()
								{
									@Override
									public void onPageLoadingFinished(
											ArrayList<UserThemeInfoContainer> loadedThemeList)
									{
										if (loadedThemeList == null || loadedThemeList.size() == 0)
										{
											setHasMorePage(false);
											viewHolder.getView().setVisibility(View.GONE);
										}
									}
								});
							}
						});
						viewHolder.getView().setVisibility(VISIBLE);
						viewHolder.getView().setAlpha(0);
						viewHolder.getView().animate().alpha(1);
					}
					else
					{
						viewHolder.getView().setVisibility(View.GONE);
					}
				}
				else
				{
					// A null item leaves the holder showing whatever it was last bound to, with
					// its old listeners.
					if (item != null)
					{
						((ThemeHubThumbnailHolder) viewHolder).setUserThemeInfo(item);
						viewHolder.getView().setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View v)
							{
								// Long press opens the shared reply-menu layout. Only the two
								// owner actions are kept, and the delete, blame and reply buttons
								// are hidden.
								final HNKDialog hd = new HNKDialog(ThemeHubMainView.this.getContext());
								hd.setTitle(R.string.tm_server_theme_view_component_comment_user_menu);
								View reply_menu = LayoutInflater.from(ThemeHubMainView.this.getContext()).inflate(R.layout.layout_ui_server_theme_reply_menu, null);
								reply_menu.findViewById(R.id.btn_show_user_theme).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										SearchParameter params = new SearchParameter();
										// Lists the owner's themes as a new stacked USER search.
										params.setSearchValue(item.mOwnerId, SearchType.USER);
										requestLoadPage(params, true);
										hd.cancel();
									}

								});

								reply_menu.findViewById(R.id.btn_show_user_rank).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										showUserRankingView(item.mOwnerId);
										hd.cancel();
									}
								});

								reply_menu.findViewById(R.id.btn_delete_reply).setVisibility(View.GONE);
								reply_menu.findViewById(R.id.btn_blame_comment).setVisibility(View.GONE);
								reply_menu.findViewById(R.id.btn_reply_on_reply).setVisibility(View.GONE);

								hd.setView(reply_menu);
								hd.setCanceledOnTouchOutside(true);
								hd.show();
								return true;
							}
						});

						// A tap opens the detail view for this item.
						viewHolder.getView().setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								showDetailView(item);
							}
						});
					}

				}
			}
		};
		mThumbnailBrowser.setAdapter(mThumbnailAdapter);
		addOnMainPageView(mThumbnailBrowser, flp);

		// The new-theme button is revealed only when a callback is configured.
		if (ThemeHubConfigs.getCurrent().mOnNewThemeBtnClicked != null)
			mTopControlLayout.findViewById(R.id.btn_new_theme).setVisibility(View.VISIBLE);
	}

	public void clearList()
	{
		// Empties the grid. requestLoadPage and the order-search path fill it again.
		mThumbnailAdapter.setDataList(null);
		mThumbnailAdapter.notifyDataSetChanged();
	}

	/**
	 * Search history. The top is the current search, and its page, order and category fields are
	 * changed in place by the menus and by paging. undoStatus pops entries.
	 */
	Stack<SearchParameter> mSearchParamsStack = new Stack<SearchParameter>();

	/**
	 * Loads the first page of a search and replaces the grid. With stackParams true, a parameter
	 * that differs from the top is pushed, while an equal one resets the top to page 0 and reloads
	 * the top. A null searchParams reloads the top. The call is silently ignored while another
	 * load is running or the server is marked unreachable.
	 */
	public void requestLoadPage(final SearchParameter searchParams, final boolean stackParams)
	{
		if (!mOnLoading && ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE)
		{
			mOnLoading = true;
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSubControlSearch.findViewById(R.id.edittext_search).getWindowToken(), 0);
			HNKProgressTask<ArrayList<UserThemeInfoContainer>> pd = new HNKProgressTask<ArrayList<UserThemeInfoContainer>>(mActivity,
					mActivity.getString(R.string.tm_server_theme_view_searching))
			{
				private SearchParameter mSearchParameter;

				@Override
				public ArrayList<UserThemeInfoContainer> doJob()
				{
					mOnLoading = true;
					SearchParameter tmpParams = searchParams;
					// Trace with stack [A]: B with stackParams true is pushed, giving [A, B], and
					// B is fetched. A again with stackParams true is not pushed, and A is fetched
					// from page 0. B with stackParams false is fetched without being pushed.
					if (mSearchParamsStack.size() > 0)
					{
						SearchParameter lastParams = mSearchParamsStack.peek();
						if (stackParams && tmpParams != null)
						{
							if (!tmpParams.equals(lastParams))
							{
								mSearchParamsStack.add(tmpParams);
							}
							else
							{
								lastParams.mPage = 0;
								tmpParams = null;
							}

						}
						if (tmpParams == null)
						{
							tmpParams = lastParams;
						}
					}
					else if (stackParams && tmpParams != null)
					{
						mSearchParamsStack.add(tmpParams);
					}

					// Nothing to load: the stack is empty and no parameter was given.
					if (tmpParams == null)
					{
						return null;
					}
					else
					{
						mSearchParameter = tmpParams;
						boolean onlyBlamed = mShowOnlyBlamed;
						boolean shareMySearch = HNKPreferences.getPreferences().getBoolean("RECENT_SEARCH_ENABLED", true);

						int requestedItemCount = mNumComponentInRow * 5;

						ArrayList<UserThemeInfoContainer> infos = ThemeHubServerIOUtils.getUserThemes(mSearchParameter, shareMySearch, onlyBlamed, requestedItemCount);

						if (infos != null)
						{
							// A short first page means no further page exists, for example 12
							// items when 15 were asked for.
							if (infos.size() < requestedItemCount)
							{
								mThumbnailAdapter.setHasMorePage(false);
							}
						}
						return infos;
					}
				}

				@Override
				public void onPostExecutedInUIThread(ArrayList<UserThemeInfoContainer> result)
				{
					// NORMAL results always replace the grid, even when null.
					if (mSearchParameter.getSearchType() == SearchType.NORMAL)
					{
						mThumbnailAdapter.setDataList(result);
						mThumbnailAdapter.notifyDataSetChanged();
						mOnLoading = false;

					}
					else if (mSearchParameter.getSearchType() == SearchType.THEME_INDEX)
					{
						if (result != null && result.size() > 0)
						{
							mThumbnailAdapter.setDataList(result);
							mThumbnailAdapter.notifyDataSetChanged();
							mOnLoading = false;
							showDetailView(result.get(0));
						}
					}
					else if (mSearchParameter.getSearchType() == SearchType.USER)
					{
						// USER searches replace the grid only on a non-null result.
						if (result != null)
						{
							mThumbnailAdapter.setDataList(result);
							mThumbnailAdapter.notifyDataSetChanged();
							mOnLoading = false;
						}
					}
					else if (mSearchParameter.getSearchType() == SearchType.THEME_HASH)
					{
						if (result != null && result.size() > 0)
						{
							mThumbnailAdapter.setDataList(result);
							mThumbnailAdapter.notifyDataSetChanged();
							mOnLoading = false;
							showDetailView(result.get(0));
						}
					}
					else if (mSearchParameter.getSearchType() == SearchType.THEME_INDEX_WITH_ORDER)
					{
						if (result != null && result.size() > 0)
						{
							final UserThemeInfoContainer selectedInfo = result.get(0);
							final String searchValue = mSearchParameter.getSearchValue();
							mSearchParameter.setSearchValue("", SearchType.NORMAL);
							new BaseAsyncTask<ArrayList<UserThemeInfoContainer>>()
							{

								@Override
								public ArrayList<UserThemeInfoContainer> doJob()
								{
									return ThemeHubServerIOUtils.getUserThemes(mSearchParameter, false, false, mNumComponentInRow * 5);
								}

								@Override
								public void onPostExecuteIfNotCancelled(ArrayList<UserThemeInfoContainer> result)
								{
									if (result != null)
									{
										clearList();
										mThumbnailAdapter.setDataList(result);
										mThumbnailAdapter.notifyDataSetChanged();

										boolean listContainsSelectedTheme = false;
										for (int i = 0; i < result.size(); i++)
										{
											// If the searched id is in the new page, the detail
											// view opens for the listed entry. Otherwise it opens
											// for the first result of the lookup. In either case a
											// detail view is shown.
											if (result.get(i).mId.equals(searchValue))
												listContainsSelectedTheme = true;
										}

										if (!listContainsSelectedTheme)
											showDetailView(selectedInfo);

										for (int i = 0; i < result.size(); i++)
										{
											UserThemeInfoContainer info = result.get(i);
											if (result.get(i).mId.equals(searchValue))
												showDetailView(info);
										}

										mOnLoading = false;
									}
									else
									{
										mOnLoading = false;
									}
								}
							}.execute();

						}
					}
					// setDataList expects more pages again, so a short page has to end paging after it.
					if (result != null && result.size() < mNumComponentInRow * 5)
						mThumbnailAdapter.setHasMorePage(false);
					// A lookup that found nothing must not block the next load.
					if (result == null || result.size() == 0)
						mOnLoading = false;
				}
			};
			pd.setSpinnerStyle();
			pd.execute();
		}
	}

	/**
	 * Callback run after a non-null page has been appended. It receives that page, which may be
	 * empty.
	 */
	private interface OnPageLoadingFinishedListener
	{
		void onPageLoadingFinished(ArrayList<UserThemeInfoContainer> loadedThemeList);
	}

	/**
	 * Shared busy flag. Every requestLoadPage and requestAppendPage call checks it before
	 * starting.
	 */
	private boolean mOnLoading = false;

	/**
	 * Fetches the next page of the stack top and appends it to the grid. PageLoaderTask gets the
	 * parameter, the sharing preference and the page size.
	 */
	public void requestAppendPage(final OnPageLoadingFinishedListener onPageLoadFinished)
	{
		if (!mOnLoading && ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE)
		{
			mOnLoading = true;
			// The page counter lives on the stack top, so it advances before the request and stays
			// advanced unless the request fails. Every reload through requestLoadPage or a menu button resets it to 0.
			// peek() on an empty Stack throws EmptyStackException, so a search must have been
			// stacked first.
			final SearchParameter params = mSearchParamsStack.peek();
			// For example, the stack top on page 2 requests page 3. If the result is null, page 3
			// is undone back to 2.
			params.mPage++;
			boolean shareMySearch = HNKPreferences.getPreferences().getBoolean("RECENT_SEARCH_ENABLED", true);
			final int requestedItemCount = mNumComponentInRow * 5;

			new PageLoaderTask(params, shareMySearch, requestedItemCount)
			{

				@Override
				public void onPostExecuteIfNotCancelled(ArrayList<UserThemeInfoContainer> result)
				{
					if (result != null)
					{
						// Appended before any paging change, so a short final page is still shown.
						mThumbnailAdapter.appendDataList(result);
						if (result.size() < requestedItemCount)
							mThumbnailAdapter.setHasMorePage(false);
						// An empty page leaves the grid unchanged, so no redraw is requested.
						if (result.size() > 0)
							mThumbnailAdapter.notifyDataSetChanged();
						mOnLoading = false;
						if (onPageLoadFinished != null)
							onPageLoadFinished.onPageLoadingFinished(result);
					}
					else
					{
						// A failed fetch undoes the page advance, so the next tap asks for the
						// same page again. The listener is not called in this case.
						if (params.mPage > 0)
							params.mPage--;
						mOnLoading = false;
					}
				}
			}.execute();
		}
	}

	/**
	 * Turns on blamed-only results and reloads the current search from page 0 without pushing it.
	 * The stack must not be empty.
	 */
	public void setShowOnlyBlamed()
	{
		mShowOnlyBlamed = true;
		SearchParameter params = mSearchParamsStack.peek();
		requestLoadPage(params, true);
	}

	/**
	 * Cancels only a refresh that has already been scheduled. A fetch that is running still
	 * completes.
	 */
	public void stopRefreshRecentSearchList()
	{
		mRecentSearch.removeCallbacks(mRecentSearchRefreshRunnable);
	}

	/**
	 * Refreshes the recent-search chips in the background. When refreshRate is above 0, it
	 * schedules itself again after each run. Any pending run is cancelled first, so repeated calls
	 * do not stack up timers. Nothing happens when the sharing preference is off.
	 */
	public void updateRecentSearchList(final int refreshRate)
	{
		if (mRecentSearch != null)
		{
			stopRefreshRecentSearchList();
			if (HNKPreferences.getPreferences().getBoolean("RECENT_SEARCH_ENABLED", true))
			{

				// The loading spinner is shown on the UI thread, because this method is also
				// reached from the posted refresh runnable.
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						View view = mSubControlSearch.findViewById(R.id.progress_recent_loading);
						if (view != null)
							view.setVisibility(View.VISIBLE);
					}
				});

				HNKAsyncLoader al = new HNKAsyncLoader(new Runnable()
				{
					@Override
					public void run()
					{
						// The server is queried only while the host is a ThemeHubActivity with
						// mState == STATE_RESUME. The next refresh is still scheduled otherwise.
						if (mActivity instanceof ThemeHubActivity && ((ThemeHubActivity) mActivity).mState == ThemeHubActivity.STATE_RESUME)
						{
							// The fetch runs in the loader. Only the view updates are sent back to
							// the UI thread.
							final String[] search_items = ThemeHubServerIOUtils.getRecentSearchList();
							mActivity.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{

									View view = mSubControlSearch.findViewById(R.id.progress_recent_loading);
									if (view != null)
										view.setVisibility(View.INVISIBLE);

									// The old chips are removed before the new list is added. A
									// null list leaves the row empty.
									mRecentSearch.removeAllViews();
									if (search_items != null)
									{
										int marginSize = getResources().getDimensionPixelOffset(R.dimen.themehub_recent_text_left_margin);
										for (int i = 0; i < search_items.length; i++)
										{
											final String search_item = search_items[i];

											HNKTextView tv = new HNKTextView(mActivity);
											tv.setTextSize(12);
											tv.setTextColor(Color.WHITE);
											tv.setShadowLayer(1, 1, 1, Color.BLACK);
											tv.setText(search_item);
											LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
											lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
											lp.rightMargin = marginSize;
											mRecentSearch.addView(tv, lp);
											tv.setOnClickListener(new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													HNKActionTracker.pushTrackingItem(Thread.currentThread());
													HNKEditText et = (HNKEditText) mSubControlSearch.findViewById(R.id.edittext_search);
													if (et != null)
													{
														// Tapping a chip only fills the search field. The
														// search runs when the user confirms it.
														et.setText(search_item);
													}

												}
											});
										}
									}

								}
							});

						}
						if (refreshRate > 0)
						{
							if (mRecentSearchRefreshRunnable == null)
							{
								mRecentSearchRefreshRunnable = new Runnable()
								{
									@Override
									public void run()
									{
										updateRecentSearchList(refreshRate);
									}
								};
							}
							// Scheduled after the fetch has returned, so the interval counts from
							// the end of each fetch, not from its start.
							mRecentSearch.postDelayed(mRecentSearchRefreshRunnable, refreshRate);
						}
					}
				});
				al.execute();
			}
		}
	}

	/**
	 * Highlights the button whose order matches the stack top and greys out the rest. It does
	 * nothing while the stack is empty.
	 */
	public void updateOrderBtnStatus()
	{
		if (mSearchParamsStack.size() != 0)
		{
			SearchParameter currentParams = mSearchParamsStack.peek();

			for (int i = 0; i < ORDER_TYPES.length; i++)
			{
				if (ORDER_TYPES[i] == currentParams.mOrder)
				{
					mSubControlOrderBtns[i].setTextColor(getContext().getResources().getColor(R.color.th_submenu_selected));
				}
				else
				{
					mSubControlOrderBtns[i].setTextColor(getContext().getResources().getColor(R.color.th_submenu_not_selected));
				}

			}
		}
	}

	/**
	 * Same as updateOrderBtnStatus, for the category of the stack top.
	 */
	public void updateCategoryBtnStatus()
	{
		if (mSearchParamsStack.size() != 0)
		{
			SearchParameter currentParams = mSearchParamsStack.peek();

			for (int i = 0; i < CATEGORY.length; i++)
			{
				if (CATEGORY[i] == currentParams.mCategory)
				{
					mSubControlCategoryBtns[i].setTextColor(getContext().getResources().getColor(R.color.th_submenu_selected));
				}
				else
				{
					mSubControlCategoryBtns[i].setTextColor(getContext().getResources().getColor(R.color.th_submenu_not_selected));
				}

			}
		}
	}

	/**
	 * Back navigation. With more than one search stacked, the user can return to the previous one
	 * or leave. Otherwise the screen closes at once.
	 */
	public void undoStatus()
	{
		if (mSearchParamsStack.size() > 1 && mSearchParamsStack.peek() != null)
		{
			HNKDialog hd = new HNKDialog(mActivity);
			hd.setTitle(R.string.tm_server_theme_view_move_to_previous_search);
			hd.setPositiveButton(R.string.hnk_yes, new HNKDialog.OnClickListener()
			{
				@Override
				public void onClick(Dialog dialog, int which)
				{
					// Stack [A, B] becomes [A], and A is reloaded from page 0 with stackParams
					// false, so it is not pushed again.
					mSearchParamsStack.pop();
					SearchParameter params = mSearchParamsStack.peek();
					params.mPage = 0;
					requestLoadPage(params, false);
				}
			});
			hd.setNegativeButton(R.string.tm_server_theme_view_exit_themehub, new HNKDialog.OnClickListener()
			{
				@Override
				public void onClick(Dialog dialog, int which)
				{
					// The list is cleared before the activity finishes.
					clearList();
					mActivity.finish();
				}
			});
			hd.show();
		}
		else
		{
			clearList();
			mActivity.finish();
		}
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}
}
