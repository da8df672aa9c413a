/*
 * On a worker thread, runs MagicSelector around mPoint with a tolerance of 50 on every channel. It
 * then paints each recorded left boundary pixel red and each right boundary pixel blue straight
 * into mBitmap, and asks the active layer's view to redraw.
 */
package com.hl.sketchtalk.functions;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;

import com.elrebex.common.H5Point;
import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.managers.SystemManager;

import java.util.Vector;

public class MagicSelectorThread extends Thread {

	public interface finishCallback
	{
		public void onFinish(Path pa);
	}
	
	finishCallback mCallback = null;
	BitmapWrapper mBitmap;
	Point mPoint;
	int mTargetColor;
	int mNewColor;
	
	public MagicSelectorThread(BitmapWrapper bm, Point pt, int targetColor, int newColor)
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
		// MagicSelector never writes its fill colour, so 0 has no effect; an mTargetColor with
		// zero alpha makes the seed pixel the reference colour.
		MagicSelector filler = new MagicSelector(mBitmap, mTargetColor, 0);
		filler.setTolerance(50);
		filler.setAlphaTolerance(50);
		filler.floodFill(mPoint.x, mPoint.y);
		
		
		Vector<H5Point> leftpoints = filler.leftsideIndex;
		Vector<H5Point> rightpoints = filler.rightsideIndex;
		
		

		// 좌우 poitn 를 각각 다른색으로 표시하는 부분
		
		Vector<H5Point> newpoints = new Vector<H5Point>();
		
		// Vector.get(0) throws if no left boundary was recorded, for example when every span
		// reaches column 0.
		H5Point point = leftpoints.get(0);
		
		
		HandwritingActivity.LOG(leftpoints.size() + "/" + rightpoints.size());
		
		for(int i=0; i<leftpoints.size(); i++)
		{
			mBitmap.getBitmap().setPixel((int) leftpoints.get(i).getPx(), (int) leftpoints.get(i).getPy(), Color.RED);
		}
		
		
		for(int i=0; i<rightpoints.size(); i++)
		{
			mBitmap.getBitmap().setPixel((int) rightpoints.get(i).getPx(), (int) rightpoints.get(i).getPy(), Color.BLUE);
		}
		
		// postInvalidate is used because this code runs off the UI thread.
		SystemManager.mActiveLayer.getImageView().postInvalidate();
	}
}
