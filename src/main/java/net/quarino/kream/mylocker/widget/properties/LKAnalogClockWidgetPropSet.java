/*
 * Holds the analog clock widget's settings as named properties and builds the editor panel for
 * changing them. The constructor seeds defaults for size, hand colours, hand scale and the
 * second-hand and tick toggles. It also attaches a child image property set for the clock face,
 * registered under PROPSET_IMAGE_BACK. getConfigView creates one row per setting. Each row reads
 * the current property when shown or clicked and writes the new value with setProperty. It then
 * calls caller.layoutWidgetProperties(false) so the widget redraws at once, and the shared rows
 * from the superclass come last.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKAnalogClockWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;

public class LKAnalogClockWidgetPropSet extends LKWidgetPropSet {
	/**
	 * Property keys used to store and read values through setProperty and getProperty; renaming
	 * one changes which stored value is found.
	 */
	public static final String PROPERTY_HOUR_HAND_COLOR 	= "hour_hand_color";
	public static final String PROPERTY_MINUTE_HAND_COLOR 	= "minute_hand_color";
	public static final String PROPERTY_SECOND_HAND_COLOR 	= "second_hand_color";
	public static final String PROPERTY_TICK_COLOR			= "tick_color";
	public static final String PROPERTY_HAND_SCALE			= "hand_scale";
	public static final String PROPERTY_SECOND_ENABLE		= "second_enable";
	public static final String PROPERTY_TICK_ENABLE			= "tick_enable";

	public static final String PROPSET_IMAGE_BACK = "img_back";
	/**
	 * Cap of 6 × 1024 × 1024 = 6,291,456, passed to the background image load dialog.
	 */
	private static final long MEMORY_MAXIMUM = 1024*1024*6;

	public LKAnalogClockWidgetPropSet(LKWidget widget)
	{
		super(widget);

		// The default size is 15 for both width and height, so the clock starts square. No tick
		// colour is seeded, so readers fall back to the 0xFF444444 default passed to getProperty.
		setProperty("width", 15);
		setProperty("height", 15);
		setProperty(PROPERTY_TICK_ENABLE, true);
		setProperty(PROPERTY_SECOND_ENABLE, true);
		setProperty(PROPERTY_HAND_SCALE, 0.5f);
		setProperty(PROPERTY_HOUR_HAND_COLOR, 0xFF000000);
		setProperty(PROPERTY_MINUTE_HAND_COLOR, 0xFF000000);
		setProperty(PROPERTY_SECOND_HAND_COLOR, 0xFFFF0000);

		// The background image is a child property set. getConfigView looks it up by this name, so
		// the name set here must stay equal to PROPSET_IMAGE_BACK.
		LKPropSet img = new LKImageViewPropSet(widget,  R.drawable.img_clock_bg);
		img.setName(PROPSET_IMAGE_BACK);
		img.setProperty("scale_type", "fit_center");
		addChildPropSet(img);
	}

	@Override
	public void applyProperty(Object inView)
	{
		super.applyProperty(inView);

		// Apart from the superclass work, only a type check happens here; any other target view is
		// ignored.
		if(inView == null || !(inView instanceof LKAnalogClockWidget))
			return;

	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller)
	{
		LinearLayout mainContainer = new LinearLayout(activity);
		mainContainer.setOrientation(LinearLayout.VERTICAL);

		// The cast depends on the constructor having added an LKImageViewPropSet under this name.
		final LKImageViewPropSet propImageBack = (LKImageViewPropSet) getChildPropSetByName(PROPSET_IMAGE_BACK);
		ConfigComponent componentImgBack = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_background_title, R.string.lk_widget_config_analogclock_background_subtitle);
		componentImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the image choice dialog for the clock face, passing 1.0f and the memory
				// cap.
				propImageBack.showImageLoadOptionDialog(activity, 1.0f, MEMORY_MAXIMUM);
			}
		});
		mainContainer.addView(componentImgBack, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);



		// 2. Hand Scale
		float curHandScale = getProperty(PROPERTY_HAND_SCALE, 0.5f).getFloatValue();

		final SeekBar controllerHandScale = new SeekBar(activity);
		// The subtitle shows the scale as a whole percent. For example 0.5 shows "50%", and 0.333
		// truncates to "33%".
		final ConfigComponent componentHandScale = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_hand_scale_title, (int)(100*curHandScale) + "%");
		componentHandScale.setComponentControllerView(controllerHandScale);
		// Progress 0 to 100 maps to hand scale 0.0 to 1.0 in onProgressChanged.
		controllerHandScale.setMax(100);
		controllerHandScale.setProgress((int)(100*curHandScale));
		controllerHandScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The fromUser check keeps the setProgress call during setup from writing the
				// property back and triggering a relayout.
				if(fromUser)
				{
					componentHandScale.mSubtitleView.setText(progress + "%");
					setProperty(PROPERTY_HAND_SCALE, progress/100.0f);
					caller.layoutWidgetProperties(false);
				}
			}
		});
		mainContainer.addView(componentHandScale, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 3. Second Enable
		boolean curUseSecondHand = getProperty(PROPERTY_SECOND_ENABLE, true).getBooleanValue();
		ConfigComponent controllerShowSecondHand = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_show_second_hand_title,
				curUseSecondHand ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled);
		mainContainer.addView(controllerShowSecondHand,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		controllerShowSecondHand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The current value is read again on every click instead of being captured. This
				// keeps repeated taps alternating correctly even if something else changed the
				// property.
				boolean enableSecondHand = getProperty(PROPERTY_SECOND_ENABLE, true).getBooleanValue();
				if (enableSecondHand)
					enableSecondHand = false;
				else
					enableSecondHand = true;

				// The subtitle TextView is found by its id inside the component, so the component
				// layout must keep that id.
				TextView tv = (TextView) controllerShowSecondHand.findViewById(R.id.txt_component_subtitle);

				if (enableSecondHand)
					tv.setText(R.string.lk_widget_config_default_enabled);
				else
					tv.setText(R.string.lk_widget_config_default_disabled);

				setProperty(PROPERTY_SECOND_ENABLE, enableSecondHand);
				caller.layoutWidgetProperties(false);
			}
		});

		// 4. Tick Enable
		boolean curUseTick = getProperty(PROPERTY_TICK_ENABLE, true).getBooleanValue();
		ConfigComponent controllerShowTick = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_show_tick_title,
				curUseTick ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled );
		mainContainer.addView(controllerShowTick,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		controllerShowTick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same toggle pattern as the second hand: read the property, invert it, update the
				// subtitle text, store the value and relayout.
				boolean currentTick = getProperty(PROPERTY_TICK_ENABLE, true).getBooleanValue();
				if (currentTick)
					currentTick = false;
				else
					currentTick = true;

				TextView tv = (TextView) controllerShowTick.findViewById(R.id.txt_component_subtitle);

				if (currentTick)
					tv.setText(R.string.lk_widget_config_default_enabled);
				else
					tv.setText(R.string.lk_widget_config_default_disabled);

				setProperty(PROPERTY_TICK_ENABLE, currentTick);
				caller.layoutWidgetProperties(false);
			}
		});

		// 5. Hour Hand Color
		final ConfigComponent componentHourHandColor = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_hour_hand_color_title, null);
		// The swatch starts with the stored colour, or with the same default the constructor sets
		// if none is stored.
		componentHourHandColor.mColorPreview.setBackgroundColor(getProperty(PROPERTY_HOUR_HAND_COLOR, 0xFF000000).getIntegerValue());
		componentHourHandColor.mColorPreviewContainer.setVisibility(View.VISIBLE);
		componentHourHandColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curColor = getProperty(PROPERTY_HOUR_HAND_COLOR, 0xFF000000).getIntegerValue();

				// The preview and the property change only when the picker reports a confirmed
				// colour, so cancelling the dialog leaves both as they were.
				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, curColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					@Override
					public void onSelected(int color) {
						componentHourHandColor.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_HOUR_HAND_COLOR, color);
						caller.layoutWidgetProperties(false);
					}
				});

				cd.show();
			}
		});
		mainContainer.addView(componentHourHandColor,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 6. Min Hand Color
		final ConfigComponent componentMinHandColor = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_minute_hand_color_title, null);
		componentMinHandColor.mColorPreview.setBackgroundColor(getProperty(PROPERTY_MINUTE_HAND_COLOR, 0xFF000000).getIntegerValue());
		componentMinHandColor.mColorPreviewContainer.setVisibility(View.VISIBLE);
		componentMinHandColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curColor = getProperty(PROPERTY_MINUTE_HAND_COLOR, 0xFF000000).getIntegerValue();

				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, curColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					@Override
					public void onSelected(int color) {
						componentMinHandColor.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_MINUTE_HAND_COLOR, color);
						caller.layoutWidgetProperties(false);
					}
				});

				cd.show();
			}
		});
		mainContainer.addView(componentMinHandColor,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 7. Second Hand Color
		final ConfigComponent componentSecondHandColor = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_second_hand_color_title, null);
		componentSecondHandColor.mColorPreview.setBackgroundColor(getProperty(PROPERTY_SECOND_HAND_COLOR, 0xFFFF0000).getIntegerValue());
		componentSecondHandColor.mColorPreviewContainer.setVisibility(View.VISIBLE);
		componentSecondHandColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curColor = getProperty(PROPERTY_SECOND_HAND_COLOR, 0xFFFF0000).getIntegerValue();

				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, curColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					@Override
					public void onSelected(int color) {
						componentSecondHandColor.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_SECOND_HAND_COLOR, color);
						caller.layoutWidgetProperties(false);
					}
				});

				cd.show();
			}
		});
		mainContainer.addView(componentSecondHandColor,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// 8. Tick Hand Color
		final ConfigComponent componentTickHandColor = new ConfigComponent(activity, R.string.lk_widget_config_analogclock_tick_hand_color_title, null);
		// Uses the 0xFF444444 fallback, because the constructor never sets a tick colour.
		componentTickHandColor.mColorPreview.setBackgroundColor(getProperty(PROPERTY_TICK_COLOR, 0xFF444444).getIntegerValue());
		componentTickHandColor.mColorPreviewContainer.setVisibility(View.VISIBLE);
		componentTickHandColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curColor = getProperty(PROPERTY_TICK_COLOR, 0xFF444444).getIntegerValue();

				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, curColor, new HNKColorPickerDialog.OnColorConfirmedCallback() {
					@Override
					public void onSelected(int color) {
						componentTickHandColor.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_TICK_COLOR, color);
						caller.layoutWidgetProperties(false);
					}
				});

				cd.show();
			}
		});
		mainContainer.addView(componentTickHandColor,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


		// The superclass's common rows are appended after all clock-specific rows, so they appear
		// at the bottom of the panel.
		View commonConfig = super.getConfigView(activity, caller);

		mainContainer.addView(commonConfig,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		return mainContainer;
	}
}
