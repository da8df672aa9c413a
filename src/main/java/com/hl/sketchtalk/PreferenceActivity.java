package com.hl.sketchtalk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hl.sketchtalk.managers.SystemManager;

import java.io.File;

/**
 * The editor's settings: the save folder ("savepath", always ending in '/'), the image format
 * ("saveformat", jpg or png) and quality ("imgquality"), an automatic copy on share ("autosave"),
 * pen pressure ("touchrecognition") and its sensitivity ("pressuresensitivity"). They are kept in
 * the editor's preferences and written when the screen is left.
 */
public class PreferenceActivity extends Activity {
	EditText mSavePath;
	RadioButton mPng;
	SeekBar mQuality, mSensitivity;
	CheckBox mAutoSave, mPressure;

	static String defaultSavePath() {
		return Environment.getExternalStorageDirectory().getPath() + "/SketchTalk/";
	}

	/**
	 * Gives "savepath" its default when it has none and creates it with the folders the editor
	 * writes into.
	 */
	public static void setupFolders() {
		SystemManager sm = HandwritingActivity.getActivity().getSystemManager();
		String path = sm.getPreference().getString("savepath", null);
		if (path == null) {
			path = defaultSavePath();
			sm.getPreferenceEditor().putString("savepath", path);
			sm.getPreferenceEditor().commit();
		}
		for (String sub : new String[] { "", "data/", "Backup/", "Projects/", "Brushes/", "cache/", "fonts/" })
			new File(path + sub).mkdirs();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(SystemManager.PREFS_NAME, Context.MODE_PRIVATE);
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(20, 20, 20, 20);

		l.addView(label(R.string.setting_savepath));
		mSavePath = new EditText(this);
		mSavePath.setText(prefs.getString("savepath", defaultSavePath()));
		l.addView(mSavePath);

		RadioGroup format = new RadioGroup(this);
		RadioButton jpg = new RadioButton(this);
		jpg.setText("jpg");
		mPng = new RadioButton(this);
		mPng.setText("png");
		format.addView(jpg);
		format.addView(mPng);
		format.check(prefs.getString("saveformat", "jpg").equals("png") ? mPng.getId() : jpg.getId());
		l.addView(format);

		l.addView(label(R.string.setting_quality));
		mQuality = new SeekBar(this);
		mQuality.setMax(100);
		mQuality.setProgress(prefs.getInt("imgquality", 100));
		l.addView(mQuality);

		mAutoSave = new CheckBox(this);
		mAutoSave.setText(R.string.setting_autosave);
		mAutoSave.setChecked(prefs.getBoolean("autosave", false));
		l.addView(mAutoSave);

		mPressure = new CheckBox(this);
		mPressure.setText(R.string.setting_pressure);
		mPressure.setChecked(prefs.getBoolean("touchrecognition", false));
		l.addView(mPressure);

		l.addView(label(R.string.setting_sensitivity));
		mSensitivity = new SeekBar(this);
		mSensitivity.setMax(100);
		mSensitivity.setProgress((int) prefs.getFloat("pressuresensitivity", 40f));
		l.addView(mSensitivity);

		ScrollView sv = new ScrollView(this);
		sv.addView(l);
		setContentView(sv);
	}

	TextView label(int resId) {
		TextView tv = new TextView(this);
		tv.setText(resId);
		return tv;
	}

	@Override
	protected void onPause() {
		String path = mSavePath.getText().toString().trim();
		if (!path.endsWith("/"))
			path += "/";
		float sensitivity = Math.max(1, mSensitivity.getProgress());
		getSharedPreferences(SystemManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("savepath", path)
				.putString("saveformat", mPng.isChecked() ? "png" : "jpg")
				.putInt("imgquality", mQuality.getProgress())
				.putBoolean("autosave", mAutoSave.isChecked())
				.putBoolean("touchrecognition", mPressure.isChecked())
				.putFloat("pressuresensitivity", sensitivity)
				.commit();
		SystemManager.setPressureRecognition(mPressure.isChecked());
		SystemManager.mPressureSensitivity = sensitivity;
		if (HandwritingActivity.getActivity() != null)
			setupFolders();
		super.onPause();
	}
}
