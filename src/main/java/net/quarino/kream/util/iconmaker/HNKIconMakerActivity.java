/*
 * Lets the user compose an icon from a chosen shape, colour, scale, background shape, shadow and
 * background scale, then save it as a PNG. onCreate reads the size, output folder and ad flag from
 * the intent. It prepares folders on external storage and copies the bundled icon data to a file
 * that HNKIconMakerListView reads. Each control edits the shared HNKIconMakerView and updates a
 * small preview view next to it. OK writes the view's bitmap to the output folder and returns its
 * path as the activity result. onDestroy deletes the copied data file and releases the view and
 * any banner.
 */
package net.quarino.kream.util.iconmaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdBannerViewIgaw;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.colorpicker.HNKColorPickerDialog;
import net.quarino.kream.util.dialog.HNKDialog;

public class HNKIconMakerActivity extends Activity {

	/**
	 * Half of this, 256, is the default icon size when the caller passes none.
	 */
	public static final int MAX_ICON_SIZE = 512;
	/**
	 * The INPUT_ constants are intent extra keys read in onCreate; OUTPUT_IMG_OUT_FILE_PATH is the
	 * key of the returned file path.
	 */
	public static final String INPUT_ICON_SIZE = "INPUT_ICON_SIZE";
	public static final String INPUT_IMG_OUT_FOLDER_PATH = "INPUT_IMG_OUT_FOLDER_PATH";
	public static final String INPUT_AD_TYPE = "INPUT_AD_TYPE";
	public static final String INPUT_AD_ID = "INPUT_AD_ID";
	public static final String INPUT_AD_ENABLE = "INPUT_AD_ENABLE";
	
	public static final String OUTPUT_IMG_OUT_FILE_PATH = "OUTPUT_IMG_OUT_FILE_PATH";
	
	private String ICON_MAKER_APP_PATH;
	private String ICON_MAKER_DATA_PATH;
	/**
	 * Path of the copied icon data file; it is written in onCreate and deleted in onDestroy.
	 */
	private String ICON_MAKER_DATA_TMFILE_PATH;
	
	private HNKDialog mIconListDialog;
	private HNKIconMakerListView mIconListView;
	
	private HNKIconMakerView mIconView;
	
	private int mIconSize = (int) (MAX_ICON_SIZE*0.5f);
	private String mOutputFolderPath = null;
	
	private HNKAdBannerView mBannerAd = null;
	private HNKAdBannerViewIgaw mBannerAdIgaw = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ui_iconmaker_main);
   
        mIconSize = getIntent().getIntExtra(INPUT_ICON_SIZE, (int) (MAX_ICON_SIZE*0.5f));
        // May be null; the check below falls back to a Temp folder under the app folder.
        mOutputFolderPath = getIntent().getStringExtra(INPUT_IMG_OUT_FOLDER_PATH);
        
        //////////////////////////////////////////////////////////////
        /* AD create routine */
        boolean adShow = getIntent().getBooleanExtra(INPUT_AD_ENABLE, false);
        
        // Ads are only created when the caller explicitly passes true; the extra defaults to
        // false.
        if(adShow == true){
        	LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        	// A static flag in HNKAdManager decides which banner type is built, so at most one of
        	// the two banner fields is non-null.
        	if (HNKAdManager.USE_IGAWORKS_BANNER) {
        		mBannerAdIgaw = new HNKAdBannerViewIgaw(this, HNKAdManager.ID_IGAWORKS_BANNER);
        		adLayout.addView(mBannerAdIgaw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	} else {
        		mBannerAd = new HNKAdBannerView(HNKIconMakerActivity.this);
                adLayout.addView(mBannerAd, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	}
        }
        //////////////////////////////////////////////////////////////
        
        
        
        
        ICON_MAKER_APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/.mave";
		File f = new File(ICON_MAKER_APP_PATH);
		// The results of mkdirs are ignored; later file writes are what fail if a folder could not
		// be made.
		f.mkdirs();
		
		ICON_MAKER_DATA_PATH = ICON_MAKER_APP_PATH + "/Data";
		File f1 = new File(ICON_MAKER_DATA_PATH);
		f1.mkdirs();
		
		
		
		// A missing extra and a path that does not exist both lead to the same fallback folder.
		if (mOutputFolderPath == null || !new File(mOutputFolderPath).exists()) {
			mOutputFolderPath = ICON_MAKER_APP_PATH + "/Temp";
			File f2 = new File(mOutputFolderPath);
			f2.mkdirs();
		}
		
		ICON_MAKER_DATA_TMFILE_PATH = ICON_MAKER_DATA_PATH + "/icons.tm";
		
		// The raw icon data is copied on every creation. Any exception is swallowed, so the
		// activity still opens even if the copy fails.
		try {
			InputStream is = getResources().openRawResource(R.raw.icons);
			try {
				File targetFile = new File(ICON_MAKER_DATA_TMFILE_PATH);
				HNKUtils.copy(is, targetFile);
			} finally {
				// Closed in finally so the resource stream is released even when the copy throws.
				is.close();
			}
		} catch (Exception e) {

		}
        
		
		
		
		
		
        // The view gets the requested output size, 256 by default.
        mIconView = new HNKIconMakerView(this, mIconSize);
        LinearLayout ll = (LinearLayout) findViewById(R.id.main_view);
        ll.addView(mIconView);
        
        final ImageView iconShapeView = (ImageView) findViewById(R.id.img_icon_shape);
        
        mIconListDialog = new HNKDialog(this);
		mIconListDialog.setTitle(R.string.hnk_iconmaker_icon_shape);
		// Must come after the copy above, since the list view is given the copied file's path.
		mIconListView = new HNKIconMakerListView(this, ICON_MAKER_DATA_TMFILE_PATH);
		// Picking an icon closes the chooser, then applies the drawable to both the editor view
		// and the preview image.
		mIconListView.setOnIconSelectListener(new HNKIconMakerListView.OnIconSelectListener() {
			@Override
			public void onIconSelect(Drawable iconDrawable) {
				mIconListDialog.dismiss();
				mIconView.setIcon(iconDrawable, true);
				iconShapeView.setImageDrawable(iconDrawable);
			}
		});
		mIconListDialog.setView(mIconListView);
		
		
		
		// Passing a null listener gives a cancel button with no extra action.
		mIconListDialog.setNegativeButton(R.string.hnk_cancel, null);
        
        // The initial icon is whatever the list view reports as previously selected, applied the
        // same way as a new selection.
        Drawable d = mIconListView.getPrevSelectedIcon();
        mIconView.setIcon(d, true);
        iconShapeView.setImageDrawable(d);
        
        findViewById(R.id.btn_icon_shape).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mIconListDialog.show();
				
			}
        });
        
        
        final View iconColorView = findViewById(R.id.img_icon_color);
        iconColorView.setBackgroundColor(mIconView.getIconColor());
        findViewById(R.id.btn_icon_color).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The picker starts from the current colour; confirming updates both the editor
				// view and the swatch.
				HNKColorPickerDialog cpd = new HNKColorPickerDialog(HNKIconMakerActivity.this, 
						mIconView.getIconColor(), 
						new HNKColorPickerDialog.OnColorConfirmedCallback(){
							@Override
							public void onSelected(int color) {
								mIconView.setIconColor(color);
								iconColorView.setBackgroundColor(color);
							}
				});
				cpd.show();
			}
        });
        
        SeekBar iconScaleSeekbar = (SeekBar) findViewById(R.id.seekBar_icon_scale);
        // The bar's range of 0 to 100 maps to a scale of 0.0 to 1.0; for example, a scale of 0.75
        // shows as 75.
        iconScaleSeekbar.setMax(100);
        iconScaleSeekbar.setProgress((int)(mIconView.getIconScale()*100));
        // The listener is attached after setProgress, so setting the initial position does not
        // call setIconScale.
        iconScaleSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the final value is applied with true, while dragging applies it with
				// false; a progress of 40 gives 0.4.
				float scale = seekBar.getProgress() * 0.01f;
        		mIconView.setIconScale(scale, true);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float scale = progress * 0.01f;
        		mIconView.setIconScale(scale, false);
			}
		});
        
        
        // Background shapes: 0 none, 1 rect, 2 round rect, 3 circle, 4 hexagon
        final ImageView bgShapeView = (ImageView) findViewById(R.id.img_bg_shape);
        // The preview starts from the view's current background shape, and any unlisted value
        // shows the "none" image.
        switch (mIconView.getBgShape()) {
		case HNKIconMakerView.BG_SHAPE_NONE:
			bgShapeView.setImageResource(R.drawable.im_bg_none);
			break;
		case HNKIconMakerView.BG_SHAPE_RECT:
			bgShapeView.setImageResource(R.drawable.im_bg_rect);
			break;
		case HNKIconMakerView.BG_SHAPE_ROUNDRECT:
			bgShapeView.setImageResource(R.drawable.im_bg_rrect);
			break;
		case HNKIconMakerView.BG_SHAPE_CIRCLE:
			bgShapeView.setImageResource(R.drawable.im_bg_circle);
			break;
		case HNKIconMakerView.BG_SHAPE_HEXAGON:
			bgShapeView.setImageResource(R.drawable.im_bg_hexagon);
			break;
		default:
			bgShapeView.setImageResource(R.drawable.im_bg_none);
			break;
		}
        
        findViewById(R.id.btn_bg_shape).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each click advances NONE, RECT, ROUNDRECT, CIRCLE, HEXAGON and back to NONE; an
				// unlisted value jumps to RECT.
				switch (mIconView.getBgShape()) {
				case HNKIconMakerView.BG_SHAPE_NONE:
					mIconView.setBgShape(HNKIconMakerView.BG_SHAPE_RECT);
					bgShapeView.setImageResource(R.drawable.im_bg_rect);
					break;
				case HNKIconMakerView.BG_SHAPE_RECT:
					mIconView.setBgShape(HNKIconMakerView.BG_SHAPE_ROUNDRECT);
					bgShapeView.setImageResource(R.drawable.im_bg_rrect);
					break;
				case HNKIconMakerView.BG_SHAPE_ROUNDRECT:
					mIconView.setBgShape(HNKIconMakerView.BG_SHAPE_CIRCLE);
					bgShapeView.setImageResource(R.drawable.im_bg_circle);
					break;
				case HNKIconMakerView.BG_SHAPE_CIRCLE:
					mIconView.setBgShape(HNKIconMakerView.BG_SHAPE_HEXAGON);
					bgShapeView.setImageResource(R.drawable.im_bg_hexagon);
					break;
				case HNKIconMakerView.BG_SHAPE_HEXAGON:
					mIconView.setBgShape(HNKIconMakerView.BG_SHAPE_NONE);
					bgShapeView.setImageResource(R.drawable.im_bg_none);
					break;
				default:
					mIconView.setBgShape(HNKIconMakerView.BG_SHAPE_RECT);
					bgShapeView.setImageResource(R.drawable.im_bg_rect);
					break;
				}
			}
        });
        
        
        
        
        
        final View bgColorView = findViewById(R.id.img_bg_color);
        // The background swatch is seeded from the view and kept in step by the picker callback
        // below.
        bgColorView.setBackgroundColor(mIconView.getBgColor());
        findViewById(R.id.btn_bg_color).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				HNKColorPickerDialog cpd = new HNKColorPickerDialog(HNKIconMakerActivity.this, 
						mIconView.getBgColor(), 
						new HNKColorPickerDialog.OnColorConfirmedCallback(){
							@Override
							public void onSelected(int color) {
								mIconView.setBgColor(color);
								bgColorView.setBackgroundColor(color);
							}
				});
				cpd.show();
			}
        });
        
        
        
        // Background shadows: 0 none, 1 flat, 2 drop, 3 top-bottom, 4 left-right, 5 top-left/bottom-right, 6 top-right/bottom-left
        final ImageView bgShadowView = (ImageView) findViewById(R.id.img_bg_shadow);
        // The preview starts from the view's current shadow, and any unlisted value shows the
        // "none" image.
        switch (mIconView.getBgShadow()) {
		case HNKIconMakerView.BG_SHADOW_NONE:
			bgShadowView.setImageResource(R.drawable.im_shadow_none);
			break;
		case HNKIconMakerView.BG_SHADOW_FLAT:
			bgShadowView.setImageResource(R.drawable.im_shadow_flat);
			break;
		case HNKIconMakerView.BG_SHADOW_DROP:
			bgShadowView.setImageResource(R.drawable.im_shadow_drop);
			break;
		case HNKIconMakerView.BG_SHADOW_TOP_TO_BOTTOM:
			bgShadowView.setImageResource(R.drawable.im_shadow_tb);
			break;
		case HNKIconMakerView.BG_SHADOW_LEFT_TO_RIGHT:
			bgShadowView.setImageResource(R.drawable.im_shadow_lr);
			break;
		case HNKIconMakerView.BG_SHADOW_TL_TO_BR:
			bgShadowView.setImageResource(R.drawable.im_shadow_tlbr);
			break;
		case HNKIconMakerView.BG_SHADOW_TR_TO_BL:
			bgShadowView.setImageResource(R.drawable.im_shadow_trbl);
			break;
		default:
			bgShadowView.setImageResource(R.drawable.im_shadow_none);
			break;
		}

        findViewById(R.id.btn_bg_shadow).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each click steps through the seven shadows in the commented order and wraps from
				// TR_TO_BL to NONE; an unlisted value resets to NONE.
				switch (mIconView.getBgShadow()) {
				case HNKIconMakerView.BG_SHADOW_NONE:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_FLAT);
					bgShadowView.setImageResource(R.drawable.im_shadow_flat);
					break;
				case HNKIconMakerView.BG_SHADOW_FLAT:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_DROP);
					bgShadowView.setImageResource(R.drawable.im_shadow_drop);
					break;
				case HNKIconMakerView.BG_SHADOW_DROP:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_TOP_TO_BOTTOM);
					bgShadowView.setImageResource(R.drawable.im_shadow_tb);
					break;
				case HNKIconMakerView.BG_SHADOW_TOP_TO_BOTTOM:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_LEFT_TO_RIGHT);
					bgShadowView.setImageResource(R.drawable.im_shadow_lr);
					break;
				case HNKIconMakerView.BG_SHADOW_LEFT_TO_RIGHT:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_TL_TO_BR);
					bgShadowView.setImageResource(R.drawable.im_shadow_tlbr);
					break;
				case HNKIconMakerView.BG_SHADOW_TL_TO_BR:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_TR_TO_BL);
					bgShadowView.setImageResource(R.drawable.im_shadow_trbl);
					break;
				case HNKIconMakerView.BG_SHADOW_TR_TO_BL:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_NONE);
					bgShadowView.setImageResource(R.drawable.im_shadow_none);
					break;
				default:
					mIconView.setBgShadow(HNKIconMakerView.BG_SHADOW_NONE);
					bgShadowView.setImageResource(R.drawable.im_shadow_none);
					break;
				}
			}
        });
        
        
        
        
        SeekBar bgScaleSeekbar = (SeekBar) findViewById(R.id.seekBar_bg_scale);
        bgScaleSeekbar.setMax(100);
        // Unlike the icon scale bar, this one applies every change immediately and does nothing on
        // release.
        bgScaleSeekbar.setProgress((int)(mIconView.getBgScale()*100));
        bgScaleSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float scale = progress * 0.01f;
        		mIconView.setBgScale(scale);
			}
		});
        
        
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bitmap outBitmap = mIconView.getOutputBitmap();
				
				// The name is built from the current millisecond count, so a count of 123 gives
				// "icon_123.png".
				String fileName = "icon_" + System.currentTimeMillis() + ".png";
				
				
				File tempImgPath = new File(mOutputFolderPath, fileName);

				try {
					// An existing file is kept and then overwritten by the stream opened below.
					if(!tempImgPath.exists()) {
						tempImgPath.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(tempImgPath);
					try {
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						outBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);   
						// Closing the buffered stream flushes its bytes into fos before fos is
						// closed in finally.
						bos.close();		   
					} finally {
						fos.close();
					}
				 } catch (Exception e) {
					 e.printStackTrace();
					 // On any failure the partial file is removed and the activity ends without
					 // calling setResult, so the caller gets RESULT_CANCELED.
					 tempImgPath.delete();
					 finish();
					 return;
				 }
				
				
				// The path is returned only when writing did not throw.
				Intent i = new Intent();
				// The caller reads the saved PNG's full path from OUTPUT_IMG_OUT_FILE_PATH.
				i.putExtra(OUTPUT_IMG_OUT_FILE_PATH, tempImgPath.getPath());
				setResult(RESULT_OK, i);
				finish();
			}
        });
        
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Finishing without a result also gives the caller RESULT_CANCELED.
				finish();
			}
        });
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// The banner calls are forwarded to whichever banner onCreate built; if none was built,
		// nothing happens.
		if(mBannerAdIgaw != null) {
			mBannerAdIgaw.resume();
		} else if (mBannerAd != null) {
            mBannerAd.reloadAd();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mBannerAdIgaw != null) {
			mBannerAdIgaw.pause();
		} else if (mBannerAd != null) {
			mBannerAd.pause();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The copied data file is removed on every destroy and is copied again on the next
		// onCreate.
		File f = new File(ICON_MAKER_DATA_TMFILE_PATH);
		if(f.exists()) {
			HNKUtils.delete(f);
		}
		
		mIconView.destroy();
		mIconView = null;
		// Each banner is checked separately, so destroy also works when ads were never enabled.
		if(mBannerAdIgaw != null) {
        	mBannerAdIgaw.destroy();
        }
        if(mBannerAd != null) {
            mBannerAd.destroy();
        }
        mBannerAdIgaw = null;
        mBannerAd = null;
	}
	
}
