/*
 * Lets the user pick one app among the activities that resolve a query intent, and can remember
 * the pick. The constructor queries the package manager, drops excluded packages, and builds one
 * row per app; each row's icon and label are filled in by AppLoadingTask off the UI thread. A
 * remembered choice is kept in HNKPreferences under keys built from the intent's string form. It
 * is honoured only while the set of matching packages is unchanged; in that case the callback
 * fires inside the constructor and show() refuses to display. setDefaultApp can add an extra entry
 * at the top that reports null to its listener.
 */
package net.quarino.kream.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.R;
import net.quarino.kream.util.transform.HNKButton;
import net.quarino.kream.util.transform.HNKLinearLayout;

public class HNKAppSelectionDialog extends HNKDialog {

	public interface OnAppSelectedListener {
		public void onAppSelected(ResolveInfo info);
	}

	public static final int DEFAULT_APP_STYLE_NORMAL = 1;
	public static final int DEFAULT_APP_STYLE_BUTTON = 2;

	Activity mCallerActivity;
	PackageManager mPackageManager;
	OnAppSelectedListener mDefaultAppOnSelectedListener;
	ViewGroup mAppListLayout;
	LinearLayout mAppListContainer;
	/**
	 * Set when a remembered choice was delivered during construction, which makes show() return
	 * false without displaying.
	 */
	private boolean mPreventShow = false;
	private Runnable mOnCancelledListener = null;

	public HNKAppSelectionDialog(Activity callerActivity, Intent queryIntent,
			String[] excludePackageNames, boolean rememberApp,
			OnAppSelectedListener callback) {
		super(callerActivity);
		mCallerActivity = callerActivity;
		mPackageManager = callerActivity.getPackageManager();
		LayoutInflater li = (LayoutInflater) callerActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Flags 0 lists every matching activity, including ones lacking the default category.
		List<ResolveInfo> pkgAppsList = mContext.getPackageManager()
				.queryIntentActivities(queryIntent, 0);
		mAppListLayout = (ViewGroup) li.inflate(
				R.layout.layout_app_list, null);
		final CheckBox rememberDecision = (CheckBox) mAppListLayout
				.findViewById(R.id.checkbox_remember_decision);
		mAppListContainer = (LinearLayout) mAppListLayout
				.findViewById(R.id.scroll_list);
		
		// Hidden so the user cannot opt into remembering; the click handler still reads the
		// checkbox state.
		if (!rememberApp) {
			rememberDecision.setVisibility(View.GONE);
		}

		// Get all granted packages as a string.
		final String intentQuery = queryIntent.toString();
		// Fingerprint of the current candidate set: non-excluded package names concatenated in
		// query order with no separator, e.g. com.a then com.b gives com.acom.b.
		String currentPackages = "";
		for (int i = 0; i < pkgAppsList.size(); i++) {
			ResolveInfo info = pkgAppsList.get(i);

			// Determine whether we will exclude this package.
			String packageName = info.activityInfo.packageName;
			// A null package name skips the exclusion check, and string concatenation then appends
			// the text null.
			if (excludePackageNames != null && packageName != null) {
				boolean exclude = false;
				for (int j = 0; j < excludePackageNames.length; j++) {
					if (excludePackageNames[j].equals(packageName)) {
						exclude = true;
						break;
					}
				}

				if (exclude) {
					continue;
				}
			}
			currentPackages += packageName;
		}

		// Get the preferences.
		final String packages = currentPackages;
		final String intentKey = intentQuery;
		HNKPreferences pref = HNKPreferences.getPreferences();
		// Keys prefix the intent's toString(), so each distinct query intent keeps its own
		// remembered choice.
		String packagesStored = pref.getString(intentKey + "_installed_packages",
				null);
		String selectedPackage = null;
		// The stored choice counts only if the candidate set is identical to the one saved with
		// it; installing or removing a matching app brings the dialog back.
		if (packagesStored != null && packagesStored.equals(packages)) {
			selectedPackage = pref.getString(intentKey + "_selected_package",
					null);
		}

		// Second pass repeats the same exclusion test, so the rows correspond to the fingerprint
		// built above.
		APPLICATION_LOOP: for (int i = 0; i < pkgAppsList.size(); i++) {
			ResolveInfo info = pkgAppsList.get(i);

			// Determine whether we will exclude this package.
			String packageName = info.activityInfo.packageName;
			if (excludePackageNames != null && packageName != null) {
				boolean exclude = false;
				for (int j = 0; j < excludePackageNames.length; j++) {
					if (excludePackageNames[j].equals(packageName)) {
						exclude = true;
						break;
					}
				}

				if (exclude) {
					continue APPLICATION_LOOP;
				}
			}

			// A remembered choice is still valid: select it without showing the dialog.
			if (rememberApp && selectedPackage != null
					&& packageName.equals(selectedPackage)) {
				mPreventShow = true;
				if (callback != null) {
					callback.onAppSelected(info);
				}
				// Stops adding rows; rows already added stay, but the dialog will not be shown.
				break;
			}
			// Load the application list from the separate thread..
			// Icon for app
			LinearLayout component = (LinearLayout) li.inflate(
					R.layout.layout_app_list_component, null);
			ImageView iv = (ImageView) component
					.findViewById(R.id.img_app_icon);
			TextView tv = (TextView) component
					.findViewById(R.id.txt_app_name);

			// Each row fills in asynchronously; until onPostExecute runs, its icon and label are
			// whatever the layout defines.
			AppLoadingTask loadingTask = new AppLoadingTask(info, iv, tv);
			loadingTask.execute();
			mAppListContainer.addView(component, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			component.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// cancel() runs before the callback, and the choice is saved only after the
					// callback returns.
					cancel();
					if (callback != null) {
						callback.onAppSelected(info);
					}
					// Saves both the fingerprint and the package, so the next construction with
					// the same intent and candidate set skips the dialog.
					if (rememberDecision.isChecked()) {
						HNKPreferences pref = HNKPreferences.getPreferences();
						pref.putString(intentKey + "_installed_packages",
								packages);
						pref.putString(intentKey + "_selected_package",
								packageName);
					}
				}
			});
		}
		setTitle(R.string.hnk_dialog_app_selection_title);
		setView(mAppListLayout);
		// The cancel button only runs the optional listener registered through
		// setOnCancelClickedListener.
		setNegativeButton(R.string.hnk_cancel, new OnClickListener() {

			@Override
			public void onClick(Dialog dialog, int which) {
				if (mOnCancelledListener != null)
					mOnCancelledListener.run();
			}
		});

	}

	/**
	 * Reveals the default-app section and inserts an entry at index 0. NORMAL inserts a row with
	 * an icon and a name, and BUTTON inserts a plain button; any other style only reveals the
	 * section. Clicking the entry cancels the dialog and reports null to onAppSelected, since the
	 * entry has no ResolveInfo.
	 */
	public void setDefaultApp(int style, int iconRes, int appNameRes,
			final OnAppSelectedListener onAppSelected) {
		mDefaultAppOnSelectedListener = onAppSelected;
		mAppListLayout.findViewById(R.id.txt_default_app).setVisibility(
				View.VISIBLE);
		mAppListLayout.findViewById(R.id.txt_extra_app)
				.setVisibility(View.VISIBLE);
		mAppListLayout.findViewById(R.id.layout_default_app).setVisibility(
				View.VISIBLE);

		HNKLinearLayout defaultAppContainer = (HNKLinearLayout) mAppListLayout
				.findViewById(R.id.layout_default_app);
		if (style == DEFAULT_APP_STYLE_NORMAL) {
			if (mAppListContainer != null) {
				LayoutInflater li = (LayoutInflater) mCallerActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout component = (LinearLayout) li.inflate(
						R.layout.layout_app_list_component, null);
				ImageView iv = (ImageView) component
						.findViewById(R.id.img_app_icon);
				TextView tv = (TextView) component
						.findViewById(R.id.txt_app_name);
				iv.setImageResource(iconRes);
				tv.setText(appNameRes);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				defaultAppContainer.addView(component, 0, lp);

				component.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
						onAppSelected.onAppSelected(null);
					}
				});
			}

		} else if (style == DEFAULT_APP_STYLE_BUTTON) {
			if (mAppListContainer != null) {
				HNKButton b = new HNKButton(mCallerActivity);
				b.setBackgroundResource(R.drawable.hnk_button_default_bg);
				b.setText(appNameRes);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				// Opaque white text on the default button background.
				b.setTextColor(0xFFFFFFFF);
				
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				defaultAppContainer.addView(b, 0, lp);

				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
						onAppSelected.onAppSelected(null);
					}
				});
			}
		}

	}

	/**
	 * Load information of application in background.
	 */
	private class AppLoadingTask extends AsyncTask<Object, Void, Void> {
		ResolveInfo mInfo;
		ImageView mImageView;
		TextView mTextView;
		Drawable mAppDrawable;
		String mAppName;

		public AppLoadingTask(ResolveInfo info, ImageView iv, TextView tv) {
			mInfo = info;
			mImageView = iv;
			mTextView = tv;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// A null info leaves both fields null, which then clears the icon and the text.
			if (mInfo != null) {
				mAppDrawable = mInfo.loadIcon(mPackageManager);
				mAppName = mInfo.loadLabel(mPackageManager).toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, where the views may be updated.
			if (mImageView != null) {
				mImageView.setImageDrawable(mAppDrawable);
			}
			if (mTextView != null) {
				mTextView.setText(mAppName);
			}
			super.onPostExecute(result);
		}

	}
	
	@Override
	public boolean show() {
		// Returns false without displaying when the remembered app was already delivered in the
		// constructor.
		return mPreventShow ? false : super.show();
	}
	
	public void setOnCancelClickedListener(Runnable r) {
		mOnCancelledListener = r;
	}
}
