/*
 * A small popup menu of edit actions for the handwriting canvas, placed at a given screen
 * position. Each entry opens a further dialog or tool and then usually cancels this menu. The
 * colour picker, flip, colour-adjust and effect actions all work on whichever target SystemManager
 * currently marks active, preferring mActiveTransformer over mActiveLayer. Flip and shadow both
 * use the layer manager's temporal drawing layer as a scratch bitmap. The font entry downloads a
 * zip, unpacks it and registers the first TrueType file it finds in preferences.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.Spuit;
import com.hl.sketchtalk.functions.BitmapEffects;
import com.hl.sketchtalk.managers.IOManager;
import com.hl.sketchtalk.managers.PenManager;
import com.hl.sketchtalk.managers.SystemManager;

import java.io.File;
import java.util.Locale;

/**
 * Builds its whole UI and all click handlers in the constructor, so a new instance is created for
 * each time the menu is opened.
 */
public class MenuEditDialog extends Dialog {

	HandwritingActivity mActivity;
	/**
	 * Holds this dialog so the anonymous listeners below can cancel it, since inside them `this`
	 * refers to the listener.
	 */
	MenuEditDialog self;
	/**
	 * xpos and ypos are applied as window offsets measured from the top-left corner, because the
	 * gravity is set to TOP|LEFT below.
	 */
	public MenuEditDialog(HandwritingActivity context,int xpos,int ypos) {
		super(context);
		mActivity = context;
		self=this;
		// Must run before setContentView, as Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		setCanceledOnTouchOutside(true);
		p.gravity = Gravity.TOP|Gravity.LEFT;
		p.x = xpos;
		p.y = ypos;
		// Translucent black background with alpha 150 of 255, so the canvas stays partly visible
		// behind the menu.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(150, 0, 0, 0)));
		setContentView(R.layout.menu_edit);
		final TextView tColorPicker = (TextView) findViewById(R.id.edit_menu_color_picker);      
		final TextView tColorControl = (TextView) findViewById(R.id.edit_menu_color_control);
		final TextView tEffects = (TextView) findViewById(R.id.edit_menu_effects);
		final TextView tFlipImage = (TextView) findViewById(R.id.edit_menu_flip_image);
		final TextView tDownloadFonts = (TextView) findViewById(R.id.edit_download_fonts);
		
		tColorPicker.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Any auth code other than 1 only shows a toast and leaves this menu open. The
				// eyedropper tool opens only when the code equals 1.
				if(mActivity.getSystemManager().getAuthCode()!=1){
					mActivity.getSystemManager().showToastLong(R.string.avail_in_full);
				}else{
					Spuit s = new Spuit(mActivity, mActivity.getCanvasHolder());
					s.show();
					self.cancel();
				}
				
			}
		});
		tFlipImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FlipImageDialog fid = new FlipImageDialog(mActivity);
				fid.setCallback(new FlipImageDialog.FlipEffectCallback(){
					@Override
					public void processLayer(final int function,final int value){
						try{
							// Both flip branches follow the same sequence. The target is drawn
							// mirrored into the cleared scratch bitmap. The target is then erased
							// and the scratch is copied back, and the scratch is cleared again.
							// The scratch is needed because a bitmap is not drawn onto its own
							// canvas here.
							if (function == FLIP_HORIZONTAL) { // Flip horizontal
								// The scratch bitmap must be at least as large as the target,
								// since the copy back below reads a target-sized rectangle from
								// it.
								BitmapWrapper temp = HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper();
								Canvas tempCanvas = new Canvas(temp.getBitmap());
								temp.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);	
								if (SystemManager.mActiveTransformer != null) {
									BitmapWrapper bm = SystemManager.mActiveTransformer.getBitmapWrapper();
									Matrix m = new Matrix();
									// Scale -1 on x about the horizontal centre mirrors left and
									// right. The pivot uses integer division, so a 200-pixel-wide
									// bitmap pivots at 100 and the point x=10 lands at 190.
									m.setScale(-1.0f, 1.0f, bm.getWidth() / 2, bm.getHeight() / 2);
									tempCanvas.drawBitmap(bm.getBitmap(), m, null);
				
									bm.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
									Canvas c = new Canvas(bm.getBitmap());
									c.drawBitmap(temp.getBitmap(), new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, bm.getWidth(), bm.getHeight()), null);
									temp.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
									// postInvalidate asks both the image view and the
									// transformer's view to redraw.
									SystemManager.mActiveTransformer.getImageView().postInvalidate();
									SystemManager.mActiveTransformer.getView().postInvalidate();
				
								} else if (SystemManager.mActiveLayer != null) {
									BitmapWrapper bm = SystemManager.mActiveLayer.getBitmapWrapper();
									Matrix m = new Matrix();
									m.setScale(-1.0f, 1.0f, bm.getWidth() / 2, bm.getHeight() / 2);
									tempCanvas.drawBitmap(bm.getBitmap(), m, null);
									
									bm.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
				
									Canvas c = new Canvas(bm.getBitmap());
									c.drawBitmap(	temp.getBitmap(),
											new Rect(0,0,bm.getWidth(),bm.getHeight()),
											new Rect(0,0,bm.getWidth(),bm.getHeight()),
											null);
									temp.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
									SystemManager.mActiveLayer.getImageView().postInvalidate();
									// Records an undo entry covering the whole canvas, using the
									// canvas manager's width and height.
									mActivity.getCanvasManager().getUndoManager().pushUndoStack(0,0,mActivity.getCanvasManager().mCanvasWidth, mActivity.getCanvasManager().mCanvasHeight);
								}
							} else if (function == FLIP_VERTICAL) { // Flip vertical
								BitmapWrapper temp = HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper();
								Canvas tempCanvas = new Canvas(temp.getBitmap());
								temp.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
				
								if (SystemManager.mActiveTransformer != null) {
				
									BitmapWrapper bm = SystemManager.mActiveTransformer.getBitmapWrapper();
									Matrix m = new Matrix();
									// Scale -1 on y about the vertical centre mirrors top and
									// bottom. With a height of 130 the pivot is 65, so y=5 maps to
									// 125.
									m.setScale(1.0f, -1.0f, bm.getWidth() / 2, bm.getHeight() / 2);
									tempCanvas.drawBitmap(bm.getBitmap(), m, null);
									bm.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
				
									Canvas c = new Canvas(bm.getBitmap());
									c.drawBitmap(	temp.getBitmap(),
											new Rect(0, 0, bm.getWidth(), bm.getHeight()),
											new Rect(0,	0, bm.getWidth(), bm.getHeight()), null);
									temp.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);									
									SystemManager.mActiveTransformer.getImageView().postInvalidate();
									SystemManager.mActiveTransformer.getView().postInvalidate();
								} else if (SystemManager.mActiveLayer != null) {
				
									BitmapWrapper bm = SystemManager.mActiveLayer.getBitmapWrapper();
									Matrix m = new Matrix();
									m.setScale(1.0f, -1.0f, bm.getWidth() / 2, bm.getHeight() / 2);
									tempCanvas.drawBitmap(bm.getBitmap(), m, null);
									bm.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
				
									Canvas c = new Canvas(bm.getBitmap());
									c.drawBitmap(	temp.getBitmap(),
											new Rect(0,0,bm.getWidth(),bm.getHeight()),
											new Rect(0,0,bm.getWidth(),bm.getHeight()),
											null);
									// Here the undo entry is sized from the layer's own bitmap and
									// is pushed before the scratch is cleared.
									mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
									temp.getBitmap().eraseColor(android.graphics.Color.TRANSPARENT);
									SystemManager.mActiveLayer.getImageView().postInvalidate();
								}
							}
						} catch (Exception e) {
							HandwritingActivity.LOG("exception : " + e.toString());
							}
					}
				});
				
				fid.show();
				// The menu closes as soon as the flip dialog is shown. The callback above runs
				// later, when the user picks a direction.
				self.cancel();
				
			}
		});
		tColorControl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// If neither a transformer nor a layer is active, no dialog opens and the menu
				// just closes.
				if(SystemManager.mActiveTransformer!=null){
					final BitmapWrapper src = SystemManager.mActiveTransformer.getBitmapWrapper();
					if (src == null){
						return;
					}				
				
					// A 78×130 copy of the target is made only to serve as the preview inside the
					// colour dialog.
					BitmapWrapper previewImg = new BitmapWrapper(src.getBitmap(), 78, 130, true);
					ColorConverterDialog d = new ColorConverterDialog(mActivity,previewImg);
					previewImg.recycle();
					d.setCallback(new ColorConverterDialog.ColorConverterCallback(){
						@Override
						public void processConvert(float contrast,float brightness,float saturation,float hue){
							mActivity.getSystemManager().showProgressDialog("Applying..");
							Thread t = new Thread(new Runnable(){
								@Override
								public void run(){
									// Passing src as both source and destination changes the
									// target's pixels in place. The callback's argument order
									// (contrast, brightness, saturation, hue) is reversed for
									// changeHSVC.
									BitmapEffects.changeHSVC(src, src, hue, saturation, brightness, contrast);
									// The effect runs on a worker thread, so the redraw is
									// requested with postInvalidate rather than invalidate.
									SystemManager.mActiveTransformer.getImageView().postInvalidate();
									mActivity.getSystemManager().hideProgressDialog();
								}
							});
							// The progress dialog shown just before stays up until the worker
							// thread finishes.
							t.start();
						}
					});
					d.show();
					
				}
				else if(SystemManager.mActiveLayer!=null){
					final BitmapWrapper src = SystemManager.mActiveLayer.getBitmapWrapper();
					if (src == null){
						return;
					}				
				
					BitmapWrapper previewImg = new BitmapWrapper(src.getBitmap(), 78, 130, true);
					ColorConverterDialog d = new ColorConverterDialog(mActivity,previewImg);
					previewImg.recycle();
					d.setCallback(new ColorConverterDialog.ColorConverterCallback(){
						@Override
						public void processConvert(float contrast,float brightness,float saturation,float hue){
							mActivity.getSystemManager().showProgressDialog("Applying..");
							Thread t = new Thread(new Runnable(){
								@Override
								public void run(){
									BitmapEffects.changeHSVC(src, src, hue, saturation, brightness, contrast);
									try {
										// On the layer path, an undo entry for the full layer is
										// pushed after the colour change. A failure here is
										// printed and the redraw still happens.
										mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
									} catch (Exception e) {
										e.printStackTrace();
										
									}
									SystemManager.mActiveLayer.getImageView().postInvalidate();
									mActivity.getSystemManager().hideProgressDialog();
								}
							});
							t.start();
						}
					});
					d.show();
				}
				// Skipped when the active target's bitmap wrapper is null, because the early
				// return leaves the menu open.
				self.cancel();
				
			}
			
		});
		tEffects.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// In this handler the menu closes only inside a branch. With no active transformer
				// or layer it stays open.
				if(SystemManager.mActiveTransformer!=null){
					final LayerEffectDialog d = new LayerEffectDialog(mActivity);
					// The colour-conversion entry of the effects dialog is hidden here, as colour
					// changes have their own menu item above.
					d.layerEffectColorConversion.setVisibility(View.GONE);
					d.setCallback(new LayerEffectDialog.LayerEffectCallback(){
						@Override
						public void processLayer(final int function,final int value){
							// 5: drop shadow
							if(function==EFFECT_SHADOW){
								// The shadow dialog receives the target bitmap and the scratch
								// layer's bitmap. It is expected to render into the scratch, which
								// onFinished then merges.
								ShadowSettingDialog sd = new ShadowSettingDialog(mActivity,
										SystemManager.mActiveTransformer.getBitmapWrapper(),
										HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper());
								sd.setCallback(new ShadowSettingDialog.setOnFinishCallback(){
									
									@Override
									public void onFinished() {
										Rect rect = new Rect();
										rect.left = 0;
										rect.top = 0;
										rect.right = SystemManager.mActiveTransformer.getBitmapWrapper().getWidth();
										rect.bottom = SystemManager.mActiveTransformer.getBitmapWrapper().getHeight();
										 
										// Composites the scratch bitmap onto the target with
										// identical source and destination rectangles. The result
										// is a 1:1 overlay of the target's full size.
										SystemManager.mActiveTransformer.getCanvas().drawBitmap(
												HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getBitmap(),
												rect,
												rect,
												null);
										// Clearing the scratch afterwards keeps the temporal layer
										// empty for the next tool that uses it.
										HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);
										SystemManager.mActiveTransformer.getImageView().postInvalidate();
										HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getImageView().postInvalidate();
									}
								});
								sd.show();
							}else{
								// Every effect other than shadow runs on a background thread. The
								// target is edited in place, and the progress dialog is hidden
								// when the effect ends.
								mActivity.getSystemManager().showProgressDialog("Applying..");
								Thread t = new Thread(new Runnable(){
									@Override
									public void run(){
										// 0: blur, 1: sharpen, 4: mosaic, 2: desaturate, 6: invert
										if (function == EFFECT_BLUR) {
											// The transformer path records no undo entry for these
											// effects. Only the layer path below pushes one after
											// each effect.
											BitmapEffects.fastBlur(SystemManager.mActiveTransformer.getBitmapWrapper(), false, 0, 0,SystemManager.mActiveTransformer.getBitmapWrapper().getWidth(), SystemManager.mActiveTransformer.getBitmapWrapper().getHeight(), 10);
										} else if (function == EFFECT_SHARPEN) {
											BitmapEffects.fastSharpen(SystemManager.mActiveTransformer.getBitmapWrapper(), false, 0, 0,SystemManager.mActiveTransformer.getBitmapWrapper().getWidth(), SystemManager.mActiveTransformer.getBitmapWrapper().getHeight());
										} else if (function == EFFECT_MOSAIC) {
											BitmapEffects.fastMosaic(SystemManager.mActiveTransformer.getBitmapWrapper(), false, 0, 0,SystemManager.mActiveTransformer.getBitmapWrapper().getWidth(), SystemManager.mActiveTransformer.getBitmapWrapper().getHeight());
										} else if (function == EFFECT_DESATURATE) {
											BitmapEffects.desaturate(SystemManager.mActiveTransformer.getBitmapWrapper());
										} else if (function == EFFECT_INVERT) {
											BitmapEffects.invert(SystemManager.mActiveTransformer.getBitmapWrapper());
										}
										mActivity.getSystemManager().hideProgressDialog();
										SystemManager.mActiveTransformer.getImageView().postInvalidate();
									}
								});
								t.start();
							}
						};
					});
					d.show();
					
					self.cancel();
				}else if(SystemManager.mActiveLayer!=null){
					final LayerEffectDialog d = new LayerEffectDialog(mActivity);
					d.layerEffectColorConversion.setVisibility(View.GONE);
					d.setCallback(new LayerEffectDialog.LayerEffectCallback(){
						@Override
						public void processLayer(final int function,final int value){
							// 5: drop shadow
							if(function==EFFECT_SHADOW){
								ShadowSettingDialog sd = new ShadowSettingDialog(mActivity,
										SystemManager.mActiveLayer.getBitmapWrapper(),
										HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper());
								sd.setCallback(new ShadowSettingDialog.setOnFinishCallback(){
									
									@Override
									public void onFinished() {
										Rect rect = new Rect();
										rect.left = 0;
										rect.top = 0;
										rect.right = SystemManager.mActiveLayer.getBitmapWrapper().getWidth();
										rect.bottom = SystemManager.mActiveLayer.getBitmapWrapper().getHeight();
										 
										SystemManager.mActiveLayer.getCanvas().drawBitmap(
												HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getBitmap(),
												rect,
												rect,
												null);
										HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);
										SystemManager.mActiveLayer.getImageView().postInvalidate();
										HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getImageView().postInvalidate();
									}
								});
								sd.show();
							}else{
								// Mirrors the transformer path above, but each effect is followed
								// by a full-layer undo push. A failed push is printed and does not
								// stop the redraw.
								mActivity.getSystemManager().showProgressDialog("Applying..");
								Thread t = new Thread(new Runnable(){
									@Override
									public void run(){
										// 0: blur, 1: sharpen, 4: mosaic, 2: desaturate, 6: invert
										if (function == EFFECT_BLUR) {
											BitmapEffects.fastBlur(SystemManager.mActiveLayer.getBitmapWrapper(), false, 0, 0,SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight(), 10);
											try {
												mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											} catch (Exception e) {
												e.printStackTrace();
												
											}
										} else if (function == EFFECT_SHARPEN) {
											BitmapEffects.fastSharpen(SystemManager.mActiveLayer.getBitmapWrapper(), false, 0, 0,SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											try {
												mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											} catch (Exception e) {
												e.printStackTrace();
												
											}
										} else if (function == EFFECT_MOSAIC) {
											BitmapEffects.fastMosaic(SystemManager.mActiveLayer.getBitmapWrapper(), false, 0, 0,SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											try {
												mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											} catch (Exception e) {
												e.printStackTrace();
												
											}
										} else if (function == EFFECT_DESATURATE) {
											BitmapEffects.desaturate(SystemManager.mActiveLayer.getBitmapWrapper());
											try {
												mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											} catch (Exception e) {
												e.printStackTrace();
												
											}
										} else if (function == EFFECT_INVERT) {
											BitmapEffects.invert(SystemManager.mActiveLayer.getBitmapWrapper());
											try {
												mActivity.getCanvasManager().getUndoManager().pushUndoStack(0, 0, SystemManager.mActiveLayer.getBitmapWrapper().getWidth(), SystemManager.mActiveLayer.getBitmapWrapper().getHeight());
											} catch (Exception e) {
												e.printStackTrace();
												
											}
										}
										SystemManager.mActiveLayer.getImageView().postInvalidate();
										mActivity.getSystemManager().hideProgressDialog();
									}
								});
								t.start();
							}
						};
					});
					d.show();
					
					self.cancel();
				}
			}
		});
		tDownloadFonts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String fontDownloadURL;
				// The device's country code, not its language, picks between the two font pages.
				Locale systemLocale = mActivity.getResources().getConfiguration().locale;
				String strCountry = systemLocale.getCountry();
				if(strCountry.equals("KR")){
					fontDownloadURL = "http://www.cutefont.co.kr/bbs/tmob.php?board=korean&&fix_navi=3,1";
				}else{
					fontDownloadURL = "http://www.cutefont.co.kr/bbs/tmob.php?board=english&fix_navi=4,1,0";
				}
				
				// The third argument restricts the download dialog to files ending in .zip.
				final DownloaderDialog fdd = new DownloaderDialog(HandwritingActivity.getActivity(), fontDownloadURL,".zip");
				fdd.setOnFileDownloadedListener(new DownloaderDialog.OnFileDownloaded() {
					@Override
					public void onFileDownloaded(String path) {
						// Appending the current time in milliseconds gives each download its own
						// folder under the saved path's fonts directory. This keeps an archive
						// from overwriting a font that is already stored.
						String unzipPath = HandwritingActivity.getActivity()
								.getSystemManager().getPreference()
								.getString("savepath", "")
								+ "fonts/"
								+ System.currentTimeMillis();
						IOManager.unzip4J(path, unzipPath, null);
						File f = new File(unzipPath);
						String fontPath = null;

						// Only the top level of the unzip folder is searched, and the first name
						// containing ".ttf" in any letter case wins. If the folder does not exist,
						// listFiles returns null and the loop never runs.
						for (int i = 0; f.listFiles() != null && i < f.listFiles().length; i++) {
							if (f.listFiles()[i].getName().toLowerCase()
									.contains(".ttf")) {
								fontPath = f.listFiles()[i].getPath();
								break;
							}
						}

						// When no .ttf file is found, nothing is stored and no toast is shown.
						if (fontPath != null) {
							// Custom fonts are stored as indexed keys plus a count. With a count
							// of 2, the path goes under CUSTOM_FONTS_2 and the count becomes 3.
							int numCustoms = HandwritingActivity.getActivity().getSystemManager().getPreference().getInt("NUM_CUSTOM_FONTS", 0);

							HandwritingActivity.getActivity()
									.getSystemManager()
									.getPreferenceEditor()
									.putString("CUSTOM_FONTS_" + numCustoms,fontPath);
							HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor().putInt("NUM_CUSTOM_FONTS",numCustoms + 1);
							HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor().commit(); // 적용
							mActivity.getSystemManager().showToastLong(R.string.download_completed);
						}
					}
				});

				fdd.show();
			}
		});
	}
}
