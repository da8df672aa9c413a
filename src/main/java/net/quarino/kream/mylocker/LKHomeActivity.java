/*
 * Acts as this app's home screen and hands control on from it on every resume. It first looks for
 * a lock screen that is still locked among the running tasks and brings it back to the front.
 * Failing that, it forwards to the home app saved in preferences under HOME_PACKAGE_NAME. If
 * nothing is saved, or the saved app no longer resolves, it picks a home app itself: the only
 * other one installed, or one found among the running tasks. Otherwise it asks the user with a
 * chooser. Every choice is saved with its label under HOME_APP_NAME, and the activity finishes
 * once it starts another home.
 */
package net.quarino.kream.mylocker;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.dialog.HNKAppSelectionDialog;
import net.quarino.kream.util.dialog.HNKDialog;

public class LKHomeActivity extends HNKActivity {

	private HNKAppSelectionDialog mHomeDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drops a chooser left over from an earlier resume, so the user only ever sees one.
		if(mHomeDialog != null){
			mHomeDialog.dismiss();
			mHomeDialog = null;
		}
		
		// Lock Screen should be exist
		try{
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Only the ten most recent tasks are scanned.
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
			for(int i=0; i<taskInfo.size(); i++){
				ComponentName componentInfo = taskInfo.get(i).topActivity;
	
				String topPackage = componentInfo.getPackageName();
				String topClassName = componentInfo.getClassName();
				
				if(topPackage != null && topClassName != null){
					// A task topped by this activity is skipped, so it never relaunches itself in
					// a loop.
					if(topPackage.equals(LKAppManager.getPackageName()) && 
							topClassName.equals(LKHomeActivity.class.getName())){
						// That can be loopback
						continue;
					}
					
					// The prefix test also matches subclasses whose names begin with the lock
					// screen's class name, such as LKLockScreenActivityTransparent.
					// Reorder-to-front brings the existing instance forward instead of building a
					// new one.
					if(!LKLockScreenActivity.UNLOCKED && topPackage.equals(LKAppManager.getPackageName()) &&
							topClassName.startsWith(LKLockScreenActivity.class.getName())){
						Intent intent = new Intent();
						intent.setClassName(topPackage, topClassName);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						
						overridePendingTransition(0, 0);
						startActivity(intent);
						finish();
						
						return;
					}
				}
			}
		}catch(Exception e){}

		// Reached when no locked lock screen was found or reading the tasks threw.
		String packageName = HNKPreferences.getPreferences().getString("HOME_PACKAGE_NAME", null);

		// Quick check
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeIntent.setPackage(packageName);
		// The null test must come first: setPackage(null) leaves the intent open to every home
		// app, so it would resolve even with nothing saved.
		if(packageName != null && HNKUtils.isAvailableIntent(this, homeIntent)){
			startActivity(homeIntent);
			finish();
		}else{
			HNKPreferences pref;
			try{
				// List test
				Intent _homeIntent = new Intent(Intent.ACTION_MAIN);
				_homeIntent.addCategory(Intent.CATEGORY_HOME);
				// The result includes this app's own home activity.
				List<ResolveInfo> resList = getPackageManager().queryIntentActivities(_homeIntent, 0);
				// With at most two home apps (this one plus one other), the other is saved without
				// asking, then started.
				if(resList.size() <= 2){
					// Example: with [this app, launcher X], this app is skipped and X is saved and
					// started. With this app alone, nothing is saved and the code falls through to
					// the chooser.
					for(int i=0; i<resList.size(); i++){
						ResolveInfo info = resList.get(i);
						if(info.activityInfo.packageName.equals(LKAppManager.getPackageName())){
							continue;
						}

						// Only one is registered
						pref = HNKPreferences.getPreferences();			
						pref.putString("HOME_PACKAGE_NAME", info.activityInfo.packageName);
						pref.putString("HOME_APP_NAME", info.loadLabel(LKAppManager.getPackageManager()).toString());

						// The same intent is reused, now narrowed to the chosen package.
						startActivity(homeIntent.setPackage(info.activityInfo.packageName));
						finish();
						return;
					}
				}else if(packageName == null){
					// Try pick up Home Activity
					ResolveInfo defaultLauncher = null;
					// Used only when more than two home apps exist and none is saved. The first
					// home app owning the base activity of a recent task (up to twenty) is taken.
					ActivityManager m = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> list = m.getRunningTasks(20);
					for(int i=0; i<list.size(); i++){
						for(int j=0; j<resList.size(); j++){
							if(list.get(i).baseActivity.getPackageName().equals(resList.get(j).activityInfo.packageName) &&
									!resList.get(j).activityInfo.packageName.equals(LKAppManager.getPackageName())){
								defaultLauncher = resList.get(j);
								break;
							}
						}
						// The inner break leaves only the inner loop, so this second check ends
						// the outer loop.
						if(defaultLauncher != null) break;
					}
					if(defaultLauncher != null){
						// Found it
						pref = HNKPreferences.getPreferences();			
						pref.putString("HOME_PACKAGE_NAME", defaultLauncher.activityInfo.packageName);
						pref.putString("HOME_APP_NAME", defaultLauncher.loadLabel(LKAppManager.getPackageManager()).toString());

						startActivity(homeIntent.setPackage(defaultLauncher.activityInfo.packageName));
						finish();
						return;
					}
				}

				// No home is set: let the user choose one
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				// Also reached when a saved home no longer resolves and more than two exist. This
				// app is excluded so the user cannot pick it.
				String[] excluded = new String[]{LKAppManager.getPackageName()};
				HNKAppSelectionDialog dlg = new HNKAppSelectionDialog(this, intent, excluded, false, new HNKAppSelectionDialog.OnAppSelectedListener() {
					@Override
					public void onAppSelected(ResolveInfo info) {
						if(info != null){
							HNKPreferences pref;
							pref = HNKPreferences.getPreferences();			
							pref.putString("HOME_PACKAGE_NAME", info.activityInfo.packageName);
							pref.putString("HOME_APP_NAME", info.loadLabel(LKAppManager.getPackageManager()).toString());
							
							startActivity(homeIntent.setPackage(info.activityInfo.packageName));
							finish();
						}
					}
				});
				dlg.setTitle(R.string.lk_general_select_default_home);
				// Cancelling finishes without saving anything, so the next resume asks again.
				dlg.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener(){
					@Override
					public void onClick(Dialog dialog, int which) {
						finish();
					}
				});
				dlg.show();
				// Kept so the next onResume can dismiss it.
				mHomeDialog = dlg;
			}catch(Exception e){finish();}
		}
	}
}
