/*
 * Draws a time string inside a text node, with an optional AM/PM marker placed before or after it.
 * draw lets LKTextNode draw first. calculateDrawBounds then splits the node's unit area into two
 * fractional rects, one per text, and each text is drawn with the inherited drawText. The layout
 * measures both texts at reference sizes to get their proportions and compares them with the
 * node's aspect ratio. It then either places them side by side, centred horizontally, or fills the
 * width and centres vertically, and finally shifts both for left or right alignment. setText does
 * nothing here, so content comes only from setTimeText and setAMPMText.
 */
package net.quarino.kream.mylocker.widget.node;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;

public class LKClockNode extends LKTextNode {
	public static final int AMPM_TYPE_NONE = 0;
	public static final int AMPM_TYPE_FRONT = 1;
	public static final int AMPM_TYPE_BACK = 2;
	
	private int mAMPMType = AMPM_TYPE_FRONT; // None, front, back
	private String mAMPMText = null;
	private String mTimeText = null;
	/**
	 * Both rects use the same 0..1 units as the 0,0,1,1 node bounds, as fractions of the drawn
	 * width and height.
	 */
	private RectF mAMPMDrawBounds = new RectF();
	private RectF mTimeDrawBounds = new RectF();

	public LKClockNode(LKNodeView container) {
		super(container, new RectF(0, 0, 1, 1));
	}
	
	public void setTimeText(String timeText) {
		// The reference check covers two nulls; equals covers equal strings. invalidate runs only
		// on a real change.
		if (mTimeText == timeText || (mTimeText != null && mTimeText.equals(timeText)))
			return;
		
		mTimeText = timeText;
		invalidate();
	}
	
	public void setAMPMText(String ampmText) {
		if (mAMPMText == ampmText || (mAMPMText != null && mAMPMText.equals(ampmText)))
			return;
		
		mAMPMText = ampmText;
		invalidate();
	}
	
	public void setAMPMType(int newType) {
		if (mAMPMType == newType)
			return;
		mAMPMType = newType;
		invalidate();
	}
	
	@Override
	public void setText(String szText) {
		// Do not use 
	}
	
	@Override
	public void setFont(Typeface tf) {
		super.setFont(tf);
	}

	@Override
	public void setBold(boolean bold) {
		super.setBold(bold);
	}
	
	private void calculateDrawBounds(float width, float height) {
		// If a text that is drawn is null, the bounds keep their previous values.
		if (mTimeText == null || (mAMPMType != AMPM_TYPE_NONE && mAMPMText == null)) return;
		
		// With no marker, the time gets the full area.
		if (mAMPMType == AMPM_TYPE_NONE) {
			mAMPMDrawBounds.setEmpty();
			mTimeDrawBounds.set(0, 0, 1, 1);
		}
		else {
			mPaint.setAntiAlias(true);
			mPaint.setColor(mTextColor);
			mPaint.setFakeBoldText(mIsBold);
			mPaint.setTypeface(mFont);
			// The marker is measured at half the time's reference size (50 against 100), so its
			// proportions match a marker half as tall.
			mPaint.setTextSize(50);
			float ampmTextSize = mPaint.descent() - mPaint.ascent();
			// Padding of 0.1 plus 0.3 times mStrokeScale line heights leaves room for the outline,
			// which uses the same 0.3 stroke factor.
			float ampmWidth = mPaint.measureText(mAMPMText) + ampmTextSize * (0.1f + 0.3f*mStrokeScale); 
			
			mPaint.setTextSize(100);
			float largeTextSize = mPaint.descent() - mPaint.ascent();
			float largeWidth = mPaint.measureText(mTimeText) + largeTextSize * (0.1f + 0.3f*mStrokeScale);
			
			// Width needed per unit of height, divided by the node's width-to-height ratio.
			// Example: a combined width of 300 at line height 120 gives 2.5. A 400x100 node
			// (aspect 4) gives 0.625, so the texts sit in a row using 62.5% of the width. A
			// 200x100 node gives 1.25, so they fill the width and heights scale by 1/1.25 = 0.8.
			float areaRatio = (ampmWidth + largeWidth) / largeTextSize / (width / height);
			
			if (mAMPMType == AMPM_TYPE_FRONT) {
				// AP [HH][:][mm]    // AP : AM/PM, HH : hour, mm : minute
				if (areaRatio < 1) {
					// Horizontal 
					mAMPMDrawBounds.left = 0.5f - (0.5f * areaRatio);
					// The marker's share of the row is in proportion to its measured width.
					mAMPMDrawBounds.right = mAMPMDrawBounds.left + (areaRatio * ampmWidth/(ampmWidth + largeWidth));
					// The marker spans 0.4 to 0.9 of the height, sitting low beside the
					// full-height time.
					mAMPMDrawBounds.top = 0.4f;
					mAMPMDrawBounds.bottom = 0.9f;
					
					mTimeDrawBounds.left = mAMPMDrawBounds.right;
					mTimeDrawBounds.right = 0.5f + 0.5f * areaRatio;
					mTimeDrawBounds.top = 0f;
					mTimeDrawBounds.bottom = 1f;
				}
				else {
					// Vertical
					mAMPMDrawBounds.left = 0f;
					mAMPMDrawBounds.right = ampmWidth/(ampmWidth + largeWidth);
					// The heights are divided by areaRatio so the texts keep their proportions
					// once they fill the full width.
					mAMPMDrawBounds.top = 0.5f - (0.1f/areaRatio);
					mAMPMDrawBounds.bottom = 0.5f + (0.4f/areaRatio);

					mTimeDrawBounds.left = ampmWidth/(ampmWidth + largeWidth);
					mTimeDrawBounds.right = 1f;
					mTimeDrawBounds.top = 0.5f - (0.5f/areaRatio);
					mTimeDrawBounds.bottom = 0.5f + (0.5f/areaRatio);
				}
				
				// Left alignment moves the leftmost rect, the marker, to x = 0. Right alignment
				// moves the time's right edge to 1. Any other alignment keeps the centred layout.
				if (mTextAlign == TextAlign.LEFT) {
					float xOffset = -mAMPMDrawBounds.left;
					
					mAMPMDrawBounds.offset(xOffset, 0);
					mTimeDrawBounds.offset(xOffset, 0);
				}
				else if (mTextAlign == TextAlign.RIGHT) {
					float xOffset = 1f - mTimeDrawBounds.right;
					
					mAMPMDrawBounds.offset(xOffset, 0);
					mTimeDrawBounds.offset(xOffset, 0);
				}
			}
			else if (mAMPMType == AMPM_TYPE_BACK) {
				// [HH][:][mm] AP
				if (areaRatio < 1) {
					// Horizontal
					mAMPMDrawBounds.right = 0.5f + (0.5f * areaRatio);
					mAMPMDrawBounds.left= mAMPMDrawBounds.right - (areaRatio * ampmWidth/(ampmWidth + largeWidth));
					mAMPMDrawBounds.top = 0.4f;
					mAMPMDrawBounds.bottom = 0.9f;
					
					mTimeDrawBounds.right = mAMPMDrawBounds.left;
					mTimeDrawBounds.left = 0.5f - 0.5f * areaRatio;
					mTimeDrawBounds.top = 0f;
					mTimeDrawBounds.bottom = 1f;
				}
				else {
					// Vertical
					mAMPMDrawBounds.right = 1f;
					mAMPMDrawBounds.left = largeWidth/(ampmWidth + largeWidth);
					mAMPMDrawBounds.top = 0.5f - (0.1f/areaRatio);
					mAMPMDrawBounds.bottom = 0.5f + (0.4f/areaRatio);
					

					mTimeDrawBounds.right = largeWidth/(ampmWidth + largeWidth);
					mTimeDrawBounds.left = 0f;
					mTimeDrawBounds.top = 0.5f - (0.5f/areaRatio);
					mTimeDrawBounds.bottom = 0.5f + (0.5f/areaRatio);
				}
				
				// With the marker after the time, the time is leftmost and the marker rightmost,
				// so the alignment anchors swap.
				if (mTextAlign == TextAlign.LEFT) {
					float xOffset = -mTimeDrawBounds.left;
					
					mAMPMDrawBounds.offset(xOffset, 0);
					mTimeDrawBounds.offset(xOffset, 0);
				}
				else if (mTextAlign == TextAlign.RIGHT) {
					float xOffset = 1f - mAMPMDrawBounds.right;
					
					mAMPMDrawBounds.offset(xOffset, 0);
					mTimeDrawBounds.offset(xOffset, 0);
				}
			}
		}
	}

	@Override
	public void draw(Canvas canvas, float width, float height) {
		super.draw(canvas, width, height);
		
		// Save and restore bracket the two text draws, so canvas state changed while drawing them
		// is undone afterwards.
		canvas.save();
		// The bounds are recomputed on each draw because they depend on the current size and
		// texts.
		calculateDrawBounds(width, height);
		
		if (mAMPMType != AMPM_TYPE_NONE)
			drawText(canvas, width, height, mAMPMText, mAMPMDrawBounds);
		
		drawText(canvas, width, height, mTimeText, mTimeDrawBounds);
		canvas.restore();
	}
	
}
