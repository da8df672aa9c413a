/*
 * Sets up the properties of a slide-to-unlock widget and builds the editor panel for them. The
 * constructor stores the size, the message and the show-text flag, then registers three named
 * child property sets: a background image, an icon image and a text style. getConfigView finds
 * those children by the same names, so the names set in the constructor and the lookups must stay
 * in step. Each row of the vertical panel edits one value. The message box and the show-text
 * toggle write their property and then call caller.layoutWidgetProperties(false) so the widget
 * redraws. The parent class's own panel is appended last.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;

/**
 * 슬라이드 잠금 특성 구성
 * @see LKPropSet
 */
public class LKSlideUnlockWidgetPropSet extends LKUnlockWidgetPropSet {
	/**
	 * Three of these keys name child property sets, and the other two name plain properties of
	 * this set.
	 */
	public static final String TXT_SLIDE_TO_UNLOCK = "txt_slide_to_unlock";
	public static final String PROPERTY_SLIDE_TEXT = "slide_text";
	public static final String IMAGE_SLIDE_BG = "img_slide_bg";
	public static final String IMAGE_SLIDE_ICON = "img_slide_icon";
	public static final String PROPERTY_SHOW_TEXT = "show_text";
	public LKSlideUnlockWidgetPropSet(LKWidget widget) {
		super(widget);
		
		// The default box is four times as wide as it is tall, 32 by 8.
		this.setProperty("width", 32);
		
		this.setProperty("height", 8);

		// The message starts empty, so the editor's text box shows its hint until the user types.
		this.setProperty(PROPERTY_SLIDE_TEXT, "");

		this.setProperty(PROPERTY_SHOW_TEXT, true);
		
		LKPropSet bgPropSet = new LKImageViewPropSet(widget);
		bgPropSet.setName(IMAGE_SLIDE_BG);
		this.addChildPropSet(bgPropSet);

		// Only the icon gets a default drawable; the background child starts with no image.
		LKPropSet iconPropSet = new LKImageViewPropSet(widget,R.drawable.icon);
		iconPropSet.setName(IMAGE_SLIDE_ICON);
		this.addChildPropSet(iconPropSet);
		
		LKTextViewPropSet slideTextPropSet = new LKTextViewPropSet(widget);
		slideTextPropSet.setName(TXT_SLIDE_TO_UNLOCK);
		// These override the text child's own defaults: shadow on instead of off, scale 0.4
		// instead of 1.0, plus an alpha of 0.8.
		slideTextPropSet.setProperty(LKTextViewPropSet.PROPERTY_COLOR, 0xFFFFFFFF);
		slideTextPropSet.setProperty(LKTextViewPropSet.PROPERTY_SHADOW, true);
		slideTextPropSet.setProperty(LKTextViewPropSet.PROPERTY_SCALE, 0.4f);
		slideTextPropSet.setProperty("alpha", 0.8f);

		this.addChildPropSet(slideTextPropSet);
	}
	/**
	 * These are the byte caps handed to the image load dialog: 1024*1024 = 1,048,576 for the icon
	 * and 4*1024*1024 = 4,194,304 for the background.
	 */
	private static final long ICON_MEMORY_MAXIMUM = 1024*1024;
	private static final long BG_MEMORY_MAXIMUM = 4*1024*1024;
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget caller){
		LinearLayout controlls = new LinearLayout(activity);
		final LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(controlls, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
		// The cast holds because the constructor registered an LKImageViewPropSet under this name.
		final LKImageViewPropSet iconPropSet = (LKImageViewPropSet) getChildPropSetByName(IMAGE_SLIDE_ICON);
		LKViewPropSet.ConfigComponent imgSlideIcon = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_slide_unlock_slide_icon_title, 
				R.string.lk_widget_config_slide_unlock_slide_icon_subtitle);
		imgSlideIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				iconPropSet.showImageLoadOptionDialog(activity,1.0f,ICON_MEMORY_MAXIMUM); // 1 : 1 Max 1 M bytes
			}
		});
		container.addView(imgSlideIcon, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final LKImageViewPropSet bgPropSet = (LKImageViewPropSet) getChildPropSetByName(IMAGE_SLIDE_BG);
		LKViewPropSet.ConfigComponent imgSlideBg = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_slide_unlock_slide_bg_title, 
				R.string.lk_widget_config_slide_unlock_slide_bg_subtitle);
		imgSlideBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The background uses the widget's own aspect ratio so the picked image fits the
				// widget's shape, while the icon above is fixed at 1:1.
				bgPropSet.showImageLoadOptionDialog(activity,caller.getWidgetRatio(),BG_MEMORY_MAXIMUM); 
			}
		});
		container.addView(imgSlideBg, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		

		LKViewPropSet txtPropSet = (LKViewPropSet) getChildPropSetByName(TXT_SLIDE_TO_UNLOCK);
		LKViewPropSet.ConfigComponent txtSlideText = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_slide_unlock_slide_text_title, 
				R.string.lk_widget_config_slide_unlock_slide_text_subtitle);
		// This embeds the text child's own panel, so font, color and scale edits made there land
		// on the child set, not on this one.
		txtSlideText.setComponentControllerView(txtPropSet.getConfigView(activity, caller));
		
		container.addView(txtSlideText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The row's subtitle starts as the current message and is kept in sync by the watcher
		// below.
		final LKViewPropSet.ConfigComponent unlockTextConfigBox = new LKViewPropSet.ConfigComponent(activity, 
				R.string.lk_widget_config_slide_unlock_slide_message_title,
				this.getProperty(PROPERTY_SLIDE_TEXT, "").getStringValue());
		
		final EditText et = new EditText(activity);
		unlockTextConfigBox.setComponentControllerView(et);
		et.setHint(R.string.lk_widget_config_slide_unlock_slide_to_unlock);
		// The text is filled before the watcher is attached, so this first fill neither writes the
		// property back nor triggers a relayout.
		et.setText(this.getProperty(PROPERTY_SLIDE_TEXT, "").getStringValue());
		et.addTextChangedListener(new TextWatcher() {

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
				// Every edit copies the full text into the subtitle and the property, then
				// relayouts without the flag.
				unlockTextConfigBox.mSubtitleView.setText(et.getText().toString());
				setProperty(PROPERTY_SLIDE_TEXT,et.getText().toString());
				caller.layoutWidgetProperties(false);
			}
 
		});
		container.addView(unlockTextConfigBox, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		
		boolean showLabel = getProperty(PROPERTY_SHOW_TEXT,true).getBooleanValue();
		final LKViewPropSet.ConfigComponent controller = new LKViewPropSet.ConfigComponent(activity, 
				R.string.lk_widget_config_slide_unlock_show_text_title, 
				(showLabel) ?(R.string.lk_widget_config_default_enabled): (R.string.lk_widget_config_default_disabled));
		container.addView(controller, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		controller.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read fresh on each click instead of using the captured showLabel, so
				// repeated clicks alternate true, false, true.
				boolean showLabel = getProperty(PROPERTY_SHOW_TEXT,true).getBooleanValue();
				showLabel = !showLabel;
				
				TextView subTitleView = (TextView) ((View)controller.findViewById(R.id.txt_component_subtitle));
				if(showLabel){
					subTitleView.setText(R.string.lk_widget_config_default_enabled);
				}else{
					subTitleView.setText(R.string.lk_widget_config_default_disabled);
				}
				setProperty(PROPERTY_SHOW_TEXT,showLabel);
				caller.layoutWidgetProperties(false);
			}
			
		});
		// The parent's panel goes at the bottom, after all slide-specific rows.
		View v = super.getConfigView(activity, caller);
		container.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return container;
	}

}
