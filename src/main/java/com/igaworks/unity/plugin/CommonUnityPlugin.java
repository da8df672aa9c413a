/*
 * Static entry points that Unity calls. Each one posts a numbered inner Runnable to the current
 * Unity activity's UI thread, so the work runs there whatever thread the caller is on. isLogging
 * is shared state, read by the reward listener.
 */
package com.igaworks.unity.plugin;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class CommonUnityPlugin extends UnityPlayerActivity {

	/**
	 * Static and unsynchronized; the reward listener reads it to decide whether to write detailed
	 * logs.
	 */
	public static boolean isLogging = false;
	
	public static void startLogging(){
		UnityPlayer.currentActivity.runOnUiThread(new CommonUnityPlugin$1());
	}
	
	public static void startApplication() {
		
		UnityPlayer.currentActivity.runOnUiThread(new CommonUnityPlugin$2());
	}

	public static void startSession() {
		
		UnityPlayer.currentActivity.runOnUiThread(new CommonUnityPlugin$3());
	}
	
	public static void endSession() {
		
		UnityPlayer.currentActivity.runOnUiThread(new CommonUnityPlugin$4());
	}
	
	public static void setUserId(String userId) {
		
		// userId is captured by the Runnable and used later on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new CommonUnityPlugin$5(userId));
	}
	
	public static void setIgawRewardServerReceiver(){
		
		UnityPlayer.currentActivity.runOnUiThread(new CommonUnityPlugin$6());
	}
	
}
