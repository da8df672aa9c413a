/*
 * Holds the stored settings of a date widget and builds its editor panel. Date patterns and
 * weekday-name lists come from two parallel string-array resources: entry i of one is always
 * chosen together with entry i of the other. getConfigView shows the child "txt_main" text-style
 * panel, a radio group of sample renderings made by convertDateString, a one-line toggle, and then
 * the base class rows. Each control writes into this property set and calls
 * caller.layoutWidgetProperties(false) so the widget is redrawn.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKDateWidget;
import net.quarino.kream.mylocker.widget.LKWidget;

/**
 * 날짜 위젯의 속성 조합 및 설정 인터페이스
 * 
 */
public class LKDateWidgetPropSet extends LKWidgetPropSet {
  
  /** 
   * 날짜 위젯의 글자체 설정. 
   * 현재는 미사용
   */
  public static final String PROPERTY_FONT = "font";
  
  /**
   * 날짜 표시 형식 설정.
   */
  public static final String PROPERTY_DATE_FORMAT = "date_format";
  
  /**
   * 요일 표시 형식 설정.
   */
  public static final String PROPERTY_DAYOFWEEK_FORMAT = "dayofweek_format";
  
  /**
   * 날짜와 요일을 한 줄에 표시할지 설정.
   */
  public static final String PROPERTY_SHOW_ONELINE = "show_oneline";


  /**
   * <p>생성자
   * 
   * <p><b>속성</b>
   * <table border=0>
   * <tr><td><b>속성명</b></td><td><b>속성 값</b></td><td><b>기능</b></td></tr>
   * <tr><td><code>PROPERTY_FONT</code></td><td>Typeface 객체 문자열</td><td>(미 사용) 날짜 표시시 사용하는 Typeface를 지정함</td></tr>
   * <tr><td><code>PROPERTY_DATE_FORMAT</code></td><td>날짜 표시 형식<br>년(yyyy), 월(mm/MM), 일(dd)</td><td>날짜 표시 형식</td></tr>
   * <tr><td><code>PROPERTY_DAYOFWEEK_FORMAT</code></td><td>요일 표시 형식<br>각각 콤마로 구분된 Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday </td><td>요일 표시 형식</td></tr>
   * <tr><td><code>"txt_main"</code></td><td><code>LKPropSet</code></td><td> 글자 표시 스타일</td></tr>
   * </table>
   */
  public LKDateWidgetPropSet(LKWidget parent) {
    super(parent);
    
    // Default Size
    setProperty("width",  20);
    setProperty("height", 8);

    // One-line display starts off; the editor toggle below flips this flag.
    setProperty(LKDateWidgetPropSet.PROPERTY_SHOW_ONELINE, false);
    // The constructor is given no activity, so it takes resources from LKAppManager.getContext();
    // indexing [0] requires both arrays to be non-empty.
    String[] formatsArray = LKAppManager.getContext().getResources().getStringArray(R.array.config_date_format_array);
    setProperty(LKDateWidgetPropSet.PROPERTY_DATE_FORMAT, formatsArray[0]);
    
    formatsArray = LKAppManager.getContext().getResources().getStringArray(R.array.config_dayofweek_format_array);
    setProperty(LKDateWidgetPropSet.PROPERTY_DAYOFWEEK_FORMAT, formatsArray[0]);
    
    LKPropSet tempPropSet = new LKTextViewPropSet(parent);
    tempPropSet.setName("txt_main");
    // The child text style is right-aligned by default.
    tempPropSet.setProperty("align", "right");
    this.addChildPropSet(tempPropSet);
  }

  @Override
  public void applyProperty(Object targetObject){
    super.applyProperty(targetObject);
    if (targetObject == null || !(targetObject instanceof LKDateWidget)) return;
  }

  @Override
  public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
    LinearLayout returnView = new LinearLayout(activity);
    returnView.setOrientation(LinearLayout.VERTICAL);

    // Text Style 지정
    LKViewPropSet tdPropSet = (LKViewPropSet) getChildPropSetByName((String) "txt_main");
    final LKViewPropSet.ConfigComponent hmSet = new LKViewPropSet.ConfigComponent(activity, 
                                                                                  R.string.lk_widget_config_date_text_style_title, 
                                                                                  R.string.lk_widget_config_date_text_style_subtitle);
    hmSet.setComponentControllerView(tdPropSet.getConfigView(activity, caller));
    returnView.addView(hmSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    // Date Format 지정
    String paramFormat, paramDayofweekFormat;
    // The fallbacks are the same first array entries that the constructor stores.
    paramFormat = getProperty(LKDateWidgetPropSet.PROPERTY_DATE_FORMAT, 
                       LKAppManager.getContext().getResources().getStringArray(R.array.config_date_format_array)[0]).getStringValue();
    paramDayofweekFormat = getProperty(LKDateWidgetPropSet.PROPERTY_DAYOFWEEK_FORMAT, 
                       LKAppManager.getContext().getResources().getStringArray(R.array.config_dayofweek_format_array)[0]).getStringValue();

    final LKViewPropSet.ConfigComponent dfSet = new LKViewPropSet.ConfigComponent(activity, 
                                                                    R.string.lk_widget_config_date_format_title, 
                                                                    convertDateString(paramFormat, paramDayofweekFormat));

    // The weekday array must be at least as long as the date array, or the loop below throws an
    // ArrayIndexOutOfBoundsException.
    String[] formatsArray = activity.getResources().getStringArray(R.array.config_date_format_array),
             dayofweekFormatsArray = activity.getResources().getStringArray(R.array.config_dayofweek_format_array);

    // 라디오 버튼의 제목으로 지정할 지정한 년월일/요일 변환 문자열
    final String[] formatString = new String[formatsArray.length];
    for (int i = 0; i < formatsArray.length; i++) {
      formatString[i] = convertDateString(formatsArray[i], dayofweekFormatsArray[i]);
    }

    dfSet.setRadioGroupOnConfigBox(formatString, 
                                   convertDateString(paramFormat, paramDayofweekFormat),
                                   new RadioGroup.OnCheckedChangeListener() {
                                     @Override
                                     public void onCheckedChanged(RadioGroup group, int checkedId) {
                                       dfSet.mSubtitleView.setText(formatString[checkedId]);
                                       // Both properties are written together so that the stored
                                       // pattern and weekday list always come from the same index.
                                       LKDateWidgetPropSet.this.setProperty(LKDateWidgetPropSet.PROPERTY_DATE_FORMAT, formatsArray[checkedId]);
                                       LKDateWidgetPropSet.this.setProperty(LKDateWidgetPropSet.PROPERTY_DAYOFWEEK_FORMAT,
                                                                             dayofweekFormatsArray[checkedId]);
                                       caller.layoutWidgetProperties(false);
                                     }
                                   });

    returnView.addView(dfSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    
    // Oneline Display 지정
    String key = LKDateWidgetPropSet.PROPERTY_SHOW_ONELINE;
    
    // The fallback true differs from the constructor default false and applies only when no value
    // is stored.
    boolean paramBoolean = getProperty(LKDateWidgetPropSet.PROPERTY_SHOW_ONELINE, true).getBooleanValue();
    
    final String finalKey = key;
    final LKViewPropSet.ConfigComponent elSet = new LKViewPropSet.ConfigComponent(activity, 
                                                                                  R.string.lk_widget_config_date_show_oneline, 
                                                                                  paramBoolean == true ?
                                                                                    R.string.lk_widget_config_default_enabled
                                                                                  : R.string.lk_widget_config_default_disabled);
    elSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is read from storage at click time and flipped. The subtitle is then refreshed
        // from a fresh read, so the label always matches what was stored.
        if(LKDateWidgetPropSet.this.getProperty(finalKey, true).getBooleanValue()) {
          LKDateWidgetPropSet.this.setProperty(finalKey,false);
          caller.layoutWidgetProperties(false);
        } else {
          LKDateWidgetPropSet.this.setProperty(finalKey,true);
          caller.layoutWidgetProperties(false);
        }
        elSet.mSubtitleView.setText(LKDateWidgetPropSet.this.getProperty(finalKey, true).getBooleanValue() == true ?
                                      R.string.lk_widget_config_default_enabled
                                    : R.string.lk_widget_config_default_disabled);
      }
    });
    returnView.addView(elSet, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);      

    
    returnView.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    return returnView;
  }
  
  /**
   * Renders a date pattern with fixed sample values for preview labels. A null or empty pattern
   * gives "". Line breaks become spaces. yyyy becomes the four-digit year, mm the two-digit month,
   * MM the name "December", dd the two-digit day, and ww the weekday name at index 3 of the
   * comma-separated list. The list must be non-null whenever the pattern is non-empty. With fewer
   * than six names, ww is removed instead.
   */
  private String convertDateString(String dateFormatString, String dayofweekFormatStrings) {
    /* 표시되는 날자 설정 */
    String desFormatString = ""; // 디스플레이할 날자 문자열

    // 요일 목록(일요일부터)에서의 색인, 3은 수요일
    int year = 2013, 
        month = 12, 
        day = 25, 
        dayofweek = 3;

    if(dateFormatString != null && !dateFormatString.equals("")) {

      String dayofweekString[] = dayofweekFormatStrings.split(",");

      String monthTxtString = "December";
      desFormatString = dateFormatString;
      desFormatString = desFormatString.replace("\n", " ");
      desFormatString = desFormatString.replace("yyyy", String.format("%04d", year));
      // Both replace calls are case-sensitive, so mm and MM are handled independently of each
      // other.
      desFormatString = desFormatString.replace("mm", String.format("%02d", month));
      desFormatString = desFormatString.replace("MM", monthTxtString);
      desFormatString = desFormatString.replace("dd", String.format("%02d", day));
      if(dayofweekString != null && dayofweekString.length>=6 && dayofweekString[dayofweek] != null) {
        desFormatString = desFormatString.replace("ww", dayofweekString[dayofweek]);
      } else {
        desFormatString = desFormatString.replace("ww", "");
      }
    }

    return desFormatString;
  }
  

}
