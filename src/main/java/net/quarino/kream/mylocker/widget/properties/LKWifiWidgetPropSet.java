/*
 * Sets up the Wi-Fi widget's defaults and builds its editor panel: two color rows, an icon row,
 * then the base widget rows. Each color row writes the picked color straight into this property
 * set. It then asks the calling widget to lay out again, so the change shows at once. The icon row
 * passes control to the icon's own image-load dialog.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

/**
 * Wi-Fi 위젯의 속성 조합 및 설정 인터페이스
 *
 * The icon (child "wifi_icon") is tinted with wifi_on_color while Wi-Fi is on and with
 * wifi_off_color while it is off.
 */
public class LKWifiWidgetPropSet extends LKWidgetPropSet {
	public static final String PROPSET_WIFI_ICON = "wifi_icon";
	public static final String PROPERTY_WIFI_ON_COLOR = "wifi_on_color";
	public static final String PROPERTY_WIFI_OFF_COLOR = "wifi_off_color";

	/**
	 * 1024 * 1024 = 1,048,576, passed together with 1.0f to the icon's image-load dialog as its
	 * memory figure.
	 */
	private static final long ICON_MEMORY_MAXIMUM = 1024l * 1024l;

	public LKWifiWidgetPropSet(LKWidget owner) {
		super(owner);
		setProperty("width", 8);
		setProperty("height", 8);
		setProperty(PROPERTY_WIFI_ON_COLOR, 0xFFFFFFFF);
		// An alpha of 0x33 is 51/255, about 20% opacity, so the off state is a faint white.
		// getConfigView passes these same two values as fallbacks when it reads the colors.
		setProperty(PROPERTY_WIFI_OFF_COLOR, 0x33FFFFFF);

		LKPropSet iconProp = new LKImageViewPropSet(owner, R.drawable.icon_widget_wifi);
		iconProp.setName(PROPSET_WIFI_ICON);
		iconProp.setProperty("scale_type", "fit_center");
		addChildPropSet(iconProp);
	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
		// Without an activity there is no context to build the views in, so no panel is returned.
		if (activity == null) return null;

		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(getColorComponent(activity, caller, R.string.lk_widget_config_wifi_on_color_title, PROPERTY_WIFI_ON_COLOR, 0xFFFFFFFF),
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		container.addView(getColorComponent(activity, caller, R.string.lk_widget_config_wifi_off_color_title, PROPERTY_WIFI_OFF_COLOR, 0x33FFFFFF),
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The cast relies on the constructor having added an LKImageViewPropSet under this name.
		final LKImageViewPropSet iconProp = (LKImageViewPropSet) getChildPropSetByName(PROPSET_WIFI_ICON);
		LKViewPropSet.ConfigComponent iconComponent = new LKViewPropSet.ConfigComponent(activity,
				R.string.lk_widget_config_wifi_icon_title, R.string.lk_widget_config_wifi_icon_subtitle);
		iconComponent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iconProp.showImageLoadOptionDialog(activity, 1.0f, ICON_MEMORY_MAXIMUM);
			}
		});
		container.addView(iconComponent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The base widget rows go last, below the Wi-Fi rows.
		container.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return container;
	}

	private View getColorComponent(final LKScreenEditorActivity activity, final LKWidget caller, int titleRes, final String property, final int defaultColor) {
		final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, titleRes, null);
		component.mColorPreview.setBackgroundColor(getProperty(property, defaultColor).getIntegerValue());
		component.mColorPreviewContainer.setVisibility(View.VISIBLE);
		component.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The color is read again on each click rather than captured once, so the picker
				// starts from the latest saved color.
				int initColor = getProperty(property, defaultColor).getIntegerValue();
				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					public void onSelected(int newColor) {
						component.mColorPreview.setBackgroundColor(newColor);
						setProperty(property, newColor);
						// Passes forceLayout as false, so the widget lays out again with the new
						// color without forcing it.
						caller.layoutWidgetProperties(false);
					}
				});
				cd.show();
			}
		});
		return component;
	}
}
