/*
 * Recolours the connected region around a seed whose pixels differ from a target colour by less
 * than a summed-channel tolerance, using a span-based queue fill. The constructor loads the bitmap
 * into pixels and sets the colours, and setTolerance sets the limit. floodFill then runs
 * LinearFill on the seed, widens queued spans row by row, and copies pixels back into the bitmap.
 * The bounds and contourIndices accumulate across fills, while pixelsChecked and the queue are
 * rebuilt on each call.
 */
package com.hl.sketchtalk.functions;

import android.graphics.Color;

import com.hl.sketchtalk.components.BitmapWrapper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class QueueLinearFloodFiller {
	
    protected BitmapWrapper image = null;
    protected int width = 0;
    protected int height = 0;
    protected int[] pixels = null;
    protected int fillColor = 0;
    protected int[] startColor = {0, 0, 0, 0};
    /**
     * CheckPixel needs the channel-difference sum strictly below this value, so 0 matches nothing.
     */
    protected int mAbsoluteTolerance;
    protected boolean[] pixelsChecked;
    protected Queue<FloodFillRange> ranges;
    /**
     * Gets four indices per span: the seed, the pixel that stopped the left scan, the seed again,
     * and the pixel that stopped the right scan; the stop indices can sit on a neighbouring row or
     * outside the array.
     */
    public Vector<Integer> contourIndices = new Vector<Integer>();
    public int left = 1000000;
    public int right = -1000000;
    public int top = 1000000;
    public int bottom = -1000000;
	
    /**
     * Target colour channels in alpha, red, green, blue order; CheckPixel compares against these.
     */
    private int[] mFillColor = new int[4];
    
	
     public QueueLinearFloodFiller(BitmapWrapper img)
     {
    	 copyImage(img);
     }
     
     public QueueLinearFloodFiller(BitmapWrapper img, int targetColor, int newColor)
     {
    	useImage(img);
    	setFillColor(newColor);
    	setTargetColor(targetColor);
     }
     
     public void setTargetColor(int targetColor)
     {
    	startColor[0] = Color.alpha(targetColor);
 		startColor[1] = Color.red(targetColor);
 		startColor[2] = Color.green(targetColor);
 		startColor[3] = Color.blue(targetColor);
 		
 		// mFillColor is assigned only here, so the matching reference is always the given target
 		// colour.
 		mFillColor[0] = Color.alpha(targetColor);
 		mFillColor[1] = Color.red(targetColor);
 		mFillColor[2] = Color.green(targetColor);
 		mFillColor[3] = Color.blue(targetColor);
     }
     
     public int getFillColor() {
     	return fillColor;
     }
     
     public void setFillColor(int value) {
     	fillColor = value;
     }
     
     public void setTolerance(int value) {
     	mAbsoluteTolerance = value;
     }
     
     public BitmapWrapper getBitmapWrapper() {
     	return image;
     }
     
     /**
      * Wraps img's bitmap in a new BitmapWrapper and reads its pixels; img must be non-null.
      */
     public void copyImage(BitmapWrapper img) {
     	width = img.getBitmap().getWidth();
     	height = img.getBitmap().getHeight();
     	image = new BitmapWrapper (img.getBitmap(), width, height, false);
     	pixels = new int[width * height];
     	image.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
     }
     
     /**
      * Keeps the caller's wrapper, so floodFill's final setPixels writes into img's own bitmap; a
      * null or unusable img is ignored.
      */
     public void useImage(BitmapWrapper img) {
     	if(img == null || !img.isUsable())
     		return;
     	
     	width = img.getBitmap().getWidth();
     	height = img.getBitmap().getHeight();
         
     	image = img;
     	pixels = new int[width * height];
     	image.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
     }
     
     protected void prepare() {
     	pixelsChecked = new boolean[pixels.length];
         ranges = new LinkedList<FloodFillRange>();
     }
     
     public void floodFill(int x, int y) {
 		prepare();
		
         // Zero target alpha copies the seed pixel into startColor; CheckPixel reads mFillColor
         // rather than startColor.
         if(startColor[0] == 0) {
             int startPixel = pixels[(width * y) + x];
             startColor[0] = Color.alpha(startPixel);
             startColor[1] = Color.red(startPixel);
             startColor[2] = Color.green(startPixel);
             startColor[3] = Color.blue(startPixel);
         }
         LinearFill(x, y);
         
     	// Each dequeued span scans the rows above and below across its x range, and an unchecked
     	// matching pixel starts a new LinearFill whose span is then marked checked; the Y tests
     	// short-circuit before an out-of-range index is read.
     	while(ranges.size() > 0) {
             FloodFillRange range = ranges.remove();
             int downPxIdx = (width * (range.Y + 1)) + range.startX;
             int upPxIdx = (width * (range.Y - 1)) + range.startX;
             int upY = range.Y - 1;
             int downY = range.Y + 1;
             for(int i = range.startX; i <= range.endX; i++)
             {
                 if(range.Y > 0 && (!pixelsChecked[upPxIdx] ) && CheckPixel(upPxIdx))
                     LinearFill(i, upY);
                 if(range.Y < (height - 1) && (!pixelsChecked[downPxIdx] ) && CheckPixel(downPxIdx))
                     LinearFill(i, downY);
                 downPxIdx++;
                 upPxIdx++;
             }
         }
     	
     	// Copies the whole recoloured array into the bitmap in one call.
     	image.getBitmap().setPixels(pixels, 0, width, 0, 0, width, height);
     }
     
     protected void LinearFill(int x, int y) {
    	// Horizontal line interval
         int lFillLoc = x;
         
         //Current pixel index
         int pxIdx = (width * y) + x;
         contourIndices.add(pxIdx);
         int xpos,ypos;
         
         while(true) {
         	// A recoloured pixel is not tested again, because pixelsChecked is tested before
         	// CheckPixel in every later visit.
         	pixels[pxIdx] = fillColor;
             
             xpos = pxIdx % width;
             ypos = pxIdx / width;
             
             if(xpos < left) left = xpos;
             if(xpos > right) right = xpos;
             if(ypos < top) top = ypos;
             if(ypos > bottom) bottom = ypos;
             
             pixelsChecked[pxIdx] = true;
             
             lFillLoc--;
             pxIdx--;
             
             // lFillLoc < 0 short-circuits, so no index before the row start is read.
             if(lFillLoc < 0 || (pixelsChecked[pxIdx]) || !CheckPixel(pxIdx)) break;
         }
         contourIndices.add(pxIdx);
         lFillLoc++;
         
         
         // Horizontal line interval
         int rFillLoc = x;
         
         //Current pixel index
         pxIdx = (width * y) + x;
         contourIndices.add(pxIdx);
         while(true) {
         	pixels[pxIdx] = fillColor;
         	
             xpos = pxIdx % width;
             ypos = pxIdx / width;
             
             if(xpos < left) left = xpos;
             if(xpos > right) right = xpos;
             if(ypos < top) top = ypos;
             if(ypos > bottom) bottom = ypos;
             
             pixelsChecked[pxIdx] = true;
             
             rFillLoc++;
             pxIdx++;
             
             // rFillLoc >= width short-circuits, so no index past the row end is read.
             if(rFillLoc >= width || (pixelsChecked[pxIdx]) || !CheckPixel(pxIdx)) break;
         }
         contourIndices.add(pxIdx);
 
         rFillLoc--;
         
         FloodFillRange r = new FloodFillRange(lFillLoc, rFillLoc, y);
         ranges.offer(r);
     }
     
     protected boolean CheckPixel(int px) {
     	int red = Color.red(pixels[px]);
     	int green = Color.green(pixels[px]);
     	int blue = Color.blue(pixels[px]);
     	int alpha = Color.alpha(pixels[px]);
 		
 		int diffSum = 0;
        diffSum += Math.abs( alpha - mFillColor[0] );
        diffSum += Math.abs( red - mFillColor[1] );
        diffSum += Math.abs( green - mFillColor[2] );
        diffSum += Math.abs( blue - mFillColor[3] );

    	// Example: target (255,0,0,0) and pixel (255,10,5,0) sum to 15, which matches under a
    	// tolerance of 25; pixel (255,20,10,0) sums to 30 and does not.
    	return (diffSum < mAbsoluteTolerance);
     }
     
     protected class FloodFillRange {
         public int startX;
         public int endX;
         public int Y;

         public FloodFillRange(int startX, int endX, int y) {
         	this.startX = startX;
         	this.endX = endX;
         	Y = y;
         }
     }
}
