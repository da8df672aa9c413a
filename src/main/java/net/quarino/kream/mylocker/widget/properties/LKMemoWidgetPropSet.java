/*
 * Describes the editable properties of a memo widget: it inherits the general widget property set
 * and adds one text-view child set named "txt_main". getConfigView builds the editor panel,
 * placing the child's text style controls above the inherited controls in a vertical layout.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKTextWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.properties.LKViewPropSet.ConfigComponent;

public class LKMemoWidgetPropSet extends LKWidgetPropSet {

	public LKMemoWidgetPropSet(LKWidget owner) {
		super(owner);

		// The child is registered as "txt_main", and getConfigView looks it up by this exact name,
		// so both strings must change together.
		LKPropSet txtPropSet = new LKTextViewPropSet(owner);
		txtPropSet.setName("txt_main");
		addChildPropSet(txtPropSet);
	}

	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);

		if (target == null) {
			return;
		}

		if (!(target instanceof LKTextWidget)) {
			return;
		}
	}

	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget caller) {
		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);

		ConfigComponent component = new ConfigComponent(activity,
				R.string.lk_widget_config_text_text_style_title,
				R.string.lk_widget_config_text_text_style_subtitle);
		component.setComponentControllerView(((LKViewPropSet) getChildPropSetByName("txt_main"))
				.getConfigView(activity, caller));
		container.addView(component, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// The inherited config view is added last, so general widget settings appear below the
		// text style section.
		container.addView(super.getConfigView(activity, caller),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		return container;
	}
}
