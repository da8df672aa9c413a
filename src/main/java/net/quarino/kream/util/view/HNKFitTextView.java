/*
 * Keeps the text style a caller sets as plain fields, starting from opaque white text, no shadow
 * or bold, an opaque black outline of scale 0, centred alignment and no font. Each setter writes
 * its field and calls invalidate only when the new value differs, so setting the value already
 * held costs no redraw.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

/**
 * A View (not a TextView) that takes the text style LKTextViewPropSet applies: colour, scale,
 * shadow, bold, outline, alignment and font. Each setter redraws only on a change, like
 * LKTextNode's.
 */
public class HNKFitTextView extends View {
	public enum TextAlign { LEFT, RIGHT, CENTER }

	private int mTextColor = 0xFFFFFFFF;
	private float mScale = 1.0f;
	private boolean mIsShadow = false;
	private boolean mIsBold = false;
	private int mStrokeColor = 0xFF000000;
	private float mStrokeScale = 0.0f;
	private TextAlign mTextAlign = TextAlign.CENTER;
	private Typeface mFont = null;

	public HNKFitTextView(Context context) {
		super(context);
	}

	public void setTextColor(int textColor) {
		if(mTextColor != textColor) { mTextColor = textColor; invalidate(); }
	}
	/**
	 * Floats are compared with !=, and NaN never equals itself, so setting a NaN scale redraws on
	 * every call.
	 */
	public void setScale(float scale) {
		if(mScale != scale) { mScale = scale; invalidate(); }
	}
	public void setShadow(boolean isShadow) {
		if(mIsShadow != isShadow) { mIsShadow = isShadow; invalidate(); }
	}
	public void setBold(boolean isBold) {
		if(mIsBold != isBold) { mIsBold = isBold; invalidate(); }
	}
	public void setStrokeColor(int strokeColor) {
		if(mStrokeColor != strokeColor) { mStrokeColor = strokeColor; invalidate(); }
	}
	public void setStrokeScale(float strokeScale) {
		if(mStrokeScale != strokeScale) { mStrokeScale = strokeScale; invalidate(); }
	}
	public void setTextAlign(TextAlign textAlign) {
		if(mTextAlign != textAlign) { mTextAlign = textAlign; invalidate(); }
	}
	/**
	 * Typefaces are compared by reference, so an equal but distinct Typeface object still counts
	 * as a change and redraws.
	 */
	public void setFont(Typeface font) {
		if(mFont != font) { mFont = font; invalidate(); }
	}
}
