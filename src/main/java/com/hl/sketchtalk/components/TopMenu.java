/*
 * Builds the drawing toolbar. The constructor looks up the toolbar views in the activity's layout
 * and gives each tool button a handler that switches the ModeManager mode and PenManager settings.
 * Each handler also fills one shared submenu strip with that tool's controls. Most tool handlers
 * follow one toggle pattern: if the strip is visible and was opened by the same button, they fade
 * it out; otherwise they clear it, add new controls and call showSubMenu with the button as owner.
 * The submenu helpers append views to the static mSubMenuLayout, and every hide path re-enables
 * the tool buttons. setToKTMMode later rewires the share button to save the merged image and
 * finish the activity with a result.
 */
package com.hl.sketchtalk.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.dialogs.ColorPickerDialog;
import com.hl.sketchtalk.dialogs.ImageImportMenuDialog;
import com.hl.sketchtalk.dialogs.MenuEditDialog;
import com.hl.sketchtalk.dialogs.MenuFileDialog;
import com.hl.sketchtalk.dialogs.TopMenuOptionDialog;
import com.hl.sketchtalk.functions.FloodFillThread;
import com.hl.sketchtalk.managers.IOManager;
import com.hl.sketchtalk.managers.LayerManager;
import com.hl.sketchtalk.managers.ModeManager;
import com.hl.sketchtalk.managers.PenManager;
import com.hl.sketchtalk.managers.SystemManager;
import com.hl.sketchtalk.managers.UndoManager;

import java.io.File;
import java.io.IOException;

/**
 * Most view references are static, so code elsewhere can reach them without an instance, and each
 * new TopMenu overwrites them with its own activity's views.
 */
public class TopMenu {
	public static LinearLayout mDrawingMenuLayout;
	public static LinearLayout sendMessage;
	public static LinearLayout tBtnShare;
	public static LinearLayout tBtnEdit;
	/**
	 * The small icon for hiding and showing the menus; taps are handled on the larger container
	 * below it.
	 */
	public static ImageView mHideShowButton;
	public static LinearLayout mHideShowButtonLarger;
	public static LinearLayout mTopMenuLayout;
	/**
	 * Its top edge is one of the terms that place the color picker dialog below the toolbars.
	 */
	public static LinearLayout mTopMenuLayoutCover;
	public static LinearLayout mColorPreview;
	static public TextView mVersionInfo;
	HandwritingActivity mActivity;
	/**
	 * The single strip that every submenu helper appends to; clearSubMenu empties it before each
	 * tool builds its own controls.
	 */
	public static LinearLayout mSubMenuLayout;
	public static FrameLayout mPenCover;
	public static ImageView mPenTypeBrush;
	public static ImageView mPenTypePencil;
	public static ImageView mPenTypeEraser;
	public static ImageView mPenTypeFloodFill;
	public static ImageView mPenTypeUndo;
	public static ImageView mPanTypeRedo;
	public static ImageView mPenTypeGeometry;
	public static ImageView mImageImport;
	public static ImageView mPenTypeText;
	public static LinearLayout mBtnFileSetting;
	public static ImageView mPenTypeSelector;
	public static ImageView mPenTypeBlur;
	/**
	 * The view passed to the latest showSubMenu call; tool handlers compare it with the tapped
	 * button to decide between hiding and rebuilding.
	 */
	View mSubMenuOwner;
	/**
	 * Set only by highlightPan, and only for brush, pencil, eraser and flood fill; other tools
	 * leave the previous value in place.
	 */
	String currentPenType="";
	/**
	 * Must run after the activity's content view is set, because every view comes from
	 * findViewById. Any id missing from the layout gives null and fails at the first call on that
	 * view.
	 */
	public TopMenu(final HandwritingActivity activity){
		mActivity = activity;		
		mTopMenuLayout = (LinearLayout)mActivity.findViewById(R.id.top_menu_layout);
		mDrawingMenuLayout = (LinearLayout)mActivity.findViewById(R.id.drawing_menu_layout);
		mHideShowButton=(ImageView)mActivity.findViewById(R.id.hide_show_menu);
		mTopMenuLayoutCover = (LinearLayout)mActivity.findViewById(R.id.top_menu_layout_cover);
		mHideShowButtonLarger =(LinearLayout)mActivity.findViewById(R.id.hide_show_menu_linearlayout);
		mColorPreview = (LinearLayout)mActivity.findViewById(R.id.color_preview);
		mVersionInfo = (TextView)mActivity.findViewById(R.id.version_info);
		mSubMenuLayout = (LinearLayout)mActivity.findViewById(R.id.submenubar);
		mPenCover =  (FrameLayout)mActivity.findViewById(R.id.penCoverFramelayout);
		mPenTypePencil = (ImageView)mActivity.findViewById(R.id.pantype_pancil);
		mPenTypeBrush = (ImageView)mActivity.findViewById(R.id.pantype_brush);
		mPenTypeEraser = (ImageView)mActivity.findViewById(R.id.pantype_eraser);
		mPenTypeFloodFill = (ImageView)mActivity.findViewById(R.id.pentype_floodfill);
		mPenTypeUndo = (ImageView)mActivity.findViewById(R.id.pantype_undo);
		mPenTypeGeometry = (ImageView)mActivity.findViewById(R.id.pentype_geometry);
		mImageImport = (ImageView)mActivity.findViewById(R.id.pentype_camera);
		mPenTypeText = (ImageView)mActivity.findViewById(R.id.pentype_text);
		mPenTypeSelector = (ImageView)mActivity.findViewById(R.id.pentype_selector);
		mPenTypeBlur = (ImageView)mActivity.findViewById(R.id.pentype_blur);
		
		mBtnFileSetting = (LinearLayout)mActivity.findViewById(R.id.topmenu_btn_file);
		// The dialog gets the top menu height at click time, when layout has already measured it.
		mBtnFileSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuFileDialog d = new MenuFileDialog(mActivity, mTopMenuLayout.getHeight());
				d.show();
			}
		});
		
		// Edit and share start disabled, so their listeners do not fire until something calls
		// setEnabled(true) on these public fields.
		tBtnEdit = (LinearLayout)mActivity.findViewById(R.id.topmenu_btn_edit);
		tBtnEdit.setEnabled(false);
		tBtnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's x offset is the button's left edge minus 30 pixels.
				MenuEditDialog d = new MenuEditDialog(mActivity, v.getLeft()-30, mTopMenuLayout.getHeight());
				d.show();
			}
		});
		
		tBtnShare = (LinearLayout)mActivity.findViewById(R.id.topmenu_btn_share);
		tBtnShare.setEnabled(false);
		tBtnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arguments are null here; the share action runs with no explicit content.
				mActivity.getIOManager().doShareAction(null, null);
			}
		});
		
		// When no version is available, the label keeps whatever text the layout gave it.
		String mCurVersion = activity.getSystemManager().getVersion();
		if(mCurVersion != null) {
			mVersionInfo.setText("SketchTalk v" + mCurVersion);			
		}
		

		// An empty listener still makes the layout clickable, so taps on its background are
		// consumed instead of passing to views behind it.
		mDrawingMenuLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
		

		
		
		// The tag holds the last chosen shape mode. It starts as triangle and decides which icon,
		// label and mode the button restores when pressed again.
		mPenTypeGeometry.setTag(ModeManager.MODE_GEO_TRIANGLE);
		mPenTypeGeometry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {			
				// Second tap on the same button while its strip is showing fades the strip out.
				if(isSubMenuShown() && getSubmenuOwner()==v){
					hideSubMenu(v, true);		
				}else{
					highlightPan(v);
					mActivity.getCanvasManager().getModeManager().setMode(((Integer)mPenTypeGeometry.getTag()).intValue());					
					clearSubMenu();	
					int imgId=0;
					int txtId=0;
					
					// Maps the stored tag to the dropdown's icon and label and sets the matching
					// mode. Only the three shape modes are ever stored in this tag, so one branch
					// always matches.
					if(((Integer)mPenTypeGeometry.getTag()).intValue()==ModeManager.MODE_GEO_TRIANGLE) {imgId=R.drawable.pentype_triangle; txtId=R.string.geo_triangle; mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_GEO_TRIANGLE);}
					else if(((Integer)mPenTypeGeometry.getTag()).intValue()==ModeManager.MODE_GEO_CIRCLE) {imgId=R.drawable.pentype_circle; txtId=R.string.geo_circle; mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_GEO_CIRCLE);}
					else if(((Integer)mPenTypeGeometry.getTag()).intValue()==ModeManager.MODE_GEO_RECT) {imgId=R.drawable.pentype_rect; txtId=R.string.geo_rect; mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_GEO_RECT);}
					// The dropdown opens a fresh option dialog on each tap. viewGroup is the inner
					// row returned by addDropDownMenuToSubmenu, whose child 0 is the icon and
					// child 1 the label because an image id is passed.
					addDropDownMenuToSubmenu(imgId, txtId, new OnClickListener() {
						@Override
						public void onClick(final View viewGroup) {
							final TopMenuOptionDialog tod = new TopMenuOptionDialog(mActivity);
							tod.addComponent(R.drawable.pentype_triangle, R.string.geo_triangle, new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Each option updates four things together: the toolbar icon,
									// the dropdown icon and text, the mode, and the tag that later
									// taps restore from.
									mPenTypeGeometry.setImageResource(R.drawable.pentype_triangle);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pentype_triangle);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.geo_triangle);
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_GEO_TRIANGLE);
									mPenTypeGeometry.setTag(ModeManager.MODE_GEO_TRIANGLE);
									// Closes the option dialog once a shape is picked.
									tod.cancel();
								}
							});
							tod.addComponent(R.drawable.pentype_rect, R.string.geo_rect, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPenTypeGeometry.setImageResource(R.drawable.pentype_rect);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pentype_rect);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.geo_rect);
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_GEO_RECT);
									mPenTypeGeometry.setTag(ModeManager.MODE_GEO_RECT);
									tod.cancel();
								}
							});
							tod.addComponent(R.drawable.pentype_circle, R.string.geo_circle, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPenTypeGeometry.setImageResource(R.drawable.pentype_circle);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pentype_circle);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.geo_circle);
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_GEO_CIRCLE);
									mPenTypeGeometry.setTag(ModeManager.MODE_GEO_CIRCLE);
									tod.cancel();
								}
							});
							
							tod.show();
						}
					});
					// No autohide and no locking, so the other tool buttons stay enabled while
					// this strip is up.
					showSubMenu(v, false, false);
				}
			}
		});
		

		// Same tag scheme as geometry, holding blur, sharpen or mosaic as the last chosen effect.
		mPenTypeBlur.setTag(ModeManager.MODE_BLUR);
		mPenTypeBlur.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				if(isSubMenuShown() && getSubmenuOwner()==v){
					hideSubMenu(v, true);				
				}else{				
					clearSubMenu();	
					int introImageResId = 0;
					int introTxtResId = 0;
					
					// The three branches cover every value this tag is given in this file, so the
					// icon, label and mode are always set.
					if(((Integer)mPenTypeBlur.getTag()).intValue()==ModeManager.MODE_BLUR) {introImageResId=R.drawable.pentype_blur; introTxtResId=R.string.blur; mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_BLUR);}
					else if(((Integer)mPenTypeBlur.getTag()).intValue()==ModeManager.MODE_SHARPEN) {introImageResId=R.drawable.pentype_sharpen; introTxtResId=R.string.sharpen; mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_SHARPEN);}
					else if(((Integer)mPenTypeBlur.getTag()).intValue()==ModeManager.MODE_MOSAIC) {introImageResId=R.drawable.pentype_mosaic; introTxtResId=R.string.mosaic; mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_MOSAIC);}
					addDropDownMenuToSubmenu(introImageResId, introTxtResId, new OnClickListener() {
						@Override
						public void onClick(final View viewGroup) {
							final TopMenuOptionDialog tod = new TopMenuOptionDialog(mActivity);
							tod.addComponent(R.drawable.pentype_blur, R.string.blur, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPenTypeBlur.setImageResource(R.drawable.pentype_blur);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pentype_blur);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.blur);
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_BLUR);
									mPenTypeBlur.setTag(ModeManager.MODE_BLUR);
									tod.cancel();
								}
							});
							tod.addComponent(R.drawable.pentype_sharpen, R.string.sharpen, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPenTypeBlur.setImageResource(R.drawable.pentype_sharpen);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pentype_sharpen);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.sharpen);
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_SHARPEN);
									mPenTypeBlur.setTag(ModeManager.MODE_SHARPEN);
									tod.cancel();
								}
							});
							tod.addComponent(R.drawable.pentype_mosaic, R.string.mosaic, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPenTypeBlur.setImageResource(R.drawable.pentype_mosaic);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pentype_mosaic);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.mosaic);		
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_MOSAIC);
									mPenTypeBlur.setTag(ModeManager.MODE_MOSAIC);
									tod.cancel();
								}
							});
							
							tod.show();
						}
					});

					// Builds a row with a size label and a slider for the effect pen.
					LinearLayout ll = new LinearLayout(HandwritingActivity.getActivity());
					SeekBar sb = new SeekBar(HandwritingActivity.getActivity());
					sb.setProgressDrawable(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_line));
					sb.setThumb(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_thumb));
					sb.setMax(100);
					// Slider position is pen size minus 30, so positions 0 to 100 cover sizes 30
					// to 130; for example, a size of 50 shows at 20. A size below 30 gives a
					// negative value, which the SeekBar clamps to 0. The listener is attached only
					// afterwards, so this initial position does not write back to PenManager.
					sb.setProgress(((int)mActivity.getCanvasManager().getPenManager().getMatEffectPenSize()-30));
					sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {				
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {			
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Inverse of the offset above; for example, position 70 sets size 100.
							int penSize = progress+30;
							mActivity.getCanvasManager().getPenManager().setMaxEffectPenSize(penSize);
						}
					});						
					
					TextView tv = getShadowTextView(12, R.string.size);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
					llp.leftMargin = 10;
					llp.rightMargin = 5;
					llp.gravity = Gravity.CENTER_VERTICAL;
					ll.addView(tv, llp);

					LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp1.leftMargin =5;
					llp1.rightMargin = 5;
					llp1.gravity = Gravity.CENTER_VERTICAL;

					ll.addView(sb, llp1);
					// Routed through the activity's TopMenu, but that method writes into the same
					// static strip either way.
					HandwritingActivity.getActivity().getTopMenu().addViewComponentToSubmenu(ll, LinearLayout.LayoutParams.MATCH_PARENT);
					showSubMenu(v, false, false);
					// Highlighting happens after the strip is shown here; the order has no effect
					// on the result.
					highlightPan(v);
				}
			}
		});

		// The tag holds the last chosen selector mode, starting with the rectangle selector.
		mPenTypeSelector.setTag(ModeManager.MODE_RECT_SELECTOR);
		mPenTypeSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(isSubMenuShown() && getSubmenuOwner()==v){
					hideSubMenu(v, true);				
				}else{
					// Starts a fade before clearSubMenu hides the strip at once. showSubMenu then
					// clears the animation before making the strip visible again.
					hideSubMenu(v, true);	
					clearSubMenu();
					
					int selectorImage, selectorText;
					// Any tag other than the rectangle mode is treated as the free selector.
					if(((Integer)v.getTag())==ModeManager.MODE_RECT_SELECTOR) {
						selectorImage=R.drawable.pantype_selector;
						selectorText=R.string.rect;
						mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_RECT_SELECTOR);
					} else{
						selectorImage=R.drawable.pantype_free_selector;
						selectorText=R.string.freeselection;
						mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_FREE_SELECTOR);
					}					
					// Each option sets the mode and tag and swaps the toolbar and dropdown icon
					// and text, so reopening restores the same choice.
					addDropDownMenuToSubmenu(selectorImage, selectorText, new OnClickListener() {
						@Override
						public void onClick(final View viewGroup) {
							final TopMenuOptionDialog tod = new TopMenuOptionDialog(mActivity);
							tod.addComponent(R.drawable.pantype_selector, R.string.rect, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_RECT_SELECTOR);
									mPenTypeSelector.setTag(ModeManager.MODE_RECT_SELECTOR);
									mPenTypeSelector.setImageResource(R.drawable.pantype_selector);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pantype_selector);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.rect);
									tod.cancel();
								}
							});
							tod.addComponent(R.drawable.pantype_free_selector, R.string.freeselection, new OnClickListener() {
								@Override
								public void onClick(View v) {
									mPenTypeSelector.setImageResource(R.drawable.pantype_free_selector);
									((ImageView)(((ViewGroup)viewGroup).getChildAt(0))).setImageResource(R.drawable.pantype_free_selector);
									((TextView)(((ViewGroup)viewGroup).getChildAt(1))).setText(R.string.freeselection);
									mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_FREE_SELECTOR);
									mPenTypeSelector.setTag(ModeManager.MODE_FREE_SELECTOR);
									tod.cancel();
								}
							});
							
							tod.show();
						}
					});
					showSubMenu(v, false, false);
					highlightPan(v);
				}
			}
		});

		// Text input has no toggle check. Each tap rebuilds the strip with no controls in it and
		// shows it with this button as owner.
		mPenTypeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				hideSubMenu(v, true);				
				clearSubMenu();	

				mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_TEXT_INPUT);
				highlightPan(v);
				showSubMenu(v, false, false);
			}
		});		
		
		mColorPreview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog's y position stacks the toolbars: cover top + top menu height + pen
				// cover height - 4. For example, 0 + 48 + 40 - 4 puts it at 84.
				ColorPickerDialog colorpicker = new ColorPickerDialog(
						mActivity, 
						mActivity.getCanvasManager().getPenManager(),
						0,
						mTopMenuLayoutCover.getTop() + mTopMenuLayout.getHeight() + mPenCover.getHeight()-4);
				    // Called by the picker with the chosen color, size and pen name. finished
				    // separates the final choice from intermediate updates.
				    ColorPickerDialog.setColorCallback callback = new ColorPickerDialog.setColorCallback() {
					    public void setResultColor(int color, float panSize, String penName, boolean finished) {
					    	// The size is applied before selectPen, so the pen is chosen with the
					    	// new maximum already in place.
					    	mActivity.getCanvasManager().getPenManager().setMaxPenSize(panSize);
							mActivity.getCanvasManager().getPenManager().selectPen(color, penName, finished, mActivity.getCanvasManager());		
							
							// The shape is redrawn only when the choice is final and the
							// active transformer holds geometry. Its bitmap is cleared first, so
							// only the newly filled shape remains.
							if(finished && SystemManager.mActiveTransformer != null && SystemManager.mActiveTransformer.isGeometry()) {
								// Clearing first means nothing of the old shape remains.
								SystemManager.mActiveTransformer.getCanvas().drawPaint(PenManager.CLEAR_PAINT);
								// For rectangles the whole transformer bitmap is flooded with the
								// colored paint, so the bitmap's own bounds are the rectangle.
								if(mActivity.getCanvasManager().getModeManager().getMode() == ModeManager.MODE_GEO_RECT ) {									
									SystemManager.mActiveTransformer.getCanvas().drawPaint(HandwritingActivity.getActivity().getCanvasManager().getPenManager().getColoredPaint());

								}
								else if(mActivity.getCanvasManager().getModeManager().getMode() == ModeManager.MODE_GEO_CIRCLE) {
									// The oval's bounds come from the temporary drawing layer's
									// bitmap size, starting at the origin.
									RectF rect = new RectF();
									rect.left = 0;
									rect.top = 0;
									rect.right = mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getWidth();
									rect.bottom = mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getHeight();
									SystemManager.mActiveTransformer.getCanvas().drawOval(rect, HandwritingActivity.getActivity().getCanvasManager().getPenManager().getColoredPaint());
								}
								else if(mActivity.getCanvasManager().getModeManager().getMode() == ModeManager.MODE_GEO_TRIANGLE) {
									// Triangles use their own paint built from the pen color,
									// filled and stroked with width 2, instead of getColoredPaint.
									Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
									paint.setStrokeWidth(2);
									paint.setColor(HandwritingActivity.getActivity().getCanvasManager().getPenManager().getPenColor());
									paint.setStyle(Style.FILL_AND_STROKE);
									paint.setAntiAlias(true);

									// Traces bottom-left, top-center and bottom-right, then
									// returns to bottom-left. For a 200 by 100 bitmap that is
									// (0,100), (100,0), (200,100).
									Path path = new Path();
									path.setFillType(Path.FillType.EVEN_ODD);
									path.moveTo(0, mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getHeight());
									path.lineTo(mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getWidth()/2, 0);
									path.lineTo(mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getWidth(), mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getHeight());
									path.lineTo(0, mActivity.getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getHeight());
									path.close();

									SystemManager.mActiveTransformer.getCanvas().drawPath(path, paint);
								}								
								// postInvalidate redraws the transformer's view whether or not the
								// callback runs on the UI thread.
								SystemManager.mActiveTransformer.getImageView().postInvalidate();
					    	}
					    }
						
				    };
				    colorpicker.setCallback(callback);				    
					colorpicker.show();
			}});
		
		mColorPreview.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false when the auth code is not 1 leaves the long press unconsumed, so
				// releasing the finger can still trigger the normal click and open the color
				// picker.
				if(mActivity.getSystemManager().getAuthCode()==1) {
					Spuit sp = new Spuit(mActivity, mActivity.getCanvasHolder());
					sp.show();
					return true;
				} else return false;
			}});
		
		mImageImport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the canvas and layer managers exist.
				if(mActivity.getCanvasManager()!=null && mActivity.getCanvasManager().getLayerManager()!=null) {
					
					hideSubMenu(v, true);				
					ImageImportMenuDialog dialog = new ImageImportMenuDialog(mActivity);			
					dialog.setCallback(new ImageImportMenuDialog.ImageImportMenuCallback() {
						@Override
						public void process(int function) {
							// Only the camera and gallery choices start an action; any other value
							// is ignored.
							if(function==FROM_CAMERA)
								mActivity.getIOManager().doTakePhotoAction(IOManager.ACTION_IMAGE_IMPORT_CAMERA);
							else if(function==FROM_GALLERY)
								mActivity.getIOManager().doTakeAlbumAction(IOManager.ACTION_IMAGE_IMPORT_GALLERY);
						}							
					});		
					dialog.show();
					// The dialog does not block, so the mode is reset to nothing and all
					// highlights are cleared as soon as it appears, before the user picks a
					// source.
					mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_NOTHING);	
					clearHighLight();
					
				}
			}
		});
		
		mPenTypePencil.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(isSubMenuShown() && getSubmenuOwner()==v){
					hideSubMenu(v, true);				
				}else{
					hideSubMenu(v, true);	
					// Switching the pen type alone is not enough. selectPen is called again with
					// the current color and pen name so they are reapplied under the new type.
					mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_DRAWING);
					mActivity.getCanvasManager().getPenManager().setPenType(PenManager.PENTYPE_PEN);
					mActivity.getCanvasManager().getPenManager().selectPen(
							mActivity.getCanvasManager().getPenManager().getPenColor(), 
							mActivity.getCanvasManager().getPenManager().getSelectedPen().getPenName(), 
							false, 
							mActivity.getCanvasManager());
					highlightPan(mPenTypePencil);					
					clearSubMenu();	
					addMarginToSubmenu();
					// The toggle flips its own Boolean tag before calling this listener, so
					// v.getTag() already holds the new state. Its starting state is read from
					// PenManager.
					addOnOffTextComponentToSubmenu(R.string.spread, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if((Boolean)v.getTag()){ 
								mActivity.getCanvasManager().getPenManager().setColorSpread(true);
							}else{
								mActivity.getCanvasManager().getPenManager().setColorSpread(false);
							}		
						}
					}, mActivity.getCanvasManager().getPenManager().isColorSpreadEnabled());
					
					showSubMenu(v, false, false);
				}
			}
		});
		
		mPenTypeBrush.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(isSubMenuShown() && getSubmenuOwner()==v){
					hideSubMenu(v, true);				
				}else{
					hideSubMenu(v, true);	
					mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_DRAWING);
					// Same flow as the pencil, with the brush pen type.
					mActivity.getCanvasManager().getPenManager().setPenType(PenManager.PENTYPE_BRUSH);				
					mActivity.getCanvasManager().getPenManager().selectPen(
							mActivity.getCanvasManager().getPenManager().getPenColor(), 
							mActivity.getCanvasManager().getPenManager().getSelectedPen().getPenName(), 
							false, 
							mActivity.getCanvasManager());
					highlightPan(mPenTypeBrush);					
					clearSubMenu();	
					addMarginToSubmenu();
					addOnOffTextComponentToSubmenu(R.string.spread, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if((Boolean)v.getTag()){ 
								mActivity.getCanvasManager().getPenManager().setColorSpread(true);
							}else{
								mActivity.getCanvasManager().getPenManager().setColorSpread(false);
							}		
						}
					} , mActivity.getCanvasManager().getPenManager().isColorSpreadEnabled());
					showSubMenu(v, false, false);
				}
			}
		});
		
		// Flood fill has no toggle check; each tap rebuilds its strip.
		mPenTypeFloodFill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSubMenu(v, true);				
				clearSubMenu();	
				mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_FLOODFILL);
				highlightPan(mPenTypeFloodFill);

				LinearLayout lm = new LinearLayout(HandwritingActivity.getActivity());
				// This spacer goes into the strip directly, ahead of the row added below.
				addMarginToSubmenu();

				SeekBar sb = new SeekBar(HandwritingActivity.getActivity());
				sb.setProgressDrawable(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_line));
				sb.setThumb(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_thumb));
				// Tolerance slider from 0 to 1000 that writes straight into the static fill
				// tolerance.
				sb.setMax(1000);
				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {						
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {				
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {			
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						FloodFillThread.FILL_TOLLERANCE = progress;
					}
				});
				// The listener is already attached, so this resets the tolerance to 200 each time
				// the tool is opened, dropping any earlier value.
				sb.setProgress(200);				

				// The label is created with the size string and then relabeled as the tolerance.
				TextView tv = getShadowTextView(12, R.string.size);
				tv.setText(R.string.flood_fill_tol);
				
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
				llp.leftMargin = 5;
				llp.rightMargin = 5;
				llp.gravity = Gravity.CENTER_VERTICAL;
				lm.addView(tv, llp);

				LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lm.addView(sb, llp1);
				HandwritingActivity.getActivity().getTopMenu().addViewComponentToSubmenu(lm, LinearLayout.LayoutParams.MATCH_PARENT);
				
				showSubMenu(v, false, false);
			}
		});
		
		mPenTypeEraser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(isSubMenuShown() && getSubmenuOwner()==v){
					hideSubMenu(v, true);				
				}else{
					clearSubMenu();		
					LinearLayout lm = new LinearLayout(HandwritingActivity.getActivity());
					// The outer row has a weight sum of 2 while its only child has weight 1.
					lm.setWeightSum(2.0f);
					addMarginToSubmenu();

					LinearLayout ll = new LinearLayout(HandwritingActivity.getActivity());					SeekBar sb = new SeekBar(HandwritingActivity.getActivity());
					sb.setProgressDrawable(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_line));
					sb.setThumb(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_thumb));
					// Eraser size slider from 0 to 150.
					sb.setMax(150);
					sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {				
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {			
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							mActivity.getCanvasManager().getPenManager().setEraserPenSize(progress);
						}
					});
					// The listener is attached first, so this resets the eraser size to 25 on
					// every open.
					sb.setProgress(25);	
					
					SeekBar sb2 = new SeekBar(HandwritingActivity.getActivity());			
					sb2.setProgressDrawable(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_line));
					sb2.setThumb(HandwritingActivity.getActivity().getResources().getDrawable(R.drawable.progress_thumb));
					// Alpha slider from 0 to 255; the eraser paint gets half of the position.
					sb2.setMax(255);
					sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {			
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Integer halving: position 255 gives alpha 127, and 100 gives 50.
							mActivity.getCanvasManager().getPenManager().getEraserPaint().setAlpha(progress/2);
						}
					});
					// Resets the eraser alpha to 127 each time the strip is rebuilt.
					sb2.setProgress(255);
					
					

					// Row order is alpha label, alpha slider at a fixed 250 pixels, size label,
					// then size slider filling the rest.
					TextView tv = getShadowTextView(12, R.string.alpha);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
					llp.leftMargin = 5;
					llp.rightMargin =5;
					llp.gravity = Gravity.CENTER_VERTICAL;
					ll.addView(tv, llp);
					
					LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp1.leftMargin = 5;
					llp1.rightMargin = 15;
					llp1.gravity = Gravity.CENTER_VERTICAL;
					ll.addView(sb2, llp1);
					
					tv = getShadowTextView(12, R.string.size);					
					LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
					llp2.leftMargin = 5;
					llp2.rightMargin = 5;
					llp2.gravity = Gravity.CENTER_VERTICAL;
					ll.addView(tv, llp2);

					LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp3.leftMargin = 5;
					llp3.rightMargin = 5;
					llp3.gravity = Gravity.CENTER_VERTICAL;
					ll.addView(sb, llp3);

					LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp4.weight = 1;
					lm.addView(ll, llp4);


					HandwritingActivity.getActivity().getTopMenu().addViewComponentToSubmenu(lm, LinearLayout.LayoutParams.MATCH_PARENT);

					showSubMenu(v, false, false);
					highlightPan(v);
					
					// The long-press hint is shown only once. The preference flag is committed
					// right after the toast, so later opens skip it.
					if(!mActivity.getSystemManager().getPreference().getBoolean("eraserlongexplained", false)){
						mActivity.getSystemManager().showToastLongAt(R.string.eraser_long_touch, mTopMenuLayoutCover.getHeight()-20);
						mActivity.getSystemManager().getPreferenceEditor().putBoolean("eraserlongexplained", true);
						mActivity.getSystemManager().getPreferenceEditor().commit();
					}
					
					// Mode and pen type are set after the strip is built, at the end of the open
					// path.
					mActivity.getCanvasManager().getModeManager().setMode(ModeManager.MODE_ERASER);
					mActivity.getCanvasManager().getPenManager().setPenType(PenManager.PENTYPE_ERASER);	
				}
			}
		});		

		mPenTypeEraser.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				// Long press clears the whole active layer. A full-canvas undo entry is pushed
				// first so the clear can be undone.
				if(SystemManager.mActiveLayer!=null) {
					try {
						// A failure here is only printed, and the clear below still runs.
						mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, LayerManager.CANVAS_WIDTH, LayerManager.CANVAS_HEIGHT);
					} catch (Exception e) {
						e.printStackTrace();
					}

					SystemManager.mActiveLayer.mCanvasCanvas.drawPaint(PenManager.CLEAR_PAINT);
					// The undo manager's canvas is cleared as well as the layer's own canvas.
					UndoManager.getCanvas().drawPaint(PenManager.CLEAR_PAINT);

					// Invalidates directly on the UI thread and posts the redraw from any other
					// thread.
					if(HandwritingActivity.UI_THREAD==Thread.currentThread())
						SystemManager.mActiveLayer.getImageView().invalidate();
					else
						SystemManager.mActiveLayer.getImageView().postInvalidate();
				}
				// Returns true even with no active layer, so a click never follows the long press.
				return true;
			}
		});
		
		mPenTypeUndo.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Single undo, skipped while the canvas or layer manager is missing.
				if(mActivity.getCanvasManager()!=null && mActivity.getCanvasManager().getLayerManager()!=null)
					mActivity.getCanvasManager().getUndoManager().undo(mActivity.getCanvasManager().getLayerManager().getLayers());
			}
		});
		
		mPenTypeUndo.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(final View v) {
				// The Handler is created on the thread that delivers the long press, so the
				// repeats run there.
				final Handler h = new Handler();
				Runnable r = new Runnable() {					
					@Override
					public void run() {
						// Undoes once right away, then every 100 ms while the button stays
						// pressed, and stops at release. Holding for one second gives about eleven
						// undos.
						if(v.isPressed()){
							mActivity.getCanvasManager().getUndoManager().undo(mActivity.getCanvasManager().getLayerManager().getLayers());
							h.postDelayed(this, 100);
						}
					}
				};	
				h.post(r);
				return true;
			}
		});

		mHideShowButtonLarger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getSystemManager().hideShowMenu();
			}
		});
		
		

		// Initial state: pencil highlighted and its spread toggle shown. The toggle starts off
		// here instead of reading PenManager.
		highlightPan(mPenTypePencil);
		clearSubMenu();	
		addMarginToSubmenu();
		addOnOffTextComponentToSubmenu(R.string.spread, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)v.getTag()){ 
					mActivity.getCanvasManager().getPenManager().setColorSpread(true);
				}else{
					mActivity.getCanvasManager().getPenManager().setColorSpread(false);
				}		
			}
		}, false);
		// The pencil is registered as owner, so the first pencil tap hides this strip instead of
		// rebuilding it.
		showSubMenu(mPenTypePencil, false, false);	
		sendMessage = (LinearLayout)mActivity.findViewById(R.id.send_message_btn);
		sendMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getIOManager().sendMessage();
			}
			});
		
	}
	
	/**
	 * Text overload of the submenu label: size in dip, white text, black shadow with radius 1
	 * offset by (1, 1).
	 */
	private TextView getShadowTextView(int size, String text) {
		TextView tv = new TextView(mActivity);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		return tv;
	}
	
	/**
	 * Resource-id overload with the same styling.
	 */
	private TextView getShadowTextView(int size, int resID) {
		TextView tv = new TextView(mActivity);
		tv.setText(resID);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		return tv;
	}
	
	/**
	 * Clears the background of the eight tool buttons, so exactly one of them shows the grey
	 * highlight afterwards. Undo and image import are never cleared or highlighted here. valid
	 * must be non-null.
	 */
	private void highlightPan(View valid){		
		mPenTypeBrush.setBackgroundColor(Color.TRANSPARENT);
		mPenTypePencil.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeFloodFill.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeEraser.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeSelector.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeText.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeBlur.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeGeometry.setBackgroundColor(Color.TRANSPARENT);
		
		if(mPenTypeBrush == valid)
		{
			currentPenType="Brush";
		}
		if(mPenTypePencil == valid)
		{
			currentPenType="Pencil";
		}
		if(mPenTypeEraser == valid)
		{
			currentPenType="Eraser";
		}
		if(mPenTypeFloodFill == valid)
		{
			currentPenType="FloodFill";
		}
		
		

		// The highlight is a fixed dark grey background on the chosen button.
		valid.setBackgroundColor(Color.rgb(80, 80, 80));
	}
	
	/**
	 * Same reset as highlightPan without highlighting any button or changing currentPenType.
	 */
	public void clearHighLight()
	{
		mPenTypeBrush.setBackgroundColor(Color.TRANSPARENT);
		mPenTypePencil.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeFloodFill.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeEraser.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeSelector.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeText.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeBlur.setBackgroundColor(Color.TRANSPARENT);
		mPenTypeGeometry.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Appends a styled, clickable label with a 10-pixel right margin and returns it so callers can
	 * change it later.
	 */
	public TextView addTextComponentToSubmenu(String text, OnClickListener clickListener){
		TextView tv = new TextView(mActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		tv.setText(text);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.rightMargin = 10;
		tv.setOnClickListener(clickListener);
		mSubMenuLayout.addView(tv, ll);
		return tv;
	}

	/**
	 * Resource-id overload of the plain label.
	 */
	public TextView addTextComponentToSubmenu(int resId, OnClickListener clickListener){
		TextView tv = new TextView(mActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		tv.setText(resId);		
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.rightMargin = 10;
		tv.setOnClickListener(clickListener);
		mSubMenuLayout.addView(tv, ll);
		return tv;
	}
	
	/**
	 * Appends a spacer, a state marker and a label, in that order. The label's Boolean tag is the
	 * toggle state and also drives its colors: white when on, dark grey when off.
	 */
	public TextView addOnOffTextComponentToSubmenu(String text, final OnClickListener clickListener, boolean defaultEnable){
		final TextView tv = new TextView(mActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		tv.setText(text);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.rightMargin = 10;
		tv.setTag(defaultEnable);
		

		final TextView tv3 = new TextView(mActivity);
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv3.setTextColor(Color.WHITE);
		tv3.setShadowLayer(1, 1, 1, Color.BLACK);
		if(defaultEnable){
			tv3.setText("\u25a0");
			tv.setTextColor(Color.WHITE);
			tv3.setTextColor(Color.WHITE);
			tv.setTag(true);
		}else{
			tv3.setText("\u25a1");
			tv3.setTextColor(Color.DKGRAY);
			tv.setTextColor(Color.DKGRAY);
			tv.setTag(false);
		}
		
		// The tag and colors are flipped before the caller's listener runs, so the listener sees
		// the new state. A null listener just toggles the display.
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)tv.getTag()) {
					tv3.setText("\u25a1");
					tv3.setTextColor(Color.DKGRAY);
					tv.setTextColor(Color.DKGRAY);
					tv.setTag(false);
				}
				else {
					tv3.setText("\u25a0");
					tv.setTextColor(Color.WHITE);
					tv3.setTextColor(Color.WHITE);
					tv.setTag(true);
				}
				
				if(clickListener != null)
				clickListener.onClick(v);
			}
		});
		
		final TextView tv2 = new TextView(mActivity);
		tv2.setText("  ");
		mSubMenuLayout.addView(tv2);		
		mSubMenuLayout.addView(tv3);
		mSubMenuLayout.addView(tv);

		return tv;
	}
	
	/**
	 * Resource-id overload of the toggle; v is the label itself, so it too carries the new state
	 * into the listener.
	 */
	public TextView addOnOffTextComponentToSubmenu(int resId, final OnClickListener clickListener, boolean defaultEnable){
		final TextView tv = new TextView(mActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		tv.setText(resId);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.rightMargin = 10;
		tv.setTag(defaultEnable);
		

		final TextView tv3 = new TextView(mActivity);
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv3.setTextColor(Color.WHITE);
		tv3.setShadowLayer(1, 1, 1, Color.BLACK);
		if(defaultEnable){
			tv3.setText("\u25a0");
			tv.setTextColor(Color.WHITE);
			tv3.setTextColor(Color.WHITE);
			tv.setTag(true);
		}else{
			tv3.setText("\u25a1");
			tv3.setTextColor(Color.DKGRAY);
			tv.setTextColor(Color.DKGRAY);
			tv.setTag(false);
		}
		
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Boolean)tv.getTag()) {
					tv3.setText("\u25a1");
					tv3.setTextColor(Color.DKGRAY);
					tv.setTextColor(Color.DKGRAY);
					tv.setTag(false);
					v.setTag(false);
				}
				else {
					tv3.setText("\u25a0");
					tv.setTextColor(Color.WHITE);
					tv3.setTextColor(Color.WHITE);
					tv.setTag(true);
					v.setTag(true);
				}
				
				if(clickListener != null) clickListener.onClick(v);
			}
		});
		
		final TextView tv2 = new TextView(mActivity);
		tv2.setText("  ");
		mSubMenuLayout.addView(tv2);		
		mSubMenuLayout.addView(tv3);
		mSubMenuLayout.addView(tv);

		return tv;
	}

	/**
	 * Icon entry with a fixed 25 by 25 pixel size, stretched to fit.
	 */
	public ImageView addImgComponentToSubmenu(int resId, OnClickListener clickListener){
		ImageView iv = new ImageView(mActivity);
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageResource(resId);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(25, 25);
		iv.setOnClickListener(clickListener);
		ll.rightMargin = 10;
		mSubMenuLayout.addView(iv, ll);
		return iv;
	}
	
	/**
	 * The whole row is the click target; it is returned so callers can reach its icon (child 0)
	 * and label (child 1).
	 */
	public View addImgTextComponentToSubmenu(int imgId, int txtId, OnClickListener clickListener){
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		ImageView iv = new ImageView(mActivity);
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageResource(imgId);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(25, 25);
		ll.rightMargin = 5;
		layout.addView(iv, ll);

		TextView tv = new TextView(mActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		tv.setText(txtId);
		LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lll.rightMargin = 15;
		layout.addView(tv, lll);

		layout.setOnClickListener(clickListener);
		mSubMenuLayout.addView(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		return layout;
	}

	/**
	 * Returns the inner row, not the framing layout. Callers use getChildAt(0) and getChildAt(1)
	 * as icon and label, which only holds when imgId is not -1. With -1 the label becomes child 0.
	 */
	public View addDropDownMenuToSubmenu(int imgId, int txtId, OnClickListener clickListener){
		FrameLayout flayout = new FrameLayout(mActivity);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		if(imgId != -1) {
			ImageView iv = new ImageView(mActivity);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setImageResource(imgId);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(25, 25);
			ll.rightMargin = 5;
			layout.addView(iv, ll);
		}

		TextView tv = new TextView(mActivity);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setTextColor(Color.WHITE);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		tv.setText(txtId);
		layout.addView(tv);

		TextView tv1 = new TextView(mActivity);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv1.setTextColor(Color.WHITE);
		tv1.setShadowLayer(1, 1, 1, Color.BLACK);
		// A larger trailing marker after the label.
		tv1.setText(" \u25bc ");
		layout.addView(tv1);

		layout.setPadding(15, 0, 15, 0);
		// Alpha 50 gives a translucent black backing.
		layout.setBackgroundColor(Color.argb(50, 0, 0, 0));
		layout.setOnClickListener(clickListener);
		flayout.addView(layout,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Four 1-pixel black strips pinned to the top, bottom, left and right of the frame draw
		// the border around the row.
		int edgeColor = Color.BLACK;
		LinearLayout e = new LinearLayout(mActivity);
		e.setBackgroundColor(edgeColor);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		flp.gravity = Gravity.TOP;
		flayout.addView(e, flp);

		LinearLayout e1 = new LinearLayout(mActivity);
		e1.setBackgroundColor(edgeColor);
		FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		flp1.gravity = Gravity.BOTTOM;
		flayout.addView(e1, flp1);

		LinearLayout e2 = new LinearLayout(mActivity);
		e2.setBackgroundColor(edgeColor);
		FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		flp2.gravity = Gravity.LEFT;
		flayout.addView(e2, flp2);

		LinearLayout e3 = new LinearLayout(mActivity);
		e3.setBackgroundColor(edgeColor);
		FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		flp3.gravity = Gravity.RIGHT;
		flayout.addView(e3, flp3);

		mSubMenuLayout.addView(flayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		return layout;
	}
	
	/**
	 * A blank spacer 5 pixels wide.
	 */
	public void addMarginToSubmenu(){
		LinearLayout l = new LinearLayout(mActivity);		
		mSubMenuLayout.addView(l, 5, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * A 2-pixel white divider with 5-pixel margins on every side.
	 */
	public void addBarrierToSubmenu(){
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(2,LinearLayout.LayoutParams.MATCH_PARENT);
		ll.leftMargin = ll.rightMargin = ll.topMargin = ll.bottomMargin = 5;
		LinearLayout l = new LinearLayout(mActivity);				
		l.setBackgroundColor(Color.WHITE);
		mSubMenuLayout.addView(l, ll);
	}
	
	/**
	 * Wraps the view's width, fills the strip's height, and centers LinearLayout children
	 * vertically.
	 */
	public void addViewComponentToSubmenu(ViewGroup view){    
		if(view instanceof LinearLayout) ((LinearLayout)view).setGravity(Gravity.CENTER_VERTICAL);    
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		ll.rightMargin = 2;
		mSubMenuLayout.addView(view, ll);
	}	
	/**
	 * Same as above with a caller-chosen width, such as MATCH_PARENT for slider rows.
	 */
	public void addViewComponentToSubmenu(ViewGroup view, int width){    
		if(view instanceof LinearLayout) ((LinearLayout)view).setGravity(Gravity.CENTER_VERTICAL);    
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.rightMargin = 2;
		mSubMenuLayout.addView(view, ll);
	}
	
	/**
	 * Tracks the state set by the two methods below.
	 */
	boolean mbTopMenuDisabled = false;
	/**
	 * Disables the top menu layout and the tool buttons; the color preview and the file, edit and
	 * share buttons keep their state.
	 */
	public void disableTopMenus(){
		mbTopMenuDisabled = true;
		mTopMenuLayout.setEnabled(false);
		mImageImport.setEnabled(false);
		mPenTypeBrush.setEnabled(false);
		mPenTypeEraser.setEnabled(false);
		mPenTypeFloodFill.setEnabled(false);
		mPenTypePencil.setEnabled(false);
		mPenTypeUndo.setEnabled(false);
		mPenTypeSelector.setEnabled(false);
		mPenTypeText.setEnabled(false);
		mPenTypeBlur.setEnabled(false);
		mPenTypeGeometry.setEnabled(false);
	}
	
	/**
	 * Re-enables the same tool buttons and clears the flag; mTopMenuLayout's enabled state is not
	 * changed here.
	 */
	public void enableTopMenus(){
		mbTopMenuDisabled = false;
		mImageImport.setEnabled(true);
		mPenTypeBrush.setEnabled(true);
		mPenTypeEraser.setEnabled(true);
		mPenTypeFloodFill.setEnabled(true);
		mPenTypePencil.setEnabled(true);
		mPenTypeUndo.setEnabled(true);
		mPenTypeSelector.setEnabled(true);
		mPenTypeText.setEnabled(true);
		mPenTypeBlur.setEnabled(true);
		mPenTypeGeometry.setEnabled(true);
	}
	
	/**
	 * Hides the strip without animation, which also re-enables the tool buttons, so every tool
	 * handler starts from an unlocked state.
	 */
	public void clearSubMenu(){
		mSubMenuLayout.removeAllViews();
		hideSubMenu(false);
	}
	
	/**
	 * During a fade-out the strip stays VISIBLE until the animation ends, so a tap in that window
	 * still counts as shown.
	 */
	public boolean isSubMenuShown(){
		return mSubMenuLayout.getVisibility()==View.VISIBLE;
	}
	
	public View getSubmenuOwner(){
		return this.mSubMenuOwner;		
	}

	/**
	 * Records the owner, cancels any running fade and makes the strip visible. If both flags are
	 * true the buttons end up disabled, because locking runs last.
	 */
	public void showSubMenu(View owner, boolean autohide, boolean lockTopMenus){
		mSubMenuOwner = owner;
		mSubMenuLayout.clearAnimation();		
		mSubMenuLayout.setVisibility(View.VISIBLE);
		// Consumes every touch that reaches the strip itself, so taps on its background do not
		// reach the canvas below. Child controls get their touches first.
		mSubMenuLayout.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				return true;
			}
		});
		
		if(autohide){
			enableTopMenus();
		}
		
		if(lockTopMenus){
			disableTopMenus();
		}
	}

	/**
	 * The animated path fades over 300 ms and only then sets GONE and re-enables the buttons; the
	 * other path does both at once.
	 */
	public void hideSubMenu(boolean animated){
		if(animated) {
			AlphaAnimation aa = new AlphaAnimation(1.0f,0.0f);
			aa.setDuration(300);
			aa.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					mSubMenuLayout.setVisibility(View.GONE);
					enableTopMenus();
				}

			});
			mSubMenuLayout.startAnimation(aa);
		} else {
			mSubMenuLayout.setVisibility(View.GONE);
			enableTopMenus();
		}
	} 
	
	public void hideSubMenu(View caller, boolean animated){		
		// Only an INVISIBLE strip skips the work; a VISIBLE or GONE strip still goes through the
		// hide and ends GONE with the buttons enabled.
		if(mSubMenuLayout.getVisibility() != View.INVISIBLE) {
			if(animated) {
				AlphaAnimation aa = new AlphaAnimation(1.0f,0.0f);
				aa.setDuration(300);
				aa.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						mSubMenuLayout.setVisibility(View.GONE);
						enableTopMenus();
					}

				});
				mSubMenuLayout.startAnimation(aa);
			} else {
				mSubMenuLayout.setVisibility(View.GONE);
				enableTopMenus();
			}
		}
	}
	
	/**
	 * Assumes the share button's children are an icon at index 0 and a text view at index 1. The
	 * file button is hidden and the share click is replaced by a confirmation dialog.
	 */
	public void setToKTMMode(){
		((ImageView)(tBtnShare.getChildAt(0))).setImageResource(R.drawable.disk_icon);	
		((TextView)(tBtnShare.getChildAt(1))).setText(" " + mActivity.getString(R.string.complete));		
		mBtnFileSetting.setVisibility(View.GONE);
		tBtnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
				ab.setMessage(mActivity.getString(R.string.finish_project));
				ab.setPositiveButton(mActivity.getString(R.string.hnk_ok), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An exception at any step shows its message in a toast, and the steps
						// after it do not run.
						try{	
							// With neither mode flag set, the intent stays empty and the activity
							// still finishes with RESULT_OK. EDITOR_MODE is checked first, so it
							// wins when both are set.
							Intent i = new Intent();
							if(SystemManager.EDITOR_MODE) {
								BitmapWrapper bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
								// A failed save becomes an IOException, which keeps the activity
								// open and reports the failure in a toast.
								if(!mActivity.getIOManager().saveToSDCardKTM(SystemManager.EDIT_SOURCE_IMG_PATH, bm, -1, 100, true))
									throw new IOException("Cannot save " + SystemManager.EDIT_SOURCE_IMG_PATH);
								i.setData(Uri.fromFile(new File(SystemManager.EDIT_SOURCE_IMG_PATH)));
							}else if(SystemManager.KTM_EDITOR_MODE){
								BitmapWrapper bm = mActivity.getCanvasManager().getLayerManager().getLayerMergedResult();
								if(!mActivity.getIOManager().saveToSDCardKTM(SystemManager.KTM_TARGET_IMG_PATH, bm, -1, 100, true))
									throw new IOException("Cannot save " + SystemManager.KTM_TARGET_IMG_PATH);
								Bundle b = new Bundle();
								// The caller receives both source and target paths as string
								// extras.
								b.putString("KTM_IMG_SOURCE_PATH", SystemManager.KTM_SOURCE_IMG_PATH);
								b.putString("KTM_IMG_TARGET_PATH", SystemManager.KTM_TARGET_IMG_PATH);
								i.putExtras(b);
							}
							// The result is set before finish so it reaches the caller; the flag
							// reset and autosave cleanup run afterwards.
							mActivity.setResult(Activity.RESULT_OK, i);
							mActivity.finish();
							
							HandwritingActivity.APP_ACTIVE = false;
							mActivity.getIOManager().clearAutoSavedFiles();							
						}catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mActivity, String.valueOf(e), Toast.LENGTH_LONG).show();
						}
					}
				});
						
				// The negative button has no action of its own; the dialog just closes.
				ab.setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});				
				ab.show();
			}
		});		
		

	}
}
