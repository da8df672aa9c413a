/*
 * Holds the text shown by a text widget and builds the editor UI for it. The constructor seeds an
 * empty text and attaches a child text-view property set named "txt_main", which getConfigView
 * later looks up by that name to embed its style controls. getConfigView stacks three rows: a text
 * input, the child's style editor, and the inherited controls. Each keystroke stores the text and
 * asks the calling widget to lay out again. showInitConfig asks for the text in a dialog and
 * reports to the listener only when OK is pressed.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKTextWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.dialog.HNKDialog;

public class LKTextWidgetPropSet extends LKWidgetPropSet{

	public static final String PROPERTY_TEXT = "text";

	public LKTextWidgetPropSet(LKWidget owner) {
		super(owner);
		
		setProperty(PROPERTY_TEXT, "");
		LKTextViewPropSet prop = new LKTextViewPropSet(owner);
		// getConfigView finds this child by the same string, so the two names must stay equal.
		prop.setName("txt_main");
		addChildPropSet(prop);
	}
	
	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);
		
		// No text-widget-specific step runs here; the text styling is left to the inherited
		// application and the child set.
		if (target != null) {
			if (target instanceof LKTextWidget) {
				
			}
		}
	}
	
	@Override
	public View getConfigView(final LKScreenEditorActivity activity,
			final LKWidget caller) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// The subtitle and the edit box below it both start with the stored text.
		final LKViewPropSet.ConfigComponent c0 = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_text_text_input_title, getProperty(PROPERTY_TEXT, "").getStringValue());
		
		final EditText et = new EditText(activity);
		et.setText(getProperty(PROPERTY_TEXT, "").getStringValue());
		c0.setComponentControllerView(et);
		
		// Only afterTextChanged does work, so every edit, including each single keystroke, ends
		// with the new text in the property and on screen.
		final TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
	
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// The subtitle mirrors the typed text, so the collapsed row shows the current
				// value.
				c0.mSubtitleView.setText(et.getText().toString());
				setProperty(PROPERTY_TEXT, et.getText().toString());
				// The caller lays out again after the property is set, so the widget is redrawn
				// with the new text.
				caller.layoutWidgetProperties(false);
			}
		};
		
		et.addTextChangedListener(watcher);
		layout.addView(c0, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LKViewPropSet.ConfigComponent c1 = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_text_text_style_title, R.string.lk_widget_config_text_text_style_subtitle);
		// The style editor comes from the child set created in the constructor; the cast relies on
		// that child being an LKTextViewPropSet.
		c1.setComponentControllerView(((LKTextViewPropSet)getChildPropSetByName("txt_main")).getConfigView(activity, caller));
		layout.addView(c1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The inherited controls are appended last, below the text-specific rows.
		layout.addView(super.getConfigView(activity, caller), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return layout;
	}
	
	@Override
	public void showInitConfig(final LKScreenEditorActivity activity,
			final LKPropSet.OnConfigurationChangedListener listener) {
		final HNKDialog hd = new HNKDialog(activity);
		hd.setTitle(R.string.lk_widget_config_text_text_input_title);
		final EditText et = new EditText(activity);
		hd.setView(et);
		hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
				// The text is stored only here; the cancel button passes no listener, so
				// cancelling changes nothing and the listener is not told.
				setProperty(PROPERTY_TEXT, et.getText().toString());
				listener.OnConfigurationChanged(LKTextWidgetPropSet.this);
			}
		});
		hd.setNegativeButton(R.string.hnk_cancel, null);
		hd.show();
	}
}
