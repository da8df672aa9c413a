/*
 * Routes view transform properties (scale, pivot, rotation, translation, alpha) to the framework
 * View methods on API 11 and up, and below that stores them as boxed Float and Boolean view tags
 * and invalidates the view. On older devices initViewTags must run before any getter, because the
 * getters unbox the tag values. During drawing, viewTransform applies the stored tags to a Canvas,
 * and touchTransform maps a touch point back through the pivot, scale and translation. A pivot of
 * -1000000 is a sentinel meaning "use the view centre". isLowerQualityDrawing and the two
 * DrawFilter constants let a caller choose bitmap filtering quality.
 */
package net.quarino.kream.util.transform;

import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKVector;
import net.quarino.kream.util.R;

/**
 * 낮은 API 단말에서도 view transformation 기능을 사용할 수 있도록
 * framework methods를 dummy로 구현
 * 
 */
public class HNKTransformerWrapper {
	
	/**
	 * init state values
	 */
	public static final float INIT_ALPHA = 1.0f; 
	public static final float INIT_TRANS_X = 0; 
	public static final float INIT_TRANS_Y = 0; 
	/**
	 * Sentinel pivot: touchTransform and viewTransform compare against this literal value and
	 * replace it with half the view's width or height.
	 */
	public static final float INIT_PIVOT_X = -1000000; 
	public static final float INIT_PIVOT_Y = -1000000; 
	public static final float INIT_ROTATION = 0; 
	public static final float INIT_SCALE_X = 1; 
	public static final float INIT_SCALE_Y = 1;
	public static final boolean INIT_LOWER_QUALITY_DRAWING = false; 
	
	public final static boolean DEBUG = false;

	/**
	 * draw Bitmap to canvas with anti aliasing or not
	 */
	public static boolean GLOBAL_LOWER_QUALITY = true; 
	/**
	 * PaintFlagsDrawFilter takes (clear bits, set bits), so this filter strips anti-aliasing,
	 * bitmap filtering and dithering from every Paint, while HIGH_QUALITY_FILTER forces all three
	 * on.
	 */
	public final static DrawFilter LOW_QUALITY_FILTER = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG, 0);
	public final static DrawFilter HIGH_QUALITY_FILTER = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	
	public static void LOG(String log) {
		if(DEBUG) Log.i("interpV", log);
	}

	// API 11 이상이면 framework method를 쓰고
	// 그렇지 않은경우 HNK 구현 method를 사용한다.
	public static boolean isHigherAPI() {
		// HONEYCOMB is API 11, the first level with View.setScaleX, setRotation, setAlpha and the
		// related properties.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return true;
		else return false;
	}
	
	// view tag 초기화
	// Build.VERSION_CODES가 낮은 단말에서 touch 처리를 위해 transform 정보를 view tag에 저장해서 불러 사용하려면 초기화 해야 함
	public static void initViewTags(View view) {
		// Values are stored boxed, and the getters cast and unbox them, so a getter called below
		// API 11 on a view that skipped this method throws NullPointerException on a missing tag.
		view.setTag(R.id.view_alpha, INIT_ALPHA); 
		view.setTag(R.id.view_translate_x, INIT_TRANS_X);
		view.setTag(R.id.view_translate_y,INIT_TRANS_Y);
		view.setTag(R.id.view_pivot_x, INIT_PIVOT_X);
		view.setTag(R.id.view_pivot_y,INIT_PIVOT_Y);
		view.setTag(R.id.view_rotation,INIT_ROTATION);
		view.setTag(R.id.view_scale_x, INIT_SCALE_X);
		view.setTag(R.id.view_scale_y,INIT_SCALE_Y);
		view.setTag(R.id.lower_quality_drawing,INIT_LOWER_QUALITY_DRAWING);
		view.setTag(R.id.view_changed,true);
	}
	
	/**
	 * default setters
	 * 
	 */
	public static void setScaleX(View view, float f) {
		if(f < 0) f = 0; // x축 방향 flip은 지원하지 않고 0으로 제한한다
		
		// Below API 11 the value only lives in a tag, so invalidate is needed for the next draw to
		// pick it up through viewTransform.
		if(!isHigherAPI()) {
			view.setTag(R.id.view_scale_x,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setScaleX "+f);
			view.invalidate();
		}else {
			LOG("framework setScaleX");
			view.setScaleX(f);
		}
	}
	public static void setScaleY(View view, float f) {
		if(f < 0) f = 0; // y축 방향 flip은 지원하지 않고 0으로 제한한다
		
		if(!isHigherAPI()) {
			view.setTag(R.id.view_scale_y,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setScaleY "+f);
			view.invalidate();
		}else {
			LOG("framework setScaleY");
			view.setScaleY(f);
		}
	}
	public static void setPivotX(View view, float f) {
		if(!isHigherAPI()) {
			view.setTag(R.id.view_pivot_x,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setPivotX "+f);
			view.invalidate();
		}else {
			LOG("framework setPivotX");
			view.setPivotX(f);
		}
	}
	public static void setPivotY(View view, float f) {
		if(!isHigherAPI()) {
			view.setTag(R.id.view_pivot_y,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setPivotY "+f);
			view.invalidate();
		}else {
			LOG("framework setPivotY");
			view.setPivotY(f);
		}
	}
	public static void setRotation(View view, float f) {
		if(!isHigherAPI()) {
			view.setTag(R.id.view_rotation,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setRotation "+f);
			view.invalidate();
		}else {
			LOG("framework setRotation");
			view.setRotation(f);
		}
	}
	public static void setTranslationX(View view, float f) {
		if(!isHigherAPI()) {
			view.setTag(R.id.view_translate_x,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setTranslationX "+f);
			view.invalidate();
		}else {
			LOG("framework setTranslationX");
			view.setTranslationX(f);
		}
	}
	public static void setTranslationY(View view, float f) {
		if(!isHigherAPI()) {
			view.setTag(R.id.view_translate_y,f);
			LOG("["+view.getClass().getSimpleName()+"]HNK setTranslationY"+f);
			view.invalidate();
		}else {
			LOG("framework setTranslationY");
			view.setTranslationY(f);
		}
	}
	public static void setAlpha(View view, float f) {
		// Alpha is clamped to [0,1], e.g. 1.3 is stored as 1 and -0.2 as 0.
		if(f < 0) f = 0; else if(f > 1) f = 1;
		
		if(!isHigherAPI()) {
			view.setTag(R.id.view_alpha, f);
			if(f == 0) {
				// HNK에서 alpha=0인 view는 invisible로 처리한다. 
				view.setVisibility(View.INVISIBLE);
			}else {
				// Any non-zero alpha forces VISIBLE, which also undoes an INVISIBLE or GONE set on
				// the view elsewhere.
				view.setVisibility(View.VISIBLE);
			}
			LOG("["+view.getClass().getSimpleName()+"]HNK setAlpha "+f);
			view.invalidate();
		}else {
			LOG("framework setAlpha");
			view.setAlpha(f);
		}
	}
	/**
	 * On API 11 and up this does nothing, so isLowerQualityDrawing keeps returning false there.
	 */
	public static void setLowerQualityDrawing(View view, boolean b) {
		/*
		 * 낮은 API 단말에서 drawFilter를 사용해 low quality와 high quality 중
		 * 하나를 선택하여 rendering 하기 위한 flag
		 */
		if(!isHigherAPI()) {
			view.setTag(R.id.lower_quality_drawing, b);
			LOG("["+view.getClass().getSimpleName()+"]HNK setLowerQualityDrawing "+b);
			view.invalidate();
		}
	}
	
	/**
	 * default getters
	 * 
	 */
	public static float getScaleX(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getScaleX");
			// The cast unboxes the tag Object into float; a missing tag fails here rather than
			// returning a default.
			ret = (Float)view.getTag(R.id.view_scale_x); 
		}else {
			LOG("framework getScaleX");
			ret = view.getScaleX();
		}
		return ret;
	}
	public static float getScaleY(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getScaleY");
			ret = (Float)view.getTag(R.id.view_scale_y); 
		}else {
			LOG("framework getScaleY");
			ret = view.getScaleY();
		}
		return ret;
	}
	public static float getPivotX(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getPivotX");
			ret = (Float)view.getTag(R.id.view_pivot_x); 
		}else {
			LOG("framework getPivotX");
			ret = view.getPivotX();
		}
		return ret;
	}
	public static float getPivotY(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getPivotY");
			ret = (Float)view.getTag(R.id.view_pivot_y); 
		}else {
			LOG("framework getPivotY");
			ret = view.getPivotY();
		}
		return ret;
	}
	public static float getRotation(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getRotation");
			ret = (Float)view.getTag(R.id.view_rotation); 
		}else {
			LOG("framework getRotation");
			ret = view.getRotation();
		}
		return ret;
	}
	public static float getTranslationX(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getTranslationX");
			ret = (Float)view.getTag(R.id.view_translate_x); 
		}else {
			LOG("framework getTranslationX");
			ret = view.getTranslationX();
		}
		return ret;
	}
	public static float getTranslationY(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"]HNK getTranslationY");
			ret = (Float)view.getTag(R.id.view_translate_y);
		}else {
			LOG("framework getTranslationY");
			ret = view.getTranslationY();
		}
		return ret;
	}
	public static float getAlpha(View view) { 
		float ret;
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"] HNK getAlpha");
			ret = (Float)view.getTag(R.id.view_alpha); 
		}else {
			LOG("framework getAlpha");
			ret = view.getAlpha();
		}
		return ret;
	}
	// 설정에 따라 lower res로 view를 그려야 하는 경우 true return
	public static boolean isLowerQualityDrawing(View view) {
		// Starts false so that on API 11 and up the view is always reported as high quality.
		boolean ret = false;
		
		if(!isHigherAPI()) {
			LOG("["+view.getClass().getSimpleName()+"] HNK isLowerQualityDrawing");
			ret = (Boolean)view.getTag(R.id.lower_quality_drawing);
		}
		return ret;
	}
	
	/**
	 * view transformation 관련 processing
	 */
	public static void touchTransform(View view, MotionEvent ev) {
		// Maps a touch from screen space into the view's untransformed space using the getters, so
		// it works on either API path; rotation is not read, only pivot, scale and translation are
		// inverted.
		float pivot_x = getPivotX(view);
		float pivot_y = getPivotY(view);
		float trans_x = getTranslationX(view);
		float trans_y = getTranslationY(view);
		float scale_x = getScaleX(view);
		float scale_y = getScaleY(view);
		
		// Example: with the sentinel pivot and a view 100 wide, the pivot becomes 50.
		if(pivot_x == -1000000) pivot_x = view.getWidth() / 2f;
		if(pivot_y == -1000000) pivot_y = view.getHeight() / 2f;
		
		HNKPoint pivot = new HNKPoint(pivot_x,pivot_y);
		HNKPoint p = new HNKPoint(ev.getX(),ev.getY());
		HNKVector v = new HNKVector(p, pivot);
		v.setMultiply(1/scale_x, 1/scale_y, 1);
		// Example: pivot (50,50), touch (90,50) and scale_x 2 give an offset of 40 halved to 20,
		// so the point becomes (70,50).
		p = new HNKPoint(pivot.getPx()+v.getVx(),pivot.getPy()+v.getVy()); // pivot 기준으로 scale을 역변환한 point
		// The translation is then removed after being divided by the scale, e.g. trans_x 20 at
		// scale_x 2 shifts the point by -10.
		p.setAcum(-trans_x/scale_x,-trans_y/scale_y,0); 
		// The MotionEvent is changed in place, so whoever dispatches it afterwards sees the mapped
		// coordinates.
		ev.setLocation(p.getPx(), p.getPy());
	}
	public static void viewTransform(View view, Canvas c) {
		// Reads the tags directly rather than through the getters, so even on API 11 and up it
		// needs initViewTags to have run.
		float pivot_x = (Float)view.getTag(R.id.view_pivot_x);
		float pivot_y = (Float)view.getTag(R.id.view_pivot_y);
		float trans_x = (Float)view.getTag(R.id.view_translate_x);
		float trans_y = (Float)view.getTag(R.id.view_translate_y);
		float scale_x = (Float)view.getTag(R.id.view_scale_x);
		float scale_y = (Float)view.getTag(R.id.view_scale_y);
		float rotate = (Float)view.getTag(R.id.view_rotation);
		
		if(pivot_x == -1000000) pivot_x = view.getWidth() / 2f;
		if(pivot_y == -1000000) pivot_y = view.getHeight() / 2f;
		
		// Canvas calls pre-concatenate, so drawn points are scaled about the pivot first, then
		// rotated about it, then translated; each step is skipped when its value is the identity.
		if(trans_x != 0 || trans_y != 0) c.translate(trans_x, trans_y);
		if(rotate != 0) c.rotate(rotate, pivot_x, pivot_y);
		if(scale_x != 1 || scale_y != 1) c.scale(scale_x, scale_y, pivot_x, pivot_y);
	}
}
