/*
 * Holds the stored settings of a digital clock widget and builds its editor panel. The time format
 * is a comma-separated string with a pattern and two marker labels, such as "hh:mm,AM,PM".
 * getConfigView shows, in order, the child "txt_main" text-style panel, a radio group of formats
 * whose labels are sample renderings made by convertClockString, an AM/PM position group, and the
 * base class rows. AM/PM is kept in two properties, a boolean enable flag and a position string,
 * and the position group keeps both in step.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKClockWidget;
import net.quarino.kream.mylocker.widget.LKWidget;

/**
 * 시계 위젯의 속성 조합 및 설정 인터페이스
 *
 */
public class LKClockWidgetPropSet extends LKWidgetPropSet {

  /**
   * PROPERTY_AMPM_ENABLE and PROPERTY_AMPM_TYPE together decide the marker; the editor shows
   * enable == false as the "none" option.
   */
  public static final String PROPERTY_AMPM_ENABLE = "ampm_enable";
  public static final String PROPERTY_AMPM_TYPE = "ampm_type";
  public static final String PROPERTY_CLOCK_FORMAT = "clock_format";
  


  /**
   * <p>생성자
   *
   * <p><b>속성</b>
   * <table border=0>
   * <tr><td><b>속성명</b></td><td><b>속성 값</b></td><td><b>기능</b></td></tr>
   * <tr><td><code>PROPERTY_AMPM_ENABLE</code></td><td>Boolean 타입(false/true)</td><td>AM/PM 표시 여부 설정</td></tr>
   * <tr><td><code>PROPERTY_AMPM_TYPE</code></td><td>"front"(앞) 또는 "back"(뒤)</td><td>AM/PM의 위치를 시간의 "앞" 또는 "뒤"로 지정</td></tr>
   * <tr><td><code>PROPERTY_CLOCK_FORMAT</code></td><td>시간 표시 형식<br>시간/분은 각각 hh, mm으로 표시<br>AM/PM은 "AM,PM"으로 표시</td><td>시간 표시 형식</td></tr>
   * </table>
   */
  public LKClockWidgetPropSet(LKWidget parent) {
    super(parent);
    setProperty("width", 20);
    setProperty("height", 8);
    setProperty(LKClockWidgetPropSet.PROPERTY_AMPM_ENABLE, true);
    setProperty(LKClockWidgetPropSet.PROPERTY_AMPM_TYPE, "front");
    // The default pattern uses hh and mm as placeholders, followed by the AM and PM labels after
    // commas.
    setProperty(LKClockWidgetPropSet.PROPERTY_CLOCK_FORMAT, "hh:mm,AM,PM");

    LKPropSet tempPropSet = new LKTextViewPropSet(parent);
    tempPropSet.setName("txt_main");
    this.addChildPropSet(tempPropSet);
  }

  @Override
  public void applyProperty(Object targetObject) {
    super.applyProperty(targetObject);
    if (targetObject == null || !(targetObject instanceof LKClockWidget)) {
      return;
    }
  }

  @Override
  public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
    LinearLayout returnView = new LinearLayout(activity);
    returnView.setOrientation(LinearLayout.VERTICAL);

    // These values are read once, while the panel is built, and only set the initial selection and
    // subtitles.
    boolean paramAmPmEnabled = getProperty(LKClockWidgetPropSet.PROPERTY_AMPM_ENABLE, true).getBooleanValue();
    String paramAmPmType = getProperty(LKClockWidgetPropSet.PROPERTY_AMPM_TYPE, "front").getStringValue();
    String paramTimeStyle = getProperty(LKClockWidgetPropSet.PROPERTY_CLOCK_FORMAT, "hh:mm,AM,PM").getStringValue();
    
    // Text Style 지정
    LKViewPropSet tdPropSet = (LKViewPropSet) getChildPropSetByName((String) "txt_main");
    final LKViewPropSet.ConfigComponent hmSet = new LKViewPropSet.ConfigComponent(activity,
                                                                                  R.string.lk_widget_config_clock_text_style_title,
                                                                                  R.string.lk_widget_config_clock_text_style_subtitle);
    hmSet.setComponentControllerView(tdPropSet.getConfigView(activity, caller));
    returnView.addView(hmSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    
    // Time Style 지정
    final LKViewPropSet.ConfigComponent timeStyleSet = new LKViewPropSet.ConfigComponent(activity, 
                                                                                    R.string.lk_widget_config_clock_format_title, 
                                                                                    convertClockString(paramTimeStyle));
    returnView.addView(timeStyleSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // formatsArray is captured by the listener below, so it must not be reassigned.
    String[] formatsArray = activity.getResources().getStringArray(R.array.config_dclock_format_array);

    // 라디오 버튼의 제목으로 지정할 시분초 변환 문자열
    final String[] formatString = new String[formatsArray.length];
    for (int i = 0; i < formatsArray.length; i++) {
      formatString[i] = convertClockString(formatsArray[i]);
    }
      
    // The initial selection is passed as converted display text, so it is matched by rendered text
    // rather than by raw pattern.
    timeStyleSet.setRadioGroupOnConfigBox(formatString, 
                                          convertClockString(paramTimeStyle), 
                                          new RadioGroup.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                              timeStyleSet.mSubtitleView.setText(formatString[checkedId]);
                                              // The raw pattern is stored, not the display text,
                                              // and the listener assumes checkedId equals the
                                              // array position.
                                              setProperty(LKClockWidgetPropSet.PROPERTY_CLOCK_FORMAT, formatsArray[checkedId]);
                                              caller.layoutWidgetProperties(false);
                                            }
                                          });

    String[] dataArray = {"none","front","back"};
    int[] dataResourceArray = {R.string.lk_widget_config_clock_show_ampm_none, 
                               R.string.lk_widget_config_clock_show_ampm_front,
                               R.string.lk_widget_config_clock_show_ampm_back};
    String key = LKClockWidgetPropSet.PROPERTY_AMPM_TYPE;

    // AMPM Type 지정
    int summaryRes = R.string.lk_widget_config_clock_show_ampm_none;
    if(paramAmPmEnabled) {
      for(int i = 0; i<dataArray.length; i++) {
        if(dataArray[i].equals(paramAmPmType)) {
          summaryRes = dataResourceArray[i];
          break;
        }
      }
    } else {
      // When AM/PM is disabled, the position is forced to "none" so that the first radio button is
      // preselected whatever position is stored.
      paramAmPmType = "none";
    }
      
    final LKViewPropSet.ConfigComponent rgSet = new LKViewPropSet.ConfigComponent(activity, 
                                                                                  R.string.lk_widget_config_clock_show_ampm_title, 
                                                                                  summaryRes);    
    returnView.addView(rgSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    final String finalKey = key;
    final String[] finalDataArray = dataArray;
    final int[]    finalDataResourceArray = dataResourceArray;

    rgSet.setRadioGroupOnConfigBox(finalDataResourceArray, finalDataArray, paramAmPmType,
                                   new RadioGroup.OnCheckedChangeListener() {
                                  @Override
                                  public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    rgSet.mSubtitleView.setText(finalDataResourceArray[checkedId]);
                                    LKClockWidgetPropSet.this.setProperty(finalKey, finalDataArray[checkedId]);
                                    // Index 0 is "none", so picking it stores the position "none"
                                    // with the flag false, and any other choice turns the flag
                                    // back on.
                                    LKClockWidgetPropSet.this.setProperty(LKClockWidgetPropSet.PROPERTY_AMPM_ENABLE,
                                                                          checkedId == 0 ? false : true);
                                    caller.layoutWidgetProperties(false);
                                  }
                                });


      returnView.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    return returnView;
  }
  
  /* 
   * 시간 포맷 텍스트에 실제 시분초를 삽입하여 형식을 보여줌. 
   * 예) hh:mm,AM,PM -> PM 17:30 로 보여줌.
   */
  private String convertClockString(String src) {
    String desString = src; // 디스플레이할 시간 문자열

    /* 표시되는 시간 설정 */
    int hour = 17;
    int min = 30;

    String[] timeFormatArray = src.split(",");
    if (timeFormatArray.length >= 3) {    // 형식 hh:mm,AM,PM 을 기정형식으로 함.
      String timePart = timeFormatArray[0];

      timePart = timePart.replace("hh", String.format("%d", hour));
      timePart = timePart.replace("mm", String.format("%02d", min));
      desString = timeFormatArray[2] + " " + timePart;
    }
    return desString;
  }

}
