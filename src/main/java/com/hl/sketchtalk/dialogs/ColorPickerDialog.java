/*
 * Shows a dialog for choosing pen color, opacity, brush size and pen. A touch on the color chart
 * picks an opaque base color, the brightness bar shifts all three channels of that color, the
 * alpha bar picks opacity, and the brush bar maps a position to a size. Each handler redraws the
 * bars that depend on its value, updates the preview and the hex field, then reports the combined
 * ARGB color, brush size and pen name through setColorCallback. Recent colors are persisted in
 * shared preferences under numbered keys, and the bitmaps the dialog creates are tracked in
 * mBitmaps and recycled in dismiss.
 */
package com.hl.sketchtalk.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.Pen;
import com.hl.sketchtalk.managers.PenManager;
import com.hl.sketchtalk.util;

import java.util.Vector;

/**
 * Selection state lives in fields shared by all the listeners, so each handler reads the values
 * the others last wrote.
 */
public class ColorPickerDialog extends Dialog
{
	HandwritingActivity mActivity;
	
	PenManager mPenManager;
	
	public interface setColorCallback
	{
		/**
		 * finished is false while a finger drags and true on release, a click or the finish
		 * button.
		 */
		public void setResultColor(int color, float brushSize, String penName, boolean finished);
	}
	
	/**
	 * Most handlers call this without a null check, so setCallback must run before the user
	 * touches any control.
	 */
	ColorPickerDialog.setColorCallback mCallback;
	
	public void setCallback(ColorPickerDialog.setColorCallback callback)
	{
		mCallback = callback;
	}
	
	/**
	 * Lets the anonymous listeners reach the dialog itself, as the finish button does with
	 * self.cancel().
	 */
	ColorPickerDialog self = this;
	
	//This is the holder for the preview of what the current color is.
	LinearLayout mColorPreview;
	/**
	 * Holds one FrameLayout per recent color, each tagged with its color int so duplicates can be
	 * detected.
	 */
	LinearLayout mRecentColors;
	/**
	 * Holds one ImageView per pen from the PenManager, added by loadPensFromManager.
	 */
	LinearLayout mBrushes;
	/**
	 * Shows the current color as a hex string and also accepts typed hex input.
	 */
	EditText mColorID;
	
	//This holds the base image used for our color selection map.  Used to read the color off of.
	BitmapWrapper mColorMap;
	//The imageview displaying the current color chart base
	ImageView mColorMapImageView;
	
	//Bitmap used to create the alpha selection bar
	BitmapWrapper mAlphaMask;
	//Bitmap for the base of the alpha selection
	BitmapWrapper mAlphaBackground;

	//The seekbar for the alpha and attached to the brightness selection
	BitmapWrapper mSeekbar;
	
	//Bitmaps used for the alpha and saturation selection areas
	BitmapWrapper mAlphaDrawingBitmap;
	/**
	 * Both drawing bitmaps are as wide as the alpha background and as tall as the seekbar thumb,
	 * so the thumb fits vertically over the bar.
	 */
	BitmapWrapper mSaturationDrawingBitmap;
	//Canvases used for drawing the alpha and saturation selection areas
	Canvas mAlphaSelectionCanvas;
	/**
	 * Draw into mAlphaDrawingBitmap and mSaturationDrawingBitmap, which the image views display
	 * directly, so drawing followed by invalidate updates the screen.
	 */
	Canvas mSaturationSelectionCanvas;


	/**
	 * The untouched brush size artwork, copied onto mBrushSizeBitmap before the thumb is drawn on
	 * each update.
	 */
	BitmapWrapper mBrushSizeBitmapOriginal;
	BitmapWrapper mBrushSizeBitmap;
	Canvas mBrushSizeCanvas;
	ImageView mBrushSizeImageView;
	

	
	//Width of he color chart
	float mColorMapWidth;
	//Height of the color chart
	float mColorMapHeight;
	//Width of the main views.  All views are the same width
	int mViewsWidth;
	
	//The base bitmap used for the alpha selection.  We draw the alpha onto a clean pixel row, then draw that
	//bitmap onto the canvas for each row.
	BitmapWrapper mAlphaColorBar;
	/**
	 * One-pixel-high strip of brightness shades for the current base color, rebuilt on every
	 * brightness update.
	 */
	BitmapWrapper mBrightnessColorBar;
	
	/**
	 * Pen whose name is sent with each callback; replaced when the user clicks a pen icon.
	 */
	Pen mSelectedPen;
	
	/**
	 * Opaque base color taken from the chart, a recent color or typed hex; these defaults are
	 * replaced in the constructor.
	 */
	int mCurrentSelectedColor = 0xFFFF0000;
	/**
	 * Base color after the brightness shift; its RGB, combined with mCurrentSelectedAlpha, is what
	 * gets reported.
	 */
	int mCurrentBrightenColor = 0xFFFF0000;
	/**
	 * Opacity from 0 to 255, kept apart from the RGB fields.
	 */
	int mCurrentSelectedAlpha = 255;
	int mCurrentBrushSize = 20;

	ImageView mAlphaSelecImageView;
	ImageView mSaturationImageView;
	
	/**
	 * Every bitmap the dialog creates is added here so dismiss can recycle them all.
	 */
	private Vector<BitmapWrapper> mBitmaps = new Vector<BitmapWrapper>();
	
	
	/**
	 * Lets a pen click clear the highlight from every pen icon before highlighting the chosen one.
	 */
	private Vector<ImageView> mPenImageViews = new Vector<ImageView>();
	
	//The shortcut to the current scroll position of the alpha selector
	private int mPrivAlphaPos = -1;

	//The shortcut to the current scroll position of the brightness selector
	private int mPrivBrightnessPos = -1;
	
	/**
	 * Last brush thumb x position, or -1 when it must be derived from mCurrentBrushSize.
	 */
	private int mPrivBrushPos = -1;
	
	
	
	/**
	 * Builds views, bitmaps and listeners in one pass; values that need the laid-out view size are
	 * read later in posted runnables.
	 */
	public ColorPickerDialog(HandwritingActivity activity, PenManager pm, int xpos, int ypos)
	{
	     super(activity);
	     mActivity = activity;
	     this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     mPenManager = pm;
	     
	     // Changes the window attributes object in place to center the dialog.
	     WindowManager.LayoutParams lp = this.getWindow().getAttributes();
	     
	     
	     lp.gravity = Gravity.CENTER;
	     
	     
	     this.setCanceledOnTouchOutside(true);
	     
	    this.getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner);
	    this.setContentView(R.layout.color_chart);
	    
        // The pen color arrives as one ARGB int and is split into an opaque RGB base and a
        // separate alpha so each bar can change one part.
        int curColor = pm.getPenColor();
        int curSize = (int) pm.getMaxPenSize();
       
	    mCurrentSelectedColor = Color.rgb(Color.red(curColor), Color.green(curColor), Color.blue(curColor));
	    mCurrentBrightenColor = mCurrentSelectedColor;
	    mCurrentSelectedAlpha = Color.alpha(curColor);
	    mCurrentBrushSize = curSize;
	     
	    mColorMapImageView = (ImageView) findViewById(R.id.color_chart);
	    mColorMap = new BitmapWrapper(mActivity.getResources(), R.drawable.color_chart);
	    this.mBitmaps.add(mColorMap);
	    mColorMapImageView.setImageBitmap(mColorMap.getBitmap());
	    
	    
	    
	    // Runs after layout, because the view size is zero before then; updateColorPicker divides
	    // touch coordinates by these sizes.
	    mColorMapImageView.post(new Runnable()
	    {
            @Override
            public void run()
            {
           	 mColorMapWidth = mColorMapImageView.getWidth();
           	 mColorMapHeight = mColorMapImageView.getHeight();
            }
	    });
	    
	    
	    mAlphaSelecImageView = (ImageView) findViewById(R.id.alpha);
	    
	    mSaturationImageView = (ImageView) findViewById(R.id.saturation);
	    
	    mBrushSizeImageView = (ImageView) findViewById(R.id.brush_size_img_view);
	    
	     
	    mColorPreview = (LinearLayout) findViewById(R.id.color_preview);
	    mBrushes = (LinearLayout) findViewById(R.id.brushes_layout);
	    mRecentColors = (LinearLayout)findViewById(R.id.recent_colors);
	    mColorID = (EditText) findViewById(R.id.color_id);
	    
	    
	     mAlphaMask = new BitmapWrapper(mActivity.getResources(), R.drawable.alpha_selection_alpha_mask);
	     mAlphaBackground = new BitmapWrapper(mActivity.getResources(), R.drawable.alpha_selection_trans_back);
	     mSeekbar = new BitmapWrapper(mActivity.getResources(), R.drawable.alpha_selection_selection_bar);
	     
	     mBrushSizeBitmapOriginal = new BitmapWrapper(mActivity.getResources(), R.drawable.brush_size);
	     // Same size as the alpha and saturation drawing bitmaps, so all three bars line up.
	     mBrushSizeBitmap = new BitmapWrapper(mAlphaBackground.getBitmap().getWidth(), mSeekbar.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);

	     //We first add all of the base bitmaps and draw on the blank base bitmaps so we can just recycle these
	     //bitmaps when we are done with the dialog.
	     
	     mAlphaDrawingBitmap = new BitmapWrapper(mAlphaBackground.getBitmap().getWidth(), mSeekbar.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
	     mSaturationDrawingBitmap = new BitmapWrapper(mAlphaBackground.getBitmap().getWidth(), mSeekbar.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);

	     //This is how all of the bitmaps are handled.  All bitmaps are kept in a vector so we guarantee that all of the
	     //bitmaps are freed when we dismiss the dialog.
	     mBitmaps.add(mAlphaMask);
	     mBitmaps.add(mAlphaBackground);
	     mBitmaps.add(mSeekbar);
	     mBitmaps.add(mBrushSizeBitmapOriginal);
	     mBitmaps.add(mBrushSizeBitmap);
	     mBitmaps.add(mAlphaDrawingBitmap);
	     mBitmaps.add(mSaturationDrawingBitmap);
	     
	     
	     mAlphaSelectionCanvas = new Canvas(mAlphaDrawingBitmap.getBitmap());
	     mSaturationSelectionCanvas = new Canvas(mSaturationDrawingBitmap.getBitmap());	     
	     mBrushSizeCanvas = new Canvas(mBrushSizeBitmap.getBitmap());

	     mBrushSizeImageView.setImageBitmap(mBrushSizeBitmap.getBitmap());
	     mAlphaSelecImageView.setImageBitmap(mAlphaDrawingBitmap.getBitmap());
	     mSaturationImageView.setImageBitmap(mSaturationDrawingBitmap.getBitmap());

	    	try {
				// Writes the starting color into the hex field; this happens while the field is
				// not focused, so the text watcher ignores it.
				updateColorIDFromColor(curColor);
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
    
	    // Matches the color chart bitmap width.
	    mViewsWidth = mColorMap.getBitmap().getWidth();

	    
	    mColorPreview.setBackgroundColor(curColor);
	    
	    // Draws all three bars after layout; with -1 and false, each bar works out its thumb
	    // position from the current color, alpha and size.
	    mAlphaSelecImageView.post(new Runnable() 
	    {
			@Override
			public void run()
			{
				try {
					updateBrightnessSelectionBar(-1, false);
					updateAlphaSelectionBar(-1, false);
					updateBrushSizeBar(-1, false);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
	
	    });

	    // Only afterTextChanged does work; it parses typed hex and resets the selection to that
	    // color.
	    mColorID.addTextChangedListener(new TextWatcher()
	    {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// The focus check lets text set by updateColorIDFromColor pass without being
				// parsed again, since every touch handler clears focus first.
				if(mColorID.isFocused())
				{
					String hexText = mColorID.getText().toString();
					int color = util.toIntForHEX(hexText);
					
					// The parsed color becomes both base and brightened color, so the brightness
					// bar is rebuilt around it with the thumb at the exact match.
					mCurrentSelectedColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
					mCurrentBrightenColor = mCurrentSelectedColor;
					mCurrentSelectedAlpha = Color.alpha(color);

					mColorPreview.setBackgroundColor(color);

				    mAlphaSelecImageView.post(new Runnable() 
				    {
						@Override
						public void run()
						{
							// Clearing the cached positions makes both bars search for the thumb
							// position that fits the new color.
							mPrivBrightnessPos = -1;
							mPrivAlphaPos = -1;
							
							
							try {
								updateBrightnessSelectionBar(-1, false);
								updateAlphaSelectionBar(-1, false);
								updateBrushSizeBar(-1, false);
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}
				    });
				    

					

					// Reported as not finished, because typing may still change the value.
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), false);
				}
			}
	    });

	    
		     
		// Alpha bar: sets opacity from the touch x, then refreshes the preview and hex field.
		mAlphaSelecImageView.setOnTouchListener(new View.OnTouchListener() 
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Clears focus so the hex text written below is not treated as typed input.
				mColorID.clearFocus();
				
				try {
					mCurrentSelectedAlpha  = updateAlphaSelectionBar(event.getX(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}					
				int color = Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor));


				mColorPreview.setBackgroundColor(color);
				try {
					updateColorIDFromColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				// ACTION_DOWN and other actions update the display without calling back.
				if(event.getAction() == MotionEvent.ACTION_MOVE)
			    {
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), false);
			    }
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), true);
				}
				
				return true;
			}
		});
		

		// Brightness bar: sets the brightened color from the touch x, then recolors the alpha bar
		// to match.
		mSaturationImageView.setOnTouchListener(new View.OnTouchListener() 
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mColorID.clearFocus();
				
				try {
					// Runs before the alpha update because updateAlphaSelectionBar paints the bar
					// with mCurrentBrightenColor.
					mCurrentBrightenColor = updateBrightnessSelectionBar(event.getX(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Keeps the alpha thumb where it was (mPrivAlphaPos) and repaints only the
					// colors.
					updateAlphaSelectionBar(-1, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				int color = Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor));

				mColorPreview.setBackgroundColor(color);
				try {
					updateColorIDFromColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				if(event.getAction() == MotionEvent.ACTION_MOVE)
			    {
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), false);
			    }
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), true);
				}
				
				return true;
			}
		});
		
		
		// Color chart: picks a new base color, then rebuilds the brightness and alpha bars around
		// it.
		mColorMapImageView.setOnTouchListener(new View.OnTouchListener()
	    {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mColorID.clearFocus();
					

   				// Forces updateBrightnessSelectionBar to look for the thumb column that matches
   				// the new base color.
   				mPrivBrightnessPos = -1;

				
				mCurrentSelectedColor = updateColorPicker(event.getX(), event.getY());
				
				try {
					// Returns the pixel under the thumb at the best-match column, so the
					// brightened color starts at or near the picked color.
					mCurrentBrightenColor = updateBrightnessSelectionBar(-1, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
	           		updateAlphaSelectionBar(-1, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				int color = Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor));

				mColorPreview.setBackgroundColor(color);
											
				try {
					updateColorIDFromColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(event.getAction() == MotionEvent.ACTION_MOVE)
			    {
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), false);
			    }
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), true);
				}
				
				return true;
			}
	    });
		
		
		
		// Brush bar: sets the size only; the color, preview and hex field stay as they are.
		mBrushSizeImageView.setOnTouchListener(new View.OnTouchListener() 
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mCurrentBrushSize = updateBrushSizeBar(event.getX(), true);
				if(event.getAction() == MotionEvent.ACTION_MOVE)
			    {
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), false);
			    }
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), true);				
				}
				return true;
				
			}
		});
		
		// Reports the final values, saves the color as a recent one, and closes the dialog.
		Button finish = (Button) findViewById(R.id.finish_selection);
		finish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), true);					
				int color = Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor));
				// isNew is true, so the color is persisted unless it is already in the recent
				// list, in which case addColorToRecentList returns early.
				addColorToRecentList(color, true);	
				self.cancel();
			}
		});
		
		// Assigned after the listeners are registered; every callback reads it at event time.
		mSelectedPen = mPenManager.getSelectedPen();
		
		
		// numColors counts every color ever saved, so keys run from color0 to color(numColors-1).
		int numColors = HandwritingActivity.getActivity().getSystemManager().getPreference().getInt("numColors", 0);
		int startIndex = 0;
		// Only the newest 20 are shown; with numColors 25, startIndex is 5 and keys color5 through
		// color24 are loaded.
		if(numColors > 20)
			startIndex = numColors - 20;
		for(int i = startIndex; i < numColors; i++)
		{
			int color = HandwritingActivity.getActivity().getSystemManager().getPreference().getInt("color" + i, 0);
			addColorToRecentList(color, false);
		}
		// With no saved colors, eight defaults are added as new, so they are persisted and the
		// next opening loads them from preferences.
		if(numColors == 0)
		{
			addColorToRecentList(0xFFFFFFFF, true);
			addColorToRecentList(0xFF888888, true);
			addColorToRecentList(0xFF444444, true);
			addColorToRecentList(0xFF00FFFF, true);
			addColorToRecentList(0xFFFF00FF, true);
			addColorToRecentList(0xFF00FF00, true);
			addColorToRecentList(0xFFFFFF00, true);
			addColorToRecentList(0xFFFF0000, true);
		}
		loadPensFromManager();
	}

	
	/**
	 * Writes the hex string on the UI thread through runOnUiThread, because callers may run in
	 * posted or touch contexts.
	 */
	private void updateColorIDFromColor(final int color) throws Exception
	{
		if(this.mColorID != null)
		{

			mActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					mColorID.setText(util.toHexString(color));
				}
				
			});
		}
		
	}

	/**
	 * Adds a clickable icon for each pen in the manager and highlights the currently selected one.
	 */
	private void loadPensFromManager()
	{
		for(int i = 0; i < mPenManager.getAllPens().size(); i++)
		{
			final Pen pen = mPenManager.getAllPens().get(i);
			BitmapWrapper bm = pen.getBitmapWrapper();
			ImageView iv = new ImageView(mActivity);
			iv.setImageBitmap(bm.getBitmap());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The sizes are raw pixel values, not density-scaled units.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 35);
			lp.rightMargin = 10;
			mBrushes.addView(iv, lp);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the highlight from every icon, then highlights only the clicked one
					// below.
					for(int i = 0; i < mPenImageViews.size(); i++)
					{
						mPenImageViews.get(i).setBackgroundColor(0);
					}
					mSelectedPen = pen;
					// Sends the pen name of the clicked pen as finished, so the pen switch takes
					// effect at once.
					mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, pen.getPenName(), true);
					v.setBackgroundColor(0xFF888888);
				}

			});
			this.mPenImageViews.add(iv);
			if(pen == mPenManager.getSelectedPen())
			{
				iv.setBackgroundColor(0xFF888888);
			}
		}
	}
	/**
	 * Adds a color to recent colors list
	 * @param color
	 */
	public void addColorToRecentList(final int color, boolean isNew)
	{
		// A duplicate color returns before anything is persisted or added, so each color appears
		// at most once in the strip.
		for(int i = 0; i < mRecentColors.getChildCount(); i++)
		{
			if((Integer) mRecentColors.getChildAt(i).getTag() == color)
				return;
		}

		//New colors are stored in the preferences
		if(isNew)
		{
			// Appends under key "color" + numColors, then increments numColors and commits both.
			int numColors = HandwritingActivity.getActivity().getSystemManager().getPreference().getInt("numColors", 0);
			HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor().putInt("color" + numColors, color);
			SharedPreferences.Editor preferenceEditor = HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor();
			numColors++;
			preferenceEditor.putInt("numColors", numColors);
			HandwritingActivity.getActivity().getSystemManager().getPreferenceEditor().commit();
		}

		// The patterned background layer sits under the color layer so translucent colors show
		// something behind them.
		FrameLayout frame = new FrameLayout(mActivity);
		
		//This creates the small squares next to the pens to choose from
		LinearLayout back = new LinearLayout(mActivity);
		back.setBackgroundResource(R.drawable.repeat_transparent);
		LinearLayout colorlayout = new LinearLayout(mActivity);
		colorlayout.setBackgroundColor(color);
		frame.addView(back, -1, -1);
		frame.addView(colorlayout, -1, -1);
		
		mRecentColors.addView(frame, new ViewGroup.LayoutParams(35, 35));
		// The tag is what the duplicate check above compares against.
		frame.setTag(color);
		frame.setOnClickListener(new View.OnClickListener() 
		{
				@Override
				public void onClick(View v)
				{
					// Restores base color and alpha from the saved ARGB and resets both cached
					// thumb positions so the bars realign to it.
					mCurrentSelectedColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
					mCurrentBrightenColor = mCurrentSelectedColor;
					mCurrentSelectedAlpha = Color.alpha(color);
					mPrivBrightnessPos = -1;
					mPrivAlphaPos = -1;
					
					mColorPreview.setBackgroundColor(color);
					try 
					{
						updateBrightnessSelectionBar(-1, false);
						updateAlphaSelectionBar(-1, false);
						updateColorIDFromColor(color);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					if(mCallback != null)
					{
						mCallback.setResultColor(Color.argb(mCurrentSelectedAlpha, Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)), mCurrentBrushSize, mSelectedPen.getPenName(), true);
					}
				}
		});
	}

	
	/**
	 * Updates the alpha selection bar
	 * @param xpos
	 * @throws Exception 
	 */
	private int updateAlphaSelectionBar(float xpos, boolean updatePos) throws Exception
	{		
		// The previous strip is recycled before a new one is made; each new strip is also added to
		// mBitmaps.
		if(mAlphaColorBar != null)
			mAlphaColorBar.recycle();
		
		mAlphaColorBar = new BitmapWrapper(mAlphaMask.getBitmap().getWidth(), mAlphaMask.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		
		this.mBitmaps.add(mAlphaColorBar);
		
		
		// Builds one row whose alpha comes from the mask's row 0 and whose RGB is the brightened
		// color, giving a fade across the width.
		for(int i = 0; i < mAlphaMask.getBitmap().getWidth(); i++)
		{
			mAlphaColorBar.getBitmap().setPixel(i, 0, Color.argb(Color.alpha(mAlphaMask.getBitmap().getPixel(i, 0)), Color.red(mCurrentBrightenColor), Color.green(mCurrentBrightenColor), Color.blue(mCurrentBrightenColor)));
		}
		
		// Clears the previous drawing so the old thumb does not remain visible.
		if(mAlphaDrawingBitmap.isWritable())
			mAlphaDrawingBitmap.getBitmap().eraseColor(0);
		
		// Half the height difference centers the bar vertically inside the taller thumb area.
		float diff = mSeekbar.getBitmap().getHeight()-mAlphaBackground.getBitmap().getHeight();
		
		mAlphaSelectionCanvas.drawBitmap(mAlphaBackground.getBitmap(),0, diff/2, null);
		
		// Repeats the one-row strip for each row of the background height to fill the bar.
		for(int i = 0; i < mAlphaBackground.getBitmap().getHeight(); i++)
		{
			mAlphaSelectionCanvas.drawBitmap(mAlphaColorBar.getBitmap(), 0, i+diff/2, null);
		}
		
		
		
		// With updatePos false, a cached position is reused; if none is cached, the column whose
		// mask alpha is closest to mCurrentSelectedAlpha is used.
		if(!updatePos)
		{
			if(mPrivAlphaPos > -1)
			{
				xpos = mPrivAlphaPos;
			}
			else
			{
				int pos = 0;
				float mindiff = 1000000;
				for(int i = 0; i < mAlphaMask.getBitmap().getWidth(); i++)
				{
					// Ties keep the first, leftmost column, because the test uses a strict
					// less-than.
					float curdiff = Math.abs(Color.alpha(mAlphaMask.getBitmap().getPixel(i,0)) - mCurrentSelectedAlpha);
					if(curdiff < mindiff)
					{
						mindiff = curdiff;
						pos = i;
					}

						
				}
				xpos = pos;
			}

		}
		
		// Clamps so the whole thumb bitmap stays inside the bar; the largest x is the mask width
		// minus the thumb width.
		if(xpos < 0)
			xpos = 0;
		if(xpos > this.mAlphaMask.getBitmap().getWidth() - mSeekbar.getBitmap().getWidth())
			xpos = this.mAlphaMask.getBitmap().getWidth() - mSeekbar.getBitmap().getWidth();
		
		mAlphaSelectionCanvas.drawBitmap(mSeekbar.getBitmap(), xpos, 0, null);
				
		// invalidate only works on the UI thread; postInvalidate is used from any other thread.
		if(HandwritingActivity.UI_THREAD == Thread.currentThread())
			mAlphaSelecImageView.invalidate();
		else
			mAlphaSelecImageView.postInvalidate();
		
		mPrivAlphaPos = (int) xpos;
		// Returns the mask alpha under the thumb's left edge, so the chosen opacity is read from
		// the same mask that drew the bar.
		return Color.alpha(mAlphaMask.getBitmap().getPixel((int)xpos, 0));
	}
	
	/**
	 * Updates the brightness selection bar
	 * @param xpos
	 * @throws Exception 
	 */
	private int updateBrightnessSelectionBar(float xpos, boolean updatePos) throws Exception
	{		
		
		//Make clean base bitmap. each time and draw on that bitmap, then redraw on the canvas.
		if(mBrightnessColorBar != null)
			mBrightnessColorBar.recycle();
		
		// Same width as the alpha mask, so both bars share one coordinate range.
		mBrightnessColorBar = new BitmapWrapper(mAlphaMask.getBitmap().getWidth(), mAlphaMask.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		this.mBitmaps.add(mBrightnessColorBar);

		
		
		
		//The differences here strive to find where the current selected color is on the line.  The color diff is the amount of color for the best candidate.
		float colorDiff = 1000000;
	
		for(int i = 0; i < mAlphaMask.getBitmap().getWidth(); i++)
		{
			// Maps column i to an offset from -250 up to just under 387.5; for a mask 255 px wide,
			// column 100 gives 100/255*637.5-250 = 0, the unchanged color.
			float ratio = ((float)i) /(float) mAlphaMask.getBitmap().getWidth();
			ratio = ratio * 255.0f * 2.5f - 250.0f;
			// Adds the same offset to each channel, so low columns darken toward black and high
			// ones lighten toward white.
			int red = (int) (Color.red(mCurrentSelectedColor) + ratio);
			int green = (int) (Color.green(mCurrentSelectedColor) + ratio);
			int blue = (int) (Color.blue(mCurrentSelectedColor) + ratio);
			
			// Clamps each channel to 0..255 before Color.rgb packs them.
			if(red < 0)
				red = 0;
			if(green < 0)
				green = 0;
			if(blue < 0)
				blue = 0;
			if(red > 255)
				red = 255;
			if(green > 255)
				green = 255;
			if(blue > 255)
				blue = 255;
			
			
			// Compares packed color ints, so the column with the unchanged color scores 0 and wins
			// unless an earlier column also scores 0.
			float colordiff = Color.rgb(red, green, blue) - mCurrentSelectedColor;
			if(Math.abs(colordiff) < colorDiff)
			{
				colorDiff = Math.abs(colordiff);
				// Columns are only chosen this way when no position is cached and no touch
				// position was given; otherwise the passed xpos is used, clamped below.
				if(updatePos == false && this.mPrivBrightnessPos == -1)
					xpos = i;
			}
			
			mBrightnessColorBar.getBitmap().setPixel(i, 0, Color.argb(255, red, green, blue));
	
		}
		
		
		// Cleared before redrawing so the old thumb is removed.
		this.mSaturationDrawingBitmap.getBitmap().eraseColor(0);
		
		float diff = mSeekbar.getBitmap().getHeight()-mAlphaBackground.getBitmap().getHeight();
		
		for(int i = 0; i < mAlphaBackground.getBitmap().getHeight(); i++)
		{
			// Uses the alpha background height and the same vertical offset as the alpha bar, so
			// both bars are drawn the same way.
			mSaturationSelectionCanvas.drawBitmap(mBrightnessColorBar.getBitmap(), 0, i+diff/2, null);
		}
		
		if(xpos < 0)
			xpos = 0;
		if(xpos > this.mAlphaMask.getBitmap().getWidth() - mSeekbar.getBitmap().getWidth())
			xpos = this.mAlphaMask.getBitmap().getWidth() - mSeekbar.getBitmap().getWidth();
		// Cached so later calls with updatePos false and a reset cache can be told apart from
		// calls with a fresh search.
		mPrivBrightnessPos = (int) xpos;
		mSaturationSelectionCanvas.drawBitmap(mSeekbar.getBitmap(), xpos, 0, null);

		if(HandwritingActivity.UI_THREAD == Thread.currentThread())
			this.mSaturationImageView.invalidate();
		else
			this.mSaturationImageView.postInvalidate();
		// Reads the shade from the strip under the thumb's left edge; it is always opaque, since
		// the strip was set with alpha 255.
		return mBrightnessColorBar.getBitmap().getPixel((int) xpos, 0);
	}
	
	
	
	/**
	 * Maps x to size linearly: size = x/4 + 3, and the reverse x = (size-3)*4.
	 */
	private int updateBrushSizeBar(final float xposIn, boolean updatePos)
	{			

		float xpos = xposIn;
		//Make clean base bitmap. each time and draw on that bitmap, then redraw on the canvas.
		mBrushSizeBitmap.getBitmap().eraseColor(0);
		// Redraws the original artwork each time so the previous thumb is covered.
		mBrushSizeCanvas.drawBitmap(mBrushSizeBitmapOriginal.getBitmap(), 0, 0, null);
		
		if(updatePos == false)
		{
			if(mPrivBrushPos > -1)
			{
				xpos = mPrivBrushPos;
			}
			else
			{
				// With size 20, x is (20-3)*4 = 68, and reading it back gives 68/4+3 = 20.
				xpos = (mCurrentBrushSize-3)*4;
			}
			
		}
		
		if(xpos < 0)
			xpos = 0;
		// Clamping also limits the size range: x 0 gives 3, and the right limit depends on the
		// bitmap and thumb widths.
		if(xpos > this.mBrushSizeBitmap.getBitmap().getWidth() - mSeekbar.getBitmap().getWidth())
			xpos = this.mBrushSizeBitmap.getBitmap().getWidth() - mSeekbar.getBitmap().getWidth();
		
		mBrushSizeCanvas.drawBitmap(mSeekbar.getBitmap(), xpos, 0, null);
		
		if(HandwritingActivity.UI_THREAD == Thread.currentThread())
			this.mBrushSizeImageView.invalidate();
		else
			this.mBrushSizeImageView.postInvalidate();
		mPrivBrushPos = (int) xpos;
		// The int cast drops any fraction, so four neighboring pixels map to the same size.
		return (int) (xpos/4+3);
	}
	
	

	
	
	/**
	 * Update the color picker and find what the current color is
	 * @param xpos
	 * @param ypos
	 * @return
	 */
	private int updateColorPicker(float xpos, float ypos)
	{
		//Ratio of bitmap width to the width of the current visible view
		float x = mColorMap.getBitmap().getWidth()*xpos/mColorMapWidth;
		//Ratio of bitmap height to the height of the current visible view
		float y = mColorMap.getBitmap().getHeight()*ypos/mColorMapHeight;
		
		// Converts view coordinates to bitmap pixels, e.g. a 300 px bitmap shown in a 600 px view
		// turns touch x 150 into x 75, then clamps to a valid pixel.
		if(x < 0)
			x = 0;
		if(x > mColorMap.getBitmap().getWidth()-1)
			x = mColorMap.getBitmap().getWidth()-1;
		if(y < 0)
			y = 0;
		if(y > mColorMap.getBitmap().getHeight()-1)
			y = mColorMap.getBitmap().getHeight()-1;
	
		
		// Returns the chart pixel as it is, including the chart's own alpha.
		return mColorMap.getBitmap().getPixel((int) x, (int) y);
	}




	/**
	 * We override this function to guarantee that all of the bitmaps are to be recycled when the dialog is dismissed.
	 */
	@Override
	public void dismiss()
	{
		// The views are detached before recycling so they never draw a recycled bitmap.
		super.dismiss();
		this.mBrushSizeImageView.setImageBitmap(null);
		this.mAlphaSelecImageView.setImageBitmap(null);
		this.mColorMapImageView.setImageBitmap(null);
		this.mSaturationImageView.setImageBitmap(null);
		// Recycles everything in mBitmaps, including each alpha and brightness strip created
		// during use; pen icons come from the pens and are not in this list.
		for(int i = 0; i < mBitmaps.size(); i++)
		{
			mBitmaps.get(i).recycle();
		}
	}
	

}
