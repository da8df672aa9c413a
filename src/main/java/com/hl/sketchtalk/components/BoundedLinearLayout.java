package com.hl.sketchtalk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose height is kept between the bounds given to setBound.
 */
public class BoundedLinearLayout extends LinearLayout {
	int mMinHeight = 0;
	int mMaxHeight = Integer.MAX_VALUE;

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBound(int min, int max) {
		mMinHeight = min;
		mMaxHeight = max;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = getMeasuredHeight();
		if (h > mMaxHeight || h < mMinHeight) {
			h = Math.max(mMinHeight, Math.min(mMaxHeight, h));
			super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		}
	}
}
