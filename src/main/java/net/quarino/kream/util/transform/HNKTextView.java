/*
 * A TextView whose touch and drawing run through HNKTransformerWrapper's static helpers: both
 * constructors register it with initViewTags, touchTransform sees each touch first, and onDraw
 * applies viewTransform, lowering the draw filter when any of three flags asks.
 */
package net.quarino.kream.util.transform;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Touch and drawing go through HNKTransformerWrapper only when isHigherAPI() is false; otherwise
 * this acts as a plain TextView.
 */
public class HNKTextView extends TextView {
  public HNKTextView(Context context) {
    super(context);
    init();
  }
  /**
   * Once set it stays on, and it only matters while isHigherAPI() is false.
   */
  private boolean mNeedLowerQualityDrawing=false;
  public void setLowerQualityDrawing() {
    this.mNeedLowerQualityDrawing = true;
  }
  
  public HNKTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  
  private void init(){
    HNKTransformerWrapper.initViewTags(this);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Called before super, so the TextView handles the event after touchTransform has seen it.
    if(HNKTransformerWrapper.isHigherAPI()==false){
      HNKTransformerWrapper.touchTransform(this, ev);
    }
    return super.dispatchTouchEvent(ev);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if(HNKTransformerWrapper.isHigherAPI()==false){
      // Read once, so the same answer decides both setting and restoring the filter.
      boolean lowerQuality = HNKTransformerWrapper.isLowerQualityDrawing(this);
      HNKTransformerWrapper.viewTransform(this, canvas);
      if(mNeedLowerQualityDrawing || lowerQuality || HNKTransformerWrapper.GLOBAL_LOWER_QUALITY){
        canvas.setDrawFilter(HNKTransformerWrapper.LOW_QUALITY_FILTER);
      }
      super.onDraw(canvas);
      // The filter goes back to HIGH_QUALITY_FILTER, not to whatever the canvas held before.
      if(mNeedLowerQualityDrawing|| lowerQuality || HNKTransformerWrapper.GLOBAL_LOWER_QUALITY){
        canvas.setDrawFilter(HNKTransformerWrapper.HIGH_QUALITY_FILTER);
      }
    }else{
      super.onDraw(canvas);
    }
  }

  
}
