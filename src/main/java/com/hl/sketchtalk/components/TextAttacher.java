/*
 * Shows a floating text box over the parent frame, lets the user move it, resize it and change its
 * font size, and on confirm stamps the typed text as a bitmap into the given layer's canvas. The
 * constructor builds the overlay and wires every listener, show() adds it centered at 200x200, and
 * cancel() removes it. Creating an instance raises SystemManager.numActiveImporters and calls
 * lockForImporters. The confirm and cancel buttons lower the count and call lockForImporters again
 * before removing the overlay, while cancel() on its own only removes the view.
 */
package com.hl.sketchtalk.components;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.managers.CanvasManager;
import com.hl.sketchtalk.managers.SystemManager;

public class TextAttacher{
    ImageView mResize,mConfirm,mCancel,mEditTextSizeUp,mEditTextSizeDown;
    EditText mText;
    ViewGroup mView;
    FrameLayout mParent;
    Layer mIncludedLayer;
    int mCurAngle = 0;
    /**
     * Font size passed to EditText.setTextSize(float), which reads it as scaled pixels. It starts
     * at 20 and the buttons step it by 4.
     */
    float mCurTextSize = 20;
    public TextAttacher(LayoutInflater inflater,FrameLayout parentLayout,Layer includedLayer){
        mParent = parentLayout;
        mIncludedLayer = includedLayer;
        // Inflated with a null root, so no layout params from the XML root are kept; show()
        // supplies them when the overlay is added.
        mView = (ViewGroup)inflater.inflate(R.layout.textattacher,null);
        mResize = (ImageView)mView.findViewById(R.id.btn_resize);
        mConfirm = (ImageView)mView.findViewById(R.id.btn_confirm);
        mCancel = (ImageView)mView.findViewById(R.id.btn_cancel);
        mEditTextSizeUp = (ImageView)mView.findViewById(R.id.edit_text_size_up);
        mEditTextSizeDown = (ImageView)mView.findViewById(R.id.edit_text_size_down);


        final LinearLayout mTextViewLayout = (LinearLayout)mView.findViewById(R.id.txtview_layout);
        mText = new EditText(HandwritingActivity.getActivity());
        // The EditText has no layout params until addView below runs. The posted runnable runs
        // after that and stretches it to fill its container.
        mText.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mText.getLayoutParams());
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                mTextViewLayout.updateViewLayout(mText, lp);
            }
        });

        //텍스트 설정
        mText.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // The pen color is read once here, so later pen changes do not recolor this box.
        mText.setTextColor(HandwritingActivity.getActivity().getCanvasManager().getPenManager().getPenColor());
        mText.setHint(R.string.touch_here);
        mTextViewLayout.addView(mText);
        mText.setTextSize(mCurTextSize);
        // Balanced by one decrement in the confirm or cancel handler; removing the overlay by
        // other means leaves the count raised.
        SystemManager.numActiveImporters++;
        HandwritingActivity.getActivity().getSystemManager().lockForImporters();

        //확인
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is turned off before capture, then the drawing cache is built. The cache
                // bitmap is as large as the EditText, so it holds the text on its transparent
                // background.
                mText.setFocusable(false);
                mText.setDrawingCacheEnabled(true);
                mText.buildDrawingCache();
                BitmapWrapper bm = new BitmapWrapper(mText.getDrawingCache());
                // X is the overlay's left edge. Y adds the text container's top inside the
                // overlay, so the bitmap lands where the text was shown. The screen rectangle is
                // mapped to canvas pixels through the inverse of the canvas matrix.
                RectF rect = new RectF(mView.getLeft(), mView.getTop() + mTextViewLayout.getTop(), mView.getLeft() + bm.getWidth(), mView.getTop() + mTextViewLayout.getTop() + bm.getHeight());
                Matrix inverse = new Matrix();
                CanvasManager.savedMatrix2.invert(inverse);
                inverse.mapRect(rect);
                // A null source rect and null paint draw the whole bitmap, scaled into the mapped
                // rectangle.
                mIncludedLayer.mCanvasCanvas.drawBitmap(bm.getBitmap(), null, rect, null);
                try{
                    // The undo rectangle covers the drawn bitmap, rounded outward. If the push
                    // throws, it is only logged and the text stays drawn.
                    HandwritingActivity.getActivity().getCanvasManager().getUndoManager().pushUndoStack((int) Math.floor(rect.left), (int) Math.floor(rect.top), (int) Math.ceil(rect.right), (int) Math.ceil(rect.bottom));
                }catch(Exception e){
                    e.printStackTrace();
                }
                // The wrapped drawing-cache bitmap is released once it has been drawn and the undo
                // entry is pushed.
                bm.recycle();
                SystemManager.numActiveImporters--;
                HandwritingActivity.getActivity().getSystemManager().lockForImporters();
                cancel();
            }
        });

        //취소
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SystemManager.numActiveImporters--;
                HandwritingActivity.getActivity().getSystemManager().lockForImporters();
                cancel();
            }

        });

        //리사이즈 모드 조정
        mResize.setOnTouchListener(new View.OnTouchListener() {
            // Per-listener state recorded on ACTION_DOWN and read by later MOVE events of the same
            // drag.
            int startX = 0, startY = 0, startLeft, startTop;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                int[] parentLoc = new int[2];
                // Raw screen coordinates are shifted into the parent's space so they match
                // mView.getLeft() and getTop(), which are relative to the parent.
                mParent.getLocationOnScreen(parentLoc);
                int ex = (int)event.getRawX() - parentLoc[0];
                int ey = (int)event.getRawY() - parentLoc[1];
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = ex;
                    startY = ey;
                    startLeft = mView.getLeft();
                    startTop = mView.getTop();
                    result = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The new size is the pointer position minus the overlay's top-left corner, so
                    // the corner follows the finger. With left at 100 and the pointer at x 380,
                    // width becomes 280; at x 200 it would be 100 and is raised to 150.
                    int newWidth = ex - startLeft;
                    int newHeight = ey - startTop;

                    //크기줄이기 제한
                    if(newWidth < 150)
                        newWidth = 150;
                    if(newHeight < 150)
                        newHeight = 150;

                    ViewGroup.LayoutParams lp;
                    // Reusing the current params object keeps the gravity and margins set by an
                    // earlier move drag.
                    lp = mView.getLayoutParams();
                    lp.width = newWidth;
                    lp.height = newHeight;
                    mParent.updateViewLayout(mView, lp);
                    result = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    result = true;
                }
                return result;
            }
        });

        //위치 변경
        mView.setOnTouchListener(new View.OnTouchListener() {
            int startX = 0, startY = 0, startLeft, startTop;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Raw screen coordinates are enough here because only the distance from the
                // ACTION_DOWN point is used.
                int ex = (int)event.getRawX();
                int ey = (int)event.getRawY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = ex;
                    startY = ey;
                    startLeft = mView.getLeft();
                    startTop = mView.getTop();
                    result = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int diffX = ex - startX;
                    int diffY = ey - startY;
                    // A new FrameLayout params object copies only width and height. Gravity
                    // becomes LEFT|TOP so the margins act as absolute offsets. Starting from
                    // getLeft()/getTop() keeps the box in place when it leaves the initial CENTER
                    // gravity; with left 140 and a 30 px drag right, leftMargin is 170.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mView.getLayoutParams());
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    lp.leftMargin = startLeft + diffX;
                    lp.topMargin = startTop + diffY;

                    mParent.updateViewLayout(mView, lp);
                    result = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    result = true;
                }
                return result;
            }
        });

        //글자크기 증가
        mEditTextSizeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper limit on the size.
                mCurTextSize += 4;
                mText.setTextSize(mCurTextSize);
                mText.postInvalidate();
            }
        });
        //글자크기 감소
        mEditTextSizeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Size never drops below 8; from 10 one press gives 6, which is raised to 8.
                mCurTextSize -= 4;
                if(mCurTextSize < 8)
                    mCurTextSize = 8;
                mText.setTextSize(mCurTextSize);
                mText.postInvalidate();
            }
        });

    }
    public EditText getEditText(){
        return mText;
    }
    public void show(){
        // Initial 200x200 box centered in the parent; the first move drag replaces this gravity.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200,200);
        lp.gravity = Gravity.CENTER;
        mParent.addView(mView,lp);
    }
    public void cancel(){
        // Exceptions from removeView are swallowed, so cancel() can be called more than once.
        try{
            mParent.removeView(mView);
        }catch(Exception e){}
    }
}
