/*
 * Lets the user place an imported bitmap on the drawing. The bitmap is shown in an inflated
 * overlay inside a FrameLayout: dragging the image moves it, eight edge and corner handles resize
 * it, and a seek bar in the top submenu rotates it. Each gesture updates the overlay's margins and
 * size in screen pixels. In step, it updates the mAbsolute fields, which hold the same rectangle
 * in canvas units by undoing the scale and translation of CanvasManager.savedMatrix2. The overlay
 * is 10 dip larger than the image, 5 dip on each side, and every conversion adds or removes that
 * border. show() adds the overlay and builds the menu, and confirming stamps the bitmap into the
 * active layer at the stored rectangle and angle.
 */
package com.hl.sketchtalk.components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.LayerManager;
import com.hl.sketchtalk.managers.ModeManager;
import com.hl.sketchtalk.managers.PenManager;
import com.hl.sketchtalk.managers.SystemManager;

public class ImageTransformerV2 {

	ViewGroup mView;
	
	FrameLayout mParent;
	ImageView mImageView;
	
	ImageView mBtnRotate;
	/**
	 * The eight resize handles in the order the constructor fills them; the rotation listener
	 * walks the whole array to fade them out or back in together.
	 */
	LinearLayout mSizeControls[];
	LinearLayout mLT;// left top
	LinearLayout mCT;// center top
	LinearLayout mRT;// right top
	LinearLayout mLC;// left center
	LinearLayout mRC;// right center
	LinearLayout mLB;// left bottom
	LinearLayout mCB;// center bottom
	LinearLayout mRB;// right bottom
	
	/**
	 * The same bitmap backs mCanvas and mImageView; it is recycled on confirm, or in destroy()
	 * when mbNeedRecycle is set.
	 */
	BitmapWrapper mOriginalBitmap;
	Canvas mCanvas;
	
	/**
	 * Image rectangle in canvas units without the 5 dip border; confirm places the bitmap with
	 * these, and updateRectAccordingToCanvasMatrix() turns them back into screen margins and size.
	 */
	float mAbsoluteLeft, mAbsoluteTop, mAbsoluteWidth, mAbsoluteHeight;
	/**
	 * Rotation in degrees from the seek bar, 0 to 360; above 0 it also makes drags invalidate the
	 * parent and hides the handles.
	 */
	int mCurAngle = 0;
	
	public ImageTransformerV2( LayoutInflater inflater, BitmapWrapper bm, FrameLayout parentLayout, final boolean bNeedRecycle ){

		this.mParent = parentLayout;
		this.mbNeedRecycle = bNeedRecycle;
		// Inflated with no root, so the overlay has no layout params until show() adds it to
		// mParent; every handler below casts them to FrameLayout params.
		this.mView = (ViewGroup)inflater.inflate( R.layout.newimageimporter, null );
		mImageView = (ImageView)mView.findViewById( R.id.img_image );
		mBtnRotate = (ImageView)mView.findViewById( R.id.btn_rotate );
		
		mSizeControls = new LinearLayout[8];
		mSizeControls[0] = mLT = (LinearLayout)mView.findViewById( R.id.resize_left_top );
		mSizeControls[1] = mCT = (LinearLayout)mView.findViewById( R.id.resize_top );
		mSizeControls[2] = mRT = (LinearLayout)mView.findViewById( R.id.resize_right_top );
		mSizeControls[3] = mLC = (LinearLayout)mView.findViewById( R.id.resize_left );
		mSizeControls[4] = mRC = (LinearLayout)mView.findViewById( R.id.resize_right );
		mSizeControls[5] = mLB = (LinearLayout)mView.findViewById( R.id.resize_left_bottom );
		mSizeControls[6] = mCB = (LinearLayout)mView.findViewById( R.id.resize_bottom );
		mSizeControls[7] = mRB = (LinearLayout)mView.findViewById( R.id.resize_right_bottom );
		
		mOriginalBitmap = bm;
		mCanvas = new Canvas( mOriginalBitmap.getBitmap() );
		mImageView.setImageBitmap( bm.getBitmap() );
		// FIT_XY stretches the bitmap to whatever size the handles give, matching confirm, which
		// also scales width and height independently.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// Flags are leftTranslate, topTranslate, adaptWidth, adaptHeight: a true translate flag
		// keeps the opposite edge fixed and moves this one, a false one keeps the left or top
		// fixed, and a false adapt flag leaves that dimension alone.
		mRT.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
				return updateRect( event, false, true, true, true );
			}// end method onTouch
		});
		
		mCT.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
				return updateRect( event, true, true, false, true );
			}// end method onTouch
		});
		
		mLT.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
				return updateRect( event, true, true, true, true );
			}// end method onTouch
		});	
		
		mRC.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
				return updateRect( event, false, true, true, false );
			}// end method onTouch
		});
		
		mLC.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
				return updateRect( event, true, true, true, false );
			}// end method onTouch
		});
		
		mRB.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {
				return updateRect( event, false, false, true, true );
			}// end method onTouch
		});
		
		mCB.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {	
				return updateRect( event, true, false, false, true );
			}// end method onTouch
		});
		
		mLB.setOnTouchListener( new View.OnTouchListener () {
			public boolean onTouch(View v, MotionEvent event) {	
				return updateRect( event, true, false, true, true );
			}// end method onTouch
		});		
		
		// dragging the image moves the whole transformer view
		mImageView.setOnTouchListener( new View.OnTouchListener () {
			
			// Drag state kept in the listener itself, apart from the same-named fields updateRect
			// uses.
			int startX, startY, startLeft, startTop;
			final int dip5 = HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 5 );
			final int dip10 = HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 10 );
			public boolean onTouch(View v, MotionEvent event) {
			
				// Raw screen coordinates suffice because only their difference from the down point
				// is used, so the parent's screen offset cancels out.
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();

				FrameLayout.LayoutParams layoutParams = null;
				layoutParams = (FrameLayout.LayoutParams)mView.getLayoutParams();
				
				float[] f = new float[9];
				// Values 0 and 4 are the x and y scale, 2 and 5 the translation; they are read on
				// every event so the current zoom and pan apply.
				CanvasManager.savedMatrix2.getValues( f );
				float dx = f[2];
				float dy = f[5];
				float sx = f[0];
				float sy = f[4];
				
				// Returning true for the down event keeps the following move events coming to this
				// listener.
				if( event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = x; startY = y;
					startLeft = mView.getLeft();
					startTop = mView.getTop();
				} else if( event.getAction() == MotionEvent.ACTION_MOVE) {

					int nx = x - startX, ny = y - startY;
					
					// Copies the current params so width and height stay as they are and only the
					// margins move.
					FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams( mView.getLayoutParams() );
					lo.gravity = Gravity.LEFT | Gravity.TOP;
					lo.leftMargin = ( startLeft + nx );
					lo.topMargin = ( startTop + ny );
					mParent.updateViewLayout( mView, lo );
					if( mCurAngle > 0 ){
						mParent.postInvalidate();
					}
					
					// Inverse of the placement in show(): with margin 300, dx 40, 5 dip at 10 px
					// and sx 2, the left is (300 - 40 + 10) / 2 = 135, and 135 * 2 - 10 + 40 gives
					// 300 back.
					mAbsoluteLeft = ( (float)lo.leftMargin - dx + dip5 ) / sx;
					mAbsoluteTop = ( (float)lo.topMargin - dy + dip5 ) / sy;					
					
				} else {
					// Up ends the gesture as handled; any other action, such as a cancel, reports
					// false.
					return event.getAction() == MotionEvent.ACTION_UP;
				}
				return true;
			}
		});		
		
		// Publishes this as the transformer in use; destroy() clears it, cancel() does not.
		SystemManager.mActiveTransformer = this;
	}
	
	public View getView(){
		return mView;
	}
	
	public void bringToFront(){
		mView.bringToFront();
	}
	
	public BitmapWrapper getBitmapWrapper(){
		return mOriginalBitmap;
	}
	
	public ImageView getImageView(){
		return mImageView;
	}
	
	public Canvas getCanvas(){
		return mCanvas;
	}
	
	/**
	 * When true, destroy() recycles mOriginalBitmap; otherwise destroy() leaves it alone.
	 */
	boolean mbNeedRecycle = false;
	/**
	 * Set once by setIsGeometry() and never cleared; this class only reports it back.
	 */
	boolean mbIsGeometry = false;
	public void setIsGeometry(){
		mbIsGeometry = true;
	}
	public boolean isGeometry(){
		return mbIsGeometry;
	}
	
	// [misc]
	private int startX, startY, startLeft, startRight, startTop, startBottom;
	
	/**
	 * Image size in canvas units with the border included, set on every resize; show() seeds them
	 * from the initial size only while they still hold -1.
	 */
	float mWidthForRotation = -1, mHeightForRotation = -1;
	/**
	 * Resizes the overlay from one handle's touch events and writes the matching canvas-space
	 * rectangle.
	 */
	private boolean updateRect( MotionEvent event, boolean leftTranslate, boolean topTranslate, boolean adaptWidth, boolean adaptHeight ){
		
		FrameLayout.LayoutParams fflp = (FrameLayout.LayoutParams)mView.getLayoutParams();
		
		float[] f = new float[9];
		CanvasManager.savedMatrix2.getValues( f );
		float dx = f[2];
		float dy = f[5];
		float sx = f[0];
		float sy = f[4];		
		
		// minimum size of the view in pixels
		int DISTANCE_THRESHOLD = 100;
		int dip5 = HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 5 );
		int dip10 = HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 10 );
		int[] parentLoc = new int[2];
		mParent.getLocationOnScreen(parentLoc);
		// Converted to the parent's coordinates so they compare directly with the view edges
		// captured on the down event.
		int x = (int) event.getRawX() - parentLoc[0];
		int y = (int) event.getRawY() - parentLoc[1];		
		
		if( event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = x; startY = y;
			startLeft = mView.getLeft();
			startRight = mView.getLeft() + mView.getWidth();
			startTop = mView.getTop();
			startBottom = mView.getTop() + mView.getHeight();
		} else if( event.getAction() == MotionEvent.ACTION_MOVE ) {
			
			ViewGroup.LayoutParams lp = mView.getLayoutParams();
			int width = lp.width;
			int height = lp.height;
			
			// Size for this move, from the fixed left edge to the finger or from the finger to the
			// fixed right edge: with startLeft 200, startRight 500 and x 150, a left handle gives
			// 500 - 150 = 350, a right handle -50, which the clamp below raises to 100.
			int left = !leftTranslate ? ( x - startLeft ) : ( startRight - x );
			int top = !topTranslate ? ( y - startTop ) : ( startBottom - y );
			
			boolean okWidth = true;
			boolean okHeight = true;
			// Sizes at or under the threshold are raised to it, and the flag then stops this event
			// from moving the margin.
			if( left <= DISTANCE_THRESHOLD ){
				left = DISTANCE_THRESHOLD;
				okWidth = false;
			}
			if( top <= DISTANCE_THRESHOLD ){
				top = DISTANCE_THRESHOLD;
				okHeight = false;
			}			
			if( adaptWidth ){
				// These use the size this move lays out.
				mAbsoluteWidth = ( (float)left - dip10 ) / sx;
				mWidthForRotation = (float)left / sx;
				lp.width = left;
			}
			if( adaptHeight ){
				mAbsoluteHeight = ( (float)top - dip10 ) / sy;
				mHeightForRotation = (float)top / sy;
				lp.height = top;
			}
			
			// Size first, then margins, because keeping the fixed edge in place means moving the
			// margin by the new size.
			mParent.updateViewLayout( mView, lp );
			
			FrameLayout.LayoutParams fflp2 = (FrameLayout.LayoutParams)mView.getLayoutParams();
			FrameLayout.LayoutParams flp = fflp2;

			// For a moving left edge the margin becomes the fixed right edge minus the new width,
			// e.g. 500 - 350 = 150; otherwise the current margin is kept.
			int nl = !leftTranslate ? fflp2.leftMargin : ( startRight - left );
			int nt = !topTranslate ? fflp2.topMargin : ( startBottom - top );
			
			// Margin and absolute left or top change only when the size was not clamped and this
			// handle adapts that dimension.
			if( okWidth && adaptWidth ){
				mAbsoluteLeft  = ( (float)nl - dx + dip5 ) / sx;
				flp.leftMargin = nl;
			}
			if( okHeight && adaptHeight ){
				mAbsoluteTop   = ( (float)nt - dy + dip5 ) / sy;
				flp.topMargin  = nt;
			}
			
			mParent.updateViewLayout( mView, flp );
		} else {
			return event.getAction() == MotionEvent.ACTION_UP;
		}
		
		return true;
	}
	
	// [misc]
	public void show( int absoluteLeft, int absoluteTop, int absoluteWidth, int absoluteHeight ){
		
		final ViewGroup vg = mView;
		
		boolean bExistFlag = false;
		// Checks whether the overlay is already a child, so a repeated call updates its layout
		// instead of adding it twice.
		for( int k = 0; k < mParent.getChildCount(); ++k ){
			if( mParent.getChildAt( k ) == vg ){
				bExistFlag = true;
				break;
			}
		}
		
		mAbsoluteLeft = absoluteLeft;
		mAbsoluteTop = absoluteTop;
		mAbsoluteWidth = absoluteWidth;
		mAbsoluteHeight = absoluteHeight;
		
		if( mWidthForRotation == -1 ){
			mWidthForRotation = mAbsoluteWidth;
		}
		if( mHeightForRotation == -1 ){
			mHeightForRotation = mAbsoluteHeight;
		}
		
		float[] f = new float[9];
		// Reads CanvasManager.matrix, while drags, resizes and updateRectAccordingToCanvasMatrix()
		// read CanvasManager.savedMatrix2.
		CanvasManager.matrix.getValues( f );
		float dx = f[2];
		float dy = f[5];
		float sx = f[0];
		float sy = f[4];		
		
		// Floor on the position and ceil on the size keep the whole image inside the overlay,
		// shifted 5 dip and grown 10 dip for the border.
		int screenLeft = (int)Math.floor( absoluteLeft * sx - HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 5 ) + dx );
		int screenTop = (int)Math.floor( absoluteTop * sy - HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 5 ) + dy );
		int screenWidth = (int)Math.ceil( absoluteWidth * sx + HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 10 ) );
		int screenHeight = (int)Math.ceil( absoluteHeight * sy + HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 10 ) );
		FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams( screenWidth, screenHeight );

		lo.gravity = Gravity.LEFT | Gravity.TOP;
		lo.leftMargin = screenLeft;
		lo.topMargin = screenTop;
		if( ! bExistFlag ){
			mParent.addView( vg, lo );
		} else {
			mParent.updateViewLayout( vg, lo );
		}

		
		
		// Rebuilds the top submenu: a selector icon chosen by the current pen-type tag, then okay,
		// cancel, a separator and the rotation bar.
		HandwritingActivity.getActivity().getTopMenu().clearSubMenu();
		if( ((Integer)TopMenu.mPenTypeSelector.getTag()).intValue() == ModeManager.MODE_RECT_SELECTOR ){ 
			HandwritingActivity.getActivity().getTopMenu().addImgComponentToSubmenu( R.drawable.pantype_selector , null );
		} else {
			HandwritingActivity.getActivity().getTopMenu().addImgComponentToSubmenu( R.drawable.pantype_free_selector , null );
		}
		HandwritingActivity.getActivity().getTopMenu().addImgTextComponentToSubmenu( R.drawable.confirm , R.string.okay, new View.OnClickListener () {
			public void onClick(View arg0) {
				// With no active layer the click does nothing, not even destroy().
				if( SystemManager.mActiveLayer != null ){
					BitmapWrapper bm = mOriginalBitmap;
					if( bm != null && bm.isUsable() ){
						
						// The bitmap is first stretched with filtering over the whole temporary
						// layer, so one scale, rotate and translate can place that layer below.
						Rect src = new Rect();
						Rect dst = new Rect();
						src.left = 0;
						src.top = 0;
						src.right = bm.getBitmap().getWidth();
						src.bottom = bm.getBitmap().getHeight();
						dst.left = 0;
						dst.top = 0;
						dst.right = LayerManager.CANVAS_WIDTH;
						dst.bottom = LayerManager.CANVAS_HEIGHT;
						Paint p = new Paint();
						p.setFilterBitmap( true );
						HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getCanvas().drawBitmap( bm.getBitmap(), src, dst, p );
						
						Matrix m = new Matrix();
						// Scales back to the stored size, e.g. a 1000 px layer and width 250 give
						// 0.25; rotation turns about the image center before the translation moves
						// it to the stored top left.
						m.postScale( mAbsoluteWidth / (float)LayerManager.CANVAS_WIDTH, mAbsoluteHeight / (float)LayerManager.CANVAS_HEIGHT );
						m.postRotate( mCurAngle, mAbsoluteWidth / 2, mAbsoluteHeight / 2 );
						m.postTranslate( mAbsoluteLeft, mAbsoluteTop );
						
						// The undo area is a square with the image diagonal as its side, centered
						// on the image, which covers it at any angle: width 30 and height 40 give
						// 50, so it reaches 10 past each side.
						float radius = (float)Math.sqrt( mAbsoluteWidth * mAbsoluteWidth + mAbsoluteHeight * mAbsoluteHeight );
						float undoleft = mAbsoluteLeft + mAbsoluteWidth * 0.5f - 0.5f * radius;
						float undoright = mAbsoluteLeft + mAbsoluteWidth * 0.5f + 0.5f * radius;
						float undotop = mAbsoluteTop + mAbsoluteHeight * 0.5f - 0.5f * radius;
						float undobottom = mAbsoluteTop + mAbsoluteHeight * 0.5f + 0.5f * radius;
						
						// Clamped to the canvas, with the far edges kept one below the canvas
						// size.
						if( undoleft < 0 ){
							undoleft = 0;
						}
						if( undoright >= (float)LayerManager.CANVAS_WIDTH ){
							undoright = (float)LayerManager.CANVAS_WIDTH - 1;
						}
						if( undotop < 0 ){
							undotop = 0;
						}
						if( undobottom >= (float)LayerManager.CANVAS_HEIGHT ){
							undobottom = (float)LayerManager.CANVAS_HEIGHT - 1;
						}					
						
						SystemManager.mActiveLayer.mCanvasCanvas.drawBitmap( 
								HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getBitmapWrapper().getBitmap(),
								m, p );
						
						// A failed undo push is only logged, so the stamp stays and the cleanup
						// below still runs.
						try{					
							HandwritingActivity.getActivity().getCanvasManager().getUndoManager().pushUndoStack(
								(int)Math.floor( undoleft ), 
								(int)Math.floor( undotop ), 
								(int)Math.ceil( undoright ), 
								(int)Math.ceil( undobottom )
							);
						} catch ( Exception e ){
							e.printStackTrace();
						}					
						
						// Recycled here regardless of mbNeedRecycle; the temporary layer is then
						// wiped with the clear paint.
						bm.recycle();
						
						HandwritingActivity.getActivity().getCanvasManager().getLayerManager().getTemporalDrawingLayer().getCanvas().drawPaint( PenManager.CLEAR_PAINT );
					}
					destroy();
				}
			}
		});
		HandwritingActivity.getActivity().getTopMenu().addImgTextComponentToSubmenu( R.drawable.cancel , R.string.cancel, new View.OnClickListener () {
			public void onClick(View arg0) {
				destroy();
			}
		});
		HandwritingActivity.getActivity().getTopMenu().addTextComponentToSubmenu( "|  " , null);
		HandwritingActivity.getActivity().getTopMenu().addTextComponentToSubmenu( R.string.rotation, null);
		
		LinearLayout rot = new LinearLayout( HandwritingActivity.getActivity() );
		rot.setOrientation( LinearLayout.HORIZONTAL );
		final SeekBar sb = new SeekBar( HandwritingActivity.getActivity() );
		sb.setProgressDrawable( HandwritingActivity.getActivity().getResources().getDrawable( R.drawable.progress_line ) );
		sb.setThumb( HandwritingActivity.getActivity().getResources().getDrawable( R.drawable.progress_thumb ) );
		// One step per degree, 0 to 360.
		sb.setMax( 360 );
		sb.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			int prevProgress = 0;
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			// Animates from the previous angle to the new one around the view center; fill-after
			// keeps the view drawn at the new angle once the 33 ms animation ends, while its
			// layout stays unrotated.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mCurAngle = progress;
				final RotateAnimation ra = new RotateAnimation( prevProgress, mCurAngle, mView.getWidth() / 2,
						mView.getHeight() / 2 );
				ra.setFillEnabled( true );
				ra.setFillAfter( true );
				ra.setDuration( 33 );
				mView.startAnimation( ra );
				// resize handles are hidden while the image is rotated
				if( prevProgress == 0 && mCurAngle > 0 ){
					for( int k = 0; k < mSizeControls.length; ++k ){
						final LinearLayout ll = mSizeControls[k]; 
						final AlphaAnimation aa = new AlphaAnimation( 1, 0 );
						aa.setDuration(300);
						aa.setFillEnabled( true );
						aa.setFillAfter(true);
						aa.setAnimationListener( new Animation.AnimationListener () {
							public void onAnimationStart(Animation animation) {
							}
							public void onAnimationRepeat(Animation animation) {
							}
							public void onAnimationEnd(Animation animation) {
								// Hidden only after the fade ends, so the fade is seen first.
								ll.setVisibility( View.INVISIBLE );
							}
						});
						ll.startAnimation( aa );
					}
				}
				if( prevProgress > 0 && mCurAngle == 0 ){
					for( int k = 0; k < mSizeControls.length; ++k ){
						final LinearLayout ll = mSizeControls[k]; 
						final AlphaAnimation aa = new AlphaAnimation( 0, 1 );
						aa.setDuration(300);
						aa.setFillEnabled( true );
						aa.setFillAfter(true);
						aa.setAnimationListener( new Animation.AnimationListener () {
							public void onAnimationStart(Animation animation) {
								// Made visible as the fade begins, since the fade-out left them
								// invisible.
								ll.setVisibility( View.VISIBLE );
							}
							public void onAnimationRepeat(Animation animation) {
							}
							public void onAnimationEnd(Animation animation) {
							}
						});
						ll.startAnimation( aa );
					}
				}
				// Kept so the next change rotates from here and the handle checks know the old
				// angle.
				prevProgress = mCurAngle;
			}
		});
		LinearLayout.LayoutParams llp = 
			new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		llp.gravity = Gravity.CENTER_VERTICAL;
		rot.addView( sb, llp );
		
		HandwritingActivity.getActivity().getTopMenu().addViewComponentToSubmenu( rot, ViewGroup.LayoutParams.FILL_PARENT );
		HandwritingActivity.getActivity().getTopMenu().showSubMenu( mView, false, true );
		
		// Posted to the overlay's queue so the bar is set to 0 after the work now running on the
		// UI thread.
		vg.post( new Runnable () {
			public void run() {
				sb.setProgress( 0 );
			}
		});
	}// end method show
	
	/**
	 * Only removes the overlay, ignoring any failure; the bitmap, the registration and the submenu
	 * are left as they are.
	 */
	public void cancel(){
		try{
			mParent.removeView( mView );
		} catch ( Exception e ){}
	}
	
	/**
	 * Re-places the overlay from the canvas-space rectangle with the current savedMatrix2; the int
	 * casts truncate instead of flooring and ceiling as show() does.
	 */
	public void updateRectAccordingToCanvasMatrix(){

		FrameLayout.LayoutParams lo = (FrameLayout.LayoutParams)mView.getLayoutParams();
		
		final int dip5 = HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 5 );
		final int dip10 = HandwritingActivity.getActivity().getSystemManager().convertDipToPixels( 10 );
		float[] f = new float[9];
		CanvasManager.savedMatrix2.getValues( f );
		float dx = f[2];
		float dy = f[5];
		float sx = f[0];
		float sy = f[4];		
		
		int screenLeft = (int)( mAbsoluteLeft * sx - dip5 + dx );
		int screenTop = (int)( mAbsoluteTop * sy - dip5 + dy );
		int screenWidth = (int)( mAbsoluteWidth * sx + dip10 );
		int screenHeight = (int)( mAbsoluteHeight * sy + dip10 );

		lo.gravity = Gravity.LEFT | Gravity.TOP;
		lo.leftMargin = screenLeft;
		lo.topMargin = screenTop;
		lo.width = screenWidth;
		lo.height = screenHeight;
		mParent.updateViewLayout( mView, lo );
		if( mCurAngle > 0 ){
			// A zero-length rotation from the angle to itself reapplies the current angle around
			// the new center, since the earlier fill-after animation used the old size.
			final RotateAnimation ra = new RotateAnimation( mCurAngle, mCurAngle, screenWidth / 2, screenHeight / 2 );
			ra.setFillEnabled( true );
			ra.setFillAfter( true );
			ra.setDuration( 0 );
			mView.startAnimation( ra );
		}
	}
	
	/**
	 * Removes the overlay, recycles the bitmap only when this instance was built to, unregisters
	 * itself and hides the submenu.
	 */
	public void destroy(){

		mView.clearAnimation();
		mParent.removeView( mView );
		
		if( mbNeedRecycle && mOriginalBitmap != null && mOriginalBitmap.isUsable() ){
			mOriginalBitmap.recycle();
			mOriginalBitmap = null;
		}
		System.gc();
		
		SystemManager.mActiveTransformer = null;				
		HandwritingActivity.getActivity().getTopMenu().hideSubMenu( true );
		
	}// end method destroy
	
}// end class ImageTransformerV2
