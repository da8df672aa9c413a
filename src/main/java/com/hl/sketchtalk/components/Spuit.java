package com.hl.sketchtalk.components;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.PenManager;
import com.hl.sketchtalk.managers.SystemManager;

/**
 * The eyedropper: a see-through cover over the canvas. Touching it shows the colour of the active
 * layer under the finger in the colour swatch, and lifting the finger makes that colour the pen
 * colour and closes the cover.
 */
public class Spuit {
	HandwritingActivity mActivity;
	FrameLayout mCanvasHolder;
	View mCover;

	public Spuit(HandwritingActivity activity, FrameLayout canvasHolder) {
		mActivity = activity;
		mCanvasHolder = canvasHolder;
		mCover = new View(activity);
		mCover.setBackgroundColor(Color.argb(40, 255, 255, 255));
		mCover.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int color = pick(event.getX(), event.getY());
				TopMenu.mColorPreview.setBackgroundColor(color);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					PenManager pm = mActivity.getCanvasManager().getPenManager();
					pm.selectPen(color, pm.getSelectedPen().getPenName(), true, mActivity.getCanvasManager());
					mCanvasHolder.removeView(mCover);
				}
				return true;
			}
		});
	}

	/**
	 * The active layer's pixel under a screen point, or the current pen colour off the canvas.
	 */
	int pick(float sx, float sy) {
		int x = (int) ((sx - CanvasManager.transX) / CanvasManager.scaleX);
		int y = (int) ((sy - CanvasManager.transY) / CanvasManager.scaleY);
		Layer l = SystemManager.mActiveLayer;
		if (l == null || l.getBitmapWrapper() == null || x < 0 || y < 0 || x >= l.getBitmapWrapper().getWidth() || y >= l.getBitmapWrapper().getHeight())
			return mActivity.getCanvasManager().getPenManager().getPenColor();
		return l.getBitmapWrapper().getBitmap().getPixel(x, y);
	}

	public void show() {
		mCanvasHolder.addView(mCover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
