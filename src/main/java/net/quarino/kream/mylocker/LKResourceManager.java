/*
 * Holds process-wide static resources for the locker: a cache of typefaces loaded from the app
 * font folder, a map from app filter keys to installed launcher activities, and the single
 * MediaPlayer used for unlock sounds. The unlock sound setting is an index into two parallel
 * tables of bundled raw resources and their display names. The name table has one extra last entry
 * meaning a user-chosen file. setUnlockSound stores the index and path, and playUnlockSound reads
 * them back. FontDownloader fetches a zipped font into the same folder that getFontTypeface reads,
 * and destory tears the static state down.
 */
package net.quarino.kream.mylocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.dialog.HNKDownloadProgressDialog;
import net.quarino.kream.util.dialog.HNKFileBrowseDialog;

public class LKResourceManager {

    // various typeface map
    private static HashMap<String, Typeface> mTypefaceMap = new HashMap<String, Typeface>();

    // launcher activity ("package#activity") by app filter key
    private static HashMap<String, String> mPackageActivityMap = new HashMap<String, String>();

    // unlock sound playing mediaplayer
    private static MediaPlayer mMediaPlayer;

    /**
     * Indexed by the stored UNLOCK_SOUND value. Index 0 means no sound, so its entry is 0 rather
     * than a resource, and 1 to 7 are bundled sounds. The array is one shorter than
     * mUnlockSoundNameArray, whose extra last index 8 is the custom file.
     */
    private static final int[] mUnlockSoundResArray = {
            0,
            R.raw.unlock01,
            R.raw.unlock02,
            R.raw.unlock03,
            R.raw.unlock04,
            R.raw.unlock05,
            R.raw.unlock06,
            R.raw.unlock07
    };

    /**
     * Display names in the same index order. Its length is 9, so index 8 (length - 1) is the
     * custom sound in both setUnlockSound and playUnlockSound.
     */
    private static final int[] mUnlockSoundNameArray = {
            R.string.lk_unlock_sound_none,
            R.string.lk_unlock_sound_01,
            R.string.lk_unlock_sound_02,
            R.string.lk_unlock_sound_03,
            R.string.lk_unlock_sound_04,
            R.string.lk_unlock_sound_05,
            R.string.lk_unlock_sound_06,
            R.string.lk_unlock_sound_07,
            R.string.lk_unlock_sound_custom
    };


    // check font file exist
    public static boolean isFontFileExist(String fontFileName) {
        // Null, the literal text "null" and the empty string all count as no font and give false
        // without touching the file system.
        boolean exists = false;

        // if not null string
        if (fontFileName != null && !fontFileName.equals("null") && !fontFileName.equals("")) {
            // check exist
            File fontfile = new File(LKAppManager.APP_FONT_DATA_PATH + "/" + fontFileName);
            exists = fontfile.exists();
        }

        return exists;
    }

    // get the typeface to be displayed
    public static Typeface getFontTypeface(String fontFileName) {
        // Returns the cached typeface, or loads it from APP_FONT_DATA_PATH and caches it on
        // success. A missing or unreadable file returns null and is not cached, so the load is
        // tried again on the next call.
        Typeface tf = null;
        if (fontFileName != null && !fontFileName.equals("null") && !fontFileName.equals("")) {
            // check map
            tf = mTypefaceMap.get(fontFileName);
            if (tf == null) {
                // check real file exist
                File fontfile = null;
                if (fontFileName == null || fontFileName.equals("")) {
                    fontfile = null;
                } else {
                    fontfile = new File(LKAppManager.APP_FONT_DATA_PATH + "/" + fontFileName);
                }

                if (fontfile != null && fontfile.exists()) {
                    try {
                        tf = Typeface.createFromFile(fontfile);
                        if (tf != null) {
                            mTypefaceMap.put(fontFileName, tf);
                            return tf;
                        }
                    } catch (Exception e) {
                    }
                }
                tf = null;
            }
        }
        return tf;
    }

    // build the key -> launcher activity map from the default app filters
    public static void buildPackageActivityMap() {
        mPackageActivityMap.clear();
        String[] defaultAppFilters = LKAppManager.getContext().getResources().getStringArray(R.array.default_appfilters);

        // Each entry is "package#activity#key", and entries with any other part count are skipped.
        // For a key, the first entry whose launcher intent resolves on this device wins. An
        // unresolvable earlier entry does not block a later one, but once a key is stored, later
        // entries for it are not checked.
        for (int i = 0; i < defaultAppFilters.length; i++) {
            String[] appInfo = defaultAppFilters[i].split("#");
            if (appInfo != null && appInfo.length == 3) {
                if (!mPackageActivityMap.containsKey(appInfo[2])) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName(appInfo[0], appInfo[1]);

                    // intent validation
                    if (HNKUtils.isAvailableIntent(LKAppManager.getContext(), intent)) {
                        // Example: "com.a#com.a.Main#camera" stores key "camera" with value
                        // "com.a#com.a.Main", the package and activity joined again by "#".
                        mPackageActivityMap.put(appInfo[2], appInfo[0] + "#" + appInfo[1]);
                    }
                }
            }
        }
    }

    // get package activity name by package key
    public static String getPackageActivityName(String key) {
        // The map is built lazily on the first lookup. If no entry resolves, it stays empty and
        // every lookup rebuilds it; an unknown key returns null.
        if (mPackageActivityMap.isEmpty()) {
            buildPackageActivityMap();
        }
        return mPackageActivityMap.get(key);
    }

    /**
     * Releases the player and sets both maps to null. They are never recreated, so the font and
     * package methods cannot be used after this call in the same process.
     */
    public static void destory() {
        mPackageActivityMap.clear();
        mPackageActivityMap = null;

        mTypefaceMap.clear();
        mTypefaceMap = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // 잠금 해제음을 재생하기 위한 메소드
    // 사용자가 지정한 볼륨대로 재생해야 한다.
    public static void playUnlockSound() {
        AudioManager am = (AudioManager) LKAppManager.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        // The sound plays only in normal ringer mode, so silent and vibrate skip it, and only when
        // the stored index is above 0.
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

            // 설정된 볼륨값을 알아옴
            float volume = getUnlockSoundVolume();

            if (LKResourceManager.getUnlockSound() > 0) {
                // stop mediaplayer
                if (mMediaPlayer != null) {
                    try {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                        }
                        mMediaPlayer.release();
                    } catch (Exception e) {
                    }
                    mMediaPlayer = null;
                }

                // Indices 1 to 7 play a bundled resource. Index 8 is past the resource table and
                // equals the last name index, so it takes the custom branch. MediaPlayer.create
                // returns null when the source cannot be prepared, hence the null check.
                if (LKResourceManager.getUnlockSound() < LKResourceManager
                        .getUnlockSoundResArray().length)
                {
                    mMediaPlayer = MediaPlayer
                            .create(
                                    LKAppManager.getContext(),
                                    LKResourceManager.getUnlockSoundResArray()[LKResourceManager
                                            .getUnlockSound()]);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setVolume(volume, volume);
                        mMediaPlayer.start();
                    }
                } else if (LKResourceManager.getUnlockSound() == LKResourceManager.getUnlockSoundNameArray().length - 1) {
                    // use custom music
                    String customPath = HNKPreferences.getPreferences().getString("UNLOCK_SOUND_CUSTOM_PATH", null);
                    // If no custom file was picked or the file no longer exists, nothing plays.
                    if (customPath != null && new File(customPath).exists()) {
                        mMediaPlayer = MediaPlayer.create(LKAppManager.getContext(), Uri.fromFile(new File(customPath)));

                        if (mMediaPlayer != null) {
                            mMediaPlayer.setVolume(volume, volume);
                            mMediaPlayer.start();

                            // set stop timer on 2.5 second
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                                            mMediaPlayer.stop();
                                            mMediaPlayer.release();
                                            mMediaPlayer = null;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 2500);
                        }
                    }
                }
            }
        }
    }

    public static float getUnlockSoundVolume() {
        // Stored unlock volume, defaulting to 0.5 when it was never set.
        return HNKPreferences.getPreferences().getFloat("UNLOCK_SOUND_VOLUME", 0.5f);
    }

    public static void setUnlockSoundVolume(float volume) {
        HNKPreferences pref = HNKPreferences.getPreferences();
        pref.putFloat("UNLOCK_SOUND_VOLUME", volume);
    }

    // 잠금 해제음 지정
    public static void setUnlockSound(Activity activity, int unlockSoundIndex){
        // A null activity returns before the index is saved, since the custom branch needs an
        // activity for its dialog.
        if(activity == null){
            return;
        }

        HNKPreferences pref = HNKPreferences.getPreferences();
        // The index is saved before any dialog. Choosing custom therefore takes effect at once,
        // and with the path cleared below, playUnlockSound plays nothing until a file is selected.
        pref.putInt("UNLOCK_SOUND", unlockSoundIndex);

        // last entry is the custom sound
        if (unlockSoundIndex == mUnlockSoundNameArray.length - 1) {
            // unset custom sound
            pref.putString("UNLOCK_SOUND_CUSTOM_PATH", null);

            // pop-up custom sound
            HNKFileBrowseDialog fbd = new HNKFileBrowseDialog(activity, Environment.getExternalStorageDirectory().getPath());
            // The browser starts at the external storage root and lists only files with the given
            // extensions.
            fbd.setTitle("Select File");
            fbd.setFileFilterString(new String[]{"mp3","wav","mp4","3ga","ogg"});
            fbd.setOnPathSelectedCallback(new HNKFileBrowseDialog.OnPathSelectedCallback() {
                @Override
                public void onPathSelected(String path) {
                    // stop music
                    try{
                        // Selecting a file ends any preview and saves its path; closing the dialog
                        // without a choice leaves the path null.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    }catch(Exception e){}

                    HNKPreferences pref = HNKPreferences.getPreferences();
                    pref.putString("UNLOCK_SOUND_CUSTOM_PATH", path);
                }
            });
            fbd.setOnFileHighlightedCallback(new HNKFileBrowseDialog.OnPathSelectedCallback() {
                @Override
                public void onPathSelected(String path) {
                    // Highlighting previews a file: the old player is released, and the new one
                    // plays at MediaPlayer's default volume rather than the stored unlock volume,
                    // with no 2.5 second cut.
                    if(path != null){
                        File f = new File(path);
                        if (f.exists() && f.isFile()) {
                            try {
                                // stop music
                                if (mMediaPlayer != null) {
                                    if (mMediaPlayer.isPlaying()) {
                                        mMediaPlayer.stop();
                                    }
                                    mMediaPlayer.release();
                                }
                            } catch (Exception e) {
                            }
                            mMediaPlayer = null;

                            // create mediaplayer
                            mMediaPlayer = MediaPlayer.create(LKAppManager.getContext(), Uri.fromFile(f));
                            if (mMediaPlayer != null) {
                                mMediaPlayer.start();
                            }
                        }
                    }
                }
            });
            fbd.show();
        }
    }

    // 설정된 잠금화면 해제음을 알려줌
    public static int getUnlockSound() {
        // Defaults to 1, the first bundled sound, when nothing is stored.
        return HNKPreferences.getPreferences().getInt("UNLOCK_SOUND", 1);
    }

    // 잠금화면 해제음의 resource id 값을 알려줌
    public static final int[] getUnlockSoundResArray() {
        // Returns the internal array itself, so writing into it changes the table for every
        // caller.
        return mUnlockSoundResArray;
    }

    // 잠금화면 해제음의 name(지역화 부분) 값을 알려줌
    public static final int[] getUnlockSoundNameArray() {
        return mUnlockSoundNameArray;
    }

    // font downloader class
    public static class FontDownloader {
        // font info
        LKServerIOUtils.FontInfo mFontInfo;
        /**
         * Created anew for each download in startDownload.
         */
        HNKDownloadProgressDialog mDialog;

        /**
         * Run after every finished download, even when extraction failed; null means no callback.
         */
        Runnable mOnDownloadFinished;

        public FontDownloader(LKServerIOUtils.FontInfo fontinfo) {
            mFontInfo = fontinfo;
        }

        public void startDownload() {
            // The download target is a zip in the temp folder named from a random number from 0 to
            // 9999 plus the current time, so repeated downloads get separate files. A current
            // activity must exist to host the progress dialog.
            mDialog = new HNKDownloadProgressDialog(HNKActivity.getCurrentActivity(), mFontInfo.mFontDownloadPath,
                    LKAppManager.APP_EXTERNAL_TEMP_PATH + "/font_" + (int) (Math.random() * 10000) + "_"
                            + System.currentTimeMillis() + ".zip");
            mDialog.setOnDownloadFinishListener(new HNKDownloadProgressDialog.OnDownloadFinish() {

                @Override
                public void onDownloadFinish(String filepath) {
                    // The zip is unpacked into a fresh temp directory, and whichever entry
                    // listFiles returns first is copied into the font folder under its own name,
                    // so the archive is expected to hold a single font file. Any failure,
                    // including an empty archive, is printed and skipped.
                    File sourceFile = new File(filepath);
                    File targetFile = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "font_ext" + System.currentTimeMillis());
                    targetFile.mkdirs();

                    try {
                        // unzip and copy the first extracted file into the font folder
                        HNKUtils.unzip(sourceFile.getPath(), targetFile.getPath() + "/");
                        File tempFile = targetFile.listFiles()[0];
                        File fontFile = new File(LKAppManager.APP_FONT_DATA_PATH, tempFile.getName());
                        HNKUtils.copy(tempFile, fontFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both the zip and the extraction directory are deleted whether or not the
                    // copy worked.
                    sourceFile.delete();
                    HNKUtils.delete(targetFile);

                    if (mOnDownloadFinished != null) {
                        mOnDownloadFinished.run();
                    }
                }
            });
            mDialog.show();
        }

        /**
         * The listener reads this field only when the download ends, so it can be set before or
         * after startDownload as long as the download has not yet finished.
         */
        public void setOnDownloadFinished(Runnable r) {
            mOnDownloadFinished = r;
        }
    }

}
