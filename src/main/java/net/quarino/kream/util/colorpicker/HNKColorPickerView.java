/*
 * A colour-picker panel that swallows every touch so it acts as a modal overlay, inflates its
 * layout and wires four child views (colour table, hue strip, alpha strip and colour control) to
 * one shared current colour. Every colour change goes through setCurrentColor, which updates the
 * preview swatch and its hex label. The table, alpha, control and hex-entry paths then call the
 * registered OnColorPickedCallback, the alpha and control paths only when isSelected is true.
 * Colours committed from the colour control are also stored in a 15-slot ring in
 * SharedPreferences, which buildColorShortcut replays as recent shortcuts.
 */
package net.quarino.kream.util.colorpicker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quarino.kream.util.R;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.transform.HNKFrameLayout;

public class HNKColorPickerView extends HNKFrameLayout {
    /**
     * The colour every control reads and writes; only setCurrentColor assigns it.
     */
    int mCurrentColor = Color.WHITE;
    int mInitColor = Color.WHITE;
    /**
     * Size of the recent-colour ring, whose keys are CUSTOMCOLORS0 to CUSTOMCOLORS14.
     */
    private final static int COLOR_SLOT = 15;
    OnColorPickedCallback mCallback;

    View mInitColorViewContainer;
    TextView mInitColorView;
    LinearLayout mColorTableContainer;
    LinearLayout mColorContolContainer;
    LinearLayout mHueControlContainer;
    LinearLayout mAlphaControlContainer;
    TextView mCurrentColorView;

    HNKColorPickerColorTableView mColorTableView;
    HNKColorPickerHueContolView mHueControlView;
    HNKColorPickerAlphaContolView mAlphaControlView;
    HNKColorPickerColorControlView mColorControlView;

    private SharedPreferences mPref;

    public HNKColorPickerView(Context context) {
        super(context);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // ignore all TouchEvent - Virtual Modal Dialog
                // 그냥 TouchEvent 를 흡수.
                return true;
            }
        });
        // Private preferences file shared by buildColorShortcut and addShortcutColorOnDB; it also
        // holds the LASTCOLORINDEX write pointer.
        mPref = context.getSharedPreferences("HNKColorPicker", Context.MODE_PRIVATE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_ui_colorpicker, null);
        // Inflated without a parent, so addView supplies the layout params; the findViewById calls
        // below search this subtree.
        addView(v, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mColorTableContainer = (LinearLayout) findViewById(R.id.colortable_container);
        mColorContolContainer = (LinearLayout) findViewById(R.id.colorcontrol_container);
        mHueControlContainer = (LinearLayout) findViewById(R.id.huecontrol_container);
        mAlphaControlContainer = (LinearLayout) findViewById(R.id.alphacontrol_container);
        mCurrentColorView = (TextView) findViewById(R.id.current_color);

        // Tapping the swatch opens a dialog where the colour can be typed as eight hex ARGB
        // digits.
        mCurrentColorView.setOnClickListener(new OnClickListener() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                HNKDialog d = new HNKDialog(getContext());
                final EditText et = new EditText(getContext());
                d.setView(et);
                // %08X pads to eight digits, so opaque white shows as FFFFFFFF.
                et.setText("" + String.format("%08X", mCurrentColor));
                et.setFocusable(true);
                et.requestFocus();
                d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
                    
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        try {
                            // Parsed as a long because FFFFFFFF is out of Integer.parseInt's
                            // range; the cast keeps the low 32 bits, so FFFFFFFF becomes -1, which
                            // is opaque white. Text that is not hex throws, and the catch leaves
                            // the colour unchanged.
                            int color = (int) Long.parseLong(et.getText().toString(),16);  
                            setCurrentColor(color);
                            // Moves the colour control to the typed value so its cursor matches
                            // the swatch.
                            mColorControlView.setColorValue(color);
                            mColorControlView.invalidate();
                            if(mCallback != null) {
                                mCallback.onColorPicked(color);
                            }
                        } catch(Exception e) {}
                        
                    }
                });
                d.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
					
					@Override
					public void onClick(Dialog dialog, int which) {
						
					}
				});
                d.show();
            }
        });

        mColorTableView = new HNKColorPickerColorTableView(context,
                new HNKColorPickerColorTableView.OnColorTableCallback() {
                    
                    @Override
                    public void onColorSelected(int c) {
                        // A table pick is final, so the callback runs with no isSelected check.
                        setCurrentColor(c);
                        if(mCallback != null) {
                            mCallback.onColorPicked(c);
                        }
                    }
                });
        mColorTableContainer.addView(mColorTableView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mHueControlView = new HNKColorPickerHueContolView(context,
                new HNKColorPickerHueContolView.OnHueControlCallback() {
                    @Override
                    public void onHueChanged(float h, boolean isSelected) {
                        // The hue strip does not set a colour itself; it changes the control's hue
                        // and asks the control to run its own callback with the same isSelected
                        // flag.
                        mColorControlView.setHue(h);
                        mColorControlView.performColorControlCallback(isSelected);
                    }
                });
        mHueControlContainer.addView(mHueControlView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mAlphaControlView = new HNKColorPickerAlphaContolView(context,
                new HNKColorPickerAlphaContolView.OnAlphaControlCallback() {
                    @Override
                    public void onAlphaChanged(float a, boolean isSelected) {
                        // Alpha changes keep the current RGB; a runs from 0 to 1 and is scaled to
                        // 0–255 with truncation, so 0.5 gives 127.
                        int r = Color.red(mCurrentColor);
                        int g = Color.green(mCurrentColor);
                        int b = Color.blue(mCurrentColor);
                        int alphaValue = (int) (a * 0xff);
                        int color = Color.argb(alphaValue, r, g, b);
                        setCurrentColor(color);
                        // While dragging, only the preview updates; listeners hear about the
                        // colour once isSelected is true.
                        if (isSelected && mCallback != null) {
                            mCallback.onColorPicked(color);
                        }
                    }
                });
        mAlphaControlContainer.addView(mAlphaControlView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mColorControlView = new HNKColorPickerColorControlView(context,
                new HNKColorPickerColorControlView.OnColorControlCallback() {
                    @Override
                    public void onColorChanged(int color, boolean isSelected) {
                        setCurrentColor(color);

                        // Only committed picks go into the stored ring and the table's shortcuts,
                        // so drag steps don't fill the history.
                        if (isSelected) {
                            addShortcutColorOnDB(color);
                            addShortcutColorOnPicker(color);

                            if (mCallback != null) {
                                mCallback.onColorPicked(color);
                            }
                        }
                    }

                });
        mColorContolContainer.addView(mColorControlView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        findViewById(R.id.btn_change_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the colour table and the control-plus-hue pair; the alpha strip
                // is left as setEnableAlpha set it.
                if (mColorTableContainer.getVisibility() == View.VISIBLE) {
                    // Show Color Control
                    mColorTableContainer.setVisibility(View.GONE);
                    mColorContolContainer.setVisibility(View.VISIBLE);
                    mHueControlContainer.setVisibility(View.VISIBLE);
                    // Table and alpha changes don't reach the control, so it is synced to the
                    // current colour each time it is shown.
                    mColorControlView.setColorValue(mCurrentColor);
                } else {
                    // Show ColorTable
                    mColorTableContainer.setVisibility(View.VISIBLE);
                    mColorContolContainer.setVisibility(View.GONE);
                    mHueControlContainer.setVisibility(View.GONE);
                }
            }
        });

        // Gives the swatch and its label a value before any caller sets one.
        setCurrentColor(Color.WHITE);
    }
    
    /**
     * Only this constructor loads the stored shortcuts; the one-argument form starts with an empty
     * recent list.
     */
    public HNKColorPickerView(Context context, int initColor) {
        this(context);
        this.setInitColor(initColor);
        buildColorShortcut();
    }

    /**
     * Releases the colour control's resources; call it when the picker is no longer needed.
     */
    public void clearResources() {
        if (mColorControlView != null) {
            mColorControlView.destroy();
        }
    }

    public interface OnColorPickedCallback {
        void onColorPicked(int color);
    }

    public void setCallback(OnColorPickedCallback cb) {
        this.mCallback = cb;
    }

    public void setInitColor(int color) {
        mInitColor = color;
        setCurrentColor(color);
    }

    @SuppressLint("DefaultLocale")
    private void setCurrentColor(int color) {
        mCurrentColor = color;
        // The alpha strip is refreshed only while visible, so enabling it later shows stale values
        // until the next colour change.
        if(mAlphaControlContainer.getVisibility() == View.VISIBLE) {
            mAlphaControlView.setColorValue(color);
        }
        mCurrentColorView.setBackgroundColor(color);
        mCurrentColorView.setText("" + String.format("%08X", color));
        // The tag carries the colour as an Integer for code that reads the swatch view.
        mCurrentColorView.setTag(color);
    }

    public void setEnableAlpha(boolean b) {
        if (b) {
            mAlphaControlContainer.setVisibility(View.VISIBLE);
        } else {
            mAlphaControlContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Replays the ring from oldest to newest. LASTCOLORINDEX is the next slot to write, which is
     * the oldest slot once the ring is full; with index 3, i runs from 18 to 32, visiting slots 3
     * to 14 and then 0 to 2. Empty slots are skipped.
     */
    public void buildColorShortcut() {
        int st, ed;
        int i;
        int lastIndex = mPref.getInt("LASTCOLORINDEX", 0);
        
        // An index above 15 is treated as bad data and wipes the whole preferences file, stored
        // colours included; addShortcutColorOnDB itself only writes 0 to 14.
        if(lastIndex > COLOR_SLOT) {
            SharedPreferences.Editor edit = mPref.edit();
            edit.clear();
            edit.commit();
            lastIndex = 0;
        }

        // An index of exactly 15 is mapped back to slot 0.
        if (lastIndex >= COLOR_SLOT) {
            st = 0;
        } else {
            st = lastIndex;
        }
        // i covers 15 consecutive values, and i % COLOR_SLOT wraps them back into 0–14.
        st += COLOR_SLOT;
        ed = st + COLOR_SLOT;
        for (i = st; i< ed; i++) {
            String code = "CUSTOMCOLORS" + (i%COLOR_SLOT);
            if(mPref.contains(code)) {
                int color = mPref.getInt("CUSTOMCOLORS" + (i%COLOR_SLOT), 0);
                addShortcutColorOnPicker(color);
            }
        }
    }
    
    /**
     * Writes at the current index and advances it modulo 15, so the 16th pick overwrites the
     * oldest; an index of 14 writes slot 14 and moves the pointer to 0. commit writes
     * synchronously.
     */
    private void addShortcutColorOnDB(int color) {
        int lastIndex = mPref.getInt("LASTCOLORINDEX", 0);

        // DB Save | Control of List Position
        SharedPreferences.Editor spe = mPref.edit();
        spe.putInt("CUSTOMCOLORS" + lastIndex, color);
        spe.putInt("LASTCOLORINDEX", (lastIndex + 1) % COLOR_SLOT);
        spe.commit();
    }
    

    private void addShortcutColorOnPicker(int color) {
        if (mColorTableView != null) {
            mColorTableView.setRecentShortcutColor(color);
        }
    }
}
