/*
 * Holds the settings of a battery widget and builds its editor panel. The constructor sets
 * defaults and adds a text child plus two image children, one for the discharging icon and one for
 * the charging icon. getConfigView finds those children again by name, to open their image dialogs
 * and to embed the text child's config view. A style choice of "image" or "text" is stored and
 * also enables or dims the two image rows and the color row. Each edit stores its property and
 * then calls layoutWidgetProperties(false) on the widget.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKBatteryWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

public class LKBatteryWidgetPropSet extends LKWidgetPropSet
{
	/**
	 * 1024 * 1024 = 1,048,576, passed to showImageLoadOptionDialog for both battery images.
	 */
	private static final long ICON_MEMORY_MAXIMUM = 1024l * 1024l;
	public static final String PROPSET_BATTERY_IMAGE_NORMAL = "battery_normal";
	public static final String PROPSET_BATTERY_IMAGE_CHARGING = "battery_charging";
	public static final String PROPERTY_BATTERY_STYLE = "battery_style";
	public static final String PROPERTY_BATTERY_ICON_COLOR = "battery_color";
	
	public LKBatteryWidgetPropSet(LKWidget parent)
	{
		super(parent);
		// Defaults: size 16 by 4, image style, white bar color.
		setProperty("width", 16);
		setProperty("height", 4);
		setProperty(PROPERTY_BATTERY_STYLE, "image");
		setProperty(PROPERTY_BATTERY_ICON_COLOR, Color.WHITE);
		LKPropSet txtPropSet = new LKTextViewPropSet(parent);
		// The text child's name is a literal here and must match the literal looked up in
		// getConfigView.
		txtPropSet.setName("txt_main");
		// 텍스트 라벨 속성셋 추가
		addChildPropSet(txtPropSet);
		LKPropSet prop = new LKImageViewPropSet(parent,
				R.drawable.icon_battery_discharging);
		prop.setName(PROPSET_BATTERY_IMAGE_NORMAL);
		// Both image children start with scale type fit_center.
		prop.setProperty("scale_type", "fit_center");
		// 기본 이미지 뷰 속성셋 추가
		addChildPropSet(prop);
		LKPropSet chargingProp = new LKImageViewPropSet(parent,
				R.drawable.icon_battery_charging);
		chargingProp.setName(PROPSET_BATTERY_IMAGE_CHARGING);
		chargingProp.setProperty("scale_type", "fit_center");
		addChildPropSet(chargingProp);
	}
	
	@Override
	public void applyProperty(Object target)
	{
		super.applyProperty(target);
		if (target == null || !(target instanceof LKBatteryWidget))
			return;
		
	}
	
	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget caller)
	{
		if (activity == null)
			return null;
		LinearLayout base = new LinearLayout(activity);
		base.setOrientation(LinearLayout.VERTICAL);
		final LKViewPropSet.ConfigComponent propertyBatteryDischargingImg = new LKViewPropSet.ConfigComponent(
				activity,
				R.string.lk_widget_config_battery_select_discharging_icon,
				R.string.lk_widget_config_imageview_image_subtitle);
		final LKViewPropSet.ConfigComponent propertyBatteryChargingImg = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_battery_select_charging_icon,
				R.string.lk_widget_config_imageview_image_subtitle);
		final LKViewPropSet.ConfigComponent batteryColorConfig = new LKViewPropSet.ConfigComponent(activity , R.string.lk_widget_config_battery_bar_color_title, null);
		// The initial row state follows the stored style; a value other than "image" or "text"
		// matches neither branch and leaves the rows in their constructed state.
		String batteryStyle = getProperty(PROPERTY_BATTERY_STYLE , "image").getStringValue();
		if (batteryStyle.equals("image"))
		{
			propertyBatteryDischargingImg.setEnabled(true);
			propertyBatteryChargingImg.setEnabled(true);
			batteryColorConfig.setEnabled(true);
			propertyBatteryDischargingImg.setAlpha(1f);
			propertyBatteryChargingImg.setAlpha(1f);
			batteryColorConfig.setAlpha(1f);
		}
		else if (batteryStyle.equals("text"))
		{
			propertyBatteryDischargingImg.setEnabled(false);
			propertyBatteryChargingImg.setEnabled(false);
			batteryColorConfig.setEnabled(false);
			propertyBatteryDischargingImg.setAlpha(0.6f);
			propertyBatteryChargingImg.setAlpha(0.6f);
			batteryColorConfig.setAlpha(0.6f);
		}
		LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_battery_style, R.string.lk_widget_config_battery_style_sub);
		// Index 0 is "image" and index 1 is "text", in the same order as the label resources
		// passed below.
		final String [] propertyOptions = new String[] {"image" , "text"};
		component.setRadioGroupOnConfigBox(
				new int [] {R.string.lk_widget_config_battery_style_image  , R.string.lk_widget_config_battery_style_text} , 
				propertyOptions , 
				getProperty(PROPERTY_BATTERY_STYLE, "image").getStringValue(), new OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// checkedId is used as an index into propertyOptions: 0 selects image and
						// enables the image and color rows, 1 selects text and dims them to 60%;
						// any other id changes nothing.
						if (checkedId == 0)
						{
							setProperty(PROPERTY_BATTERY_STYLE, propertyOptions[0]);
							// The relayout runs right after the style is stored, before the rows'
							// state is updated.
							caller.layoutWidgetProperties(false);
							propertyBatteryDischargingImg.setEnabled(true);
							propertyBatteryChargingImg.setEnabled(true);
							batteryColorConfig.setEnabled(true);
							propertyBatteryDischargingImg.setAlpha(1f);
							propertyBatteryChargingImg.setAlpha(1f);
							batteryColorConfig.setAlpha(1f);
						}
						else if (checkedId == 1)
						{
							setProperty(PROPERTY_BATTERY_STYLE, propertyOptions[1]);
							caller.layoutWidgetProperties(false);
							propertyBatteryDischargingImg.setEnabled(false);
							propertyBatteryChargingImg.setEnabled(false);
							batteryColorConfig.setEnabled(false);
							propertyBatteryDischargingImg.setAlpha(0.6f);
							propertyBatteryChargingImg.setAlpha(0.6f);
							batteryColorConfig.setAlpha(0.6f);
						}
					}
				});
		base.addView(component, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Looked up by name and captured by the listener; the cast relies on the constructor
		// adding an LKImageViewPropSet under this name.
		final LKImageViewPropSet batteryChargingImage = (LKImageViewPropSet) getChildPropSetByName(PROPSET_BATTERY_IMAGE_CHARGING);

		propertyBatteryChargingImg.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				batteryChargingImage.showImageLoadOptionDialog(activity, 1f,
						ICON_MEMORY_MAXIMUM);
			}
		});

		// The charging row is added before the discharging row, so it appears above it although it
		// was built second.
		base.addView(propertyBatteryChargingImg,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		
		final LKImageViewPropSet batteryDischargingImage = (LKImageViewPropSet) getChildPropSetByName(PROPSET_BATTERY_IMAGE_NORMAL);
		
		propertyBatteryDischargingImg.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				batteryDischargingImage.showImageLoadOptionDialog(activity, 1f,
						ICON_MEMORY_MAXIMUM);
			}
		});

		base.addView(propertyBatteryDischargingImg,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The swatch and the picker both start from the stored color, with white as the second
		// argument to getProperty.
		batteryColorConfig.mColorPreview.setBackgroundColor(getProperty(PROPERTY_BATTERY_ICON_COLOR , Color.WHITE).getIntegerValue());
		batteryColorConfig.mColorPreviewContainer.setVisibility(View.VISIBLE);
		batteryColorConfig.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int initColor = getProperty(PROPERTY_BATTERY_ICON_COLOR, Color.WHITE).getIntegerValue();
				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback()
				{
					
					@Override
					public void onSelected(int color)
					{
						// When a color comes back, the preview, the property and the layout are
						// updated in that order.
						batteryColorConfig.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_BATTERY_ICON_COLOR , color);
						caller.layoutWidgetProperties(false);
					}
				});
				cd.show();
			}
		});
		base.addView(batteryColorConfig , LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		LKViewPropSet.ConfigComponent textStyleComponent = new LKViewPropSet.ConfigComponent(activity , R.string.lk_widget_config_battery_text_style_title , R.string.lk_widget_config_battery_text_style_subtitle);
		// The text style row uses the text child's own config view as its controller.
		textStyleComponent.setComponentControllerView(((LKViewPropSet) getChildPropSetByName("txt_main"))
				.getConfigView(activity, caller));
		base.addView(textStyleComponent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The superclass rows go last.
		base.addView(super.getConfigView(activity, caller),
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		return base;
	}
	
}
