/*
 * Vertical strip that shows and sets a color's alpha. It paints the current color fading from
 * transparent at the top to opaque at the bottom, and turns touches into an alpha from 0 to 1 for
 * the callback.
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
 * Color Picker의 Alpha를 조작하는 View
 */
public class HNKColorPickerAlphaContolView extends View {
	private Paint mPaint;
	private int mColor;
	public interface OnAlphaControlCallback { public void onAlphaChanged(float alpha, boolean isFinal); }	
	public HNKColorPickerAlphaContolView(Context context, final OnAlphaControlCallback callback) {
		super(context);
		mColor = 0xFFFF0000;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				if(callback != null) {
					// Alpha is the touch's height fraction clamped to 0..1; for example, y 50 on a
					// 200 px view gives 0.25. Down events report nothing but are still consumed,
					// so move and up events follow.
					final float value = Math.min(Math.max(event.getY() / getHeight(), 0.0f), 1.0f);
					switch(event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						callback.onAlphaChanged(value, false);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						callback.onAlphaChanged(value, true);
						break;
					}
					return true;
				}
				return false;
			}
		});
	}
	
	public void setColorValue(int color) {
		mColor = color;
		// Alpha is forced to full so the bottom of the gradient is opaque.
		mColor |= 0xFF000000;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(getWidth() != 0 && getHeight() != 0) {
			LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(), 0x00000000, mColor, Shader.TileMode.CLAMP);
			mPaint.setShader(linearGradient);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			mPaint.setShader(null);				
		}
	}
}
