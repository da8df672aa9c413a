/*
 * Holds a pen tip image scaled to a fixed 32×32 ARGB bitmap, together with its name, a spline
 * factor, a rotation flag and an optional file.
 */
package com.hl.sketchtalk.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.hl.sketchtalk.HandwritingActivity;

import java.io.File;

public class Pen {
	private File mFile = null;
	private boolean bNeedRotate = false;
	private float mSplineFactor;
	private float mScaleFactor;
	/**
	 * Every pen bitmap is 32×32, whatever the size of the source image.
	 */
	private BitmapWrapper mPenBitmap = new BitmapWrapper(32,32,Bitmap.Config.ARGB_8888);
	public void setFile(File f){
		mFile = f;
	}
	public File getfile(){
		return mFile;
	}
	public Pen(Bitmap bm, String name, boolean isDefault){
		Canvas c = new Canvas(mPenBitmap.getBitmap());
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		// The whole source image is scaled into the 32×32 bitmap with anti-aliasing and bitmap
		// filtering.
		c.drawBitmap(bm, new Rect(0,0,bm.getWidth(),bm.getHeight()), 
				new Rect(0,0,mPenBitmap.getBitmap().getWidth(), mPenBitmap.getBitmap().getHeight()),
				p);
		mPenName = name;
		mSplineFactor = 1.0f;
		// With a width of 32, this gives 1/32 = 0.03125.
		mScaleFactor = 1.0f / mPenBitmap.getBitmap().getWidth();
		// This decides the final value: 1.0 for default pens and 0.2 for all others, which
		// overrides the assignment above.
		if(isDefault)
			mSplineFactor = 1.0f;
		else{
			mSplineFactor = 0.2f;
		}
	}
	public float getScaleFactor() {
		return mScaleFactor;
	}
	public void setSplineFactor(float factor){
		mSplineFactor = factor;
	}
	public void setNeedRotate(boolean rot){
		bNeedRotate = rot;
	}
	public boolean isNeedRotate(){
		return bNeedRotate;
	}
	public BitmapWrapper getBitmapWrapper(){
		return mPenBitmap;
	}
	public String getPenName() {
		// Each call writes the name to the log.
		HandwritingActivity.LOG("penname : " + mPenName);
		return mPenName;
	}
	public float getSplineFactor() {
		return mSplineFactor;
	}
	private String mPenName;
}
