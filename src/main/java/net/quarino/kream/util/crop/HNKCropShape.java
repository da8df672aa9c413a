/*
 * Builds an android Path outline for a crop region of a chosen shape inside a bounding rectangle.
 * It is created either from a shape type and a bound, which generates the path, or from a
 * free-form path, whose bounds and aspect ratio are taken from it. updateBound(RectF) fits the
 * bound to the stored height/width ratio and then regenerates the shape. For free crop it instead
 * rescales the existing path into the bound, and setOffset moves the path and the bound together
 * so they stay aligned.
 */
package net.quarino.kream.util.crop;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class HNKCropShape {
    public static final int TYPE_FREECROP = 0;
    public static final int TYPE_RECT = 1;
    public static final int TYPE_ROUNDRECT = 2;
    public static final int TYPE_HEXAGON = 3;
    public static final int TYPE_CIRCLE = 4;
    public static final int TYPE_STAR = 5;
    public static final int TYPE_HEART = 6;

    private int mShapeType = TYPE_RECT;
    /**
     * Height divided by width; a value of 0 or less turns off fitting in updateBound(RectF).
     */
    private float mRatio = 1f;

    Path mPath = new Path();
    RectF mBoundRect = new RectF();
    
    /**
     * The ratio is not applied here, so the path fills the bound exactly as given.
     */
    public HNKCropShape(int type, RectF bound) {
        mBoundRect.set(bound);
        setShapeType(type);
    }
    
    /**
     * The ratio comes from the path's bounds, so a path 200 wide and 100 tall gives 0.5.
     */
    public HNKCropShape(Path clip) {
        mShapeType = TYPE_FREECROP;
        mPath.set(clip);
        mPath.computeBounds(mBoundRect, true);
        mRatio = mBoundRect.height() / mBoundRect.width();
    }
    
    public void setShapeType(int type) {
        mShapeType = type;
        updateBound();
    }
    
    public int getShapeType() {
        return mShapeType;
    }
    
    /**
     * Fits mBoundRect against itself, so the bound can only shrink; a 100×100 bound with ratio 2
     * becomes 50 wide and 100 tall.
     */
    public void setRatio(float ratio) {
        mRatio = ratio;
        updateBound(mBoundRect);
    }
    
    public float getRatio() {
        return mRatio;
    }
    
    public void setOffset(float dx, float dy) {
        mPath.offset(dx, dy);
        mBoundRect.offset(dx, dy);
    }
    
    public void updateBound() {
        switch(mShapeType) {
            case TYPE_FREECROP: {
                // Maps the path's bounds onto mBoundRect: move to the origin, scale, then move to
                // the bound's corner. Bounds of (10,10,60,110) mapped into (0,0,100,100) scale by
                // 2 horizontally and 1 vertically.
                RectF pathBound = new RectF();
                Matrix mat = new Matrix();
                mPath.computeBounds(pathBound, true);
                mat.setTranslate(-pathBound.left, -pathBound.top);
                mat.postScale(mBoundRect.width()/pathBound.width(), mBoundRect.height()/pathBound.height());
                mat.postTranslate(mBoundRect.left, mBoundRect.top);
                mPath.transform(mat);
            }
            break;
            
            case TYPE_RECT: {
                mPath.reset();
                mPath.addRect(mBoundRect, Path.Direction.CW);
            }
            break;
            
            case TYPE_ROUNDRECT: {
                // Corner radius is 20% of the shorter side, so a 200×100 bound gets 20 on both
                // axes.
                float wr = Math.abs(mBoundRect.left - mBoundRect.right)*0.2f;
                float hr = Math.abs(mBoundRect.top - mBoundRect.bottom)*0.2f;
                
                if(wr < hr) hr = wr;
                else wr = hr;
                
                mPath.reset();
                mPath.addRoundRect(mBoundRect, wr, hr, Path.Direction.CW);
            }
            break;
            
            case TYPE_HEXAGON: {
                // Generated shapes are drawn in a w×h box at the origin and then offset to the
                // bound's top-left.
                float w = mBoundRect.width();
                float h = mBoundRect.height();
                mPath.reset();
                mPath.moveTo(w*0.5f,h*0.0f);
                mPath.lineTo(w*1.0f,h*0.25f);
                mPath.lineTo(w*1.0f,h*0.75f);
                mPath.lineTo(w*0.5f,h*1.0f);
                mPath.lineTo(w*0.0f,h*0.75f);
                mPath.lineTo(w*0.0f,h*0.25f);
                mPath.lineTo(w*0.5f,h*0.0f);
                mPath.close();
                mPath.offset(mBoundRect.left, mBoundRect.top);
            }
            break;
            
            case TYPE_CIRCLE: {
                mPath.reset();
                mPath.addOval(mBoundRect, Path.Direction.CW);
            }
            break;
            
            case TYPE_STAR: {
                float w = mBoundRect.width();
                float h = mBoundRect.height();
                mPath.reset();
                // The star starts at its top point, (0.5, 0.05) of the box, and alternates inner
                // points of radius 0.25 with outer points of radius 0.5 around the centre (0.5,
                // 0.55), stepping 0.4π (72°). The first outer angle is -0.1π, the right arm, and
                // the fifth is 1.5π, which lands back on the top point.
                mPath.moveTo(w*0.5f, h*0.05f);
                
                for(int i=1; i<=5; i++) {
                    double r1 = Math.PI * (-0.7f + i*0.4f);
                    double r2 = Math.PI * (-0.5f + i*0.4f);
                    
                    mPath.lineTo((float) (w*(0.5f + 0.25f*Math.cos(r1))), (float) (h*(0.55f + 0.25f*Math.sin(r1))));
                    mPath.lineTo((float) (w*(0.5f + 0.5f*Math.cos(r2))),(float) (h*(0.55f + 0.5f*Math.sin(r2))));
                }
                mPath.close();
                mPath.offset(mBoundRect.left, mBoundRect.top);
            }
            break;
            
            case TYPE_HEART: {
                float w = mBoundRect.width();
                float h = mBoundRect.height();
                mPath.reset();
                // The heart starts at the top notch, draws the right lobe down to the tip at the
                // bottom centre, then the left lobe, and ends back at the notch.
                mPath.moveTo(w*0.5f,h*0.25f);
                mPath.cubicTo(w*0.5f,h*0.1f,w*0.6f,h*0.0f,w*0.75f,h*0.0f);
                mPath.cubicTo(w*0.9f,h*0.0f,w*1.0f,h*0.1f,w*1.0f,h*0.25f);
                mPath.cubicTo(w*1.0f,h*0.6f,w*0.5f,h*0.8f,w*0.5f,h*1.0f);
                mPath.cubicTo(w*0.5f,h*0.8f,w*0.0f,h*0.6f,w*0.0f,h*0.25f);
                mPath.cubicTo(w*0.0f,h*0.1f,w*0.1f,h*0.0f,w*0.25f,h*0.0f);
                mPath.cubicTo(w*0.4f,h*0.0f,w*0.5f,h*0.1f,w*0.5f,h*0.25f);
                mPath.close();
                mPath.offset(mBoundRect.left, mBoundRect.top);
            }
            break;
            
            default: {
                // An unknown type leaves an empty path.
                mPath.reset();
            }
            
        }
    }

    /**
     * Keeps the bound's top-left and takes the largest rectangle with mRatio that fits; a 100×300
     * bound with ratio 2 gives a height of 200 (< 300), so only the bottom moves.
     */
    public void updateBound(RectF newBound) {
        mBoundRect.set(newBound);
        if(mRatio > 0) {
            float h = newBound.width()*mRatio;
            if(h < newBound.height()) {
                mBoundRect.bottom = mBoundRect.top + h;
            } else {
                mBoundRect.right = mBoundRect.left + newBound.height()/mRatio;
            }
        }
        updateBound();
    }
}
