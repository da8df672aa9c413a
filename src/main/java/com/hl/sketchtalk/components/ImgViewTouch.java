package com.hl.sketchtalk.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The view of one layer. Its image matrix carries the canvas zoom and pan; while a pinch runs,
 * bitmap filtering is turned off for every layer view to keep it smooth.
 */
public class ImgViewTouch extends ImageView {
	static boolean sHighQuality = true;

	public ImgViewTouch(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public static void setLowerQuality() {
		sHighQuality = false;
	}

	public static void setHigherQuality() {
		sHighQuality = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d instanceof BitmapDrawable)
			((BitmapDrawable) d).setFilterBitmap(sHighQuality);
		super.onDraw(canvas);
	}
}
