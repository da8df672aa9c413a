/*
 * Draws a text-style calendar: either one week row or a whole month grid, each under a header row
 * of weekday initials. Paint, font, text colour, stroke and shadow settings come from LKTextNode.
 * draw lets the superclass draw first and then picks a layout from mCalendarType. Both layouts
 * step a clone of mTargetCalendar one day at a time. Each cell can be drawn twice: an outline pass
 * in mStrokeColor when the stroke is wider than one pixel, then a fill pass coloured for Sunday,
 * Saturday, the target day or plain text. Each setter invalidates only when its value changes.
 */
package net.quarino.kream.mylocker.widget.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Calendar;

public class LKCalendarNode extends LKTextNode {
	public static final int TYPE_WEEK = 1;
	public static final int TYPE_MONTH = 2;
	
	/**
	 * The date highlighted with mTodayColor. It defaults to the moment the node is created.
	 */
	private Calendar mTargetCalendar = Calendar.getInstance();
	
	private int mCalendarType = TYPE_WEEK;
	
	private int mSundayColor = 0xFFFF8080;
	private int mSaturdayColor = 0xFF8080FF;
	private int mTodayColor = 0xFFFFFF00;

	/**
	 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one.
	 */
	private static final String[] WEEKDAY_TEXT = new String[] {"S", "M", "T", "W", "T", "F", "S"};
	public LKCalendarNode(LKNodeView view) {
		super(view, new RectF(0, 0, 1, 1));
	}
		
	public void setCalendarType(int type) {
		if (mCalendarType != type) {
			mCalendarType = type;
			invalidate();
		}
	}
	
	public void setCalendar(Calendar cal) {
		// Cloned so that later changes to the caller's Calendar cannot move the display without an
		// invalidate.
		mTargetCalendar = (Calendar)cal.clone();
		invalidate();
	}
	
	public void setSundayColor(int sundayColor) {
		if (mSundayColor != sundayColor) {
			mSundayColor = sundayColor;
			invalidate();
		}
	}
	
	public void setSaturdayColor(int saturdayColor) {
		if (mSaturdayColor != saturdayColor) {
			mSaturdayColor = saturdayColor;
			invalidate();
		}
	}
	
	public void setTodayColor(int todayColor) {
		if (mTodayColor != todayColor) {
			mTodayColor = todayColor;
			invalidate();
		}
	}
	
	@Override	
	public void draw(Canvas canvas, float width, float height) {
		super.draw(canvas, width, height);
		
		// Any other type value leaves only what the superclass drew.
		if (mCalendarType == TYPE_MONTH) drawMonthCalendar(canvas, width, height);
		else if (mCalendarType == TYPE_WEEK) drawWeekCalendar(canvas, width, height);
	}
	
	protected void drawWeekCalendar(Canvas canvas, float width, float height) {
		// Work on a clone, because the add calls below would otherwise move the target date.
		Calendar tempCal = (Calendar)mTargetCalendar.clone();
		int currentDay = tempCal.get(Calendar.DAY_OF_MONTH);

		float itemWidth = width / 7.0f;
		// Two rows: the weekday header and the seven dates.
		float itemHeight = height / 2.0f;
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(mTextColor);
		mPaint.setFakeBoldText(mIsBold);
		mPaint.setTypeface(mFont);
		mPaint.setAlpha(255);

		// Text is sized for two digits, so every cell uses the same size. calculateTextSize applies mScale.
		float textSize = calculateTextSize("00", mPaint, itemWidth, itemHeight);
		mPaint.setTextSize(textSize);
		// The stroke is 30% of the text size times mStrokeScale. The outline pass below runs only
		// when this is more than one pixel.
		mPaint.setStrokeWidth(textSize * 0.3f * mStrokeScale);
		
		if (mIsShadow) 
			mPaint.setShadowLayer(0.04f * textSize, 0.04f * textSize, 0.04f * textSize, mShadowColor); 
		else 
			mPaint.setShadowLayer(0, 0, 0, 0);
		
		for (int i = 0; i < 7; ++i) {
			mPaint.getTextBounds(WEEKDAY_TEXT[i], 0, WEEKDAY_TEXT[i].length(), mTextBounds);
			
			// Centres the glyph's bounds in column i; drawText then subtracts bounds left and top
			// to turn that box position into a baseline origin. Example: itemWidth 40 and glyph
			// width 10 give x = 40*i + 15.
			float xOffset = ((float)i * itemWidth) + (itemWidth - mTextBounds.width()) / 2;
			float yOffset = (itemHeight - mTextBounds.height()) / 2;
					
			if (textSize * 0.3f * mStrokeScale > 1) {
				// Draw the outline if it is too much thick...
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaint.setColor(mStrokeColor);
				if (mIsShadow) 
					mPaint.setShadowLayer(0.04f * textSize, 0.04f * textSize, 0.04f * textSize, mShadowColor);

				canvas.drawText(WEEKDAY_TEXT[i], xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
				mPaint.setStyle(Paint.Style.FILL);

				// Clearing the shadow after the outline keeps the fill pass from casting a second
				// shadow.
				mPaint.setShadowLayer(0, 0, 0, 0);
			}
								
			// Column 0 is Sunday and column 6 is Saturday.
			if (i % 7 == 0) {
				mPaint.setColor(mSundayColor);
			}
			else if (i % 7 == 6) {
				mPaint.setColor(mSaturdayColor);
			}
			else mPaint.setColor(mTextColor);
			
			canvas.drawText(WEEKDAY_TEXT[i], xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
		}
		
		// Move back to the Sunday of the current week
		tempCal.add(Calendar.DAY_OF_MONTH, -(tempCal.get(Calendar.DAY_OF_WEEK)-1));
			// Example: for Wednesday the 17th, DAY_OF_WEEK is 4, so the calendar steps back 3 days
			// to Sunday the 14th and this loop draws 14 to 20. Near a month boundary the numbers
			// wrap, e.g. 30, 31, 1.
			for (int i = 0; i < 7; ++i) {
				int day = tempCal.get(Calendar.DAY_OF_MONTH);
				String szText = String.valueOf(day);

				mPaint.getTextBounds(szText, 0, szText.length(), mTextBounds);
				
				float xOffset = ((float)i * itemWidth) + (itemWidth - mTextBounds.width()) / 2;
				float yOffset = itemHeight + (itemHeight - mTextBounds.height()) / 2;
				
				if (textSize * 0.3f * mStrokeScale > 1) {
					// Draw the outline if it is too much thick...
					mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					mPaint.setColor(mStrokeColor);
					if (mIsShadow) 
						mPaint.setShadowLayer(0.04f * textSize, 0.04f * textSize, 0.04f * textSize, mShadowColor);

					canvas.drawText(szText, xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
					mPaint.setStyle(Paint.Style.FILL);

					mPaint.setShadowLayer(0, 0, 0, 0);
				}

				// Seven consecutive days never repeat a day of the month, so comparing the day
				// alone finds the target date.
				if (day == currentDay){
					mPaint.setColor(mTodayColor);
				}
				else if (i % 7 == 0) {
					mPaint.setColor(mSundayColor);
				}
				else if (i % 7 == 6) {
					mPaint.setColor(mSaturdayColor);
				}
				else mPaint.setColor(mTextColor);
				
				canvas.drawText(szText, xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);

				tempCal.add(Calendar.DAY_OF_MONTH, 1);
			}
	}
	
	protected void drawMonthCalendar(Canvas canvas, float width, float height) {
		Calendar tempCal = (Calendar)mTargetCalendar.clone();
		// Used to tell days of the target month from the neighbouring days that fill the grid.
		int currentMonth = tempCal.get(Calendar.MONTH);
		int currentDay = tempCal.get(Calendar.DAY_OF_MONTH);

		// Last day of the month: move to the next month, set day 1, then step back one day.
		// Example: 31 January becomes 28 February (clamped), then 1 February, then 31 January,
		// giving 31.
		tempCal.add(Calendar.MONTH, 1);
		tempCal.set(Calendar.DAY_OF_MONTH, 1);
		tempCal.add(Calendar.DAY_OF_MONTH, -1);
		int lastdayOfMonth = tempCal.get(Calendar.DAY_OF_MONTH);

		// After stepping back, tempCal is in the target month again, so this is its first day.
		tempCal.set(Calendar.DAY_OF_MONTH, 1);
		// 0 for Sunday up to 6 for Saturday. This is also the number of leading cells taken by the
		// previous month.
		int firstDayWeekDay = tempCal.get(Calendar.DAY_OF_WEEK)-1;
		// Ceiling of the cell count divided by 7. Example: 31 days starting on a Friday (5) give
		// (31 + 5 + 6) / 7 = 6 rows.
		int lineCount = (int)(((float)(lastdayOfMonth + firstDayWeekDay + 6) / 7) );
		float itemWidth = width / 7.0f;
		// One extra row holds the weekday header.
		float itemHeight = height / (lineCount + 1.0f);
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(mTextColor);
		mPaint.setFakeBoldText(mIsBold);
		mPaint.setTypeface(mFont);
		mPaint.setAlpha(255);

		float textSize = calculateTextSize("00", mPaint, itemWidth, itemHeight);
		mPaint.setTextSize(textSize);
		mPaint.setStrokeWidth(textSize * 0.3f * mStrokeScale);
		
		if (mIsShadow) 
			mPaint.setShadowLayer(0.04f * textSize, 0.04f * textSize, 0.04f * textSize, mShadowColor); 
		else 
			mPaint.setShadowLayer(0, 0, 0, 0);
		
		for (int i = 0; i < 7; ++i) {
			mPaint.getTextBounds(WEEKDAY_TEXT[i], 0, WEEKDAY_TEXT[i].length(), mTextBounds);
			
			float xOffset = ((float)i * itemWidth) + (itemWidth - mTextBounds.width()) / 2;
			float yOffset = (itemHeight - mTextBounds.height()) / 2;
					
			if (textSize * 0.3f * mStrokeScale > 1) {
				// Draw the outline if it is too much thick...
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaint.setColor(mStrokeColor);
				if (mIsShadow) 
					mPaint.setShadowLayer(0.04f * textSize, 0.04f * textSize, 0.04f * textSize, mShadowColor);

				canvas.drawText(WEEKDAY_TEXT[i], xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
				mPaint.setStyle(Paint.Style.FILL);

				mPaint.setShadowLayer(0, 0, 0, 0);
			}
								
			if (i % 7 == 0) {
				mPaint.setColor(mSundayColor);
			}
			else if (i % 7 == 6) {
				mPaint.setColor(mSaturdayColor);
			}
			else mPaint.setColor(mTextColor);
			
			canvas.drawText(WEEKDAY_TEXT[i], xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
		}
		
		// Start from the Sunday of the first week, including days of the previous month
		tempCal.set(Calendar.DAY_OF_MONTH, 1);
		// Example: if the 1st is a Friday, this steps back 5 days to the Sunday that opens the
		// grid.
		tempCal.add(Calendar.DAY_OF_MONTH, -firstDayWeekDay);
		for (int yRow = 0; yRow < lineCount; ++yRow) {
			for (int xColumn = 0; xColumn < 7; ++xColumn) {
				int day = tempCal.get(Calendar.DAY_OF_MONTH);
				String szText = String.valueOf(day);

				mPaint.getTextBounds(szText, 0, szText.length(), mTextBounds);
				
				float xOffset = ((float)xColumn * itemWidth) + (itemWidth - mTextBounds.width()) / 2;
				// Adding 1 to yRow skips the header row.
				float yOffset = (float)(yRow+1) * itemHeight + (itemHeight - mTextBounds.height()) / 2;
				
				if (textSize * 0.3f * mStrokeScale > 1) {
					// Draw the outline if it is too much thick...
					mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					mPaint.setColor(mStrokeColor);
					if (mIsShadow) 
						mPaint.setShadowLayer(0.04f * textSize, 0.04f * textSize, 0.04f * textSize, mShadowColor);

					// setColor also replaces the alpha, so the alpha is set after it. 119 dims the
					// days outside the target month.
					if (currentMonth == tempCal.get(Calendar.MONTH)) mPaint.setAlpha(255);
					else mPaint.setAlpha(119);
					
					canvas.drawText(szText, xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
					mPaint.setStyle(Paint.Style.FILL);

					mPaint.setShadowLayer(0, 0, 0, 0);
				}

				// The grid can show the same day number from a neighbouring month, so the month
				// must match too.
				if (day == currentDay && currentMonth == tempCal.get(Calendar.MONTH)) {
					mPaint.setColor(mTodayColor);
				}
				else if (xColumn % 7 == 0) {
					mPaint.setColor(mSundayColor);
				}
				else if (xColumn % 7 == 6) {
					mPaint.setColor(mSaturdayColor);
				}
				else mPaint.setColor(mTextColor);
				// This follows setColor because setColor overwrites the alpha.
				if (currentMonth == tempCal.get(Calendar.MONTH)) mPaint.setAlpha(255);
				else mPaint.setAlpha(119);
				
				canvas.drawText(szText, xOffset - mTextBounds.left, yOffset - mTextBounds.top, mPaint);
				
				tempCal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}
}
