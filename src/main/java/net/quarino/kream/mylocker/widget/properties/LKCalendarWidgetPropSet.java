/*
 * Holds the stored settings of a calendar widget and builds the editor panel that changes them.
 * The constructor stores the default size, calendar type and three day colours, and adds a child
 * text-style property set for the weekday labels. getConfigView stacks its rows vertically: the
 * child's own style panel, a week/month radio group, three colour-picker rows, and finally the
 * base class rows. Each row built here writes its choice straight into this property set with
 * setProperty and then calls caller.layoutWidgetProperties(false), so the widget is redrawn from
 * the updated values.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

/**
 * 달력 위젯의 속성 조합 및 설정 인터페이스
 *
 */
public class LKCalendarWidgetPropSet extends LKWidgetPropSet {

  /**
   * Keys for setProperty and getProperty; PROPSET_WEEKDAY_STYLE names a child property set rather
   * than a single value.
   */
  public static final String PROPERTY_CALENDAR_TYPE = "cal_type";
  public static final String PROPSET_WEEKDAY_STYLE = "weekday_style";

  /**
   * The three colour keys hold ARGB ints that are read back with getIntegerValue.
   */
  public static final String PROPERTY_SUNDAY_COLOR = "sunday_color";
  public static final String PROPERTY_SATURDAY_COLOR = "saturday_color";
  public static final String PROPERTY_TODAY_COLOR = "today_color";


  /**
   * <p>생성자
   *
   * <p><b>속성</b>
   * <table border=0>
   * <tr><td><b>속성명</b></td><td><b>속성 값</b></td><td><b>기능</b></td></tr>
   * <tr><td><code>PROPERTY_CALENDAR_TYPE</code></td><td>"week" 또는 "month"</td><td>달력 위젯의 타입을 설정함</td></tr>
   * <tr><td><code>PROPERTY_SUNDAY_COLOR</code></td><td>Integer 타입 색상</td><td>달력 위젯 내 일요일 날짜 표시 색상</td></tr>
   * <tr><td><code>PROPERTY_SATURDAY_COLOR</code></td><td>Integer 타입 색상</td><td>달력 위젯 내 토요일 날짜 표시 색상</td></tr>
   * <tr><td><code>PROPERTY_TODAY_COLOR</code></td><td>Integer 타입 색상</td><td>달력 위젯 내 오늘 날짜 표시 색상</td></tr>
   * <tr><td><code>PROPSET_WEEKDAY_STYLE</code></td><td><code>LKPropSet</code></td><td>달력 위젯 내 날짜 표시 스타일</td></tr>  
   * </table>
   */
  public LKCalendarWidgetPropSet(LKWidget parent) {
    super(parent);
    setProperty("width", 24);
    setProperty("height", 8);
    setProperty(LKCalendarWidgetPropSet.PROPERTY_CALENDAR_TYPE, "week");
    // Each default has an FF alpha byte, so the colours start fully opaque.
    setProperty(LKCalendarWidgetPropSet.PROPERTY_SUNDAY_COLOR, 0xFFFF8080);
    setProperty(LKCalendarWidgetPropSet.PROPERTY_SATURDAY_COLOR, 0xFF8080FF);
    setProperty(LKCalendarWidgetPropSet.PROPERTY_TODAY_COLOR, 0xFFFFFF00);

    // The weekday style is an LKTextViewPropSet registered under PROPSET_WEEKDAY_STYLE;
    // getConfigView finds it by that name and casts it to LKViewPropSet, so the name and the type
    // chosen here must stay compatible.
    LKPropSet tempPropSet = new LKTextViewPropSet(parent);
    tempPropSet.setName(LKCalendarWidgetPropSet.PROPSET_WEEKDAY_STYLE);
    tempPropSet.setProperty("color", Color.WHITE);
    tempPropSet.setProperty("bold", true);
    tempPropSet.setProperty("scale", 0.7f);
    this.addChildPropSet(tempPropSet);
  }

  @Override
  public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
    LinearLayout returnView = new LinearLayout(activity);
    returnView.setOrientation(LinearLayout.VERTICAL);

    // Weekday Text Style 지정
    LKViewPropSet tdPropSet = (LKViewPropSet) getChildPropSetByName(LKCalendarWidgetPropSet.PROPSET_WEEKDAY_STYLE);
    final LKViewPropSet.ConfigComponent hmSet = new LKViewPropSet.ConfigComponent(activity,
                                                                                  R.string.lk_widget_config_calendar_text_style_title,
                                                                                  R.string.lk_widget_config_calendar_text_style_subtitle);
    // The child's full config view is embedded as the controller of this collapsible row.
    hmSet.setComponentControllerView(tdPropSet.getConfigView(activity, caller));
    returnView.addView(hmSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    // These locals are filled per option group and then copied into finals, because the anonymous
    // listener can only capture effectively final variables.
    String[] dataArray = null;
    int[] dataResourceArray = null;
    String key = null;
    String defValue = null;

    // Calendar Type 지정
    dataArray = new String[]{"week", "month"};
    dataResourceArray = new int[]{R.string.lk_widget_config_calendar_type_week, R.string.lk_widget_config_calendar_type_month};
    key = LKCalendarWidgetPropSet.PROPERTY_CALENDAR_TYPE;
    // The fallback "month" is used only when no value is stored under the key; the constructor
    // itself stores "week".
    defValue = "month";

    String paramValue = getProperty(key, defValue).getStringValue();
    // If the stored value matches neither entry (for example "year"), summaryRes stays 0 and 0 is
    // passed as the subtitle resource.
    int summaryRes = 0;
    for (int i = 0; i < dataArray.length; i++) {
      if (dataArray[i].equals(paramValue)) {
        summaryRes = dataResourceArray[i];
        break;
      }
    }

    final LKViewPropSet.ConfigComponent rgSet = new LKViewPropSet.ConfigComponent(activity,
                                                                                  R.string.lk_widget_config_calendar_type_title,
                                                                                  summaryRes);
    returnView.addView(rgSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    final String finalKey = key;
    final String[] finalDataArray = dataArray;
    final int[] finalDataResourceArray = dataResourceArray;

    // The listener indexes both arrays by checkedId, so the button ids must equal positions in
    // dataArray; for example id 1 stores "month" and shows the month label.
    rgSet.setRadioGroupOnConfigBox(finalDataResourceArray, finalDataArray, paramValue,
            new RadioGroup.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(RadioGroup group, int checkedId) {
                rgSet.mSubtitleView.setText(finalDataResourceArray[checkedId]);
                // The property is written before the relayout call so that the widget reads the
                // new type when it is laid out again.
                setProperty(finalKey, finalDataArray[checkedId]);
                caller.layoutWidgetProperties(false);
              }
            });

    // Sunday Color 지정
    final LKViewPropSet.ConfigComponent scSet = new LKViewPropSet.ConfigComponent(activity,
                                                                    R.string.lk_widget_config_calendar_sunday_color_title,
                                                                    null);
    // The preview starts with the stored colour; Color.RED applies only when nothing is stored.
    scSet.mColorPreview.setBackgroundColor(getProperty(LKCalendarWidgetPropSet.PROPERTY_SUNDAY_COLOR, Color.RED).getIntegerValue());
    scSet.mColorPreviewContainer.setVisibility(View.VISIBLE);
    scSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The colour is read again at click time, not captured earlier, so the picker opens on the
        // latest choice after earlier edits.
        int initColor = LKCalendarWidgetPropSet.this.getProperty(LKCalendarWidgetPropSet.PROPERTY_SUNDAY_COLOR, Color.RED).getIntegerValue();
        HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
          public void onSelected(int newColor) {
            // On confirm, the preview, the stored property and the widget layout are all updated
            // in that order.
            scSet.mColorPreview.setBackgroundColor(newColor);
            LKCalendarWidgetPropSet.this.setProperty(LKCalendarWidgetPropSet.PROPERTY_SUNDAY_COLOR, newColor);
            caller.layoutWidgetProperties(false);
          }
        });
        cd.show();
      }
    });
    returnView.addView(scSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    // Saturday Color 지정
    final LKViewPropSet.ConfigComponent saSet = new LKViewPropSet.ConfigComponent(activity,
                                                                    R.string.lk_widget_config_calendar_saturday_color_title,
                                                                    null);
    // The Saturday row repeats the Sunday pattern, with Color.BLUE as the fallback when no value
    // is stored.
    saSet.mColorPreview.setBackgroundColor(getProperty(LKCalendarWidgetPropSet.PROPERTY_SATURDAY_COLOR, Color.BLUE).getIntegerValue());
    saSet.mColorPreviewContainer.setVisibility(View.VISIBLE);
    saSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int initColor = LKCalendarWidgetPropSet.this.getProperty(LKCalendarWidgetPropSet.PROPERTY_SATURDAY_COLOR, Color.BLUE).getIntegerValue();
        HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
          public void onSelected(int newColor) {
            saSet.mColorPreview.setBackgroundColor(newColor);
            LKCalendarWidgetPropSet.this.setProperty(LKCalendarWidgetPropSet.PROPERTY_SATURDAY_COLOR, newColor);
            caller.layoutWidgetProperties(false);
          }
        });
        cd.show();
      }
    });
    returnView.addView(saSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    // Today Color 지정
    final LKViewPropSet.ConfigComponent toSet = new LKViewPropSet.ConfigComponent(activity,
                                                                    R.string.lk_widget_config_calendar_today_color_title,
                                                                    null);
    // The fallback here is Color.WHITE, which differs from the yellow default stored by the
    // constructor.
    toSet.mColorPreview.setBackgroundColor(getProperty(LKCalendarWidgetPropSet.PROPERTY_TODAY_COLOR, Color.WHITE).getIntegerValue());
    toSet.mColorPreviewContainer.setVisibility(View.VISIBLE);
    toSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int initColor = LKCalendarWidgetPropSet.this.getProperty(LKCalendarWidgetPropSet.PROPERTY_TODAY_COLOR, Color.WHITE).getIntegerValue();
        HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
          public void onSelected(int newColor) {
            toSet.mColorPreview.setBackgroundColor(newColor);
            LKCalendarWidgetPropSet.this.setProperty(LKCalendarWidgetPropSet.PROPERTY_TODAY_COLOR, newColor);
            caller.layoutWidgetProperties(false);
          }
        });
        cd.show();
      }
    });
    returnView.addView(toSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    // The generic widget rows from the base class come after all calendar-specific rows.
    returnView.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    return returnView;
  }

}
