/*
 * Polls a notice server every three minutes while the service runs and turns its one-line reply
 * into at most two system notifications. onStart removes and reposts mServerCheckRunnable. That
 * runnable does the network read on a new thread, then schedules itself again on
 * mServerCheckHandler, and onDestroy removes it to end the chain. Each parsed message goes through
 * showNotification, which picks the target activity by type and posts under an id equal to that
 * type, so each poll replaces the previous notice of the same kind.
 */
package net.quarino.kream.mylocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import net.quarino.kream.mylocker.ui.LKSplashActivity;
import net.quarino.kream.themehub.lib.ui.ThemeHubActivity;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class LKNotificationManager extends Service {

    /**
     * Delay between polls in milliseconds: 1000 * 60 * 3 = 180000, three minutes.
     */
    final static long REFRESH_TIME = 1000 * 60 * 3;

    /**
     * Used both as the NotiMessage type and as the notification id passed to notify, so there is a
     * single slot for reply notices and one for general notices.
     */
    final static int NOTI_ID_REPLY = 0;
    final static int NOTI_ID_NOTI = 1;

    final static int NOTI_ID_APP = 8210;

    /**
     * Created while the service is constructed, so posted runnables run on that thread's looper;
     * only scheduling happens there, and the server call runs on a separate thread.
     */
    Handler mServerCheckHandler = new Handler();
    /**
     * Each run starts one worker thread and reposts itself after REFRESH_TIME whether or not the
     * request succeeds, so polling continues until the callbacks are removed.
     */
    Runnable mServerCheckRunnable = new Runnable() {

        @Override
        public void run() {
            // server call
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // When notices are turned off only the request is skipped, and polling
                        // still reschedules; a missing preference counts as enabled.
                        boolean notiEnabled = HNKPreferences.getPreferences().getBoolean("NOTI_ENABLED", true);
                        if (notiEnabled) {
                            // 현재 설정된 언어값을 알아온다.
                            String langString = "en";
                            // Matches by substring of the default locale's language: "ko" and "ja"
                            // are passed through, and every other language is sent as "en".
                            String lang = Locale.getDefault().getLanguage();
                            if (lang.contains("ko")) {
                                langString = "ko";
                            } else if (lang.contains("ja")) {
                                langString = "ja";
                            } else {
                                langString = "en";
                            }

                            // Email and version are URL-encoded as UTF-8, while the user id and
                            // the other values are appended as they are; lowerapi=1 is added only
                            // when HNKTransformerWrapper.isHigherAPI() is false.
                            String command = LKServerIOUtils.getServerConfig().NOTI_MANAGER_SERVER_PATH + "?key=notichecker" + "&user=" + LKAppManager.USER_ID + "&email="
                                    + URLEncoder.encode(LKAppManager.USER_EMAIL, "utf-8") + "&version=" + URLEncoder.encode(LKAppManager.getVersionName(), "utf-8") + "&ispro="
                                    + (LKAppManager.isPro() ? "1" : "0") + "&lang=" + langString + (HNKTransformerWrapper.isHigherAPI() ? "" : "&lowerapi=1");

                            URL url = new URL(command);
                            InputStream is = url.openStream();
                            InputStreamReader isr = new InputStreamReader(is, "utf-8");
                            BufferedReader br = new BufferedReader(isr);

                            // check reply
                            String message;
                            try {
                                // Only the first line of the response is read, and any later lines
                                // are ignored; the reader is closed in finally even if readLine
                                // throws.
                                message = br.readLine();
                            } finally {
                                br.close();
                            }
                            if (message != null) {
                                // Example: "[REPLY]/12/Nice theme##[NOTI]/Sale/Open now" gives a
                                // reply with value "12" and text "Nice theme", and a notice titled
                                // "Sale" with text "Open now". Empty segments, as from a doubled
                                // "##", are skipped.
                                String[] commands = message.split("##");

                                Vector<NotiMessage> noti = new Vector<NotiMessage>();
                                Vector<NotiMessage> repl = new Vector<NotiMessage>();
                                // parse command
                                if (commands != null && commands.length > 0) {
                                    for (int i = 0; i < commands.length; i++) {
                                        if (commands[i] != null && !commands[i].equals("")) {
                                            // A "[REPLY]" or "[NOTI]" segment needs at least three
                                            // "/"-separated parts. With fewer, an index exception
                                            // reaches the outer catch, which logs it and ends this
                                            // poll without showing anything. Unknown tags are
                                            // ignored.
                                            String[] com = commands[i].split("\\/");

                                            if (com[0].equals("[REPLY]")) {
                                                // reply
                                                NotiMessage n = new NotiMessage();
                                                n.bigTitle = getString(R.string.tm_general_appname);
                                                n.value = com[1];
                                                n.smallTitle = com[2];
                                                n.type = NOTI_ID_REPLY;
                                                repl.add(n);
                                            } else if (com[0].equals("[NOTI]")) {
                                                // notification
                                                NotiMessage n = new NotiMessage();
                                                n.bigTitle = com[1];
                                                n.smallTitle = com[2];
                                                n.type = NOTI_ID_NOTI;
                                                noti.add(n);
                                            }
                                        }
                                    }

                                    // Several replies collapse into one summary whose text is the
                                    // count followed by a localized suffix, with "-1" in place of
                                    // a theme index; a single reply shows its own text and value.
                                    if (repl.size() > 1) {
                                        showNotification(NOTI_ID_REPLY,
                                                getString(R.string.tm_general_appname),
                                                repl.size() + getString(R.string.tm_notification_manager_num_reply), "-1");
                                    } else if (repl.size() == 1) {
                                        showNotification(NOTI_ID_REPLY, getString(R.string.tm_general_appname), repl.get(0).smallTitle, repl.get(0).value);
                                    }

                                    // Only the first general notice in a reply is shown, and the
                                    // rest are dropped.
                                    if (noti.size() > 0) {
                                        showNotification(NOTI_ID_NOTI, noti.get(0).bigTitle, noti.get(0).smallTitle, null);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the network read, parsing or encoding is only logged; the
                        // next poll has already been scheduled by the outer runnable.
                        HNKUtils.LOG("Noti : exception " + e.toString());
                    }
                }
            });
            t.start();

            // 반복해야 하므로
            mServerCheckHandler.postDelayed(mServerCheckRunnable, REFRESH_TIME);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        mServerCheckHandler.removeCallbacks(mServerCheckRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Asks the system to recreate the service after it is killed, which restarts polling
        // through onStart.
        return START_STICKY;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        // The default onStartCommand calls onStart, so every start request restarts the runnable.
        // Pending callbacks are removed first so only one polling chain runs.
        super.onStart(intent, startId);

        // register handlers
        mServerCheckHandler.removeCallbacks(mServerCheckRunnable);
        mServerCheckHandler.post(mServerCheckRunnable);
    }

    /**
     * Called from the polling worker thread. type decides both the destination activity and the
     * notification id, and value is only read for replies.
     */
    public void showNotification(int type, String bigTitle, String smallTitle, String value) {
        // Auto-cancel removes the notification when it is tapped; only vibration is taken from the
        // system defaults.
        Notification noti = new NotificationCompat.Builder(LKNotificationManager.this).setContentTitle(bigTitle).setContentText(smallTitle).setSmallIcon(R.drawable.mylocker_noti)
                .setWhen(System.currentTimeMillis()).setNumber(0).setDefaults(Notification.DEFAULT_VIBRATE).setAutoCancel(true).build();

        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent i = null;
        if (type == NOTI_ID_REPLY) {
            // 테마 로드를 해두고...
            LKAppManager.updateThemeHubConfigs(null);

            // Intent for reply
            i = new Intent(getApplicationContext(), ThemeHubActivity.class);
            i.putExtra("NEW_REPLY_THEME_INDEX", value);
        } else if (type == NOTI_ID_NOTI) {
            // Intent for notification
            i = new Intent(getApplicationContext(), LKSplashActivity.class);
        }

        // if valid intent, generate pending intent
        if (i != null) {
            // Both types use request code 0 but target different activities, so they get separate
            // PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an existing reply intent,
            // so a tap opens the latest theme index. A type other than the two ids gets no content
            // intent.
            noti.contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mManager.notify(type, noti);
    }

    public void showReplyNotification() {

    }

    public void killNotification(int notiId) {

    }

    public void killAllNotification() {

    }

    /**
     * One parsed server segment; value holds the theme index and is set only for replies.
     */
    class NotiMessage {
        int type;
        String bigTitle;
        String smallTitle;
        String value;
    }

}
