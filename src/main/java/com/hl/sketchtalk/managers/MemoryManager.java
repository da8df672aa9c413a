/*
 * Estimates whether a new ARGB bitmap fits in memory. Each check takes the runtime's maximum heap,
 * subtracts the native heap already allocated, the undo buffer budget and a reserve of two
 * canvas-sized bitmaps, and compares what is left against four bytes per pixel.
 */
package com.hl.sketchtalk.managers;

import android.os.Debug;

import com.hl.sketchtalk.HandwritingActivity;

public class MemoryManager
{
	static int BUFFER_MEMORY = 10000000;
	
	public MemoryManager()
	{
		
	}
	
	public static boolean isBitmapAvailable(int width, int height)
	{
		long mem = getAvailableMemory();
		HandwritingActivity.LOG("Requested : " + (width * height * 4) + " Available : " + mem);
		
		// An amount exactly equal to what is left counts as available.
		if(mem < width * height * 4)
		{
			return false;
		}else
		{
			return true;
		}
	}
	
	public static boolean isBitmapAvailable(int numPixels)
	{
		long mem = getAvailableMemory();
		HandwritingActivity.LOG("Requested : " + (numPixels * 4) + " Available : " + mem);
		
		if(mem < numPixels * 4)
		{
			return false;
		}else
		{
			return true;
		}
	}
    
    public static long getAvailableMemory()
    {
    	// Recomputed on every call so the reserve follows the current canvas size; a 1000x800
    	// canvas reserves 1000*800*4*2 = 6,400,000 bytes.
    	BUFFER_MEMORY = LayerManager.CANVAS_HEIGHT * LayerManager.CANVAS_WIDTH * 4 * 2;
    	long maxMemory = Runtime.getRuntime().maxMemory();
    	long allocatedMemory = Debug.getNativeHeapAllocatedSize();
    	long availMemory = (int)(maxMemory - allocatedMemory - UndoManager.MAX_NUM_UNDO_BUFFER_SIZE_BYTE - BUFFER_MEMORY);
    	return availMemory;
    }
    
    public static void runGC()
    {
    	System.gc();
    }
}
