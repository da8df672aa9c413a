/*
 * Dialog that collects a width and height for a new canvas and a background color, then passes
 * them to a callback. A touch on the color chart samples a pixel from the chart bitmap, with
 * coordinates scaled from the view's measured size. The alpha from the seekbar is then swapped in,
 * and a 2x2 swatch bitmap is filled with the result and shown. The finish button parses the size
 * and checks its area against the canvas holder. The callback runs only for valid input, after
 * which the dialog closes. dismiss() recycles both bitmaps.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;

public class CanvasInitializeDialog extends Dialog{
    EditText mWidth,mHeight;
    CanvasInitializeCallback mCallback;
    BitmapWrapper mColorMapBitmap,mResultColorBitmap;
    int mCurrentSelectedColor;
    ImageView ivResult;
    /**
     * Lets anonymous listeners refer to the dialog.
     */
    CanvasInitializeDialog self = this;
    /**
     * Measured size of the chart view. It stays 0 until the posted runnable runs after layout.
     */
    float mColorMapWidth,mColorMapHeight;
    SeekBar mAlphaSeekbar;
    public CanvasInitializeDialog(Context context,int defWidth,int defHeight) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
        setContentView(R.layout.newcanvas_setting);
        mWidth = (EditText)findViewById(R.id.canvas_width);
        mHeight = (EditText)findViewById(R.id.canvas_height);
        mWidth.setText(defWidth + "");
        mHeight.setText(defHeight + "");

        mAlphaSeekbar = (SeekBar)findViewById(R.id.alphaselection);
        mColorMapBitmap = new BitmapWrapper(context.getResources(),R.drawable.color_chart_bright);
        // A 2x2 swatch that the ImageView scales up to show the picked color.
        mResultColorBitmap = new BitmapWrapper(2,2,Bitmap.Config.ARGB_8888);
        if(mResultColorBitmap.isWritable())
            mResultColorBitmap.getBitmap().eraseColor(Color.WHITE);
        // Opaque white matches the seekbar's starting value of 255.
        mCurrentSelectedColor = Color.WHITE;

        mAlphaSeekbar.setMax(255);
        mAlphaSeekbar.setProgress(255);

        ivResult = (ImageView)findViewById(R.id.picked_color);
        ivResult.setImageBitmap(mResultColorBitmap.getBitmap());

        final ImageView pickiv = (ImageView)findViewById(R.id.color_chart_img);
        pickiv.post(new Runnable() {
            @Override
            public void run() {
                mColorMapWidth = pickiv.getWidth();
                mColorMapHeight = pickiv.getHeight();
            }
        });
        pickiv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The chart's RGB is kept and its alpha is replaced by the seekbar value.
                mCurrentSelectedColor = updateColorPicker(event.getX(), event.getY());
                mCurrentSelectedColor = Color.argb(mAlphaSeekbar.getProgress(),Color.red(mCurrentSelectedColor),Color.green(mCurrentSelectedColor),Color.blue(mCurrentSelectedColor));
                if(mResultColorBitmap.isWritable())
                    mResultColorBitmap.getBitmap().eraseColor(mCurrentSelectedColor);
                // Invalidates directly on the UI thread and posts the request otherwise.
                if(HandwritingActivity.UI_THREAD == Thread.currentThread())
                    ivResult.invalidate();
                else
                    ivResult.postInvalidate();
                // Returning true keeps MOVE events coming, so dragging over the chart updates the
                // color continuously.
                return true;
            }
        });
        mAlphaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Only user drags change the color; its RGB is kept and only the alpha is swapped.
                if(fromUser) {
                    mCurrentSelectedColor = Color.argb(progress,Color.red(mCurrentSelectedColor),Color.green(mCurrentSelectedColor),Color.blue(mCurrentSelectedColor));
                    if(mResultColorBitmap.isWritable())
                        mResultColorBitmap.getBitmap().eraseColor(mCurrentSelectedColor);
                    if(HandwritingActivity.UI_THREAD == Thread.currentThread())
                        ivResult.invalidate();
                    else
                        ivResult.postInvalidate();
                }
            }
        });
        TextView tvFinish = (TextView)findViewById(R.id.selection_complete_button);
        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Empty or non-numeric text makes parseInt throw, and the catch below shows
                    // "Error!".
                    int width = Integer.parseInt(mWidth.getText().toString());
                    int height = Integer.parseInt(mHeight.getText().toString());
                    // Only the area is limited, not each side, and it is computed in long so the
                    // product cannot overflow int. With a 1080x1920 holder (2,073,600 pixels),
                    // 2000x1000 passes and 1500x1500 is rejected.
                    if(width <= 0 || height <= 0 || (long)width*height > (long)HandwritingActivity.getActivity().getCanvasHolder().getWidth() * HandwritingActivity.getActivity().getCanvasHolder().getHeight())
                        HandwritingActivity.getActivity().getSystemManager().showToastLong("Max size : " + HandwritingActivity.getActivity().getCanvasHolder().getWidth()+ "x" + HandwritingActivity.getActivity().getCanvasHolder().getHeight());
                    else {
                        if (mCallback != null)
                            mCallback.setValues(mCurrentSelectedColor,width,height);
                        // Dialog.cancel() ends in dismiss(), which recycles the bitmaps.
                        self.cancel();
                    }
                }catch(Exception e){
                    HandwritingActivity.getActivity().getSystemManager().showToastLong("Error!");
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Both bitmaps are recycled here, so a dismissed dialog cannot be shown again.
        mColorMapBitmap.recycle();
        mResultColorBitmap.recycle();
        super.dismiss();
    }

    public void setCallback(CanvasInitializeCallback callback){
        this.mCallback = callback;
    }
    /**
     * Maps a touch in view pixels to a chart-bitmap pixel by the ratio of bitmap size to view
     * size, then clamps it to the bitmap's bounds. A 512-wide chart shown 256 px wide maps x 100
     * to 200, and x -10 to 0. Returns white when the chart bitmap is not usable.
     */
    private int updateColorPicker(float xpos, float ypos){
        int result = Color.WHITE;
        if(mColorMapBitmap != null && mColorMapBitmap.isUsable()){
            float cordx = ((float)mColorMapBitmap.getBitmap().getWidth() * xpos) / mColorMapWidth;
            float cordy = ((float)mColorMapBitmap.getBitmap().getHeight() * ypos) / mColorMapHeight;
            if(cordx < 0)
                cordx = 0;
            if(cordx > mColorMapBitmap.getBitmap().getWidth() - 1)
                cordx = mColorMapBitmap.getBitmap().getWidth() - 1;

            if(cordy < 0)
                cordy = 0;
            if(cordy > mColorMapBitmap.getBitmap().getHeight() - 1)
                cordy = mColorMapBitmap.getBitmap().getHeight() - 1;
            result = mColorMapBitmap.getBitmap().getPixel((int)cordx, (int)cordy);
        }
        return result;
    }
    interface CanvasInitializeCallback{
        void setValues(int color,int width,int height);
    }
}
