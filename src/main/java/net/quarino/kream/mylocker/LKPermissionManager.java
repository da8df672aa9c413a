/*
 * Checks and requests four permissions for the app: external storage write, SMS read, call log
 * read and drawing over other apps. The three runtime permissions share one pattern. A check
 * method compares checkSelfPermission on the app context with PERMISSION_GRANTED. A request method
 * asks the system directly, or first shows an HNKDialog whose OK button makes the request when
 * Android says a rationale should be shown. Results of those requests arrive in the calling
 * activity's onRequestPermissionsResult under the caller's requestCode, while the overlay request
 * returns through onActivityResult instead.
 */
package net.quarino.kream.mylocker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.dialog.HNKDialog;

public class LKPermissionManager {


    /**
     * 저장소 사용 권한이 있는지 확인
     */
    public static boolean checkStoragePermission(){
        // Uses the application context from LKAppManager, so it can be called without an activity;
        // it is true only for a granted state.
        int permissionState = ActivityCompat.checkSelfPermission(LKAppManager.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 저장소 접근 권한을 요청해요, 필요하면 사용자에게 이유를 설명하는 대화상자를 먼저 보여줍니다.
     */
    public static void requestStoragePermission(final Activity activity, final int requestCode){

        // 사유 설명이 필요하다면
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            // 사유 설명 대화상자 보여주고...
            HNKDialog hd = new HNKDialog(activity);
            hd.setTitle(R.string.tm_permission_storage);
            hd.setMessage(R.string.tm_permission_storage_reason);
            hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
                @Override
                public void onClick(Dialog dialog, int which) {
                    // activity and requestCode are final so the click listener can still use them
                    // after requestStoragePermission has returned; the result comes back under
                    // this requestCode.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode
                    );
                }
            });
            // Cancel has no listener, so the dialog just closes, no request is made and no result
            // callback fires.
            hd.setNegativeButton(R.string.hnk_cancel, null);
            hd.show();

        }else{

            // 위험 권한 요청
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );

        }

    }


    /**
     * 문자 읽기 권한이 있는지 확인
     */
    public static boolean checkSmsPermission(){
        // Same check as checkStoragePermission, for READ_SMS.
        int permissionState = ActivityCompat.checkSelfPermission(LKAppManager.getContext(), Manifest.permission.READ_SMS);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 문자 읽기 권한 요청, 필요하면 사용자에게 사유를 설명하는 대화상자도 보여줍니다.
     */
    public static void requestSmsPermission(final Activity activity, final int requestCode){

        // 사유 설명이 필요하다면
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_SMS)){
            // 사유 설명 대화상자 보여주고...
            HNKDialog hd = new HNKDialog(activity);
            hd.setTitle(R.string.tm_permission_sms);
            hd.setMessage(R.string.tm_permission_sms_reason);
            hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
                @Override
                public void onClick(Dialog dialog, int which) {
                    // Mirrors requestStoragePermission for READ_SMS with its own title and reason
                    // strings; the rationale path is taken only after an earlier denial without
                    // "don't ask again".
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_SMS},
                            requestCode
                    );
                }
            });
            hd.setNegativeButton(R.string.hnk_cancel, null);
            hd.show();

        }else{

            // 위험 권한 요청
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_SMS},
                    requestCode
            );

        }

    }


    /**
     * 전화기록 조회 권한이 있는지 확인
     */
    public static boolean checkCallPermission(){
        // Same check as checkStoragePermission, for READ_CALL_LOG.
        int permissionState = ActivityCompat.checkSelfPermission(LKAppManager.getContext(), Manifest.permission.READ_CALL_LOG);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 전화기록 조회 권한 요청, 필요하면 사용자에게 사유를 설명하는 대화상자도 보여줍니다.
     */
    public static void requestCallPermission(final Activity activity, final int requestCode){

        // 사유 설명이 필요하다면
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CALL_LOG)){
            // 사유 설명 대화상자 보여주고...
            HNKDialog hd = new HNKDialog(activity);
            hd.setTitle(R.string.tm_permission_call);
            hd.setMessage(R.string.tm_permission_call_reason);
            hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
                @Override
                public void onClick(Dialog dialog, int which) {
                    // Mirrors requestStoragePermission for READ_CALL_LOG with its own title and
                    // reason strings.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_CALL_LOG},
                            requestCode
                    );
                }
            });
            hd.setNegativeButton(R.string.hnk_cancel, null);
            hd.show();

        }else{

            // 위험 권한 요청
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    requestCode
            );

        }

    }


    /**
     * Below Android M overlay access is granted at install time, so this returns true without
     * asking the system; from M on, Settings.canDrawOverlays decides.
     */
    public static boolean checkOverlayWindowPermission(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        return Settings.canDrawOverlays(LKAppManager.getContext());
    }

    /**
     * Overlay access has no system prompt, so the reason dialog is shown every time, and OK opens
     * the system overlay settings screen. That screen reports no grant result, so the caller must
     * recheck checkOverlayWindowPermission in onActivityResult for requestCode. Cancel only closes
     * the dialog.
     */
    public static void requestOverlayWindowPermission(final Activity activity, final int requestCode){
        // 사유 설명 대화상자 보여주고...
        HNKDialog hd = new HNKDialog(activity);
        hd.setTitle(R.string.tm_permission_overlay);
        hd.setMessage(R.string.tm_permission_overlay_reason);
        hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                activity.startActivityForResult(i, requestCode);
            }
        });
        hd.setNegativeButton(R.string.hnk_cancel, null);
        hd.show();
    }

}
