/*
 * Builds and runs the main screen: a vertical layout holding the project list view and, only when
 * the project type is 0, a banner ad under it plus an interstitial. onCreate records the first
 * launch, starts the locker service behind a spinner, acts on server-config commands and fetches
 * recommended apps on a background thread into mAppinfos. It also routes its own launch intent
 * through onNewIntent, which opens a theme from an incoming link. onResume either asks about a
 * broken project or refreshes the list, then may show a pending interstitial. Back press closes an
 * open item menu or shows an exit dialog that can feature a random recommended app.
 */
package net.quarino.kream.mylocker.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKNotificationManager;
import net.quarino.kream.mylocker.LKPermissionManager;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectStar;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.ui.ThemeHubActivity;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAsyncImageLoader;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.activity.HNKMoreAppsActivity;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdBannerViewIgaw;
import net.quarino.kream.util.ad.HNKAdInterstitial;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.image.HNKBitmapManager;

public class LKProjectListActivity extends HNKActivity {
	
	private LKProjectListView mProjectListView;
	
	/**
	 * Handed to a background fetch started in onCreate and read on the UI thread in onBackPressed;
	 * each Vector method is synchronized, so a single add or read does not interleave with
	 * another. Set to null in onDestroy.
	 */
	private Vector<LKServerIOUtils.RecommendAppInfo> mAppinfos = new Vector<LKServerIOUtils.RecommendAppInfo>();  
	
	/**
	 * Request codes for startActivityForResult; onActivityResult here acts only on
	 * REQ_LAYOUT_EDITOR_EXIT and REQ_APP_INFO.
	 */
	public static final int REQ_LAYOUT_EDITOR_EXIT = 257;
	public static final int REQ_SHARE_APK = 258;
	public static final int REQ_INSTALL_APK_FROM_SECURITY_CONFIGURATION = 259;
	public static final int REQ_APP_INFO = 260;
	
	/**
	 * Result codes a started activity can return; RESULT_REQUEST_EXIT on REQ_APP_INFO finishes
	 * this activity and ends the process.
	 */
	public static final int RESULT_REQUEST_NOTHING = 512;
	public static final int RESULT_REQUEST_EXIT = 513;
	
	public static String TEMP_TO_BE_CLEARED = null;
	
	/**
	 * Read and cleared in onResume; it stays true while the server config disables launch
	 * interstitials, so it takes effect on a later resume once they are enabled.
	 */
	public static boolean REQUEST_INTERSTITIAL_AD_ONRESUME = false;
	
	/**
	 * At most one banner is created, chosen by HNKAdManager.USE_IGAWORKS_BANNER, and all three
	 * stay null when the project type isn't 0, which is why every lifecycle method null-checks
	 * them.
	 */
	private HNKAdBannerView mBannerAd = null;
	private HNKAdBannerViewIgaw mBannerAdIgaw = null;
	private HNKAdInterstitial mInterstitialAd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Weight sum 1 with the list at weight 1 lets the list fill whatever height the
		// wrap-content banner leaves.
		LinearLayout mainLayout = new LinearLayout(this);
		setContentView(mainLayout);
				
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setWeightSum(1.0f);
		   
		// 프로젝트 타입을 갱신한다.
		LKAppManager.updateProjectType();
		
		// 환경설정값을 불러온다.
		HNKPreferences pref = HNKPreferences.getPreferences();
		  		
		// 최초 실행 확인을 실시한다.
		LKAppManager.FIRST_LAUNCH = pref.getBoolean("ISFIRSTLAUNCH", true);
		// The stored flag defaults to true, so the first run reads true and persists false at
		// once; every later run reads false. FIRST_LAUNCH then keeps the launch interstitial from
		// showing on that first run.
		if ( LKAppManager.FIRST_LAUNCH ) {
			pref.putBoolean("ISFIRSTLAUNCH", false);
		}
		
	  	mProjectListView = new LKProjectListView(this);
	  		  	
		mainLayout.addView(mProjectListView, 
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
	  		      	 
		// Only project type 0 gets ads; other types leave every ad field null.
		if ( LKAppManager.getProjectType() == 0 ) {
			// 배너광고 초기화
			if ( HNKAdManager.USE_IGAWORKS_BANNER ) {
				mBannerAdIgaw = new HNKAdBannerViewIgaw(this, HNKAdManager.ID_IGAWORKS_BANNER);
		  		mainLayout.addView(mBannerAdIgaw, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
			} else {
				mBannerAd = new HNKAdBannerView(this);
		  		mainLayout.addView(mBannerAd, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
			}
		
			// 전면광고 초기화
			mInterstitialAd = new HNKAdInterstitial(this);
	  		// The launch interstitial needs both the server switch and a non-first launch; it
	  		// passes true here while the onResume path passes false.
	  		if ( LKServerIOUtils.getServerConfig().mLaunchInterstitialEnabled )
	  			if ( !LKAppManager.FIRST_LAUNCH )
	  				mInterstitialAd.show(true);
			
		}
		
		// 새로 테마 초기화 작업
		HNKProgressDialogTask kpd = new HNKProgressDialogTask(
				this,
				getResources().getString(R.string.tm_project_list_activity_prepare_launch),
				null,
				new HNKProgressDialogTask.ProgressCallback(){

					// Work step of the spinner task: starts the lock screen service while the
					// prepare-launch message shows; the second callback does nothing.
					@Override
					public int run(HNKProgressDialogTask event) {
						
						// 잠금화면 서비스 시작
						LKAppManager.startLockerService();
						
						return 0;
					}		
				},
				new HNKProgressDialogTask.ProgressCallback(){
					@Override
					public int run(HNKProgressDialogTask event) {
						return 0;
					}
				}
			);
		kpd.setSpinnerStyle();
	  	kpd.execute();
	  	
	    // 서버에서 명령한 기능 수행.
	    handleServerCommand();

	    // 추천앱 정보를 불러온다.
	    Thread t = new Thread(new Runnable(){
			public void run() {
				// Runs on its own thread so the recommended-app lookup does not block the UI
				// thread; until it adds entries the exit dialog shows no recommendation.
				LKServerIOUtils.getRecommendAppInfoList(LKProjectListActivity.this, mAppinfos);
			}
	    });
	    t.start();
		
	    // USER DATA 저장
	    pref.putString("USER_ID", LKAppManager.USER_ID);
	    pref.putString("USER_EMAIL", LKAppManager.USER_EMAIL);
		
	    // 백그라운드 서비스로 시작한다.
	  	Intent serviceIntent = new Intent( this, LKNotificationManager.class );
	  	startService( serviceIntent );
	  	
	  	// 시작할 때 Intent 처리
	    onNewIntent(getIntent());
	    
	    // 권한이 없으면 권한을 요구한다.
	    if( !LKPermissionManager.checkOverlayWindowPermission() )
	    	LKPermissionManager.requestOverlayWindowPermission(this, 0);
	    
	    // Each permission is requested only when its check fails, both with request code 0.
	    if( !LKPermissionManager.checkStoragePermission() )
	    	LKPermissionManager.requestStoragePermission(this, 0);
	} 
	  
	/* 메인 루프 재시작 함수 */
	@Override
	protected void onResume(){
		super.onResume();
		
		if ( mProjectListView != null ) {
			
			// 배너 광고 재시작
			if ( mBannerAdIgaw != null ) mBannerAdIgaw.resume();
			else if ( mBannerAd != null ) mBannerAd.reloadAd();
		
			HNKPreferences pref = HNKPreferences.getPreferences();
		    
		    // 변조된 VNA 파일 검사
		    String brokenProject = pref.getString("CHECK_BROKEN_PROJECT", "");
		    // A non-empty CHECK_BROKEN_PROJECT preference holds a project name, and the user is
		    // asked whether to delete that project. The key is cleared right after show(), so the
		    // prompt appears only once; the early return skips the refresh here (each button
		    // refreshes instead), the default-home check and the interstitial for this resume.
		    if (brokenProject != null && !brokenProject.equals("")) {
		    	HNKDialog hd = new HNKDialog(this);
		    	hd.setTitle(R.string.tm_project_list_activity_broken_theme_file_title);
		    	hd.setMessage(brokenProject + " " + getString(R.string.tm_project_list_activity_broken_theme_file_message));
		    	
		    	hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
		    		@Override
		    		public void onClick(Dialog dialog, int which) {
		    			// Deletes by the stored name, then reloads so the removed project leaves
		    			// the list.
		    			LKProjectManager.deleteProject(brokenProject);
		    			mProjectListView.updateProjectList();
					}
				});
		    	
		    	hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						mProjectListView.updateProjectList();
					}
				});
		    	
		    	hd.show();
				pref.putString("CHECK_BROKEN_PROJECT", "");
	
				return;
		    }
		    
			// Reloads the list on each normal resume so it follows any changes made while this
			// screen was paused.
			mProjectListView.updateProjectList();
		}
		
		// 홈이 아닐 경우 다시 홈으로 셋팅한다.
		if ( !LKAppManager.isDefaultHome() )
			LKAppManager.resetDefaultHome(this);		
		
		// 전면광고 요청
		if ( LKAppManager.getProjectType() == 0 ) {
			
			// Shows the pending interstitial once, then clears the flag; the flag is cleared even
			// when mInterstitialAd is null.
			if ( REQUEST_INTERSTITIAL_AD_ONRESUME ) {
				if ( LKServerIOUtils.getServerConfig().mLaunchInterstitialEnabled ) {
					if ( mInterstitialAd != null ) 
						mInterstitialAd.show(false);
					REQUEST_INTERSTITIAL_AD_ONRESUME = false;
				}
			}

		}
	}
	
	/* 메인 루프 일시정지 함수 */
	@Override
	protected void onPause(){
		super.onPause();
		
		// Mirrors onResume: only whichever banner was created is paused.
		if ( mBannerAdIgaw != null ) mBannerAdIgaw.pause();
		else if ( mBannerAd != null ) mBannerAd.pause();
	}
	
	/* 메인 루프 종료함수 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		LKAppManager.stopToast();
		
		// Frees the list view and banners first, then nulls the fields so the activity no longer
		// holds them.
		if ( mProjectListView != null )
			mProjectListView.clearResources();
		
		if ( mBannerAdIgaw != null ) mBannerAdIgaw.destroy();
		if ( mBannerAd != null ) mBannerAd.destroy();
		
		// 추천앱 정보 메모리 비움
		if ( mAppinfos != null ) mAppinfos.clear();
		
		mProjectListView = null;
		mInterstitialAd = null;
		mBannerAdIgaw = null;
		mBannerAd = null;
		mAppinfos = null;
	}
	
	@Override
	protected  void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// setIntent makes getIntent return the latest intent; onCreate passes its launch intent
		// here so both paths share this handling.
		setIntent(intent);

		// ThemeHub's "new theme" button comes back here to name the new theme.
		if ( intent.getBooleanExtra("NEW_THEME", false) )
			findViewById(R.id.project_layout_btn_new_project).performClick();

		Uri data = intent.getData();
		// 전달 받은 값을 못 읽을 수 있으므로 예외처리한다.
		try {
			// Any exception, such as a null scheme or an MLK link with no path segments making
			// get(0) throw, is swallowed, so a malformed link is ignored.
			if ( data != null ) {
				
				String id = null;	// themeId
				String shareHash = null;
				
				if ( data.getScheme().equals("MLK") || data.getScheme().equals("mlk") ) {
					List<String> params = data.getPathSegments();
					id = params.get(0);
					if ( params.size() > 1 ) shareHash = params.get(1);
				} else if ( data.getScheme().equals( getString(R.string.kakao_scheme) ) ) {
					id = data.getQueryParameter("themeId");
					shareHash = data.getQueryParameter("shareHash");
				}
				
				// A non-empty share hash is confirmed with the user id whether or not a theme id
				// was found.
				if ( shareHash != null && !shareHash.equals("") ) {
					ThemeHubServerIOUtils.setSharedItemConfirm(LKAppManager.USER_ID, shareHash);
				}
				
				// Only a non-empty id opens ThemeHubActivity, after theme hub configs are
				// refreshed from the server config.
				if ( id != null && !id.equals("") ) {
					// 테마허브 설정을 갱신한 뒤 해당 테마로 이동한다.
					LKAppManager.updateThemeHubConfigs(LKServerIOUtils.getServerConfig());
					ThemeHubActivity.invokeForThemeId(this, id);
				}
			}
		} catch ( Exception e ) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		
		switch ( requestCode ) {
		
			// 편집하기에서 빠져나오는 코드
			case REQ_LAYOUT_EDITOR_EXIT : {

				HNKPreferences pref = HNKPreferences.getPreferences();
				// StarEffectEnabled starts false, so each return from the layout editor shows the
				// cheer-us dialog until the go button sets it true; the next-time button only
				// destroys the effect, so the dialog comes back on the next return.
				if ( !pref.getBoolean("StarEffectEnabled", false) ) {
					
					View dialogView = getLayoutInflater().inflate(R.layout.layout_ui_cheer_us, null);
					LinearLayout ll = (LinearLayout)dialogView.findViewById(R.id.show_effect);
					final LKLockScreenUnlockEffect effect;
						
					// The star effect animates inside the dialog's show_effect container and is
					// its own touch listener.
					effect = new LKLockScreenUnlockEffectStar(this, null);
	
					effect.setOnTouchListener(effect);
					effect.startEffect();
					
					ll.addView(effect, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					
					HNKDialog hd = new HNKDialog(this);
					hd.setTitle( this.getResources().getString(R.string.lk_general_cheer_us) );
					hd.setView(dialogView);
					
					// Not cancelable, so the dialog closes through one of its buttons, both of
					// which destroy the effect.
					hd.setCancelable(false);
					hd.setPositiveButton(R.string.lk_general_go_cheer_us, new HNKDialog.OnClickListener() {

						@Override
						public void onClick(Dialog dialog, int which) {
							
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							
							// The preference write and effect teardown run on a new thread while
							// the review page opens from the click handler.
							Thread t = new Thread(new Runnable() {

								@Override
								public void run() {
									
									HNKPreferences pref = HNKPreferences.getPreferences();
									pref.putBoolean("StarEffectEnabled", true);
									effect.destroy();
								}
								
							});
							
							t.start();
							
							LKAppManager.openReviewPageLink();					
						}
					});
					
					hd.setNegativeButton(R.string.hnk_nexttime, new HNKDialog.OnClickListener() {

						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							effect.destroy();
						}	
					});
					
					hd.show();
				}
				
				break;
			}
			
			case REQ_APP_INFO : {
				// Any other result from the app info screen does nothing; with
				// RESULT_REQUEST_EXIT, System.exit(0) ends the whole process, not just this
				// activity.
				if ( resultCode == RESULT_REQUEST_EXIT ) {
					finish();
					System.exit(0);
				}
				
				break;
			}

		}
		
		// Runs after the switch for every request code, before the call to super.
		HNKBitmapManager.printBitmapPath();
		System.gc();

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		
		// 선택된 항목이 있다면 메뉴를 먼저 닫는다.
		if ( mProjectListView != null && mProjectListView.isSelectedItemActivated() ) {
			mProjectListView.hideMenu(true);
			return;
		}
		
		// 뒤로가기 버튼을 누르면 종료하기 메시지가 나온다.
		final HNKDialog hd = new HNKDialog(this);
		hd.setTitle(R.string.tm_project_list_activity_exit);
		hd.setPositiveButton(R.string.hnk_exit, new HNKDialog.OnClickListener(){

			@Override
			public void onClick(Dialog dialog, int which) {
				
				HNKProgressDialogTask kpd = new HNKProgressDialogTask(
					LKProjectListActivity.this,
					LKProjectListActivity.this.getString(R.string.tm_project_list_activity_exiting),
					null,
					new HNKProgressDialogTask.ProgressCallback(){

						@Override
						public int run(HNKProgressDialogTask event) {
						
							// 남은 찌꺼기가 있다면 지우고
							File f = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH);
							// listFiles returns null when the path is missing or not a directory;
							// only the entries inside are passed to HNKUtils.delete, the directory
							// itself stays.
							File[] files = f.listFiles();
							
							if ( files != null ) {
								for ( int i = 0; i < files.length; i++ )
									HNKUtils.delete(files[i]);
							}
							
							return 0;
						}	
					},
					new HNKProgressDialogTask.ProgressCallback(){
						@Override
						public int run(HNKProgressDialogTask event) {
							// The activity finishes from this second callback, not from the
							// cleanup one.
							finish();
				        	return 0;
						}	
					}
				);
				
				kpd.setSpinnerStyle();
				kpd.execute();
	
			}	
		});
		
		hd.setNegativeButton(R.string.hnk_moreapps, new HNKDialog.OnClickListener(){

			@Override
			public void onClick(Dialog dialog, int which) {
				
				Intent i = new Intent(LKProjectListActivity.this, HNKMoreAppsActivity.class);
				i.putExtra("STORE", 0);
				
				// 언어팩 때문에 언어도 넣어준다. ko, ja, en
				String lang = Locale.getDefault().getLanguage();
				if ( lang.contains("ko") ) lang = "ko";
				else if ( lang.contains("ja") ) lang = "ja";
				else lang = "en";
				i.putExtra("LANG", lang);
				
				startActivity(i);
			}	
		});
		
		// 추천앱 정보 중 하나를 보여준다.
		if ( !mAppinfos.isEmpty() ) {
			
			View appRecommend = getLayoutInflater().inflate(R.layout.layout_ui_projectlist_recommend_apps, null);
			ImageView appIcon = (ImageView)appRecommend.findViewById(R.id.recommend_app_icon);
			TextView appName = (TextView)appRecommend.findViewById(R.id.app_intro_title);
			TextView appInfo = (TextView)appRecommend.findViewById(R.id.app_intro_message);
			
			// Math.random() is in [0,1), so the index is in 0..size-1; e.g. size 3 and random 0.7
			// gives (int)2.1 = 2.
			final LKServerIOUtils.RecommendAppInfo info = mAppinfos.get((int)(Math.random() * mAppinfos.size()));
			
			if ( info != null ) {
				
				// 앱 정보를 출력한다.
				appName.setText(info.mName);
				appInfo.setText(info.mAppInfo);
				
				// 아이콘을 가져와서 출력한다.
				HNKAsyncImageLoader kil = new HNKAsyncImageLoader(
						appIcon, 
						new HNKAsyncImageLoader.ResourceLoaderCallback(){

							@Override
							public Drawable run() {
								// Runs inside the async image loader: opens the icon URL, decodes
								// the stream and wraps the bitmap; any failure leaves the drawable
								// null. The finally block closes the stream and disconnects HTTP
								// connections on both paths.
								BitmapDrawable drawable = null;
								URLConnection conn = null;
								InputStream is = null;
								try {
									URL aURL = new URL(info.mIconPath);
									conn = aURL.openConnection();
									conn.connect();
									is = conn.getInputStream();

									Bitmap bm = HNKBitmapManager.decodeStream(is);
									is.close();
									
									drawable = new BitmapDrawable(getResources(), bm);
								} catch (Exception e){
								} finally {
									if ( is != null ) {
										try { is.close(); } catch (Exception e) { }
									}
									if ( conn instanceof HttpURLConnection )
										((HttpURLConnection)conn).disconnect();
								}
								
								return drawable;
							}	
						});
		    	kil.execute();
		    	
		    	// Calls setNegativeButton a second time, now with a download action for the chosen
		    	// app's package.
		    	hd.setNegativeButton(R.string.hnk_download, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						LKAppManager.openPlayStoreLink(info.mPackage);
					}
				});
			}
			  
			// The view is attached even when info is null, then showing the layout's default texts
			// and icon.
			hd.setView(appRecommend);
		}
		
		hd.show();
	}
		
	// 서버에서 시작할 때 명령들을 받아서 처리한다.
	private void handleServerCommand() {
		
		// 앱 사용을 차단한다.
		if ( LKServerIOUtils.getServerConfig().mBanned ) {
			
			// Priority runs banned user, then exit notice; each shows a non-cancelable dialog
			// whose OK finishes and exits the process with -1. Only when neither applies are the
			// notice, link, update and toast items checked, each on its own, so several can show
			// in one launch.
			HNKDialog hd = new HNKDialog(this);
        	hd.setTitle(R.string.hnk_notice);
        	hd.setMessage(R.string.tm_project_list_activity_not_allowed_user);
        	hd.setCancelable(false);
        	
        	hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {

				@Override
				public void onClick(Dialog dialog, int which) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					LKProjectListActivity.this.finish();
					System.exit(-1);
				}
			});
        	
        	hd.show();
        	
		} else if ( LKServerIOUtils.getServerConfig().mAlertExitDialogNoti != null ) {
        	
			HNKDialog hd = new HNKDialog(this);
        	hd.setTitle(R.string.hnk_notice);
        	hd.setMessage(LKServerIOUtils.getServerConfig().mAlertExitDialogNoti);
        	hd.setCancelable(false);
        	
        	hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {

				@Override
				public void onClick(Dialog dialog, int which) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					LKProjectListActivity.this.finish();
					System.exit(-1);
				}
			});
        	
        	hd.show();
        	
		} else {
		
	        // 공지사항
	        if ( LKServerIOUtils.getServerConfig().mAlertDialogNoti != null ) {
	        	
				HNKDialog hd = new HNKDialog(this);
	        	hd.setTitle(R.string.hnk_notice);
	        	hd.setMessage(LKServerIOUtils.getServerConfig().mAlertDialogNoti);
	        	hd.setCancelable(false);
	        	
	        	hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
					}
				});
	        	
	        	hd.show();
			}
	
	        // 공지사항 : 링크 OR 창
	        if ( LKServerIOUtils.getServerConfig().mAlertLinkDialogNoti != null ) {
	        	
				HNKDialog hd = new HNKDialog(this);
	        	hd.setTitle(R.string.hnk_notice);
	        	// mAlertLinkDialogNoti carries the message at index 0 and the URL opened by the
	        	// move button at index 1.
	        	hd.setMessage(LKServerIOUtils.getServerConfig().mAlertLinkDialogNoti[0]);
	        	hd.setCancelable(false);
	        	
	        	hd.setPositiveButton(R.string.hnk_move, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						
						Intent url = new Intent(Intent.ACTION_VIEW);
						url.setData(Uri.parse(LKServerIOUtils.getServerConfig().mAlertLinkDialogNoti[1]));
						startActivity(url);
					}
				});
	        	
	        	hd.setNegativeButton(R.string.hnk_nexttime, null);
	        	hd.show();
			}
			
	        // 업데이트 안내
			if ( LKServerIOUtils.getServerConfig().mUpdateMessage != null ) {
				
				HNKDialog hd = new HNKDialog(this);
	        	hd.setTitle(R.string.hnk_notice);
	        	hd.setMessage(LKServerIOUtils.getServerConfig().mUpdateMessage);
	        	hd.setCancelable(false);
	        	
	        	hd.setPositiveButton(R.string.tm_general_move_to_market, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						
						// Falls back to this app's own package when the server gives none or an
						// empty one.
						String packageName = LKServerIOUtils.getServerConfig().mUpdatePackage;
	    				if ( packageName != null && !packageName.equals("") ) 
	    					LKAppManager.openPlayStoreLink(packageName);
	    				else
	    					LKAppManager.openPlayStoreLink(LKAppManager.getPackageName());
						
						if ( LKServerIOUtils.getServerConfig().mUpdateForce )
							LKProjectListActivity.this.finish();
					}
				});
	        	
				// A forced update has no next-time button and finishes the activity after opening
				// the store, so the only way past the non-cancelable dialog is leaving.
				if ( !LKServerIOUtils.getServerConfig().mUpdateForce )
					hd.setNegativeButton(R.string.hnk_nexttime, null);
				
	        	hd.show();
			}
				
			// 토스트
			if ( LKServerIOUtils.getServerConfig().mToastNoti != null ) {
	
				// handleServerCommand is called from onCreate on the UI thread, where
				// runOnUiThread runs the toast at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LKAppManager.showToast(LKServerIOUtils.getServerConfig().mToastNoti);
					}
				});
			}
		}
	}
	
}
