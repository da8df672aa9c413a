/*
 * Holds the settings of a number-pad unlock widget and builds its editor panel. It extends the
 * unlock property set with an image scale percentage, a press highlight color, two key images
 * (normal and pressed) and a digit text child with scale 0.75. getConfigView stacks rows for
 * scale, click color, digit text style, both key images and a password change entry, then appends
 * the inherited unlock settings. Controls that change the widget's look write through setProperty
 * and then call layoutWidgetProperties(false) on the edited widget.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKChangePasswordActivity;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKNumberUnlockWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.properties.LKViewPropSet.ConfigComponent;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog.OnColorConfirmedCallback;

public class LKNumberUnlockWidgetPropSet extends LKUnlockWidgetPropSet {

	public static final String PROPSET_TXT_NUMBERS = "txt_numbers";
	public static final String PROPSET_IMAGE_NORMAL = "img_normal";
	public static final String PROPSET_IMAGE_PRESSED = "img_pressed";

	/**
	 * Image scale is a whole-number percentage, edited by a seek bar ranging from 0 to 100.
	 */
	public static final String PROPERTY_IMAGE_SCALE = "img_scale";
	public static final String PROPERTY_CLICK_COLOR = "click_color";

	/**
	 * Equal to 1024 × 1024; passed, together with a 1.0f factor, to showImageLoadOptionDialog for
	 * both key images.
	 */
	private static final long ICON_MEMORY_MAXIMUM = 1048576;

	public LKNumberUnlockWidgetPropSet(LKWidget owner) {
		super(owner);
		setProperty("width", 24);
		setProperty("height", 32);

		setProperty(PROPERTY_IMAGE_SCALE, 100);
		// ARGB color: alpha 0x80 is 128 of 255, so the default is white at about half opacity.
		setProperty(PROPERTY_CLICK_COLOR, 0x80FFFFFF);

		LKPropSet normalPropSet = new LKImageViewPropSet(owner,
				R.drawable.passwd_f);
		normalPropSet.setName(PROPSET_IMAGE_NORMAL);
		normalPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(normalPropSet);

		LKPropSet pressedPropSet = new LKImageViewPropSet(owner,
				R.drawable.passwd_t);
		pressedPropSet.setName(PROPSET_IMAGE_PRESSED);
		pressedPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(pressedPropSet);

		LKPropSet numbersPropSet = new LKTextViewPropSet(owner);
		numbersPropSet.setName(PROPSET_TXT_NUMBERS);
		numbersPropSet.setProperty("scale", 0.75f);
		addChildPropSet(numbersPropSet);
	}

	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);

		if (target == null) {
			return;
		}

		if (!(target instanceof LKNumberUnlockWidget)) {
			return;
		}

	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget caller) {
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);

		final int initScale = getProperty(PROPERTY_IMAGE_SCALE, 100)
				.getIntegerValue();

		SeekBar sb = new SeekBar(activity);

		// The subtitle shows the stored scale as text; for example, 100 is shown as "100%".
		final ConfigComponent component = new ConfigComponent(activity,
				R.string.lk_widget_config_number_unlock_img_scale, initScale
						+ "%");
		component.setComponentControllerView(sb);

		// A max of 100 limits progress to 0..100, which matches the range of percentages stored in
		// img_scale.
		sb.setMax(100);
		sb.setProgress(initScale);

		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are stored. For example, dragging to 75 sets the subtitle to
				// "75%", stores 75 and lays the widget out again.
				if (!fromUser) {
					return;
				}

				component.mSubtitleView.setText(progress + "%");
				setProperty(PROPERTY_IMAGE_SCALE, progress);

				caller.layoutWidgetProperties(false);
			}
		});
		container.addView(component, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		final ConfigComponent component1 = new ConfigComponent(activity,
				R.string.lk_widget_config_number_unlock_button_click_color_title,
				null);

		// The row shows a preview swatch of the stored click color.
		component1.mColorPreview
				.setBackgroundColor(getProperty(PROPERTY_CLICK_COLOR,
						0xFFFFFFFF).getIntegerValue());
		component1.mColorPreviewContainer.setVisibility(View.VISIBLE);
		component1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read on every click, so the picker opens with the most recently confirmed color
				// rather than the color shown when the panel was built.
				final int initColor = getProperty(PROPERTY_CLICK_COLOR,
						0xFFFFFFFF).getIntegerValue();

				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity,
						initColor, new OnColorConfirmedCallback() {

							@Override
							public void onSelected(int color) {
								component1.mColorPreview
										.setBackgroundColor(color);

								setProperty(PROPERTY_CLICK_COLOR, color);
								caller.layoutWidgetProperties(false);
							}
						});

				cd.show();
			}
		});

		container.addView(component1, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		ConfigComponent component2 = new ConfigComponent(
				activity,
				R.string.lk_widget_config_number_unlock_text_style_title,
				R.string.lk_widget_config_number_unlock_text_style_subtitle);
		// Nests the config view of the digit text child, found by PROPSET_TXT_NUMBERS.
		component2
				.setComponentControllerView(((LKViewPropSet) getChildPropSetByName(PROPSET_TXT_NUMBERS))
						.getConfigView(activity, caller));
		container.addView(component2, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Fetched once, by the name set in the constructor; the click handler reuses this
		// reference.
		final LKImageViewPropSet propSetNormal = (LKImageViewPropSet) getChildPropSetByName(LKNumberUnlockWidgetPropSet.PROPSET_IMAGE_NORMAL);
		ConfigComponent component3 = new ConfigComponent(activity,
				R.string.lk_widget_config_number_unlock_normal_icon_title,
				R.string.lk_widget_config_number_unlock_normal_icon_subtitle);
		component3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				propSetNormal.showImageLoadOptionDialog(activity, 1.0f,
						ICON_MEMORY_MAXIMUM);
			}
		});
		container.addView(component3, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		ConfigComponent component4 = new ConfigComponent(activity,
				R.string.lk_widget_config_number_unlock_pressed_icon_title,
				R.string.lk_widget_config_number_unlock_pressed_icon_subtitle);
		final LKImageViewPropSet propSetPressed = (LKImageViewPropSet) getChildPropSetByName(LKNumberUnlockWidgetPropSet.PROPSET_IMAGE_PRESSED);
		component4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				propSetPressed.showImageLoadOptionDialog(activity, 1.0f,
						ICON_MEMORY_MAXIMUM);
			}
		});
		container.addView(component4, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		ConfigComponent component5 = new ConfigComponent(activity,
				R.string.lk_widget_config_number_unlock_change_password_title,
				R.string.lk_widget_config_number_unlock_change_password_subtitle);
		component5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the password screen and tells it which password kind to change through
				// the PASSWORD_TYPE extra.
				Intent passwdIntent = new Intent(activity,
						LKChangePasswordActivity.class);
				passwdIntent.putExtra("PASSWORD_TYPE", LKChangePasswordActivity.PASSWORD_TYPE_NUMBER);
				activity.startActivity(passwdIntent);
			}
		});
		container.addView(component5, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Inherited unlock settings are appended after all rows specific to this widget.
		container.addView(super.getConfigView(activity, caller),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		return container;
	}
}
