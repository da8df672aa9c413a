package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.Layer;

/**
 * The options of one layer, opened by a long press on its row. Each entry sends its function
 * code to the callback and closes the menu; the opacity bar sends the transparency (255 - alpha)
 * as it moves and leaves the menu open.
 */
public class LayerMenuDialog extends Dialog {
	LayerMenuCallback callback;
	Layer mLayer;

	public LayerMenuDialog(HandwritingActivity activity, int transparency, Layer layer) {
		super(activity);
		mLayer = layer;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
		setContentView(R.layout.layermenu);

		int[] ids = { R.id.layer_menu_up, R.id.layer_menu_down, R.id.layer_menu_delete, R.id.layer_menu_copy, -1,
				R.id.layer_menu_merge_up, R.id.layer_menu_merge_down, R.id.layer_menu_effects, R.id.layer_menu_rename };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == -1)
				continue;
			final int function = i;
			findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
					callback.processLayer(function, 0);
				}
			});
		}

		SeekBar opacity = (SeekBar) findViewById(R.id.layer_menu_opacity);
		opacity.setMax(255);
		opacity.setProgress(transparency);
		opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				callback.processLayer(LayerMenuCallback.LAYER_OPACITY, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setCallback(LayerMenuCallback cb) {
		callback = cb;
	}

	public interface LayerMenuCallback {
		public static final int LAYER_UP = 0;
		public static final int LAYER_DOWN = 1;
		public static final int LAYER_DELETE = 2;
		public static final int LAYER_COPY = 3;
		public static final int LAYER_OPACITY = 4;
		public static final int LAYER_MERGE_UP = 5;
		public static final int LAYER_MERGE_DOWN = 6;
		public static final int LAYER_EFFECTS = 7;
		public static final int LAYER_RENAME = 8;

		public void processLayer(int function, int value);
	}
}
