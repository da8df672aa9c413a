/*
 * Draws a rubber-band selection rectangle on a FrameLayout, anchored at the starting touch point.
 * updateRange stretches the rectangle toward the current point, keeping the minimum size. destroy
 * removes it and returns the selection as {left, top, right, bottom} in canvas coordinates, using
 * CanvasManager.savedMatrix2.
 */
package com.hl.sketchtalk.components;

import android.graphics.Matrix;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.managers.CanvasManager;

public class RectSelector {
	FrameLayout mParentLayout;
	ViewGroup mMainView;
	int left, right, top, bottom;
	/**
	 * Unless these are lowered through the setters, every range is forced to at least 1000000 px
	 * each way.
	 */
	int minWidth = 1000000;
	int minHeight = 1000000;
	public void setMinWidth(int width){
		minWidth = width;
	}
	public void setMinHeight(int height){
		minHeight = height;
	}
	public RectSelector(LayoutInflater inflater, FrameLayout parent, int left, int top){
		mParentLayout = parent;
		mMainView = (ViewGroup)inflater.inflate(R.layout.selector_rect, null);
		// Starts as a 1×1 box at the anchor, pinned by its top-left margins.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1,1);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.leftMargin = left;
		lp.topMargin = top;
		stx = left;
		sty = top;
		mParentLayout.addView(mMainView, lp);
	}
	/**
	 * Orders the anchor and point so that left ≤ right and top ≤ bottom. A too-small side grows
	 * away from the anchor. Example: anchor (100,100), point (40,160), minWidth 80 gives left 40
	 * and right 100. Since left differs from the anchor, left becomes 100 - 80 = 20.
	 */
	public void updateRange(int edx, int edy){
		left = edx < stx ? edx : stx;
		top = edy < sty ? edy : sty;
		right = edx <= stx ? stx : edx;
		bottom = edy <= sty ? sty : edy;
		if((right-left) < minWidth){
			if(left == stx)
				right = left + minWidth;
			else
				left = right - minWidth;
		}
		if((bottom-top) < minHeight){
			if(top == sty)
				bottom = top + minHeight;
			else
				top = bottom - minHeight;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		lp.width = right - left;
		lp.height = bottom - top;
		mParentLayout.updateViewLayout(mMainView, lp);
		
	}
	int stx, sty;
	/**
	 * Shrinks the box by 5 dp on each side, maps it to canvas space as (screen - translation) /
	 * scale, then clamps it to the canvas. left and top are ints, so each step truncates. The call
	 * can run only once, since it also removes the view.
	 */
	public int[] destroy(){
		mParentLayout.removeView(mMainView);
		float width = right - left;
		float height = bottom - top;
		float[] values = new float[9];
		CanvasManager.savedMatrix2.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		left += HandwritingActivity.getActivity()
				.getSystemManager().convertDipToPixels(5.f);
		top += HandwritingActivity.getActivity()
				.getSystemManager().convertDipToPixels(5.f);
		width -= HandwritingActivity.getActivity()
				.getSystemManager().convertDipToPixels(10.f);
		height -= HandwritingActivity.getActivity()
				.getSystemManager().convertDipToPixels(10.f);
		width /= scaleX;
		height /= scaleY;
		left -= transX;
		top -= transY;
		left /= scaleX;
		top /= scaleY;
		if(left < 0)left = 0;
		if(top < 0)top = 0;
		if(left+width > HandwritingActivity.getActivity()
				.getCanvasManager().mCanvasWidth)width = HandwritingActivity.getActivity()
				.getCanvasManager().mCanvasWidth - left;
		if(top+height > HandwritingActivity.getActivity()
				.getCanvasManager().mCanvasHeight)height = HandwritingActivity.getActivity()
				.getCanvasManager().mCanvasHeight - top;
		HandwritingActivity.LOG(left + "/" + top + "/" + 
				(int)(left + width) + "/" + (int)(top + height));
		return new int[]{left, top, (int)(left + width), (int)(top + height)};
	}
	
}
