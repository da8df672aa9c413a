package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;

/**
 * Drop shadow: "okay" draws the source over its half-transparent black shadow, moved right and
 * down by the chosen distance, into the target at the source's own place, then calls back; the
 * caller stamps the target over the source.
 */
public class ShadowSettingDialog extends Dialog {
	BitmapWrapper mSource, mTarget;
	setOnFinishCallback mCallback;
	int mDistance = 8;

	public ShadowSettingDialog(HandwritingActivity activity, BitmapWrapper source, BitmapWrapper target) {
		super(activity);
		mSource = source;
		mTarget = target;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.shadowsetting);

		SeekBar distance = (SeekBar) findViewById(R.id.shadow_distance);
		distance.setMax(30);
		distance.setProgress(mDistance);
		distance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mDistance = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		findViewById(R.id.shadow_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawShadow();
				cancel();
				if (mCallback != null)
					mCallback.onFinished();
			}
		});
		findViewById(R.id.shadow_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	void drawShadow() {
		Bitmap src = mSource.getBitmap();
		int w = Math.min(src.getWidth(), mTarget.getWidth());
		int h = Math.min(src.getHeight(), mTarget.getHeight());
		int[] s = new int[w * h];
		src.getPixels(s, 0, w, 0, 0, w, h);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = x - mDistance, sy = y - mDistance;
				int shadow = (sx >= 0 && sy >= 0) ? Color.alpha(s[sy * w + sx]) / 2 : 0;
				int c = s[y * w + x];
				int a = Color.alpha(c);
				int oa = a + shadow * (255 - a) / 255;
				out[y * w + x] = oa == 0 ? 0 : Color.argb(oa, Color.red(c) * a / oa, Color.green(c) * a / oa, Color.blue(c) * a / oa);
			}
		}
		mTarget.getBitmap().setPixels(out, 0, w, 0, 0, w, h);
	}

	public void setCallback(setOnFinishCallback callback) {
		mCallback = callback;
	}

	public interface setOnFinishCallback {
		public void onFinished();
	}
}
