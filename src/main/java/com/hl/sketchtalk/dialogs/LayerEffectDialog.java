/*
 * Shows a menu of seven layer effects. Each entry passes its EFFECT_ code and a value of 0 to the
 * LayerEffectCallback, then closes the dialog. The callback is called without a null check, so
 * setCallback must be called before any entry is tapped.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;

public class LayerEffectDialog extends Dialog {
    /**
     * Set through setCallback; read only when an entry is clicked.
     */
    LayerEffectCallback callback;
    LayerEffectDialog self = this;
    HandwritingActivity mActivity;
    final TextView layerEffectColorInversion;
    final TextView layerEffectBlur;
    final TextView layerEffectSharpen;
    final TextView layerEffectMosaic;
    final TextView layerEffectDesaturation;
    final TextView layerEffectColorConversion;
    final TextView layerEffectShadow;

    public LayerEffectDialog(HandwritingActivity activity) {
        super(activity);
        mActivity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        setCanceledOnTouchOutside(true);
        p.gravity = Gravity.CENTER;

        getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);

        // The content view must be set before the findViewById calls below, because the lookups
        // search this layout.
        setContentView(R.layout.layereffectmenu);
        layerEffectColorInversion = (TextView)findViewById(R.id.layer_effect_invert);
        layerEffectBlur = (TextView)findViewById(R.id.layer_effect_blur);
        layerEffectSharpen = (TextView)findViewById(R.id.layer_effect_sharpen);
        layerEffectMosaic = (TextView)findViewById(R.id.layer_effect_mosaic);
        layerEffectDesaturation = (TextView)findViewById(R.id.layer_effect_desaturation);
        layerEffectColorConversion = (TextView)findViewById(R.id.layer_effect_color_conversion);
        layerEffectShadow = (TextView)findViewById(R.id.layer_effect_shadow);

        // Every listener follows the same pattern: report one effect code, then cancel, so the
        // dialog never stays open after a choice.
        layerEffectBlur.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This dialog passes 0 as the value for every effect.
                callback.processLayer(LayerEffectCallback.EFFECT_BLUR, 0);
                self.cancel();
            }
        });

        layerEffectSharpen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callback.processLayer(LayerEffectCallback.EFFECT_SHARPEN, 0);
                self.cancel();
            }
        });

        layerEffectMosaic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callback.processLayer(LayerEffectCallback.EFFECT_MOSAIC, 0);
                self.cancel();
            }

        });

        layerEffectDesaturation.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                callback.processLayer(LayerEffectCallback.EFFECT_DESATURATE, 0);
                self.cancel();
                
            }
        });

        layerEffectColorConversion.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                callback.processLayer(LayerEffectCallback.EFFECT_COLOR, 0);
                self.cancel();
                
            }
        });

        layerEffectShadow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                callback.processLayer(LayerEffectCallback.EFFECT_SHADOW, 0);
                self.cancel();
                
            }
        });

        layerEffectColorInversion.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                callback.processLayer(LayerEffectCallback.EFFECT_INVERT, 0);
                self.cancel();
                
            }


        });
    }

    public void setCallback(LayerEffectCallback cb) {
        callback = cb;
    }

    /**
     * Effect codes 0 to 6 are what processLayer receives. Their numeric order differs from the
     * order in which the listeners are wired above, so match them by name, not by position.
     */
    public interface LayerEffectCallback {

        public static final int EFFECT_BLUR       = 0;
        public static final int EFFECT_SHARPEN    = 1;
        public static final int EFFECT_DESATURATE = 2;
        public static final int EFFECT_COLOR      = 3;
        public static final int EFFECT_MOSAIC     = 4;
        public static final int EFFECT_SHADOW     = 5;
        public static final int EFFECT_INVERT     = 6;

        /**
         * effect is one of the EFFECT_ codes; value is 0 for every call made by this dialog.
         */
        public void processLayer(int effect, int value);
    }
}
