/*
 * Shows the lock screen over the keyguard and keeps it in front until unlockScreen runs. The
 * static UNLOCKED flag, which the home activity also reads, records whether the current lock has
 * been passed. onCreate and onResume clear it, and unlockScreen sets it. The LKLockScreenView is
 * taken from LKAppManager in onCreate and handed back in onDestroy, so later instances can reuse
 * it. Its widgets and unlock effect start on resume and stop on pause, through runnables posted to
 * the main-thread handler. While still locked and with no call active, onPause checks the top task
 * and may relaunch a fresh lock screen before finishing. A screen-on receiver slides in a prepared
 * notification panel, which closes after a delay or from its hide button.
 */
package net.quarino.kream.mylocker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.quarino.kream.mylocker.ui.LKChangePasswordActivity;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.mylocker.widget.LKLockScreenView;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.animation.HNKAnimationManager;
import net.quarino.kream.util.image.HNKBitmapManager;

public class LKLockScreenActivity extends HNKActivity {
	
	/**
	 * Static and package-private, so it lasts for the whole process and is shared by every lock
	 * screen instance and by LKHomeActivity.
	 */
	static boolean UNLOCKED = false;
	
	private Intent mUnlockStartIntent = null;
	private Handler mLockerHandler = null;
	
	private LKLockScreenView mLockScreenView;
	
	/**
	 * Wall-clock milliseconds when a notification fetch last started. Starting at 0 means the
	 * first pause always fetches.
	 */
	private long mLastNotiCheckedTime = 0;
	
	private View mNotiView;
	private View mSettingInfoView;
	/**
	 * Set only in onUserLeaveHint. Once true, onPause no longer ignores this app's own activities
	 * on top.
	 */
	private boolean mUserLeave = false;
	
	public LKLockScreenActivity(){
		super();
		setEnableGlobalCallback(false);
		setEnableIgawTrackActivity(false);	//모두 비활성화.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar unless the manager says the notification bar should stay visible on
		// the locker.
		if(!LKAppManager.isShowLockerNotibar()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Together these flags show the window above the keyguard and dismiss a non-secure
		// keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		// Resets the shared flag so a new instance starts locked even if a previous one was
		// unlocked.
		UNLOCKED = false;
		
		setContentView(R.layout.layout_ui_lockscreen);
		mNotiView = findViewById(R.id.noti_view);
		// The screen-on receiver unboxes this tag, so it has to be set before the receiver is
		// registered. It stays false until a notification has been prepared.
		mNotiView.setTag(R.id.noti_ready, false);
		mNotiView.findViewById(R.id.btn_hide_noti).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HNKAnimationManager animMgr = mLockScreenView.getWidgetContainer().getAnimManager();
				animMgr.stopAnimations(mNotiView);
				
				HNKAnimation anim = animMgr.createAnimation(mNotiView);
				// Slides the panel up by 1.2 times its height, which is enough to clear the top
				// edge, over keys 0 to 500.
				anim.addKey(0f, 500f, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT, new HNKPoint(0f, -mNotiView.getHeight()*1.2f));
				anim.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
					@Override
					public void run() {
						// After the slide, the panel is hidden and its bitmap released. The
						// ImageView is cleared first so it never draws a recycled bitmap.
						mNotiView.setVisibility(View.INVISIBLE);
						try {
							ImageView iv = (ImageView) mNotiView.findViewById(R.id.noti_img);
							if (iv != null) {
								BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
								if (bd != null) {
									Bitmap bm = bd.getBitmap();
									iv.setImageBitmap(null);
									if (bm != null && ! bm.isRecycled()) {
										HNKBitmapManager.recycle(bm);
									}
								}
							}
						} catch (Exception e) {}
					}
				});
			}
		});
		
		//Look handler from main thread
		mLockerHandler = new Handler(getMainLooper());
		
		// Reuse Lockscreen View
		mLockScreenView = LKAppManager.popLockScreenView();
		// A pooled view is reused unless none exists or a reload was requested. In that case the
		// old view is destroyed before a new one is built.
		if(mLockScreenView == null || LKAppManager.isNeedToReloadLockscreen()){
			if(mLockScreenView != null){
				mLockScreenView.destroy();
			}
			mLockScreenView = new LKLockScreenView(this);
			LKAppManager.setNeedToReloadLockscreen(false);
		}
		// The view may come from an earlier instance, so it is rebound to this activity.
		mLockScreenView.setActivity(this);

		// Copies the container's lock state into the manager, where the security checks in onPause
		// and onResume read it.
		LKAppManager.setPasswordLocked(mLockScreenView.getWidgetContainer().isPasswordLocked());
		
		FrameLayout ll = (FrameLayout) findViewById(R.id.widget_container);
		// This works for a reused view only because onDestroy detached it from the previous
		// container.
		ll.addView(mLockScreenView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mSettingInfoView = findViewById(R.id.lockscreen_info_layout);
		if(mSettingInfoView != null){
			mSettingInfoView.setVisibility(View.GONE);
		}
		
		
		// Used for the timed close. Unlike the hide button, it slides the panel away but leaves it
		// visible and keeps its bitmap.
		mNotiCloseRunnable = new Runnable() {
			@Override
			public void run() {
				HNKAnimationManager animMgr = mLockScreenView.getWidgetContainer().getAnimManager();
				animMgr.stopAnimations(mNotiView);
				
				HNKAnimation anim = animMgr.createAnimation(mNotiView);
				anim.addKey(0f, 500f, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT, new HNKPoint(0f, -mNotiView.getHeight()*1.2f));
			}
		};
		
		mScreenOnBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Acts only when the panel is hidden and a notification has been prepared. Without
				// the readiness tag, the unboxing here would throw.
				if(mNotiView.getVisibility() != View.VISIBLE && (Boolean) mNotiView.getTag(R.id.noti_ready)){
					mNotiView.setVisibility(View.VISIBLE);
					// The panel starts one height above the top edge and animates back to 0 over
					// keys 100 to 500.
					mNotiView.setTranslationY(-mNotiView.getHeight());
					
					HNKAnimationManager animMgr = mLockScreenView.getWidgetContainer().getAnimManager();
					if(animMgr != null){
						animMgr.stopAnimations(mNotiView);
						HNKAnimation anim = animMgr.createAnimation(mNotiView);
						anim.addKey(100f, 500f, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT, new HNKPoint(0f, 0f));
					}
					
					Long duration = (Long) mNotiView.getTag(R.id.noti_duration);
					// Any pending close is removed first, so repeated screen-on events restart the
					// timer instead of stacking closes. With no duration tag, the panel stays
					// until hidden by hand.
					mNotiView.removeCallbacks(mNotiCloseRunnable);
					if(duration != null){
						mNotiView.postDelayed(mNotiCloseRunnable, duration);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenOnBroadcastReceiver, filter);
	}
	
	Runnable mNotiCloseRunnable;
	BroadcastReceiver mScreenOnBroadcastReceiver;

	@Override
	protected void onDestroy(){
		try{
			// Any exception, such as the receiver not being registered, is ignored so the teardown
			// can go on.
			unregisterReceiver(mScreenOnBroadcastReceiver);
		}catch(Exception e){
			
		}
		mNotiView.removeCallbacks(mNotiCloseRunnable);
		
		// The view goes back to the pool before being detached. The next onCreate pops it and adds
		// it to its own container.
		LKAppManager.pushLockScreenView(mLockScreenView);
		FrameLayout ll = (FrameLayout) findViewById(R.id.widget_container);
		ll.removeView(mLockScreenView);
		mLockScreenView = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Posted so this work runs on the main looper after onPause has returned.
		mLockerHandler.post(new Runnable(){
			@Override
			public void run() {				
				
				mUnlockStartIntent = null;
				
				// Paired with the lock_statusbar broadcast sent from onResume.
				sendBroadcast(new Intent("net.quarino.kream.mylocker.unlock_statusbar"));
				if(mSettingInfoView != null){
					mSettingInfoView.setVisibility(View.GONE);
				}
				
				if(mLockScreenView != null){
					LKLockScreenUnlockEffect effect = mLockScreenView.getWidgetContainer().getUnlockEffect();
					// The effect is stopped only when there is no unlock widget, mirroring the
					// start condition in onResume.
					if(!mLockScreenView.getWidgetContainer().hasUnlockWidget() && effect != null){
						effect.stopEffect();
					}
					mLockScreenView.getWidgetContainer().stopWidgets();
				}
				
				// At most one fetch starts per 10000 ms. Example: after a fetch at t=0, a pause at
				// 5000 ms skips, while one at 12000 ms fetches again.
				if(System.currentTimeMillis() - mLastNotiCheckedTime > 10000){
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							LKServerIOUtils.prepareLockScreenNoti(LKLockScreenActivity.this, mNotiView);
						}
					});
					t.start();
					// The timestamp is taken when the thread starts, not when the fetch finishes.
					mLastNotiCheckedTime = System.currentTimeMillis();
				}
			}
		});
		
		super.onPause();
		// Runs only while still locked, and treats a missing telephony service as idle, so calls
		// are never interrupted.
		if(!UNLOCKED){
			TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony == null || telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE){
				// Not dialing or ringing.
				try{
					ActivityManager taskManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					// Only the top task is read. An empty list throws, and the catch swallows it.
					List<RunningTaskInfo> tasks = taskManager.getRunningTasks(1);
					ComponentName componentInfo = tasks.get(0).topActivity;
					
					String topPackage = componentInfo.getPackageName();
					String topClassName = componentInfo.getClassName();
					
					HNKUtils.LOG("topPackage: " + topPackage);
					HNKUtils.LOG("topClassName: " + topClassName);
					
					// Alarm and clock apps are left on top. This app's own lock or home activity
					// on top is ignored unless the user left, for example by pressing home, which
					// then makes the home-activity case pass.
					if(topPackage != null && topClassName != null &&
							!topPackage.toLowerCase().contains("alarm") &&
							!topPackage.toLowerCase().contains("clock") &&
							//Samsung Alarm Activity detection
							!topClassName.toLowerCase().contains("alarm") &&
							!topClassName.toLowerCase().contains("clock") &&
							(mUserLeave ||
							!(topPackage.equals(LKAppManager.getPackageName()) &&
									(topClassName.equals(getClass().getName()) ||
											topClassName.equals(LKHomeActivity.class.getName())
									))
							)){
						
						// Relaunches when the security mode is 2, when mode is 1 and the password
						// is locked, or when recents is on top. Clear-task puts a fresh instance
						// in a new task. In every other case the activity just finishes.
						if(LKAppManager.getSecurityMode() == 2 ||
								(LKAppManager.getSecurityMode() == 1 &&
										LKAppManager.isPasswordLocked()) ||
										topClassName.equals("com.android.systemui.recent.RecentsActivity")){
							Intent intent = new Intent(this, getClass());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							overridePendingTransition(0, 0);
							startActivity(intent);
						}
						finish();
					}
				}catch(Exception e){}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mLockerHandler.post(new Runnable(){
			@Override
			public void run() {
				// Resets the flag so a resumed screen counts as locked.
				UNLOCKED = false;
				mUnlockStartIntent = null;
				
				updateSettingInfo();
				if(mLockScreenView != null){
					LKLockScreenUnlockEffect effect = mLockScreenView.getWidgetContainer().getUnlockEffect();
					if(!mLockScreenView.getWidgetContainer().hasUnlockWidget() && effect != null){
						effect.startEffect();
					}
					mLockScreenView.getWidgetContainer().startWidgets();
				}
				
				// Same security condition as in onPause, without the recents case.
				if(LKAppManager.getSecurityMode() == 2 ||
						(LKAppManager.getSecurityMode() == 1 &&
						LKAppManager.isPasswordLocked())){
					sendBroadcast(new Intent("net.quarino.kream.mylocker.lock_statusbar"));
				}
			}
		});
	}
	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning false without calling super skips the default back handling, which would
		// finish the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Every long key press is consumed.
		return true;
	}
	
	/**
	 * Called from the onResume runnable. It shows a prompt when a pattern widget has no pattern
	 * password or, failing that, when a number widget has no number password. The pattern case is
	 * checked first.
	 */
	public void updateSettingInfo(){
		if(mLockScreenView.getWidgetContainer().hasPatternUnlockWidget() && LKAppManager.getPatternLockPassword() == null){
			mSettingInfoView.setVisibility(View.VISIBLE);
			TextView infoMessege = (TextView) mSettingInfoView.findViewById(R.id.lockscreen_info_messege);
			infoMessege.setText(R.string.lk_lockscreen_activity_password_is_not_set);
			
			TextView btnMove = (TextView) mSettingInfoView.findViewById(R.id.lockscreen_info_button_move);
			btnMove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent passwdIntent = new Intent(LKLockScreenActivity.this, LKChangePasswordActivity.class);
					passwdIntent.putExtra("PASSWORD_TYPE", LKChangePasswordActivity.PASSWORD_TYPE_PATTERN);
					// Must be set before unlockScreen, which starts this intent and then clears
					// it.
					setUnlockStartIntent(passwdIntent);
					unlockScreen();
				}
			});
		}else if(mLockScreenView.getWidgetContainer().hasNumberUnlockWidget() && LKAppManager.getNumberLockPassword() == null){
			mSettingInfoView.setVisibility(View.VISIBLE);
			TextView infoMessege = (TextView) mSettingInfoView.findViewById(R.id.lockscreen_info_messege);
			infoMessege.setText(R.string.lk_lockscreen_activity_password_is_not_set);
			
			TextView btnMove = (TextView) mSettingInfoView.findViewById(R.id.lockscreen_info_button_move);
			btnMove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent passwdIntent = new Intent(LKLockScreenActivity.this, LKChangePasswordActivity.class);
					passwdIntent.putExtra("PASSWORD_TYPE", LKChangePasswordActivity.PASSWORD_TYPE_NUMBER);
					setUnlockStartIntent(passwdIntent);
					unlockScreen();
				}
			});
		}
	}
	
	public void setUnlockStartIntent(Intent intent){
		mUnlockStartIntent = intent;
	}
	
	/**
	 * Guarded by UNLOCKED so repeated calls do nothing until onCreate or onResume resets the flag.
	 */
	public void unlockScreen(){
		if(!UNLOCKED){
			UNLOCKED = true;
			mLockScreenView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);		
			
			LKResourceManager.playUnlockSound();
			mLockScreenView.getWidgetContainer().getAnimManager().stopAllAnimations();
			
			if(mUnlockStartIntent != null){
				// The pending activity is started before finish, so it comes up as the lock screen
				// leaves.
				startActivity(mUnlockStartIntent);
				mUnlockStartIntent = null;
			}
			
			finish();
			// No enter animation is used, and anim_unlock is applied to the lock screen as it
			// exits.
			overridePendingTransition(0, R.anim.anim_unlock);
		}
	}
	
	@SuppressWarnings("unused")
	private void toggleRecents(){
		Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        overridePendingTransition(0, 0);
        startActivity(closeRecents);
	}
	
	@Override
	protected void onUserLeaveHint(){
		// The user is leaving, e.g. the home button is pressed
		mUserLeave = true;
		super.onUserLeaveHint();
	}
	
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		int transparentStatusBarFlag = HNKUtils.getTransparentStatusBarFlag(this);
		// Applies only on API levels from Jelly Bean up to, but not including, KitKat.
		if(transparentStatusBarFlag != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			View localView = getWindow().getDecorView();
			localView.setSystemUiVisibility(localView.getSystemUiVisibility() | transparentStatusBarFlag |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			
			FrameLayout root = (FrameLayout) findViewById(R.id.lockscreen_root_layout);
			if(root != null){
				View v = new View(this);
				// Adds a translucent black strip the height of the status bar at the top of the
				// root layout.
				v.setBackgroundColor(0x30000000);
				root.addView(v, LayoutParams.MATCH_PARENT, HNKUtils.getStatusBarHeight(this));
			}
		}
	}
}
