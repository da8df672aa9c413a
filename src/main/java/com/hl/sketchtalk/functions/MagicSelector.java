/*
 * Finds the connected region around a seed whose pixels lie within a per-channel tolerance of a
 * start colour, without recolouring it, and records the pixel that stops the scan at each end of
 * every horizontal span. A constructor, copyImage or useImage loads the bitmap into pixels;
 * floodFill then seeds the span queue with LinearFill and keeps widening queued spans upward and
 * downward. pixelsChecked and ranges are rebuilt on each floodFill, while the bounds and the two
 * boundary vectors keep accumulating across calls.
 */
package com.hl.sketchtalk.functions;

import android.graphics.Color;

import com.elrebex.common.H5Point;
import com.hl.sketchtalk.components.BitmapWrapper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class MagicSelector {
	
    protected BitmapWrapper image = null;
    protected int tolerance[] = {0, 0, 0, 0}; // Default: 0, alpha, red, green, blue
    protected int width = 0;
    protected int height = 0;
    protected int[] pixels = null;
    protected int fillColor = 0;
    protected int[] startColor = {0, 0, 0, 0}; //Default: 0, alpha, red, green, blue
    protected boolean[] pixelsChecked;
    protected Queue<FloodFillRange> ranges;
    /**
     * Sentinels: the first visited pixel replaces them, so after a fill these four fields hold the
     * inclusive bounding box of every visited pixel.
     */
    public int left = 1000000;
    public int right = -1000000;
    public int top = 1000000;
    public int bottom = -1000000;
	
	/** POINT DATA **/
    Vector<H5Point> leftsideIndex = new Vector<H5Point>();
    /**
     * leftsideIndex and this vector get one point per span side, the non-matching or
     * already-checked pixel that stopped the scan; a side that runs into the image edge adds
     * nothing.
     */
    Vector<H5Point> rightsideIndex = new Vector<H5Point>();
    
    public MagicSelector(BitmapWrapper img) {
    	copyImage(img);
    }
    
    /**
     * A target colour with zero alpha makes floodFill use the seed pixel's colour instead.
     */
    public MagicSelector(BitmapWrapper img, int targetColor, int newColor) {
    	useImage(img);
    	setFillColor(newColor);
    	setTargetColor(targetColor);
    }
    
    public void setTargetColor(int targetColor) {
    	startColor[0] = Color.alpha(targetColor);
		startColor[1] = Color.red(targetColor);
		startColor[2] = Color.green(targetColor);
		startColor[3] = Color.blue(targetColor);
    }
    
    public int getFillColor() {
    	return fillColor;
    }
    
    public void setFillColor(int value) {
    	fillColor = value;
    }
    
    public int[] getTolerance() {
    	return tolerance;
    }
    
    public void setTolerance(int[] value) {
    	tolerance = value;
    }
    
    public void setTolerance(int value) {
    	tolerance = new int[] { value, value, value,value };
    }
    
    public void setAlphaTolerance(int value) {
    	tolerance[0] = value;
    }
    
    public BitmapWrapper getBitmapWrapper() {
    	return image;
    }
    
    public void copyImage(BitmapWrapper img) {
    	if(img == null || !img.isUsable())
    		return;
    	
    	width = img.getBitmap().getWidth();
    	height = img.getBitmap().getHeight();
    	image = new BitmapWrapper (img.getBitmap(), width, height, false);
    	pixels = new int[width * height];
    	image.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
    }
    
    /**
     * Keeps the caller's wrapper, so floodFill's final setPixels writes into img's own bitmap; a
     * null or unusable img leaves the previous state in place.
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
		
        // Zero alpha in startColor means no target was given, so the seed pixel's colour is used
        // and kept for later calls; x and y must lie inside the image.
        if(startColor[0] == 0) {
            int startPixel = pixels[(width * y) + x];
            startColor[0] = Color.alpha(startPixel);
    		startColor[1] = Color.red(startPixel);
    		startColor[2] = Color.green(startPixel);
    		startColor[3] = Color.blue(startPixel);
        }
        LinearFill(x, y);
        
    	// Breadth-first over spans: each dequeued span scans the rows above and below across
    	// startX..endX, and an unchecked matching pixel starts a new LinearFill, which marks its
    	// whole span checked so the rest of it is skipped. The Y tests short-circuit before an
    	// index outside the array is read.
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
    	
    	// LinearFill here only reads pixels, so this writes the loaded values back unchanged.
    	image.getBitmap().setPixels(pixels, 0, width, 0, 0, width, height);
    }
	
	/**
	 * Example: seed x=5 on row y, columns 3..7 match, 2 and 8 do not. The left scan marks 5, 4, 3,
	 * stops at 2, records (2,y) and ends with lFillLoc 3; the right scan marks 5, 6, 7, records
	 * (8,y) and ends with rFillLoc 7; span (3,7,y) is queued.
	 */
	protected void LinearFill(int x, int y) {
        int lFillLoc = x;
        int pxIdx = (width * y) + x;
        
        int xpos,ypos;
        
        while(true) {
            xpos = pxIdx % width;
            ypos = pxIdx / width;
            
            if(xpos < left) left = xpos;
            if(xpos > right) right = xpos;
            if(ypos < top) top = ypos;
            if(ypos > bottom) bottom = ypos;
            
            pixelsChecked[pxIdx] = true;
            
            lFillLoc--;
            pxIdx--;
            
            // lFillLoc < 0 is tested first, so the index just before the row start is never read.
            if(lFillLoc < 0 || (pixelsChecked[pxIdx]) || !CheckPixel(pxIdx)) break;
        }
        
		if(lFillLoc >= 0 && pxIdx >= 0 && pxIdx < pixels.length)
			leftsideIndex.add(new H5Point(pxIdx%width, pxIdx/width));
	        
        lFillLoc++;
        
        int rFillLoc = x;
        pxIdx = (width * y) + x;
        while(true) {
            xpos = pxIdx % width;
            ypos = pxIdx / width;
            
            if(xpos < left) left = xpos;
            if(xpos > right) right = xpos;
            if(ypos < top) top = ypos;
            if(ypos > bottom) bottom = ypos;
            
            pixelsChecked[pxIdx] = true;
            
            rFillLoc++;
            pxIdx++;
            
            // rFillLoc >= width is tested first, so the next row's first pixel, or the index past
            // the array, is never read.
            if(rFillLoc >= width || (pixelsChecked[pxIdx]) || !CheckPixel(pxIdx)) break;
        }
        
		if(rFillLoc < width && pxIdx >= 0 && pxIdx < pixels.length)
			rightsideIndex.add(new H5Point(pxIdx%width, pxIdx/width));
	        
        rFillLoc--;
        FloodFillRange r = new FloodFillRange(lFillLoc, rFillLoc, y);
        ranges.offer(r);
    }
    
    /**
     * Inclusive box test per channel: with start red 100 and tolerance 50, red 50..150 passes, and
     * all four channels must pass.
     */
    protected boolean CheckPixel(int px) {
    	int red = Color.red(pixels[px]);
    	int green = Color.green(pixels[px]);
    	int blue = Color.blue(pixels[px]);
    	int alpha = Color.alpha(pixels[px]);
        
        return (red >= (startColor[1] - tolerance[1]) && red <= (startColor[1] + tolerance[1]) &&
        		green >= (startColor[2] - tolerance[2]) && green <= (startColor[2] + tolerance[2]) &&
        		blue >= (startColor[3] - tolerance[3]) && blue <= (startColor[3] + tolerance[3]) && 
        		alpha >= (startColor[0] - tolerance[0]) && alpha <= (startColor[0] + tolerance[0]));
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
