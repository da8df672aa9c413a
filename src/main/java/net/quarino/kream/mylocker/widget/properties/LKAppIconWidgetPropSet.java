/*
 * Holds the settings of an app-icon widget and builds the editor panel that changes them. The
 * constructor stores default values and adds three named child property sets: label text, icon
 * image and badge text. getConfigView looks those children up again by the same names, to embed
 * their own config views and to open the icon image dialog. Each editor row writes its property
 * with setProperty and then calls layoutWidgetProperties(false) on the widget, so the change shows
 * at once. showInitConfig runs only the app picker and reports the choice to a listener instead of
 * relaying out.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.dialog.HNKAppSelectionDialog;

public class LKAppIconWidgetPropSet extends LKWidgetPropSet
{
	/**
	 * Passed as the third argument of showImageLoadOptionDialog when a custom icon is picked; 1024
	 * * 1024 = 1,048,576, and the l suffix makes the product a long.
	 */
	private static final long ICON_MEMORY_MAXIMUM = 1024l * 1024l;
	
	/**
	 * Names of the child property sets; getConfigView fetches the children through these same
	 * strings, so the names given in the constructor and the names looked up must stay identical.
	 */
	public static final String PROPSET_TXT_BADGE = "txt_badge";
	public static final String PROPSET_TXT_LABEL = "txt_main";
	public static final String PROPSET_IMAGE_ICON = "img_icon";
	/**
	 * Keys into this set's own properties; package and activity name start as null and are filled
	 * only once an app is chosen.
	 */
	public static final String PROPERTY_APP_PACKAGE_NAME = "package_name";
	public static final String PROPERTY_APP_ACTIVITY_NAME = "activity_name";
	public static final String PROPERTY_APP_SHOW_LABEL = "show_label";
	public static final String PROPERTY_APP_SHOW_BADGE = "show_badge";
	public static final String PROPERTY_BADGE_COLOR = "badge_color";
	
	public LKAppIconWidgetPropSet(LKWidget parent)
	{
		super(parent);
		//기본값 
		setProperty("width", 8);
		setProperty("height", 8);
		setProperty(PROPERTY_APP_SHOW_LABEL, false);
		setProperty(PROPERTY_APP_PACKAGE_NAME, null);
		setProperty(PROPERTY_APP_ACTIVITY_NAME, null);
		setProperty(PROPERTY_APP_SHOW_BADGE, true);
		setProperty(PROPERTY_BADGE_COLOR, Color.RED);

		// Children are added in the order label text, icon image, badge text; the icon starts from
		// the bundled default app drawable until another image is loaded.
		LKPropSet txtPropSet = new LKTextViewPropSet(parent);
		txtPropSet.setName(PROPSET_TXT_LABEL);
		// 텍스트 라벨 속성셋 추가
		addChildPropSet(txtPropSet);
		LKPropSet prop = new LKImageViewPropSet(parent,
				R.drawable.icon_app_default);
		prop.setName(PROPSET_IMAGE_ICON);
		// 기본 이미지 뷰 속성셋 추가
		addChildPropSet(prop);
		LKPropSet badgeTxtPropSet = new LKTextViewPropSet(parent);
		badgeTxtPropSet.setName(PROPSET_TXT_BADGE);
		addChildPropSet(badgeTxtPropSet);
	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget parentWidget)
	{
		// No views can be built without an activity, so null is returned and the caller gets no
		// panel.
		if (activity == null)
			return null;
		// Rows stack top to bottom in the order they are added: app picker, custom icon, label
		// toggle, label style, badge toggle, badge color, badge style, then the superclass's rows
		// last.
		LinearLayout base = new LinearLayout(activity);
		base.setOrientation(LinearLayout.VERTICAL);
		LKViewPropSet.ConfigComponent componentApplication = new LKViewPropSet.ConfigComponent(
				activity,
				R.string.lk_widget_config_appicon_application_subtitle,
				R.string.lk_widget_config_appicon_application_subtitle);
		componentApplication.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// MAIN plus LAUNCHER limits the dialog to launcher activities, so the stored
				// package and activity name name a launchable entry.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				HNKAppSelectionDialog dialog = new HNKAppSelectionDialog(
						activity, i, null,  false,
						new HNKAppSelectionDialog.OnAppSelectedListener() {

							@Override
							public void onAppSelected(ResolveInfo res)
							{
								// A null result leaves the stored app unchanged and skips the
								// relayout.
								if (res != null) {
									setProperty(PROPERTY_APP_PACKAGE_NAME,
											res.activityInfo.packageName);
									setProperty(PROPERTY_APP_ACTIVITY_NAME,
											res.activityInfo.name);
									parentWidget.layoutWidgetProperties(false);
								}
							}
						});
				dialog.show();
			}

		});

		base.addView(componentApplication, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Fetched once and captured by the click listener; the cast relies on the constructor
		// having added an LKImageViewPropSet under PROPSET_IMAGE_ICON.
		final LKImageViewPropSet propSetIcon = (LKImageViewPropSet) getChildPropSetByName(PROPSET_IMAGE_ICON);
		LKViewPropSet.ConfigComponent componentCustomIcon = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_appicon_change_icon_title,
				R.string.lk_widget_config_number_unlock_normal_icon_subtitle);
		componentCustomIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				propSetIcon.showImageLoadOptionDialog(activity, 1f,
						ICON_MEMORY_MAXIMUM);
			}
		});

		base.addView(componentCustomIcon, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The initial subtitle and the state of the label style row follow the stored flag; the
		// click handler below repeats this logic, so both places must change together.
		boolean showLabel = getProperty(PROPERTY_APP_SHOW_LABEL, true).getBooleanValue();
		final LKViewPropSet.ConfigComponent componentShowLabel = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_appicon_show_label_title,
				showLabel ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled );
		final LKViewPropSet.ConfigComponent componentLabelText = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_appicon_label_text_style_title,
				R.string.lk_widget_config_appicon_label_text_style_subtitle);

		if (showLabel)
		{
			componentLabelText.setEnabled(true);
			componentLabelText.setAlpha(1f);
		} else
		{
			componentLabelText.setEnabled(false);
			// A disabled row is also dimmed to 60% opacity.
			componentLabelText.setAlpha(0.6f);
		}
		base.addView(componentShowLabel, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		componentShowLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The stored value is read fresh on each click, so repeated clicks alternate true,
				// false, true.
				boolean value = !(getProperty(PROPERTY_APP_SHOW_LABEL, true).getBooleanValue());
				// The row's subtitle TextView is found by id and switched between the enabled and
				// disabled strings.
				TextView valueText = (TextView) componentShowLabel
						.findViewById(R.id.txt_component_subtitle);
				if (value)
				{
					valueText.setText(R.string.lk_widget_config_default_enabled);
					componentLabelText.setEnabled(true);
					componentLabelText.setAlpha(1f);
				} else
				{
					valueText.setText(R.string.lk_widget_config_default_disabled);
					componentLabelText.setEnabled(false);
					componentLabelText.setAlpha(0.6f);
				}
				// Stored before layoutWidgetProperties so the relayout sees the new flag.
				setProperty(PROPERTY_APP_SHOW_LABEL, value);
				parentWidget.layoutWidgetProperties(false);
			}
		});
		// 텍스트 라벨 속성셋 컨트롤러 설정
		componentLabelText
				.setComponentControllerView(((LKViewPropSet) getChildPropSetByName(PROPSET_TXT_LABEL))
						.getConfigView(activity, parentWidget));
		base.addView(componentLabelText, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// 뱃지 child prop set 설정
		boolean showBadge = getProperty(PROPERTY_APP_SHOW_BADGE, true).getBooleanValue();
		// Badge rows follow the label pattern, but the toggle enables or dims two dependent rows:
		// badge color and badge text style.
		final LKViewPropSet.ConfigComponent componentShowBadge = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_appicon_show_badge_title,
				showBadge ? R.string.lk_widget_config_default_enabled : R.string.lk_widget_config_default_disabled);
		// No subtitle is given; this row shows a color swatch instead, made visible below.
		final LKViewPropSet.ConfigComponent componentBadgeBg = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_appicon_badge_color_title,
				null);
		final LKViewPropSet.ConfigComponent componentBadgeText = new LKViewPropSet.ConfigComponent(
				activity, R.string.lk_widget_config_appicon_badge_text_style_title,
				R.string.lk_widget_config_appicon_badge_text_style_subtitle);
		
		if (showBadge)
		{
			componentBadgeBg.setEnabled(true);
			componentBadgeText.setEnabled(true);
			componentBadgeBg.setAlpha(1f);
			componentBadgeText.setAlpha(1f);
		} else
		{
			componentBadgeBg.setEnabled(false);
			componentBadgeText.setEnabled(false);
			componentBadgeBg.setAlpha(0.6f);
			componentBadgeText.setAlpha(0.6f);
		}
		base.addView(componentShowBadge, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		componentShowBadge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				boolean value = !(getProperty(PROPERTY_APP_SHOW_BADGE, true).getBooleanValue());
				TextView valueText = (TextView) componentShowBadge
						.findViewById(R.id.txt_component_subtitle);
				if (value)
				{
					valueText.setText(R.string.lk_widget_config_default_enabled);
					componentBadgeBg.setEnabled(true);
					componentBadgeText.setEnabled(true);
					componentBadgeBg.setAlpha(1f);
					componentBadgeText.setAlpha(1f);
				} else
				{
					valueText.setText(R.string.lk_widget_config_default_disabled);
					componentBadgeBg.setEnabled(false);
					componentBadgeText.setEnabled(false);
					componentBadgeBg.setAlpha(0.6f);
					componentBadgeText.setAlpha(0.6f);
				}
				setProperty(PROPERTY_APP_SHOW_BADGE, value);
				parentWidget.layoutWidgetProperties(false);
			}
		});
		
		// The swatch starts at the stored badge color, with Color.RED as the second argument to
		// getProperty, matching the constructor default.
		componentBadgeBg.mColorPreview.setBackgroundColor(getProperty(PROPERTY_BADGE_COLOR , Color.RED).getIntegerValue());
		componentBadgeBg.mColorPreviewContainer.setVisibility(View.VISIBLE);
		componentBadgeBg.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The picker opens at the stored color; onSelected updates the swatch, stores the
				// color, then relayouts.
				int initColor = getProperty(PROPERTY_BADGE_COLOR, Color.RED).getIntegerValue();
				HNKColorPickerDialog cd = new HNKColorPickerDialog(activity, initColor, new HNKColorPickerDialog.OnColorConfirmedCallback()
				{
					
					@Override
					public void onSelected(int color)
					{
						componentBadgeBg.mColorPreview.setBackgroundColor(color);
						setProperty(PROPERTY_BADGE_COLOR , color);
						parentWidget.layoutWidgetProperties(false);
					}
				});
				cd.show();
			}
		});
		base.addView(componentBadgeBg , LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// 뱃지 텍스트 속성셋 컨트롤러 설정
		componentBadgeText
				.setComponentControllerView(((LKViewPropSet) getChildPropSetByName(PROPSET_TXT_BADGE))
						.getConfigView(activity, parentWidget));
		base.addView(componentBadgeText, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		base.addView(super.getConfigView(activity, parentWidget),
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		return base;
	}

	/**
	 * Used for first-time setup: opens the same launcher app picker as the application row but
	 * notifies the listener with this set instead of relaying out the widget.
	 */
	@Override
	public void showInitConfig(final LKScreenEditorActivity activity , final LKPropSet.OnConfigurationChangedListener listener)
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		HNKAppSelectionDialog dialog = new HNKAppSelectionDialog(
				activity, i, null,  false,
				new HNKAppSelectionDialog.OnAppSelectedListener() {

					@Override
					public void onAppSelected(ResolveInfo res)
					{
						// When res is null neither property is set and the listener is not called.
						if (res != null) {
							setProperty(PROPERTY_APP_PACKAGE_NAME,
									res.activityInfo.packageName);
							setProperty(PROPERTY_APP_ACTIVITY_NAME,
									res.activityInfo.name);
							listener.OnConfigurationChanged(LKAppIconWidgetPropSet.this);
						}
					}
				});
		dialog.show();
	}
}
