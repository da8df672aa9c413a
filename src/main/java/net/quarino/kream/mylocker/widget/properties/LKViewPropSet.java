/*
 * Stores generic view properties (visibility, alpha, background fill and shape, border colour and
 * style) and writes them onto an Android View. applyProperty tags the view with this set and, only
 * when some property is dirty, writes the dirty ones, rebuilding the background drawable if any of
 * the four background properties changed. ConfigComponent is the collapsible row that property
 * editors are built from: a title, an optional subtitle and a hidden controller container. Tapping
 * the row expands the container with a fade and scrolls it into view inside any enclosing
 * HNKScrollView. Its helpers build radio groups, image strips or button lists and install them as
 * that controller.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.transform.HNKScrollView;

public class LKViewPropSet extends LKPropSet{

	public static final String PROPERTY_VISIBILITY = "visibility";
	public static final String PROPERTY_ALPHA = "alpha";
	public static final String PROPERTY_BG_COLOR = "bgcolor";
	public static final String PROPERTY_BG_SHAPE = "bgshape";
	public static final String PROPERTY_BORDER_COLOR = "bgborder_color";
	public static final String PROPERTY_BORDER_SHAPE = "bgborder_shape";
	public static final String PROPERTY_TARGET_ID = "target_id";

	public LKViewPropSet(LKWidget owner) {
		super(owner);

		setProperty(PROPERTY_TARGET_ID, "");
		setProperty(PROPERTY_VISIBILITY, true);
		setProperty(PROPERTY_ALPHA, 1.0f);
		// Colours are ARGB ints, and 0 is fully transparent; with both colour defaults at 0,
		// applyProperty clears the background instead of drawing a shape.
		setProperty(PROPERTY_BG_COLOR, 0);
		setProperty(PROPERTY_BG_SHAPE, "rect");
		setProperty(PROPERTY_BORDER_COLOR, 0);
		setProperty(PROPERTY_BORDER_SHAPE, "line");
	}

	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);
		
		if (target == null)
			return;
		
		if (target instanceof View) {
			View view = (View) target;
			// The tag lets code that holds only the View get back to the property set that styled
			// it.
			view.setTag(R.id.view_property, this);
			if (hasDirtyProperty()) {

				Property prop;

				prop = getProperty(PROPERTY_VISIBILITY, true);
				if (prop.isPropertyDirty()) {
					// False maps to GONE rather than INVISIBLE, so a hidden view also gives up its
					// layout space.
					view.setVisibility(prop.getBooleanValue()?View.VISIBLE:View.GONE);
					prop.setPropertyProcessed();
				}
				
				prop = getProperty(PROPERTY_ALPHA, 1.0f);
				if (prop.isPropertyDirty()) {
					float f = prop.getFloatValue();
					// Alpha runs from 0.0 (transparent) to 1.0 (opaque), the default.
					view.setAlpha(f);
				}
				
				/**
				 * BG color setting
				 */
				
				Property propBgColor = getProperty(PROPERTY_BG_COLOR, 0);
				Property propBgShape = getProperty(PROPERTY_BG_SHAPE, "rect");
				Property propBorderColor = getProperty(PROPERTY_BORDER_COLOR, 0);
				Property propBorderShape = getProperty(PROPERTY_BORDER_SHAPE, "line");
				// Stroke and dash sizes come from dimension resources in pixels, so they scale
				// with screen density.
				int strokeWidth = view.getResources().getDimensionPixelSize(R.dimen.bg_shape_stroke_width);
				int dashWidth = view.getResources().getDimensionPixelSize(R.dimen.bg_shape_dash_width);
				
				// Fill, shape and border all live in one drawable, so a change to any one of the
				// four rebuilds the whole background.
				if (propBgColor.isPropertyDirty() || propBgShape.isPropertyDirty() || propBorderColor.isPropertyDirty() || propBorderShape.isPropertyDirty()) {
					int bgColor = propBgColor.getIntegerValue();
					String bgShape = propBgShape.getStringValue();
					int borderColor = propBorderColor.getIntegerValue();
					String borderShape = propBorderShape.getStringValue();
					
					// If both fill and border are fully transparent, no shape drawable is needed;
					// for example the defaults 0 and 0 take this branch.
					if (Color.alpha(bgColor) == 0 && Color.alpha(borderColor) == 0)
						view.setBackgroundColor(0);
					else{
						// A null or unknown shape name falls back to the rectangle drawable.
						if (bgShape == null || bgShape.equals("rect")) {
							view.setBackgroundResource(R.drawable.bg_shape_rect);
						}
						else if (bgShape.equals("roundrect")) {
							view.setBackgroundResource(R.drawable.bg_shape_roundrect);
						}
						else if (bgShape.equals("circle")) {
							view.setBackgroundResource(R.drawable.bg_shape_circle);
						}
						else {
							view.setBackgroundResource(R.drawable.bg_shape_rect);
						}
						
						// The cast requires every bg_shape drawable resource to inflate as a
						// GradientDrawable.
						GradientDrawable shapeDrawable = (GradientDrawable)view.getBackground();
						if (shapeDrawable != null) {
							// mutate() gives this view its own drawable state, so setting colour
							// and stroke does not change other views that loaded the same
							// resource.
							shapeDrawable = (GradientDrawable) shapeDrawable.mutate();
							shapeDrawable.setColor(bgColor);
							// The border is dropped when it has no style or a fully transparent
							// colour.
							if (borderShape == null || Color.alpha(borderColor) == 0) {
								shapeDrawable.setStroke(0, 0);
							}
							else if (borderShape.equals("line")) {
								shapeDrawable.setStroke(strokeWidth, borderColor);
							}
							else if (borderShape.equals("dash")) {
								// Dashes and gaps are both dashWidth long.
								shapeDrawable.setStroke(strokeWidth, borderColor, dashWidth, dashWidth);
							}
							else if (borderShape.equals("dot")) {
								// Dots are segments as long as the line is thick, separated by
								// dashWidth; for example a 2 px stroke and 6 px dash width give 2
								// px dots with 6 px gaps.
								shapeDrawable.setStroke(strokeWidth, borderColor, strokeWidth, dashWidth);
							}
							else {
								shapeDrawable.setStroke(0, 0);
							}
						}
					}
				}
				
				// postInvalidate requests a redraw and may be called from any thread.
				view.postInvalidate();
			}
		}
	}
	
	/**
	 * The base set offers no editor; setComponentControllerView treats a null view as having no
	 * controller.
	 */
	public View getConfigView(LKScreenEditorActivity activity, LKWidget parentWidget) {
		return null;
	}
	

	public static class ConfigComponent extends LinearLayout {

		public LKScreenEditorActivity mActivity;
		
		public View mComponentView;

		public TextView mTitleView;
		public TextView mSubtitleView;
		public View mColorPreview;
		public View mColorPreviewContainer;
		public View mColorDecoBar;
		public ImageView mExpandBtn;
		public LinearLayout mControllerContainer;

		/**
		 * Both the colour preview and the expand icon start hidden. A null title shows as empty
		 * text, while a null subtitle hides its view.
		 */
		public ConfigComponent(LKScreenEditorActivity activity, String title, String subtitle) {
			super(activity);
			mActivity = activity;
			
			mComponentView = activity.getLayoutInflater().inflate(
					R.layout.layout_ui_widget_controller_component_btn,
					null);
			mExpandBtn = (ImageView) mComponentView.findViewById(R.id.img_expand);
			mTitleView = (TextView) mComponentView.findViewById(R.id.txt_component_name);
			mSubtitleView = (TextView) mComponentView.findViewById(R.id.txt_component_subtitle);
			mColorDecoBar = (View) mComponentView.findViewById(R.id.deco_btn_color);
			mColorPreview = (View) mComponentView.findViewById(R.id.vg_color_preview);
			mColorPreviewContainer = (View) mComponentView.findViewById(R.id.vg_color_preview_container);
			mControllerContainer = (LinearLayout) mComponentView.findViewById(R.id.layout_controller_container);

			if (title != null) {
				mTitleView.setText(title);
			} 
			else {
				mTitleView.setText("");
			}
			
			mColorPreviewContainer.setVisibility(View.GONE);

			if (subtitle != null) {
				mSubtitleView.setText(subtitle);
			}
			else {
				mSubtitleView.setVisibility(GONE);
			}
			
			mExpandBtn.setVisibility(View.GONE);
			
			addView(mComponentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}

		public ConfigComponent(LKScreenEditorActivity activity, int str1, int str2) {
			// Both strings are resource ids resolved through the activity.
			this(activity, activity.getString(str1), activity.getString(str2));
		}
		
		public ConfigComponent(LKScreenEditorActivity activity, int str1, String string2) {
			this(activity, activity.getString(str1), string2);
		}
		
		public void setDecoBarColor(int color) {
			mColorDecoBar.setBackgroundColor(color);
		}

		/**
		 * Installs a controller under the row, replacing any previous one, and starts collapsed; a
		 * tap on the row then toggles it. With null, only the expand icon is hidden and no click
		 * handler is set.
		 */
		public void setComponentControllerView(View controllerView) {
			
			if (controllerView != null) {
				mExpandBtn.setVisibility(View.VISIBLE);
				mControllerContainer.removeAllViews();
				mControllerContainer.addView(controllerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mControllerContainer.setVisibility(View.GONE);
				mComponentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mControllerContainer.getVisibility() == View.VISIBLE) {
							mControllerContainer.setVisibility(View.GONE);
							mExpandBtn.setImageResource(R.drawable.icon_plus);
						} else {
							mControllerContainer.setVisibility(View.VISIBLE);
							mExpandBtn.setImageResource(R.drawable.icon_minus);
							
							// The container starts invisible, and the animation steps its alpha
							// from 0 to 1 over a linear key from 0 to 200.
							mControllerContainer.setAlpha(0.0f);
							HNKAnimation anim = mActivity.getAnimManager().createAnimation(mControllerContainer);
							anim.addKey(0, 200, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
								@Override
								public void step(float now) {
									mControllerContainer.setAlpha(now);
								}
							});
							
							// The walk starts at the grandparent and climbs to the root, hooking
							// every HNKScrollView on the way. It ends at a null parent or when a
							// cast or access throws, which the empty catch absorbs.
							try {
								View parent = (View)ConfigComponent.this.getParent();
								
								while(true) {
									parent = (View)parent.getParent();
									if (parent == null)
										break;
									
									if (parent instanceof HNKScrollView) {
										final HNKScrollView scrollView = (HNKScrollView)parent;
										// The listener waits for the next layout pass, when the
										// expanded container has its real height. It scrolls only
										// if the row's bottom lies below the visible area: for
										// example, with y 800, height 300, scrollY 0 and viewport
										// 1000, 1100 > 1000 scrolls to 800. It then removes
										// itself, so it fires once.
										parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
											
											@Override
											public void onGlobalLayout() {
												
												//perform scroll
												float curY = ConfigComponent.this.getY();
												scrollView.setSmoothScrollingEnabled(true);
												if (ConfigComponent.this.getHeight()+curY > scrollView.getScrollY()+scrollView.getHeight()) {
													scrollView.scrollTo(0, (int)curY);
												}
												
												scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
											}
										});
									} 
								}
							} catch (Exception e) {
							}
			 			}
					}
				});
			} else {
				mExpandBtn.setVisibility(View.GONE);
			}
		}

		/**
		 * Shows string-resource labels from displayingOptions while matching the current value
		 * against the parallel propertyOptions, which must be at least as long. Each button's id
		 * is its index, so the change listener's checkedId is the option's position. If either
		 * array is null or empty, nothing is installed and null is returned.
		 */
		public RadioGroup setRadioGroupOnConfigBox(int[] displayingOptions, final String[] propertyOptions, final String currentPropertyOption, RadioGroup.OnCheckedChangeListener onCheckedChangedListener) {
			RadioGroup rg = null;

			if (propertyOptions != null && propertyOptions.length != 0
					&& displayingOptions != null	&& displayingOptions.length != 0) {
				rg = new RadioGroup(mActivity);
				for (int i=0;i<displayingOptions.length;i++ ) {
					RadioButton rb = (RadioButton) mActivity.getLayoutInflater().inflate(
							R.layout.layout_ui_widget_config_general_radiobutton, null);
					rb.setText(displayingOptions[i]);
					rb.setId(i);
					rg.addView(rb);
					
					// The preselection happens before the change listener is attached, so it does
					// not fire the callback.
					if (propertyOptions[i].equals(currentPropertyOption)) {
						rb.setChecked(true);
					}
				}
				rg.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
					}
				});
				
				setComponentControllerView(rg);
				rg.setOnCheckedChangeListener(onCheckedChangedListener);
			}
			
			return rg;
		}
		
		/**
		 * Same as the overload above, except each label is also the value matched against
		 * currentOption.
		 */
		public RadioGroup setRadioGroupOnConfigBox(String[] options, final String currentOption, RadioGroup.OnCheckedChangeListener onCheckedChangedListener) {
			RadioGroup rg = null;
			
			if (options != null && options.length != 0) {
				rg = new RadioGroup(mActivity);
				for (int i=0;i<options.length;i++ ) {
					RadioButton rb = (RadioButton) mActivity.getLayoutInflater().inflate(
							R.layout.layout_ui_widget_config_general_radiobutton, null);
					rb.setText(options[i]);
					rb.setId(i);
					rg.addView(rb);
					
					if (options[i].equals(currentOption)) {
						rb.setChecked(true);
					}
				}
				rg.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
					}
				});
				
				setComponentControllerView(rg);
				rg.setOnCheckedChangeListener(onCheckedChangedListener);
			}
			
			return rg;
		}

		/**
		 * Fills a horizontal strip with size arrow images of 100 by 100 pixels each; a size of 0
		 * still installs an empty strip.
		 */
		public void setImageGroupOnConfigBox(int size) {
			HorizontalScrollView sv = new HorizontalScrollView(mActivity);
			sv.setHorizontalScrollBarEnabled(false);

			LinearLayout ll = new LinearLayout(mActivity);

			for (int i = 0; i < size; i++) {
				ImageView iv = new ImageView(mActivity);
				iv.setImageResource(R.drawable.arraw_next);
				ll.addView(iv, 100, 100);
			}
			sv.addView(ll);
			
			setComponentControllerView(sv);
		}

		/**
		 * Builds a vertical list of buttons labelled by string resource ids. A click reports that
		 * resource id, not the button's index. Returns null without installing anything when
		 * options is null or empty or the listener is null.
		 */
		public LinearLayout setButtonsOnConfigBox(int[] options, final OnButtonClickedListener onButtonClickedListener) {
			LinearLayout l = null;
			
			if (options != null && options.length != 0
					&& onButtonClickedListener != null) {
				l = new LinearLayout(mActivity);
				l.setOrientation(LinearLayout.VERTICAL);

				for (int i=0;i<options.length;i++) {
					Button btn = (Button) mActivity.getLayoutInflater().inflate(
							R.layout.layout_ui_widget_config_general_button, null);
					btn.setText(options[i]);
					btn.setId(i);
					final int strId = options[i]; 
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onButtonClickedListener.onButtonClicked(strId);
						}
					});
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
							);
					// Raw pixels, not density-scaled.
					llp.bottomMargin = 5;
					l.addView(btn, llp);
				}

				setComponentControllerView(l);
			}
			
			return l;
		}
		
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (mComponentView != null)
			mComponentView.setEnabled(enabled);
			if (mControllerContainer != null)
			mControllerContainer.setVisibility(View.GONE);
		}

		/**
		 * Receives the string resource id of the clicked button's label.
		 */
		public static interface OnButtonClickedListener{
			public void onButtonClicked(int buttonId);
		}
	}
}
