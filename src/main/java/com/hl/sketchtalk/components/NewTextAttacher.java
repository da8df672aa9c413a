/*
 * Lets the user type text in a movable, resizable box over the drawing canvas and, on confirm,
 * paints that text onto the active layer as a bitmap. The constructor inflates a frame holding an
 * EditText and eight edge and corner handles. Dragging the text moves the frame through its
 * margins, and dragging a handle goes through updateRect. show(left, top, width, height) places
 * the frame by mapping canvas coordinates through CanvasManager.savedMatrix2 and fills the top
 * menu's submenu with confirm, cancel, size and font actions. Confirm maps the box back through
 * the same matrix, draws the text, records an undo region and calls destroy, which removes the
 * frame and clears SystemManager.mActiveTextAttacher.
 */
package com.hl.sketchtalk.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.dialogs.FontSelectionDialog;
import com.hl.sketchtalk.dialogs.TopMenuOptionDialog;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.SystemManager;

public class NewTextAttacher {
	FrameLayout mParent;
	ViewGroup mView;
	LinearLayout mTextViewLayout;
	EditText mText;
	int mCurAngle = 0;
	float mCurTextSize = 20;
	public NewTextAttacher(LayoutInflater inflater, FrameLayout parentLayout){
		mParent = parentLayout;
		mView = (ViewGroup) inflater.inflate(R.layout.newtextattacher,null);
		mTextViewLayout = (LinearLayout) mView.findViewById(R.id.txtview_layout);
		mText = new EditText(HandwritingActivity.getActivity());
		// The runnable runs after this constructor has returned, when addView below has given
		// mText layout params to copy; it then stretches the text to fill its container in both
		// directions.
		mText.post(new Runnable(){
			public void run() {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						mText.getLayoutParams());
				lp.width = LinearLayout.LayoutParams.FILL_PARENT;
				lp.height = LinearLayout.LayoutParams.FILL_PARENT;
				mTextViewLayout.updateViewLayout(mText, lp);
			}
		});
		// A transparent background means only the glyphs show over the canvas and end up in the
		// drawing cache captured on confirm.
		mText.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The pen colour is read once here, so the text keeps the colour that was current when the
		// box was created.
		mText.setTextColor(HandwritingActivity.getActivity().getCanvasManager().getPenManager().getPenColor());
		mText.setHint(R.string.touch_here);
		mTextViewLayout.addView(mText);
		// setTextSize(float) takes scaled pixels, which is the same unit the size SeekBar works in
		// when it divides by scaledDensity.
		mText.setTextSize(mCurTextSize);
		// Dragging the text itself moves the whole frame, and a short tap opens the keyboard.
		mText.setOnTouchListener(new View.OnTouchListener(){
			int startX , startY , startLeft, startTop;
			long touchStartTime;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates keep the drag delta independent of the view that is
				// moving under the finger.
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				// Any touch on the text makes this box the one SystemManager treats as active.
				SystemManager.mActiveTextAttacher = NewTextAttacher.this;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					this.startX = x;
					this.startY = y;
					this.startLeft = mView.getLeft();
					this.startTop = mView.getTop();
					touchStartTime = System.currentTimeMillis();
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// Example: down at (300,400) with the frame at left 50, top 80, then a move to
					// (320,390) gives leftMargin 70 and topMargin 70. LEFT|TOP gravity is needed
					// so the margins act as offsets from the parent's corner rather than from the
					// centre set by show().
					int fx = x - startX ;
					int fy = y - startY;
					FrameLayout.LayoutParams lp = 
						new FrameLayout.LayoutParams(mView.getLayoutParams());
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					lp.leftMargin = startLeft + fx;
					lp.topMargin = startTop + fy;
					mParent.updateViewLayout(mView, lp);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// Only the elapsed time decides a tap, so a fast drag under 200 ms still opens
					// the keyboard after moving the frame.
					if(System.currentTimeMillis() - touchStartTime < 200){
						mText.requestFocus();
						InputMethodManager imm = 
							(InputMethodManager) HandwritingActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mText, InputMethodManager.SHOW_FORCED);
					}
				}else{
					// Other actions, such as a cancel, are reported as unhandled.
					return false;
				}
				return true;
			}
		});
		mLT = (LinearLayout) mView.findViewById(R.id.resize_left_top);
		mCT = (LinearLayout) mView.findViewById(R.id.resize_top);
		mRT = (LinearLayout) mView.findViewById(R.id.resize_right_top);
		mLC = (LinearLayout) mView.findViewById(R.id.resize_left);
		mRC = (LinearLayout) mView.findViewById(R.id.resize_right);
		mLB = (LinearLayout) mView.findViewById(R.id.resize_left_bottom);
		mCB = (LinearLayout) mView.findViewById(R.id.resize_bottom);
		mRB = (LinearLayout) mView.findViewById(R.id.resize_right_bottom);
		// Each handle passes (isLeft, isTop, updateWidth, updateHeight). The side handles pass
		// false for height, so their isTop value has no effect, and the top and bottom centre
		// handles pass false for width.
		mRT.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, false, true, true, true);
			}
		});
		mCT.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, true, true, false, true);
			}
		});
		mLT.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, true, true, true, true);
			}
		});
		
		mRC.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, false, true, true, false);
			}
		});
		mLC.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, true, true, true, false);
			}
		});
		
		
		mRB.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, false, false, true, true);
			}
		});
		mCB.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, true, false, false, true);
			}
		});
		mLB.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NewTextAttacher.this.updateRect(event, true, false, true, true);
			}
		});
		
	}
	public void bringToFront(){
		mView.bringToFront();
	}
	public View getView(){
		return mView;
	}
	/**
	 * Resizes the frame from one handle. Positions are taken relative to the parent by subtracting
	 * its screen location. ACTION_DOWN records all four starting edges. On ACTION_MOVE the size is
	 * the distance from the finger to the opposite starting edge, which stays fixed. A left or top
	 * handle also moves the margin so that edge follows the finger. DOWN, MOVE and UP return true
	 * so the handle keeps receiving the gesture.
	 */
	private boolean updateRect(MotionEvent event, boolean isLeft, boolean isTop, boolean updateWidth, boolean updateHeight){
		boolean ret = true;
		FrameLayout.LayoutParams layoutParams = 
			(FrameLayout.LayoutParams) mView.getLayoutParams();
		float[] values = new float[9];
		CanvasManager.savedMatrix2.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		int[] parentLoc = new int[2];
		mParent.getLocationOnScreen(parentLoc);
		int x = (int) event.getRawX() - parentLoc[0];
		int y = (int) event.getRawY() - parentLoc[1];
		// These anchors are shared by all eight handles; each gesture relies on its own DOWN to
		// reset them.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			this.startX = x;
			this.startY = y;
			this.startLeft = mView.getLeft();	
			this.startRight = mView.getLeft() + mView.getWidth();
			this.startTop = mView.getTop();
			this.startBottom = mView.getTop() + mView.getHeight();
			
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			
			ViewGroup.LayoutParams lp = mView.getLayoutParams();
			
			int width = lp.width;
			int height = lp.height;
			
			// Example with the left handle: startLeft 50 and startRight 350, finger at x 100,
			// gives newWidth 250; a right handle with the finger at x 300 gives 300 - 50 = 250.
			int newWidth = !isLeft? (x - startLeft) : (startRight - x);
			int newHeight = !isTop? (y - startTop) : ( startBottom - y );
			
			boolean widthEnough = true;
			boolean heightEnough = true;
			
			// Each side has a floor of 100 px. When it is hit, the matching flag turns false so
			// the margin below is not moved.
			if(newWidth <= 100){
				newWidth = 100;
				widthEnough = false;
			}
			if(newHeight <= 100){
				newHeight = 100;
				heightEnough = false;
			}
			
			if(updateWidth)
				lp.width = newWidth;
			if(updateHeight)
				lp.height = newHeight;
			
			// The size is applied first, and the params are then read back as FrameLayout params
			// so the margins can be set for the new size.
			mParent.updateViewLayout(mView, lp);
			
			FrameLayout.LayoutParams flp = 
				(FrameLayout.LayoutParams) mView.getLayoutParams();
			
			// Example: left handle, startRight 350, newWidth 250 gives leftMargin 100, so the
			// right edge stays at 350. Right and bottom handles keep the current margin.
			int newLeft = !isLeft? flp.leftMargin : (startRight - newWidth);
			int newTop = !isTop? flp.topMargin : (startBottom - newHeight);
			
			if(widthEnough && updateWidth)
				flp.leftMargin = newLeft;
			if(heightEnough && updateHeight)
				flp.topMargin = newTop;
			mParent.updateViewLayout(mView, flp);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			
		}else
			ret = false;
		return ret;
	}
	/**
	 * Starting edges and touch point of the current handle drag, written on ACTION_DOWN and read
	 * on each ACTION_MOVE.
	 */
	private int startLeft, startRight, startTop, startBottom;
	private int startX, startY;
	
	LinearLayout mLT, mCT, mRT, mLC, mRC, mLB, mCB, mRB;
	public EditText getEditText(){
		return mText;
	}
	/**
	 * Adds a centred 200×200 box without setting up the submenu.
	 */
	public void show(){
		FrameLayout.LayoutParams lp = 
			new FrameLayout.LayoutParams(200, 200);
		lp.gravity = Gravity.CENTER;
		mParent.addView(mView, lp);
	}
	/**
	 * Converts a canvas rectangle to screen space as value × scale + translation. Example: scale 2
	 * and translation 10 turn left 100 into 210 and width 50 into 100. Only the scale and
	 * translation entries of the matrix are read. If the frame is already a child of the parent,
	 * it is moved instead of added again.
	 */
	public void show(int absoluteLeft, int absoluteTop, int absoluteWidth, int absoluteHeight){
		boolean hasSame = false;
		for(int i = 0; i < mParent.getChildCount();i++)
			if(mParent.getChildAt(i) == mView){
				hasSame = true;
				break;
			}
		float[] values = new float[9];
		CanvasManager.savedMatrix2.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		int screenLeft = (int) (absoluteLeft * scaleX + transX);
		int screenTop = (int) (absoluteTop * scaleY + transY);
		int screenWidth = (int) (absoluteWidth * scaleX);
		int screenHeight = (int) (absoluteHeight * scaleY);
		FrameLayout.LayoutParams lp = 
			new FrameLayout.LayoutParams(screenWidth, screenHeight);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.leftMargin = screenLeft;
		lp.topMargin = screenTop;
		if(!hasSame)
			mParent.addView(mView, lp);
		else
			mParent.updateViewLayout(mView, lp);
		
		HandwritingActivity.getActivity().getTopMenu().clearSubMenu();
		HandwritingActivity.getActivity().getTopMenu().addMarginToSubmenu();
		// Confirm does nothing when no layer is active, and the box then stays on screen.
		HandwritingActivity.getActivity().getTopMenu().addImgTextComponentToSubmenu(R.drawable.confirm, R.string.okay, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(SystemManager.mActiveLayer == null)return;
				float[] values = new float[9];
				CanvasManager.savedMatrix2.getValues(values);
				float transX = values[Matrix.MTRANS_X];
				float transY = values[Matrix.MTRANS_Y];
				float scaleX = values[Matrix.MSCALE_X];
				float scaleY = values[Matrix.MSCALE_Y];
				InputMethodManager imm = (InputMethodManager) HandwritingActivity.getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mText.getWindowToken(),0);
				mText.setFocusable(false);
				mText.setDrawingCacheEnabled(true);
				mText.buildDrawingCache();
				BitmapWrapper bm = 
					new BitmapWrapper(mText.getDrawingCache());
				// The text's screen origin is the frame offset plus the text container's offset
				// inside the frame.
				float screenLeft = mView.getLeft() + mTextViewLayout.getLeft();
				float screenTop = mView.getTop() + mTextViewLayout.getTop();
				float screenWidth = bm.getWidth();
				float screenHeight = bm.getHeight();
				// This reverses the mapping in show: with translation 10 and scale 2, screenLeft
				// 210 becomes canvas 100, and a 100 px wide bitmap covers 50 canvas units.
				float absoluteLeft = (screenLeft - transX) / scaleX;
				float absoluteTop = (screenTop - transY) / scaleY;
				float absoluteWidth = screenWidth / scaleX;
				float absoluteHeight = screenHeight / scaleY;
				Rect srcRect = new Rect();
				RectF dstRect = new RectF();
				srcRect.left = 0;
				srcRect.top = 0;
				srcRect.right = bm.getWidth();
				srcRect.bottom = bm.getHeight();
				dstRect.left = absoluteLeft;
				dstRect.top = absoluteTop;
				dstRect.right = absoluteLeft + absoluteWidth;
				dstRect.bottom = absoluteTop + absoluteHeight;
				// dstRect scales the captured bitmap by 1/scale, so the text lands on the layer at
				// the size it had on screen.
				SystemManager.mActiveLayer.mCanvasCanvas.drawBitmap(
						bm.getBitmap(), 
						srcRect, dstRect, null);
				
				// floor and ceil widen the undo region to whole pixels that cover the fractional
				// edges. If pushUndoStack fails, the error is only printed, so the drawn text
				// stays without an undo entry.
				try {
					HandwritingActivity.getActivity().getCanvasManager().getUndoManager().pushUndoStack((int) Math.floor(absoluteLeft), 
							(int) Math.floor(absoluteTop), 
							(int) Math.ceil(absoluteLeft + absoluteWidth), 
							(int) Math.ceil(absoluteTop + absoluteHeight));
				}catch(Exception e){
					e.printStackTrace();
				}
				// The cache is released and the wrapper recycled before the frame is removed.
				mText.setDrawingCacheEnabled(false);
				mText.destroyDrawingCache();
				if(bm != null && bm.isUsable())bm.recycle();
				NewTextAttacher.this.destroy();
			}
			
		});
		HandwritingActivity.getActivity().getTopMenu().addImgTextComponentToSubmenu(R.drawable.cancel, R.string.cancel,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NewTextAttacher.this.destroy();
			}
		});
		HandwritingActivity.getActivity().getTopMenu().addBarrierToSubmenu();
		HandwritingActivity.getActivity().getTopMenu()
				.addDropDownMenuToSubmenu(-1, R.string.size, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TopMenuOptionDialog tod = new TopMenuOptionDialog(
								HandwritingActivity.getActivity());
						LinearLayout ll = new LinearLayout(
								HandwritingActivity.getActivity());
						SeekBar sb = new SeekBar(HandwritingActivity.getActivity());
						sb.setProgressDrawable(HandwritingActivity.getActivity().getResources().
								getDrawable(R.drawable.progress_line));

						sb.setThumb(HandwritingActivity.getActivity().getResources().
								getDrawable(R.drawable.progress_thumb));
						// The bar runs from 0 to 150 sp. Its start value turns the current pixel
						// size back into sp by dividing by scaledDensity.
						sb.setMax(150);
						sb.setProgress((int)(mText.getTextSize() / HandwritingActivity.getActivity()
								.getResources().getDisplayMetrics().scaledDensity));
						sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Values below 5, including 0, are raised to 5 sp so the text
								// cannot disappear.
								int txtSize = progress <= 5 ? 5 : progress;
								mText.setTextSize(txtSize);
							}
						});

						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						ll.setPadding(20, 50, 20, 50);
						ll.addView(sb, llp);
						tod.addComponent(ll);
						tod.show();
					}
				});
		HandwritingActivity.getActivity().getTopMenu().addMarginToSubmenu();
		
		HandwritingActivity.getActivity().getTopMenu()
				.addDropDownMenuToSubmenu(-1, R.string.text_fonts, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FontSelectionDialog fsd = new FontSelectionDialog(
								HandwritingActivity.getActivity());
						fsd.setOnFontSelectedListener(new FontSelectionDialog.OnFontSelected() {
							@Override
							public void onFontSelected(Typeface tf) {
								// The chosen typeface applies only to the text in this box.
								mText.setTypeface(tf);
							}
						});
						fsd.show();
					}
				});
		// The submenu is shown for this frame once all its entries have been added.
		HandwritingActivity.getActivity().getTopMenu().showSubMenu(mView, false, true);
	}
	/**
	 * Used by both confirm and cancel. Cancel reaches this directly, so the typed text is
	 * discarded and nothing is drawn.
	 */
	public void destroy() {
		mParent.removeView(mView);
		SystemManager.mActiveTextAttacher = null;
		HandwritingActivity.getActivity().getTopMenu().hideSubMenu(true);
	}
	
}
