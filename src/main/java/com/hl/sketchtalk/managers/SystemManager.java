package com.hl.sketchtalk.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.components.FreeSelector;
import com.hl.sketchtalk.components.ImageTransformerV2;
import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.components.NewTextAttacher;
import com.hl.sketchtalk.components.RectSelector;
import com.hl.sketchtalk.components.TopMenu;
import com.hl.sketchtalk.functions.JniUtil;

/**
 * The editor's shared state: the active layer and the floating tools, the mode the starting intent
 * chose (KTM_ for the image property, EDITOR_ for ACTION_EDIT), and the services every part uses:
 * the "sketchtalkprefs" preferences, toasts and the progress dialog, which may be called from any
 * thread.
 */
public class SystemManager {
	public static Layer mActiveLayer;
	public static ImageTransformerV2 mActiveTransformer;
	public static RectSelector mCurrentRectSelector;
	public static NewTextAttacher mActiveTextAttacher;
	public static FreeSelector mCurrentFreeSelector;

	public static boolean KTM_EDITOR_MODE = false;
	public static boolean KTM_SOURCE_NEW_IMAGE_MODE = false;
	public static String KTM_SOURCE_IMG_PATH;
	public static String KTM_TARGET_IMG_PATH;
	public static int KTM_TARGET_IMG_WIDTH = -1;
	public static int KTM_TARGET_IMG_HEIGHT = -1;
	public static boolean EDITOR_MODE = false;
	public static String EDIT_SOURCE_IMG_PATH;

	/**
	 * Open importers; while any is open the tools are locked (lockForImporters).
	 */
	public static int numActiveImporters = 0;

	public static boolean mbPressureRecognition = false;
	public static boolean mbOnlyStylusInput = false;
	/**
	 * Multiplier in the pressure pen size, pressure * 10 * sensitivity / ppi. Loaded from the
	 * "pressuresensitivity" setting.
	 */
	public static float mPressureSensitivity = 40f;

	public static final String PREFS_NAME = "sketchtalkprefs";

	HandwritingActivity mActivity;
	SharedPreferences mPreferences;
	SharedPreferences.Editor mEditor;
	ProgressDialog mProgressDialog;
	JniUtil mJniUtil = new JniUtil();
	int mAuthCode = 0;
	boolean mbCanvasModified = false;
	String mLoadedProjectName = null;

	public SystemManager(HandwritingActivity activity) {
		mActivity = activity;
		mPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mPressureSensitivity = mPreferences.getFloat("pressuresensitivity", 40f);
		mbOnlyStylusInput = mPreferences.getBoolean("onlystylus", false);
	}

	public static void setPressureRecognition(boolean enabled) {
		mbPressureRecognition = enabled;
	}

	/**
	 * 1 is the full version (eyedropper, unlimited undo, six layer copies). Only validation()
	 * sets it.
	 */
	public int getAuthCode() {
		return mAuthCode;
	}

	/**
	 * The full version is granted by a purchase check that is not part of this program, so the
	 * free version's limits stay in force.
	 */
	public void validation() {
		mAuthCode = 0;
	}

	public SharedPreferences getPreference() {
		return mPreferences;
	}

	/**
	 * One editor for every caller, so values put in one call are written by a later commit().
	 */
	public SharedPreferences.Editor getPreferenceEditor() {
		if (mEditor == null)
			mEditor = mPreferences.edit();
		return mEditor;
	}

	public LayoutInflater getLayoutInflater() {
		return mActivity.getLayoutInflater();
	}

	public JniUtil getJniUtil() {
		return mJniUtil;
	}

	public String getVersion() {
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public int convertDipToPixels(float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mActivity.getResources().getDisplayMetrics());
	}

	public void setCanvasModified(boolean modified) {
		mbCanvasModified = modified;
	}

	public boolean isCanvasModified() {
		return mbCanvasModified;
	}

	public void setLoadedProjectName(String name) {
		mLoadedProjectName = name;
	}

	public String getLoadedProjectName() {
		return mLoadedProjectName;
	}

	private void toast(final CharSequence text, final int duration, final int y) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(mActivity, text, duration);
				if (y >= 0)
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
				t.show();
			}
		});
	}

	public void showToastLong(int resId) {
		toast(mActivity.getString(resId), Toast.LENGTH_LONG, -1);
	}

	public void showToastLong(String text) {
		toast(text, Toast.LENGTH_LONG, -1);
	}

	public void showToastShort(int resId) {
		toast(mActivity.getString(resId), Toast.LENGTH_SHORT, -1);
	}

	public void showToastLongAt(int resId, int y) {
		toast(mActivity.getString(resId), Toast.LENGTH_LONG, y);
	}

	public void showProgressDialog(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog == null)
					mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(false);
				if (!mProgressDialog.isShowing() && !mActivity.isFinishing())
					mProgressDialog.show();
			}
		});
	}

	public void hideProgressDialog() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Disables the top tools while an importer is open and enables them when the last one closes.
	 */
	public void lockForImporters() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (numActiveImporters > 0)
					mActivity.getTopMenu().disableTopMenus();
				else
					mActivity.getTopMenu().enableTopMenus();
			}
		});
	}

	/**
	 * Collapses the tool row of the top menu, or brings it back.
	 */
	public void hideShowMenu() {
		View v = TopMenu.mDrawingMenuLayout;
		v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
