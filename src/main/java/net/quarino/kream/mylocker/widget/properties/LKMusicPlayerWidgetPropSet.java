/*
 * Describes a music player widget's settings: a default size, four control icons (play, next,
 * previous, pause) and a text child named "txt_main". Each icon child starts from a bundled
 * drawable, has scale_type "fit_center" and is registered under its PROPSET_ constant.
 * getConfigView exposes only the text style row followed by the inherited widget settings, and
 * returns null when no activity is given.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKMusicPlayerWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.properties.LKViewPropSet.ConfigComponent;

public class LKMusicPlayerWidgetPropSet extends LKWidgetPropSet {

	/**
	 * Names given to the icon child sets in the constructor; they are public so the sets can be
	 * looked up by name from outside this class.
	 */
	public static final String PROPSET_PLAY_ICON = "play_icon";
	public static final String PROPSET_NEXT_ICON = "next_icon";
	public static final String PROPSET_PREV_ICON = "prev_icon";
	public static final String PROPSET_PAUSE_ICON = "pause_icon";

	public LKMusicPlayerWidgetPropSet(LKWidget owner) {
		super(owner);

		setProperty("width", 20);
		setProperty("height", 12);

		LKPropSet playIconPropSet = new LKImageViewPropSet(owner,
				R.drawable.img_music_play);
		playIconPropSet.setName(PROPSET_PLAY_ICON);
		playIconPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(playIconPropSet);

		LKPropSet nextIconPropSet = new LKImageViewPropSet(owner,
				R.drawable.img_music_next);
		nextIconPropSet.setName(PROPSET_NEXT_ICON);
		nextIconPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(nextIconPropSet);

		LKPropSet prevIconPropSet = new LKImageViewPropSet(owner,
				R.drawable.img_music_prev);
		prevIconPropSet.setName(PROPSET_PREV_ICON);
		prevIconPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(prevIconPropSet);

		LKPropSet pauseIconPropSet = new LKImageViewPropSet(owner,
				R.drawable.img_music_pause);
		pauseIconPropSet.setName(PROPSET_PAUSE_ICON);
		pauseIconPropSet.setProperty("scale_type", "fit_center");
		addChildPropSet(pauseIconPropSet);

		LKPropSet txtPropSet = new LKTextViewPropSet(owner);
		txtPropSet.setName("txt_main");
		addChildPropSet(txtPropSet);
	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget caller) {
		// Without an activity there is no context for building views, so no panel is returned.
		if (activity == null) {
			return null;
		}
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);

		ConfigComponent component = new ConfigComponent(activity,
				R.string.lk_widget_config_battery_text_style_title,
				R.string.lk_widget_config_battery_text_style_subtitle);
		// Looks up the text child by the name set in the constructor and nests its config view in
		// this row.
		component.setComponentControllerView(((LKViewPropSet) getChildPropSetByName("txt_main"))
				.getConfigView(activity, caller));
		container.addView(component, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Inherited settings are placed below the text style row.
		container.addView(super.getConfigView(activity, caller),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		return container;
	}

	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);

		if (target == null) {
			return;
		}

		if (!(target instanceof LKMusicPlayerWidget)) {
			return;
		}

	}
}
