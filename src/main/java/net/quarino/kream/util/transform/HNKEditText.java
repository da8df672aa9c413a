/*
 * An EditText that, when HNKTransformerWrapper.isHigherAPI() returns false, routes touch events
 * through touchTransform and applies viewTransform to the canvas before drawing. Both constructors
 * call init to register the view with initViewTags.
 */
package net.quarino.kream.util.transform;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class HNKEditText extends EditText {

  public HNKEditText(Context context) {
    super(context);
    init();
  }
  private boolean mNeedLowerQualityDrawing=false;
  public void setLowerQualityDrawing() {
    this.mNeedLowerQualityDrawing = true;
  }
  public HNKEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  private void init(){
    HNKTransformerWrapper.initViewTags(this);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // touchTransform is called first, so super.dispatchTouchEvent and the text editing behind it
    // get the event afterwards.
    if(HNKTransformerWrapper.isHigherAPI()==false){
      HNKTransformerWrapper.touchTransform(this, ev);
    }
    return super.dispatchTouchEvent(ev);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if(HNKTransformerWrapper.isHigherAPI()==false){
      // Neither isLowerQualityDrawing nor GLOBAL_LOWER_QUALITY is consulted here, unlike in the
      // other views in this package. The filter is set unconditionally.
      HNKTransformerWrapper.viewTransform(this, canvas);
      
      // text is always drawn with the high quality filter
      canvas.setDrawFilter(HNKTransformerWrapper.HIGH_QUALITY_FILTER);
      
      // The high-quality filter set above is left on the canvas when this method returns.
      super.onDraw(canvas);
    }else{
      super.onDraw(canvas);
    }
  }

  
}
