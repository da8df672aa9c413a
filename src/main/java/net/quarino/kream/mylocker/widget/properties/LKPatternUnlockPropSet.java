/*
 * Holds the editable settings of a pattern-unlock widget and builds the editor panel that changes
 * them. The constructor seeds size, pattern visibility, pattern color and icon scale, and adds two
 * named image child sets for the normal and pressed icons. getConfigView stacks one row per
 * setting into a vertical layout. Each row's handler writes the new value with setProperty and
 * then calls the caller's layoutWidgetProperties(false). The rows built by the parent set are
 * appended last.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKChangePasswordActivity;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKPatternUnlockWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

public class LKPatternUnlockPropSet extends LKUnlockWidgetPropSet {
	/**
	 * Memory cap in bytes passed to the image load dialog for both icons; 1*1024*1024 gives
	 * 1,048,576.
	 */
	private final static long ICON_MEMORY_MAXIMUM = 1*1024*1024L;
	
	public static final String	PROPERTY_SHOW_PATTERN			= "show_pattern";				// boolean
	public static final String	PROPERTY_PATTERN_COLOR			= "pattern_color";				// color (int)
	public static final String	PROPERTY_ICON_SCALE				= "icon_scale";					// float (0~1)
	public static final String	PROPSET_IMAGE_NORMAL			= "img_normal";
	public static final String	PROPSET_IMAGE_PRESSED			= "img_pressed";
	
	public LKPatternUnlockPropSet(LKWidget owner) {
		super(owner);
		setProperty("width", (Integer)24);
		setProperty("height", (Integer)24);
		setProperty(PROPERTY_SHOW_PATTERN, (Boolean)true);
		setProperty(PROPERTY_PATTERN_COLOR, (Integer)0xFFFFFFFF);
		setProperty(PROPERTY_ICON_SCALE, (Float)0.4f);
		
		// The normal icon starts from a bundled drawable, while the pressed icon below is created
		// without one. Both are found later by these names through getChildPropSetByName, so the
		// names must stay distinct, because addChildPropSet replaces any child with the same name.
		LKPropSet normalProp = new LKImageViewPropSet(owner, R.drawable.passwd_t);
		normalProp.setName(PROPSET_IMAGE_NORMAL);
		normalProp.setProperty("scale_type", "fit_center");
		addChildPropSet(normalProp);
		
		LKPropSet pressedProp = new LKImageViewPropSet(owner);
		pressedProp.setName(PROPSET_IMAGE_PRESSED);
		pressedProp.setProperty("scale_type", "fit_center");
		addChildPropSet(pressedProp);
	}
	
	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);
	}
	
	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller) {
		// The caller is cast to LKPatternUnlockWidget just below, so this panel can only be built
		// for a widget of that type; any other widget throws a ClassCastException.
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		
		((LKPatternUnlockWidget)caller).setOnPatternEnteredListener(new LKPatternUnlockWidget.OnPatternEnteredListener() {
			@Override
			public void onPatternEntered(LKPatternUnlockWidget widget) {
				// In the editor this listener only clears the drawn selection, so the preview
				// resets after each try.
				widget.clearSelection();
			}
		});
		
		// configure show_pattern
		boolean showPattern = getProperty(PROPERTY_SHOW_PATTERN, true).getBooleanValue();
		// The subtitle reflects the stored state, read with a default of true to match the
		// constructor's seed.
		final LKViewPropSet.ConfigComponent controller = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_pattern_unlock_show_pattern_title, showPattern ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled);
		container.addView(controller, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		controller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is reread on every click rather than captured once, so repeated clicks
				// toggle from the latest stored state, e.g. true, then false, then true.
				boolean enabled = getProperty(PROPERTY_SHOW_PATTERN, true).getBooleanValue();
				if (!enabled)
					enabled = true;
				else
					enabled = false;
				
				// The subtitle TextView is looked up by its id inside the ConfigComponent, so the
				// row's text matches the new state before it is stored.
				TextView tv = (TextView)controller.findViewById(R.id.txt_component_subtitle);
				if (enabled)
					tv.setText(R.string.lk_widget_config_default_enabled);
				else
					tv.setText(R.string.lk_widget_config_default_disabled);
				
				setProperty(PROPERTY_SHOW_PATTERN, (Boolean)enabled);
				caller.layoutWidgetProperties(false);
			}
		});
		
		// configure pattern_color
		final LKViewPropSet.ConfigComponent component = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_pattern_unlock_pattern_color_title, null);
		// The swatch is painted with the stored pattern color and its container is made visible;
		// the subtitle is passed as null because the swatch takes its place.
		component.mColorPreview.setBackgroundColor(getProperty(PROPERTY_PATTERN_COLOR, 0xFFFFFFFF).getIntegerValue());
		component.mColorPreviewContainer.setVisibility(View.VISIBLE);
		component.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int initColor = getProperty(PROPERTY_PATTERN_COLOR, 0xFFFFFFFF).getIntegerValue();
				// The picker opens at the color stored at click time; the swatch, the property and
				// the widget layout change only inside onSelected.
				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					@Override
					public void onSelected(int color) {
						component.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_PATTERN_COLOR, (Integer)color);
						caller.layoutWidgetProperties(false);
					}
				});
				cd.show();
			}
		});
		container.addView(component, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// configure pattern scale
		float initScale = getProperty(PROPERTY_ICON_SCALE, 0.5f).getFloatValue();
		// The seek bar works in whole percent from 0 to 100 while the property is a float from 0
		// to 1. For example, a stored 0.4 becomes progress 40 and the subtitle "40%", and dragging
		// to 65 stores 0.65f.
		final SeekBar sb = new SeekBar(activity);
		final LKViewPropSet.ConfigComponent scaleComponent = new LKViewPropSet.ConfigComponent(activity, 
				R.string.lk_widget_config_pattern_unlock_icon_scale_title, 
				(int)(100*initScale)+"%");
		scaleComponent.setComponentControllerView(sb);
		sb.setMax(100);
		sb.setProgress((int)(100*initScale));
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only changes made by the user are stored; programmatic progress changes are
				// ignored.
				if (fromUser) {
					scaleComponent.mSubtitleView.setText(progress+"%");
					// Progress is cast to float before dividing, because integer division would
					// give 0 for every value below 100; e.g. 7 becomes 0.07f.
					setProperty(PROPERTY_ICON_SCALE, (Float)((float)progress/100.0f));
					caller.layoutWidgetProperties(false);
				}
			}
		});
		container.addView(scaleComponent, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// configure normal pattern button
		final LKImageViewPropSet propSetNormal = (LKImageViewPropSet)getChildPropSetByName(PROPSET_IMAGE_NORMAL);
		// The child looked up above must be the LKImageViewPropSet named img_normal that the
		// constructor created; if no such child exists, the click throws a NullPointerException.
		LKViewPropSet.ConfigComponent normalIconComponent = new LKViewPropSet.ConfigComponent(activity, 
				R.string.lk_widget_config_pattern_unlock_normal_icon_title,
				R.string.lk_widget_config_pattern_unlock_normal_icon_subtitle);
		normalIconComponent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both icon dialogs get a scale of 1.0f and the same memory cap.
				propSetNormal.showImageLoadOptionDialog(activity, 1.0f, ICON_MEMORY_MAXIMUM);
			}
		});
		container.addView(normalIconComponent, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// configure pressed pattern button
		final LKImageViewPropSet propSetPressed = (LKImageViewPropSet)getChildPropSetByName(PROPSET_IMAGE_PRESSED);
		LKViewPropSet.ConfigComponent pressedIconComponent = new LKViewPropSet.ConfigComponent(activity, 
				R.string.lk_widget_config_pattern_unlock_pressed_icon_title,
				R.string.lk_widget_config_pattern_unlock_pressed_icon_subtitle);
		pressedIconComponent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				propSetPressed.showImageLoadOptionDialog(activity, 1.0f, ICON_MEMORY_MAXIMUM);
			}
		});
		container.addView(pressedIconComponent, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// configure password
		final LKViewPropSet.ConfigComponent passwordComponent = new LKViewPropSet.ConfigComponent(activity, 
				R.string.lk_widget_config_pattern_unlock_change_password_title, 
				R.string.lk_widget_config_pattern_unlock_change_password_subtitle);
		passwordComponent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent passwdIntent = new Intent(activity, LKChangePasswordActivity.class);
				// The PASSWORD_TYPE extra selects the pattern type for the launched password
				// activity.
				passwdIntent.putExtra("PASSWORD_TYPE", LKChangePasswordActivity.PASSWORD_TYPE_PATTERN);
				activity.startActivity(passwdIntent);
			}
		});
		container.addView(passwordComponent, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The rows from LKUnlockWidgetPropSet come after the pattern-specific rows.
		container.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return container;
	}
}
