/*
 * Runs a QueueLinearFloodFiller on its own thread, seeded at mPoint and using the shared
 * FILL_TOLLERANCE, then passes the filled pixel bounds, widened by one pixel on each side, to an
 * optional callback. setCallback must be called before start() for the result to be delivered.
 */
package com.hl.sketchtalk.functions;

import android.graphics.Point;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.components.BitmapWrapper;

public class FloodFillThread extends Thread {
	
	/**
	 * Public and static, so a change applies to every thread started afterwards; it is used as the
	 * limit on the summed channel difference.
	 */
	public static int FILL_TOLLERANCE = 25;
	
	public interface finishCallback
	{
		public void onFinish(int left, int top, int right, int bottom);
	}
	
	finishCallback mCallback = null;
	BitmapWrapper mBitmap;
	Point mPoint;
	int mTargetColor;
	int mNewColor;
	
	public FloodFillThread(BitmapWrapper bm, Point pt, int targetColor, int newColor)
	{
		mBitmap = bm;
		mPoint = pt;
		mTargetColor = targetColor;
		mNewColor = newColor;
	}
	
	public void setCallback(finishCallback cb)
	{
		mCallback = cb;
	}
	
	public void run()
	{
		QueueLinearFloodFiller filler = new QueueLinearFloodFiller(mBitmap, mTargetColor, mNewColor );
		filler.setTolerance( FILL_TOLLERANCE );
		
		HandwritingActivity.LOG("tollerance : " + FILL_TOLLERANCE);
		
		filler.floodFill(mPoint.x, mPoint.y);
		
		// Runs on this worker thread, not the UI thread; the one-pixel margin makes the box
		// enclose the outermost filled pixels.
		if(mCallback != null)
			mCallback.onFinish(filler.left-1, filler.top-1, filler.right+1, filler.bottom+1);
	}
}
