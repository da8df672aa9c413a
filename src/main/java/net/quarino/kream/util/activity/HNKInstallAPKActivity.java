/*
 * Shows a black full-screen spinner while it hands the APK file named by the APK_PATH extra to the
 * system package installer, then closes itself. onCreate checks the path and launches an
 * ACTION_VIEW intent for the file. onResume and onPause arm and cancel a delayed finish on one
 * handler, so the screen closes about two seconds after it comes back to the front, for example
 * once the installer returns.
 */
package net.quarino.kream.util.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ProgressBar;

import java.io.File;

import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.transform.HNKLinearLayout;

public class HNKInstallAPKActivity extends HNKActivity {

	/**
	 * Intent extra key whose value must be the file-system path of the package file to install.
	 */
	public final static String APK_PATH = "APK_PATH";
	/**
	 * Delay in milliseconds between a resume and the automatic finish.
	 */
	private final static int WAITING_TIME = 2000;
	
	private Handler mHander = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		HNKLinearLayout ll = new HNKLinearLayout(this);
		ProgressBar pb = new ProgressBar(this);
		ll.setGravity(Gravity.CENTER);
		ll.addView(pb);
		ll.setBackgroundColor(Color.BLACK);
		setContentView(ll);

		String apkPath = getIntent().getStringExtra(APK_PATH);
		// A missing extra, or a path with no file behind it, ends the activity before any intent
		// is built.
		if (apkPath == null) {
			finish();
			return;
		}

		File apkFile = new File(apkPath);
		if (apkFile.exists() == false) {
			finish();
			return;
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The platform installer component is targeted directly only when that package is
			// present; otherwise the system resolves the handler.
			if (HNKUtils.isPackageExists(getApplicationContext(), "com.android.packageinstaller")) {
				intent.setComponent(new ComponentName("com.android.packageinstaller",
						"com.android.packageinstaller.PackageInstallerActivity"));
			}

			try {
				startActivity(intent);
			} catch (SecurityException se) {
				intent.setComponent(null);
				startActivity(intent);
			}
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// close this screen shortly after returning from the installer
		mHander.removeCallbacks(mRunnable);
		// The earlier pending finish was removed just above, so repeated resumes keep one
		// countdown that restarts at 2000 ms.
		mHander.postDelayed(mRunnable, WAITING_TIME);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		// While paused, for example behind the installer, no finish is pending; the next resume
		// arms it again.
		mHander.removeCallbacks(mRunnable);
	}	
	
	/**
	 * Back presses are ignored, so the screen ends only through the finish paths above.
	 */
	@Override
	public void onBackPressed() {
	}
}
