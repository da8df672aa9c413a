/*
 * Runs as a long-lived service that replaces the system keyguard with this app's own lock screen
 * activity. onCreate builds the running notification, may go foreground, takes a KeyguardLock and
 * registers one receiver, and from then on that receiver drives the work. Screen-off or a lock
 * request schedules the lock screen on the main-thread handler, screen-on cancels it, user-present
 * disables the keyguard again, and the app's own actions toggle the status-bar overlay and the
 * foreground notification. onDestroy removes the receiver and overlay and arms a repeating alarm
 * aimed at LKServiceReceiver, which the next onCreate cancels.
 */
package net.quarino.kream.mylocker;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;

import net.quarino.kream.util.HNKUtils;

public class LKService extends Service {

    /**
     * Created in onCreate; enableKeyguard and disableKeyguard do nothing while it is null.
     */
    private KeyguardManager.KeyguardLock mKeyLock;
    private KeyguardManager mKeyguardManager;
    /**
     * Bound to the main looper; posts and removals of mLockScreenRunnable all go through this one
     * queue, so removeCallbacks can cancel a launch that is still waiting.
     */
    private Handler mLockScreenHandler;
    /**
     * Non-null exactly while the overlay is attached to the window manager; lockStatusBar and
     * unlockStatusBar test it to avoid adding the view twice or removing it when it is absent.
     */
    private View mBlockStatusBarView = null;

    public static final String ACTION_LOCK_STATUSBAR = "net.quarino.kream.mylocker.lock_statusbar";
    public static final String ACTION_UNLOCK_STATUSBAR = "net.quarino.kream.mylocker.unlock_statusbar";
    public static final String ACTION_ENABLE_STATUS_NOTIBAR = "net.quarino.kream.mylocker.enable_locker";
    public static final String ACTION_DISABLE_STATUS_NOTIBAR = "net.quarino.kream.mylocker.disable_locker";
    public static final String ACTION_LOCK_SCREEN = "net.quarino.kream.mylocker.lock_screen";
    // A signature permission: only this app (and the system) may send what the receiver below takes.
    private static final String PERMISSION_LOCKER = "net.quarino.kream.mylocker.permission.LOCKER";

    /**
     * The same id is used by startForeground and by the delayed notify calls, so those later posts
     * replace the foreground notification rather than adding a second one.
     */
    private static int NOTI_ID = 1027;
    private Notification mNotiRunning = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Below API 18 a bare Notification is used, with no title, icon or tap action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mNotiRunning = new Notification();
        } else {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(this.getPackageName());
            // CLEAR_TASK makes a tap on the notification reopen the app in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                int color = ContextCompat.getColor(this, R.color.colorPrimary);
                mNotiRunning = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.tm_general_appname))
                        .setContentText(getString(R.string.lk_general_running))
                        .setSmallIcon(R.drawable.mylocker_noti)
                        .setColor(color)
                        .setContentIntent(pi)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(false)
                        .build();
                // Plain assignment, so it replaces any flags the builder set.
                mNotiRunning.flags = Notification.FLAG_FOREGROUND_SERVICE;
                // Priority is written through reflection as PRIORITY_MIN, the lowest notification
                // priority.
                Field field = mNotiRunning.getClass().getField("priority");
                field.setInt(mNotiRunning, Notification.PRIORITY_MIN);
            } catch (Exception e) {
            }
        }

        // Both settings must be on for the service to go foreground; otherwise it runs as a plain
        // started service.
        if (LKAppManager.isLockerEnabled() && LKAppManager.isStatusOnNotibarEnabled()) {
            startForeground(NOTI_ID, mNotiRunning);
            // On API 18 to 22 only, an empty notification is posted under NOTI_ID 500 ms later,
            // replacing the content of the running notification.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.notify(NOTI_ID, new NotificationCompat.Builder(LKService.this).build());
                    }
                }, 500);
            }
        }

        mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        mKeyLock = mKeyguardManager.newKeyguardLock("MyLockerKeyLock");
        mLockScreenHandler = new Handler(getMainLooper());

        // Cancels a restart alarm left armed by an earlier onDestroy, so the restarted service is
        // not pinged every 3 seconds.
        unregisterRestartAlarm();
        super.onCreate();
        enableService();
    }

    @Override
    public void onDestroy() {
        // Also re-enables the keyguard, so the system lock returns once this service no longer
        // manages it.
        disableService();

        unlockStatusBar();

        // Arms the alarm only after the receiver and overlay are gone.
        registerRestartAlarm();

        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Each start command re-enables and then disables the keyguard; force is false here, so
        // the disable step is skipped while the device is in restricted input mode.
        if (LKAppManager.isLockerEnabled()) {
            enableKeyguard();
            disableKeyguard(false);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /******************************************************
     * Lock Screen Service
     *******************************************************/
    private Runnable mLockScreenRunnable = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // REORDER_TO_FRONT brings a running lock screen activity forward instead of stacking a
            // new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (!LKAppManager.isTransparentBgEnabled()) {
                i.setClass(LKService.this, LKLockScreenActivity.class);
            } else {
                i.setClass(LKService.this, LKLockScreenActivityTransparent.class);
            }
            startActivity(i);
        }
    };

    private BroadcastReceiver mLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(ACTION_LOCK_SCREEN)) {
                // Clears any queued launch first, so repeated screen-off or lock requests leave at
                // most one pending.
                mLockScreenHandler.removeCallbacks(mLockScreenRunnable);
                if (!LKAppManager.isLockerEnabled())
                    return;

                // No lock screen is shown unless the applied locker file exists on disk.
                File f = new File(LKAppManager.APP_APPLIED_LOCKER_PATH);
                if (f.exists()) {
                    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                    // During a ringing or active call the lock screen is not scheduled.
                    if (manager != null && manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        return;
                    }
                    long delayTime = LKAppManager.getLockDelayTime();

                    // For example, with a delay of 3000 ms a screen-off posts the launch 3 s
                    // later, unless a screen-on arrives first; ACTION_LOCK_SCREEN and a delay of
                    // zero or less launch at once.
                    if (delayTime <= 0 || intent.getAction().equals(ACTION_LOCK_SCREEN)) {
                        mLockScreenHandler.postAtFrontOfQueue(mLockScreenRunnable);
                    } else {
                        mLockScreenHandler.postDelayed(mLockScreenRunnable, delayTime);
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // A screen-on before the delay elapses removes the pending launch, so the lock
                // screen never appears.
                mLockScreenHandler.removeCallbacks(mLockScreenRunnable);
            } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (LKAppManager.isLockerEnabled()) {
                    enableKeyguard();
                    // Forced, because the user has just unlocked and restricted input mode may
                    // still be reported.
                    disableKeyguard(true);
                }
            } else if (intent.getAction().equals(ACTION_LOCK_STATUSBAR)) {
                lockStatusBar();
            } else if (intent.getAction().equals(ACTION_UNLOCK_STATUSBAR)) {
                unlockStatusBar();
            } else if (intent.getAction().equals(ACTION_ENABLE_STATUS_NOTIBAR)) {
                // Goes foreground again only if the notibar setting is on, but the keyguard is
                // reset either way.
                if (LKAppManager.isStatusOnNotibarEnabled()) {
                    startForeground(NOTI_ID, mNotiRunning);
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                nm.notify(NOTI_ID, new NotificationCompat.Builder(LKService.this).build());
                            }
                        }, 500);
                    }
                }
                enableKeyguard();
                disableKeyguard(true);
            } else if (intent.getAction().equals(ACTION_DISABLE_STATUS_NOTIBAR)) {
                // Drops foreground state and its notification, then only re-enables the keyguard
                // without disabling it again.
                stopForeground(true);
                enableKeyguard();
            }
        }
    };

	private void enableService() {
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(ACTION_LOCK_SCREEN);
        screenFilter.addAction(ACTION_LOCK_STATUSBAR);
        screenFilter.addAction(ACTION_UNLOCK_STATUSBAR);
        screenFilter.addAction(ACTION_ENABLE_STATUS_NOTIBAR);
        screenFilter.addAction(ACTION_DISABLE_STATUS_NOTIBAR);

        // The priority only affects ordering among receivers of ordered broadcasts.
        screenFilter.setPriority(10);
        // Senders must hold PERMISSION_LOCKER for this receiver to get their broadcasts.
        registerReceiver(mLockScreenReceiver, screenFilter, PERMISSION_LOCKER, null);
    }

    private void disableService() {
        enableKeyguard();
        if (mLockScreenReceiver != null)
            unregisterReceiver(mLockScreenReceiver);
    }

    private void registerRestartAlarm() {
        Intent intent = new Intent(this, LKServiceReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        // The component, action and request code 0 match unregisterRestartAlarm, so its
        // PendingIntent is equal to this one and cancel removes this alarm.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        long firstTime = (SystemClock.elapsedRealtime() + 1000);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Fires 1 s after destruction and then every 3 s, waking the device if it is asleep, until
        // onCreate cancels it.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, (3 * 1000), sender);
    }

    private void unregisterRestartAlarm() {
        Intent intent = new Intent(this, LKServiceReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /******************************************************
     * Status Bar Lockers
     *******************************************************/
    private void lockStatusBar() {
        // At most one overlay is attached at a time.
        if (mBlockStatusBarView != null) {
            return;
        }
        // Without overlay-window permission the call returns and the status bar stays usable.
        if (!LKPermissionManager.checkOverlayWindowPermission()) {
            return;
        }
        mBlockStatusBarView = new View(this);

        final int statusBarHeight = HNKUtils.getStatusBarHeight(this);

        // A full-width system-level window as tall as the status bar; FLAG_NOT_TOUCH_MODAL lets
        // touches outside the strip reach the windows below.
        WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, statusBarHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        param.gravity = Gravity.TOP;
        // Half-transparent, so the status bar shows through the blocking strip.
        param.alpha = (float) 0.5;

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        wm.addView(mBlockStatusBarView, param);
        mBlockStatusBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HNKUtils.LOG("Status bar locked!!!");
                // Returning true consumes every touch inside the strip, so it never reaches the
                // status bar.
                return true;
            }
        });
    }

    private void unlockStatusBar() {
        if (mBlockStatusBarView != null) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.removeView(mBlockStatusBarView);
            // Cleared so a later lockStatusBar can attach a fresh view.
            mBlockStatusBarView = null;
        }
    }


    /******************************************************
     * Lock Screen Lockers
     *******************************************************/

    /**
     * 키가드를 다시 활성화합니다.
     */
    public final void enableKeyguard() {
        if (mKeyLock != null)
            mKeyLock.reenableKeyguard();
    }

    /**
     * 키가드를 해제합니다.
     */
    public final void disableKeyguard(boolean force) {
        if (mKeyLock != null) {
            TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            int simState = manager.getSimState();
            // Sits before the force check, so even a forced disable leaves the keyguard up while
            // the SIM asks for its PIN.
            if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) // Keep the keyguard while the SIM card asks for its PIN
                return;

            // Unless forced, the keyguard is only disabled when the device is not in restricted
            // input mode.
            if (force || !mKeyguardManager.inKeyguardRestrictedInputMode()) {
                mKeyLock.disableKeyguard();
            }
        }
    }

}
