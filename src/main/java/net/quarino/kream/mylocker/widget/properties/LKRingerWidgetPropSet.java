/*
 * Holds the settings of a ringer widget: its size, an icon color, and three named image child
 * sets, one icon for each ringer state. getConfigView builds a vertical panel with a single color
 * row and then appends the parent set's rows. Picking a color stores it and then calls the
 * caller's layoutWidgetProperties(false).
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKRingerWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

public class LKRingerWidgetPropSet extends LKWidgetPropSet {
	public static final String	PROPERTY_ICON_COLOR				= "icon_color";					// int
	public static final String	PROPSET_NORMAL_ICON				= "normal_icon";
	public static final String	PROPSET_VIBRATE_ICON			= "vibrate_icon";
	public static final String	PROPSET_SLIENT_ICON				= "slient_icon";
	
	public LKRingerWidgetPropSet(LKWidget owner) {
		super(owner);
		setProperty("width", (Integer)8);
		setProperty("height", (Integer)8);
		setProperty(PROPERTY_ICON_COLOR, (Integer)0xFFFFFFFF);
		
		// Each icon starts from its own bundled drawable and uses fit_center. The three names are
		// different, so addChildPropSet keeps all three rather than replacing one with another.
		LKPropSet normalProp = new LKImageViewPropSet(owner, R.drawable.icon_ringer_normal);
		normalProp.setName(PROPSET_NORMAL_ICON);
		normalProp.setProperty("scale_type", "fit_center");
		addChildPropSet(normalProp);
		
		LKPropSet muteProp = new LKImageViewPropSet(owner, R.drawable.icon_ringer_mute);
		muteProp.setName(PROPSET_SLIENT_ICON);
		muteProp.setProperty("scale_type", "fit_center");
		addChildPropSet(muteProp);
		
		LKPropSet vibrateProp = new LKImageViewPropSet(owner, R.drawable.icon_ringer_vibrate);
		vibrateProp.setName(PROPSET_VIBRATE_ICON);
		vibrateProp.setProperty("scale_type", "fit_center");
		addChildPropSet(vibrateProp);
	}
	
	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);
		
		if (target != null && !(target instanceof LKRingerWidget)) {
		
		}
	}
	
	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
		// Without an activity no views can be built, so null is returned before any layout or
		// listener is created.
		if (activity == null) return null;
		
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// 1. configure icon color
		final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_ringer_icon_color_title, null);
		component.mColorPreview.setBackgroundColor(getProperty(PROPERTY_ICON_COLOR, 0x33FFFFFF).getIntegerValue());
		component.mColorPreviewContainer.setVisibility(View.VISIBLE);
		component.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker starts from the color stored at click time, so a color confirmed
				// earlier in the same panel is shown again.
				int initColor = getProperty(PROPERTY_ICON_COLOR, 0xFFFFFF00).getIntegerValue();
				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					@Override
					public void onSelected(int color) {
						// The swatch and the property change only inside this callback, never just
						// because the row was opened.
						component.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_ICON_COLOR, (Integer)color);
						caller.layoutWidgetProperties(false);
					}
				});
				cd.show();
			}
		});
		container.addView(component, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The parent's rows are appended below the color row.
		container.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return container;
	}
}
