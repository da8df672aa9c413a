/*
 * Static application-wide holder: initialize stores the application context, package metadata and
 * storage paths, and the other methods read that state. They use it to show toasts and dialogs,
 * open preferences, check installed packages and launch store pages. initialize must run before
 * any other call, because most methods use mContext or mToast without checking them. The UI
 * helpers take HNKActivity.getCurrentActivity() as their context, so toasts and runOnUiThread do
 * nothing while no HNKActivity is in the foreground. The project type and the analytics flag are
 * static settings that other classes read.
 */
package net.quarino.kream.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKScrollView;
import net.quarino.kream.util.transform.HNKTextView;

public class HNKAppManager {

	/**
	 * All of these paths stay null until initialize has run.
	 */
	public static String APP_DATA_PATH;
	public static String APP_PREFERENCES_PATH;
	public static String APP_SDCARD_PATH;
	public static String APP_MAVE_PATH;
	public static String APP_FONT_DATA_PATH;
	
	private static Context mContext = null;
	private static PackageManager mPackageManager = null;
	private static Toast mToast = null;
	
	private static String mAppName = null;
	private static String mPackageName = null;
	private static String mVersionName = null;
	private static int mVersionCode = 0;
	private static int mAppIconResId = 0;
	private static int mAppLabelResId = 0;
	public static final int TYPE_LITE = 0;
	public static final int TYPE_PRO = 1;
	public static final int TYPE_PRO_BY_APP = 2;
	/**
	 * Defaults to TYPE_LITE; being protected, it can be written from subclasses and from this
	 * package.
	 */
	protected static int mProjectType = TYPE_LITE;
	
	/**
	 * HNKActivity reads this on create, resume and pause to decide whether to report to the
	 * analytics SDK.
	 */
	public static boolean USE_IGAWORKS_ANALYSIS = false;
	
	public static void initialize (Application app) {
		mPackageManager = app.getPackageManager();
		// Any exception from here on is printed and swallowed, so the fields after the failing
		// step keep their previous values.
		try {
			mContext = app.getApplicationContext();
			// One shared Toast is created here and reused by showToast, so a new message replaces
			// the text of the current toast instead of stacking another one.
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			
			PackageInfo info = mPackageManager.getPackageInfo(app.getPackageName(), 0);
			mAppName = info.applicationInfo.loadLabel(mPackageManager).toString();
			mPackageName = app.getPackageName();
			mVersionCode = info.versionCode;
			mVersionName = info.versionName;
			mAppIconResId = info.applicationInfo.icon;
			mAppLabelResId = info.applicationInfo.labelRes;
			APP_DATA_PATH = mContext.getFilesDir().getAbsolutePath();
			// Example of the derived paths: external storage "/sdcard" gives APP_MAVE_PATH
			// "/sdcard/.mave" and APP_FONT_DATA_PATH "/sdcard/.mave/Fonts", while the preferences
			// directory sits under the internal files directory.
			APP_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
			APP_MAVE_PATH = APP_SDCARD_PATH + "/.mave";
			APP_PREFERENCES_PATH = APP_DATA_PATH + "/Preferences";
			APP_FONT_DATA_PATH = APP_MAVE_PATH + "/Fonts";
			
			// The results of mkdirs are ignored, and directories that already exist are left as
			// they are.
			File f = new File(APP_PREFERENCES_PATH); f.mkdirs();
			f = new File(APP_MAVE_PATH); f.mkdirs();
			f = new File(APP_FONT_DATA_PATH); f.mkdirs();
			
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static void terminate () {
	}
	
	public static Context getContext () {
		return mContext;
	}
	
	public static int getAppIconRes() {
		return mAppIconResId;
	}
	
	public static int getAppLabelRes() {
		return mAppLabelResId;
	}
	
	public static SharedPreferences getSharedPreferences() {
		// Both branches open the file "pref". Below API 11 it is opened with MODE_PRIVATE; from
		// API 11 on it uses MODE_MULTI_PROCESS, so writes made by other processes are reloaded.
		return Build.VERSION.SDK_INT < 11 ?
				mContext.getSharedPreferences("pref", Context.MODE_PRIVATE) :
				mContext.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
	}
	
	public static SharedPreferences getSharedPreferences(String prefName) {
		// A null or empty name falls back to the default "pref" file.
		return (prefName != null && !prefName.equals("")) ? 
				(Build.VERSION.SDK_INT < 11 ? 
						mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE) :
						mContext.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS)
				) : getSharedPreferences();
	}
	public static int getVersionCode () {
		return mVersionCode;
	}
	
	public static String getVersionName () {
		return mVersionName;
	}
	
	public static String getAppName () {
		return mAppName;
	}
	
	public static String getPackageName () {
		return mPackageName;
	}
	
	public static PackageManager getPackageManager () {
		return mPackageManager;
	}
	
	public static void showToast (final String str) {
		
		if(str != null) {
			// Nothing is shown when no HNKActivity is current; otherwise the text update and
			// show() are posted to that activity's UI thread.
			Activity a = HNKActivity.getCurrentActivity();
			if(a != null) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mToast.setText(str);
						mToast.show();
					}
				});
			}
		}
	}
	
	public static void showToast (int resId) {
		// The string resource is resolved on the calling thread and then passed to the String
		// overload.
		String str = mContext.getResources().getString(resId);
		showToast(str);
	}
	
	public static void stopToast () {
		if (mToast != null) {
			mToast.cancel();
		}
	}
	
	public static void showDialog (String title, String message) {
		
		// Skipped entirely when both title and message are null; either one alone still produces a
		// dialog whose OK button only closes it.
		if(title != null || message != null) {
			HNKDialog hd = new HNKDialog(HNKActivity.getCurrentActivity());
			if(title != null) {
				hd.setTitle(title);
			}
			if(message != null) {
				
				// The message goes into a padded text view inside a scroll view, so long text can
				// be scrolled.
				final int PADDING = (int)getContext().getResources().getDimension(R.dimen.padding_l);
				HNKScrollView sv = new HNKScrollView(HNKActivity.getCurrentActivity());
				HNKTextView tv = new HNKTextView(HNKActivity.getCurrentActivity());
				tv.setText(message);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(15);
				tv.setPadding(PADDING, PADDING, PADDING, PADDING);
				sv.addView(tv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				hd.setView(sv);
			}
			hd.setPositiveButton(android.R.string.ok, null);
			hd.show();
		}
	}
	
	public static void showDialog (int titleResId, int messageResId) {
		String title = mContext.getResources().getString(titleResId);
		String message = mContext.getResources().getString(messageResId);
		showDialog(title, message);
	}
	
	public static void showInfoDialog (final int resId) {
		
		// The message is shown on every call until the user presses OK. The preference key is
		// "HNKInfo_" plus the message text, e.g. "HNKInfo_Tap to start", so a differently
		// translated text counts as a new message.
		final String str = mContext.getResources().getString(resId);
		if(str != null) {
			final HNKPreferences pref = HNKPreferences.getPreferences();
			if(!pref.getBoolean("HNKInfo_" + str, false)) {
				HNKDialog hd = new HNKDialog(HNKActivity.getCurrentActivity());
				hd.setMessage(str);
				hd.setPositiveButton(android.R.string.ok, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						pref.putBoolean("HNKInfo_" + str, true);
					}
				});
				hd.show();
			}
		}
	}
	
	public static void showInfoDialog (final int resId, final int imageResId) {
		
		// getDimensionPixelOffset gives the padding as whole pixels.
		final int PADDING = mContext.getResources().getDimensionPixelOffset(R.dimen.padding_s);
		final String str = mContext.getResources().getString(resId);
		if(str != null) {
			final HNKPreferences pref = HNKPreferences.getPreferences();
			if(!pref.getBoolean("HNKInfo_" + str, false)) {
				HNKDialog hd = new HNKDialog(HNKActivity.getCurrentActivity());
				HNKTextView textView = new HNKTextView(mContext);
				textView.setText(resId);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(15);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				HNKImageView imgView = new HNKImageView(mContext);
				imgView.setImageResource(imageResId);
				HNKLinearLayout ll = new HNKLinearLayout(mContext);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(PADDING, PADDING, PADDING, PADDING);
				// The image and the text share one horizontal row with layout weights 3 and 1.
				ll.addView(imgView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 3));
				ll.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				hd.setView(ll);
				// The seen flag is stored only when OK is pressed; closing the dialog any other
				// way lets it appear again on the next call.
				hd.setPositiveButton(android.R.string.ok, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						pref.putBoolean("HNKInfo_" + str, true);
					}
				});
				hd.show();
			}
		}
	}
	
	public static void showInfoToast (int resId) {
		String str = mContext.getResources().getString(resId);
		if(str != null) {
			HNKPreferences pref = HNKPreferences.getPreferences();
			// Unlike the dialogs, the flag is stored right after the toast is requested, so the
			// same message is never offered a second time.
			if(!pref.getBoolean("HNKInfo_" + str, false)) {
				showToast(str);
				pref.putBoolean("HNKInfo_" + str, true);
			}
		}
	}
	
	public static void runOnUiThread(Runnable action) {
		
		Activity a = HNKActivity.getCurrentActivity();
		// Drops the action when no HNKActivity is current or when the action is null.
		if(a != null && action != null) {
			a.runOnUiThread(action);
		}
	}
	
	public static boolean checkAppInstalled(String packageName) {
		
		PackageManager pm = HNKAppManager.getPackageManager();
		boolean app_installed = false;
		try {
			// Only NameNotFoundException maps to false; any other exception from the lookup
			// propagates to the caller.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;	
	}
	
	public static void openPlayStoreLink(String packageName) {
		
		Activity activity = HNKActivity.getCurrentActivity();
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		marketLaunch.setData(Uri.parse("market://details?id="+packageName)); 
		activity.startActivity(marketLaunch); 
	}
	
	public static void openNStoreLinkWithAppId(String appId) {
		
		Activity activity = HNKActivity.getCurrentActivity();
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		// Uses the store app's own URI scheme when its package is installed, and otherwise opens
		// the web detail page for the same id.
		if(checkAppInstalled("com.nhn.android.appstore")) {
			marketLaunch.setData(Uri.parse("appstore://store?version=7&action=view&originalProductId="+appId)); 
		} else {
			marketLaunch.setData(Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId="+appId)); 
		}
		activity.startActivity(marketLaunch); 
	}
	
	public static void openNStoreLinkWithProductNo(String productNo) {
		
		Activity activity = HNKActivity.getCurrentActivity();
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		marketLaunch.setData(Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?ProductNo="+productNo)); 
		activity.startActivity(marketLaunch); 
	}
	
	public static void openTStoreLinkWithAppId(String appId) {
		
		Activity activity = HNKActivity.getCurrentActivity();
		// Same choice as above: the custom-scheme URI when the store app is installed, otherwise
		// the web short link with the same id.
		if(checkAppInstalled("com.skt.skaf.A000Z00040")) {
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse("onestore://common/product/"+appId)); 
			activity.startActivity(marketLaunch); 
		} else {
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse("http://onesto.re/"+appId)); 
			activity.startActivity(marketLaunch); 
		}
	}
	
	public static int getProjectType() {
		return mProjectType;
	}
	
	public static boolean isPro() {
		// Both TYPE_PRO and TYPE_PRO_BY_APP count as pro; TYPE_LITE does not.
		return mProjectType == TYPE_PRO || mProjectType == TYPE_PRO_BY_APP;
	}
}
