/*
 * Holds a widget's grid position, grid size and padding, and applies them to the widget and its
 * container. When properties are dirty, applyProperty writes them onto the widget and its
 * container layout. getConfigView builds the editor panel: background, alpha and padding controls
 * each write a property through the set and then call layoutWidgetProperties(false). A saved-style
 * picker lists style files whose names carry a hash of the widget's class name. It shows their
 * previews in a three-column grid, decoding bitmaps as rows scroll into range and recycling them
 * when rows leave it or the dialog is dismissed.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.Vector;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.LKWidgetContainer;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.transform.HNKScrollView;

public class LKWidgetPropSet extends LKViewPropSet {
	/**
	 * Keys for layout properties; applyProperty multiplies position and size by the container's
	 * grid cell size, so these are counted in grid cells, not pixels.
	 */
	public static final String PROPERTY_POSITION_X ="position_x";
	public static final String PROPERTY_POSITION_Y ="position_y";
	public static final String PROPERTY_WIDTH ="width";
	public static final String PROPERTY_HEIGHT ="height";
	public static final String PROPERTY_PADDING ="padding";
	
	/**
	 * Starts the widget at cell 0,0 with a 16 by 16 cell footprint and no padding.
	 */
	public LKWidgetPropSet(LKWidget owner) {
		super(owner);
		setProperty(PROPERTY_POSITION_X, new Integer(0));
		setProperty(PROPERTY_POSITION_Y, new Integer(0));
		setProperty(PROPERTY_WIDTH, new Integer(16));
		setProperty(PROPERTY_HEIGHT, new Integer(16));
		setProperty(PROPERTY_PADDING, new Integer(0));
	}

	@Override
	public void applyProperty(Object target) {
		super.applyProperty(target);
		
		if(target!=null && target instanceof LKWidget)
		{
			LKWidget widget = (LKWidget) target;
			LKWidgetContainer widgetContainer = widget.getContainer();
			
			try{
				
				//setting paddings
				{
					// Same keys and default values as the constructor sets up.
					Property propPadding = getProperty(LKWidgetPropSet.PROPERTY_PADDING,  0);
					if(propPadding.isPropertyDirty())
					{
						int padding = propPadding.getIntegerValue();
						widget.setPadding(padding);
						propPadding.setPropertyProcessed();
					}
				}
				
				// Managing layout properties
				if(widgetContainer!=null)
				{
					// Requested before the dirty check, so the container redraws even when no
					// layout property changed.
					widgetContainer.postInvalidate();
					Property propPosX = getProperty(LKWidgetPropSet.PROPERTY_POSITION_X,  0);
					Property propPosY = getProperty(LKWidgetPropSet.PROPERTY_POSITION_Y,  0);
					Property propWidth = getProperty(LKWidgetPropSet.PROPERTY_WIDTH,  16);
					Property propHeight = getProperty(LKWidgetPropSet.PROPERTY_HEIGHT,  16);
					// Any one dirty value triggers a full recompute, since one set of layout
					// params carries all four values.
					if(propPosX.isPropertyDirty() || propPosY.isPropertyDirty() || propWidth.isPropertyDirty() || propHeight.isPropertyDirty())
					{
						HNKUtils.LOG("widget layout");
						int posX = propPosX.getIntegerValue();
						int posY = propPosY.getIntegerValue();
						// Held as floats so the grid product keeps its fraction until the final
						// cast truncates. Example: grid width 37.5, width 3 gives 112.5 and so 112
						// px; posX 2 gives a left margin of 75.
						float width = propWidth.getIntegerValue();
						float height = propHeight.getIntegerValue();
						
						float gridWidth = widgetContainer.getGridWidth();
						float gridHeight = widgetContainer.getGridHeight();
						
						// A zero container size means the grid has not been measured yet; layout
						// is skipped and the four properties stay dirty, so the next apply
						// retries.
						if(widgetContainer.getContainerWidth()!=0 && widgetContainer.getContainerHeight()!=0)
						{
							// A widget already in this container has its existing params edited in
							// place and reapplied; otherwise the widget is added with fresh params
							// built the same way.
							if(widget.getParent()!=null && widget.getParent()==widgetContainer)
							{
								FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) widget.getLayoutParams();
								flp.width = (int) (gridWidth*width);
								flp.height = (int) (gridHeight*height);
								// Anchoring at top-left makes the margins act as absolute offsets
								// from the container's corner.
								flp.gravity = Gravity.LEFT|Gravity.TOP;
								flp.leftMargin = (int) (posX * gridWidth);
								flp.topMargin =(int) (posY * gridHeight);
								widgetContainer.updateViewLayout(widget, flp);
							}else{
								FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) (gridWidth*width), (int) (gridHeight*height));
								flp.gravity = Gravity.LEFT|Gravity.TOP;
								flp.leftMargin = (int) (posX * gridWidth);
								flp.topMargin =(int) (posY * gridHeight);
								widgetContainer.addView(widget, flp);
							}
							// Cleared only here, after layout succeeded, so the zero-size and
							// exception paths leave these properties pending.
							propPosX.setPropertyProcessed();
							propPosY.setPropertyProcessed();
							propWidth.setPropertyProcessed();
							propHeight.setPropertyProcessed();
						}else{
							HNKUtils.LOG("zero container");
						}
					}else{
						HNKUtils.LOG("widget not dirty");
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Collects saved style files for this widget's class. A file matches when its name starts with
	 * an MD5 hash of the class name plus a fixed suffix, so each widget class sees only its own
	 * styles. The method returns an empty vector for a null widget or when the directory can't be
	 * listed, because listFiles returns null in that case.
	 */
	private Vector<File> getSavedWidgetStyles(LKWidget widget)
	{
		Vector<File> ret = new Vector<File>();
		if(widget!=null)
		{
			File styleRoot = new File(LKAppManager.APP_SAVED_WIDGET_DATA_PATH);
			String prefix = HNKUtils.getMD5Hash(widget.getClass().getName() + "classname");
			File[] files = styleRoot.listFiles();
			if(files==null)
			{
				return ret;
			}
			for(int i=0;i<files.length;i++)
			{
				File f = files[i];
				if(f.getName().startsWith(prefix))
				{
					ret.add(f);
				}
			}
		}
		return ret;
	}
	
	/**
	 * With no saved styles, shows a plain message dialog. Otherwise it builds a scrollable grid of
	 * preview tiles in which a tap loads a style, a long press toggles delete buttons, and a
	 * delete removes the file.
	 */
	private void showSavedWidgetStyles(final LKWidget widget)
	{
		if(widget!=null)
		{
			final Vector<File> files = getSavedWidgetStyles(widget);
			if(files.size()<=0)
			{
				HNKDialog dialog = new HNKDialog(HNKActivity.getCurrentActivity());
				dialog.setTitle(R.string.lk_widget_config_saved_select_widget_style_title);
				dialog.setMessage(R.string.lk_widget_config_saved_select_widget_style_no_style);
				dialog.setNegativeButton(R.string.hnk_ok, null);
				dialog.show();
			}else{
				// Three tiles per row; for example, 7 files give ceil(7/3.0) = 3 rows, with the
				// last row holding one tile.
				int rows = (int) Math.ceil(files.size()/3.0f);
				final HNKDialog dialog = new HNKDialog(HNKActivity.getCurrentActivity());
				LayoutInflater li = HNKActivity.getCurrentActivity().getLayoutInflater();
				LinearLayout rowContainer = new LinearLayout (HNKActivity.getCurrentActivity());
				rowContainer.setOrientation(LinearLayout.VERTICAL);
				
				// Per-tile state shared by the click, long-click, delete, scroll and dismiss
				// listeners; mPreviewBitmap is null whenever the preview is not loaded.
				class ComponentInfo
				{
					File mStyleFile;
					ImageView mStylePreview;
					View mDeleteBtn;
					View mRowContainer;
					boolean mDeleted = false;
					Bitmap mPreviewBitmap;
				}
				final Vector<ComponentInfo> components = new Vector<ComponentInfo>();
				
				// Side length in pixels of each square tile.
				int componentSize = HNKActivity.getCurrentActivity().getResources().getDimensionPixelOffset(R.dimen.widget_saved_style_component_size);
				for(int i=0;i<rows;i++)
				{
					LinearLayout row = new LinearLayout (HNKActivity.getCurrentActivity());
					row.setOrientation(LinearLayout.HORIZONTAL);
					for(int j=0;j<3;j++)
					{
						final View component = li.inflate(R.layout.layout_ui_widget_style_component, null);
						final ImageView styleImgView = (ImageView) component.findViewById(R.id.img_style_preview);
						final View deleteBtn = component.findViewById(R.id.img_delete_style);
						deleteBtn.setVisibility(View.GONE);
						// Flattened position in the file list; for example, row 1, column 2 maps
						// to file 5. Once the list runs out, the break ends the current row early.
						int fileIndex = (i * 3) + j;
						if(fileIndex<files.size())
						{
							try {
								final File f = files.get(fileIndex);
								// Opens the style container with the project sign key and pulls
								// its preview entry. Files without a preview, or that fail to
								// decode, get no tile and are not tracked in components.
								FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
								FileChunkManager.TMFile previewFile = fcm.decodeTMF(f.getPath()).getFileByName("preview.dat");
								final ComponentInfo info = new ComponentInfo();
								if(previewFile!=null)
								{
									byte[] bytes = previewFile.getByte();
									Bitmap bm = HNKBitmapManager.decodeByteArray(bytes,0,bytes.length);
									styleImgView.setImageBitmap(bm);
									LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(componentSize, componentSize);
									row.addView(component, llp);
									info.mStyleFile = f;
									info.mStylePreview = styleImgView;
									info.mDeleteBtn = deleteBtn;
									info.mRowContainer = row;
									info.mPreviewBitmap = bm;
									components.add(info);
									
									// A tap applies the style, relays the widget with true and
									// closes the picker.
									component.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											widget.loadFromWidgetStyle(f);
											widget.layoutWidgetProperties(true);
											dialog.cancel();
										}
									});
									
									// Toggles delete mode for every tile. Visible delete buttons
									// are hidden and the preview again loads its style on tap.
									// Hidden ones on tiles not yet deleted are shown, and the
									// preview's click handler is cleared.
									component.setOnLongClickListener(new View.OnLongClickListener() {
										
										@Override
										public boolean onLongClick(View v) {
											for(int i=0;i<components.size();i++)
											{
												if(components.get(i).mDeleteBtn.getVisibility()==View.VISIBLE)
												{
													final ComponentInfo info = components.get(i);
													info.mDeleteBtn.setVisibility(View.GONE);
													info.mStylePreview.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															widget.loadFromWidgetStyle(info.mStyleFile);
															widget.layoutWidgetProperties(true);
															dialog.cancel();
														}
													});
												}else if(!components.get(i).mDeleted){
													components.get(i).mDeleteBtn.setVisibility(View.VISIBLE);
													components.get(i).mStylePreview.setOnClickListener(null);
												}
											}
											return true;
										}
									});
									
									// Deletes the file at once and leaves the tile in place,
									// dimmed and disabled. mDeleted keeps later long presses from
									// showing its button again, and the tile disappears only when
									// the picker is reopened and the directory is listed again.
									deleteBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											f.delete();
											component.setAlpha(0.3f);
											deleteBtn.setVisibility(View.GONE);
											component.setEnabled(false);
											info.mDeleted = true;
										}
									});
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
						else break;
					}
					rowContainer.addView(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				
				
				
				// Scroll view whose position drives the lazy loading and recycling of preview
				// bitmaps below.
				final HNKScrollView scv = new HNKScrollView(HNKActivity.getCurrentActivity());
				scv.addView(rowContainer , ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				
				scv.setOnScrollChangedListener(new HNKScrollView.OnScrollChangedCallback() {
					// Pixel slack above and below the viewport within which a row still counts as
					// visible, so previews load slightly before they scroll in.
					final static int MARGIN = 100;
					int mLastUpdatedY = 0;
					@Override
					public void onScrollChanged(int x, int y, int oldx, int oldy) {
						// Re-evaluates only after the scroll moves more than 10 px from the last
						// pass, which limits decode and recycle work during small scrolls.
						if(Math.abs(mLastUpdatedY - y)>10)
						{
							for(int i=0;i<components.size();i++)
							{
								ComponentInfo component = components.get(i);
								// A row is kept when its bottom plus the margin reaches the scroll
								// offset and its top is no lower than offset plus viewport height
								// plus the margin. Example: viewport 800, y = 1000 keeps rows with
								// bottom at least 900 and top at most 1900.
								if( (component.mRowContainer.getTop()+component.mRowContainer.getHeight()+MARGIN>=y) && (component.mRowContainer.getTop() <= (scv.getHeight() +y+ MARGIN)))
								{
									//visible
									if(component.mPreviewBitmap==null)
									{
										// Decodes the preview again from the file when a row
										// returns to range; the exists check skips styles deleted
										// while the picker was open.
										if(component.mStyleFile!=null && component.mStyleFile.exists())
										{
											try {
												FileChunkManager fcm = new FileChunkManager(LKAppManager.APP_PROJECT_SIGN_KEY);
												FileChunkManager.TMFile imgFile = fcm.decodeTMF(component.mStyleFile.getPath()).getFileByName("preview.dat");
												byte[] bytes = imgFile.getByte();
												component.mPreviewBitmap = HNKBitmapManager.decodeByteArray(bytes,0,bytes.length);
												component.mStylePreview.setImageBitmap(component.mPreviewBitmap);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									
								}else{
									//invisible, recycle bitmap
									component.mStylePreview.setImageBitmap(null);
									// The image view is detached before the bitmap is recycled so
									// it never draws a recycled bitmap; nulling the field lets the
									// visible branch reload it later.
									HNKBitmapManager.recycle(component.mPreviewBitmap);
									component.mPreviewBitmap=null;
								}
							}
							mLastUpdatedY = y;
						}
					}
				});
				// Releases the previews still loaded when the dialog goes away; the isRecycled
				// check avoids recycling a bitmap twice.
				dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						for(int i=0;i<components.size();i++)
						{
							ComponentInfo component = components.get(i);
							if(component.mPreviewBitmap!=null && !component.mPreviewBitmap.isRecycled())
							{					
								component.mStylePreview.setImageBitmap(null);
								HNKBitmapManager.recycle(component.mPreviewBitmap);
							}
						}
					}
				});
				// The handler does no work of its own; bitmap cleanup is left to the dismiss
				// listener above.
				dialog.setNegativeButton(R.string.hnk_cancel,new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
					}
				});
				dialog.setTitle(R.string.lk_widget_config_saved_select_widget_style_title);
				dialog.setView(scv);
				// Touches outside the dialog don't close it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
			}
		}
	}
	
	@Override
	public View getConfigView(final LKScreenEditorActivity activity, final LKWidget parentWidget) {
		if(activity!=null && parentWidget!=null)
		{
			final LinearLayout bgContainer = new LinearLayout(activity);
			bgContainer.setOrientation(LinearLayout.VERTICAL);
			// Alias so the anonymous listeners below can reach this property set, since this
			// inside them refers to the listener.
			final LKWidgetPropSet p = this;
			
			
			{
				// Default Background
				{
					// Background Color
					{
						// Used only to seed the preview swatch; the picker reads the current
						// property when opened, so it reflects colors chosen since the panel was
						// built.
						final int initBgColor = getProperty("bgcolor", 0).getIntegerValue();
						final LKViewPropSet.ConfigComponent colorComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_background_color_title, null);
						colorComponent.mColorPreviewContainer.setVisibility(View.VISIBLE);
						colorComponent.mColorPreview.setBackgroundColor(initBgColor);
						colorComponent.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity, p.getProperty("bgcolor", 0).getIntegerValue(), new HNKColorPickerDialog.OnColorConfirmedCallback() {
									@Override
									public void onSelected(int color) {
										colorComponent.mColorPreview.setBackgroundColor(color);
										p.setProperty("bgcolor", Integer.valueOf(color));
										parentWidget.layoutWidgetProperties(false);
									}
								});
								cpd.show();
							}
						});
						colorComponent.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
						bgContainer.addView(colorComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}

					
					// Background Shape
					{
						// Stored keys and their label resources are parallel arrays. checkedId is
						// used directly as an index into both, so the arrays must keep the same
						// length and order.
						final String[] shapeTypes = {
								"rect",
								"roundrect",
								"circle",
						};
						final int[] shapeTypesRes = {
								R.string.lk_widget_config_default_background_shape_rect,
								R.string.lk_widget_config_default_background_shape_roundrect,
								R.string.lk_widget_config_default_background_shape_circle,
						};
						// Label shown when the stored shape matches none of the keys.
						int shapeTypeRes = R.string.lk_widget_config_default_background_shape_rect;
						String initBgShape = getProperty("bgshape", "rect").getStringValue();
						
						for(int i=0;i<shapeTypes.length;i++)
						{
							if(shapeTypes[i].equals(initBgShape))
							{
								shapeTypeRes = shapeTypesRes[i];
								break;
							}
						}
						final LKViewPropSet.ConfigComponent shapeComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_background_shape_title, shapeTypeRes);
						shapeComponent.setRadioGroupOnConfigBox(shapeTypesRes, shapeTypes, initBgShape, new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								shapeComponent.mSubtitleView.setText(shapeTypesRes[checkedId]);
								p.setProperty("bgshape", shapeTypes[checkedId]);
								parentWidget.layoutWidgetProperties(false);
							}
						});
						shapeComponent.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
						bgContainer.addView(shapeComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					
					// Border Color
					{
						// Same pattern as the background color, applied to the border color
						// property.
						final int initBorderColor = getProperty("bgborder_color", 0).getIntegerValue();
						final LKViewPropSet.ConfigComponent borderColorComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_background_border_color_title, null);
						borderColorComponent.mColorPreviewContainer.setVisibility(View.VISIBLE);
						borderColorComponent.mColorPreview.setBackgroundColor(initBorderColor);
						borderColorComponent.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKColorPickerDialog cpd = new HNKColorPickerDialog(activity, p.getProperty("bgborder_color", 0).getIntegerValue(), new HNKColorPickerDialog.OnColorConfirmedCallback() {
									@Override
									public void onSelected(int color) {
										borderColorComponent.mColorPreview.setBackgroundColor(color);
										p.setProperty("bgborder_color", Integer.valueOf(color));
										parentWidget.layoutWidgetProperties(false);
									}
								});
								cpd.show();
							}
						});
						borderColorComponent.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
						bgContainer.addView(borderColorComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					
					// Border Shape
					{
						final String[] BorderShapeTypes = {
								"line",
								"dash",
								"dot",
						};
						final int[] BorderShapeTypesRes = {
								R.string.lk_widget_config_default_background_border_shape_line,
								R.string.lk_widget_config_default_background_border_shape_dash,
								R.string.lk_widget_config_default_background_border_shape_dot,
						};
						// Label used when the stored border shape matches no key.
						int shapeTypeRes = R.string.lk_widget_config_default_background_border_shape_line;
						String initBgShape = getProperty("bgborder_shape", "line").getStringValue();
						
						for(int i=0;i<BorderShapeTypes.length;i++)
						{
							if(BorderShapeTypes[i].equals(initBgShape))
							{
								shapeTypeRes = BorderShapeTypesRes[i];
								break;
							}
						}
						final LKViewPropSet.ConfigComponent borderShapeComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_background_border_shape_title, shapeTypeRes);
						borderShapeComponent.setRadioGroupOnConfigBox(BorderShapeTypesRes, BorderShapeTypes, initBgShape, new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								borderShapeComponent.mSubtitleView.setText(BorderShapeTypesRes[checkedId]);
								p.setProperty("bgborder_shape", BorderShapeTypes[checkedId]);
								parentWidget.layoutWidgetProperties(false);
							}
						});
						borderShapeComponent.setDecoBarColor(activity.getResources().getColor(R.color.hnk_component_deco_bg_light));
						bgContainer.addView(borderShapeComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					
				}
			}
			LinearLayout container = new LinearLayout(activity);
			container.setOrientation(LinearLayout.VERTICAL);
			
			// 0. select widget style
			{

				LKViewPropSet.ConfigComponent savedStyleComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_saved_widget_style, R.string.lk_widget_config_saved_widget_style_sub);
				savedStyleComponent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSavedWidgetStyles(parentWidget);
					}
				});
				container.addView(savedStyleComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			}
			
			// 1. Background Config
			{
				LKViewPropSet.ConfigComponent bgComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_background_title, R.string.lk_widget_config_default_background_subtitle);
				bgComponent.setComponentControllerView(bgContainer);
				container.addView(bgComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			// 2. Alpha
			{
				// Alpha is stored as a 0 to 1 float and shown on a 0 to 100 bar. For example, 0.75
				// becomes progress 75 and the subtitle "75%", and dragging to 40 stores 0.4f.
				float initAlpha = getProperty("alpha", 1.0f).getFloatValue();
				final SeekBar alphaSeekBar = new SeekBar(activity);
				final LKViewPropSet.ConfigComponent alphaComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_alpha_title, ((int)(initAlpha*100))+ "%");
				alphaComponent.setComponentControllerView(alphaSeekBar);
				alphaSeekBar.setMax(100);
				alphaSeekBar.setProgress((int) (initAlpha*100));
				alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Ignores programmatic changes such as the initial setProgress, so only
						// real drags write the property and relayout.
						if(fromUser)
						{
							alphaComponent.mSubtitleView.setText(progress+"%");						
							p.setProperty("alpha", Float.valueOf(progress/100.0f));
							parentWidget.layoutWidgetProperties(false);
						}
					}
					
				});
				container.addView(alphaComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			
			// 3. Padding
			{
				// Padding is edited on a 0 to 40 bar and stored as the raw progress value.
				// applyProperty then passes it to setPadding when the property is dirty.
				int initPadding = getProperty(PROPERTY_PADDING, 0).getIntegerValue();
				final SeekBar paddingSeekBar = new SeekBar(activity);
				final LKViewPropSet.ConfigComponent paddingComponent = new LKViewPropSet.ConfigComponent(activity, R.string.lk_widget_config_default_padding_title, ""+initPadding);
				paddingComponent.setComponentControllerView(paddingSeekBar);
				paddingSeekBar.setMax(40);
				paddingSeekBar.setProgress(initPadding);
				paddingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser)
						{
							paddingComponent.mSubtitleView.setText(""+progress);
							p.setProperty(PROPERTY_PADDING, Integer.valueOf(progress));
							parentWidget.layoutWidgetProperties(false);
						}
					}
					
				});
				container.addView(paddingComponent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			
			// Only the top-level list is returned; the background controls are reachable only
			// through the background entry's controller view.
			return container;
		}
		return null;
	}
}
