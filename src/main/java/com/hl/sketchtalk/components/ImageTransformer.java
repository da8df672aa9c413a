/*
 * Shows an overlay that holds an imported bitmap above the canvas. Dragging the image moves the
 * overlay, and dragging the resize handle sets its size. Confirm renders the overlay's drawing
 * cache into the layer's canvas through the inverse of CanvasManager.savedMatrix2 and pushes the
 * covered area onto the undo stack. Confirm and cancel both lower
 * SystemManager.numActiveImporters, recycle the source bitmap and remove the overlay. show() adds
 * or repositions the overlay, either centred at a fixed size or at canvas coordinates mapped to
 * the screen.
 */
package com.hl.sketchtalk.components;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.SystemManager;

public class ImageTransformer {

	ViewGroup mView;
	ImageView mImageView;
	LinearLayout mResize, mConfirm, mCancel, mRotate;
	int mCurAngle = 0;
	FrameLayout mParent;
	Layer mIncludedLayer;
	CanvasManager mCanvasManager;

	/**
	 * Recycled and set to null by confirm or cancel, so the transformer holds no bitmap after
	 * either one.
	 */
	BitmapWrapper mOriginalBitmap;
	
	int mOriginalWidth, mOriginalHeight;
	
	public ImageTransformer (CanvasManager cm, LayoutInflater mInflater, BitmapWrapper orgBitmap, FrameLayout parentLayout, Layer includedLayer) {		
		this.mParent = parentLayout;
		this.mIncludedLayer = includedLayer;
		this.mCanvasManager = cm;
		
		this.mView = (ViewGroup) mInflater.inflate(R.layout.imageimporter, null);
		this.mImageView = (ImageView) mView.findViewById(R.id.img_image);
		
		this.mResize = (LinearLayout) mView.findViewById(R.id.layout_btn_resize);
		this.mConfirm = (LinearLayout) mView.findViewById(R.id.layout_btn_confirm);
		this.mCancel = (LinearLayout) mView.findViewById(R.id.layout_btn_cancel);
		this.mRotate = (LinearLayout) mView.findViewById(R.id.layout_btn_rotate);
		
		this.mOriginalBitmap = orgBitmap;
		
		
		// Raised once here. Confirm and cancel each lower it once and call lockForImporters again,
		// so the system manager sees the new count.
		SystemManager.numActiveImporters += 1;
		HandwritingActivity.getActivity().getSystemManager().lockForImporters();

		
		// 컨펌 버튼
		this.mConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					mImageView.setDrawingCacheEnabled(true);
					mImageView.setDrawingCacheQuality(ImageView.DRAWING_CACHE_QUALITY_HIGH);
					mImageView.buildDrawingCache();
					// The drawing cache renders the image view at its current on-screen size, so
					// any resizing done with the handle is baked into the pasted pixels.
					Bitmap bm = mImageView.getDrawingCache();
	
					// Drawn at the overlay's left/top within its parent, mapped back into canvas
					// coordinates; the same rectangle is pushed to the undo stack.
					Matrix inverse = new Matrix();
					CanvasManager.savedMatrix2.invert(inverse);
					Matrix placement = new Matrix();
					placement.setTranslate(mView.getLeft(), mView.getTop());
					// The translation moves the overlay's screen position first, then the inverse
					// maps screen to canvas. For example, with savedMatrix2 at scale 2 and
					// translation (100, 50), an overlay at left 300, top 150 lands at canvas (100,
					// 50), drawn at half size.
					placement.postConcat(inverse);
					mIncludedLayer.mCanvasCanvas.drawBitmap(bm, placement, null);
					RectF undoRect = new RectF(mView.getLeft(), mView.getTop(),
							mView.getLeft()+bm.getWidth(), mView.getTop()+bm.getHeight());
					// floor and ceil round the mapped rectangle outward, so a span from 10.4 to
					// 60.6 is saved as 10 to 61 and covers every touched pixel.
					inverse.mapRect(undoRect);
	
					// Undo저장
					HandwritingActivity.getActivity().getCanvasManager().getUndoManager().pushUndoStack(
							(int) Math.floor(undoRect.left), (int) Math.floor(undoRect.top),
							(int) Math.ceil(undoRect.right), (int) Math.ceil(undoRect.bottom));
	
					bm.recycle();
					mImageView.destroyDrawingCache();
					mImageView.setDrawingCacheEnabled(false);
				}catch (Exception e) {
					// Execution continues after a failure, so the importer count and lock are
					// still restored and the overlay is still closed.
					Log.e("ImageTransformer", "Drawing the imported image failed", e);
				}
				SystemManager.numActiveImporters -= 1;
				HandwritingActivity.getActivity().getSystemManager().lockForImporters();
				
				if (mOriginalBitmap != null &&  mOriginalBitmap.isUsable()) {
					mOriginalBitmap.recycle();
					mOriginalBitmap = null;
				}
				cancel();
				
			}
		});
		
		// 취소 버튼
		this.mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemManager.numActiveImporters -= 1;
				HandwritingActivity.getActivity().getSystemManager().lockForImporters();
				if (mOriginalBitmap != null &&  mOriginalBitmap.isUsable()) {
					mOriginalBitmap.recycle();
					mOriginalBitmap = null;
				}
				cancel();
			}
		});
		
		// 이미지 설정
		mImageView.setImageBitmap(orgBitmap.getBitmap());
		// FIT_XY stretches the bitmap to whatever size the view gets, without keeping its aspect
		// ratio.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		
		// 사이즈 조절
		this.mResize.setOnTouchListener( new View.OnTouchListener() {
			int startLeft, startTop;
			int startX, startY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int currentX = (int) event.getRawX();
				int currentY = (int) event.getRawY();

				boolean isHandled = true;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = currentX;
					startY = currentY;
					// The overlay's left and top at touch-down are the anchor that sizes are
					// measured from.
					startLeft = mView.getLeft();
					startTop = mView.getTop();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Size follows the finger as its position within the parent minus the view's
					// left/top at touch-down. E.g. left 50 with the finger at 300 gives width 250; the finger
					// at 120 gives 70, clamped to 100.
					int[] parentLoc = new int[2];
					mParent.getLocationOnScreen(parentLoc);
					int diffX = currentX - parentLoc[0] - startLeft;
					int diffY = currentY - parentLoc[1] - startTop;
					
					
					// 최소 크기 100
					diffX = (diffX < 100)? 100:diffX;
					diffY = (diffY < 100)? 100:diffY;
					
					ViewGroup.LayoutParams lp = mView.getLayoutParams();
					lp.width = diffX;
					lp.height = diffY;
					mParent.updateViewLayout(mView, lp);
					
					
					mOriginalWidth = diffX;
					mOriginalHeight = diffY;

				} else if (event.getAction() != MotionEvent.ACTION_UP) {
					isHandled = false;
				}
				
				return isHandled;
			}
		});
		
		// 이미지 이동
		this.mImageView.setOnTouchListener( new View.OnTouchListener() {
			int startLeft, startTop;
			int startX, startY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int currentX = (int) event.getRawX();
				int currentY = (int) event.getRawY();

				boolean isHandled = true;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = currentX;
					startY = currentY;
					startLeft = mView.getLeft();
					startTop = mView.getTop();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int diffX = currentX - startX;
					int diffY = currentY - startY;

					// The current width and height are copied, and the gravity becomes LEFT|TOP so
					// the margins count from the top-left corner. After a drag from the centred
					// show(), the overlay switches to top-left placement. For example, left 40
					// with the finger moving +25 gives leftMargin 65.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mView.getLayoutParams());
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					lp.leftMargin = startLeft + diffX;
					lp.topMargin = startTop + diffY;
					mParent.updateViewLayout(mView, lp);
				} else if (event.getAction() != MotionEvent.ACTION_UP) {
					isHandled = false;
				}
				
				return isHandled;
			}
		});
		
		
		
		// 레이아웃 후 원래 크기 기록
		this.mImageView.post(new Runnable() {
			@Override
			public void run() {
				mOriginalWidth = mImageView.getWidth();
				mOriginalHeight = mImageView.getHeight();
			}
		});
	}
	
	public void show() {
		boolean isInAlready = false;
		// Adding a view that already has a parent throws, so the overlay is added only once and
		// updated after that.
		for (int i=0;i<mParent.getChildCount();i++) {
			if (mParent.getChildAt(i) == mView) {
				isInAlready = true;
				break;
			}
		}

		
		// Starts at 200 by 200 whatever the bitmap's size; FIT_XY then stretches the image to fit.
		int width = 200;
		int height = 200;

		if (!isInAlready) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
			lp.gravity = Gravity.CENTER;
			mParent.addView(mView, lp);						
		}else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
			lp.gravity = Gravity.CENTER;
			mParent.updateViewLayout(mView, lp);
		}
	}
	
	public void show(int nx, int ny, int nwidth, int nheight) {
		boolean isInAlready = false;
		for (int i=0;i<mParent.getChildCount();i++) {
			if (mParent.getChildAt(i) == mView) {
				isInAlready = true;
				break;
			}
		}

		float[] values = new float[9];
		// Indices 0, 4, 2 and 5 are the matrix's x scale, y scale, x translation and y
		// translation. Skew and rotation are ignored.
		CanvasManager.savedMatrix2.getValues(values);
		

		float transX = values[2];
		float transY = values[5];
		float scaleX = values[0];
		float scaleY = values[4];

		// Maps the canvas point to the screen: nx 100 with scale 2 and translation 100 gives 300.
		// Width and height are not scaled, so they are taken in screen pixels.
		int adjX = (int) (nx * scaleX + transX);
		int adjY = (int) (ny * scaleY + transY);
		int adjWidth = nwidth;
		int adjHeight = nheight;
		
		if (!isInAlready) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adjWidth, adjHeight);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.leftMargin = adjX;
			lp.topMargin = adjY;
			mParent.addView(mView, lp);						
		}else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adjWidth, adjHeight);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.leftMargin = adjX;
			lp.topMargin = adjY;
			mParent.updateViewLayout(mView, lp);
		}
	}
	
	public void updateRange() {
		float[] values = new float[9];
		CanvasManager.savedMatrix2.getValues(values);
		

		float transX = values[2];
		float transY = values[5];
		float scaleX = values[0];
		float scaleY = values[4];

		
	}
	
	public void cancel() {
		try {
			// Any exception from removeView is swallowed, so cancel can be called even when the
			// overlay is already gone.
			mParent.removeView(mView);			
		}catch (Exception e) {
		}
	}
}
