/*
 * Holds the settings of a messages widget, which shows SMS and call indicators either as text or
 * as two icons, and builds the editor panel for them. The constructor sets defaults for size, the
 * always-visible flag, text style and a white icon color. It also registers three child sets: one
 * text set and two image sets, which getConfigView later fetches by name. In getConfigView, each
 * control writes its value through setProperty and then calls layoutWidgetProperties(false) on the
 * edited widget. The style radio choice also enables or dims the two icon pickers and the icon
 * color row. showInitConfig also requests any SMS or call permission not yet granted.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import net.quarino.kream.mylocker.LKPermissionManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.properties.LKPropSet.OnConfigurationChangedListener;
import net.quarino.kream.mylocker.widget.properties.LKViewPropSet.ConfigComponent;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog.OnColorConfirmedCallback;

public class LKMessagesWidgetPropSet extends LKWidgetPropSet {

	/**
	 * Names given to the two icon child sets in the constructor and used again to fetch them in
	 * getConfigView.
	 */
	public static final String PROPSET_IMAGE_CALL = "img_call";
	public static final String PROPSET_IMAGE_MESSAGE = "img_message";

	public static final String PROPERTY_SHOW_ALWAYS = "show_always";
	public static final String PROPERTY_ICON_COLOR = "icon_color";
	public static final String PROPERTY_STYLE = "style";

	public static final String STYLE_TEXT = "text";
	public static final String STYLE_IMAGE = "image";

	/**
	 * Equal to 1024 × 1024; passed, together with a 1.0f factor, to showImageLoadOptionDialog by
	 * both icon pickers.
	 */
	private static final long ICON_MEMORY_MAXIMUM = 1048576;

	public LKMessagesWidgetPropSet(LKWidget owner) {
		super(owner);

		setProperty("width", 20);
		setProperty("height", 5);

		setProperty(PROPERTY_SHOW_ALWAYS, true);

		setProperty(PROPERTY_STYLE, STYLE_TEXT);

		LKPropSet txtPropSet = new LKTextViewPropSet(owner);
		txtPropSet.setName("txt_main");
		addChildPropSet(txtPropSet);

		// Android ARGB color, here opaque white; the color row's preview swatch starts from this
		// stored value.
		setProperty(PROPERTY_ICON_COLOR, 0xFFFFFFFF);

		// Each icon child starts from a bundled drawable and has scale_type set to "fit_center".
		LKPropSet messageIconPropSet = new LKImageViewPropSet(owner,
				R.drawable.icon_sms);
		messageIconPropSet.setName(PROPSET_IMAGE_MESSAGE);
		messageIconPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(messageIconPropSet);

		LKPropSet callIconPropSet = new LKImageViewPropSet(owner,
				R.drawable.icon_call);
		callIconPropSet.setName(PROPSET_IMAGE_CALL);
		callIconPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(callIconPropSet);
	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget parentWidget) {
		// Without an activity there is no context to build views with, so no panel is returned.
		if (activity == null) {
			return null;
		}

		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);

		// These three rows are created before the style row so that both the initial state check
		// and the radio listener can enable or dim them.
		final ConfigComponent propertyImageCall = new ConfigComponent(activity,
				R.string.lk_widget_config_messages_select_call_icon,
				R.string.lk_widget_config_imageview_image_subtitle);

		final ConfigComponent propertyImageMessage = new ConfigComponent(
				activity,
				R.string.lk_widget_config_messages_select_sms_icon,
				R.string.lk_widget_config_imageview_image_subtitle);

		final ConfigComponent iconColorConfig = new ConfigComponent(activity,
				R.string.lk_widget_config_messages_icon_color, null);

		// The two arrays are parallel: index 0 pairs the text label with STYLE_TEXT, and index 1
		// pairs the image label with STYLE_IMAGE.
		int[] displayOptions = new int[2];
		displayOptions[0] = R.string.lk_widget_config_messages_style_text;
		displayOptions[1] = R.string.lk_widget_config_messages_style_image;

		String[] options = new String[2];
		options[0] = STYLE_TEXT;
		options[1] = STYLE_IMAGE;

		ConfigComponent component = new ConfigComponent(
				activity, R.string.lk_widget_config_messages_style,
				R.string.lk_widget_config_messages_style_sub);

		// Icon settings only apply to the image style
		String currentOption = getProperty("style", options[0]).getStringValue();
		// A null stored style leaves the three rows in their default state. Any value other than
		// STYLE_TEXT is treated as image style: "image" enables them at full opacity, while "text"
		// disables them and draws them at 0.6 alpha.
		if (currentOption != null) {
			if (currentOption.equals(STYLE_TEXT)) {
				propertyImageMessage.setEnabled(false);
				propertyImageCall.setEnabled(false);
				iconColorConfig.setEnabled(false);
				propertyImageMessage.setAlpha(0.6f);
				propertyImageCall.setAlpha(0.6f);
				iconColorConfig.setAlpha(0.6f);
			} else {
				propertyImageMessage.setEnabled(true);
				propertyImageCall.setEnabled(true);
				iconColorConfig.setEnabled(true);
				propertyImageMessage.setAlpha(1.0f);
				propertyImageCall.setAlpha(1.0f);
				iconColorConfig.setAlpha(1.0f);
			}
		}

		component.setRadioGroupOnConfigBox(displayOptions, options,
				currentOption, new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The branches treat checked id 0 as the first option (text) and 1 as the
						// second (image), matching the array order. Any other id changes no
						// property but still triggers a relayout.
						if (checkedId == 0) {
							setProperty("style", STYLE_TEXT);

							propertyImageMessage.setEnabled(false);
							propertyImageCall.setEnabled(false);
							iconColorConfig.setEnabled(false);
							propertyImageMessage.setAlpha(0.6f);
							propertyImageCall.setAlpha(0.6f);
							iconColorConfig.setAlpha(0.6f);
						} else if (checkedId == 1) {
							setProperty("style", STYLE_IMAGE);

							propertyImageMessage.setEnabled(true);
							propertyImageCall.setEnabled(true);
							iconColorConfig.setEnabled(true);
							propertyImageMessage.setAlpha(1.0f);
							propertyImageCall.setAlpha(1.0f);
							iconColorConfig.setAlpha(1.0f);
						}
						parentWidget.layoutWidgetProperties(false);
					}
				});

		container.addView(component, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Fetched once, by the name set in the constructor; the click handler reuses this
		// reference.
		final LKImageViewPropSet imageCall = (LKImageViewPropSet) getChildPropSetByName(LKMessagesWidgetPropSet.PROPSET_IMAGE_CALL);
		propertyImageCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imageCall.showImageLoadOptionDialog(activity, 1.0f,
						ICON_MEMORY_MAXIMUM);
			}
		});

		container.addView(propertyImageCall, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		final LKImageViewPropSet imageMessage = (LKImageViewPropSet) getChildPropSetByName(LKMessagesWidgetPropSet.PROPSET_IMAGE_MESSAGE);
		propertyImageMessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imageMessage.showImageLoadOptionDialog(activity, 1.0f,
						ICON_MEMORY_MAXIMUM);
			}
		});

		container.addView(propertyImageMessage, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Captured when the panel is built; it colors the preview and is handed to the color
		// picker as its starting color.
		final int initColor = getProperty(PROPERTY_ICON_COLOR, 0xFFFFFFFF)
				.getIntegerValue();

		iconColorConfig.mColorPreviewContainer.setVisibility(View.VISIBLE);
		iconColorConfig.mColorPreview.setBackgroundColor(initColor);
		iconColorConfig.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity,
						initColor, new OnColorConfirmedCallback() {

							@Override
							public void onSelected(int color) {
								// The swatch is updated first, then the color is stored and the
								// widget is laid out again.
								iconColorConfig.mColorPreview
										.setBackgroundColor(color);

								setProperty(PROPERTY_ICON_COLOR, color);
								parentWidget.layoutWidgetProperties(false);
							}
						});

				cpd.show();
			}
		});

		container.addView(iconColorConfig, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		final boolean showAlways = getProperty(PROPERTY_SHOW_ALWAYS, true)
				.getBooleanValue();

		// The subtitle shows the current state, enabled or disabled, instead of a fixed
		// description.
		final ConfigComponent controller = new ConfigComponent(activity,
				R.string.lk_widget_config_messages_show_always_title,
				showAlways ? R.string.lk_widget_config_default_enabled
						: R.string.lk_widget_config_default_disabled);
		container.addView(controller, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		controller.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-reads the stored flag on each click instead of using showAlways, so repeated
				// clicks keep toggling. For example, stored true becomes false and the subtitle
				// shows the disabled text; a second click flips it back.
				boolean enabled = getProperty(PROPERTY_SHOW_ALWAYS, true)
						.getBooleanValue();
				if (!enabled) {
					enabled = true;
				} else {
					enabled = false;
				}
				TextView tv = (TextView) controller
						.findViewById(R.id.txt_component_subtitle);

				if (enabled) {
					tv.setText(R.string.lk_widget_config_default_enabled);
				} else {
					tv.setText(R.string.lk_widget_config_default_disabled);
				}

				setProperty(PROPERTY_SHOW_ALWAYS, enabled);
				parentWidget.layoutWidgetProperties(false);
			}
		});

		ConfigComponent textStyleComponent = new ConfigComponent(activity,
				R.string.lk_widget_config_messages_text_style_title,
				R.string.lk_widget_config_messages_text_style_subtitle);
		// Nests the text child's own config view as this row's controller.
		textStyleComponent
				.setComponentControllerView(((LKViewPropSet) getChildPropSetByName("txt_main"))
						.getConfigView(activity, parentWidget));
		container.addView(textStyleComponent, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Inherited widget settings are appended after all rows specific to this widget.
		container.addView(super.getConfigView(activity, parentWidget),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		return container;
	}

	@Override
	public void showInitConfig(LKScreenEditorActivity activity,
			OnConfigurationChangedListener l) {
		// Runs the inherited setup first, then requests the SMS and call permissions only when
		// each check fails, both with request code 0.
		super.showInitConfig(activity, l);

		if (!LKPermissionManager.checkSmsPermission()) {
			LKPermissionManager.requestSmsPermission(activity, 0);
		}

		if (!LKPermissionManager.checkCallPermission()) {
			LKPermissionManager.requestCallPermission(activity, 0);
		}
	}
}
