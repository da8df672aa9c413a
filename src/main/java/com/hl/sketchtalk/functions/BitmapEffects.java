package com.hl.sketchtalk.functions;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.hl.sketchtalk.components.BitmapWrapper;

import net.quarino.kream.util.image.HNKBitmapEffects;

/**
 * The editor's pixel effects on BitmapWrappers. Blur, sharpen, mosaic, desaturate and the HSV
 * change are done by the library's HNKBitmapEffects; inversion and contrast are done here. The
 * region effects edit the bitmap in place. brush is true for the effect brush and false for a
 * whole layer or selection; either way the region is first clipped to the bitmap, since the
 * library skips a region that crosses an edge.
 */
public class BitmapEffects {

	/**
	 * The region clipped to the bitmap, as {left, top, width, height}, or null when nothing is
	 * left of it.
	 */
	static int[] clip(BitmapWrapper bm, int left, int top, int width, int height) {
		if (bm == null || !bm.isUsable())
			return null;
		int l = Math.max(0, left);
		int t = Math.max(0, top);
		int r = Math.min(bm.getWidth(), left + width);
		int b = Math.min(bm.getHeight(), top + height);
		if (r <= l || b <= t)
			return null;
		return new int[] { l, t, r - l, b - t };
	}

	public static void fastBlur(BitmapWrapper bm, boolean brush, int left, int top, int width, int height, int radius) {
		int[] c = clip(bm, left, top, width, height);
		if (c != null)
			HNKBitmapEffects.fastBlur(bm.getBitmap(), c[0], c[1], c[2], c[3], radius);
	}

	public static void fastSharpen(BitmapWrapper bm, boolean brush, int left, int top, int width, int height) {
		int[] c = clip(bm, left, top, width, height);
		if (c != null)
			HNKBitmapEffects.fastSharpen(bm.getBitmap(), c[0], c[1], c[2], c[3]);
	}

	public static void fastMosaic(BitmapWrapper bm, boolean brush, int left, int top, int width, int height) {
		int[] c = clip(bm, left, top, width, height);
		if (c != null)
			HNKBitmapEffects.fastMosaic(bm.getBitmap(), c[0], c[1], c[2], c[3]);
	}

	public static void desaturate(BitmapWrapper bm) {
		if (bm != null && bm.isUsable())
			HNKBitmapEffects.desaturate(bm.getBitmap());
	}

	/**
	 * Inverts red, green and blue; alpha is kept.
	 */
	public static void invert(BitmapWrapper bm) {
		if (bm == null || !bm.isUsable())
			return;
		Bitmap b = bm.getBitmap();
		int[] pix = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int i = 0; i < pix.length; i++)
			pix[i] = (pix[i] & 0xFF000000) | (~pix[i] & 0x00FFFFFF);
		b.setPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}

	/**
	 * Writes src into dst (the same size, or the same bitmap) with hue turned by hue degrees,
	 * saturation and brightness moved by sat and bri (-1..1), then contrast scaled by 1 + con
	 * around mid grey.
	 */
	public static void changeHSVC(BitmapWrapper src, BitmapWrapper dst, float hue, float sat, float bri, float con) {
		if (src == null || dst == null || !src.isUsable() || !dst.isUsable())
			return;
		HNKBitmapEffects.changeHSVC(src.getBitmap(), dst.getBitmap(), hue, sat, bri, con, 1f);
		if (con == 0f)
			return;
		Bitmap b = dst.getBitmap();
		int[] pix = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		float f = 1f + con;
		for (int i = 0; i < pix.length; i++) {
			int p = pix[i];
			pix[i] = Color.argb(Color.alpha(p), contrast(Color.red(p), f), contrast(Color.green(p), f), contrast(Color.blue(p), f));
		}
		b.setPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}

	static int contrast(int c, float f) {
		int v = Math.round((c - 128) * f + 128);
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
