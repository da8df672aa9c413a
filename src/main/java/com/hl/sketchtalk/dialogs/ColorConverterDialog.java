/*
 * Previews a hue, saturation, brightness and contrast change on a copy of a given bitmap and, on
 * Apply, hands the four values to a callback. Two same-size copies are kept. The original stays
 * untouched and is the source for each redraw, and every slider change recomputes the preview from
 * it with BitmapEffects.changeHSVC, so changes do not pile up. Each slider starts at its neutral
 * midpoint. cancel() recycles both copies and runs after Apply too.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.functions.BitmapEffects;

public class ColorConverterDialog extends Dialog{
    ColorConverterDialog self = this;
    BitmapWrapper mPreviewBitmap,mPreviewOriginalBitmap;
    ColorConverterCallback callback;
    Canvas mPreviewCanvas;
    /**
     * sat, con and bri range from -1 to 1; hue ranges from 0 to under 360 degrees.
     */
    float sat,con,bri,hue;
    public ColorConverterDialog(Context context, BitmapWrapper previewBitmap){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WindowManager.LayoutParams p = getWindow().getAttributes();
        setCanceledOnTouchOutside(true);
        p.gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
        setContentView(R.layout.colorconverter);

        final ImageView previewImg = (ImageView)findViewById(R.id.color_converter_preview);
        SeekBar hueControl = (SeekBar)findViewById(R.id.color_converter_hue);
        SeekBar satControl = (SeekBar)findViewById(R.id.color_converter_saturation);
        SeekBar conControl = (SeekBar)findViewById(R.id.color_converter_contrast);
        SeekBar briControl = (SeekBar)findViewById(R.id.color_converter_brightness);

        TextView btnApply = (TextView)findViewById(R.id.color_converter_apply);
        TextView btnCancel = (TextView)findViewById(R.id.color_converter_cancel);

        // The first copy is rewritten on each slider change. The second stays as the unchanged
        // source for each redraw.
        mPreviewBitmap = new BitmapWrapper(previewBitmap,previewBitmap.getWidth(),previewBitmap.getHeight(),false);
        mPreviewOriginalBitmap = new BitmapWrapper(previewBitmap,previewBitmap.getWidth(),previewBitmap.getHeight(),false);
        mPreviewCanvas = new Canvas(mPreviewBitmap.getBitmap());

        previewImg.setImageBitmap(mPreviewBitmap.getBitmap());

        hueControl.setMax(360);
        satControl.setMax(100);
        conControl.setMax(100);
        briControl.setMax(100);

        // The midpoints are set before any listener is attached, so no callback fires. The fields
        // are set to 0 to match these neutral positions.
        hueControl.setProgress(180);
        satControl.setProgress(50);
        conControl.setProgress(50);
        briControl.setProgress(50);

        sat = 0;
        con = 0;
        bri = 0;
        hue = 0;
        hueControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 180 maps to 0. Values below it wrap around: progress 90 gives -90, then
                // 270, and progress 0 gives 180.
                hue = progress - 180;
                if(hue < 0)
                    hue += 360;
                updatePreviewImage();
                previewImg.postInvalidate();
            }
        });
        satControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to -1, 50 to 0 and 100 to 1; 75 gives 0.5.
                sat = ((float)progress - 50.0F)/50.0F;
                updatePreviewImage();
                previewImg.postInvalidate();
            }
        });
        briControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bri = ((float)progress - 50.0F)/50.0F;
                updatePreviewImage();
                previewImg.postInvalidate();
            }
        });
        conControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                con = ((float)progress - 50.0F)/50.0F;
                updatePreviewImage();
                previewImg.postInvalidate();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments follow the interface order of contrast, brightness, saturation, hue.
                // setCallback must have been called before Apply is pressed.
                callback.processConvert(con,bri,sat,hue);
                cancel();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

    }
    public void updatePreviewImage(){

        // Skips the effect when either bitmap is not writable, leaving the preview as it was.
        if(mPreviewOriginalBitmap.isWritable() && mPreviewBitmap.isWritable())
            BitmapEffects.changeHSVC(mPreviewOriginalBitmap, mPreviewBitmap, hue, sat, bri, con);

    }
    @Override
    public void cancel() {
        // Nulling after recycle keeps a second cancel() from recycling the same bitmap twice.
        if(mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
        if(mPreviewOriginalBitmap!=null) {
            mPreviewOriginalBitmap.recycle();
            mPreviewOriginalBitmap = null;
        }
        super.cancel();
    }
    public void setCallback(ColorConverterCallback cb){
        this.callback = cb;
    }
    public interface ColorConverterCallback{
        void processConvert(float contrast,float brightness,float saturation,float hue);
    }
}
