package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Calendar;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKAnalogClockWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;

/**
 * Analog clock: the dial image (child "img_back") with ticks and hour, minute and second hands
 * drawn over it. While started it follows TIME_TICK, and every second when the second hand shows.
 */
public class LKAnalogClockWidget extends LKWidget {

	private int mCurrentHour;
	private int mCurrentMinute;
	private int mCurrentSecond;

	private LKNodeView mNodeView;
	private LKImageNode mDialNode;
	private LKNode mHandsNode;
	private boolean mStarted = false;

	BroadcastReceiver mClockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
				updateCurrentTime();
			}
		}
	};

	Runnable mSecondTick = new Runnable() {
		public void run() {
			updateCurrentTime();
			if (mStarted && getPropSet() != null && getPropSet().getProperty(LKAnalogClockWidgetPropSet.PROPERTY_SECOND_ENABLE, true).getBooleanValue()) {
				postDelayed(this, 1000);
			}
		}
	};

	public LKAnalogClockWidget(Context context, AttributeSet a) {
		super(context, a);
		// Preview time 10:10:30, shown until startWidget reads the real time.
		mCurrentHour = 10;
		mCurrentMinute = 10;
		mCurrentSecond = 30;

		mWidgetType = getContext().getString(R.string.lk_widget_type_analog_clock_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_widget_clock);

		mNodeView = new LKNodeView(context);
		mDialNode = new LKImageNode(mNodeView, new RectF(0, 0, 1, 1));
		mHandsNode = new LKNode(mNodeView, new RectF(0, 0, 1, 1)) {
			final Paint mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			public void draw(Canvas canvas, float width, float height) {
				super.draw(canvas, width, height);
				if (canvas == null || getPropSet() == null) return;
				drawHands(canvas, width, height, mHandPaint);
			}
		};

		setPropSet(new LKAnalogClockWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	private void drawHands(Canvas canvas, float width, float height, Paint paint) {
		LKPropSet ps = getPropSet();
		float cx = width / 2, cy = height / 2;
		float r = Math.min(width, height) / 2;
		// hand_scale 0..1 sets the hand width, from 2% to 10% of the radius.
		float handScale = ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_HAND_SCALE, 0.5f).getFloatValue();
		float stroke = Math.max(r * (0.02f + 0.08f * handScale), 1.0f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		if (ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_TICK_ENABLE, true).getBooleanValue()) {
			paint.setColor(ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_TICK_COLOR, 0xFF444444).getIntegerValue());
			paint.setStrokeWidth(stroke * 0.5f);
			for (int i = 0; i < 12; i++) {
				drawRadial(canvas, paint, cx, cy, i * 30, r * 0.8f, r * 0.92f);
			}
		}

		float minutes = mCurrentMinute + mCurrentSecond / 60.0f;
		paint.setStrokeWidth(stroke);
		paint.setColor(ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_HOUR_HAND_COLOR, 0xFF000000).getIntegerValue());
		drawRadial(canvas, paint, cx, cy, (mCurrentHour % 12) * 30 + minutes * 0.5f, 0, r * 0.5f);
		paint.setColor(ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_MINUTE_HAND_COLOR, 0xFF000000).getIntegerValue());
		drawRadial(canvas, paint, cx, cy, minutes * 6, 0, r * 0.72f);

		if (ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_SECOND_ENABLE, true).getBooleanValue()) {
			paint.setStrokeWidth(stroke * 0.4f);
			paint.setColor(ps.getProperty(LKAnalogClockWidgetPropSet.PROPERTY_SECOND_HAND_COLOR, 0xFFFF0000).getIntegerValue());
			drawRadial(canvas, paint, cx, cy, mCurrentSecond * 6, 0, r * 0.82f);
		}
	}

	/**
	 * Draws a line along the clockwise angle (degrees, 0 = 12 o'clock) from radius 'from' to 'to'.
	 */
	private static void drawRadial(Canvas canvas, Paint paint, float cx, float cy, float degrees, float from, float to) {
		double rad = Math.toRadians(degrees);
		float sx = (float) Math.sin(rad), sy = (float) -Math.cos(rad);
		canvas.drawLine(cx + sx * from, cy + sy * from, cx + sx * to, cy + sy * to, paint);
	}

	public void updateCurrentTime() {
		Calendar c = Calendar.getInstance();
		mCurrentHour = c.get(Calendar.HOUR_OF_DAY);
		mCurrentMinute = c.get(Calendar.MINUTE);
		mCurrentSecond = c.get(Calendar.SECOND);
		mHandsNode.invalidate();
		mNodeView.postInvalidate();
	}

	@Override
	public void startWidget() {
		super.startWidget();
		mStarted = true;
		updateCurrentTime();
		mContext.registerReceiver(mClockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		removeCallbacks(mSecondTick);
		postDelayed(mSecondTick, 1000);
	}

	@Override
	public void stopWidget() {
		super.stopWidget();
		mStarted = false;
		removeCallbacks(mSecondTick);
		try {
			mContext.unregisterReceiver(mClockReceiver);
		} catch (Exception e) {}
	}

	@Override
	public void layoutWidgetProperties(boolean enter) {
		super.layoutWidgetProperties(enter);
		getPropSet().getChildPropSetByName(LKAnalogClockWidgetPropSet.PROPSET_IMAGE_BACK).applyProperty(mDialNode);
		mHandsNode.invalidate();
		mNodeView.invalidate();
	}
}
