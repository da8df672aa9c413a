/*
 * Holds the two background colours of a flash widget, one for the light off and one for the light
 * on, plus a default 8x8 size. getConfigView returns null without an activity. Otherwise it builds
 * two colour-picker rows followed by the base class rows. Each picker writes its colour into this
 * property set, updates its preview swatch, and calls caller.layoutWidgetProperties(false).
 */
package net.quarino.kream.mylocker.widget.properties;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKFlashWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

/**
 * 플래시 위젯의 속성 조합 및 설정 인터페이스
 * 
 */
public class LKFlashWidgetPropSet extends LKWidgetPropSet {
  
  /** 
   * 플래시가 꺼진 상태일때의 배경색
   */
  public static final String PROPERTY_LIGHT_OFF_COLOR = "light_off_color";
  
  /**
   * 플래시가 켜진 상태일때의 배경색
   */
  public static final String PROPERTY_LIGHT_ON_COLOR = "light_on_color";

  /**
   * <p>생성자
   * 
   * <p><b>속성</b>
   * <table border=0>
   * <tr><td><b>속성명</b></td><td><b>속성 값</b></td><td><b>기능</b></td></tr>
   * <tr><td><code>PROPERTY_LIGHT_OFF_COLOR</code></td><td>배경 색상</td><td>플래시가 꺼진 상태일때의 배경 색상</td></tr>
   * <tr><td><code>PROPERTY_LIGHT_ON_COLOR</code></td><td>배경 색상</td><td>플래시가 켜진 상태일때의 배경 색상</td></tr>
   * </table>
   */
  public LKFlashWidgetPropSet(LKWidget parent) {
    super(parent);
    
    // Default Size
    setProperty("width",  8);
    setProperty("height", 8);
    
    // Background Color 지정
    setProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_OFF_COLOR, 0xFF444444);
    setProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_ON_COLOR,  Color.YELLOW);

  }

  @Override
  public void applyProperty(Object targetObject){
    super.applyProperty(targetObject);
    if (targetObject == null || !(targetObject instanceof LKFlashWidget)) return;
  }

  @Override
  public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
    // With a null activity nothing is built, so callers that add the result to a layout must
    // handle null.
    if(activity == null) return null;

    LinearLayout returnView = new LinearLayout(activity);
    returnView.setOrientation(LinearLayout.VERTICAL);
    
    final LKViewPropSet.ConfigComponent btnOffColorSet 
      = new LKViewPropSet.ConfigComponent(activity,
                                          R.string.lk_widget_config_flash_light_off_color_title,
                                          null);
    // The fallback 0x33FFFFFF applies only when no value is stored; the constructor always stores
    // its own default.
    btnOffColorSet.mColorPreview.setBackgroundColor(getProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_OFF_COLOR, 0x33FFFFFF).getIntegerValue());
    btnOffColorSet.mColorPreviewContainer.setVisibility(View.VISIBLE);
    btnOffColorSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The colour is read again on each click, so the picker opens on the most recently
        // confirmed value.
        int initColor = LKFlashWidgetPropSet.this.getProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_OFF_COLOR, 0x33FFFFFF).getIntegerValue();
        HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
          public void onSelected(int newColor) {
            btnOffColorSet.mColorPreview.setBackgroundColor(newColor);
            LKFlashWidgetPropSet.this.setProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_OFF_COLOR, newColor);
            caller.layoutWidgetProperties(false);
          }
        });
        cd.show();
      }
    });
    returnView.addView(btnOffColorSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    final LKViewPropSet.ConfigComponent btnOnColorSet 
      = new LKViewPropSet.ConfigComponent(activity, 
                                          R.string.lk_widget_config_flash_light_on_color_title, 
                                          null);
    // The fallback Color.WHITE differs from the Color.YELLOW stored by the constructor.
    btnOnColorSet.mColorPreview.setBackgroundColor(getProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_ON_COLOR, Color.WHITE).getIntegerValue());
    btnOnColorSet.mColorPreviewContainer.setVisibility(View.VISIBLE);
    btnOnColorSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int initColor = LKFlashWidgetPropSet.this.getProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_ON_COLOR, Color.WHITE).getIntegerValue();
        HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
          public void onSelected(int newColor) {
            btnOnColorSet.mColorPreview.setBackgroundColor(newColor);
            LKFlashWidgetPropSet.this.setProperty(LKFlashWidgetPropSet.PROPERTY_LIGHT_ON_COLOR, newColor);
            caller.layoutWidgetProperties(false);
          }
        });
        cd.show();
      }
    });
    returnView.addView(btnOnColorSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    
    // The base class rows are appended after both colour rows.
    returnView.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    return returnView;
  }
 

}
