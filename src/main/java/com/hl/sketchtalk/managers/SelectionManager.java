/*
 * Holds the current selection outline as a Path; null means nothing is selected, and
 * cancelSelection returns to that state.
 */
package com.hl.sketchtalk.managers;

import android.graphics.Path;

import com.hl.sketchtalk.HandwritingActivity;

public class SelectionManager
{
	HandwritingActivity mActivity;
	
	public SelectionManager(HandwritingActivity activity)
	{
		mActivity = activity;
	}
	Path selectedPath = null;
	public void setPath(Path p)
	{
		selectedPath = p;
	}
	
	public void cancelSelection()
	{
		selectedPath = null;
	}
	
	public Path getSelectedPath()
	{
		return selectedPath;
	}
	
}
