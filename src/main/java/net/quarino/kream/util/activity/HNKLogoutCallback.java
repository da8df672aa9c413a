/*
 * Progress-task callback that logs out through HNKAccountManager inside the task, then switches
 * the given HNKLoginActivity to login mode on its UI thread, returning 0.
 */
package net.quarino.kream.util.activity;

import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.manager.HNKAccountManager;

class HNKLogoutCallback implements HNKProgressDialogTask.ProgressCallback{
	final HNKLoginActivity activity;
	HNKLogoutCallback(HNKLoginActivity activity){
		this.activity = activity;
	}
	@Override
	public int run(HNKProgressDialogTask pd) {
		HNKAccountManager.logout(true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setLoginMode();
			}
		});
		return 0;
	}
}
