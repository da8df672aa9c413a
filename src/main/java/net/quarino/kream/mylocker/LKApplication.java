/*
 * Initialises the app manager and its locker state when the process starts, and tears both down on
 * terminate.
 */
package net.quarino.kream.mylocker;

import android.app.Application;

public class LKApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LKAppManager.initialize(this);
		LKAppManager.lockerInitialize();
	}
	
	@Override
	public void onTerminate() {
		LKAppManager.terminate();
		LKAppManager.lockerTerminate();
		super.onTerminate();
	}
}
