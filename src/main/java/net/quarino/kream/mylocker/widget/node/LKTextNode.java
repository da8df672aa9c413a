/*
 * Draws a node's text scaled to fit a box given as fractions of the container size, with optional
 * bold, shadow, outline stroke and left, right or centred alignment. draw passes the stored text
 * and the base class's fractional bound to drawText, which picks a font size with
 * calculateTextSize and then lays out and paints each newline-separated line. The size can be
 * computed from a separate sample string (mCalcText) so that changing content keeps a steady size.
 * Each setter stores a value and calls invalidate only when it really changes.
 */
package net.quarino.kream.mylocker.widget.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class LKTextNode extends LKNode
{
	public enum TextAlign
	{
		LEFT,
		RIGHT,
		CENTER
	}

	protected String mText 		= null;
	/**
	 * Optional sample string used only for sizing; when null, the displayed text itself is
	 * measured.
	 */
	protected String mCalcText	= null;
	protected Typeface mFont 	= null;
	protected int mTextColor 	= 0xFFFFFFFF;
	protected int mStrokeColor	= 0xFF000000;
	protected boolean mIsShadow	= false;
	protected boolean mIsBold	= false;

	protected int mShadowColor 	= 0x77000000;

	/**
	 * Reused for each line's measured glyph bounds, so drawing allocates no new Rect per line.
	 */
	protected Rect mTextBounds	= new Rect();
	protected float mScale		= 1.0f;
	protected float mStrokeScale = 0.0f;
	protected TextAlign mTextAlign = TextAlign.CENTER;

	/**
	 * Separate paint for measuring, so the size search never changes mPaint while drawing.
	 */
	private Paint mCalcPaint = new Paint();

	public LKTextNode(LKNodeView containerView, RectF boundRatio)
	{
		super(containerView, boundRatio);
	}

	/** Draw Related **/
	public void draw(Canvas canvas, float contW, float contH)
	{
		super.draw(canvas, contW, contH);

		// The save/restore pair keeps anything drawText does to the canvas out of later drawing.
		canvas.save();
		drawText(canvas, contW, contH, mText, mCalcText, mPercentBound);
		canvas.restore();
	}



	protected void drawText(Canvas canvas, float contW, float contH, String text, RectF drawingBound)
	{
		drawText(canvas, contW, contH, text, null, drawingBound);
	}

	protected void drawText(Canvas canvas, float contW, float contH, String text, String calcSample, RectF drawingBound)
	{
		// Null, empty text or an empty bound draws nothing. The bound is fractional, so it is
		// multiplied by the container size to get pixels.
		if(text != null && !text.equals("") && drawingBound != null && !drawingBound.isEmpty())
		{
			float lp = contW * drawingBound.left;
			float tp = contH * drawingBound.top;

			float bw = contW * drawingBound.width();
			float bh = contH * drawingBound.height();

			mPaint.setAntiAlias(true);
			mPaint.setColor(mTextColor);
			mPaint.setFakeBoldText(mIsBold);
			mPaint.setTypeface(mFont);

			float adaptedTextSize = 0;

			if(calcSample == null)
			{
				adaptedTextSize = calculateTextSize(text, mPaint, bw, bh);
			}
			else
			{
				adaptedTextSize = calculateTextSize(calcSample, mPaint, bw, bh);
			}

			mPaint.setTextSize(adaptedTextSize);
			// The stroke width grows with text size. With mStrokeScale 0 it is 0, so only a plain
			// fill is drawn.
			mPaint.setStrokeWidth(0.3f * adaptedTextSize * mStrokeScale);

			if(mIsShadow)
				mPaint.setShadowLayer(0.04f * adaptedTextSize, 0.04f * adaptedTextSize, 0.04f * adaptedTextSize, mShadowColor);
			else
				mPaint.setShadowLayer(0.f, 0.f, 0.f, 0);

			String[] texts = text.split("\n");
			float unitHeight = mPaint.descent() - mPaint.ascent();

			for(int i=0;i<texts.length;i++)
			{
				mPaint.getTextBounds(texts[i], 0, texts[i].length(), mTextBounds);

				float lpFinal = 0;
				if(mTextAlign == TextAlign.LEFT)
				{
					// The left and right cases inset the line by half of the padding that
					// calculateTextSize adds, so a stroke is not clipped at the edge.
					lpFinal = lp + (0.1f + (0.3f * mStrokeScale)) * adaptedTextSize * 0.5f;
				}
				else if(mTextAlign == TextAlign.RIGHT)
				{
					lpFinal = lp + bw - mTextBounds.width() - (0.1f + (0.3f * mStrokeScale)) * adaptedTextSize * 0.5f;
				}
				else
				{
					lpFinal = lp + (bw - mTextBounds.width()) / 2;
				}

				// The whole block of lines is centred in the box's height, then each line's glyphs
				// are centred inside their own line slot. Subtracting mTextBounds.top turns the
				// glyph top into the baseline that drawText expects, because top is negative above
				// the baseline.
				float tpFinal = tp + (bh - (texts.length * unitHeight)) / 2
						+ i * unitHeight
						+ ((unitHeight - mTextBounds.height()) / 2);

				// The two-pass outline is used only when the stroke is wider than 1 pixel: first a
				// filled stroke in the stroke colour, with the shadow, then a plain fill in the
				// text colour on top. The shadow is cleared for the second pass so it appears only
				// once.
				if(0.3f * adaptedTextSize * mStrokeScale > 1.0f)
				{
					mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					mPaint.setColor(mStrokeColor);
					if(mIsShadow)
						mPaint.setShadowLayer(0.04f * adaptedTextSize, 0.04f * adaptedTextSize, 0.04f * adaptedTextSize, mShadowColor);

					canvas.drawText(texts[i], lpFinal-mTextBounds.left, tpFinal-mTextBounds.top, mPaint);

					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(mTextColor);
					mPaint.setShadowLayer(0, 0, 0, 0);
					canvas.drawText(texts[i], lpFinal-mTextBounds.left, tpFinal-mTextBounds.top, mPaint);
				}
				else
				{
					canvas.drawText(texts[i], lpFinal-mTextBounds.left, tpFinal-mTextBounds.top, mPaint);
				}
			}
		}
	}

	/** Properties **/

	public void setText(String text)
	{
		// The reference test skips the equals call. Both-null is a no-op, and changing between
		// null and text counts as a change.
		if(mText != text && (mText == null || !mText.equals(text)))
		{
			mText = text;
			invalidate();
		}
	}

	public String getText()
	{
		return mText;
	}

	public void setText(int stringResID)
	{
		// The string is looked up through the container view's context.
		String textFromRes = mNodeView.getContext().getString(stringResID);
		if(textFromRes != null)
			setText(textFromRes);
	}

	public void setCalcText(String calcText)
	{
		if(mCalcText != calcText && (mCalcText == null || !mCalcText.equals(calcText)))
		{
			mCalcText = calcText;
			invalidate();
		}
	}

	public void setFont(Typeface font)
	{
		if(mFont != font)
		{
			mFont = font;
			invalidate();
		}
	}

	public void setShadow(boolean isShadow)
	{
		if(mIsShadow != isShadow)
		{
			mIsShadow = isShadow;
			invalidate();
		}
	}

	public void setBold(boolean isBold)
	{
		if(mIsBold != isBold)
		{
			mIsBold = isBold;
			invalidate();
		}
	}

	public void setTextColor(int textColor)
	{
		if(mTextColor != textColor)
		{
			mTextColor = textColor;
			invalidate();
		}
	}

	public void setScale(float scale)
	{
		if(mScale != scale)
		{
			mScale = scale;
			invalidate();
		}
	}

	public void setTextAlign(TextAlign textAlign)
	{
		if(mTextAlign != textAlign)
		{
			mTextAlign = textAlign;
			invalidate();
		}
	}

	public void setStrokeColor(int strokeColor)
	{
		if(mStrokeColor != strokeColor)
		{
			mStrokeColor = strokeColor;
			invalidate();
		}
	}

	public void setStrokeScale(float strokeScale)
	{
		if(mStrokeScale != strokeScale)
		{
			mStrokeScale = strokeScale;
			invalidate();
		}
	}

	/**
	 * The size is found by measuring at size 100 and scaling by how far the longest line and the
	 * total line height are from the box. It then steps down by 0.5 until the longest line fits
	 * the width minus padding. Negative bounds or empty text give 0.
	 */
	protected float calculateTextSize(String text, Paint inPaint, float boundW, float boundH)
	{
		if(text != null && !text.equals(""))
		{
			if(boundW < 0 || boundH < 0)
			{
				return 0;
			}

			mCalcPaint.set(inPaint);
			mCalcPaint.setShadowLayer(0, 0, 0, 0);

			float targetSize = 100;
			mCalcPaint.setTextSize(100.0f);

			String[] texts = text.split("\n");
			String maxLengthString = "";
			float maxLengthWidth = 0;
			float txtHeight = (mCalcPaint.descent() - mCalcPaint.ascent()) * texts.length;

			for (int i=0;i<texts.length;i++)
			{
				float txtWidth = mCalcPaint.measureText(texts[i]);
				if(txtWidth  > maxLengthWidth)
				{
					maxLengthWidth = txtWidth;
					maxLengthString = texts[i];
				}
			}

			// Padding is (0.1 + 0.3 × stroke scale) times the line height. Example: line height
			// 117 at size 100 with stroke 0 gives 11.7, so a 400-wide line counts as 411.7.
			maxLengthWidth += (mCalcPaint.descent() - mCalcPaint.ascent()) * (0.1f + (mStrokeScale * 0.3f));

			// Continuing the example with a 200×50 box and one line: min(200/411.7, 50/117) =
			// min(0.486, 0.427), giving size 42.7 at mScale 1. A larger mScale is pulled back for
			// width by the loop below, but not for height.
			targetSize = Math.min(boundW / maxLengthWidth, boundH / txtHeight) * 100 * mScale;

			mCalcPaint.setTextSize(targetSize);
			while(mCalcPaint.measureText(maxLengthString) > boundW - ((mCalcPaint.descent() - mCalcPaint.ascent()) * (0.1f + (mStrokeScale * 0.3f))) )
			{
				// The floor of 1.0 stops the search when even tiny text cannot fit.
				if(targetSize < 1.0f)
				{
					targetSize = 1.0f;
					break;
				}
				targetSize -= 0.5f;
				mCalcPaint.setTextSize(targetSize);
			}

			return targetSize;
		}
		return 0;
	}
}
