/*
 * Stamps a recolored soft brush bitmap along a touch stroke into a caller's bitmap through its
 * canvas, then invalidates only the part of the view that changed. A Pen holds the tinted brush,
 * the stamp size and the paint. drawFreeLine converts each MotionEvent to bitmap coordinates and
 * keeps the last four points in the static LAST_TOUCHED_POINTS window. On each move it samples a
 * cubic B-spline through those points with HNKSpliner and hands every sample to drawPoint. The
 * paints and the point window are static, so all pens share them, and each stroke must begin with
 * ACTION_DOWN because moves read the four stored points.
 */
package net.quarino.kream.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKVector;
import net.quarino.kream.util.R;

public class HNKDrawFunctions {

    public static Paint NORMAL_PAINT;

    public static Paint ERASER_PAINT;

    /**
     * Default pen paint, created by whichever of the Pen constructor or drawPoint runs first;
     * filtering smooths the brush when it is scaled to the stamp size.
     */
    public static Paint ANTIALIASING_PAINT;

    /**
     * Sliding window of the last four stroke points in bitmap pixels, oldest at index 0 and newest
     * at index 3.
     */
    public static HNKPoint[] LAST_TOUCHED_POINTS = new HNKPoint[4];

    /**
     * Brush state for stamping: the soft brush resource recolored to one color, the stamp's side
     * length in bitmap pixels, and the paint used to draw it.
     */
    public static class Pen {

        private int mPenColor = Color.WHITE;

        private Resources mResources;

        private float mPenSize = 10f;

        private Paint mPaint = ANTIALIASING_PAINT;

        private Bitmap mBrush;

        public Pen(Resources resources) {
            mResources = resources;
            if (ANTIALIASING_PAINT == null) {
                ANTIALIASING_PAINT = new Paint();
                ANTIALIASING_PAINT.setAntiAlias(true);
                ANTIALIASING_PAINT.setFilterBitmap(true);
            }
            // Assigned again because the field initializer ran before the paint above was created
            // and may have captured null.
            mPaint = ANTIALIASING_PAINT;
            setColor(Color.WHITE);
        }

        public void setSize(float penSize) {
            mPenSize = penSize;
        }

        /**
         * Reloads and rescales the brush resource on every call, so a new color never tints a
         * brush that is already tinted.
         */
        public void setColor(int penColor) {

            // 우선 펜을 색칠해야 함.
            Bitmap brush = HNKBitmapManager.decodeResource(mResources, R.drawable.editor_pen_soft_32);
            mBrush = HNKBitmapManager.createScaledBitmap(brush, brush.getWidth() + 2, brush.getHeight() + 2, true);
            HNKBitmapManager.recycle(brush);

            mPenColor = penColor;

            int widthX = mBrush.getWidth();
            int heightY = mBrush.getHeight();

            int[] pixels = new int[widthX * heightY];


            for (int j = 0; j < mBrush.getHeight(); j++) {
                for (int i = 0; i < mBrush.getWidth(); i++) {
                    int pixel = mBrush.getPixel(i, j);
                    // Each pixel keeps its own alpha but takes the pen's RGB, so the soft edge
                    // survives in any color; e.g. alpha 128 with pen 0xFFFF0000 gives 0x80FF0000,
                    // and the pen color's own alpha is ignored.
                    if (Color.alpha(pixel) == 0) {
                        pixels[j * mBrush.getWidth() + i] = 0;
                    } else {
                        pixels[j * mBrush.getWidth() + i] = Color.argb(Color.alpha(pixel), Color.red(penColor), Color.green(penColor), Color.blue(penColor));
                    }
                }
            }

            mBrush.setPixels(pixels, 0, mBrush.getWidth(), 0, 0, mBrush.getWidth(), mBrush.getHeight());

        }

        public void setEraser() {
            mPaint = ERASER_PAINT;
        }

        public void setNormalPen() {
            mPaint = NORMAL_PAINT;
        }

    }

    /**
     * Handles one touch event: DOWN seeds the point window and stamps once, MOVE stamps spline
     * samples, and UP draws nothing; a null argument makes it a no-op.
     */
    public static void drawFreeLine(Pen pen, Bitmap targetBitmap, Canvas targetCanvas, View targetView, MotionEvent event) {

        if (pen == null || targetBitmap == null || targetCanvas == null || targetView == null || event == null) {
            return;
        }

        // Maps view pixels to bitmap pixels per axis; e.g. x 540 on a 1080-wide view over a
        // 2000-wide bitmap becomes 1000.
        float viewToBitmapWidth = event.getX() * targetBitmap.getWidth() / (float) targetView.getWidth();
        float viewToBitmapHeight = event.getY() * targetBitmap.getHeight() / (float) targetView.getHeight();

        HNKPoint curBitmapPoint = new HNKPoint(viewToBitmapWidth, viewToBitmapHeight);


        // get first point
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Filling all four slots with the touch point makes the first moves' spline start
            // exactly there, since a B-spline through equal points returns that point.
            LAST_TOUCHED_POINTS[0] = new HNKPoint(viewToBitmapWidth, viewToBitmapHeight);
            LAST_TOUCHED_POINTS[1] = new HNKPoint(viewToBitmapWidth, viewToBitmapHeight);
            LAST_TOUCHED_POINTS[2] = new HNKPoint(viewToBitmapWidth, viewToBitmapHeight);
            LAST_TOUCHED_POINTS[3] = new HNKPoint(viewToBitmapWidth, viewToBitmapHeight);

            drawPoint(pen, targetBitmap, targetCanvas, targetView, curBitmapPoint);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // calc splined points
            HNKVector moveDirection = new HNKVector(curBitmapPoint, LAST_TOUCHED_POINTS[3]);
            // Measured before the window shifts; divided by the pen size below, it sets how many
            // samples this move draws.
            float dist = moveDirection.getDeterminant();

            // Drops the oldest point and stores the new one at index 3; that is the same object as
            // curBitmapPoint, so the scaling calls below change the window's newest point in
            // place.
            LAST_TOUCHED_POINTS[0] = LAST_TOUCHED_POINTS[1];
            LAST_TOUCHED_POINTS[1] = LAST_TOUCHED_POINTS[2];
            LAST_TOUCHED_POINTS[2] = LAST_TOUCHED_POINTS[3];
            LAST_TOUCHED_POINTS[3] = curBitmapPoint;

            // 가중치 정하기
            float factor = 1.7f;

            // Index 12 of 10 steps gives t = 1.2, a point a little past the end of the current
            // segment.
            HNKPoint interPoint = HNKSpliner.getSplinedPointJava(LAST_TOUCHED_POINTS, 12, 10);

            // Together these three calls make the newest point (touch + 1.7 × interPoint) / 2.7,
            // pulling it toward the extrapolated spline point.
            interPoint.setMul(factor);
            curBitmapPoint.setAcum(interPoint);
            curBitmapPoint.setMul(1.f / (1.f + factor));


            // Clamped to 10..30 samples; e.g. distance 250 with size 10 gives 25, distance 50
            // gives 10, and distance 600 gives 30.
            int numSplined = (int) (dist / pen.mPenSize);
            numSplined = numSplined <= 10 ? 10 : numSplined;

            numSplined = numSplined > 30 ? 30 : numSplined;

            // t covers [0, 1) of the segment between window points 1 and 2; its end at t = 1
            // equals t = 0 of the next move's segment, so consecutive moves join without a gap or
            // a double stamp.
            for (int i = 0; i < numSplined; i++) {
                HNKPoint sp = HNKSpliner.getSplinedPointJava(LAST_TOUCHED_POINTS, i, numSplined);
                drawPoint(pen, targetBitmap, targetCanvas, targetView, sp);
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }

    }

    /**
     * Missing paints are created here, before the argument checks, so they exist even
     * when this call returns early. ERASER_PAINT uses CLEAR, which wipes the stamped area to
     * transparent.
     */
    private static void drawPoint(Pen pen, Bitmap targetBitmap, Canvas targetCanvas, View targetView, HNKPoint bitmapPos) {

        if (ERASER_PAINT == null) {
            ERASER_PAINT = new Paint();
            ERASER_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        }

        // 그리고 펜으로 X, Y 에 그려야 함.
        if (ANTIALIASING_PAINT == null) {
            ANTIALIASING_PAINT = new Paint();
            ANTIALIASING_PAINT.setAntiAlias(true);
            ANTIALIASING_PAINT.setFilterBitmap(true);
        }

        if (pen == null || targetBitmap == null || targetCanvas == null || bitmapPos == null
            || targetView == null) {
            return;
        }

        // The stamp is a square of side mPenSize centred on the point; e.g. size 10 at (100, 50)
        // covers (95, 45) to (105, 55).
        float pt5 = pen.mPenSize / 2f;

        float left = bitmapPos.getPx() - pt5;
        float top = bitmapPos.getPy() - pt5;
        float right = bitmapPos.getPx() + pt5;
        float bottom = bitmapPos.getPy() + pt5;

        targetCanvas.drawBitmap(pen.mBrush, new Rect(0, 0, pen.mBrush.getWidth(), pen.mBrush.getHeight()),
            new RectF(left, top, right, bottom), pen.mPaint);

        // 그린 영역을 뷰 좌표로 바꿔 약간 넓혀서 그 부분만 invalidate 하도록.
        int vleft = (int) (targetView.getWidth() * left / targetBitmap.getWidth() * 0.9f);
        int vTop = (int) (targetView.getHeight() * top / targetBitmap.getHeight() * 0.9f);
        int vRight = (int) (targetView.getWidth() * right / targetBitmap.getWidth() * 1.1f);
        int vBottom = (int) (targetView.getHeight() * bottom / targetBitmap.getHeight() * 1.1f);

        // Because 0.9 and 1.1 multiply the coordinates rather than add a fixed pad, the margin
        // grows with distance from the origin; e.g. a left edge of 1000 becomes 900, while a left
        // edge of 10 becomes 9.
        targetView.invalidate(vleft, vTop, vRight, vBottom);

    }

}
