/*
 * An ImageView that, when HNKTransformerWrapper.isHigherAPI() returns false, passes touch events
 * through touchTransform and wraps its drawing in viewTransform and an optional low-quality
 * filter. It also runs a frame-by-frame fade-in: setAlphaAnimCurrentAlpha sets a starting alpha,
 * and each onDraw raises it until it reaches 1. Both constructors call init for initViewTags.
 */
package net.quarino.kream.util.transform;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class HNKImageView extends ImageView {
  public HNKImageView(Context context) {
    super(context);
    init();
  }
  /**
   * Only setLowerQualityDrawing changes it, and only to true.
   */
  private boolean mNeedLowerQualityDrawing=false;
  public void setLowerQualityDrawing() {
    this.mNeedLowerQualityDrawing = true;
  }
  public HNKImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  
  private void init(){
    HNKTransformerWrapper.initViewTags(this);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if(HNKTransformerWrapper.isHigherAPI()==false){
      HNKTransformerWrapper.touchTransform(this, ev);
    }
    return super.dispatchTouchEvent(ev);
  }
  /**
   * At its default of 1.0 there is no fade. A value below 1 means a fade is in progress.
   */
  private float mAlphaAnim=1.0f;
  @Override
  protected void onDraw(Canvas canvas) {
    if(HNKTransformerWrapper.isHigherAPI()==false){
      boolean lowerQuality = HNKTransformerWrapper.isLowerQualityDrawing(this);
      HNKTransformerWrapper.viewTransform(this, canvas);
      // lowerQuality is read once, so the filter is restored after super.onDraw exactly when it
      // was lowered here.
      if(mNeedLowerQualityDrawing || lowerQuality || HNKTransformerWrapper.GLOBAL_LOWER_QUALITY){
        canvas.setDrawFilter(HNKTransformerWrapper.LOW_QUALITY_FILTER);
      }
      super.onDraw(canvas);
      if(mNeedLowerQualityDrawing|| lowerQuality || HNKTransformerWrapper.GLOBAL_LOWER_QUALITY){
        canvas.setDrawFilter(HNKTransformerWrapper.HIGH_QUALITY_FILTER);
      }      
    }else{
      super.onDraw(canvas);
    }
    // fade-in: raise the alpha a step per frame until it reaches 1
    if(mAlphaAnim<1.0f){
      HNKTransformerWrapper.setAlpha(this, mAlphaAnim);
      mAlphaAnim+=0.05f;
      if(mAlphaAnim>=1.0f){ mAlphaAnim=1.0f; HNKTransformerWrapper.setAlpha(this, 1.0f); }
      invalidate();
    }else if(mAlphaAnim>1.0f){
      mAlphaAnim =1.0f;
      invalidate();
    }
  }

  /**
   * The view is invalidated only for values below 1, because that is what starts the fade. A value
   * of 1 or more is left until the next draw.
   */
  public void setAlphaAnimCurrentAlpha(float currentalpha){
    mAlphaAnim  =  currentalpha;
    if(mAlphaAnim<1.0f)    invalidate();
  }
  
  
}
