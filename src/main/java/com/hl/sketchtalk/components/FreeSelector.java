/*
 * Builds a freehand selection as a Path of straight segments in absolute coordinates, while
 * growing its bounding box point by point. destroy() wipes the temporary layer used to show the
 * stroke and returns that box.
 */
package com.hl.sketchtalk.components;

import android.graphics.Canvas;
import android.graphics.Path;

import com.hl.sketchtalk.managers.PenManager;

public class FreeSelector {

	float[] mBoundary;
	Path mPath;
	Layer mTemporalDrawingTarget;		// 결과를 그려주기 위한 타겟
	

	int stx, sty;
	
	
	public FreeSelector (Layer drawingTarget) {
		this.mTemporalDrawingTarget = drawingTarget;
		this.mPath = new Path();
		
		// The array is laid out as [minX, minY, maxX, maxY]. The ±1E06 starting values make the
		// first point set both min and max; for example, (30, 40) gives [30, 40, 30, 40]. If no
		// point is ever added, destroy() returns these values with min greater than max.
		this.mBoundary = new float[4];			// 초기 경계
		this.mBoundary[0] = 1E06F;
		this.mBoundary[1] = 1E06F;
		this.mBoundary[2] = -1E06F;
		this.mBoundary[3] = -1E06F;
	}
	
	/**
	 * 그려주기 시작할 시점
	 */
	public void startPoint (float absX, float absY) {
		this.mPath.moveTo(absX, absY);
		
		if (absX < mBoundary[0]) {
			mBoundary[0] = absX;
		}
		if (absX > mBoundary[2]) {
			mBoundary[2] = absX;
		}

		if (absY < mBoundary[1]) {
			mBoundary[1] = absY;
		}
		if (absY > mBoundary[3]) {
			mBoundary[3] = absY;
		}
	}
	
	/**
	 * 끝점 추가
	 */
	public void pushPoint (float absX, float absY) {
		this.mPath.lineTo(absX, absY);
		
		if (absX < mBoundary[0]) {
			mBoundary[0] = absX;
		}
		if (absX > mBoundary[2]) {
			mBoundary[2] = absX;
		}

		if (absY < mBoundary[1]) {
			mBoundary[1] = absY;
		}
		if (absY > mBoundary[3]) {
			mBoundary[3] = absY;
		}
	}
	
	
	
	/**
	 * Clears the whole target layer, not just the stroke. It returns the live boundary array, not
	 * a copy, and does not reset the path or the box.
	 */
	public float[] destroy() {
		Canvas c = mTemporalDrawingTarget.getCanvas();
		c.drawPaint(PenManager.CLEAR_PAINT);
		mTemporalDrawingTarget.getImageView().postInvalidate();
		return this.mBoundary;
	}
	
	public Path getPath() {
		return this.mPath;
	}
}
