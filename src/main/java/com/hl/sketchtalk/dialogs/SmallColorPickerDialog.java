/*
 * Lets the user pick a color by touching a color chart image and set its opacity with a seek bar,
 * showing the result in a small swatch. A touch point is scaled from the view's size to the chart
 * bitmap's pixel grid, that pixel is read, and its alpha is replaced by the seek bar value. Moving
 * the seek bar later applies a new alpha to the same RGB. The finish button passes the color to a
 * registered callback, if any, and cancels the dialog.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;

public class SmallColorPickerDialog extends Dialog {
	/**
	 * Displayed size of the chart view in pixels, read after layout and used to scale touch
	 * coordinates to bitmap coordinates.
	 */
	float mColorMapWidth;
	float mColorMapHeight;
	SeekBar mAlphaSeekbar;
	BitmapWrapper mColorMapBitmap;
	BitmapWrapper mResultColorBitmap;
	ImageView ivResult;
	/**
	 * Current ARGB color; it starts as opaque white to match the initial swatch and the seek bar's
	 * full value.
	 */
	int mCurrentSelectedColor;
	SmallColorPickerDialog self = this;

	SetColorCallback mCallback;

	public SmallColorPickerDialog(Context context) {
		super(context);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		this.setCanceledOnTouchOutside(true);
		params.gravity = Gravity.CENTER;
		getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);

		this.setContentView(R.layout.colorpicker);

		mAlphaSeekbar = (SeekBar) findViewById(R.id.alphaselection);
		mColorMapBitmap = new BitmapWrapper(context.getResources(), R.drawable.color_chart_bright);

		// Two by two pixels is enough because the bitmap is only ever filled with one flat color.
		mResultColorBitmap = new BitmapWrapper(2, 2, Bitmap.Config.ARGB_8888);
		mResultColorBitmap.getBitmap().eraseColor(0xFFFFFFFF);
		mCurrentSelectedColor = 0xFFFFFFFF;

		// The range 0 to 255 maps directly onto the alpha channel; starting at 255 means fully
		// opaque.
		mAlphaSeekbar.setMax(255);
		mAlphaSeekbar.setProgress(255);

		this.ivResult = (ImageView) this.findViewById(R.id.picked_color);
		ivResult.setImageBitmap(mResultColorBitmap.getBitmap());

		final ImageView pickiv = (ImageView) findViewById(R.id.color_chart_img);

		// The view's width and height are zero until layout, so they are read in a runnable posted
		// to the view, which runs later on the UI thread.
		pickiv.post(new Runnable(){
			@Override
			public void run() {
				mColorMapWidth = pickiv.getWidth();
				mColorMapHeight = pickiv.getHeight();
			}
		});


		pickiv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs for every touch event, so dragging across the chart updates the color
				// continuously.
				mCurrentSelectedColor = updateColorPicker( event.getX(),  event.getY());

				// here we need to modify the alpha value
				mCurrentSelectedColor = Color.argb(mAlphaSeekbar.getProgress(), Color.red(mCurrentSelectedColor), Color.green(mCurrentSelectedColor), Color.blue(mCurrentSelectedColor));
				// Refilling the bitmap does not redraw the view by itself; the invalidate below
				// does.
				mResultColorBitmap.getBitmap().eraseColor(mCurrentSelectedColor);

				if(HandwritingActivity.UI_THREAD == Thread.currentThread()) ivResult.invalidate();
				else ivResult.postInvalidate();

				// Returning true consumes the down event, so the view keeps receiving the move
				// events of the drag.
				return true;
			}	
		});

		mAlphaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags apply a new alpha; the RGB stays as last picked from the chart.
				if(fromUser){
					mCurrentSelectedColor = Color.argb(progress, Color.red(mCurrentSelectedColor), Color.green(mCurrentSelectedColor), Color.blue(mCurrentSelectedColor));
					mResultColorBitmap.getBitmap().eraseColor(mCurrentSelectedColor);

					if(HandwritingActivity.UI_THREAD == Thread.currentThread()) ivResult.invalidate();
					else ivResult.postInvalidate();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}					
		});

		TextView tvFinish = (TextView) findViewById(R.id.selection_complete_button);
		tvFinish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The callback is optional; without one the dialog just closes and the choice is
				// dropped.
				if(mCallback != null){
					mCallback.setColor(mCurrentSelectedColor);
				}
				self.cancel();
			}
		});
	}

	public void setCallback(SetColorCallback callback){
		this.mCallback = callback;
	}

	/**
	 * Maps a touch on the view to a chart pixel and returns its ARGB value. For example, with a
	 * chart bitmap 300 px wide shown in a 600 px view, x=450 gives 225, x=700 gives 350 and is
	 * clamped to 299, and x=-20 is clamped to 0.
	 */
	private int updateColorPicker(float xpos, float ypos) {
		float scaledX = mColorMapBitmap.getBitmap().getWidth() * xpos / mColorMapWidth;
		float scaledY = mColorMapBitmap.getBitmap().getHeight() * ypos / mColorMapHeight;

		// Clamping keeps getPixel within the bitmap when the finger drifts outside the view; an
		// out-of-range coordinate would throw.
		if(scaledX<0) scaledX=0;
		if(scaledX>mColorMapBitmap.getBitmap().getWidth()-1) scaledX=mColorMapBitmap.getBitmap().getWidth()-1;
		if(scaledY<0) scaledY=0;
		if(scaledY>mColorMapBitmap.getBitmap().getHeight()-1) scaledY=mColorMapBitmap.getBitmap().getHeight()-1;

		return mColorMapBitmap.getBitmap().getPixel((int)scaledX, (int)scaledY);
	}

	/**
	 * Implemented by whoever opens the dialog; setColor receives the final ARGB color, including
	 * the chosen alpha.
	 */
	interface SetColorCallback{
		public void setColor(int color);
	}
}
