/*
 * Keeps the editor's single current interaction mode as one of the integer constants below,
 * starting in drawing mode. Callers switch modes with setMode and read the mode back with getMode;
 * any int is stored as given, with no check against the listed constants.
 */
package com.hl.sketchtalk.managers;

import com.hl.sketchtalk.HandwritingActivity;

public class ModeManager
{
	public final static int MODE_DRAWING = 0;
	public final static int MODE_IMPORT_INPUT = 1;
	public final static int MODE_IMPORT_MODIFY = 2;
	public final static int MODE_TEXT_INPUT = 3;
	public final static int MODE_TEXT_MODIFY = 4;
	public final static int MODE_FLOODFILL = 5;
	public final static int MODE_ERASER = 6;
	public final static int MODE_RECT_SELECTOR = 7;
	public final static int MODE_SELECTOR_MODIFY = 8;
	public final static int MODE_ZOOMANDDRAG = 9;
	public final static int MODE_BLUR = 10;
	public final static int MODE_SHARPEN = 11;
	public final static int MODE_MOSAIC = 12;
	public final static int MODE_FREE_SELECTOR = 13;
	public final static int MODE_GEO_TRIANGLE = 14;
	public final static int MODE_GEO_CIRCLE = 15;
	public final static int MODE_GEO_RECT = 16;
	public final static int MODE_GEO_MODIFY = 17;
	/**
	 * Sentinel that lies outside the 0 to 17 range of the other modes.
	 */
	public final static int MODE_NOTHING = -1;
	
	private int MODE = MODE_DRAWING;
	
	HandwritingActivity mActivity;
	
	public ModeManager(HandwritingActivity activity)
	{
		mActivity = activity;
	}

	public void setMode(int mode)
	{
		MODE = mode;
	}
	
	public int getMode()
	{
		return MODE;
	}
}
