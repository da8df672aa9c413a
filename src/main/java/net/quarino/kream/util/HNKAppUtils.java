/*
 * Stateless helpers that take the Context or Activity as a parameter: a check for whether a
 * package is installed, and two store-page launchers built as ACTION_VIEW intents.
 */
package net.quarino.kream.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class HNKAppUtils {

	public static boolean checkAppInstalled(Context context, String packageName) {
		
		// Starts as true and flips to false on any exception from the lookup, not only when the
		// package is missing.
		boolean app_installed = true;
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}catch (Exception e) {
			app_installed = false;
		}
		return app_installed;	
	}
	
	public static void openPlayStoreLink(Activity activity, String packageName) {
		
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		marketLaunch.setData(Uri.parse("market://details?id="+packageName)); 
		activity.startActivity(marketLaunch); 
	}
	
	public static void openTStoreLinkWithAppId(Activity activity, String appId) {
		
		// When the store app is installed it gets its custom-scheme URI; otherwise the web short
		// link with the same id is opened.
		if(checkAppInstalled(activity, "com.skt.skaf.A000Z00040")) {
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse("onestore://common/product/"+appId)); 
			activity.startActivity(marketLaunch); 
		} else {
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse("http://onesto.re/"+appId)); 
			activity.startActivity(marketLaunch); 
		}
	}
}
