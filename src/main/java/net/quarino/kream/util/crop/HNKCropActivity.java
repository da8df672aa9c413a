/*
 * Runs a full-screen image cropping screen. It takes an image from a path extra, a camera capture
 * or a gallery pick, lets the user place crop shapes or a free-crop path on an HNKCropTargetView,
 * and writes the masked result to a file whose path it returns under OUTPUT_IMG_OUT_FILE_PATH.
 * Intent extras read once in onCreate fix the ratio, initial shape, output folder, size cap and
 * optional UI. Every loaded or rotated bitmap passes through updateImage, which recycles the
 * previous one, so mImageBitmap is the one working image shared by the buttons, finishCrop and the
 * external-editor round trip. finishCrop and editBySketchTalk build the same mask relative to the
 * target view's crop bound, and onActivityResult paints the editor's output back into that bound.
 */
package net.quarino.kream.util.crop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdBannerViewIgaw;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.dialog.HNKAppSelectionDialog;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKProgressDialogTask;
import net.quarino.kream.util.image.HNKBitmapEffects;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.transform.HNKFrameLayout;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKSeekBar;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;
import net.quarino.kream.util.view.HNKSlideLayout;

/**
 * <b>Image crop activity</b><br>
 * It can receive image from user's gallery and attach crop shapes on it. And it can crop image by shape.
 * 
 */
public class HNKCropActivity extends Activity
{
	/** The crop image ratio ( it is used for HNKCropShape::setRatio(..) )*/
	public static final String INPUT_IMG_RATIO = "INPUT_IMG_RATIO";
	/** The crop image allow the jpg output*/
	public static final String INPUT_IMG_ALLOW_JPG_OUTPUT = "INPUT_IMG_ALLOW_JPG_OUTPUT";
	/** The crop image output folder path */
	public static final String INPUT_IMG_OUT_FOLDER_PATH = "INPUT_IMG_OUT_FOLDER_PATH";
	/** The crop target image path */
	public static final String INPUT_IMG_PATH = "INPUT_IMG_PATH";
	/** Maximum image size to allow cropping */
	public static final String INPUT_IMG_MAX_SIZE = "INPUT_IMG_MAX_SIZE";
	/** <b>!!String!!</b> If you set this as "SOURCE_TYPE_GALLERY", it will start image gallery picker to get image. 
	"SOURCE_TYPE_CAMERA" is as same as the gallery, but it chooses start the camera. */
	public static final String SOURCE_TYPE = "SOURCE_TYPE";
	
	/** SOURCE_TYPE : get the image from the camera */
	public static final String SOURCE_TYPE_CAMERA = "SOURCE_TYPE_CAMERA";
	
	/** SOURCE_TYPE : get the image from the gallery */
	public static final String SOURCE_TYPE_GALLERY = "SOURCE_TYPE_GALLERY";
	
	/** Set true or false to use ad banner. Default: false */
	public static final String INPUT_AD_ENABLE = "INPUT_AD_ENABLE";

   /** Initial crop shape type. Default : 1 (rectangle) */
	public static final String INPUT_INIT_SHAPE_TYPE = "INPUT_INIT_SHAPE_TYPE";
	
	/** It shows "Sketchtalk" button */
	public static final String INPUT_SKETCHTALK_ENABLE = "INPUT_SKETCHTALK_ENABLE";
	
	/** 
	* <b>!!String!!</b><br>
	* This is output of this activity: the path of the cropped image file.
	*/
	public static final String OUTPUT_IMG_OUT_FILE_PATH = "OUTPUT_IMG_OUT_FILE_PATH";

	/**
	* Default maximum bitmap size: 8MB on higher APIs, 1MB otherwise.
	*/
	public static final long MAX_BITMAP_SIZE_HIGH		= 8 * 1024 * 1024;
	public static final long MAX_BITMAP_SIZE_LOW		= 1024 * 1024;
	/**
	 * Read by editBySketchTalk: when it is 1, the install prompt shows only an OK button; any
	 * other value adds a button that opens the store page.
	 */
	public static int STORE_TYPE = 0;

	/**
	 * SHAPE_IDS, SHAPE_TYPES and SHAPE_IMAGES are parallel arrays, so index i links a dialog
	 * button id, a crop shape type and its menu icon. All three must keep the same order and
	 * length.
	 */
	private static final int[] SHAPE_IDS 		= { R.id.shape_rect, R.id.shape_roundrect, R.id.shape_circle, R.id.shape_star, R.id.shape_hexagon, R.id.shape_heart, R.id.shape_freecrop };
	private static final int[] SHAPE_TYPES 		= { HNKCropShape.TYPE_RECT, HNKCropShape.TYPE_ROUNDRECT, HNKCropShape.TYPE_CIRCLE, HNKCropShape.TYPE_STAR, HNKCropShape.TYPE_HEXAGON, HNKCropShape.TYPE_HEART, HNKCropShape.TYPE_FREECROP };
	private static final int[] SHAPE_IMAGES 	= { R.drawable.icon_shape_rect, R.drawable.icon_shape_roundrect, R.drawable.icon_shape_circle, R.drawable.icon_shape_star, R.drawable.icon_shape_hexagon, R.drawable.icon_shape_heart, R.drawable.icon_shape_freecrop }; 

	/**
	 * Request code for both the camera capture and the gallery pick, so onActivityResult handles
	 * the two the same way.
	 */
	private static final int REQUEST_PICK_IMAGE 	= 1;
	/**
	 * Request code for the external editor round trip started in editBySketchTalk.
	 */
	private static final int REQUEST_EDIT_BY_SKETCHTALK = 19;

	/** crop ratio */
	private float mCropRatio = 0.f;

	/** crop initial shape */
	private int mInitShape = HNKCropShape.TYPE_RECT;

	/** image output type */
	private boolean mAllowJpgOutput    = false;

	/**
	 * Upper bound in bytes for decoding a source image. onCreate replaces it with the
	 * INPUT_IMG_MAX_SIZE extra or the API-dependent default.
	 */
	private long mMaxBitmapSize		   = MAX_BITMAP_SIZE_HIGH;

	/** image source type */
	private String mSourceType = SOURCE_TYPE_GALLERY;
	
	/** crop ratio and its label */
	private HashMap<Float, String> RATIO_NAMES = new HashMap<Float, String>();

	/** target image view */
	private HNKCropTargetView mTargetView;

	/** slide layout for options */
	private HNKSlideLayout mSlideLayout;
	
	/** crop margin option */
	private HNKLinearLayout mMarginMenuLayout;

	/** option for selected shape */
	private HNKLinearLayout mSelectedMenuLayout;

	/** original image bitmap */
	private Bitmap mImageBitmap;

	/** output folder path for cropped image */
	private String mOutputFolderPath;
	
	/** layout inflater */
	private LayoutInflater mInflater;

	/** banner ad */
	private HNKAdBannerView mBannerAd = null;
	
	/**
	 * Set only when HNKAdManager selects this banner class. At most one of the two banner fields
	 * is non-null, which the lifecycle methods rely on.
	 */
	private HNKAdBannerViewIgaw mBannerAdIgaw = null;
	
	/** Sketch Talk edit button */
	private View mSketchTalkButton;
	
	/** Sketch Talk editing file */
	private File mSketchtalkEditingFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ui_crop_main);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// A ratio of 0 means free ratio; any other value is passed to addShape for the initial
		// shape and offered as the first choice in the ratio dialog.
		mCropRatio = getIntent().getFloatExtra(INPUT_IMG_RATIO, 0.f);
		mAllowJpgOutput = getIntent().getBooleanExtra(INPUT_IMG_ALLOW_JPG_OUTPUT, false);
		mOutputFolderPath = getIntent().getStringExtra(INPUT_IMG_OUT_FOLDER_PATH);
		mSourceType = getIntent().getStringExtra(SOURCE_TYPE);
		mInitShape = getIntent().getIntExtra(INPUT_INIT_SHAPE_TYPE, HNKCropShape.TYPE_RECT);
		
		// A null SOURCE_TYPE falls back to the gallery. showSourceAppSelectionDialog also treats
		// any value other than SOURCE_TYPE_CAMERA as gallery.
		if(mSourceType == null){
			mSourceType = SOURCE_TYPE_GALLERY;
		}
		
		if(HNKTransformerWrapper.isHigherAPI()){
			mMaxBitmapSize = getIntent().getLongExtra(INPUT_IMG_MAX_SIZE, MAX_BITMAP_SIZE_HIGH);
		}else{
			mMaxBitmapSize = getIntent().getLongExtra(INPUT_IMG_MAX_SIZE, MAX_BITMAP_SIZE_LOW);
		}

		// Falls back to a hidden folder on external storage when no folder was given or the given
		// one does not exist. Cropped files and the editor temp file are written there.
		if(mOutputFolderPath==null || !(new File(mOutputFolderPath)).exists()){
			mOutputFolderPath = Environment.getExternalStorageDirectory().getPath()+"/.HNKCropper";
			(new File(mOutputFolderPath)).mkdirs();
		}

		// Maps each ratio value to a label for the selected-shape menu, with 0 mapping to the
		// free-ratio string.
		RATIO_NAMES.put(0.f, getString(R.string.hnk_crop_freeratio));
		for(int i = 1; i <= 10; ++i){
			for(int j = 1; j <= 10; ++j){
				// Key is j/i while the label reads "i:j". For example, i=3 and j=2 give key 0.666…
				// labelled "3:2", which matches the "3:2" entry (2/3) in the ratio dialog. Reduced
				// duplicates keep the first label found: 0.5 is first reached at i=2, j=1 and
				// stays "2:1", and 2/4 never overwrites it.
				float key = (float)j/i;
				if(!RATIO_NAMES.containsKey(key)){
					RATIO_NAMES.put(key, ""+i+":"+j);
				}
			}
		}

		// for ad!
		if(getIntent().getBooleanExtra(INPUT_AD_ENABLE, false)){
			HNKLinearLayout adLayout = (HNKLinearLayout) findViewById(R.id.layout_ad);
			if(HNKAdManager.USE_IGAWORKS_BANNER){
				mBannerAdIgaw = new HNKAdBannerViewIgaw(this, HNKAdManager.ID_IGAWORKS_BANNER);
				adLayout.addView(mBannerAdIgaw, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}else{
				mBannerAd = new HNKAdBannerView(this);
				adLayout.addView(mBannerAd, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
		}

		// for dim
		findViewById(R.id.dim_loading).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Consuming every touch on the dim overlay blocks the buttons and the crop view
				// while finishCrop runs in the background.
				return true;
			}
		});

		// The slide layout holds the crop view as its main page and the two top menus as slide
		// views. Opening a menu with CLOSE_OVERLAPED replaces whichever menu is open.
		mSlideLayout = new HNKSlideLayout(this);
		mSlideLayout.setEaseFuncOpen(HNKAnimation.KEY_EASE_OUT);
		mSlideLayout.setEaseFuncClose(HNKAnimation.KEY_EASE_IN);
		
		{
			HNKFrameLayout layout = (HNKFrameLayout) findViewById(R.id.image_container);
			layout.addView(mSlideLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			mTargetView = new HNKCropTargetView(this);
			mTargetView.setOnShapeSelectedListener(new HNKCropTargetView.OnShapeSelectedListener()
			{
				@Override
				public void onShapeSelected(HNKCropShape shape)
				{
					// A non-null shape opens the selected-shape menu and syncs its icon and ratio
					// label to that shape. A null shape means nothing is selected, so every menu
					// closes.
					if(shape != null){
						mSlideLayout.openSlideView(mSelectedMenuLayout, HNKSlideLayout.CLOSE_OVERLAPED, true);
						HNKImageView shapeImage = (HNKImageView) mSelectedMenuLayout.findViewById(R.id.shape_change_image);
						for(int i = 0; i < SHAPE_TYPES.length; ++i){
							if(shape.getShapeType() == SHAPE_TYPES[i]){
								shapeImage.setImageResource(SHAPE_IMAGES[i]);
								break;
							}
						}
						HNKTextView ratioText = (HNKTextView) mSelectedMenuLayout.findViewById(R.id.shape_ratio_text);
						// Exact float lookup in RATIO_NAMES. For example, 1.5 (3/2) is found as
						// "2:3", while 16/9 has no key because 16 exceeds the 1..10 grid, so the
						// fixed-ratio label is shown.
						String ratioName = RATIO_NAMES.get(shape.getRatio());
						if(ratioName != null){
							ratioText.setText(ratioName);
						}else{
							ratioText.setText(R.string.hnk_crop_fixedratio);
						}
					}else{
						mSlideLayout.closeAllSlideView(true);
					}
				}
			});
			mSlideLayout.addOnMainPageView(mTargetView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		// for selected shape control
		{
			int selectorControlHeight = getResources().getDimensionPixelOffset(R.dimen.crop_topsub_control_height);
			mSelectedMenuLayout = (HNKLinearLayout) mInflater.inflate(R.layout.layout_ui_crop_selected_menu, null);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, selectorControlHeight);
			mSlideLayout.addSlideView(mSelectedMenuLayout, HNKSlideLayout.POSITION_TOP, false, flp);
		}

		// for margin control(seekbar)
		{
			int selectorControlHeight = getResources().getDimensionPixelOffset(R.dimen.crop_topsub_control_height);
			mMarginMenuLayout = (HNKLinearLayout) mInflater.inflate(R.layout.layout_ui_crop_margin_menu, null);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, selectorControlHeight);
			HNKSeekBar marginSeekBar = (HNKSeekBar) mMarginMenuLayout.findViewById(R.id.margin_seekbar);
			// Progress 0..25 maps to a margin of 0.00..0.25. For example, progress 10 sets
			// setCropMargin(0.10) and shows "10%".
			marginSeekBar.setMax(25); // regard divide by 100
			marginSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar){}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					mTargetView.setCropMargin(progress*0.01f);
					HNKTextView marginText = (HNKTextView) mMarginMenuLayout.findViewById(R.id.margin_text);
					// The text is read back from the view rather than from progress, so it shows
					// the margin the view actually kept.
					marginText.setText((int)(mTargetView.getCropMargin()*100)+"%");
				}
			});
			mSlideLayout.addSlideView(mMarginMenuLayout, HNKSlideLayout.POSITION_TOP, false, flp);
		}

		// find views 
		final View btnAddShape	 	= findViewById(R.id.cropper_shape);
		final View btnLoad	 		= findViewById(R.id.cropper_load);
		final View btnClearShape	= findViewById(R.id.cropper_clear);
		final View btnMargin 	 	= findViewById(R.id.cropper_margin);
		final View btnRotate	 	= findViewById(R.id.cropper_rotate);
		final View btnOk			= findViewById(R.id.btn_ok);
		final View btnCancel 		= findViewById(R.id.btn_cancel);
		final View btnSelectedChange= mSelectedMenuLayout.findViewById(R.id.shape_change);
		final View btnSelectedRatio	= mSelectedMenuLayout.findViewById(R.id.shape_ratio);
		final View btnSelectedRemove= mSelectedMenuLayout.findViewById(R.id.shape_remove);
		
		mSketchTalkButton = mSelectedMenuLayout.findViewById(R.id.btn_sketchtalk);
		mSketchTalkButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				editBySketchTalk();
			}
		});
		
		// The editor button is hidden unless the caller enables it with INPUT_SKETCHTALK_ENABLE.
		if(getIntent().getBooleanExtra(INPUT_SKETCHTALK_ENABLE, false)){
			mSketchTalkButton.setVisibility(View.VISIBLE);
		}else{
			mSketchTalkButton.setVisibility(View.GONE);
		}
		
		btnAddShape.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Most editing buttons return early until a usable image is loaded, so none of
				// them touches a missing or recycled bitmap.
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				final HNKDialog hd = new HNKDialog(HNKCropActivity.this);
				hd.setTitle(R.string.hnk_add);

				View selectShape = mInflater.inflate(R.layout.layout_ui_crop_select_shape, null);
				OnClickListener shapeListener = new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Defaults to rectangle if the clicked id is not in SHAPE_IDS.
						int type = HNKCropShape.TYPE_RECT;
						for(int i = 0; i < SHAPE_IDS.length; ++i){
							if(v.getId() == SHAPE_IDS[i]){
								type = SHAPE_TYPES[i];
								break;
							}
						}
						if(type == HNKCropShape.TYPE_FREECROP){
							mTargetView.startFreeCrop();
						}else{
							// New shapes added from this dialog always start with free ratio (0),
							// unlike the initial shape, which uses mCropRatio.
							mTargetView.addShape(type, 0.f);
						}
						hd.dismiss();
					}
				};

				// listeners for the shape buttons
				selectShape.findViewById(R.id.shape_rect).setOnClickListener(shapeListener);
				selectShape.findViewById(R.id.shape_roundrect).setOnClickListener(shapeListener);
				selectShape.findViewById(R.id.shape_circle).setOnClickListener(shapeListener);
				selectShape.findViewById(R.id.shape_star).setOnClickListener(shapeListener);
				selectShape.findViewById(R.id.shape_hexagon).setOnClickListener(shapeListener);
				selectShape.findViewById(R.id.shape_heart).setOnClickListener(shapeListener);
				selectShape.findViewById(R.id.shape_freecrop).setOnClickListener(shapeListener);
				hd.setView(selectShape);
				hd.setNegativeButton(R.string.hnk_cancel, null);
				hd.show();
			}
		});

		btnLoad.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSourceAppSelectionDialog(mSourceType);
			}
		});

		btnMargin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				// The margin button toggles the menu. Before opening, it loads the seek bar and
				// label from the view's current margin so they do not show stale values.
				if(mSlideLayout.isOpen(mMarginMenuLayout)){
					mSlideLayout.closeSlideView(mMarginMenuLayout, true);
				}else{
					HNKSeekBar marginSeekBar = (HNKSeekBar) mMarginMenuLayout.findViewById(R.id.margin_seekbar);
					HNKTextView marginText = (HNKTextView) mMarginMenuLayout.findViewById(R.id.margin_text);
					marginSeekBar.setProgress((int)(mTargetView.getCropMargin()*100));
					marginText.setText((int)(mTargetView.getCropMargin()*100)+"%");
					mSlideLayout.openSlideView(mMarginMenuLayout, HNKSlideLayout.CLOSE_OVERLAPED, true);
				}
			}
		});

		btnRotate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				// The new bitmap swaps width and height so that it can hold the image turned by 90
				// degrees.
				Bitmap bm = HNKBitmapManager.createBitmap(mImageBitmap.getHeight(), mImageBitmap.getWidth(), Config.ARGB_8888);
				if(bm!=null && !bm.isRecycled())
				{
					Canvas c = new Canvas(bm);
					Matrix mat = new Matrix();
					mat.postRotate(90);
					// Rotating about the origin maps (x, y) to (-y, x), which puts the image at
					// negative x. Shifting by the old height brings it back. For a 400×300 source,
					// the point (0, 0) lands at (300, 0), which is the right edge of the new
					// 300×400 bitmap, so the turn is clockwise.
					mat.postTranslate(mImageBitmap.getHeight(), 0);
					c.drawBitmap(mImageBitmap, mat, null);
					updateImage(bm);
				}
			}
		});

		btnClearShape.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTargetView.clearBox();
			}
		});

		btnOk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				finishCrop();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		btnSelectedChange.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				HNKCropShape shape = mTargetView.getSelectedShape();
				if(shape != null){
					final HNKDialog hd = new HNKDialog(HNKCropActivity.this);
					hd.setTitle(R.string.hnk_shape);

					View selectShape = mInflater.inflate(R.layout.layout_ui_crop_select_shape, null);
					OnClickListener shapeListener = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Unmatched ids fall back to index 0, which is the rectangle.
							int index = 0;
							for(int i = 0; i < SHAPE_IDS.length; ++i){
								if(v.getId() == SHAPE_IDS[i]){
									index = i;
									break;
								}
							}
							// Free crop is not a type a shape can switch to in place, so the
							// selected shape is removed and a new free-crop session starts. Other
							// types change the shape's type and keep its geometry.
							if(SHAPE_TYPES[index] == HNKCropShape.TYPE_FREECROP){
								mTargetView.removeSelectedBox();
								mTargetView.startFreeCrop();
							}else{
								HNKCropShape shape = mTargetView.getSelectedShape();
								if(shape != null){
									shape.setShapeType(SHAPE_TYPES[index]);
								}
							}
							HNKImageView shapeImage = (HNKImageView) mSelectedMenuLayout.findViewById(R.id.shape_change_image);
							shapeImage.setImageResource(SHAPE_IMAGES[index]);
							mTargetView.invalidate();
							hd.dismiss();
						}
					};

					// listeners for the shape buttons
					selectShape.findViewById(R.id.shape_rect).setOnClickListener(shapeListener);
					selectShape.findViewById(R.id.shape_roundrect).setOnClickListener(shapeListener);
					selectShape.findViewById(R.id.shape_circle).setOnClickListener(shapeListener);
					selectShape.findViewById(R.id.shape_star).setOnClickListener(shapeListener);
					selectShape.findViewById(R.id.shape_hexagon).setOnClickListener(shapeListener);
					selectShape.findViewById(R.id.shape_heart).setOnClickListener(shapeListener);
					selectShape.findViewById(R.id.shape_freecrop).setOnClickListener(shapeListener);
					hd.setView(selectShape);
					hd.setNegativeButton(R.string.hnk_cancel, null);
					hd.show();
				}
			}
		});

		btnSelectedRemove.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				mTargetView.removeSelectedBox();
				// When the last shape is removed, the add-shape dialog opens at once.
				if(mTargetView.getShapeList().size() == 0){
					btnAddShape.performClick();
				}
			}
		});
		
		btnSelectedRatio.setOnClickListener(new OnClickListener()
		{
			final String[] RATIO_NAME_FIXED = { getString(R.string.hnk_crop_fixedratio), getString(R.string.hnk_crop_freeratio), "1:1", "3:2", "2:3" };
			// These arrays are built when the listener is created, which is after mCropRatio was
			// read from the intent. The fixed list therefore offers the caller's ratio first,
			// followed by the same choices as the free list.
			final float[]  RATIO_VALUE_FIXED = { mCropRatio, 0.f, 1.f, 2.f/3.f, 3.f/2.f };
			final String[] RATIO_NAME = { getString(R.string.hnk_crop_freeratio), "1:1", "3:2", "2:3" };
			final float[]  RATIO_VALUE = { 0.f, 1.f, 2.f/3.f, 3.f/2.f };

			@Override
			public void onClick(View v)
			{
				if(mImageBitmap==null || mImageBitmap.isRecycled()){
					return;
				}
				
				// The caller's fixed ratio appears as a choice only when one was given; with ratio
				// 0 the shorter list is used.
				String[] names = (mCropRatio==0.f)? RATIO_NAME : RATIO_NAME_FIXED;
				float[]  ratios= (mCropRatio==0.f)? RATIO_VALUE: RATIO_VALUE_FIXED;

				final HNKCropShape shape = mTargetView.getSelectedShape();
				if(shape != null){
					final HNKDialog hd = new HNKDialog(HNKCropActivity.this);
					hd.setTitle(R.string.hnk_ratio);
					final String[] ss = names;
					final float[] ratios2 = ratios;
					hd.setItems(names, new HNKDialog.OnClickListener()
					{
						@Override
						public void onClick(Dialog dialog, int which)
						{
							HNKTextView ratioText = (HNKTextView) mSelectedMenuLayout.findViewById(R.id.shape_ratio_text);
							ratioText.setText(ss[which]);
							shape.setRatio(ratios2[which]);
							mTargetView.invalidate();
						}
					});
					hd.setNegativeButton(R.string.hnk_cancel, null);
					hd.show();
				}
			}
		});

		// Posting defers loading until the view is attached. A readable INPUT_IMG_PATH is decoded
		// directly; otherwise the user picks a source. Any exception cancels the activity.
		mTargetView.post(new Runnable()
		{
			@Override
			public void run()
			{
				try{
					System.gc();
					String filepath = getIntent().getStringExtra(INPUT_IMG_PATH);
					if(filepath != null && (new File(filepath)).exists()){
						long maxMem = HNKUtils.getAvailableAppMemorySize();
						// The decode budget is the smaller of free app memory and the configured
						// cap. For example, 6 MB free with an 8 MB cap gives 6 MB.
						maxMem = Math.min(maxMem, mMaxBitmapSize);
						Bitmap bm = HNKBitmapManager.decodeFile(filepath, maxMem);
						updateImage(bm);
					}else{
						showSourceAppSelectionDialog(mSourceType);
					}
				}catch (Exception e){
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

	}

	private void showSourceAppSelectionDialog(String sourceType) {
		// Both branches offer an app chooser built from a template intent and relaunch that intent
		// pinned to the chosen package. Results return under REQUEST_PICK_IMAGE.
		if (sourceType != null && sourceType.equals(SOURCE_TYPE_CAMERA)){
			Intent mainIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			final HNKAppSelectionDialog dialog = new HNKAppSelectionDialog(this, mainIntent, null, true, new HNKAppSelectionDialog.OnAppSelectedListener()
			{
				@Override
				public void onAppSelected(ResolveInfo resolveInfo)
				{
					if (resolveInfo != null){
						Intent mainIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						mainIntent.setPackage(resolveInfo.activityInfo.packageName);
						startActivityForResult(mainIntent, REQUEST_PICK_IMAGE);
					}
				}
			});
			dialog.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener()
			{
				@Override
				public void onClick(Dialog dialog, int which)
				{
					// Cancel closes the whole activity only when no image has been loaded yet.
					// When the Load button is used on an existing image, cancel just keeps that
					// image.
					if (mImageBitmap == null){
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			});
			// The chooser is not cancelable, so the user must pick an app or press cancel.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			Intent mainIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			mainIntent.setType("image/*");
			// Gallery variant: ACTION_PICK on external images, restricted to image MIME types.
			final HNKAppSelectionDialog dialog = new HNKAppSelectionDialog(this, mainIntent, null, true, new HNKAppSelectionDialog.OnAppSelectedListener()
			{
				@Override
				public void onAppSelected(ResolveInfo resolveInfo)
				{
					if (resolveInfo != null){
						Intent mainIntent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						mainIntent.setPackage(resolveInfo.activityInfo.packageName);
						mainIntent.setType("image/*");
						startActivityForResult(mainIntent, REQUEST_PICK_IMAGE);
					}
				}
			});
			dialog.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener()
			{
				@Override
				public void onClick(Dialog dialog, int which)
				{
					if (mImageBitmap == null){
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void updateImage(Bitmap bm)
	{
		try
		{
			System.gc();
			// The previous bitmap is recycled before the new one is stored, so the view must
			// receive the new bitmap before it draws again. setTargetBitmap follows immediately.
			if(mImageBitmap != null && !mImageBitmap.isRecycled()){
				HNKBitmapManager.recycle(mImageBitmap);
			}
			mImageBitmap = bm;

			mTargetView.setTargetBitmap(mImageBitmap);
			// Only the rectangle and free-crop initial types produce a starting shape. Any other
			// INPUT_INIT_SHAPE_TYPE leaves the view without one. This runs on every call,
			// including after a rotation.
			if(mInitShape == HNKCropShape.TYPE_RECT)
			{
				mTargetView.addShape(mInitShape, mCropRatio);
			}
			else if(mInitShape == HNKCropShape.TYPE_FREECROP)
			{
				mTargetView.startFreeCrop();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 *  handles the picked image and the SketchTalk edit result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any non-OK result cancels and closes the activity, for both the image pick and the
		// editor request.
		if(Activity.RESULT_OK != resultCode){
			setResult(RESULT_CANCELED);
			finish();
			return; // cancel or error returned
		}

		switch (requestCode){
			case REQUEST_PICK_IMAGE:
				// A missing Intent or data Uri also closes the activity as cancelled.
				Uri imageUri = (data != null) ? data.getData() : null;
				if(imageUri == null){
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
				try
				{
					System.gc();
					long maxMem = HNKUtils.getAvailableAppMemorySize();
					maxMem = Math.min(maxMem, mMaxBitmapSize);
					Bitmap bm = HNKBitmapManager.createBitmapFromUri(this, imageUri, maxMem);
					updateImage(bm);
				}
				catch (Exception e)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
			case REQUEST_EDIT_BY_SKETCHTALK:
				if(mSketchtalkEditingFilePath != null){
					try{
						// Reads the crop bound at return time and scales the edited image into it,
						// painting over the same region of mImageBitmap that was exported. The
						// crop must not have changed in the meantime for the two to line up.
						RectF cropBound = mTargetView.getCropBound();
						Bitmap bm = HNKBitmapManager.decodeFile(mSketchtalkEditingFilePath.getPath());
						Canvas c = new Canvas(mImageBitmap);
						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setFilterBitmap(true);
						c.drawBitmap(bm, 
								new Rect(0, 0, bm.getWidth(), bm.getHeight()), 
								new Rect((int)cropBound.left, (int)cropBound.top, (int)cropBound.right, (int)cropBound.bottom),p);
						HNKBitmapManager.recycle(bm);
						// The temp file is deleted and the field cleared after use, so a later
						// result without a new export is skipped.
						if(mSketchtalkEditingFilePath.exists()){
							mSketchtalkEditingFilePath.delete();
						}
						mSketchtalkEditingFilePath = null;
						mTargetView.postInvalidate();
					}catch(Exception e){
						HNKAppManager.showToast("Error!");
					}
				}
				break;
		}
		// Called after all branches, including those that already called finish().
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only one banner exists, so the else-if reaches the default banner only when the
		// mBannerAdIgaw one is absent.
		if(mBannerAdIgaw!=null){
			mBannerAdIgaw.resume();
		}else if(mBannerAd!=null){
			mBannerAd.reloadAd();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(mBannerAdIgaw!=null){
			mBannerAdIgaw.pause();
		}else if(mBannerAd!=null){
			mBannerAd.pause();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The working bitmap is owned by this activity and is recycled here. Output bitmaps were
		// already recycled in finishCrop.
		if(mImageBitmap != null && !mImageBitmap.isRecycled()){
			HNKBitmapManager.recycle(mImageBitmap);
		}
		
		if(mBannerAdIgaw!=null){
			mBannerAdIgaw.destroy();
		}
		if(mBannerAd!=null){
			mBannerAd.destroy();
		}
		mImageBitmap = null;
		mBannerAdIgaw = null;
		mBannerAd = null;
	}
	
	/**
	 * Guard shared by finishCrop and editBySketchTalk. It is set on the UI thread before the
	 * worker starts and cleared by the worker after finish().
	 */
	boolean mIsCropping = false;
	public void finishCrop(){
		if(mImageBitmap != null && !mImageBitmap.isRecycled() && !mIsCropping){
			mIsCropping = true;
			
			System.gc();
			findViewById(R.id.dim_loading).setVisibility(View.VISIBLE);

			// Masking and file writing run on a separate thread while the dim overlay blocks
			// input. The thread ends by setting the result and finishing the activity.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Vector<HNKCropShape> shapeList = mTargetView.getShapeList();
					RectF cropBound = mTargetView.getCropBound();

					// With no shapes, the whole image is saved as it is, and outBitmap stays the
					// same object as mImageBitmap.
					Bitmap outBitmap = mImageBitmap;

					if(shapeList.size() != 0){
						Paint p;

						float boundaryWidth = cropBound.width();
						float boundaryHeight = cropBound.height();

						// Output size is the crop bound truncated to whole pixels. eraseColor(0)
						// makes it fully transparent before the mask is drawn.
						outBitmap = HNKBitmapManager.createBitmap((int) boundaryWidth, (int) boundaryHeight, Config.ARGB_8888);
						outBitmap.eraseColor(0);

						Canvas outCanvas = new Canvas(outBitmap);

						p = new Paint();
						p.setAntiAlias(true);
						p.setColor(Color.WHITE);
						p.setStyle(Paint.Style.FILL);

						Path p2 = new Path();
						for(int i = 0; i < shapeList.size(); ++i){
							p2.reset();
							p2.addPath(shapeList.get(i).mPath);
							p2.close();
							// Shape paths are in image coordinates. Offsetting by the bound's
							// top-left corner places them in output coordinates; for example, left
							// 50 and top 20 move image point (50, 20) to (0, 0).
							p2.offset(-cropBound.left, -cropBound.top);
							outCanvas.drawPath(p2, p);
						}

						p = new Paint();
						p.setAntiAlias(true);
						p.setFilterBitmap(true);
						// SRC_IN keeps image pixels only where the white shapes were filled, so
						// the area outside every shape stays transparent.
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						outCanvas.drawBitmap(mImageBitmap, (int) -cropBound.left, (int) -cropBound.top, p);
					}

					boolean isOpaque = HNKBitmapEffects.isOpaque(outBitmap, 4);

					String fileName;
					// JPEG is used only when the caller allows it and the result is opaque.
					// Otherwise PNG is used so that transparency outside the shapes survives.
					if(mAllowJpgOutput && isOpaque){
						fileName = ".cropped_image_" + System.currentTimeMillis() + ".jpg";
					}else{
						fileName = ".cropped_image_" + System.currentTimeMillis() + ".png";
					}

					File tempImgPath = new File(mOutputFolderPath, fileName);
					boolean saved = false;

					try{
						writeImage(outBitmap, tempImgPath, mAllowJpgOutput && isOpaque);
						saved = true;
						// Only a bitmap created here is recycled. The unmasked case saves
						// mImageBitmap itself, which stays owned by the activity.
						if(outBitmap != mImageBitmap){
							HNKBitmapManager.recycle(outBitmap);
						}
					}catch (Exception e){
						e.printStackTrace();
					}

					// A failed write returns RESULT_CANCELED and no path.
					if(saved){
						Intent i = new Intent();
						i.putExtra(OUTPUT_IMG_OUT_FILE_PATH, tempImgPath.getPath());
						setResult(RESULT_OK, i);
					}else{
						setResult(RESULT_CANCELED);
					}
					finish();
					mIsCropping = false;
				}
			});
			
			t.start();
		}
	}
	
	public void editBySketchTalk(){
		// Also refused while a crop is being saved, so the export does not race finishCrop over
		// mImageBitmap.
		if(mImageBitmap == null || mImageBitmap.isRecycled() || mIsCropping){
			return;
		}
		
		String packageName = null;
		int version = 0;
		try{
			// versionCode of the editor package. It stays 0 when the package is not installed,
			// which sends the user to the install prompt.
			version = getPackageManager().getPackageInfo("com.hl.sketchtalk", PackageManager.GET_ACTIVITIES).versionCode;
			packageName = "com.hl.sketchtalk";
		}catch(NameNotFoundException e1){
		}
		
		// Editor versions below 90, including a missing editor, get the prompt dialog instead of
		// the hand-off.
		if(version < 90){
			final HNKDialog d = new HNKDialog(this);
			d.setIcon(R.drawable.sketchtalk_icon);
			d.setTitle(getString(R.string.hnk_ui_crop_activity_connect_to_sketchtalk));

			if (STORE_TYPE == 1){
				d.setMessage(getString(R.string.hnk_ui_crop_activity_sketchtalk_tstore));
				d.setNegativeButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						mSketchTalkButton.setEnabled(true);
					}
				});
			}else{
				d.setMessage(getString(R.string.hnk_ui_crop_activity_sketchtalk_playstore));
				// Opens the editor's store page through an ACTION_VIEW intent.
				d.setPositiveButton(R.string.hnk_move, new HNKDialog.OnClickListener()
				{
					@Override
					public void onClick(Dialog dialog, int which)
					{
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						Uri uri = Uri.parse("market://details?id=com.hl.sketchtalk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						mSketchTalkButton.setEnabled(true);
					}
				});
				d.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener()
				{
					@Override
					public void onClick(Dialog dialog, int which)
					{
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						mSketchTalkButton.setEnabled(true);
					}
				});
			}
			d.show();
		}else{
			// Copied into a final local so the callback can reach it; it is non-null only when the
			// package was found.
			final String sketchtalkPackage = packageName;
			HNKProgressDialogTask pd = new HNKProgressDialogTask(
					HNKCropActivity.this,
					getString(R.string.hnk_ui_login_activity_in_progress), 
					null,
					new HNKProgressDialogTask.ProgressCallback()
					{
						@Override
						public int run(HNKProgressDialogTask pd)
						{
							
							Vector<HNKCropShape> shapeList = mTargetView.getShapeList();
							RectF cropBound = mTargetView.getCropBound();
		
							float boundaryWidth = cropBound.width();
							float boundaryHeight = cropBound.height();
		
							// Builds the same masked crop as finishCrop, but always applies the
							// mask, even with no shapes.
							Bitmap outBitmap = HNKBitmapManager.createBitmap((int) boundaryWidth, (int) boundaryHeight, Config.ARGB_8888);
							outBitmap.eraseColor(0);
		
							Canvas outCanvas = new Canvas(outBitmap);
		
							Paint p = new Paint();
							p.setAntiAlias(true);
							p.setColor(Color.WHITE);
							p.setStyle(Paint.Style.FILL);
		
							Path p2 = new Path();
							for(int i = 0; i < shapeList.size(); ++i){
								p2.reset();
								p2.addPath(shapeList.get(i).mPath);
								p2.close();
								p2.offset(-cropBound.left, -cropBound.top);
								outCanvas.drawPath(p2, p);
							}
		
							p = new Paint();
							p.setAntiAlias(true);
							p.setFilterBitmap(true);
							p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							outCanvas.drawBitmap(mImageBitmap, (int) -cropBound.left, (int) -cropBound.top, p);
		
							boolean isOpaque = HNKBitmapEffects.isOpaque(outBitmap, 4);
		
							// Uses a fixed name, so each export overwrites the previous temp file
							// in the output folder.
							String fileName =  ".sketchtalk_image_tmp.png";
		
							mSketchtalkEditingFilePath = new File(mOutputFolderPath, fileName);
		
							try{
								writeImage(outBitmap, mSketchtalkEditingFilePath, isOpaque);
								HNKBitmapManager.recycle(outBitmap);
							}catch (Exception e){
								e.printStackTrace();
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										HNKAppManager.showToast("Error!");
									}
								});
								return 0;
							}
							
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The hand-off intent gives the full image size and uses the
									// temp file as both source and target. The edited file
									// therefore comes back at the same path that onActivityResult
									// reads.
									if(sketchtalkPackage != null){
										Intent i = new Intent();
										i.setClassName(sketchtalkPackage, sketchtalkPackage + ".HandwritingActivity");
										i.setAction("net.quarino.kakaothememaker.EDITIMG");
										i.putExtra("KTM_IMG_SOURCE_WIDTH", mImageBitmap.getWidth());
										i.putExtra("KTM_IMG_SOURCE_HEIGHT", mImageBitmap.getHeight());
										i.putExtra("KTM_IMG_SOURCE_NEW_IMG", false);
										i.putExtra("KTM_IMG_SOURCE_PATH", mSketchtalkEditingFilePath.getPath());
										i.putExtra("KTM_IMG_TARGET_PATH", mSketchtalkEditingFilePath.getPath());
										
										startActivityForResult(i, REQUEST_EDIT_BY_SKETCHTALK);
									}
								}
							});
							
							return 0;
						}
					}, 
					null); 
		
			// Not cancelable, so the export finishes before the editor is launched.
			pd.setCancelable(false);
			pd.execute();

		}
	}

	/** Writes the bitmap to the file as JPEG (quality 80) or PNG; the file is closed even when writing fails. */
	private static void writeImage(Bitmap bitmap, File file, boolean jpg) throws IOException {
		// createNewFile only ensures the file exists; FileOutputStream then truncates it, so an
		// earlier file with the same name is fully replaced.
		if(!file.exists()){
			file.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try{
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			if(jpg){
				bitmap.compress(CompressFormat.JPEG, 80, bos);
			}else{
				// PNG is lossless, so the quality value of 100 has no effect; only the JPEG branch
				// uses quality.
				bitmap.compress(CompressFormat.PNG, 100, bos);
			}
			bos.close();
		}finally{
			fos.close();
		}
	}
}
