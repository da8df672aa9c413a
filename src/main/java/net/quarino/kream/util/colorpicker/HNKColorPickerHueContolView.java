/*
 * Vertical hue strip: it paints the hues from top to bottom and turns touches into a hue in
 * degrees for the callback.
 */
package net.quarino.kream.util.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/*
 * Color Picker의 Hue를 조작하는 View
 */
public class HNKColorPickerHueContolView extends View {
	private Paint mPaint;
	LinearGradient mLinearGradient;
	public interface OnHueControlCallback { public void onHueChanged(float hue, boolean isFinal); }
	public HNKColorPickerHueContolView(Context context, final OnHueControlCallback callback) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				// Without a callback, touches are left unconsumed.
				if(callback != null) {
					// Hue is 360 times the clamped height fraction; for example, y 100 on a 300 px
					// view gives 120. Down events report nothing but are consumed, so move and up
					// events follow.
					final float value = 360.0f * Math.min(Math.max(event.getY() / getHeight(), 0.0f), 1.0f);
					switch(event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						callback.onHueChanged(value, false);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						callback.onHueChanged(value, true);
						break;
					}
					return true;
				}
				return false;
			}
		});
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		if(getWidth() != 0 && getHeight() != 0) {
			int[] colors = new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
									 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
			// Red sits at both ends so the strip wraps like hue 0 and 360. The stops are even
			// (one sixth apart), matching the linear hue reported on touch.
			float[] positions = new float[]{0, 1.0f / 6, 2.0f / 6, 3.0f / 6, 4.0f / 6, 5.0f / 6, 1.0f};
			// The gradient is rebuilt on every draw so it always spans the current height.
			mPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(), colors, positions, Shader.TileMode.CLAMP));
			canvas.drawRect(0,  0, getWidth(), getHeight(), mPaint);
			mPaint.setShader(null);		
		}
		
	}
}
