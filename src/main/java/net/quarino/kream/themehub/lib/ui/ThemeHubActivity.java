/*
 * Hosts the theme hub screen: it builds a ThemeHubMainView, turns the launching intent's extras
 * into a SearchParameter and asks the view to load that page. For a Korean default locale it first
 * shows a policy dialog, and only agreeing runs initActivity. After loading starts, initActivity
 * fetches blame results in the background and, in login mode, may offer to move themes the user
 * uploaded earlier into their account. onActivityResult reacts to the return from an APK install
 * by deleting the temporary APK and offering to open the target app. The lifecycle callbacks pass
 * pause and resume on to the main view and the banner ad.
 */
package net.quarino.kream.themehub.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.OrderType;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKAsyncLoader;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdBannerViewIgaw;
import net.quarino.kream.util.ad.HNKAdInterstitial;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.manager.HNKAccountManager;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;

public class ThemeHubActivity extends HNKActivity {
	private static final String EXTRA_THEME_ID = "ThemeId";
	private static final String EXTRA_SEARCH_TYPE = "SearchType";
	private static final String EXTRA_THEME_ORDER = "ThemeOrder";

	/* Extra 를 이용하여 테마 ID 와 Type 을 지정한 뒤 새로운 액티비티를 띄운다. */
	public static void invokeForThemeId(Context context, String themeId) {
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. No order
		// extra is added, so initActivity loads a THEME_INDEX page when the id parses as an int,
		// and a THEME_HASH page when it does not.
		Intent i = new Intent(context, ThemeHubActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_THEME_ID, themeId);
		i.putExtra(EXTRA_SEARCH_TYPE, SearchType.THEME_INDEX);
		context.startActivity(i);
	}

	/**
	 * onPause sets this to STATE_PAUSE, and onResume forwards to mServerScrollView.onResume only
	 * when it finds that value. So the first resume after creation does not reach the main view,
	 * and only resumes that follow a pause do.
	 */
	public int mState = STATE_RESUME;
	public static final int STATE_RESUME = 1;
	public static final int STATE_PAUSE = 0;

	private ThemeHubMainView mServerScrollView;
	private HNKAdInterstitial mInterstitialAd = null;
	private HNKAdBannerView mBannerAd = null;
	private HNKAdBannerViewIgaw mBannerAdIgaw = null;
	/**
	 * These request codes are matched in onActivityResult, and each one selects the dialog shown
	 * after the install screen returns.
	 */
	public static final int REQ_INSTALL_KAKAOTALK_APK = 16;
	public static final int REQ_INSTALL_GOLAUNCHER_APK = 17;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ui_server_theme_main_layout);
		// The gate applies only when the default language contains "ko" and the agreement flag is
		// unset. Agreeing stores the flag, so later launches go straight to initActivity. The
		// dialog cannot be cancelled, so one of its buttons must close it, and Cancel finishes the
		// activity without ever building the view.
		if (Locale.getDefault().getLanguage().contains("ko") && !HNKPreferences.getPreferences().getBoolean("THEMEHUB_POLICY_AGREED", false)) {
			View dialogView = this.getLayoutInflater().inflate(R.layout.layout_ui_policy, null);
			TextView policyInfo = (TextView) dialogView.findViewById(R.id.policy_info);

			// In login mode the policy text is HTML, and LinkMovementMethod makes its links
			// clickable.
			if (ThemeHubConfigs.LOGIN_MODE) {
				policyInfo.setText(Html.fromHtml(getString(R.string.hnk_ui_login_activity_policy_info)));
				policyInfo.setMovementMethod(LinkMovementMethod.getInstance());
				policyInfo.setVisibility(View.VISIBLE);
			}

			HNKDialog d = new HNKDialog(this);
			d.setTitle(R.string.tm_server_theme_license_title);
			d.setView(dialogView);
			d.setPositiveButton(R.string.hnk_agree, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog dialog, int which) {
					HNKPreferences.getPreferences().putBoolean("THEMEHUB_POLICY_AGREED", true);
					initActivity();
				}
			});
			d.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog dialog, int which) {
					finish();
				}
			});
			d.setCancelable(false);
			d.show();
		} else {
			initActivity();
		}
	}

	private void initActivity() {
		// The view is created before the connectivity check, so onBackPressed and the lifecycle
		// callbacks find it non-null even when this method returns early.
		mServerScrollView = new ThemeHubMainView(this);
		// If the server is marked not connectable, the configured notice is shown and the method
		// returns before adding any view or requesting a page. OK then finishes the activity.
		if (!ThemeHubConfigs.getCurrent().THEMEHUB_CONNECTABLE) {
    		HNKDialog hd = new HNKDialog(this);
    		hd.setTitle(R.string.tm_server_theme_activity_server_busy);
    		hd.setMessage(ThemeHubConfigs.getCurrent().THEMEHUB_NOTICE);
    		hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
    			@Override
    			public void onClick(Dialog dialog, int which) {
    				HNKActionTracker.pushTrackingItem(Thread.currentThread());
    				finish();
    			}
    		});
    		hd.show();
			return;
		}

		HNKLinearLayout l = (HNKLinearLayout) findViewById(R.id.main_layout);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setWeightSum(1.0f);
		// With weight 1.0 inside a weightSum of 1.0, the main view takes whatever height the
		// wrap_content banner added below it leaves free.
		l.addView(mServerScrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

		// Ads are added only for project type 0. One of the two banner kinds is created, never
		// both, and onResume, onPause and onDestroy rely on that.
		if (HNKAppManager.getProjectType() == 0) {
			/* 배너 광고 */
			if (HNKAdManager.USE_IGAWORKS_BANNER) {
				mBannerAdIgaw = new HNKAdBannerViewIgaw(this, HNKAdManager.ID_IGAWORKS_BANNER);
				l.addView(mBannerAdIgaw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				mBannerAd = new HNKAdBannerView(this);
				l.addView(mBannerAd, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}

		try {
			/* Intent 에서 값 추출 후 페이지를 불러온다. */
			Intent i = getIntent();

			// NEW_REPLY_THEME_INDEX takes precedence over the ThemeId extra. When it is present,
			// the SearchType and ThemeOrder extras are ignored.
			String id1 = i.getStringExtra("NEW_REPLY_THEME_INDEX");
			if (id1 == null) {
				String id2 = i.getStringExtra(EXTRA_THEME_ID);
				SearchType searchType = (SearchType) i.getSerializableExtra(EXTRA_SEARCH_TYPE);
				OrderType order = (OrderType) i.getSerializableExtra(EXTRA_THEME_ORDER);

				// Worked cases: "123" with THEME_INDEX and an order loads THEME_INDEX_WITH_ORDER
				// "123", and "123" with no type loads NORMAL "123". "ab12" makes parseInt throw,
				// which sets error and reloads as THEME_HASH "ab12". An exception from
				// requestLoadPage also sets error, so a second request as a hash follows.
				if (id2 != null) {
					boolean error = false;
					try {
						boolean searchTypeIndex = searchType != null && searchType == SearchType.THEME_INDEX;
						int index = Integer.parseInt(id2);

						if (order != null && searchTypeIndex) {
							SearchParameter sp = new SearchParameter();
							// The parsed int is turned back into text, so "007" is sent as "7".
							sp.setSearchValue("" + index, SearchType.THEME_INDEX_WITH_ORDER);
							sp.mOrder = order;
							mServerScrollView.requestLoadPage(sp, true);
						} else if (searchTypeIndex) {
							SearchParameter sp = new SearchParameter();
							sp.setSearchValue("" + index, SearchType.THEME_INDEX);
							mServerScrollView.requestLoadPage(sp, true);
						} else {
							/* Type 이 지정되지 않았을 경우 일반적인 검색에 의하여 렌더링 */
							SearchParameter sp = new SearchParameter();
							sp.setSearchValue("" + index, SearchType.NORMAL);
							mServerScrollView.requestLoadPage(sp, true);
						}
					} catch (Exception e) {
						error = true;
					}
					if (error) {
						SearchParameter sp = new SearchParameter();
						sp.setSearchValue(id2, SearchType.THEME_HASH);
						mServerScrollView.requestLoadPage(sp, true);
					}
				} else {
					// With no id at all, the default listing is loaded, sorted by the configured
					// default order type.
					SearchParameter sp = new SearchParameter();
					sp.mOrder = ThemeHubConfigs.getCurrent().THEMEHUB_DEFAULT_ORDER_TYPE;
					mServerScrollView.requestLoadPage(sp, true);
				}
			} else {
				try {
					// "-1" means showing the current user's themes. The user id comes from the
					// config, falling back to USER_ID in the private "pref" preferences. If both
					// are null or empty, no page is requested.
					if(!id1.equals("-1")){
						SearchParameter sp = new SearchParameter();
						sp.setSearchValue(id1+"", SearchType.THEME_INDEX);
						mServerScrollView.requestLoadPage(sp, true);
					}else{
						if(ThemeHubConfigs.getCurrent().USER_ID!=null && !ThemeHubConfigs.getCurrent().USER_ID.equals("")){
							SearchParameter sp = new SearchParameter();
							sp.setSearchValue(ThemeHubConfigs.getCurrent().USER_ID, SearchType.USER);
							mServerScrollView.requestLoadPage(sp, true);
						}else{
							SharedPreferences pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
							String userId = pref.getString("USER_ID", null);
							if(userId!=null && !userId.equals("")){
								SearchParameter sp = new SearchParameter();
								sp.setSearchValue(userId, SearchType.USER);
								mServerScrollView.requestLoadPage(sp, true);
							}
						}
					}
				} catch (Exception e1) {
				}
				// This return makes the reply path skip the blame check, the ad setup and the
				// login migration prompt below.
				return;
			}
		} catch (Exception e) {
		}

		// The blame results are fetched off the UI thread, and a dialog is posted only when the
		// list is non-empty. Each item adds a label (the comment label for type 0, the theme label
		// otherwise), its data and its bold result. For example, type 0 with data "x" and result
		// "y" gives "<comment label> : x<br>-><b>y</b><br><br>", and the thank-you text goes after
		// the last item.
		HNKAsyncLoader al = new HNKAsyncLoader(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ThemeHubServerIOUtils.BlameResultSet> items = ThemeHubServerIOUtils.getBlameResult();
				if (items != null && items.size() > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HNKDialog hd = new HNKDialog(ThemeHubActivity.this);
							hd.setTitle(R.string.tm_server_theme_activity_blame_result_title);
							String text = "";
							for (int i = 0; i < items.size(); i++) {
								text += (items.get(i).getType() == 0 ? getString(R.string.tm_server_theme_activity_blame_type_comment) : getString(R.string.tm_server_theme_activity_blame_type_theme));
								text += " : " + items.get(i).getData() + "<br>";
								text += "-><b>" + items.get(i).getResult() + "</b><br><br>";
							}
							text += getString(R.string.tm_server_theme_activity_blame_thank);
							HNKTextView messageTv = new HNKTextView(ThemeHubActivity.this);
							// The string is built as HTML, so Html.fromHtml turns the br and b
							// tags into line breaks and bold spans.
							messageTv.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
							messageTv.setPadding(15, 15, 15, 15);
							hd.setView(messageTv);
							hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {

								@Override
								public void onClick(Dialog dialog, int which) {
									HNKActionTracker.pushTrackingItem(Thread.currentThread());
								}
							});
							hd.show();
						}
					});
				}
			}
		});
		al.execute();

		if (HNKAppManager.getProjectType() == 0) {
			// COMMENT_AD_VIEW is static. It is built with this activity as its context, and is
			// built again when it is null or belongs to another activity.
			if (ThemeHubDetailView.COMMENT_AD_VIEW == null || ThemeHubDetailView.COMMENT_AD_VIEW.getContext() != this) {
				// The detail view's ad code sets the ad type order, and the banner ad ids are
				// looked up for that order.
				int[] adOrder = HNKAdManager.getAdTypeList(ThemeHubConfigs.getCurrent().DEATAILVIEW_ADCODE);
				String[] adCodes = HNKAdManager.getAdIdList(adOrder, HNKAdManager.TYPE_BANNER);
				ThemeHubDetailView.COMMENT_AD_VIEW = new HNKAdBannerView(this, adOrder, adCodes);
			}

			/* 전면 광고 */
			mInterstitialAd = new HNKAdInterstitial(this);
		}

		// This runs only for a logged-in user in login mode, on a plain background thread. It
		// registers the user, fetches their themes and stops unless at least one has mOwnerId
		// equal to the current USER_ID.
		if(ThemeHubConfigs.LOGIN_MODE){
			if(HNKAccountManager.isLoggedIn(false)){
				new Thread(new Runnable() {
					@Override
					public void run() {
						ThemeHubServerIOUtils.joinUser(null);
						SearchParameter sp = new SearchParameter();
						sp.setSearchValue(ThemeHubConfigs.getCurrent().USER_ID, SearchType.USER);
						// The limit is five rows of the main view's grid, mNumComponentInRow
						// multiplied by 5.
						ArrayList<UserThemeInfoContainer> myThemes = ThemeHubServerIOUtils.getUserThemes(sp, false, false, mServerScrollView.mNumComponentInRow*5);
						if(myThemes!=null && myThemes.size()>0){
							boolean hasOld = false;
							for (UserThemeInfoContainer info : myThemes) {
								if (info.mOwnerId.equals(ThemeHubConfigs.getCurrent().USER_ID)) {
									hasOld = true;
									break;
								}
							}
							if (!hasOld) return;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									HNKDialog d = new HNKDialog(ThemeHubActivity.this);
									d.setTitle(R.string.hnk_notice);
									d.setMessage(getString(R.string.tm_server_theme_activity_uploaded_before_join)+"\n"+HNKAccountManager.getCurrentUser().getEmail()+getString(R.string.tm_server_theme_activity_bring_into_account));
									d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
										@Override
										public void onClick(Dialog dialog, int which) {
											// The progress task runs migrateData. The task's own
											// result is always 0, and the finished toast is posted
											// to the UI thread from the callback that migrateData
											// runs.
											HNKProgressDialogTask pd = new HNKProgressDialogTask(ThemeHubActivity.this, getString(R.string.hnk_ui_login_activity_in_progress), null, new HNKProgressDialogTask.ProgressCallback() {
												@Override
												public int run(HNKProgressDialogTask pd) {
													ThemeHubServerIOUtils.migrateData(new Runnable() {
														@Override
														public void run() {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	HNKAppManager.showToast(getString(R.string.tm_server_theme_activity_migration_finished));
																}
															});
														}
													});
													return 0;
												}
											}, null);
											pd.execute();
										}
									});
									d.setNegativeButton(R.string.hnk_cancel, null);
									d.show();
								}
							});
						}
					}
				}).start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The package name is read from the temporary APK before it is deleted, because
		// getPackageArchiveInfo needs the file on disk. If the file is missing or cannot be
		// parsed, packageName stays null.
		if (requestCode == REQ_INSTALL_KAKAOTALK_APK) {
			if (HNKAppManager.getProjectType() == 0 && ThemeHubConfigs.getCurrent().INSTALL_INTERSTITIAL_AD_ENABLED) {
				mInterstitialAd.show(true);
			}

			String tmpPackageName = null;
			File f = new File(ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
			if (f.exists()) {
				PackageManager pm = getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
				if (info != null) {
					tmpPackageName = info.packageName;
				}

				f.delete();
			}

			final String packageName = tmpPackageName;

			HNKDialog hd = new HNKDialog(this);
			hd.setTitle(R.string.tm_server_theme_activity_apply_kakao_theme);
			hd.setMessage(R.string.tm_server_theme_activity_apply_kakao_theme_message);

			hd.setPositiveButton(R.string.hnk_apply, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog dialog, int which) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					// Apply checks by package name that the target app is installed. If it is, a
					// VIEW intent opens its theme settings URI with the read package name
					// appended; if not, only a toast is shown.
					if (!HNKUtils.isPackageExists(ThemeHubActivity.this, "com.kakao.talk")) {
						HNKAppManager.showToast(R.string.tm_server_theme_activity_kakao_not_installed);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("kakaotalk://settings/theme/" + packageName));
						startActivity(intent);
					}
				}
			});
			hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog dialog, int which) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
				}
			});
			hd.show();
		} else if(requestCode == REQ_INSTALL_GOLAUNCHER_APK){
			// For this code only the temporary APK is removed, with no package lookup, before the
			// dialog offers to open the launcher app.
			File f = new File(ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
			if (f.exists()) {
				f.delete();
			}
			
			HNKDialog hd = new HNKDialog(this);
			hd.setTitle(R.string.tm_server_theme_activity_move_to_golauncher);
			hd.setMessage(R.string.tm_server_theme_activity_golauncher_theme_setting);
			
			hd.setPositiveButton(R.string.hnk_move, new HNKDialog.OnClickListener() {
				
				@Override
				public void onClick(Dialog dialog, int which) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					final String goPackageName = "com.gau.go.launcherex";
					Intent i = new Intent();
					// getLaunchIntentForPackage returns null when the package is not installed or
					// has no launcher entry, and that case shows a toast instead.
					Intent intent = getPackageManager().getLaunchIntentForPackage(goPackageName);
					if (intent==null) {
						HNKAppManager.showToast(R.string.tm_server_theme_activity_golauncher_not_installed);
					}else{
						startActivity(intent);
					}
				}
			});
			hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
				@Override
				public void onClick(Dialog dialog, int which) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
				}
			});
			hd.show();
		}
		// super is called after either branch, so request codes this method does not match still
		// reach the base class.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called here. An open sub control is closed first; otherwise
		// the main view's undoStatus decides what Back does.
		if (mServerScrollView.isSubControlOpened()) {
			mServerScrollView.closeAllChildSlideView(true);
		} else {
			mServerScrollView.undoStatus();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text, which must stay equal to the strings added in
		// onPrepareOptionsMenu. ADMIN is checked again here as well.
		if (item.getTitle().equals("Show only blamed") && ThemeHubConfigs.getCurrent().ADMIN) {
			mServerScrollView.setShowOnlyBlamed();
		} else if (item.getTitle().equals("clear cache") && ThemeHubConfigs.getCurrent().ADMIN) {
			// A throwaway WebView is used to clear the WebView cache, history and view. The
			// session cookies are then removed, and CookieSyncManager.sync pushes the change to
			// storage.
			WebView wv = new WebView(this);
			wv.clearCache(true);
			wv.clearHistory();
			wv.clearView();
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
	        cookieManager.removeSessionCookie();
	        cookieSyncManager.sync();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared on every prepare, so the two admin items are not added again each
		// time the menu opens.
		menu.clear();
		if(ThemeHubConfigs.getCurrent().ADMIN){
			menu.add("Show only blamed");
			menu.add("clear cache");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mState == STATE_PAUSE) {
			if (mServerScrollView != null) mServerScrollView.onResume();
		}
		mState = STATE_RESUME;

		// Only one banner was created, so this else-if reaches it. The IGAW banner is resumed,
		// while the other kind reloads its ad.
		if (mBannerAdIgaw != null) {
			mBannerAdIgaw.resume();
		} else if (mBannerAd != null) {
			mBannerAd.reloadAd();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers onPause arriving while the policy dialog is showing, before
		// initActivity has created the view.
		if (mServerScrollView != null) mServerScrollView.onPause();
		mState = STATE_PAUSE;

		if (mBannerAdIgaw != null) {
			mBannerAdIgaw.pause();
		} else if (mBannerAd != null) {
			mBannerAd.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Whichever banner exists is destroyed, and both references are cleared so the destroyed
		// views are not kept.
		if (mBannerAdIgaw != null) mBannerAdIgaw.destroy();
		if (mBannerAd != null) mBannerAd.destroy();

		mBannerAdIgaw = null;
		mBannerAd = null;
	}
}
