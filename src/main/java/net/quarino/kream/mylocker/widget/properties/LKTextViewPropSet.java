/*
 * Stores the styling of a piece of text (color, scale, border color and width, shadow, bold,
 * italic, font, alignment), applies it to a drawable target and builds the editor panel for it.
 * applyProperty reads every value once, then branches on the target type: a plain TextView, an
 * HNKFitTextView or an LKTextNode. Scale and border values only reach the last two kinds.
 * getConfigView builds one row per setting. Each row's listener writes one property and then calls
 * parentWidget.layoutWidgetProperties(false), which lets the widget pick up the new value.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.quarino.kream.mylocker.LKResourceManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKFontSelectDialog;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.view.HNKFitTextView;

/**
 * 텍스트 매개변수 쉽게 구성 시키기
 */
public class LKTextViewPropSet extends LKViewPropSet {
	/**
	 * These are the property keys used here and by other property sets, such as the slide-unlock
	 * set, to override defaults.
	 */
	public static final String PROPERTY_COLOR = "color";
	public static final String PROPERTY_SCALE = "scale";
	public static final String PROPERTY_BORDER_SCALE = "border_scale";
	public static final String PROPERTY_BORDER_COLOR = "border_color";
	public static final String PROPERTY_SHADOW = "shadow";
	public static final String PROPERTY_BOLD = "bold";
	public static final String PROPERTY_FONT = "font";
	public static final String PROPERTY_ALIGN = "align";
	public static final String PROPERTY_ITALIC = "italic";
	
	/**
	 * Text is opaque white by default, scaled 1.0 and centred. The border is black with width 0.0,
	 * and shadow, bold and italic are off.
	 */
	public LKTextViewPropSet(LKWidget widget) {
		super(widget);
		
		setProperty(PROPERTY_COLOR, 0xFFFFFFFF);
		setProperty(PROPERTY_SCALE, 1.0f);
		setProperty(PROPERTY_SHADOW,false);
		setProperty(PROPERTY_BOLD,false);
		setProperty(PROPERTY_ITALIC,false);
		setProperty(PROPERTY_FONT,null);
		setProperty(PROPERTY_ALIGN,"center");
		setProperty(PROPERTY_BORDER_COLOR,0xFF000000);
		setProperty(PROPERTY_BORDER_SCALE,0.0f);
		
	}
	
	/**
	 * Picks a preview background that contrasts with the visible text. With shadow on it is always
	 * light grey. Otherwise it checks the border color when the border width is non-zero, or else
	 * the text color. Example: white text gives a mean of 255, above 128, so the background is
	 * dark 0xFF444444. Black text gives 0, so the background is light 0xFFCCCCCC.
	 */
	private void updatePreviewBgColor(LKPropSet propset,LinearLayout preview){
		boolean shadowEnabled = propset.getProperty(PROPERTY_SHADOW, false).getBooleanValue();
		
		if(shadowEnabled){
			preview.setBackgroundColor(0xFFCCCCCC);
		}else{

			float borderWidth = propset.getProperty(PROPERTY_BORDER_SCALE, 0.0f).getFloatValue();
			int fontColor;
			if(borderWidth == 0){
				fontColor = propset.getProperty(PROPERTY_COLOR, 0xFFFFFFFF).getIntegerValue();
			}else{
				fontColor = propset.getProperty(PROPERTY_BORDER_COLOR, 0xFF000000).getIntegerValue();
			}
			 // This is the integer average of the RGB channels with alpha ignored. A mean of
			 // exactly 128 falls to the light background.
			 int mean = (Color.red(fontColor)+Color.blue(fontColor)+Color.green(fontColor))/3;
			 if(mean>128){
				 preview.setBackgroundColor(0xFF444444);
			 }else{
				 preview.setBackgroundColor(0xFFCCCCCC);
			 }
		}
		
	}
	
	/**
	 * The callback receives the chosen font's resource name, which getConfigView stores as the
	 * font property.
	 */
	public void showFontSelectDialog(LKScreenEditorActivity activity,final LKFontSelectDialog.OnApplyTypefaceListener callback){
		LKFontSelectDialog dlg = new LKFontSelectDialog(activity);
		dlg.setOnApplyTypefaceListener(callback);
		dlg.show();
	}

	
	@Override
	public void applyProperty(Object v){
		// The superclass applies its own properties first, even when v is null; only this class's
		// part is skipped for null.
		super.applyProperty(v);
		if(v==null) return ;

		int color = 0xFFFFFFFF;
		float scale = 1.0f;
		int borderColor = 0xFF000000;
		float borderScale = 0.0f;
		
		boolean shadow = false,
			bold = false,
			italic = false;
		String font = "",align="";
		// Each getter passes its own fallback, used when the property is absent.
		color = getProperty(PROPERTY_COLOR, 0xFFFFFFFF).getIntegerValue();
		scale = getProperty(PROPERTY_SCALE, 1.0f).getFloatValue();
		borderColor = getProperty(PROPERTY_BORDER_COLOR, 0xFF000000).getIntegerValue();
		borderScale = getProperty(PROPERTY_BORDER_SCALE, 0.0f).getFloatValue();
		shadow = getProperty(PROPERTY_SHADOW, false).getBooleanValue();
		bold = getProperty(PROPERTY_BOLD, false).getBooleanValue();
		italic = getProperty(PROPERTY_ITALIC,false).getBooleanValue();
		font = getProperty(PROPERTY_FONT, "").getStringValue();
		align = getProperty(PROPERTY_ALIGN, "center").getStringValue();

		if( v instanceof TextView){
			TextView vp = (TextView)v;
			vp.setTextColor(color);
			// Shadow on draws a radius of 2 with an offset of 2,2 in black at alpha 100 of 255. A
			// radius of 0 removes the shadow layer in Android.
			if(shadow)vp.setShadowLayer(2f, 2f,2f, Color.argb(100, 0,0,0));
			else vp.setShadowLayer(0f, 0f,0f, Color.argb(100, 0,0,0));
			if(bold){
				vp.setTypeface(
					null,
					Typeface.BOLD| 
					(getProperty(PROPERTY_ITALIC, false).getBooleanValue() ?
							Typeface.ITALIC : 0)
				);
			}else{
				vp.setTypeface(
					null,
					0|
					(getProperty(PROPERTY_ITALIC,false).getBooleanValue() ?
							Typeface.ITALIC : 0)
				);

			}
			
			if(italic){
				vp.setTypeface(
					null,
					Typeface.ITALIC|
					(getProperty(PROPERTY_BOLD,false).getBooleanValue() ?
							Typeface.BOLD : 0)
				);
			}else{
				vp.setTypeface(
					null,
					0|
					(getProperty(PROPERTY_BOLD, false).getBooleanValue() ?
							Typeface.BOLD : 0)
				);
				
			}
			// Anything other than "left" or "right", including unknown strings, centres the text.
			if(align.equals("left"))	 vp.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			else if(align.equals("right"))	 vp.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			else vp.setGravity(Gravity.CENTER);

			Typeface tf = LKResourceManager.getFontTypeface(font);

			// This call sets the final typeface: the font looked up by name, with the bold and
			// italic flags ORed together, for example BOLD|ITALIC when both are on.
			vp.setTypeface(tf, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
					
		}else if(v instanceof HNKFitTextView){
			HNKFitTextView vp = (HNKFitTextView)v;
			
			vp.setTextColor(color);
			vp.setScale(scale);
			vp.setShadow(shadow);
			vp.setBold(bold);

			vp.setStrokeColor(borderColor);
			vp.setStrokeScale(borderScale);

			if(align.equals("left"))	 vp.setTextAlign(HNKFitTextView.TextAlign.LEFT);
			else if(align.equals("right")) vp.setTextAlign(HNKFitTextView.TextAlign.RIGHT);
			else	 vp.setTextAlign(HNKFitTextView.TextAlign.CENTER);

			Typeface tf = LKResourceManager.getFontTypeface(font);

			vp.setFont(tf);
					
		}else if(v instanceof LKTextNode ){
			LKTextNode vp = (LKTextNode)v;
			
			vp.setTextColor(color);
			vp.setScale(scale);
			vp.setShadow(shadow);
			vp.setBold(bold);

			vp.setStrokeColor(borderColor);
			vp.setStrokeScale(borderScale);

			if(align.equals("left"))	 vp.setTextAlign(LKTextNode.TextAlign.LEFT);
			else if(align.equals("right")) vp.setTextAlign(LKTextNode.TextAlign.RIGHT);
			else	 vp.setTextAlign(LKTextNode.TextAlign.CENTER);

			Typeface tf = LKResourceManager.getFontTypeface(font);

			vp.setFont(tf);
					
		}
	}


	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget parentWidget) {
		// Rows are added in this order: font, color, scale, border color, border scale, shadow,
		// bold, alignment.
		final LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		
		
		final ConfigComponent fontRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_font_title, 
				R.string.lk_widget_config_textview_font_subtitle);
		fontRes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LKTextViewPropSet.this.showFontSelectDialog(activity, new LKFontSelectDialog.OnApplyTypefaceListener() {
					
					@Override
					public void onApplyTypeface(String resName) {
						LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_FONT, resName);
						parentWidget.layoutWidgetProperties(false);
					}
				});
			}
		});
		fontRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(fontRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// This fallback is 0, not the constructor's white; it only matters if the color property
		// is absent.
		final int initBgColor = this.getProperty(LKTextViewPropSet.PROPERTY_COLOR, 0).getIntegerValue();
		
		final ConfigComponent colorRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_color_title, null);
		
		colorRes.mColorPreviewContainer.setVisibility(View.VISIBLE);
		colorRes.mColorPreview.setBackgroundColor(initBgColor);
		colorRes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is seeded with the color read at click time, not initBgColor, so
				// reopening it after a pick starts from the latest choice.
				HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity,
						getProperty(PROPERTY_COLOR, 0).getIntegerValue(),
						new HNKColorPickerDialog.OnColorConfirmedCallback() {
							
							@Override
							public void onSelected(int pickedColor) {
								colorRes.mColorPreview.setBackgroundColor(pickedColor);
								LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_COLOR, pickedColor);
								parentWidget.layoutWidgetProperties(false);
							}
						});
				cpd.show();
			}
		});
		colorRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(colorRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		
		float initScale = this.getProperty(LKTextViewPropSet.PROPERTY_SCALE, 1.0f).getFloatValue();
		SeekBar scaleController = new SeekBar(activity);
		
		final ConfigComponent scaleRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_scale_title, 
				(int)(initScale*100.0f)+"%");
		scaleRes.setComponentControllerView(scaleController);

		
		// With a maximum of 100 the slider covers scales 0.0 to 1.0. Progress 75 stores 0.75f.
		scaleController.setMax(100);
		scaleController.setProgress((int)(initScale*100.0f));
		scaleController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are handled, so setProgress during setup writes nothing back.
				if(fromUser){
					scaleRes.mSubtitleView.setText(progress+"%");
					LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_SCALE, (float)progress/100.0f);
					parentWidget.layoutWidgetProperties(false);
				}
			}
		});
		scaleRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(scaleRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		
		
		// As with the text color, this fallback of 0 differs from the constructor's black default.
		final int initBorderColor = this.getProperty(LKTextViewPropSet.PROPERTY_BORDER_COLOR, 0).getIntegerValue();
		
		final ConfigComponent borderColorRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_border_color_title, null);

		borderColorRes.mColorPreviewContainer.setVisibility(View.VISIBLE);
		borderColorRes.mColorPreview.setBackgroundColor(initBorderColor);
		borderColorRes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity,
						getProperty(PROPERTY_BORDER_COLOR, 0).getIntegerValue(),
						new HNKColorPickerDialog.OnColorConfirmedCallback() {
							
							@Override
							public void onSelected(int pickedColor) {
								borderColorRes.mColorPreview.setBackgroundColor(pickedColor);
								LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_BORDER_COLOR, pickedColor);
								parentWidget.layoutWidgetProperties(false);
							}
						});
				cpd.show();
			}
		});
		borderColorRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(borderColorRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		float initBorderScale = this.getProperty(LKTextViewPropSet.PROPERTY_BORDER_SCALE, 0.0f).getFloatValue();
		SeekBar borderScaleController = new SeekBar(activity);	
		
		final ConfigComponent borderScaleRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_border_scale_title, 
				(int)(initBorderScale*100.0f)+"%");
		
		borderScaleRes.setComponentControllerView(borderScaleController);
		borderScaleController.setMax(100);
		// Same percent mapping as the scale slider. Progress 0 stores a border width of 0.0, which
		// updatePreviewBgColor treats as no border.
		borderScaleController.setProgress((int)(initBorderScale*100.0f));
		borderScaleController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser){	
					borderScaleRes.mSubtitleView.setText(progress+"%");

					LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_BORDER_SCALE, (float)progress/100.0f);
					parentWidget.layoutWidgetProperties(false);
				}
			}
		});
		borderScaleRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(borderScaleRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		
		boolean isShadow = getProperty(PROPERTY_SHADOW, false).getBooleanValue();
		
		final ConfigComponent shadowEnableRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_shadow_title,
				(isShadow ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled));
		shadowEnableRes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The flag is read fresh on each click so that successive clicks alternate the
				// shadow on and off.
				boolean shadow = LKTextViewPropSet.this.getProperty(LKTextViewPropSet.PROPERTY_SHADOW, false).getBooleanValue();
				shadow = !shadow;
				
				TextView subTitleView = (TextView) ((View)shadowEnableRes.findViewById(R.id.txt_component_subtitle));
				
				if(shadow){
					subTitleView.setText(R.string.lk_widget_config_default_enabled);
				}else{
					subTitleView.setText(R.string.lk_widget_config_default_disabled);
				}
				
				LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_SHADOW, shadow);
				parentWidget.layoutWidgetProperties(false);
			}
		});
		shadowEnableRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(shadowEnableRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		boolean isBold = getProperty(PROPERTY_BOLD, false).getBooleanValue();
		
		final ConfigComponent boldEnableRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_bold_title, 
				(isBold ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled) );
		boldEnableRes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The bold toggle works like the shadow one: read, invert, update the subtitle,
				// store, relayout.
				boolean isBold = LKTextViewPropSet.this.getProperty(LKTextViewPropSet.PROPERTY_BOLD, false).getBooleanValue();
				isBold = !isBold;
				TextView subTitleView = (TextView) ((View)boldEnableRes.findViewById(R.id.txt_component_subtitle));
				
				if(isBold){
					subTitleView.setText(R.string.lk_widget_config_default_enabled);
				}else{
					subTitleView.setText(R.string.lk_widget_config_default_disabled);
				}
				LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_BOLD, isBold);
				parentWidget.layoutWidgetProperties(false);
			}
		});
		boldEnableRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(boldEnableRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final ConfigComponent alignRes;
		// Options and their label resources are parallel arrays: index i of one matches index i of
		// the other.
		final String[] alignOption = { "left", "right", "center" };
		final int[] alignOptionRes = {R.string.lk_widget_config_textview_align_left,
				R.string.lk_widget_config_textview_align_right,
				R.string.lk_widget_config_textview_align_center};
		String align = this.getProperty(LKTextViewPropSet.PROPERTY_ALIGN, "center").getStringValue();
		
		// If the stored alignment matches no option, alignId stays 0 and is passed to the row as
		// its subtitle resource.
		int alignId = 0;
		for(int i=0;i<alignOption.length;i++){
			if(alignOption[i].equals(align)){
				alignId = alignOptionRes[i];
				break;
			}
		}
		
		alignRes = new ConfigComponent(activity, R.string.lk_widget_config_textview_align_title,alignId);
		alignRes.setRadioGroupOnConfigBox(alignOptionRes, alignOption, align, new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int which) {
				// The listener indexes both arrays with which, so it relies on receiving the
				// position of the checked option within alignOption.
				alignRes.mSubtitleView.setText(alignOptionRes[which]);

				LKTextViewPropSet.this.setProperty(LKTextViewPropSet.PROPERTY_ALIGN, alignOption[which]);
				parentWidget.layoutWidgetProperties(false);
			}
			
		});
		alignRes.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
		container.addView(alignRes, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return container;
	}


	
}
