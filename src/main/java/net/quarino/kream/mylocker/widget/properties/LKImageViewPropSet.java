/*
 * Stores an image's source path and scale type, decodes the image into one cached bitmap, and
 * pushes it onto an ImageView, HNKAnimImageView or LKImageNode. Any write to the source path marks
 * the cache dirty. The next applyProperty then recycles the old bitmap and decodes the file within
 * a memory budget set by render quality, widget size and power saving, falling back to a default
 * resource. The editors opened from the option dialog (crop, icon maker, sketch editor) report
 * back through onActivityResult, which stores the new path and re-lays out the owning widget.
 * writeToXML copies the image next to the saved layout and records only its file name.
 */
package net.quarino.kream.mylocker.widget.properties;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.hl.sketchtalk.HandwritingActivity;

import java.io.File;
import java.io.Writer;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.crop.HNKCropActivity;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.iconmaker.HNKIconMakerActivity;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.view.HNKAnimImageView;

public class LKImageViewPropSet extends LKViewPropSet {
	public final static String PROPERTY_IMG_SRC = "img_src";
	public final static String PROPERTY_SCALE_TYPE = "scale_type";
	private boolean mImageSourceDirty = true; // when set, the bitmap is decoded again on the next applyProperty
	/**
	 * This is the one decoded image shared by every target this set is applied to. It is recycled
	 * only through destroyBitmap, and the field is reassigned only inside applyProperty.
	 */
	private Bitmap mSourceBitmap = null;
	
	/**
	 * This resource is decoded when the source path yields no usable bitmap. It stays 0 unless the
	 * second constructor, copyPropSetFrom or clonePropSet sets it.
	 */
	private int mDefaultResId = 0;

	/**
	 * Request codes sent with startActivityForResult. They are matched again in onActivityResult
	 * to tell the crop, icon and sketch results apart.
	 */
	public final static int REQUEST_CODE_PICK_IMG_SRC = 1;
	public final static int REQUEST_CODE_CROP = 2;
	public final static int REQUEST_CODE_ICON = 3;
	public final static int REQUEST_CODE_EDIT_ST = 4;
	
	
	/**
	 * 512 * 512 = 262,144. This is the limit passed to decodeFile when there is no owner or the
	 * owner renders at low quality.
	 */
	public final static long MEMORY_LOW_QUALITY = ((long) 512) * ((long)512);
	
	public void destroy()
	{
		destroyBitmap();
		super.destroy();
	}
	
	private void destroyBitmap()
	{
		// A bitmap that is already recycled stays in the field. The isRecycled checks in
		// applyProperty treat it the same as no bitmap.
		if (mSourceBitmap != null &&
			!mSourceBitmap.isRecycled())
		{
			HNKBitmapManager.recycle(mSourceBitmap);
			mSourceBitmap = null;
		}
		
	}
	
	
	public LKImageViewPropSet(LKWidget owner) {
		super(owner);
		
		setProperty(PROPERTY_IMG_SRC, "");
		setProperty(PROPERTY_SCALE_TYPE, "center_crop");
	}
	
	public LKImageViewPropSet(LKWidget owner, int res) {
		super(owner);
		
		setProperty(PROPERTY_IMG_SRC, "");
		setProperty(PROPERTY_SCALE_TYPE, "center_crop");
		
		mDefaultResId = res;
	}
	
	
	
	public void setProperty(String key, Object value)
	{
		super.setProperty(key, value);
		// Every write to the source path forces a new decode on the next applyProperty, including
		// the temporary swap inside writeToXML.
		if (key.equals(PROPERTY_IMG_SRC))
			mImageSourceDirty = true;
	}
	
	public void copyPropSetFrom(LKPropSet p)
	{
		super.copyPropSetFrom(p);
		// The copied values may include a different source path, so the cache is dropped in every
		// case.
		mImageSourceDirty = true;
		
		// The fallback resource is taken from the source only when this set has none of its own. A
		// nonzero id already here is kept.
		if (p instanceof LKImageViewPropSet &&
			mDefaultResId == 0)
			mDefaultResId = ((LKImageViewPropSet) p).mDefaultResId;
	}
	
	public LKPropSet clonePropSet()
	{
		LKImageViewPropSet clonedProp =(LKImageViewPropSet) super.clonePropSet(); 
		
		// Carries the fallback resource id over to the clone along with the copied properties.
		clonedProp.mDefaultResId = mDefaultResId;
		
		return clonedProp;
	}

	
	public void applyProperty(Object target) {
		
		super.applyProperty(target);
		
		// The superclass runs even for a null target. Decoding only happens once a real target is
		// passed.
		if (target == null)
			return;
		
		
		// Any exception while decoding leaves no usable bitmap, so the target is cleared below; the
		// dirty flag stays set and the next call decodes again.
		try	 {
			
			if (mImageSourceDirty)
			{
				// The old bitmap is released before the new decode starts, so the two are not held
				// at the same time.
				destroyBitmap();
				
				float portion = 1;
				String path = getProperty(PROPERTY_IMG_SRC, "").getStringValue();
	
				// With no owner, or at low render quality, decoding is capped at
				// MEMORY_LOW_QUALITY no matter how large the widget is.
				if (mOwnerWidget == null || 
						mOwnerWidget.getRenderQuality() == LKWidget.RENDER_QUALITY_LOW)
				{
					mSourceBitmap = HNKBitmapManager.decodeFile(path,MEMORY_LOW_QUALITY);
				}
				else
				{
					portion = mOwnerWidget.getWidgetPortionOfScreen();
				    
					Point pt = HNKUtils.getScreenSize(LKAppManager.getContext());
				    // Example: a 1080 x 1920 screen gives 1080 * 1920 * 2 * 4 = 16,588,800. A
				    // widget covering a quarter of the screen (portion 0.25) brings that to
				    // 4,147,200, and power saving halves it to 2,073,600.
				    long maxMemory = (pt.x * pt.y) * 2 * 4;
					maxMemory = (long) (maxMemory * portion);
					
					if (LKAppManager.isPowerSavingModeEnabled())
					{
						maxMemory /= 2;
					}
					
					mSourceBitmap = HNKBitmapManager.decodeFile(path,maxMemory);
					
				}
				
				// When decodeFile returns nothing usable, the default resource is decoded instead.
				// This also covers a cleared path.
				if (mSourceBitmap == null || 
					mSourceBitmap.isRecycled())
				{
				
						
					mSourceBitmap =  HNKBitmapManager.decodeResource(LKAppManager.getContext().getResources(), 
								mDefaultResId);
				
					
				}
				
				// The flag is cleared only after a decode attempt finishes without throwing. It is
				// left set by the catch path.
				mImageSourceDirty = false;
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (target instanceof ImageView)
		{
			ImageView iv = (ImageView) target;
			// A plain ImageView is cleared when no bitmap is usable; so are the other two targets.
			if (mSourceBitmap != null &&
				!mSourceBitmap.isRecycled())
			iv.setImageBitmap(mSourceBitmap); 
			else
				iv.setImageBitmap(null);
			
			String scaleType = getProperty(PROPERTY_SCALE_TYPE, "").getStringValue();
			
			// ImageView has no animate mode, so a stored "animate" falls through to the
			// center-crop branch here.
			if (scaleType.equals("center_crop"))
			{
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else if (scaleType.equals("fit_center"))
			{
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else if (scaleType.equals("fit_xy"))
			{
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else
			{
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			iv.invalidate();
		}
		else if (target instanceof HNKAnimImageView)
		{
			HNKAnimImageView iv =  (HNKAnimImageView) target;
			
			if (mSourceBitmap != null &&
				!mSourceBitmap.isRecycled())
			iv.setImageBitmap(mSourceBitmap); 
			else
				iv.setImageBitmap(null);
		
			String scaleType = getProperty(PROPERTY_SCALE_TYPE, "").getStringValue();

			
			// An unknown scale type uses center crop.
			if (scaleType.equals("center_crop"))
			{
				iv.setMode(HNKAnimImageView.MODE_CENTER_CROP);
			}
			else if (scaleType.equals("fit_center"))
			{
				iv.setMode(HNKAnimImageView.MODE_FIT_CENTER);
			}
			else if (scaleType.equals("fit_xy"))
			{
				iv.setMode(HNKAnimImageView.MODE_FIT_XY);
			}
			else if (scaleType.equals("animate"))
			{
				iv.setMode(HNKAnimImageView.MODE_ANIMATE);
			}
			else
			{
				iv.setMode(HNKAnimImageView.MODE_CENTER_CROP);
			}
			
			iv.invalidate();
		}
		else if (target instanceof LKImageNode)
		{
			LKImageNode in =  (LKImageNode) target;
			
			if (mSourceBitmap != null &&
				!mSourceBitmap.isRecycled())
			in.setImageBitmap(mSourceBitmap); 
			else
				in.setImageBitmap(null);
		
			String scaleType = getProperty(PROPERTY_SCALE_TYPE, "").getStringValue();
			
			if (scaleType.equals("center_crop"))
			{
				in.setMode(LKImageNode.MODE_CENTER_CROP);
			}
			else if (scaleType.equals("fit_center"))
			{
				in.setMode(LKImageNode.MODE_FIT_CENTER);
			}
			else if (scaleType.equals("fit_xy"))
			{
				in.setMode(LKImageNode.MODE_FIT_XY);
			}
			else if (scaleType.equals("animate"))
			{
				in.setMode(LKImageNode.MODE_ANIMATE);
			}
			else
			{
				in.setMode(LKImageNode.MODE_CENTER_CROP);
			}
			
			in.invalidate();
		}

	}
	
	
	public View getConfigView(final LKScreenEditorActivity a, final LKWidget parentWidget)
	{
		
		LinearLayout ll = new LinearLayout(a);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		{
			final ConfigComponent cc = new LKViewPropSet.ConfigComponent(a,
				net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_title,
				net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_subtitle);
			
			cc.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					Point pt = HNKUtils.getScreenSize(LKAppManager.getContext());
				    // This is the full-screen budget, not scaled by widget portion: 16,588,800 on
				    // 1080 x 1920. The dialog passes it to the cropper and derives the sketch size
				    // from it.
				    long maxMemory = (pt.x * pt.y) * 2 * 4;
					showImageLoadOptionDialog(a,parentWidget.getWidgetRatio(),maxMemory);
					
				}
			});
			cc.setDecoBarColor(a.getResources().getColor(R.color.hnk_component_deco_bg_light));
			ll.addView(cc, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
		}
		
		
		
		// Set Scale type config
		{
			// These are parallel to scaleTypesResId. The listener indexes both arrays with
			// checkedId, so the order must match.
			final String[] scaleTypes = new String[] { "center_crop", "fit_center", "fit_xy", "animate"};
			final int[] scaleTypesResId = new int[] 
			                           { net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_scale_type_center_crop,
										 net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_scale_type_fit_center,
										 net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_scale_type_fit_xy,
										 net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_scale_type_animate };
			
			// If the stored scale type is none of the four values, this stays 0 and is used as the
			// subtitle id.
			int defaultScaleResId = 0;
			String curScale = getProperty(PROPERTY_SCALE_TYPE, "center_crop").getStringValue();
			
			for (int i = 0 ; i< scaleTypes.length ; i++) {
				if (scaleTypes[i].equals(curScale)) {
					defaultScaleResId = scaleTypesResId[i];
					break;
				}
			} 
			final ConfigComponent scaleTypeComponent = new LKViewPropSet.ConfigComponent(a,
					net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_scale_type_title, 
					defaultScaleResId);
			
			scaleTypeComponent.setRadioGroupOnConfigBox(scaleTypesResId, 
					scaleTypes, 
					getProperty(PROPERTY_SCALE_TYPE, "center_crop").getStringValue(),new RadioGroup.OnCheckedChangeListener() {
						
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							
							scaleTypeComponent.mSubtitleView.setText(scaleTypesResId[checkedId]);
							
							setProperty(PROPERTY_SCALE_TYPE, scaleTypes[checkedId]);
							
							parentWidget.layoutWidgetProperties(false);
						}
					});
			scaleTypeComponent.setDecoBarColor(a.getResources().getColor(R.color.hnk_component_deco_bg_light));
			ll.addView(scaleTypeComponent, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
		}
		

		return ll;
	}
	
	
	
	
	
	
	
	
	/**
	 * The argument order puts resultCode before requestCode, unlike Activity.onActivityResult.
	 * Only RESULT_OK changes anything; a cancelled editor leaves the source as it was.
	 */
	public void onActivityResult(Activity a, int resultCode,
			int requestCode, Intent data) {
		super.onActivityResult(a, resultCode, requestCode, data);
		
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == REQUEST_CODE_CROP)
			{
				String outPath = data.getStringExtra("OUTPUT_IMG_OUT_FILE_PATH");
	        	File file = new File(outPath);
	        	
	        	// The path is stored only if the editor actually wrote the file. The owner is then
	        	// re-laid out so applyProperty decodes the new image.
	        	if (file.exists()) {
	        		
	        		setProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, file.getPath());
	        		
	        		if (mOwnerWidget != null)
	        			mOwnerWidget.layoutWidgetProperties(false);
					
	        	}
			}
			else if (requestCode == REQUEST_CODE_ICON)
			{
				String outPath = data.getStringExtra("OUTPUT_IMG_OUT_FILE_PATH");
	        	File file = new File(outPath);
	        	
	        	if (file.exists()) {
	        		
	        		setProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, file.getPath());
	        		
	        		if (mOwnerWidget != null)
	        			mOwnerWidget.layoutWidgetProperties(false);
					
	        	}
			}
			
			else if (requestCode == REQUEST_CODE_EDIT_ST)
			{
				// The sketch editor's result carries no path here. The target was chosen in
				// startEditWithSketchTalk and kept in mTempImgFromST, so a null field means no
				// edit was started from this set.
				if (mTempImgFromST != null)
				{
					File file = new File(mTempImgFromST);
		        	
		        	if (file.exists()) {
		        		
		        		setProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, file.getPath());
		        		
		        		if (mOwnerWidget != null)
		        			mOwnerWidget.layoutWidgetProperties(false);
						
		        	}
				}
			}

		}
	}

	public void writeToXML(Writer xmlWriter, File materialPath) throws Exception {
		
		String imgPath = getProperty(PROPERTY_IMG_SRC, "").getStringValue();
		String imgFileName = "";
		
		// An empty path, the text "null" or a missing file all leave imgFileName empty, and that
		// empty name is what gets written.
		if (imgPath != null &&
			!imgPath.equals("null") &&
			!imgPath.equals(""))
		{
			File fImg = new File(imgPath);
			
			if (fImg.exists())
			{
				File targetImgPath = new File(materialPath, fImg.getName());
				
				// A file with the same name already in materialPath is kept as it is and not
				// overwritten.
				if (!targetImgPath.exists())
					HNKUtils.copy(fImg, targetImgPath);
				
				imgFileName = fImg.getName();
			}
		}
		
		// The full path is saved so that, after writing, the set in memory still points at the
		// original file rather than the bare name.
		String previousSrcPath = getProperty(PROPERTY_IMG_SRC, "").getStringValue();
		
		setProperty(PROPERTY_IMG_SRC, imgFileName);
		
		// The finally block restores the path even if writing throws. Both setProperty calls mark
		// the cache dirty, so the next applyProperty decodes again.
		try {
			super.writeToXML(xmlWriter, materialPath);
		} finally {
			setProperty(PROPERTY_IMG_SRC, previousSrcPath);
		}
		
	}
	
	
	public void showImageLoadOptionDialog(final LKScreenEditorActivity a,
			float ratio, 
			long maxMemory)
	{

		HNKDialog hd = new HNKDialog(a);
		hd.setTitle(net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_title);
		
		// The switch matches on the chosen item's string id, not its position, so reordering this
		// array changes only the menu order.
		final int[] items = new int[] {
				net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_crop,
				net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_make_icon,
				net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_edit,
				net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_delete
		};
		final float s_ratio = ratio;
		final long s_max = maxMemory;
		
		hd.setItems(items, new HNKDialog.OnClickListener() {
			
			public void onClick(Dialog dialog, int which) {
				switch(items[which])
				{
				case net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_crop:
							 {
								 	Intent i = new Intent(a, HNKCropActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
											   Intent.FLAG_ACTIVITY_SINGLE_TOP);
							        
							        i.putExtra("INPUT_IMG_RATIO", s_ratio);
							        i.putExtra("INPUT_IMG_ALLOW_JPG_OUTPUT", true);
							       
							        i.putExtra("INPUT_IMG_MAX_SIZE",s_max);
							        i.putExtra("INPUT_IMG_OUT_FOLDER_PATH", LKAppManager.APP_EXTERNAL_TEMP_PATH);
							        if (LKAppManager.getProjectType() == 0)
							        {
								       i.putExtra("INPUT_AD_ENABLE", true);
							        }
							        
							        a.startActivityForResult(i, REQUEST_CODE_CROP);
							        // Registered right after starting the cropper so the editor
							        // screen forwards the pending result to this set's
							        // onActivityResult.
							        a.setActivityResultWaitingProperty(LKImageViewPropSet.this);
							 }
				break;
				
				case net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_make_icon :
				{
				 	Intent i = new Intent(a, HNKIconMakerActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							   Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        
					// The icon maker is asked for size 256 and writes into the same temp folder as
					// the cropper.
					i.putExtra("INPUT_ICON_SIZE", 256);
					i.putExtra("INPUT_IMG_OUT_FOLDER_PATH", LKAppManager.APP_EXTERNAL_TEMP_PATH);
					
					if (LKAppManager.getProjectType() == 0)
			        {
				       i.putExtra("INPUT_AD_ENABLE", true);
			        }
			        
			        a.startActivityForResult(i, REQUEST_CODE_ICON);
			        a.setActivityResultWaitingProperty(LKImageViewPropSet.this);
				}
				break;
				case net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_delete :
				{
					// Clearing the path marks the cache dirty. The re-layout then decodes again,
					// and with no usable file the default resource is shown.
					setProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, "");
	        		if (mOwnerWidget != null)
	        			mOwnerWidget.layoutWidgetProperties(false);
				}
				
				break;
				case net.quarino.kream.mylocker.R.string.lk_widget_config_imageview_image_option_edit:
				{
					// Example: an s_max of 16,588,800 divided by 16 gives 1,036,800, whose square
					// root truncates to 1018. A new sketch is therefore 1018 by 1018.
					int edited_size = (int) Math.sqrt(s_max/16);
					
					startEditWithSketchTalk(a,edited_size,edited_size,0);
				}
				
				break;
				
				}
			}
		});

		hd.setNegativeButton(net.quarino.kream.mylocker.R.string.hnk_cancel, null);
		hd.show();

	}
	
	/**
	 * The file the sketch editor writes to. It is set before the editor starts and read back in
	 * onActivityResult on REQUEST_CODE_EDIT_ST.
	 */
	private String mTempImgFromST;
	public void startEditWithSketchTalk(LKScreenEditorActivity a,
			int edited_width,
			int edited_height,
			int edited_color) {
		
		// With a null activity, nothing is started and nothing is registered.
		if (a != null)
		{
			try
			{
				// The intent's context is the current activity reported by HNKActivity, not the
				// activity passed in.
				Intent i = new Intent(HNKActivity.getCurrentActivity(), HandwritingActivity.class);
				i.setAction("net.quarino.kakaothememaker.EDITIMG");
					
				String sourcePath = getProperty(LKImageViewPropSet.PROPERTY_IMG_SRC, "").getStringValue();
	
				if (sourcePath != null &&
					(new File(sourcePath)).exists())
				{
					// The editor receives a timestamped copy, so the original source file is not
					// handed to it.
					File tmpCopiedFile = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH,"tmp_image" + System.currentTimeMillis());
					
					HNKUtils.copy(new File(sourcePath),tmpCopiedFile);
					
					mTempImgFromST = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmp_from_sketchtalk_" + System.currentTimeMillis()).getPath();
							
					i.putExtra("KTM_IMG_SOURCE_PATH", tmpCopiedFile.getPath());
					i.putExtra("KTM_IMG_TARGET_PATH", mTempImgFromST);
						
						
					a.startActivityForResult(i,REQUEST_CODE_EDIT_ST);
					a.setActivityResultWaitingProperty(this);
				}
				else
				{
					// With no existing source file, the editor is asked for a new image of
					// edited_width by edited_height instead.
					mTempImgFromST = new File(LKAppManager.APP_EXTERNAL_TEMP_PATH, "tmp_from_sketchtalk_" + System.currentTimeMillis()).getPath();
							
						
					i.putExtra("KTM_IMG_SOURCE_WIDTH",edited_width);
					i.putExtra("KTM_IMG_SOURCE_HEIGHT",edited_height);
					i.putExtra("KTM_IMG_TARGET_PATH", mTempImgFromST);
					i.putExtra("KTM_IMG_SOURCE_NEW_IMG", true);
						
					a.startActivityForResult(i,REQUEST_CODE_EDIT_ST);
					a.setActivityResultWaitingProperty(this);
				}
			}
			catch (Exception e)
			{
				// Any exception ends the attempt with no message. If it happens before
				// registration, no result will reach this set.
				;
			}

		}
		
		
	}
}
