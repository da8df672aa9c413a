/*
 * Image effects on Android Bitmaps, all as static methods with no per-call state kept between
 * them. Sampling queries walk a bitmap at a fixed pixel stride to estimate average colour, peak
 * alpha or opacity. Region filters (mosaic, stack-style box blur, 3x3 sharpen) copy a rectangle
 * out with getPixels, rewrite the ARGB ints and write them back into the same bitmap, so it must
 * be mutable; each then recycles and clears the shared static maskBitmap. The src-to-dst colour
 * operations split one shared pixel array into five contiguous slices, one per thread, and join
 * every thread before writing the array to dst.
 */
package net.quarino.kream.util.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class HNKBitmapEffects
{
	/**
	 * Shared across calls; never assigned here, but each region filter recycles it through
	 * HNKBitmapManager and sets it to null after writing its pixels.
	 */
	static Bitmap maskBitmap = null;
	/**
	 * Cell edge length in pixels for fastMosaic, which also snaps the region's origin and size
	 * down to multiples of it.
	 */
	static float gridSize = 20f;
	/**
	 * 3x3 sharpen kernel: the centre 1.8 minus four neighbours of 0.2 sums to 1.0, so flat areas
	 * keep their colour.
	 */
	static float[][]sharpenMatrix =		{{0f,-0.2f,0f},
										{-0.2f,1.8f,-0.2f},
										{0f,-0.2f,0f}};
	/**
	 * Milder kernel actually used by fastSharpen; 1.2 minus 4 x 0.05 also sums to 1.0.
	 */
	static float[][]sharpenMatrixForMask =	{{0f,-0.05f,0f},
										{-0.05f,1.2f,-0.05f},
										{0f,-0.05f,0f}};
	/**
	 * Averages each ARGB channel over pixels taken every res/resolution positions in row-major
	 * order, where res is the pixel count; a null bitmap gives fully transparent black.
	 */
	public static int getAverageColor(Bitmap bit, int resolution)
	{
		if (bit == null) return Color.argb(0,0,0,0);
		else
		{
			int width, res;
			width = bit.getWidth();
			res = width * bit.getHeight();
			
			int sampling;
			
			// An out-of-range sample count samples a single pixel.
			if (resolution <= 0 || resolution > res)  sampling = res;
			else sampling = res / resolution;
				     
			     
			// Channel sums are long so that adding up to 255 per pixel over a large bitmap cannot
			// overflow.
			long red = 0, blue = 0, green = 0, alphas = 0, count = 0;
			
			// Example: 100x100 with resolution 50 gives sampling 200, so i = 0, 200, ..., 9800
			// makes 50 samples; i = 200 maps to x = 0, y = 2. A count that does not divide res can
			// add one sample, e.g. resolution 3 gives stride 3333 and samples 0, 3333, 6666, 9999.
			for (int i=0; i<res; i+=sampling)
			{
			     int x = i%width;
			     int y = i/width;
			     int pixel = bit.getPixel(x, y);
			     red += Color.red(pixel);
			     green += Color.green(pixel);
			     blue += Color.blue(pixel);
			     alphas += Color.alpha(pixel);
			     count++;
			}
			return Color.argb((int)(alphas/count), (int)(red/count), (int)(green/count), (int)(blue/count));
			
		}
	}
	
	/**
	 * Returns the largest sampled alpha scaled to 0..1, stopping at the first fully opaque sample
	 * with 1; a peak alpha of 128 gives about 0.502, and a null bitmap gives 0.
	 */
	public static float getMaxAlpha(Bitmap bit, int resolution)
	{
		if (bit != null)
		{
			int width, res;
			width = bit.getWidth();
			res = width * bit.getHeight();
				
			int sampling;
			
			// Same stride rule as getAverageColor: an out-of-range count samples only pixel 0.
			if (resolution <= 0 || resolution > res)  sampling = res;
			else sampling = res / resolution;
				     
			     
			int alphas = 0;
		
			for (int i=0; i<res; i+=sampling)
			{
			     int x = i%width;
			     int y = i/width;
			     int pixel = bit.getPixel(x, y);
			     int alpha = Color.alpha(pixel);
			     if (alpha == 0xff)
			    	 return 1;
			     else
			     {
		    		 if (alpha > alphas)
			    		 alphas = alpha;
		    	 }
			}
			
			return alphas / 255f;	
		}
		else return 0f;
	}
	
	/**
	 * A bitmap without an alpha channel counts as opaque with no sampling; otherwise the first
	 * sampled alpha below 255 ends the loop with false. Null returns false.
	 */
	public static boolean isOpaque(Bitmap bit, int resolution)
	{
		if (bit == null) return false;
		else if (!bit.hasAlpha()) return true;
		else
		{
			int width, res;
			width = bit.getWidth();
			res = width * bit.getHeight();
			
			boolean opaque = true;
				
			int sampling;
			
			if (resolution <= 0 || resolution > res)  sampling = res;
			else sampling = res / resolution;
			
			for (int i=0; i<res; i+=sampling)
			{
			     int x = i%width;
			     int y = i/width;
			     int pixel = bit.getPixel(x, y);
			     int alpha = Color.alpha(pixel);
			     if (alpha != 255)
			     {
			    	 opaque = false;
			    	 break;
			     }
			}
			return opaque;
		}
	}
	
	
	/**
	 * Pixelates the rectangle in place after checking that it lies within the bitmap; if it does
	 * not, or the bitmap is null or recycled, nothing changes.
	 */
	public static void fastMosaic(Bitmap original, int left, int top, int width, int height)
	{
		if (original != null && !original.isRecycled())
		{
			if (left >= 0 && top >= 0 && (left+width) <= original.getWidth() && (top+height) <= original.getHeight())
			{
				// Align the area to the grid.
				left = (int)(gridSize * Math.floor(left / gridSize));
				// Rounding down keeps the snapped rectangle inside the checked one: left 35
				// becomes 20 and width 47 becomes 40, so right edge 60 stays within the original
				// 82.
				width = (int)(gridSize * Math.floor(width / gridSize));
				top = (int)(gridSize * Math.floor(top / gridSize));
				height = (int)(gridSize * Math.floor(height / gridSize));
				
				//얻을거
				int[] originalpix = new int[width * height];
				original.getPixels(originalpix, 0, width, left, top, width, height);
				
				//쓸거
				int[] pix = new int[width * height];
	            
	            int p1, p1color;
				
	            // Because width and height are now exact multiples of gridSize, ceil gives the
	            // exact cell count, e.g. 40/20 = 2, and every cell fits fully inside the arrays.
	            int numGridWidth = (int) Math.ceil(width / gridSize);
	            int numGridHeight = (int) Math.ceil(height / gridSize);
				
	            int w = width;
	            int h = height;
				for (int j=0; j<numGridHeight; j++)
					for (int i=0; i<numGridWidth; i++)
					{
						// Each grid cell takes the color of its top-left pixel.
						p1 = (int)(j * gridSize * w  +  i * gridSize);
						p1color = originalpix[p1];
						for (int v=0; v<gridSize; v++)
						{
							for (int u=0; u<gridSize; u++)
							{
								// Index guards keep each write inside pix; the flat index is row
								// (j*gridSize+v) times stride w plus column (i*gridSize+u).
								if ( !((j * gridSize + v) * w + i * gridSize + u < 0))
									if ( !((j * gridSize + v) * w + i * gridSize + u >= w*h))
										pix[(int)((j * gridSize + v) * w + i * gridSize + u)] = p1color;
							}
						}
					}
				// Writes the mosaic into the snapped rectangle, which can be smaller than the one
				// passed in.
				original.setPixels(pix, 0, width, left, top, width, height);
				
				if (maskBitmap != null && !maskBitmap.isRecycled())
				{
					HNKBitmapManager.recycle(maskBitmap);
					maskBitmap = null;
				}
			}	
		}
	}
	
	
	/**
	 * Blurs the rectangle in place with a running, triangle-weighted sum: one horizontal pass from
	 * pix into pixBuffer, one vertical pass back into pix, on alpha-premultiplied colour. A radius
	 * of -1 means 15.
	 */
	public static void fastBlur(Bitmap original, int left, int top, int width, int height, int radius)
	{
		if (radius == -1) radius = 15;
		
		if (original != null && !original.isRecycled())
		{
			if (left >= 0 && top >= 0 && (left+width) <= original.getWidth() && (top+height) <= original.getHeight())
			{
				//쓸거
				int[] pix = new int[width * height];
				original.getPixels(pix, 0, width, left, top, width, height);
				// Premultiply alpha.
				for (int i=0; i<height; i++)
				{
					for (int j=0; j<width; j++)
					{
						// Premultiplies each channel by alpha/255 so transparent pixels add no
						// colour to the blur; compound assignment truncates, e.g. red 200 at alpha
						// 128 becomes 100.
						int alpha = pix[i*width+j];
						int a = Color.alpha(alpha);
						int r = Color.red(alpha);
						int gr = Color.green(alpha);
						int b = Color.blue(alpha);
						float f = a / 255f;
						r *=  f;
						gr *=  f;
						b *=  f;
						
						pix[i*width+j] = Color.argb(a, r,gr,b);
					}
				}
				
				//-----------------블러 시작----------------------------------
			    int w=width,h=height;
				int[] pixBuffer = new int[width * height];
				 // Copy the pixels to a temporary int array.
		        original.getPixels(pixBuffer, 0, width, left, top, width, height);
		        int wm = w - 1;
		        int hm = h - 1;
		        int wh = w * h;
		        // Window width in pixels, e.g. 31 for radius 15.
		        int div = radius + radius + 1;
		 
		        int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
		        int vmin[] = new int[Math.max(w, h)];
		        int asum;
		        // divsum = ((div+1)/2)^2 equals the sum of the weights r1-|i| over the window:
		        // radius 15 gives 16*16 = 256. dv then maps any weighted sum up to 255*divsum to
		        // its average by table lookup instead of division.
		        int divsum = (div + 1) >> 1;
		        divsum *= divsum;
		        int dv[] = new int[256 * divsum];
		        for (i = 0; i < 256 * divsum; i++) {
		            dv[i] = (i / divsum);
		        }
		 
		        yw = yi = 0;
		 
		        // Circular buffer of the div ARGB samples currently in the window; stackpointer
		        // marks the centre entry.
		        int[][] stack = new int[div][4];
		        int stackpointer;
		        int stackstart;
		        int[] sir;
		        int rbs;
		        int r1 = radius + 1;
		        int routsum, goutsum, boutsum, aoutsum;
		        int rinsum, ginsum, binsum, ainsum;
		        // Horizontal pass: pix -> pixBuffer.
		        for (y = 0; y < h; y++) {
		 
		            // Every row starts from zeroed sums; the out sums hold the left half plus
		            // centre, the in sums the right half.
		            aoutsum = asum = routsum = goutsum = boutsum = rsum = gsum = bsum = rinsum = ginsum = binsum = ainsum = 0;
		            for (i = -radius; i <= radius; i++) {
		                // Positions past either edge are clamped, so the first and last pixels of
		                // a row repeat to fill the window.
		                p = pix[yi + Math.min(wm, Math.max(i, 0))];
		                sir = stack[i + radius];
		                
		                //알파
		                sir[0] = Color.alpha(p);
		                //r
		                sir[1] = Color.red(p);
		                //g
		                sir[2] = Color.green(p);
		                //b
		                sir[3] = Color.blue(p);
		                
		                // Weight falls from r1 at the centre to 1 at the window ends, e.g. 16 down
		                // to 1 for radius 15.
		                rbs = r1 - Math.abs(i);
		                asum += sir[0] * rbs;
		                rsum += sir[1] * rbs;
		                gsum += sir[2] * rbs;
		                bsum += sir[3] * rbs;
		                
		                if (i > 0) {
		                	ainsum += sir[0];
		                    rinsum += sir[1];
		                    ginsum += sir[2];
		                    binsum += sir[3];
		                } else {
		                	aoutsum += sir[0];
		                    routsum += sir[1];
		                    goutsum += sir[2];
		                    boutsum += sir[3];
		                }
		            }
		            stackpointer = radius;
		 
		            for (x = 0; x < w; x++) {
		 
		                // Writes the window average for x before sliding the window one pixel
		                // right.
		                pixBuffer[yi] = Color.argb(dv[asum], dv[rsum], dv[gsum], dv[bsum]);
		                
		                // Sliding right lowers every left-half weight by one, which removes outsum
		                // from the total.
		                asum -= aoutsum;
		                rsum -= routsum;
		                gsum -= goutsum;
		                bsum -= boutsum;
		 
		                // stackstart is the oldest slot, the one leaving the window; adding div
		                // before the modulus keeps the index non-negative.
		                stackstart = stackpointer - radius + div;
		                sir = stack[stackstart % div];
		                
		                aoutsum -= sir[0];
		                routsum -= sir[1];
		                goutsum -= sir[2];
		                boutsum -= sir[3];
		                
		 
		                if (y == 0) {
		                    // Clamped entering column cached on the first row and reused for all
		                    // later rows since it depends only on x.
		                    vmin[x] = Math.min(x + radius + 1, wm);
		                }
		                p = pix[yw + vmin[x]];
		 
		                //알파
		                sir[0] = Color.alpha(p);
		                //r
		                sir[1] = Color.red(p);
		                //g
		                sir[2] = Color.green(p);
		                //b
		                sir[3] = Color.blue(p);
		 
		                ainsum += sir[0];
		                rinsum += sir[1];
		                ginsum += sir[2];
		                binsum += sir[3];
		                
		                // The entering pixel joins the right half, and every right-half weight
		                // grows by one, so insum is added to the total.
		                asum += ainsum;
		                rsum += rinsum;
		                gsum += ginsum;
		                bsum += binsum;
		 
		                // The centre advances; the new centre entry moves from the in sums to the
		                // out sums.
		                stackpointer = (stackpointer + 1) % div;
		                sir = stack[stackpointer % div];
		 
		                aoutsum += sir[0];
		                routsum += sir[1];
		                goutsum += sir[2];
		                boutsum += sir[3];
		                
		                ainsum -= sir[0];
		                rinsum -= sir[1];
		                ginsum -= sir[2];
		                binsum -= sir[3];
		                
		                yi++;
		            }
		            yw += w;
		        }
		        // Vertical pass: pixBuffer -> pix.
		        for (x = 0; x < w; x++) {
		            aoutsum = asum = routsum = goutsum = boutsum = rsum = gsum = bsum = rinsum = ginsum = binsum = ainsum = 0;
		            // yp runs as a row offset starting radius rows above the top; Math.max(0, yp)
		            // clamps those rows to row 0.
		            yp = -radius * w;
		            for (i = -radius; i <= radius; i++) {
		                yi = Math.max(0, yp) + x;
		 
		                sir = stack[i + radius];
		 
		                //알파
		                sir[0] = Color.alpha(pixBuffer[yi]);
		                //r
		                sir[1] = Color.red(pixBuffer[yi]);
		                //g
		                sir[2] = Color.green(pixBuffer[yi]);
		                //b
		                sir[3] = Color.blue(pixBuffer[yi]);
		                
		                rbs = r1 - Math.abs(i);
		                
		                asum += sir[0] * rbs;
		                rsum += sir[1] * rbs;
		                gsum += sir[2] * rbs;
		                bsum += sir[3] * rbs;
		 
		                if (i > 0) {
		                	ainsum += sir[0];
		                    rinsum += sir[1];
		                    ginsum += sir[2];
		                    binsum += sir[3];
		                } else {
		                	aoutsum += sir[0];
		                    routsum += sir[1];
		                    goutsum += sir[2];
		                    boutsum += sir[3];
		                }
		 
		                // yp stops advancing once i reaches the last row index, so for short
		                // images the bottom row repeats, e.g. with h = 5 it stays at row 4.
		                if (i < hm) {
		                    yp += w;
		                }
		            }
		            yi = x;
		            stackpointer = radius;
		            for (y = 0; y < h; y++) 
		            {
		                pix[yi] = Color.argb(dv[asum], dv[rsum], dv[gsum], dv[bsum]);
		                
		                asum -= aoutsum;
		                rsum -= routsum;
		                gsum -= goutsum;
		                bsum -= boutsum;
		                
		                stackstart = stackpointer - radius + div;
		                sir = stack[stackstart % div];
		 
		                aoutsum -= sir[0];
		                routsum -= sir[1];
		                goutsum -= sir[2];
		                boutsum -= sir[3];
		 
		                if (x == 0) {
		                    // Cached on the first column as a flat row offset (clamped row times
		                    // w) so later columns only add x.
		                    vmin[y] = Math.min(y + r1, hm) * w;
		                }
		                p = x + vmin[y];
		 
		                //알파
		                sir[0] = Color.alpha(pixBuffer[p]);
		                //r
		                sir[1] = Color.red(pixBuffer[p]);
		                //g
		                sir[2] = Color.green(pixBuffer[p]);
		                //b
		                sir[3] = Color.blue(pixBuffer[p]);
		 
		                ainsum += sir[0];
		                rinsum += sir[1];
		                ginsum += sir[2];
		                binsum += sir[3];
		                
		                asum += ainsum;
		                rsum += rinsum;
		                gsum += ginsum;
		                bsum += binsum;
		 
		                stackpointer = (stackpointer + 1) % div;
		                sir = stack[stackpointer];
		 
		                aoutsum += sir[0];
		                routsum += sir[1];
		                goutsum += sir[2];
		                boutsum += sir[3];
		                
		                ainsum -= sir[0];
		                rinsum -= sir[1];
		                ginsum -= sir[2];
		                binsum -= sir[3];
		 
		                yi += w;
		            }
		        }

		        
		        //언프리멀티
		        for (int y2=0; y2<height; y2++)
		        {
		        	for (int x2=0; x2<width; x2++)
		        	{
		        		int thecolor = pix[y2*width+x2];
		        		// Undoes the premultiply by scaling colour by 255/alpha, e.g. alpha 128
		        		// and red 100 give 199.
		        		int fa = Color.alpha(thecolor) & 0xff;
		        		int fr = Color.red(thecolor) & 0xff;
		        		int fg = Color.green(thecolor) & 0xff;
		        		int fb = Color.blue(thecolor) & 0xff;
		        		float f = 255f / fa;
		        		
		        		fr *= f;
		        		fg *= f;
		        		fb *= f;
		        		pix[y2*width+x2] = Color.argb(fa, fr, fg, fb);
		        	}
		        }
				//-------------블러 끝------------------------------------------
				original.setPixels(pix, 0, width, left, top, width, height);
				
				// Same shared mask release as the other region filters.
				if (maskBitmap != null && !maskBitmap.isRecycled())
				{
					HNKBitmapManager.recycle(maskBitmap);
					maskBitmap = null;
				}
			}
		}
	}
	
	/**
	 * Sharpens the rectangle in place with sharpenMatrixForMask, filtering alpha as well as colour
	 * and clamping results to 0..255.
	 */
	public static void fastSharpen(Bitmap original, int left, int top, int width, int height)
	{
		if (original != null && !original.isRecycled())
		{
			if (left >= 0 && top >= 0 && (left+width) <= original.getWidth() && (top+height) <= original.getHeight())
			{
				//얻을거
				int w = width;
				// Neighbours are always read from this untouched copy, so already sharpened pixels
				// never feed later ones.
				int[] originalpix = new int[width * height];
				original.getPixels(originalpix, 0, w, left, top, width, height);
				
				//쓸거
				int h = height;
				int[] pix = new int[width * height];
				original.getPixels(pix, 0, w, left, top, width, height);
				float fa, fr, fg, fb;
				for (int y=0; y<h; y++)
				{
					for (int x=0; x<w; x++)
					{
						//기본 초기화.
						fa = 0;
						fr = 0;
						fg = 0;
						fb = 0;
						//여덟칸의 색 얻기.
						for (int mjy=-1; mjy <= 1; mjy++)
						{
							int y0 = y + mjy;
							{
								for (int mjx=-1; mjx <= 1; mjx++)
								{
									int x0 = x + mjx;
									// Out-of-range neighbours are skipped rather than clamped, so
									// border weights sum above 1, e.g. 1.1 at a corner, which
									// brightens edges slightly.
									if (x0 >= 0 && x0 < w && y0 >= 0 && y0 < h)
									{
										int theColor = originalpix[y0*w + x0];
										
										float a = Color.alpha(theColor);
										float r = Color.red(theColor);
										float g = Color.green(theColor);
										float b = Color.blue(theColor);
										
										fa += sharpenMatrixForMask[mjy+1][mjx+1] * a;
										fr += sharpenMatrixForMask[mjy+1][mjx+1] * r;
										fg += sharpenMatrixForMask[mjy+1][mjx+1] * g;
										fb += sharpenMatrixForMask[mjy+1][mjx+1] * b;
									}
								}
							}
						}
						//0이하나 255이상 것들은 짜른다.
						if (fa > 255f) fa = 255f; if (fa < 0f) fa = 0f;
						if (fr > 255f) fr = 255f; if (fr < 0f) fr = 0f;
						if (fg > 255f) fg = 255f; if (fg < 0f) fg = 0f;
						if (fb > 255f) fb = 255f; if (fb < 0f) fb = 0f;
						//값들을 입력한다
						pix[y*w+x] = Color.argb((int)fa, (int)fr, (int)fg, (int)fb);
					}
				}
				
				original.setPixels(pix, 0, w, left, top, width, height);
				
				if (maskBitmap != null && !maskBitmap.isRecycled())
				{
					HNKBitmapManager.recycle(maskBitmap);
					maskBitmap = null;
				}
			}
		}
	}
	
	/**
	 * Replaces each pixel's colour with the plain mean of red, green and blue, keeping its alpha;
	 * (30, 60, 90) becomes (60, 60, 60).
	 */
	public static void desaturate(Bitmap bi)
	{
		if (bi != null && !bi.isRecycled())
		{
			int[] pix = new int[bi.getWidth() * bi.getHeight()];
			bi.getPixels(pix, 0, bi.getWidth(), 0, 0, bi.getWidth(), bi.getHeight());
			int a, r, g, b, avr;
			for (int i=0; i<pix.length; i++)
			{
				a = Color.alpha(pix[i]);
				r = Color.red(pix[i]);
				g = Color.green(pix[i]);
				b = Color.blue(pix[i]);
				
				avr = (int)((r+g+b) / 3f);
				pix[i] = Color.argb(a, avr, avr, avr);
			}
			bi.setPixels(pix, 0, bi.getWidth(), 0, 0, bi.getWidth(), bi.getHeight());
		}
	}
	
	/**
	 * Adds hue, saturation and value offsets in HSV space and scales alpha, reading src and
	 * writing dst, which must have the same size; otherwise nothing happens.
	 */
	public static void changeHSVC(final Bitmap src, final Bitmap dst, final float hue, final float sat, final float bri, final float con, final float alpha)
	{
		if (src != null && dst != null && src.getWidth() == dst.getWidth() && src.getHeight() == dst.getHeight())
		{
			final int width = src.getWidth();
			final int height = src.getHeight();
			final int[] colors = new int[width*height];
			
			src.getPixels(colors, 0, width, 0, 0, width, height);
			
			// Fixed thread count; each thread works on its own index range, so no two threads
			// write the same entry of colors.
			final int CORES = 5;
			Thread[] t = new Thread[CORES];
			
			// Slice size rounded up so five slices cover every pixel: 12 pixels give step 3, and
			// the fifth slice 12..15 is capped to 12 and stays empty.
			final int step = (int)Math.ceil(width * height / (float)CORES);
			
			for (int i=0; i<t.length; i++)
			{
				final int order = i;
				t[i] = new Thread(new Runnable(){
					@Override
					public void run() 
					{
						float[] hsv = new float[3];
						
						int prevMax = step * order;
						int curMax = step * (order+1);
						
						if (curMax > width*height) curMax = width*height;
						
						for (int i=prevMax; i<curMax; i++)
						{
							Color.colorToHSV(colors[i], hsv);
							hsv[0] += hue;
							hsv[1] += sat;
							hsv[2] += bri;
							
							// Hue wraps into 0..360, e.g. -30 becomes 330; saturation and value
							// are then clamped to 0..1.
							hsv[0] %= 360f;
							if (hsv[0] < 0f) hsv[0] += 360f;
							hsv[1] = (hsv[1] >= 1f) ? 1f : hsv[1];
							hsv[2] = (hsv[2] >= 1f) ? 1f : hsv[2];
							
							hsv[1] = (hsv[1] < 0f) ? 0f : hsv[1];
							hsv[2] = (hsv[2] < 0f) ? 0f : hsv[2];
							
							int newColor = Color.HSVToColor(hsv);
							// Alpha is the source alpha times the factor, capped at 255.
							int a = (int)Math.min(Color.alpha(colors[i]) * alpha, 255f);
							int r, g, b;
							r =  Color.red(newColor);
							g =  Color.green(newColor);
							b =  Color.blue(newColor);
							
							colors[i] = Color.argb(a, r, g, b);
						}
						
					}
					
				});
				t[i].start();
			}
			
			// Joining every thread before setPixels ensures all slices have been written to
			// colors.
			for (int i=0; i<CORES; i++)
			{
				try
				{
					t[i].join();
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			
			// dst may be the same bitmap as src, as the whole array is read before any writes.
			dst.setPixels(colors, 0, width, 0, 0, width, height);
		}
	}
	
	/**
	 * Multiplies each pixel's alpha by the factor, capped at 255, with colour unchanged; same size
	 * check and five-thread slicing as changeHSVC.
	 */
	public static void changeAlpha(final Bitmap src, final Bitmap dst, final float alpha)
	{
		if (src != null && dst != null && src.getWidth() == dst.getWidth() && src.getHeight() == dst.getHeight())
		{
			final int width = src.getWidth();
			final int height = src.getHeight();
			final int[] colors = new int[width*height];
			
			src.getPixels(colors, 0, width, 0, 0, width, height);
			
			final int CORES = 5;
			Thread[] t = new Thread[CORES];
			
			final int step = (int)Math.ceil(width * height / (float)CORES);
			
			for (int i=0; i<t.length; i++)
			{
				final int order = i;
				t[i] = new Thread(new Runnable(){
					@Override
					public void run() 
					{
						int prevMax = step * order;
						int curMax = step * (order+1);
						
						if (curMax > width*height) curMax = width*height;
						
						for (int i=prevMax; i<curMax; i++)
						{
							float a = Color.alpha(colors[i]) * alpha;
							if (a > 255f) a = 255f;
							colors[i] = Color.argb((int)a, Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i]));
						}
						
					}
					
				});
				t[i].start();
			}
			
			for (int i=0; i<CORES; i++)
			{
				try
				{
					t[i].join();
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			
			dst.setPixels(colors, 0, width, 0, 0, width, height);
		}
	}
	
	/**
	 * Tints every pixel toward tgtColor by brightness using the per-pixel colorize overloads,
	 * optionally multiplying in the target alpha; same five-thread slicing as changeHSVC.
	 */
	public static void colorize(final Bitmap src, final Bitmap dst, final int tgtColor, final boolean withAlpha)
	{
		if (src != null && dst != null && src.getWidth() == dst.getWidth() && src.getHeight() == dst.getHeight())
		{
			final int width = src.getWidth();
			final int height = src.getHeight();
			final int[] colors = new int[width*height];
			
			src.getPixels(colors, 0, width, 0, 0, width, height);
			
			final int CORES = 5;
			Thread[] t = new Thread[CORES];
			
			final int step = (int)Math.ceil(width * height / (float)CORES);
			
			for (int i=0; i<t.length; i++)
			{
				final int order = i;
				t[i] = new Thread(new Runnable(){
					@Override
					public void run() 
					{
						int prevMax = step * order;
						int curMax = step * (order+1);
						
						if (curMax > width*height) curMax = width*height;
						
						if (withAlpha)
						{
							for (int i=prevMax; i<curMax; i++)
								colors[i] = colorizeWithAlpha(colors[i], tgtColor);
						}
						else
						{
							for (int i=prevMax; i<curMax; i++)
								colors[i] = colorize(colors[i], tgtColor);
						}
						
					}
					
				});
				t[i].start();
			}
			
			for (int i=0; i<CORES; i++)
			{
				try
				{
					t[i].join();
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			
			dst.setPixels(colors, 0, width, 0, 0, width, height);
		}
	}
	
	/**
	 * Maps source brightness onto the target colour: mid-grey gives the target itself, brighter
	 * pixels blend toward white and darker toward black. Source alpha is kept; target alpha is
	 * ignored.
	 */
	public static int colorize(int srcColor, int tgtColor)
	{
		float grayLevel = (Color.red(srcColor) + Color.green(srcColor) + Color.blue(srcColor)) / 3f;
		
		// Grey 0..255 becomes roughly -1..1, with 128 mapping to 0.
		grayLevel = (grayLevel-128f)/128f;
		
		float red, green, blue, pRed, pGreen, pBlue;
		pRed = Color.red(tgtColor);
		pGreen = Color.green(tgtColor);
		pBlue = Color.blue(tgtColor);
		
		// Example with target (200, 100, 0): grey 192 gives 0.5 and (227, 177, 127); grey 64 gives
		// -0.5 and (100, 50, 0).
		if (grayLevel > 0f)
		{
			red = pRed + (255f-pRed) * grayLevel;
			green = pGreen + (255f-pGreen) * grayLevel;
			blue = pBlue + (255f-pBlue) * grayLevel;
		}
		else
		{
			red = pRed + (pRed) * (grayLevel);
			green = pGreen + (pGreen) * (grayLevel);
			blue = pBlue + (pBlue) * (grayLevel);
		}
		
		return Color.argb(Color.alpha(srcColor), (int)red, (int)green, (int)blue);
	}
	
	/**
	 * Same tint, but the alphas multiply: source 200 with target 128 gives 200*128/255, about 100.
	 */
	public static int colorizeWithAlpha(int srcColor, int tgtColor)
	{
		float alpha = ((Color.alpha(srcColor) * Color.alpha(tgtColor)) /255f);
		int resultColor = colorize(srcColor, tgtColor);
		return Color.argb((int)alpha, Color.red(resultColor), Color.green(resultColor), Color.blue(resultColor));
	}
	
	/**
	 * Adds an outline of strokeColor around the content of a mutable bitmap by shrinking the image
	 * and drawing a coloured silhouette around it; strokes under 1 pixel do nothing.
	 */
	public static void stroke(Bitmap base, int strokeColor, float strokeSize)
	{
		if (base != null && !base.isRecycled() && base.isMutable())
		{
			if (strokeSize < 1)
				return;
			else
			{
				float centerX = base.getWidth() * 0.5f;
				float centerY = base.getHeight() * 0.5f;
				// The shrunken copy loses 2.1 times the stroke per dimension, e.g. 100 wide with
				// stroke 4 gives 91.
				Bitmap baseResized = HNKBitmapManager.createBitmap((int)(base.getWidth()-strokeSize*2.1f), (int)(base.getHeight()-strokeSize*2.1f), Bitmap.Config.ARGB_8888);
				// The silhouette is made at half size and scaled back up when drawn, which softens
				// its edge.
				Bitmap baseColored = HNKBitmapManager.createBitmap((int)(baseResized.getWidth() * 0.5f), (int)(baseResized.getHeight() * 0.5f), Bitmap.Config.ARGB_8888);

				
				Paint aaPaint = new Paint();
				aaPaint.setAntiAlias(true);
				aaPaint.setFilterBitmap(true);
				Canvas c = new Canvas(baseResized);
				c.drawBitmap(base, new Rect(0, 0, base.getWidth(), base.getHeight()), new Rect(0, 0, baseResized.getWidth(), baseResized.getHeight()), aaPaint);
				
				
				Canvas c1 = new Canvas(baseColored);
				c1.drawBitmap(base, new Rect(0, 0, base.getWidth(), base.getHeight()), new Rect(0, 0, baseColored.getWidth(), baseColored.getHeight()), aaPaint);
				int[] colorDateSource = new int[baseColored.getWidth()*baseColored.getHeight()];
				baseColored.getPixels(colorDateSource, 0, baseColored.getWidth(), 0, 0, baseColored.getWidth(), baseColored.getHeight());
				for (int i=0; i<colorDateSource.length; i++)
				{
					// Keeps 80% of the scaled alpha and replaces the colour with the stroke
					// colour, giving a semi-transparent silhouette.
					colorDateSource[i] = Color.argb((int)(0.8f*Color.alpha(colorDateSource[i])), Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor));
				}
				baseColored.setPixels(colorDateSource, 0, baseColored.getWidth(), 0, 0, baseColored.getWidth(), baseColored.getHeight());
				
				float stx, sty;
				
				int resolution;
				
				// Number of offset copies around the circle: 10 up to a stroke of 5, else twice
				// the stroke, e.g. 16 for 8.
				if (strokeSize > 5f)
					resolution = (int)(2 * strokeSize);
				else
					resolution = 10;
				Canvas c2 = new Canvas(base);
				// With alpha the stroke follows the shape's outline; an opaque bitmap instead gets
				// a solid border filled with the stroke colour.
				if (base.hasAlpha())
				{
					base.eraseColor(0);
					// Draw the colored silhouette around the center to build the stroke.
					for (int i=0; i<resolution; i++)
					{
						// Angles are evenly spaced over a full turn, each copy offset strokeSize
						// pixels from the centre.
						float angle = (float)(Math.PI*2 * (i / (float)resolution));
						stx = (float)Math.cos(angle) * strokeSize;
						sty = (float)Math.sin(angle) * strokeSize;
						RectF targetRect = new RectF();
						targetRect.left = centerX + stx - baseResized.getWidth() * 0.5f;
						targetRect.right = targetRect.left + baseResized.getWidth();
						targetRect.top = centerY + sty - baseResized.getHeight() * 0.5f;
						targetRect.bottom = targetRect.top + baseResized.getHeight();
						c2.drawBitmap(baseColored, new Rect(0, 0, baseColored.getWidth(), baseColored.getHeight()), targetRect, aaPaint);
					}
				}
				else
				{
					base.eraseColor(strokeColor);
				}
				
				// The shrunken original is drawn last, centred, so the stroke shows only around
				// it.
				c2.drawBitmap(baseResized, new Rect(0, 0, baseResized.getWidth(), baseResized.getHeight()), new RectF(centerX-baseResized.getWidth()*0.5f, centerY-baseResized.getHeight()*0.5f, centerX+baseResized.getWidth()*0.5f, centerY+baseResized.getHeight()*0.5f), aaPaint);

				// Both temporary bitmaps are released through HNKBitmapManager once drawing ends.
				HNKBitmapManager.recycle(baseResized);
				HNKBitmapManager.recycle(baseColored);
			}
		}
	}
}
