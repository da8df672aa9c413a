/*
 * An Android view that shows a bitmap under a pan and zoom transform and lets the user place,
 * select, move, resize and hand-draw crop shapes over it. Touches are mapped from view coordinates
 * into bitmap coordinates by undoing the translate-then-scale that onDraw applies. A mode field
 * (idle, selected, resize, free crop) decides what each down, move and up event does. Shapes live
 * in a list that is hit-tested from the front, and onDraw unions their bounds into the crop bound,
 * dims that bound outside the shapes, and outlines everything. Free-crop strokes are smoothed with
 * a uniform cubic B-spline before becoming a closed shape, and setTargetBitmap fits the bitmap to
 * the view's current size.
 */
package net.quarino.kream.util.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Vector;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKVector;
import net.quarino.kream.util.R;
import net.quarino.kream.util.image.HNKBitmapEffects;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class HNKCropTargetView extends View
{
	private Bitmap mTargetBitmap;
	private Rect mBitmapBound = new Rect();
	private RectF mCropBound = new RectF();
	private Path mDimClipPath = new Path();
	private Paint mPaint = new Paint();
	private Paint mBoxPaint = new Paint();
	
	private float mCropMargin = 0f;
		
	public static final int MODE_IDLE = 0;
	public static final int MODE_SELECTED = 1;
	public static final int MODE_RESIZE = 2;
	public static final int MODE_FREECROP = 3;
	private RectF mResizeBound = new RectF();
	private Path mFreeCropPath = new Path();
	private Vector<HNKCropShape> mShapeList = new Vector<HNKCropShape>();
	private HNKCropShape mSelectedShape = null;
	private HNKPoint mSelectedShapeTouchOffset = new HNKPoint();
	/**
	 * Resource dimension in pixels; freeCropSplineTo also uses it as the unit that sets how
	 * densely a stroke segment is sampled.
	 */
	private final float LINE_WIDTH = getResources().getDimension(R.dimen.crop_line_width);
	private final float RESIZE_CIRCLE_RADIUS = getResources().getDimension(R.dimen.crop_resize_buttom_radius);
	/**
	 * These are divided by the current scale factor because the canvas is scaled, so strokes and
	 * the resize handle keep a constant on-screen size.
	 */
	private float mScaledResizeLineWidth = LINE_WIDTH;
	private float mScaledResizeCircleRadius = RESIZE_CIRCLE_RADIUS;
	/**
	 * Measured in bitmap pixels, not screen pixels, because resizing works on mapped touch
	 * positions.
	 */
	public static final int MIN_BOX_SIZE = 20;
	
	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1f;
	/**
	 * setTargetBitmap replaces these bounds with 0.5x and 5x of the fitted scale.
	 */
	private float mMinScaleFactor = 0.5f;
	private float mMaxScaleFactor = 5f;
	
	/**
	 * Screen position of the bitmap's top-left corner, applied before scaling in onDraw.
	 */
	private float mPosX = 0f;
	private float mPosY = 0f;
	
	private int mBoundColor = Color.YELLOW;
	private int mSelectedColor = Color.CYAN;
	private int mShapeColor = Color.DKGRAY;
	
	private HNKPoint mTouchPos = new HNKPoint();
	private int mMode = MODE_IDLE;
	
	private OnShapeSelectedListener mShapeSelectedListener = null;
	
	public HNKCropTargetView(Context context)
	{
		super(context);
		// Hardware-accelerated canvases do not support clipPath before API 18, and onDraw clips to
		// the shape paths to dim the area around them.
		if(HNKTransformerWrapper.isHigherAPI()) {
			if(Build.VERSION.SDK_INT<18)// software layer below API 18
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}		
		
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);		
		mBoxPaint.setAntiAlias(true);
		
		mScaleDetector  = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener(){

			float mCenterX = 0f;
			float mCenterY = 0f;
			float mInitScale = 1f;
			float mInitPosX = 0f;
			float mInitPosY = 0f;
			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				// Starting a pinch drops the selection and returns to idle, so a free-crop stroke
				// in progress is abandoned.
				setSelectedShape(MODE_IDLE, null);
				
				mCenterX = detector.getFocusX();
				mCenterY = detector.getFocusY();
				mInitPosX = mPosX;
				mInitPosY = mPosY;
				mInitScale = mScaleFactor;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float newMarginX = detector.getFocusX() - mCenterX;
				float newMarginY = detector.getFocusY() - mCenterY;
				
				float newScale = detector.getScaleFactor() * mScaleFactor;
				if(newScale > mMaxScaleFactor) {
					mScaleFactor = mMaxScaleFactor;					
				}else if(newScale < mMinScaleFactor) {
					mScaleFactor = mMinScaleFactor;
				}else {
					mScaleFactor = newScale;
				}
				
				// Keeps the bitmap point under the initial focus fixed while zooming, then adds
				// the focus drift as a pan. Example: init pos 0, centre 100, scale 1 to 2, no
				// drift: pos = 100 + (0-100)*2 = -100, and bitmap x 100 maps to -100+200 = 100,
				// still under the fingers.
				mPosX = mCenterX + (mInitPosX-mCenterX)*mScaleFactor/mInitScale + newMarginX;
				mPosY = mCenterY + (mInitPosY-mCenterY)*mScaleFactor/mInitScale + newMarginY;
				
				mScaledResizeCircleRadius = RESIZE_CIRCLE_RADIUS / mScaleFactor;
				mScaledResizeLineWidth = LINE_WIDTH / mScaleFactor;
				
				invalidate();
				return true;
			}});
		
	}

	public void setTargetBitmap(Bitmap bm)
	{
		// A different bitmap discards all shapes and the margin; passing the same bitmap again
		// only refits and recolours.
		if(mTargetBitmap != bm) {
			clearBox();
			mCropMargin = 0f;
		}
		mTargetBitmap = bm;
		if(mTargetBitmap!=null && !mTargetBitmap.isRecycled()) {
			float yoffset = getResources().getDimensionPixelOffset(R.dimen.crop_topsub_control_height);
			
			float bmW = getWidth();
			float bmH = getHeight()-yoffset;
			// Fits the bitmap into 90% of the area below the top control height. Example: view
			// 1000x1200, offset 200, bitmap 2000x1000: scaleW 0.45, scaleH 0.9, scale 0.45, posX
			// (1000-900)/2 = 50, posY (1000-450)/2+200 = 475.
			float scaleW = bmW/mTargetBitmap.getWidth() * 0.9f;
			float scaleH = bmH/mTargetBitmap.getHeight() * 0.9f;
			float scale = (scaleW<scaleH)? scaleW:scaleH;
			// The scale is zero or less when the view has no size yet, so identity scale at the
			// origin is used instead.
			if(scale>0f) {
				mScaleFactor = scale;
				mScaledResizeCircleRadius = RESIZE_CIRCLE_RADIUS / mScaleFactor;
				mScaledResizeLineWidth = LINE_WIDTH / mScaleFactor;
				
				mPosX = (bmW-mTargetBitmap.getWidth()*mScaleFactor)/2f;
				mPosY = (bmH-mTargetBitmap.getHeight()*mScaleFactor)/2f + yoffset;
			}else {
				mScaleFactor = 1f;
				mScaledResizeCircleRadius = RESIZE_CIRCLE_RADIUS / mScaleFactor;
				mScaledResizeLineWidth = LINE_WIDTH / mScaleFactor;
				
				mPosX = 0f;
				mPosY = 0f;
			}
			mMinScaleFactor = mScaleFactor * 0.5f;
			mMaxScaleFactor = mScaleFactor * 5f;
			
			int avg = HNKBitmapEffects.getAverageColor(mTargetBitmap, 10);
			// A channel sum below 384 means the average channel is under 128, so the image counts
			// as dark and lighter outline colours are used.
			if(Color.red(avg)+Color.green(avg)+Color.blue(avg) < 384) {				
				mShapeColor = Color.LTGRAY;
				mBoundColor = 0xffffff55;
				mSelectedColor = 0xff55ffff;
			}else {
				mShapeColor = Color.DKGRAY;
				mBoundColor = Color.YELLOW;
				mSelectedColor = Color.CYAN;
			}
		}
		invalidate();
	}
	
	interface OnShapeSelectedListener {
		public void onShapeSelected(HNKCropShape shape);
	};
	public void setOnShapeSelectedListener(OnShapeSelectedListener listener) {
		mShapeSelectedListener = listener;
	}
	
	public void setCropMargin(float margin) {
		mCropMargin = margin;
		invalidate();
	}
	public float getCropMargin() {
		return mCropMargin;
	}
	
	public RectF getCropBound() {
		return mCropBound;
	}
	
	public HNKCropShape getSelectedShape()
	{
		return mSelectedShape;
	}
	
	public void startFreeCrop() 
	{
		if(mTargetBitmap != null) {			
			mFreeCropPath.reset();
			// The listener receives null here because no shape is selected while drawing.
			setSelectedShape(MODE_FREECROP, null);
			invalidate();
		}
	}

	/**
	 * Notifies the listener on every call, including mode-only changes that pass the same shape
	 * again.
	 */
	public void setSelectedShape(int mode, HNKCropShape shape)
	{		
		mMode = mode;
		mSelectedShape = shape;
		
		if(mShapeSelectedListener != null) {
			mShapeSelectedListener.onShapeSelected(shape);
		}
	}
	
	/**
	 * initRatio is height over width. Example: bitmap 1000x800, ratio 0.5: 500 < 800, so the rect
	 * is (0,150,1000,650); ratio 1: 1000 >= 800, so h 800, w 800, rect (100,0,900,800). A ratio of
	 * zero or less covers the whole bitmap, and with no bitmap the method returns null.
	 */
	public HNKCropShape addShape(int shapeType, float initRatio)
	{		
		HNKCropShape shape = null;
		if(mTargetBitmap != null) {
			RectF rc = new RectF();
			if(initRatio > 0f) {
				if((float)mTargetBitmap.getWidth() * initRatio < mTargetBitmap.getHeight() ){
					float w = mTargetBitmap.getWidth();
					float h = w*initRatio;
					float y = mTargetBitmap.getHeight()*0.5f - w*initRatio*0.5f;
					rc.set(0f, y, w, y+h);
				}else {
					float h = mTargetBitmap.getHeight();
					float w = h/initRatio;
					float x = mTargetBitmap.getWidth()*0.5f - h/initRatio*0.5f;
					rc.set(x, 0f, x+w, h);				
				}
			}else {
				rc.set(0, 0, mTargetBitmap.getWidth(), mTargetBitmap.getHeight());
			}
			
			shape = new HNKCropShape(shapeType, rc);
			shape.setRatio( initRatio );
			// Inserted at the front so the touch hit test, which scans from index 0, picks it
			// first.
			mShapeList.add(0, shape);
			setSelectedShape(MODE_SELECTED, shape);
				
			invalidate();
		}		
		return shape;
	}
	
	public void removeSelectedBox()
	{
		if(mTargetBitmap != null && mSelectedShape!=null && mSelectedShape!=null) {
			mShapeList.remove(mSelectedShape);
			setSelectedShape(MODE_IDLE, null);
			invalidate();
		}
	}
	
	public void clearBox()
	{
		// Also notifies the listener with null.
		setSelectedShape(MODE_IDLE, null);
		mShapeList.clear();
		invalidate();
	}
	
	/**
	 * Returns the live list that the view draws and edits.
	 */
	public Vector<HNKCropShape> getShapeList() {
		return mShapeList;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(mTargetBitmap!=null && !mTargetBitmap.isRecycled()) {
			canvas.save();
			canvas.translate(mPosX, mPosY);
			canvas.scale(mScaleFactor, mScaleFactor);
			
			mBitmapBound.set(0, 0, mTargetBitmap.getWidth(), mTargetBitmap.getHeight());
			if(mTargetBitmap.hasAlpha()) {
				mPaint.setColor(Color.DKGRAY);
				canvas.drawRect(mBitmapBound, mPaint);
			}			
			canvas.drawBitmap(mTargetBitmap, mBitmapBound, mBitmapBound, mPaint);
			
			// The crop bound is rebuilt on every draw, in bitmap coordinates, so getCropBound
			// reflects the most recent draw.
			mCropBound.setEmpty();
			mDimClipPath.reset();
			
			// Clip Out
			int i;
			for(i=0; i<mShapeList.size(); ++i) {
				HNKCropShape shape = mShapeList.get(i);							
				
				mCropBound.union(shape.mBoundRect);
				
				mDimClipPath.addPath(shape.mPath);				
			}
			// The margin is a fraction of the shorter side, truncated to whole pixels. Example:
			// bound 400x300, margin 0.1: m = 30, so each edge moves out by 30. With no shapes the
			// bound is empty and m is 0.
			if(mCropMargin != 0f) {				
				float m;
				float w = mCropBound.width();
				float h = mCropBound.height();
				if(w<h)
					m = mCropMargin*w;
				else
					m = mCropMargin*h;
					
				int marg = (int) m;
				
				mCropBound.left -= marg;
				mCropBound.top -= marg;
				mCropBound.right += marg;
				mCropBound.bottom += marg;
			}	
		
			if(HNKTransformerWrapper.isHigherAPI()) {				
				// Dim Paint
				canvas.save();
				// The inverse fill clips away the inside of every shape, so the translucent fill
				// darkens only the crop bound outside the shapes.
				mDimClipPath.setFillType(Path.FillType.INVERSE_WINDING);
				canvas.clipPath(mDimClipPath);
				mBoxPaint.setStyle(Paint.Style.FILL);
				mBoxPaint.setColor(0x80000000);
				canvas.drawRect(mCropBound, mBoxPaint);
				
				canvas.restore();
			}
			
			mBoxPaint.setStyle(Paint.Style.STROKE);
			mBoxPaint.setStrokeWidth(mScaledResizeLineWidth*0.5f);
			mBoxPaint.setColor(mBoundColor);
			canvas.drawRect(mCropBound, mBoxPaint);
			
			
			// Shape Boundary
			mBoxPaint.setStyle(Paint.Style.STROKE);
			mBoxPaint.setStrokeWidth(mScaledResizeLineWidth);
			mBoxPaint.setColor(mShapeColor);
			
			// Unselected shapes are outlined first; the selected shape is drawn after them in the
			// highlight colour.
			for(i=0; i<mShapeList.size(); ++i) {
				HNKCropShape shape = mShapeList.get(i);
				if(shape != mSelectedShape)
					canvas.drawPath(shape.mPath, mBoxPaint);
			}
			
			if(mMode == MODE_FREECROP) {
				mBoxPaint.setStrokeWidth(mScaledResizeLineWidth*0.5f);
				mBoxPaint.setColor(mSelectedColor);
				canvas.drawPath(mFreeCropPath, mBoxPaint);
			}else if(mSelectedShape!=null) {				
				// Selected
				mBoxPaint.setColor(mSelectedColor);
				canvas.drawPath(mSelectedShape.mPath, mBoxPaint);
				
				mBoxPaint.setStrokeWidth(mScaledResizeLineWidth*0.5f);
				canvas.drawRect(mSelectedShape.mBoundRect, mBoxPaint);				
				
				mBoxPaint.setStyle(Paint.Style.FILL);
				// The filled circle at the bottom-right corner is the resize handle that
				// ACTION_DOWN tests against.
				canvas.drawCircle(mSelectedShape.mBoundRect.right, 
									mSelectedShape.mBoundRect.bottom, 
									mScaledResizeCircleRadius,
									mBoxPaint);
			}
			canvas.restore();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector sees every event; single-touch handling is skipped while a pinch
		// runs, and returning true keeps the gesture coming to this view.
		mScaleDetector.onTouchEvent(event);
		if(!mScaleDetector.isInProgress()) {			
			float x = event.getX();
			float y = event.getY();
			
			// preScale followed by preTranslate yields scale times translate, so the touch is
			// shifted by minus pos first and then divided by the scale, the inverse of onDraw.
			// Example: pos (50,475), scale 0.45, touch (95,520) maps to (100,100).
			Matrix mat = new Matrix();
			mat.preScale(1f/mScaleFactor, 1f/mScaleFactor);
			mat.preTranslate(-mPosX, -mPosY);
			
			float[] src = new float[2];
			float[] dst = new float[2];		
			src[0] = x;
			src[1] = y;
			mat.mapPoints(dst, src);
			mTouchPos.set(dst[0], dst[1], 0f);

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					{	
						if(mMode == MODE_FREECROP) {
							freeCropMoveTo(mTouchPos);
						}else if( mMode == MODE_SELECTED &&
							mTouchPos.getDistance(mSelectedShape.mBoundRect.right, mSelectedShape.mBoundRect.bottom) < mScaledResizeCircleRadius)
						{ // resize
							setSelectedShape(MODE_RESIZE, mSelectedShape);
						}else { // select
							// Scans from the front by bounding rect; the stored offset from the
							// touch to the rect's top-left keeps the grip point fixed while
							// dragging.
							HNKCropShape targetShape = null;
							for(int i=0; i<mShapeList.size(); ++i) {
								HNKCropShape shape = mShapeList.get(i);
								if(shape.mBoundRect.contains(mTouchPos.x, mTouchPos.y)) {
									targetShape = shape;
									mSelectedShapeTouchOffset.set(shape.mBoundRect.left-mTouchPos.x, shape.mBoundRect.top-mTouchPos.y);
									break;
								}
							}
							if(targetShape == null){
								setSelectedShape(MODE_IDLE, null);
							}else {								
								setSelectedShape(MODE_SELECTED, targetShape);
								// Moving the selection to the front makes it win later hit tests
								// where rects overlap.
								mShapeList.remove(mSelectedShape);
								mShapeList.add(0, mSelectedShape);
							}
						}
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if(mMode == MODE_FREECROP) {
						// Adds the release point, then closes the stroke into a new selected
						// shape.
						freeCropSplineTo(mTouchPos);
						freeCropClose();
					}else if(mMode == MODE_RESIZE){
						setSelectedShape(MODE_SELECTED, mSelectedShape);							
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if(mMode == MODE_FREECROP) {
						freeCropSplineTo(mTouchPos);						
					}else if(mMode == MODE_RESIZE) {							
						if(mSelectedShape!=null) {
							// Resizing keeps the left and top edges and moves the right and bottom
							// edges to the touch, at least MIN_BOX_SIZE and no further than the
							// bitmap edge. Example: left 100, touch x 110 gives right 120.
							mResizeBound.set(mSelectedShape.mBoundRect);								
							if(mTouchPos.x - mResizeBound.left < MIN_BOX_SIZE)
								mResizeBound.right = mResizeBound.left+MIN_BOX_SIZE;
							else if(mTouchPos.x > mTargetBitmap.getWidth())
								mResizeBound.right = mTargetBitmap.getWidth();
							else
								mResizeBound.right = mTouchPos.x;
								
							if(mTouchPos.y - mResizeBound.top < MIN_BOX_SIZE)
								mResizeBound.bottom = mResizeBound.top+MIN_BOX_SIZE;								
							else if(mTouchPos.y > mTargetBitmap.getHeight())
								mResizeBound.bottom = mTargetBitmap.getHeight();
							else
								mResizeBound.bottom = mTouchPos.y;
							
							mSelectedShape.updateBound(mResizeBound);
						}
					} else if(mMode == MODE_SELECTED) {
						if(mSelectedShape!=null) {
							mResizeBound.set(mSelectedShape.mBoundRect);
							
							// The new top-left is the touch plus the grip offset, clamped so the
							// rect stays inside the bitmap.
							float x2 = mSelectedShapeTouchOffset.x + mTouchPos.x;
							float y2 = mSelectedShapeTouchOffset.y + mTouchPos.y;
							
							if(x2 < 0)
								x2 = 0;								
							else if(x2+mResizeBound.width() > mTargetBitmap.getWidth())
								x2 = mTargetBitmap.getWidth()-mResizeBound.width();
							
							if(y2 < 0)
								y2 = 0;
							else if(y2+mResizeBound.height() > mTargetBitmap.getHeight())
								y2 = mTargetBitmap.getHeight()-mResizeBound.height();
								
							mResizeBound.offsetTo(x2, y2);							
							mSelectedShape.updateBound(mResizeBound);
						}
					}else if(mMode == MODE_IDLE) {
					}
					break;
				default:
					break;
				}
			invalidate();
		}
		
		return true;
	}
	
	/**
	 * prevPosition is the last smoothed stroke point; the array holds the four control points of
	 * the sliding spline window.
	 */
	HNKPoint prevPosition;
	HNKPoint mSplineSamplePoints[] = new HNKPoint[4];	
	/**
	 * Clamps the start to the bitmap and fills all four control points with it; with four equal
	 * points the spline evaluates to that point, so the first segments start exactly there.
	 */
	public void freeCropMoveTo(HNKPoint point)
	{
		float x1 = point.x;
		float y1 = point.y;
		if(x1 < 0f)
			x1 = 0f;
		else if(x1 > mTargetBitmap.getWidth())
			x1 = mTargetBitmap.getWidth();
		if(y1 < 0f)
			y1 = 0f;
		else if(y1 > mTargetBitmap.getHeight())
			y1 = mTargetBitmap.getHeight();
		mFreeCropPath.reset();
		mFreeCropPath.moveTo(x1, y1);
		
		HNKPoint clamped = new HNKPoint();
		clamped.set(x1, y1);
		mSplineSamplePoints[0] = new HNKPoint(clamped);
		mSplineSamplePoints[1] = new HNKPoint(clamped);
		mSplineSamplePoints[2] = new HNKPoint(clamped);
		mSplineSamplePoints[3] = new HNKPoint(clamped);
		prevPosition = new HNKPoint(clamped);
	}
	
	/**
	 * Shifts the control window by one and pushes the clamped sample. This modifies the caller's
	 * point object, which onTouchEvent passes as mTouchPos.
	 */
	public void freeCropSplineTo(HNKPoint point)
	{		
		float x1 = point.x;
		float y1 = point.y;
		if(x1 < 0f)
			x1 = 0f;
		else if(x1 > mTargetBitmap.getWidth())
			x1 = mTargetBitmap.getWidth();
		if(y1 < 0f)
			y1 = 0f;
		else if(y1 > mTargetBitmap.getHeight())
			y1 = mTargetBitmap.getHeight();
		
		mSplineSamplePoints[0].set(mSplineSamplePoints[1]);
		mSplineSamplePoints[1].set(mSplineSamplePoints[2]);
		mSplineSamplePoints[2].set(mSplineSamplePoints[3]);
		mSplineSamplePoints[3].set(x1, y1);
		float ALPHA = 1.7f;
		HNKPoint temp = new HNKPoint();
		// Index 12 over 10 steps gives t = 1.2, evaluating the curve past the segment's end; that
		// value is weighted by ALPHA and combined with the input point through setMul and setAcum.
		getSplinedPoint(temp, mSplineSamplePoints, 12, 10);
		temp.setMul(ALPHA);
		point.setAcum(temp); 
		point.setMul(1f/(1f+ALPHA));
		
		
		HNKVector curVector = new HNKVector(point, prevPosition);
		float length = curVector.getDeterminant();
		// The sample count comes from the getDeterminant value divided by LINE_WIDTH and is
		// clamped to 25..50. Example: 300 with a width of 4 gives 75, which becomes 50.
		int numSplined = (int) (length/LINE_WIDTH);
		if(numSplined<=25) numSplined = 25;
		if(numSplined>50) numSplined = 50;
		
		HNKPoint splinedPoint = new HNKPoint();
		HNKPoint splinedPoint1 = new HNKPoint(prevPosition);
		
		boolean hasDraw = false;
		for(int i = 0; i<numSplined; ++i) {				
			getSplinedPoint(splinedPoint, mSplineSamplePoints, i, numSplined);
			// After the first point, samples less than 1 unit from the last drawn point are
			// skipped, so slow strokes do not pile up tiny segments.
			if(splinedPoint.getDistance(splinedPoint1) < 1f && hasDraw)
				continue;
			
			hasDraw = true;
			if(splinedPoint!= null) {
				mFreeCropPath.lineTo(splinedPoint.x, splinedPoint.y);
				splinedPoint1.set(splinedPoint);
			}
		}
		
		prevPosition.set(point);
	}
	
	public void freeCropClose()
	{
		// Unlike addShape, the new shape is appended to the back of the list before it is
		// selected.
		mFreeCropPath.close();
		HNKCropShape shape = new HNKCropShape(mFreeCropPath);
		mShapeList.add(shape);
		
		mFreeCropPath.reset();
		setSelectedShape(MODE_SELECTED, shape);
	}
	
	/**
	 * Evaluates a uniform cubic B-spline segment between the second and third control points at t
	 * = index/nsteps; callers pass a positive nsteps. With all four points equal to P, the cubic,
	 * square and linear coefficients cancel to 0 and the constant term gives 6P/6 = P for any t.
	 */
	public static void getSplinedPoint(HNKPoint dstPoint, HNKPoint [] samplepoints, int index, int nsteps)
	{
		HNKPoint pm1 = samplepoints[0];
		HNKPoint p0 = samplepoints[1];
		HNKPoint p1 = samplepoints[2];
		HNKPoint p2 = samplepoints[3];
		float t = (float)index/(float)nsteps;
		float tsquare = t*t;
		float ttriple = t*tsquare;
		
		float x = 0.166666666666666667f *
				((-pm1.x + 3f*p0.x - 3f*p1.x + p2.x)*ttriple + 
				(3f*pm1.x - 6f*p0.x + 3f*p1.x)*tsquare + 
				(-3f*pm1.x + 3f*p1.x)*t +
				(pm1.x + 4f*p0.x + p1.x));
		
		float y = 0.166666666666666667f *
				((-pm1.y + 3f*p0.y - 3f*p1.y + p2.y)*ttriple + 
				(3f*pm1.y - 6f*p0.y + 3f*p1.y)*tsquare + 
				(-3f*pm1.y + 3f*p1.y)*t +
				(pm1.y + 4f*p0.y + p1.y));
		if(dstPoint != null)
			dstPoint.set(x, y);
	}
}
