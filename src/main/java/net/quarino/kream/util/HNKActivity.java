/*
 * Base Activity that tracks which instance is in the foreground and shares one hidden WebView,
 * whose timers are paused a few seconds after an activity leaves and resumed when one returns.
 * Each lifecycle step is also forwarded to an optional static global callback and to one-shot
 * per-instance callbacks. The current-activity field is written on create and resume. It is
 * cleared on pause and destroy only if it still points at the same instance, and all of this
 * happens under one lock. Destroy also removes the app caching directory when no other activity is
 * current.
 */
package net.quarino.kream.util;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.igaworks.IgawCommon;

import java.io.File;

public class HNKActivity extends Activity {

	public static interface GlobalActivityCallback {
		void onResumeCallback(HNKActivity activity);
		void onPauseCallback(HNKActivity activity);
		void onCreateCallback(HNKActivity activity);
		void onDestroyCallback(HNKActivity activity);
	}
	
	private static GlobalActivityCallback mGlobalCallback = null;
	private static final Object mCurrentActivityLock = new Object();
	private static Activity mCurrentActivity = null;
	private static View mDummyWebView = null;
	/**
	 * The Handler is bound to the looper of the thread that first loads this class.
	 */
	private static Handler mWebViewHandler = new Handler();
	/**
	 * WebView timers are process-wide, so pausing them through this hidden view affects every
	 * WebView in the app.
	 */
	private static Runnable mPauseWebviewTimer = new Runnable() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			((WebView)mDummyWebView).pauseTimers();
		}
	};
	/**
	 * Static, so the analytics application start is reported once per process rather than once per
	 * activity.
	 */
	private static boolean mIsIgawStarted = false;
	private static String CACHING_DIR_NAME = "appcaches";
	
	public static Activity getCurrentActivity() {

		synchronized (mCurrentActivityLock) {
			return mCurrentActivity;
		}
	}
	
	/**
	 * Returns null while no activity is current; otherwise it returns files-dir/appcaches and
	 * creates the directory on demand.
	 */
	public static File getAppCachingPath() {
		
		File f;
		if(mCurrentActivity == null) {
			f = null;
		} else {
			f = new File(HNKActivity.mCurrentActivity.getFilesDir(), CACHING_DIR_NAME);
			if(!f.exists()) {
				f.mkdirs();
			}
		}
		return f;
	}
	
	public interface ActivityInstanceCallback {
		public void onPerform(HNKActivity activity);
	}
	
	public static void setGlobalCallback(GlobalActivityCallback callback) {
		mGlobalCallback = callback;
	}
	
	private ActivityInstanceCallback mResumeInstance = null;
	private ActivityInstanceCallback mPauseInstance = null;
	private ActivityInstanceCallback mCreateInstance = null;
	private ActivityInstanceCallback mDestroyInstance = null;
	private boolean mEnableGlobalCallback = true;
	private boolean mEnableIgawTrackActivity = true;
	
	public void setEnableGlobalCallback(boolean enable){
		mEnableGlobalCallback = enable;
	}
	
	public void setEnableIgawTrackActivity(boolean enable){
		mEnableIgawTrackActivity = enable;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT >= 14) {
			// Only one hidden WebView is ever created, from the application context, and it is
			// kept for the life of the process.
			if(mDummyWebView == null) {
				mDummyWebView = new WebView(getApplicationContext());
			}
		}
		
		// USE_IGAWORKS_ANALYSIS lives in HNKAppManager and must already be set when the first
		// activity is created for the start to be reported here.
		if(HNKAppManager.USE_IGAWORKS_ANALYSIS && !mIsIgawStarted && mEnableIgawTrackActivity) {
			IgawCommon.startApplication(this);
			mIsIgawStarted = true;
		}
		
		synchronized (mCurrentActivityLock) {
			mCurrentActivity = this;
			if(mEnableGlobalCallback && mGlobalCallback != null) {
				mGlobalCallback.onCreateCallback(this);
			}
			// Instance callbacks are one-shot: each runs once and is then cleared, so it must be
			// set again for the next cycle.
			if(mCreateInstance != null) {
				mCreateInstance.onPerform(this);
				mCreateInstance = null;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mDummyWebView != null && Build.VERSION.SDK_INT >= 14) {
			// Cancels a pause still pending from an earlier onPause, so returning within the
			// 5-second window leaves the timers running.
			mWebViewHandler.removeCallbacks(mPauseWebviewTimer);
			((WebView)mDummyWebView).resumeTimers();
		}
		
		if(HNKAppManager.USE_IGAWORKS_ANALYSIS && mEnableIgawTrackActivity) {
			IgawCommon.startSession(this);
		}
		
		synchronized (mCurrentActivityLock) {
			mCurrentActivity = this;
			if(mEnableGlobalCallback && mGlobalCallback != null) {
				mGlobalCallback.onResumeCallback(this);
			}
			if(mResumeInstance != null) {
				mResumeInstance.onPerform(this);
				mResumeInstance = null;
			}
		}
	}
	
	@Override
	protected void onPause() {
		synchronized (mCurrentActivityLock) {
			// Comparing with this keeps a newer activity that has already resumed from being
			// cleared when an older one pauses late.
			if(mCurrentActivity == this) {
				mCurrentActivity = null;
			}
			if(mEnableGlobalCallback && mGlobalCallback != null) {
				mGlobalCallback.onPauseCallback(this);
			}
			if(mPauseInstance != null) {
				mPauseInstance.onPerform(this);
				mPauseInstance = null;
			}
		}
		
		if(mDummyWebView != null && Build.VERSION.SDK_INT >= 14) {
			mWebViewHandler.removeCallbacks(mPauseWebviewTimer);
			// The timers pause only if no activity resumes within 5000 ms, because onResume
			// removes this runnable.
			mWebViewHandler.postDelayed(mPauseWebviewTimer, 5000);
		}
		
		super.onPause();
		
		if(HNKAppManager.USE_IGAWORKS_ANALYSIS && mEnableIgawTrackActivity) {
			IgawCommon.endSession();
		}
	}
	

	@Override
	protected void onDestroy() {
		synchronized (mCurrentActivityLock) {
			if(mCurrentActivity == this) {
				mCurrentActivity = null;
			}
			if(mEnableGlobalCallback && mGlobalCallback != null) {
				mGlobalCallback.onDestroyCallback(this);
			}
			// The cache directory is deleted only when no other activity is resumed, and it is
			// resolved through this activity.
			File f = (mCurrentActivity == null) ? new File(getFilesDir(), CACHING_DIR_NAME) : null;
			if(f != null && f.exists()) {
				HNKUtils.delete(f);
			}
			
			if(mDestroyInstance != null) {
				mDestroyInstance.onPerform(this);
				mDestroyInstance = null;
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Does nothing when either the view or the runnable is null.
	 */
	public static void post(View view, Runnable r) {
		if(view != null && r != null) {
			view.post(r);
		}
	}
	
	/**
	 * Each setter replaces any pending callback of its kind, and passing null cancels it.
	 */
	public void setResumeCallbackInstance(ActivityInstanceCallback callback) {
		mResumeInstance = callback;
	}
	
	public void setPauseCallbackInstance(ActivityInstanceCallback callback) {
		mPauseInstance = callback;
	}
	
	public void setCreateCallbackInstance(ActivityInstanceCallback callback) {
		mCreateInstance = callback;
	}
	
	public void setDestroyCallbackInstance(ActivityInstanceCallback callback) {
		mDestroyInstance = callback;
	}
}
