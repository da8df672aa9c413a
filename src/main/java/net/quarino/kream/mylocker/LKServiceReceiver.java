package net.quarino.kream.mylocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts LKService again: after boot, and on the restart alarm that LKService sets when it is
 * destroyed.
 */
public class LKServiceReceiver extends BroadcastReceiver {

	public static final String ACTION_RESTART_SERVICE = "ACTION.Restart.PersistentService";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_RESTART_SERVICE.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			LKAppManager.startLockerService();
		}
	}
}
