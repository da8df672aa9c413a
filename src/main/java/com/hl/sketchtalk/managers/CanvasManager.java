/*
 * Runs the drawing surface: it adds a canvas view to a parent layout, owns the mode, pen,
 * selection, layer and undo managers, and turns touches into strokes, effects, selections, shapes,
 * fills and zoom. Each touch becomes a ControlPoint tagged with a POINT_ kind and goes to
 * handleInputEvent, which dispatches on the current mode. Strokes pass through drawPoint or
 * effectPoint and get an undo record when the finger lifts. Static matrices and the transX,
 * transY, scaleX and scaleY mirror hold the view transform that every screen-to-canvas mapping
 * reads, so updateZoom must follow each matrix change.
 */
package com.hl.sketchtalk.managers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrebex.common.H5Point;
import com.elrebex.common.H5Vector;
import com.hl.sketchtalk.HandwritingActivity;
import com.hl.sketchtalk.R;
import com.hl.sketchtalk.components.BitmapWrapper;
import com.hl.sketchtalk.components.BottomMenu;
import com.hl.sketchtalk.components.FreeSelector;
import com.hl.sketchtalk.components.ImageTransformerV2;
import com.hl.sketchtalk.components.ImgViewTouch;
import com.hl.sketchtalk.components.Layer;
import com.hl.sketchtalk.components.NewTextAttacher;
import com.hl.sketchtalk.components.Pen;
import com.hl.sketchtalk.components.RectSelector;
import com.hl.sketchtalk.components.TopMenu;
import com.hl.sketchtalk.dialogs.SelectorMenuDialog;
import com.hl.sketchtalk.functions.BitmapEffects;
import com.hl.sketchtalk.functions.FloodFillThread;
import com.hl.sketchtalk.functions.JniUtil;
import com.hl.sketchtalk.functions.Spliner;
import com.hl.sketchtalk.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class CanvasManager
{
    JniUtil mJniUtil;

    public final static int WIDTH = 0;
    public final static int HEIGHT = 1;

    /**
     * Set only when a parent layout is given; every initialize method returns at once while it is
     * null.
     */
    private HandwritingActivity mActivity;

    /**
     * mCanvasHolder is the parent layout passed in. mCanvasLayout is a full-size FrameLayout
     * created inside it on the UI queue; it receives the touches and is handed to each
     * LayerManager.
     */
    private FrameLayout mCanvasHolder;
    private FrameLayout mCanvasLayout;
    /**
     * mNoCanvasNoti is hidden once a canvas loads, mCanvasInfo shows canvas size and zoom, and
     * mTransparentBack is resized by updateZoom to the canvas size times the scale.
     */
    private TextView mNoCanvasNoti;
    private TextView mCanvasInfo;
    private LinearLayout mTransparentBack;

    private ModeManager mModeManager;
    private PenManager mPenManager;
    private SelectionManager mSelectionManager;
    private LayerManager mLayerManager;
    private UndoManager mUndoManager;

    /**
     * Created lazily by drawRawPoint and reused; its colour filter is replaced on every call.
     */
    private Paint mRawPaint;
    /**
     * Points gathered for invalidateDrawingPoints, which redraws their bounding box and then
     * empties the list.
     */
    ArrayList<H5Point> mDrawingPoints = new ArrayList<H5Point>();

    /**
     * Event kinds carried by ControlPoint. The touch listener maps ACTION_DOWN,
     * ACTION_POINTER_DOWN, ACTION_MOVE, ACTION_UP and ACTION_POINTER_UP onto START, SECOND_START,
     * DRAWING, END and SECOND_END.
     */
    public final static int POINT_START = 0;
    public final static int POINT_SECOND_START = 1;
    public final static int POINT_DRAWING = 2;
    public final static int POINT_SECOND_DRAWING = 3;
    public final static int POINT_END = 4;
    public final static int POINT_SECOND_END = 5;

    /**
     * Canvas size in pixels. It starts as the display size and is replaced by the bitmap size when
     * a bitmap, backup or project is loaded.
     */
    public int mCanvasWidth;
    public int mCanvasHeight;

    private int mBackgroundColor;

    /**
     * Choices for loadBackgroundCanvas: a plain colour builds the canvas at once, while camera and
     * album only start a pick.
     */
    public final static int INITIALIZE_TYPE_COLOR = 0;
    public final static int INITIALIZE_TYPE_CAMERA = 1;
    public final static int INITIALIZE_TYPE_ALBUM = 2;

    /**
     * Shared by all instances. matrix is the working transform during a pinch, savedMatrix its
     * snapshot at gesture start, and savedMatrix2 the last accepted transform, which updateZoom
     * applies to the layer views.
     */
    public static Matrix matrix = null;
    public static Matrix savedMatrix = null;
    public static Matrix savedMatrix2 = null;
    /**
     * Pinch state in screen pixels: start is where the first finger began, mid is the pinch
     * centre, and oldDist is the finger spacing at gesture start.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1;
    /**
     * Static copy of matrix's translation and scale, refreshed by updateZoom. Every
     * screen-to-canvas mapping here reads it: canvas = (screen - trans) / scale.
     */
    public static float transX = 0.0f;
    public static float transY = 0.0f;
    public static float scaleX = 1.0f;
    public static float scaleY = 1.0f;

    /**
     * Largest scale either axis may reach. matrixTuning rolls back any pinch frame that goes
     * beyond it.
     */
    public static int MAX_ZOOM_RATIO = 20;

    /**
     * Canvas-space bounding box of the current stroke, kept statically. Starting at +1e6 / -1e6
     * means it is empty until the first dab. drawPoint and effectPoint grow it, the lift commit
     * copies it, and a second finger uses it to wipe a partial stroke.
     */
    public static float mBoundaryLeft = 1e6f;
    public static float mBoundaryRight = -1e6f;
    public static float mBoundaryTop = 1e6f;
    public static float mBoundaryBottom = -1e6f;

    /**
     * mSplineSamplePoints holds the last four points of the stroke. mPrevPosition is the previous
     * smoothed position, and each step's dist is measured from it.
     */
    int mSplineSampleCount = 0;
    H5Point[] mSplineSamplePoints;
    H5Vector[] mPrevVectors = new H5Vector[4];
    H5Point mPrevPosition;
    /**
     * mPenSize is the size actually stamped, and it eases from dab to dab. mNewPenSize is the
     * brush target carried from the previous point into the 40/60 blend.
     */
    float mPenSize = 1.0f;
    float mNewPenSize = 0.0f;
    /**
     * mScreenPPI scales pressure into pen size in drawPoint, so a press of the same strength gives
     * a smaller factor on denser screens.
     */
    private float mScreenInches;
    private float mScreenPPI;
    /**
     * Mode in force before a second finger switched to zoom-and-drag; it is restored when that
     * finger lifts.
     */
    int mModeBeforeMultiTouch = ModeManager.MODE_DRAWING;

    /**
     * mStartWithMultiTouch blocks drawing for the rest of a touch sequence that included a pinch.
     * mDrawnSomethingBefore marks a stroke in progress whose partial dabs a second finger must
     * wipe.
     */
    boolean mStartWithMultiTouch = false;
    boolean mDrawnSomethingBefore = false;

    /**
     * Builds the managers at once but defers the view work. The canvas layout is added on the
     * holder's message queue, and measuring, the optional initial bitmap and the pen restore run
     * in a further posted step, after which callbackAfterInitialized runs. A null parent layout
     * leaves the instance inert.
     */
    public CanvasManager(HandwritingActivity activity, FrameLayout parentlayout, BitmapWrapper bmTobeRecycled, Runnable callbackAfterInitialized)
    {
        // White is the background colour until a colour load changes it.
        mBackgroundColor = Color.WHITE;

        if (parentlayout != null)
        {
            mActivity = activity;

            // The transform matrices are static and created only for the first instance; later
            // instances reuse them, and each load replaces them.
            if (matrix == null)
            {
                matrix = new Matrix();
                savedMatrix = new Matrix();
                savedMatrix2 = new Matrix();
            }

            // Four-slot window of recent points for the stroke spline.
            mSplineSamplePoints = new H5Point[4];

            mModeManager = new ModeManager(mActivity);
            mPenManager = new PenManager(mActivity);
            mSelectionManager = new SelectionManager(mActivity);

            mCanvasHolder = parentlayout;
            mNoCanvasNoti = (TextView)parentlayout.findViewById(R.id.no_canvas);
            mCanvasInfo = (TextView)parentlayout.findViewById(R.id.canvas_info);
            mTransparentBack = (LinearLayout)parentlayout.findViewById(R.id.transparent_back);

            mCanvasHolder.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The canvas layout fills the holder and is the surface that receives
                        // touches.
                        mCanvasLayout = new FrameLayout(mActivity);

                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        mCanvasHolder.addView(mCanvasLayout, flp);

                        // Posted again so this block runs after the canvas layout has been added
                        // to the holder.
                        mCanvasLayout.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // Canvas size defaults to the display size in pixels.
                                Display display = mActivity.getWindowManager().getDefaultDisplay();
                                int viewWidth = display.getWidth();
                                int viewHeight = display.getHeight();

                                mScreenInches = util.getScreenInches(mActivity);
                                // Pixels per inch from the diagonal: 1080 by 1920 on a 5-inch
                                // screen gives about 2203 / 5, or roughly 441.
                                mScreenPPI = (float) (Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight) / mScreenInches);

                                mCanvasWidth = viewWidth;
                                mCanvasHeight = viewHeight;

                                // With an initial bitmap, the canvas takes the bitmap's size and
                                // is built from it, the bitmap is recycled and the view is fitted.
                                // Without one, no layers exist until an initialize method is
                                // called, and touches are ignored until then.
                                if (bmTobeRecycled != null)
                                {
                                    mCanvasWidth = bmTobeRecycled.getBitmap().getWidth();
                                    mCanvasHeight = bmTobeRecycled.getBitmap().getHeight();

                                    // This view-sized layer manager is destroyed by
                                    // initializeCanvas, which builds a new one at the bitmap size.
                                    mLayerManager = new LayerManager(mActivity, mCanvasLayout, viewWidth, viewHeight);
                                    mUndoManager = new UndoManager(mCanvasWidth,mCanvasHeight);

                                    initializeCanvas(getBackgroundColor(), bmTobeRecycled);

                                    if (bmTobeRecycled != null && bmTobeRecycled.isUsable())
                                        bmTobeRecycled.recycle();

                                    matrixTuningFitWidth(matrix);
                                    try
                                    {
                                        updateZoom();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                // The last pen colour and size are read back from preferences,
                                // falling back to a fixed colour and to the pen manager's own
                                // maximum. The first pen is then selected and the type is set to
                                // plain pen.
                                int prevColor = mActivity.getSystemManager().getPreference().getInt("prevusedpencolor", -13804801);
                                mPenManager.setMaxPenSize(mActivity.getSystemManager().getPreference().getFloat("prevusedpensize", mPenManager.getMaxPenSize()));
                                mPenManager.selectPen(prevColor, mPenManager.getAllPens().firstElement().getPenName(), false, CanvasManager.this);
                                mPenManager.setPenType(PenManager.PENTYPE_PEN);

                                if (callbackAfterInitialized != null)
                                    callbackAfterInitialized.run();
                            }
                        }, 0);
                        // The layer menu and bottom cover stay hidden until a canvas exists.
                        mActivity.getBottomMenu().hideShowLayerMenu(false);
                        BottomMenu.mBottomCoverMargin.setVisibility(View.GONE);

                        mCanvasLayout.setOnTouchListener(new View.OnTouchListener()
                        {
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                // Three or more fingers are swallowed without any action.
                                if (event.getPointerCount() > 2)
                                    return true;

                                // getX and getY read pointer index 0. The second pointer, when
                                // there is one, is read separately.
                                H5Point rawPosition = new H5Point(event.getX(), event.getY());
                                float pressure = event.getPressure();
                                H5Point secondPoint = null;
                                if (event.getPointerCount() > 1)
                                    secondPoint = new H5Point(event.getX(1), event.getY(1));
                                // When a server manager exists, every raw event is broadcast as
                                // action, x, y, pressure, x2 and y2 joined by underscores, with -1
                                // for the second pointer when there is none.
                                if (HandwritingActivity.SERVER_MANAGER != null)
                                {
                                    float px2 = event.getPointerCount() > 1 ? event.getX(1) : -1;
                                    float py2 = event.getPointerCount() > 1 ? event.getY(1) : -1;
                                    HandwritingActivity.SERVER_MANAGER.sendMessageToAll("" + event.getAction() + "_" + event.getX() + "_" + event.getY() + "_" + event.getPressure() + "_" + px2 + "_" + py2);
                                }

                                // Masking drops the pointer index from the action, so any extra
                                // finger going down or up maps to the SECOND kinds. The position
                                // passed on is still the first pointer's.
                                switch (event.getAction() & MotionEvent.ACTION_MASK)
                                {
                                    case MotionEvent.ACTION_DOWN:
                                        handleInputEvent(new ControlPoint(POINT_START, rawPosition), pressure, secondPoint);
                                        break;
                                    case MotionEvent.ACTION_POINTER_DOWN:
                                        handleInputEvent(new ControlPoint(POINT_SECOND_START, rawPosition), pressure, secondPoint);
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        handleInputEvent(new ControlPoint(POINT_DRAWING, rawPosition), pressure, secondPoint);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        handleInputEvent(new ControlPoint(POINT_END, rawPosition), pressure, secondPoint);
                                        break;
                                    case MotionEvent.ACTION_POINTER_UP:
                                        handleInputEvent(new ControlPoint(POINT_SECOND_END, rawPosition), pressure, secondPoint);
                                        break;
                                }
                                return true;
                            }
                        });

                    }
                    catch (Exception e)
                    {

                    }
                }
            });

            // The pressure-recognition preference is read once here and handed to SystemManager,
            // where drawPoint checks it.
            boolean pressureRecog = mActivity.getSystemManager().getPreference().getBoolean("touchrecognition", false);
            SystemManager.setPressureRecognition(pressureRecog);
            mJniUtil = mActivity.getSystemManager().getJniUtil();

            if (mActivity.getSystemManager().getAuthCode() == 1)
                MAX_ZOOM_RATIO = 20;
        }
    }

    public LayerManager getLayerManager()
    {
        return mLayerManager;
    }

    public UndoManager getUndoManager()
    {
        return mUndoManager;
    }

    public ModeManager getModeManager()
    {
        return mModeManager;
    }

    public PenManager getPenManager()
    {
        return mPenManager;
    }

    public SelectionManager getSelectionManager()
    {
        return mSelectionManager;
    }

    /**
     * Constrains a pinch-edited matrix in place. The image is kept covering the view when it is
     * larger, rolled back when zoom goes past the limit, and centred when it is smaller; the
     * result is stored as savedMatrix2.
     */
    public void matrixTuning(Matrix matrix)
    {
        // Without an active layer, or without a drawable on it, neither matrix nor savedMatrix2
        // changes, so the last accepted transform stays.
        if (SystemManager.mActiveLayer == null)
            return;

        // Android Matrix value order: index 0 and 4 are the x and y scale, and index 2 and 5 the x
        // and y translation.
        float[] value = new float[9];
        matrix.getValues(value);

        // The last accepted transform, used to roll back a frame that zooms too far.
        float[] savedValue = new float[9];
        savedMatrix2.getValues(savedValue);

        float viewWidth = mCanvasHolder.getWidth();
        float viewHeight = mCanvasHolder.getHeight();

        Drawable d = SystemManager.mActiveLayer.getImageView().getDrawable();
        if (d != null)
        {
            float imageWidth = d.getIntrinsicWidth();
            float imageHeight = d.getIntrinsicHeight();

            // The int cast truncates the scaled size; for example, 1000 at scale 1.3337 gives
            // 1333.
            float scaleWidth = (int) (imageWidth * value[0]);
            float scaleHeight = (int) (imageHeight * value[4]);

            // When the image is wider than the view, the translation is kept between viewWidth -
            // scaledWidth and 0, so no gap opens at either edge. For example, a 1080 view and a
            // 2000 image at scale 1 allow -920 to 0, so a translation of -1500 becomes -920.
            if (value[2] < viewWidth - scaleWidth)
            {
                value[2] = viewWidth - scaleWidth;
            }

            if (value[5] < viewHeight - scaleHeight)
            {
                value[5] = viewHeight - scaleHeight;
            }

            if (value[2] > 0)
                value[2] = 0;

            if (value[5] > 0)
                value[5] = 0;

            // Past the ratio on either axis, both the scale and the translation fall back to the
            // previous accepted values. The frame therefore freezes instead of clamping to exactly
            // the limit.
            if (value[0] > MAX_ZOOM_RATIO || value[4] > MAX_ZOOM_RATIO)
            {
                value[0] = savedValue[0];
                value[4] = savedValue[4];

                value[2] = savedValue[2];
                value[5] = savedValue[5];
            }

            // Recomputed because the rollback may have changed the scale.
            scaleWidth = (int) (imageWidth * value[0]);
            scaleHeight = (int) (imageHeight * value[4]);

            // On an axis where the image is smaller than the view, it is centred instead, which
            // overrides the clamps above. For example, a view of 1080 and a scaled width of 1000
            // give a translation of 40.
            if (scaleWidth < viewWidth)
                value[2] = viewWidth/2 - scaleWidth/2;

            if (scaleHeight < viewHeight)
                value[5] = viewHeight/2 - scaleHeight/2;

            matrix.setValues(value);
            // Recorded as the new accepted transform; updateZoom pushes savedMatrix2, not matrix,
            // to the layer views.
            savedMatrix2.set(matrix);
        }
    }

    /**
     * Resets the matrix to the initial fit of the active layer's drawable in the holder. The
     * drawable is shrunk to fit, small drawables are enlarged to the view width, and the shorter
     * axis is centred. Every canvas load calls it after creating fresh matrices.
     */
    public void matrixTuningFitWidth(Matrix matrix)
    {
        if (SystemManager.mActiveLayer == null)
            return;

        float viewWidth = mCanvasHolder.getWidth();
        float viewHeight = mCanvasHolder.getHeight();

        Drawable d = SystemManager.mActiveLayer.getImageView().getDrawable();
        if (d != null)
        {
            float imageWidth = d.getIntrinsicWidth();
            float imageHeight = d.getIntrinsicHeight();

            // setTranslate replaces any earlier scale, so the fit always starts from identity.
            matrix.setTranslate(0f, 0f);

            float scale = 1;

            // The longer side is tested first; a square or portrait drawable still too wide is
            // then fitted to width. Only downscaling happens here. A drawable that
            // already fits stays at scale 1 until the enlargement block below.
            if (imageWidth > imageHeight)
            {
                // For example, 3000 by 2000 in a 1080-wide view gets scale 0.36, giving 1080 by
                // 720.
                if (imageWidth > viewWidth)
                {
                    scale = viewWidth / imageWidth;
                }
            }
            else
            {
                if (imageHeight > viewHeight)
                {
                    scale = viewHeight / imageHeight;
                }
                // After a height fit the width is checked too. For example, 1000 by 1100 in a 1080
                // by 900 view first gets 900/1100, about 0.818; the width of 818 fits, so that
                // scale stays.
                if (imageWidth * scale > viewWidth)
                {
                    scale = viewWidth / imageWidth;
                }
            }
            matrix.postScale(scale, scale);

            float[] value = new float[9];
            matrix.getValues(value);

            float[] savedValue = new float[9];
            // savedMatrix2 becomes a copy of this fitted matrix, so the zoom rollback below
            // compares against the fit itself and leaves the values as they are.
            savedMatrix2 = new Matrix(matrix);
            savedMatrix2.getValues(savedValue);

            float scaleWidth = (int) (imageWidth * value[0]);
            float scaleHeight = (int) (imageHeight * value[4]);

            if (value[2] < viewWidth - scaleWidth)
            {
                value[2] = viewWidth - scaleWidth;
            }

            if (value[5] < viewHeight - scaleHeight)
            {
                value[5] = viewHeight - scaleHeight;
            }

            if (value[2] > 0)
                value[2] = 0;

            if (value[5] > 0)
                value[5] = 0;

            if (value[0] > MAX_ZOOM_RATIO || value[4] > MAX_ZOOM_RATIO)
            {
                value[0] = savedValue[0];
                value[4] = savedValue[4];

                value[2] = savedValue[2];
                value[5] = savedValue[5];
            }

            // Runs only when the fitted drawable is smaller than the view both ways. scaleWidth
            // still holds the width before enlargement, so the width test inside always passes and
            // the scale becomes viewWidth / imageWidth. It is then reduced to a height fit if the
            // result is taller than the view. For example, 800 by 1200 in 1080 by 1920: the height
            // choice is 1.6, the width fit 1.35, giving 1080 by 1620, which fits.
            if (scaleWidth < viewWidth && scaleHeight < viewHeight)
            {
                int useHeight = 0;
                if (imageWidth < imageHeight)
                    useHeight = 1;
                if (useHeight == 0)
                {
                    value[0] = value[4] = viewWidth / imageWidth;
                }
                if (useHeight == 1)
                {
                    value[0] = value[4] = viewHeight / imageHeight;
                }
                if (scaleWidth < viewWidth)
                {
                    value[0] = value[4] = viewWidth / imageWidth;
                    scaleWidth = (int) (imageWidth * value[4]);
                    scaleHeight = (int) (imageHeight * value[4]);
                }

                if (scaleWidth > viewWidth)
                {
                    value[0] = value[4] = viewWidth / imageWidth;
                }

                // Falls back to a height fit when the width-fitted image is taller than the view;
                // the narrower width is then centred below.
                if (scaleHeight > viewHeight)
                {
                    value[0] = value[4] = viewHeight / imageHeight;
                }
            }

            scaleWidth = (int) (imageWidth * value[0]);
            scaleHeight = (int) (imageHeight * value[4]);

            // Centring as in matrixTuning: a height of 1620 in a 1920 view gives a y translation
            // of 960 - 810 = 150.
            if (scaleWidth < viewWidth)
                value[2] = viewWidth / 2 - scaleWidth / 2;

            if (scaleHeight < viewHeight)
                value[5] = viewHeight / 2 - scaleHeight / 2;

            matrix.setValues(value);
            savedMatrix2.set(matrix);
        }
    }

    public FrameLayout getCanvasLayout()
    {
        return mCanvasLayout;
    }

    public void setBackgroundColor(int color)
    {
        mBackgroundColor = color;
    }

    public int getBackgroundColor()
    {
        return mBackgroundColor;
    }

    // Normal initialization.
    public void initializeCanvas(int color, BitmapWrapper bm)
    {
        // Nothing is built when the constructor got no parent layout, because mActivity stays null
        // then.
        if (mActivity == null)
        {
            return;
        }

        // A floating text box or image transformer belongs to the old canvas and is torn down
        // first. The loaded project name is cleared because this canvas is not tied to a saved
        // project.
        if (SystemManager.mActiveTextAttacher != null)
            SystemManager.mActiveTextAttacher.destroy();
        if (SystemManager.mActiveTransformer != null)
            SystemManager.mActiveTransformer.destroy();
        mActivity.getSystemManager().setLoadedProjectName(null);

        try
        {
            // The old layer manager is destroyed before a new one is built at mCanvasWidth by
            // mCanvasHeight, so callers that change the size must set those fields first.
            if (mLayerManager != null)
            {
                mLayerManager.destroy();
                mLayerManager = null;
            }

            mLayerManager = new LayerManager(mActivity, mCanvasLayout, mCanvasWidth, mCanvasHeight);

            // The undo manager survives across canvases; only its buffer is resized to the new
            // canvas size.
            if (mUndoManager == null)
            {
                mUndoManager = new UndoManager(mCanvasWidth,mCanvasHeight);
            }
            else
                mUndoManager.resizeUndoBuffer(mCanvasWidth, mCanvasHeight);

            // The bottom layer. With no bitmap it is flooded with the colour, and the same colour
            // goes onto UndoManager's canvas so the two start alike. Otherwise the bitmap is drawn
            // in.
            Layer l = mLayerManager.addLayer("Background", false);
            if (bm == null)
            {
                l.getCanvas().drawColor(color);
                UndoManager.getCanvas().drawColor(color);
            }
            else
                l.drawBitmapFullForInit(bm, false);
            l.updatePreviewImage(l.getBitmapWrapper());

            // Outside editor mode a second, empty layer is added, and that top layer is the one
            // passed to relayoutLayerList. In editor mode the background layer is passed instead.
            if (!SystemManager.KTM_EDITOR_MODE)
                l = mLayerManager.addLayer(null, false);

            mLayerManager.relayoutLayerList(l.getLayerID());
            // The undo stack is reset only after all layers exist.
            UndoManager.initializeUndoStack();

            // Reset so the first pinch on the new canvas measures spacing changes from zero.
            prevPointDist = 0.0f;

            // Posted 100 ms later on the canvas layout's queue. The transformer rect is refreshed,
            // then fresh static matrices are created, fitted to the active layer's drawable and
            // pushed through updateZoom.
            mCanvasLayout.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (SystemManager.mActiveTransformer != null)
                        SystemManager.mActiveTransformer.updateRectAccordingToCanvasMatrix();
                    matrix = new Matrix();
                    savedMatrix = new Matrix();
                    savedMatrix2 = new Matrix();
                    matrixTuningFitWidth(matrix);
                    try
                    {
                        updateZoom();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 100);

            // A canvas now exists, so editing and sharing are enabled, the info bar is shown and
            // the no-canvas notice is hidden.
            TopMenu.tBtnEdit.setEnabled(true);
            TopMenu.tBtnShare.setEnabled(true);

            BottomMenu.mBottomInfoLayout.setVisibility(View.VISIBLE);
            mNoCanvasNoti.setVisibility(View.GONE);

            // After one second the layer menu is shown unless the user has hidden it. The
            // no-argument Handler posts to the calling thread's looper.
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    if(!BottomMenu.isLayerMenuHidden)
                        mActivity.getBottomMenu().hideShowLayerMenu(true);
                }
            }, 1000);
        }
        catch (Exception e)
        {
            // Failures are only logged; the method still sets the transparency background and
            // requests garbage collection below.
            HandwritingActivity.LOG(e.toString());
            HandwritingActivity.LOG("error!!!");
        }

        // Set on every call, whether or not loading succeeded.
        mTransparentBack.setBackgroundResource(R.drawable.repeat_transparent);
        System.gc();
    }

    // When restore from backup images
    public void initializeCanvasFromBackup()
    {
        if (mActivity == null)
        {
            return;
        }

        if (SystemManager.mActiveTextAttacher != null)
            SystemManager.mActiveTextAttacher.destroy();
        if (SystemManager.mActiveTransformer != null)
            SystemManager.mActiveTransformer.destroy();
        mActivity.getSystemManager().setLoadedProjectName(null);

        try
        {
            // Without external storage it returns before the current layers are touched.
            if (!util.externalMemoryAvailable())
                return;

            if (mLayerManager != null)
            {
                mLayerManager.destroy();
                mLayerManager = null;
            }

            // Backups are read from <savepath>Backup/. The directory is created when it is
            // missing, and its listing is then empty.
            String path = mActivity.getSystemManager().getPreference().getString("savepath", "");
            File backupDir = new File(path + "Backup/");
            if (!backupDir.exists())
                backupDir.mkdirs();
            File[] files = backupDir.listFiles();

            // Ascending order
            Vector<File> orderedFiles = new Vector<File>();
            Vector<Integer> orders = new Vector<Integer>();

            // Insertion sort by the integer before the first underscore. A name is placed before
            // the first stored order that is strictly greater, so equal orders keep listing order;
            // for example, 3_a, 1_b and 2_c load as 1, 2, 3. Names containing .tmp, or without a
            // leading integer, are skipped.
            for (int i = 0 ; i < files.length ; i++)
            {
                String filename = files[i].getName();
                if (filename.contains(".tmp"))
                {
                    continue;
                }

                int order;

                try {
                    order = Integer.parseInt(filename.split("_")[0]);
                } catch (Exception e)
                {
                    continue;
                }

                boolean found = false;
                for (int j = 0 ; j < orders.size() ; j++)
                {
                    if (order < orders.get(j))
                    {
                        orderedFiles.add(j, files[i]);
                        orders.add(j, order);
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    orderedFiles.add(files[i]);
                    orders.add(order);
                }
            }

            // Each file becomes a layer named by its position. The first file fixes the canvas
            // size and creates the layer manager; later files are drawn at 0,0 onto layers of that
            // size, so any larger area is cut off.
            for (int i = 0; i < orderedFiles.size() ; i++)
            {
                File file = orderedFiles.get(i);
                String filename = file.getName();
                filename.split(".png");
                String layerName = "layer " + i;
                BitmapWrapper bm = new BitmapWrapper(file.getPath());

                if (mLayerManager == null)
                {
                    setNewCanvasSize(bm.getBitmap().getWidth(), bm.getBitmap().getHeight());
                    mLayerManager = new LayerManager(mActivity, mCanvasLayout, mCanvasWidth, mCanvasHeight);
                }
                if (mUndoManager == null)
                    mUndoManager = new UndoManager(mCanvasWidth,mCanvasHeight);
                else
                    mUndoManager.resizeUndoBuffer(mCanvasWidth, mCanvasHeight);

                Layer l = mLayerManager.addLayer(layerName, false);
                l.getCanvas().drawBitmap(bm.getBitmap(), 0, 0, null);
                l.updatePreviewImage(bm);

                // The decoded bitmap is recycled and the backup file deleted once its pixels are
                // in the layer, so restoring a backup consumes it.
                bm.recycle();

                file.delete();
                // Each new layer is deactivated; relayoutLayerList then picks the last one loaded.
                l.deactivate();
            }

            // With no usable files no layer manager is created here, and the later calls that use
            // it throw into the catch, which skips the menu updates.
            if (mLayerManager != null)
            {
                if (mLayerManager.getLayers().size() > 0)
                    mLayerManager.relayoutLayerList(mLayerManager.getLayers().lastElement().getLayerID());
            }
            UndoManager.initializeUndoStack();

            prevPointDist = 0.0f;

            // Unlike initializeCanvas, the matrices are rebuilt and fitted synchronously.
            // savedMatrix2 is then set directly on the temporary drawing layer and on every layer
            // view.
            matrix = new Matrix();
            savedMatrix = new Matrix();
            savedMatrix2 = new Matrix();
            matrixTuningFitWidth(matrix);
            updateZoom();
            HandwritingActivity.LOG("" + curScale);

            if (mLayerManager.getTemporalDrawingLayer() != null)
                mLayerManager.getTemporalDrawingLayer().getImageView().setImageMatrix(savedMatrix2);
            for (int i = 0 ; i < mLayerManager.getLayers().size() ; i++)
                mLayerManager.getLayers().get(i).getImageView().setImageMatrix(savedMatrix2);

            if (SystemManager.mActiveTransformer != null)
                SystemManager.mActiveTransformer.updateRectAccordingToCanvasMatrix();

            TopMenu.tBtnEdit.setEnabled(true);
            TopMenu.tBtnShare.setEnabled(true);

            BottomMenu.mBottomInfoLayout.setVisibility(View.VISIBLE);
            mNoCanvasNoti.setVisibility(View.GONE);

            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    if(!BottomMenu.isLayerMenuHidden)
                        mActivity.getBottomMenu().hideShowLayerMenu(true);
                }
            }, 1000);
        }
        catch (Exception e)
        {
        }

        mTransparentBack.setBackgroundResource(R.drawable.repeat_transparent);

        updateCanvasInfo();

        System.gc();
    }

    // When open project.
    public void initializeCanvasFromProject(String projectName)
    {
        // Loads a project from <savepath>Projects/<projectName>/. Each file name must be
        // order_alpha_rest with an integer order and alpha; a rest containing "invisible" marks
        // the layer hidden. Files stay on disk. The project name is recorded before loading and
        // cleared if loading fails.
        if (mActivity == null)
        {
            // Nothing is built when the constructor got no parent layout.
            return;
        }

        if (SystemManager.mActiveTextAttacher != null)
            SystemManager.mActiveTextAttacher.destroy();
        if (SystemManager.mActiveTransformer != null)
            SystemManager.mActiveTransformer.destroy();

        // Storage is checked before the project name is recorded, so a missing storage leaves the
        // previous name in place.
        if (!util.externalMemoryAvailable())
            return;
        mActivity.getSystemManager().setLoadedProjectName(projectName);

        try
        {
            String path = mActivity.getSystemManager().getPreference().getString("savepath", "");
            // The trailing slash lets the directory path be built by plain concatenation.
            if (!projectName.endsWith("/"))
                projectName += "/";
            File projectDir = new File(path + "Projects/" + projectName);
            File[] files = projectDir.listFiles();

            Vector<Integer> alpha = new Vector<Integer>();
            Vector<Boolean> visibilities = new Vector<Boolean>();

            // Ascending order
            Vector<File> orderedFiles = new Vector<File>();
            Vector<Integer> orders = new Vector<Integer>();

            // Names are parsed and sorted before the current layers are destroyed. A name that
            // fails to parse throws into the catch while the existing canvas is still intact.
            // Alpha and visibility are inserted at the same index as their file, which keeps the
            // three lists aligned.
            for (int i = 0 ; i < files.length ; i++)
            {
                String filename = files[i].getName();
                String[] sp = filename.split("_");

                int order = Integer.parseInt(sp[0]);
                int alphaValue = Integer.parseInt(sp[1]);
                boolean visible = true;
                // sp[2] must exist, so a name with fewer than two underscores also throws.
                if (sp[2].contains("invisible"))
                    visible = false;


                boolean found = false;
                for (int j = 0 ; j < orders.size() ; j++)
                {
                    if (order < orders.get(j))
                    {
                        orderedFiles.add(j, files[i]);
                        orders.add(j, order);
                        alpha.add(j, alphaValue);
                        visibilities.add(j, visible);
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    orderedFiles.add(files[i]);
                    orders.add(order);
                    alpha.add(alphaValue);
                    visibilities.add(visible);
                }
            }

            // Only after every name has parsed are the old layers destroyed.
            if (mLayerManager != null)
            {
                mLayerManager.destroy();
                mLayerManager = null;
            }

            // As with backups, the first file sets the canvas size and the layers are drawn at
            // 0,0; unlike backups, the files stay on disk.
            for (int i = 0; i < orderedFiles.size() ; i++)
            {
                File file = orderedFiles.get(i);
                String layerName = "layer " + i;
                BitmapWrapper bm = new BitmapWrapper(file.getPath());

                HandwritingActivity.LOG(bm.getBitmap().getWidth() + "/" + bm.getBitmap().getHeight());

                if (mLayerManager == null)
                {
                    setNewCanvasSize(bm.getBitmap().getWidth(), bm.getBitmap().getHeight());
                    mLayerManager = new LayerManager(mActivity, mCanvasLayout, mCanvasWidth, mCanvasHeight);
                }
                if (mUndoManager == null)
                    mUndoManager = new UndoManager(mCanvasWidth,mCanvasHeight);
                else
                    mUndoManager.resizeUndoBuffer(mCanvasWidth, mCanvasHeight);

                Layer l = mLayerManager.addLayer(layerName, false);

                boolean visible = visibilities.get(i);
                l.getCanvas().drawBitmap(bm.getBitmap(), 0, 0, null);
                l.updatePreviewImage(bm);
                // Alpha and visibility are applied after the pixels and the preview are in place.
                l.setAlpha(alpha.get(i));
                l.setVisible(visible);

                bm.recycle();

                l.deactivate();
            }
            if (mLayerManager != null)
            {
                if (mLayerManager.getLayers().size() > 0)
                    mLayerManager.relayoutLayerList(mLayerManager.getLayers().lastElement().getLayerID());
            }
            UndoManager.initializeUndoStack();

            prevPointDist = 0.0f;

            matrix = new Matrix();
            savedMatrix = new Matrix();
            savedMatrix2 = new Matrix();
            matrixTuningFitWidth(matrix);
            updateZoom();
            HandwritingActivity.LOG("" + curScale);

            // Here the accepted transform reaches the layers through setMatrixToLayers rather than
            // per-view setImageMatrix calls.
            mLayerManager.setMatrixToLayers(savedMatrix2);

            if (SystemManager.mActiveTransformer != null)
                SystemManager.mActiveTransformer.updateRectAccordingToCanvasMatrix();

            TopMenu.tBtnEdit.setEnabled(true);
            TopMenu.tBtnShare.setEnabled(true);

            BottomMenu.mBottomInfoLayout.setVisibility(View.VISIBLE);
            mNoCanvasNoti.setVisibility(View.GONE);

            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    if(!BottomMenu.isLayerMenuHidden)
                        mActivity.getBottomMenu().hideShowLayerMenu(true);
                }
            }, 1000);
        }
        catch (Exception e)
        {
            // On any failure the recorded project name is cleared and a toast is shown; layers
            // already built stay as they are.
            mActivity.getSystemManager().setLoadedProjectName(null);
            HandwritingActivity.LOG(e.toString());
            mActivity.getSystemManager().showToastLong("Error!");
        }

        mTransparentBack.setBackgroundResource(R.drawable.repeat_transparent);

        updateCanvasInfo();

        System.gc();
    }

    /**
     * Only stores the size; the loaders call it before constructing a LayerManager, which reads
     * these fields.
     */
    public void setNewCanvasSize(int width, int height)
    {
       this.mCanvasWidth = width;
       this.mCanvasHeight = height;
    }

    /**
     * A colour load builds the canvas at once. Camera and album loads only start the pick through
     * IOManager and reset the background colour to white. Any other type does nothing, and
     * exceptions are swallowed.
     */
    public void loadBackgroundCanvas(int type, int color)
    {
    	try
        {
            if (type == INITIALIZE_TYPE_COLOR)
            {
                initializeCanvas(color, null);
                this.mBackgroundColor = color;
            }
            else if (type == INITIALIZE_TYPE_CAMERA)
            {
                mActivity.getIOManager().doTakePhotoAction(IOManager.ACTION_PICK_FROM_CAMERA);
                this.mBackgroundColor = Color.WHITE;
            }
            else if (type == INITIALIZE_TYPE_ALBUM)
            {
                mActivity.getIOManager().doTakeAlbumAction(IOManager.ACTION_PICK_FROM_ALBUM);
                this.mBackgroundColor = Color.WHITE;
            }
        }
        catch (Exception e)
        {}
        System.gc();
    }

    /**
     * Propagates the accepted transform. savedMatrix2 goes to every layer view, the transformer
     * rect is realigned, matrix's values are copied into the static mirror, and the transparency
     * backdrop is resized and centred. It throws when no layer manager exists, which is why
     * callers wrap it.
     */
    public void updateZoom() throws Exception
    {
        for (int i = 0 ; i < mLayerManager.getLayers().size() ; i++)
        {
            mLayerManager.setMatrixToLayers(savedMatrix2);
        }
        if (SystemManager.mActiveTransformer != null)
            SystemManager.mActiveTransformer.updateRectAccordingToCanvasMatrix();

        float[] values = new float[9];
        matrix.getValues(values);
        // These statics drive every mapping in both directions: canvas = (screen - trans) / scale,
        // and screen = canvas * scale + trans. For example, with transX 40 and scaleX 0.5, screen
        // x 240 maps to canvas x 400.
        transX = values[2];
        transY = values[5];
        scaleX = values[0];
        scaleY = values[4];

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mTransparentBack.getLayoutParams();
        flp.gravity = Gravity.CENTER;
        // For example, a 1000 by 800 canvas at scale 0.5 gives a 500 by 400 backdrop.
        flp.width = (int) (mCanvasWidth * scaleX);
        flp.height = (int) (mCanvasHeight * scaleY);
        mCanvasHolder.updateViewLayout(mTransparentBack, flp);

        updateCanvasInfo();
        HandwritingActivity.LOG("" + transX + " " + transY + " " + scaleX + " " + scaleY);
    }

    /**
     * Pairs a POINT_ kind with a position. The touch listener builds them with raw screen
     * coordinates, and the stroke paths build canvas-space ones for drawPoint and the selectors.
     */
    public class ControlPoint
    {
        int mType = 0;
        H5Point mPoint = null;

        public ControlPoint(int type, H5Point point)
        {
            mType = type;
            mPoint = point;
        }

        public int getType()
        {
            return mType;
        }

        public H5Point getPoint()
        {
            return mPoint;
        }

    }

    // Modes: 0 draw, 6 eraser, 10 blur, 11 sharpen, 12 mosaic, 13 free selection,
    // 7 selection editor, 3 text, 5 fill, 14/15/16 geometry, 9 multi-touch zoom.
    public boolean handleInputEvent(ControlPoint p, float pressure, H5Point secondPoint)
    {
        if (SystemManager.mbOnlyStylusInput)
        {
        }

        boolean ret = false;

        // Returns false, handling nothing, when the point, the layer manager, its temporary
        // drawing layer or the active layer is missing. Flood fill also returns false after
        // filling.
        if (p != null && mLayerManager != null && mLayerManager.getTemporalDrawingLayer() != null && SystemManager.mActiveLayer != null)
        {
            ret = true;
            // The mode is read once on entry. SECOND_START switches the mode, but this call keeps
            // the old value.
            int mode = mModeManager.getMode();
            switch (p.getType())
            {
                case POINT_START:
                    // Shape, rectangle-selection and text-input modes all start by dragging a
                    // RectSelector, which replaces any earlier one. It is placed at raw screen
                    // coordinates, not canvas ones, with a minimum size of 100 by 100.
                    if (mode == ModeManager.MODE_GEO_CIRCLE || mode == ModeManager.MODE_GEO_RECT || mode == ModeManager.MODE_GEO_TRIANGLE || mode == ModeManager.MODE_RECT_SELECTOR || mode == ModeManager.MODE_TEXT_INPUT)
                    {
                        if (SystemManager.mCurrentRectSelector != null)
                        {
                            SystemManager.mCurrentRectSelector.destroy();
                        }
                        SystemManager.mCurrentRectSelector = new RectSelector(mActivity.getLayoutInflater(), mCanvasLayout, (int) p.getPoint().getPx(), (int) p.getPoint().getPy());
                        SystemManager.mCurrentRectSelector.setMinHeight(100);
                        SystemManager.mCurrentRectSelector.setMinWidth(100);
                    }
                    else if (mode == ModeManager.MODE_FREE_SELECTOR)
                    {
                        if (SystemManager.mCurrentFreeSelector != null)
                            SystemManager.mCurrentFreeSelector.destroy();
                        // The temporary layer is made fully opaque so the lasso trace shows at
                        // full strength.
                        mLayerManager.getTemporalDrawingLayer().getImageView().setAlpha(255);

                        savedMatrix.set(matrix);
                        start.set(p.getPoint().getPx(), p.getPoint().getPy());

                        // Screen to canvas through the static mirror: a touch at x 240 with transX
                        // 40 and scaleX 0.5 lands on canvas x 400.
                        float x = (p.getPoint().getPx() - transX) / scaleX;
                        float y = (p.getPoint().getPy() - transY) / scaleY;

                        H5Point curPosition = new H5Point(x, y);
                        ControlPoint modp = new ControlPoint(POINT_START, curPosition);

                        SystemManager.mCurrentFreeSelector = new FreeSelector(mLayerManager.getTemporalDrawingLayer());
                        SystemManager.mCurrentFreeSelector.startPoint(modp.getPoint().getPx(), modp.getPoint().getPy());

                        // START resets the stroke state, and the DRAWING at the same spot lays the
                        // first dab, so a tap without movement still leaves a mark.
                        drawPoint(POINT_START, modp.getPoint(), pressure);
                        drawPoint(POINT_DRAWING, modp.getPoint(), pressure);
                    }
                    else if (mode == ModeManager.MODE_DRAWING || mode == ModeManager.MODE_ERASER || mode == ModeManager.MODE_SHARPEN || mode == ModeManager.MODE_MOSAIC || mode == ModeManager.MODE_BLUR)
                    {
                        savedMatrix.set(matrix);
                        start.set(p.getPoint().getPx(), p.getPoint().getPy());

                        // The temporary layer's view alpha previews the stroke at the pen alpha
                        // scaled by the active layer's alpha; for example, 200 * 128 / 255 gives
                        // about 100. With colour spread the view stays opaque because each dab is
                        // already drawn at a fifth of the paint's alpha.
                        if (mode == ModeManager.MODE_DRAWING)
                        {
                            if (mPenManager.isColorSpreadEnabled())
                                mLayerManager.getTemporalDrawingLayer().getImageView().setAlpha(255);
                            else
                                mLayerManager.getTemporalDrawingLayer().getImageView().setAlpha((int) (mPenManager.getCurrentAlpha() * (SystemManager.mActiveLayer.getAlpha() / 255.0f)));
                        }
                        else
                            mLayerManager.getTemporalDrawingLayer().getImageView().setAlpha((int) (mPenManager.getCurrentAlpha() * (SystemManager.mActiveLayer.getAlpha() / 255.0f)));

                        float x = (p.getPoint().getPx() - transX) / scaleX;
                        float y = (p.getPoint().getPy() - transY) / scaleY;
                        H5Point curPosition = new H5Point(x, y);
                        ControlPoint modp = new ControlPoint(POINT_START, curPosition);
                        if (mode == ModeManager.MODE_DRAWING || mode == ModeManager.MODE_ERASER)
                        {
                            drawPoint(POINT_START, modp.getPoint(), pressure);
                            drawPoint(POINT_DRAWING, modp.getPoint(), pressure);
                        }
                        else if (mode == ModeManager.MODE_MOSAIC || mode == ModeManager.MODE_SHARPEN || mode == ModeManager.MODE_BLUR)
                        {
                            effectPoint(POINT_START, modp.getPoint());
                            effectPoint(POINT_DRAWING, modp.getPoint());
                        }

                        // Marks a stroke in progress, so a second finger arriving mid-stroke knows
                        // there are partial dabs to wipe.
                        mDrawnSomethingBefore = true;
                    }
                    // A fresh first finger clears the multi-touch flag, which lets drawing resume
                    // after a pinch.
                    mStartWithMultiTouch = false;
                    break;
                case POINT_SECOND_START:
                    // A second finger cancels any rectangle drag, switches to zoom-and-drag and
                    // remembers the previous mode so it can be restored later. The image quality
                    // is lowered while the gesture lasts.
                    if (SystemManager.mCurrentRectSelector != null)
                    {
                        SystemManager.mCurrentRectSelector.destroy();
                        SystemManager.mCurrentRectSelector = null;
                    }
                    ImgViewTouch.setLowerQuality();
                    mModeBeforeMultiTouch = mode;
                    mModeManager.setMode(ModeManager.MODE_ZOOMANDDRAG);

                    float x;
                    float y;

                    // The starting finger spacing is the baseline for pinch scaling; without a
                    // second point, oldDist keeps its previous value.
                    if (secondPoint != null)
                    {
                        x = p.getPoint().getPx() - secondPoint.getPx();
                        y = p.getPoint().getPy() - secondPoint.getPy();
                        oldDist = (float) Math.sqrt(x * x + y * y);
                    }
                    multitouchBegin = true;
                    start.set(p.getPoint().getPx(), p.getPoint().getPy());

                    //clean up temporal drawing layer
                    if (mDrawnSomethingBefore)
                    {
                        // The stroke bounds are in canvas pixels and are widened outward by floor
                        // and ceil. For a pen stroke nothing has reached the active layer yet, so
                        // clearing this area of the temporary layer simply discards the partial
                        // stroke.
                        int left = (int) Math.floor(mBoundaryLeft);
                        int right = (int) Math.ceil(mBoundaryRight);
                        int top = (int) Math.floor(mBoundaryTop);
                        int bottom = (int) Math.ceil(mBoundaryBottom);
                        if (mLayerManager.getTemporalDrawingLayer() != null)
                        {
                            Rect rect = new Rect();
                            rect.left = left;
                            rect.right = right;
                            rect.top = top;
                            rect.bottom = bottom;
                            mLayerManager.getTemporalDrawingLayer().getCanvas().drawRect(rect, PenManager.CLEAR_PAINT);
                            // invalidate is only valid on the UI thread; any other thread uses
                            // postInvalidate.
                            if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                mLayerManager.getTemporalDrawingLayer().getImageView().invalidate(left, top, right, bottom);
                            else
                                mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate(left, top, right, bottom);
                        }
                    }

                    // The matrix snapshot and the pinch midpoint are taken only when the fingers
                    // start more than 10 pixels apart; a closer start keeps the previous ones.
                    if (oldDist > 10f)
                    {
                        savedMatrix.set(matrix);
                        if (secondPoint != null)
                        {
                            x = p.getPoint().getPx() + secondPoint.getPx();
                            y = p.getPoint().getPy() + secondPoint.getPy();
                            mid.set(x / 2, y / 2);
                        }
                    }
                    // Blocks drawing for the rest of this touch sequence, so the finger left after
                    // a pinch does not start painting once the mode is restored.
                    mStartWithMultiTouch = true;
                    break;

                case POINT_DRAWING:
                    // Drawing moves are ignored after a pinch until a new first touch arrives.
                    if ((mode == ModeManager.MODE_DRAWING || mode == ModeManager.MODE_ERASER || mode == ModeManager.MODE_SHARPEN || mode == ModeManager.MODE_BLUR || mode == ModeManager.MODE_MOSAIC) && !mStartWithMultiTouch)
                    {
                        x = (p.getPoint().getPx() - transX) / scaleX;
                        y = (p.getPoint().getPy() - transY) / scaleY;
                        H5Point curPosition = new H5Point(x, y);

                        if (mode == ModeManager.MODE_DRAWING || mode == ModeManager.MODE_ERASER)
                            drawPoint(POINT_DRAWING, curPosition, pressure);
                        else if (mode == ModeManager.MODE_SHARPEN || mode == ModeManager.MODE_BLUR || mode == ModeManager.MODE_MOSAIC)
                            effectPoint(POINT_DRAWING, curPosition);

                        mDrawnSomethingBefore = true;
                    }
                    else if (mode == ModeManager.MODE_FREE_SELECTOR)
                    {
                        // Each canvas point is added to the lasso path and traced with thin dabs
                        // on the temporary layer.
                        x = (p.getPoint().getPx() - transX) / scaleX;
                        y = (p.getPoint().getPy() - transY) / scaleY;
                        H5Point curPosition = new H5Point(x, y);
                        if (SystemManager.mCurrentFreeSelector != null)
                        {
                            SystemManager.mCurrentFreeSelector.pushPoint(x, y);
                            drawPoint(POINT_DRAWING, curPosition, pressure);
                        }
                    }
                    else if (mode == ModeManager.MODE_GEO_CIRCLE || mode == ModeManager.MODE_GEO_RECT || mode == ModeManager.MODE_GEO_TRIANGLE || mode == ModeManager.MODE_RECT_SELECTOR || mode == ModeManager.MODE_TEXT_INPUT)
                    {
                        // Rectangle drags are updated with raw screen coordinates, matching how
                        // the selector was created.
                        if (SystemManager.mCurrentRectSelector != null)
                            SystemManager.mCurrentRectSelector.updateRange((int) p.getPoint().getPx(), (int) p.getPoint().getPy());
                    }
                    else if (mode == ModeManager.MODE_ZOOMANDDRAG)
                    {
                        try
                        {
                            // newDist stays -1 without a second point, and the whole update is
                            // then skipped.
                            float newDist = -1;
                            if (secondPoint != null)
                            {
                                x = p.getPoint().getPx() - secondPoint.getPx();
                                y = p.getPoint().getPy() - secondPoint.getPy();
                                newDist = (float) Math.sqrt(x * x + y * y);
                            }

                            if (secondPoint != null)
                            {
                                float x0 = p.getPoint().getPx();
                                float y0 = p.getPoint().getPy();

                                float x1 = secondPoint.getPx();
                                float y1 = secondPoint.getPy();

                                H5Point p0 = new H5Point(x0, y0);
                                H5Point p1 = new H5Point(x1, y1);

                                float pointDist = p0.getDistance(p1);
                                // Scaling restarts from the snapshot taken at gesture start, so
                                // the factors don't compound: fingers moving from 200 to 300
                                // pixels apart give exactly 1.5 about the start midpoint. At 100
                                // pixels of spacing or less no scaling is applied, and matrix is
                                // not reset to the snapshot.
                                if (newDist > 100f)
                                {
                                    matrix.set(savedMatrix);
                                    curScale = newDist / oldDist;
                                    matrix.postScale(curScale, curScale, mid.x, mid.y);
                                }

                                // pointDist equals newDist here. The pan by the first finger's
                                // offset from where the gesture started is applied only when the
                                // spacing changed by less than 40 pixels since the previous move,
                                // so a fast pinch does not also pan.
                                float deltaPrevPointDist = Math.abs(prevPointDist - pointDist);
                                if (deltaPrevPointDist < 40)
                                    matrix.postTranslate(p.getPoint().getPx() - start.x, p.getPoint().getPy() - start.y);
                                prevPointDist = pointDist;
                                // The result is clamped and centred, recorded as savedMatrix2,
                                // then pushed to the views and the static mirror.
                                matrixTuning(matrix);
                                updateZoom();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    break;
                case POINT_END:
                    if ((mode == ModeManager.MODE_DRAWING || mode == ModeManager.MODE_ERASER || mode == ModeManager.MODE_SHARPEN || mode == ModeManager.MODE_BLUR || mode == ModeManager.MODE_MOSAIC) && !mStartWithMultiTouch)
                    {
                        final float ori_x = p.getPoint().getPx();
                        final float ori_y = p.getPoint().getPy();

                        x = (ori_x - transX) / scaleX;
                        y = (ori_y - transY) / scaleY;
                        H5Point curPosition = new H5Point(x, y);
                        if (mode == ModeManager.MODE_DRAWING || mode == ModeManager.MODE_ERASER)
                        {
                            // The lift point is fed twice; the repeat shifts the spline window
                            // once more, so another run of dabs is drawn from it. For brush pens
                            // without pressure recognition, each END call also divides the size by
                            // 3, which tapers the tail. The halved pressure matters only when
                            // pressure recognition is on.
                            drawPoint(POINT_END, curPosition, pressure);
                            drawPoint(POINT_END, curPosition, 0.5f * pressure);

                        }
                        else if (mode == ModeManager.MODE_SHARPEN || mode == ModeManager.MODE_BLUR || mode == ModeManager.MODE_MOSAIC)
                        {
                            effectPoint(POINT_END, curPosition);
                        }

                        // The commit runs on a background thread at maximum priority. It uses a
                        // copy of the static stroke bounds taken here, so a new stroke cannot
                        // change them before it runs.
                        final float bLeft = mBoundaryLeft;
                        final float bRight = mBoundaryRight;
                        final float bTop = mBoundaryTop;
                        final float bBottom = mBoundaryBottom;
                        Thread t = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // One pixel of margin around the floored and ceiled bounds; for
                                // example, left 10.3 and right 50.2 become 9 and 52.
                                int left = (int) Math.floor(bLeft) - 1;
                                int right = (int) Math.ceil(bRight) + 1;
                                int top = (int) Math.floor(bTop) - 1;
                                int bottom = (int) Math.ceil(bBottom) + 1;

                                // Only pen strokes need moving off the temporary layer, because
                                // the eraser and the effects changed the active layer directly.
                                // With colour spread the pixels are copied with no paint, since
                                // each dab already carries reduced alpha; otherwise the pen's
                                // alpha paint applies the alpha now. The same rectangle is then
                                // cleared on the temporary layer.
                                if (mode == ModeManager.MODE_DRAWING && SystemManager.mActiveLayer != null && mLayerManager.getTemporalDrawingLayer() != null)
                                {
                                    Rect rect = new Rect();
                                    rect.left = left;
                                    rect.top = top;
                                    rect.right = right;
                                    rect.bottom = bottom;

                                    int spLeft = (int)Math.floor(bLeft * scaleX + transX);
                                    int spTop = (int)Math.floor(bTop * scaleY + transY);
                                    int spRight = (int)Math.ceil(bRight * scaleX + transX);
                                    int spBottom = (int)Math.ceil(bBottom * scaleY + transY);

                                    if (mPenManager.isColorSpreadEnabled())
                                        SystemManager.mActiveLayer.getCanvas().drawBitmap(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getBitmap(), rect, rect, null);
                                    else
                                        SystemManager.mActiveLayer.getCanvas().drawBitmap(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getBitmap(), rect, rect, mPenManager.getCurrentAlphaPaint());
                                    mLayerManager.getTemporalDrawingLayer().getCanvas().drawRect(rect, PenManager.CLEAR_PAINT);
                                    mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate();
                                    SystemManager.mActiveLayer.getImageView().postInvalidate();
                                }

                                // Redo history is dropped and an undo record is pushed for the
                                // padded rectangle in every stroke mode, whether the stroke was
                                // drawn, erased or filtered.
                                mUndoManager.clearRedo();
                                try
                                {
                                    mUndoManager.pushUndoStack(left, top, right, bottom);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                util.showMemoryStatusLog();
                            }
                        });
                        t.setPriority(Thread.MAX_PRIORITY);
                        t.start();
                        multitouchBegin = false;

                        hasPrevMoved = false;
                    }
                    else if (mode == ModeManager.MODE_RECT_SELECTOR && !mStartWithMultiTouch)
                    {
                        if (SystemManager.mCurrentRectSelector != null)
                        {
                            // The final corner is applied and the selector removed; its range is
                            // used as left, top, right, bottom. While an image transformer is open
                            // the selection menu is not shown.
                            SystemManager.mCurrentRectSelector.updateRange((int) p.getPoint().getPx(), (int) p.getPoint().getPy());
                            final int[] range = SystemManager.mCurrentRectSelector.destroy();
                            SystemManager.mCurrentRectSelector = null;

                            if (SystemManager.mActiveTransformer != null)
                                return true;

                            SelectorMenuDialog smd = new SelectorMenuDialog(mActivity);
                            smd.setCallback(new SelectorMenuDialog.SelectorMenuCallback()
                            {
                                public void processSelector(int function, int value)
                                {
                                    // copy and paste
                                    if (function == SELECTOR_COPY)
                                    {
                                        // Each action first checks that a bitmap of the
                                        // selection's width and height can be afforded; if not, it
                                        // shows a low-memory toast and does nothing.
                                        if (!MemoryManager.isBitmapAvailable(range[2] - range[0], range[3] - range[1]))
                                        {
                                            HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
                                            return;
                                        }

                                        // The crop is a new BitmapWrapper over the range of the
                                        // active layer, and the transformer shows it at the same
                                        // position.
                                        BitmapWrapper bm = new BitmapWrapper(SystemManager.mActiveLayer.getBitmapWrapper(), range[0], range[1], range[2] - range[0], range[3] - range[1]);
                                        ImageTransformerV2 it = new ImageTransformerV2(mActivity.getLayoutInflater(), bm, mActivity.getCanvasHolder(), true);
                                        it.show(range[0], range[1], range[2] - range[0], range[3] - range[1]);
                                    }
                                    // cut and paste
                                    else if (function == SELECTOR_CUT)
                                    {
                                        if (!MemoryManager.isBitmapAvailable(range[2] - range[0], range[3] - range[1]))
                                        {
                                            HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
                                            return;
                                        }

                                        BitmapWrapper bm = new BitmapWrapper(SystemManager.mActiveLayer.getBitmapWrapper(), range[0], range[1], range[2] - range[0], range[3] - range[1]);

                                        // Cut clears the range on the active layer before
                                        // recording undo. The cropped copy was taken first, so it
                                        // still holds the pixels.
                                        SystemManager.mActiveLayer.getCanvas().drawRect(range[0], range[1], range[2], range[3], PenManager.CLEAR_PAINT);

                                        try
                                        {
                                            mActivity.getCanvasManager().getUndoManager().pushUndoStack(range[0], range[1], range[2], range[3]);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        ImageTransformerV2 it = new ImageTransformerV2(mActivity.getLayoutInflater(), bm, mActivity.getCanvasHolder(), true);
                                        it.show(range[0], range[1], range[2] - range[0], range[3] - range[1]);
                                    }
                                    // create new brush
                                    else if (function == SELECTOR_BRUSH_DEFINE)
                                    {
                                        if (!MemoryManager.isBitmapAvailable(range[2] - range[0], range[3] - range[1]))
                                        {
                                            HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
                                            return;
                                        }

                                        BitmapWrapper bm = new BitmapWrapper(SystemManager.mActiveLayer.getBitmapWrapper(), range[0], range[1], range[2] - range[0], range[3] - range[1]);
                                        // The crop is scaled to 32 by 32 and every pixel is turned
                                        // white with its alpha kept, so the new pen is a shape
                                        // mask that is coloured at draw time; a half-transparent
                                        // red pixel becomes half-transparent white. The pen is
                                        // named by the current time in milliseconds, and the
                                        // full-size crop is the one saved.
                                        BitmapWrapper resizedBM = new BitmapWrapper(bm.getBitmap(), 32, 32, true);
                                        // Make brush pure white.
                                        int curPix;
                                        int alpha;
                                        for (int i = 0; i < resizedBM.getBitmap().getHeight(); i++)
                                        {
                                            for (int j = 0; j < resizedBM.getBitmap().getWidth(); j++)
                                            {
                                                curPix = resizedBM.getBitmap().getPixel(j, i);
                                                alpha = Color.alpha(curPix);
                                                resizedBM.getBitmap().setPixel(j, i, Color.argb(alpha, 255, 255, 255));
                                            }
                                        }

                                        mPenManager.addPen(resizedBM, "" + System.currentTimeMillis(), false);

                                        if (mActivity.getIOManager().saveBrush(bm))
                                            mActivity.getSystemManager().showToastLong(R.string.define_brush_info);
                                        resizedBM.recycle();
                                        bm.recycle();
                                    }
                                }
                            });
                            smd.show();
                        }
                    }
                    else if (mode == ModeManager.MODE_FREE_SELECTOR)
                    {
                        // The lift point closes the lasso. Path and bounds are read before the
                        // selector is destroyed, and this happens even when the gesture became a
                        // pinch or a transformer is open, so the selector never outlives the
                        // touch.
                        x = (p.getPoint().getPx() - transX) / scaleX;
                        y = (p.getPoint().getPy() - transY) / scaleY;
                        if (SystemManager.mCurrentFreeSelector != null)
                            SystemManager.mCurrentFreeSelector.pushPoint(x, y);
                        final Path path = SystemManager.mCurrentFreeSelector.getPath();
                        // The bounds are used as left, top, right, bottom in canvas pixels.
                        final float[] boundary = SystemManager.mCurrentFreeSelector.destroy();
                        SystemManager.mCurrentFreeSelector = null;

                        if (mStartWithMultiTouch)
                            return true;

                        if (SystemManager.mActiveTransformer != null)
                            return true;

                        SelectorMenuDialog smd = new SelectorMenuDialog(mActivity);
                        smd.setCallback(new SelectorMenuDialog.SelectorMenuCallback()
                        {
                            public void processSelector(int function, int value)
                            {
                                // copy and paste
                                if (function == SELECTOR_COPY)
                                {
                                    if (!MemoryManager.isBitmapAvailable(Math.round(boundary[2] - boundary[0]), Math.round(boundary[3] - boundary[1])))
                                    {
                                        HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
                                        return;
                                    }

                                    if (SystemManager.mActiveLayer != null)
                                    {
                                        // Clipping the temporary layer to the lasso and drawing
                                        // the whole active layer at 0,0 leaves only the pixels
                                        // inside the lasso; the crop then cuts out their bounds.
                                        // Every early return after save() restores the canvas, so
                                        // the clip does not carry over into later strokes.
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().save();
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().clipPath(path);
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().drawBitmap(SystemManager.mActiveLayer.getBitmapWrapper().getBitmap(), 0, 0, null);

                                        int[] crop = clampToCanvas(boundary);
                                        if (crop == null)
                                        {
                                            mLayerManager.getTemporalDrawingLayer().getCanvas().restore();
                                            return;
                                        }

                                        BitmapWrapper bm = new BitmapWrapper(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper(), crop[0], crop[1], crop[2], crop[3]);
                                        ImageTransformerV2 it = new ImageTransformerV2(mActivity.getLayoutInflater(), bm, mActivity.getCanvasHolder(), true);

                                        // The transformer is placed at the unclamped lasso bounds,
                                        // while its bitmap comes from the clamped crop.
                                        it.show((int) Math.floor(boundary[0]), (int) Math.floor(boundary[1]), (int) Math.ceil(boundary[2] - boundary[0]), (int) Math.ceil(boundary[3] - boundary[1]));
                                        // Clearing while the clip is still set wipes only the
                                        // lasso area, which is exactly what was just drawn there.
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);

                                        if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                            mLayerManager.getTemporalDrawingLayer().getImageView().invalidate();
                                        else
                                            mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate();

                                        mLayerManager.getTemporalDrawingLayer().getCanvas().restore();
                                    }
                                }
                                // cut and paste
                                else if (function == SELECTOR_CUT)
                                {
                                    if (!MemoryManager.isBitmapAvailable(Math.round(boundary[2] - boundary[0]), Math.round(boundary[3] - boundary[1])))
                                    {
                                        HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
                                        return;
                                    }

                                    if (SystemManager.mActiveLayer != null)
                                    {
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().save();
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().clipPath(path);
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().drawBitmap(SystemManager.mActiveLayer.getBitmapWrapper().getBitmap(), 0, 0, null);

                                        int[] crop = clampToCanvas(boundary);
                                        if (crop == null)
                                        {
                                            mLayerManager.getTemporalDrawingLayer().getCanvas().restore();
                                            return;
                                        }

                                        BitmapWrapper bm = new BitmapWrapper(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper(), crop[0], crop[1], crop[2], crop[3]);
                                        ImageTransformerV2 it = new ImageTransformerV2(mActivity.getLayoutInflater(), bm, mActivity.getCanvasHolder(), true);

                                        it.show((int) Math.floor(boundary[0]), (int) Math.floor(boundary[1]), (int) Math.ceil(boundary[2] - boundary[0]), (int) Math.ceil(boundary[3] - boundary[1]));

                                        mLayerManager.getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);
                                        if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                            mLayerManager.getTemporalDrawingLayer().getImageView().invalidate();
                                        else
                                            mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate();

                                        // Cut also erases the lasso area on the active layer under
                                        // its own save and restore, then records undo over the
                                        // lasso bounds rounded outward.
                                        SystemManager.mActiveLayer.getCanvas().save();
                                        SystemManager.mActiveLayer.getCanvas().clipPath(path);
                                        SystemManager.mActiveLayer.getCanvas().drawPaint(PenManager.CLEAR_PAINT);
                                        SystemManager.mActiveLayer.getCanvas().restore();

                                        if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                            SystemManager.mActiveLayer.getImageView().invalidate();
                                        else
                                            SystemManager.mActiveLayer.getImageView().postInvalidate();

                                        try
                                        {
                                            mUndoManager.pushUndoStack((int) Math.floor(boundary[0]), (int) Math.floor(boundary[1]), (int) Math.ceil(boundary[2]), (int) Math.ceil(boundary[3]));
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().restore();
                                    }
                                }
                                // create new brush
                                else if (function == SELECTOR_BRUSH_DEFINE)
                                {
                                    if (!MemoryManager.isBitmapAvailable(Math.round(boundary[2] - boundary[0]), Math.round(boundary[3] - boundary[1])))
                                    {
                                        HandwritingActivity.getActivity().getSystemManager().showToastLong(R.string.low_memory);
                                        return;
                                    }

                                    // The brush variant crops the lasso bounds clamped into the
                                    // canvas.
                                    mLayerManager.getTemporalDrawingLayer().getCanvas().save();
                                    mLayerManager.getTemporalDrawingLayer().getCanvas().clipPath(path);
                                    mLayerManager.getTemporalDrawingLayer().getCanvas().drawBitmap(SystemManager.mActiveLayer.getBitmapWrapper().getBitmap(), 0, 0, null);
                                    int[] crop = clampToCanvas(boundary);
                                    if (crop == null)
                                    {
                                        mLayerManager.getTemporalDrawingLayer().getCanvas().restore();
                                        return;
                                    }
                                    BitmapWrapper bm = new BitmapWrapper(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper(), crop[0], crop[1], crop[2], crop[3]);
                                    // The same white-mask conversion as the rectangle brush: 32 by
                                    // 32 pixels, colour replaced by white, alpha kept.
                                    BitmapWrapper resizedBM = new BitmapWrapper(bm.getBitmap(), 32, 32, true);

                                    int curPix;
                                    int alpha;
                                    for (int i = 0; i < resizedBM.getBitmap().getHeight(); i++)
                                    {
                                        for (int j = 0; j < resizedBM.getBitmap().getWidth(); j++)
                                        {
                                            curPix = resizedBM.getBitmap().getPixel(j, i);
                                            alpha = Color.alpha(curPix);
                                            resizedBM.getBitmap().setPixel(j, i, Color.argb(alpha, 255, 255, 255));
                                        }
                                    }
                                    mPenManager.addPen(resizedBM, "" + System.currentTimeMillis(), false);

                                    if (mActivity.getIOManager().saveBrush(bm))
                                        mActivity.getSystemManager().showToastLong(R.string.define_brush_info);

                                    resizedBM.recycle();
                                    bm.recycle();

                                    // The lasso copy drawn for the crop is wiped from the
                                    // temporary layer while the clip still holds.
                                    mLayerManager.getTemporalDrawingLayer().getCanvas().drawPaint(PenManager.CLEAR_PAINT);
                                    if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                        mLayerManager.getTemporalDrawingLayer().getImageView().invalidate();
                                    else
                                        mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate();
                                    mLayerManager.getTemporalDrawingLayer().getCanvas().restore();
                                }
                            }
                        });
                        smd.show();
                    }
                    else if (mode != ModeManager.MODE_GEO_CIRCLE && mode != ModeManager.MODE_GEO_RECT && mode != ModeManager.MODE_GEO_TRIANGLE)
                    {
                        if (mode == ModeManager.MODE_TEXT_INPUT && !mStartWithMultiTouch)
                        {
                            if (SystemManager.mCurrentRectSelector != null)
                            {
                                // A new text box fills the dragged screen range unless one is
                                // already open.
                                SystemManager.mCurrentRectSelector.updateRange((int) p.getPoint().getPx(), (int) p.getPoint().getPy());
                                final int[] range = SystemManager.mCurrentRectSelector.destroy();
                                SystemManager.mCurrentRectSelector = null;

                                if (SystemManager.mActiveTextAttacher != null)
                                    return true;

                                NewTextAttacher ta = new NewTextAttacher(mActivity.getSystemManager().getLayoutInflater(), mActivity.getCanvasManager().getCanvasLayout());
                                SystemManager.mActiveTextAttacher = ta;
                                SystemManager.mActiveTextAttacher.show(range[0], range[1], range[2] - range[0], range[3] - range[1]);
                            }
                        }
                        // flood fill
                        else if (mode == ModeManager.MODE_FLOODFILL && !mStartWithMultiTouch)
                        {
                            // The tap is mapped to canvas space. Taps past the layer's right or
                            // bottom edge, or at negative screen coordinates, are refused. Canvas
                            // coordinates can still be negative when the tap lies left of or above
                            // the image, for example screen x 20 with transX 40, and are clamped
                            // to 0 below.
                            x = (p.getPoint().getPx() - transX) / scaleX;
                            y = (p.getPoint().getPy() - transY) / scaleY;

                            if (SystemManager.mActiveLayer != null && (SystemManager.mActiveLayer.getBitmapWrapper().getWidth() <= x || SystemManager.mActiveLayer.getBitmapWrapper().getHeight() <= y || p.getPoint().getPx() < 0 || p.getPoint().getPy() < 0))
                                return false;

                            mActivity.getSystemManager().showProgressDialog(mActivity.getString(R.string.filling));

                            if (x < 0)
                                x = 0;
                            if (y < 0)
                                y = 0;
                            if (x >= mCanvasWidth)
                                x = mCanvasWidth - 1;
                            if (y >= mCanvasHeight)
                                y = mCanvasHeight - 1;

                            // The seed is the tapped pixel's current colour, and the fill uses the
                            // pen colour. The callback records undo for the changed box and
                            // redraws the layer.
                            FloodFillThread ft = new FloodFillThread(SystemManager.mActiveLayer.getBitmapWrapper(), new Point((int) x, (int) y), SystemManager.mActiveLayer.getBitmapWrapper().getBitmap().getPixel((int) x, (int) y), mPenManager.getPenColor());
                            ft.setCallback(new FloodFillThread.finishCallback()
                            {
                                public void onFinish(int left, int top, int right, int bottom)
                                {
                                    try
                                    {
                                        mUndoManager.pushUndoStack(left, top, right, bottom);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    SystemManager.mActiveLayer.getImageView().postInvalidate();
                                }
                            });
                            // run() is called directly rather than started, so it is entered on
                            // the current thread before the progress dialog is hidden.
                            ft.run();
                            mActivity.getSystemManager().hideProgressDialog();
                            return false;
                        }
                    }
                    // geometry
                    else
                    {
                        // While a transformer is open, no new shape is made; the drag rectangle is
                        // just removed.
                        if (SystemManager.mActiveTransformer != null)
                        {
                            if (SystemManager.mCurrentRectSelector != null)
                            {
                                SystemManager.mCurrentRectSelector.destroy();
                                SystemManager.mCurrentRectSelector = null;
                            }
                            return true;
                        }

                        if (SystemManager.mCurrentRectSelector != null)
                        {
                            SystemManager.mCurrentRectSelector.updateRange((int) p.getPoint().getPx(), (int) p.getPoint().getPy());
                            final int[] range = SystemManager.mCurrentRectSelector.destroy();
                            SystemManager.mCurrentRectSelector = null;

                            if (SystemManager.mActiveTransformer != null)
                                return true;

                            // The shape is drawn across a whole canvas-sized bitmap, which goes to
                            // a transformer with the dragged range as its placement. A rectangle
                            // fills the bitmap, a circle is the oval inscribed in the temporary
                            // layer's size, and a triangle runs from the bottom corners to the top
                            // centre.
                            BitmapWrapper bm = new BitmapWrapper(LayerManager.CANVAS_WIDTH, LayerManager.CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(bm.getBitmap());

                            if (mode == ModeManager.MODE_GEO_RECT)
                            {
                                c.drawPaint(HandwritingActivity.getActivity().getCanvasManager().getPenManager().getColoredPaint());
                            }
                            else if (mode == ModeManager.MODE_GEO_CIRCLE)
                            {
                                RectF rect = new RectF();
                                rect.left = 0.0f;
                                rect.top = 0.0f;
                                rect.right = mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getWidth();
                                rect.bottom = mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getHeight();
                                c.drawOval(rect, HandwritingActivity.getActivity().getCanvasManager().getPenManager().getColoredPaint());
                            }
                            else if (mode == ModeManager.MODE_GEO_TRIANGLE)
                            {
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setStrokeWidth(2);
                                paint.setColor(HandwritingActivity.getActivity().getCanvasManager().getPenManager().getPenColor());
                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                paint.setAntiAlias(true);

                                Path path = new Path();
                                path.setFillType(Path.FillType.EVEN_ODD);
                                path.moveTo(0, mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getHeight());
                                path.lineTo(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getWidth() / 2, 0);
                                path.lineTo(mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getWidth(), mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getHeight());
                                path.lineTo(0, mLayerManager.getTemporalDrawingLayer().getBitmapWrapper().getHeight());
                                path.close();

                                c.drawPath(path, paint);
                            }
                            ImageTransformerV2 it = new ImageTransformerV2(mActivity.getLayoutInflater(), bm, mActivity.getCanvasHolder(), true);
                            it.setIsGeometry();
                            it.show((int) Math.floor(range[0]), (int) Math.floor(range[1]), (int) Math.ceil(range[2] - range[0]), (int) Math.ceil(range[3] - range[1]));

                            // Once it is recorded as the active transformer, later rectangle and
                            // lasso selections skip their menu and later shape drags skip creation
                            // until it is cleared.
                            SystemManager.mActiveTransformer = it;
                        }
                    }

                    // Cleared after every lift, so a later second finger finds no partial stroke
                    // to wipe.
                    mDrawnSomethingBefore = false;
                    break;
                case POINT_SECOND_END:
                    // Lifting one of two fingers ends the pinch: the saved mode is restored,
                    // quality is raised again and the view refreshed. In any other mode nothing
                    // happens.
                    if (mode == ModeManager.MODE_ZOOMANDDRAG)
                    {
                        mModeManager.setMode(mModeBeforeMultiTouch);
                        ImgViewTouch.setHigherQuality();
                        try
                        {
                            updateZoom();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
            }

        }
        return ret;
    }

    /**
     * Stamps one pen dab onto targetLayer, centred on the point and scaled so its width equals
     * size. For example, size 20 with a 32-pixel pen gives scale 0.625 and a top-left at the point
     * minus 10. A null layer, pen or point does nothing.
     */
    public void drawRawPoint(Layer targetLayer, Pen pen, float size, int color, H5Point point)
    {
        if (targetLayer == null)
            return;
        if (pen == null)
            return;
        if (point == null)
            return;

        float left = point.getPx() - 0.5f * size;
        float top = point.getPy() - 0.5f * size;
        float right = point.getPx() + 0.5f * size;
        float bottom = point.getPy() + 0.5f * size;

        Matrix mat = new Matrix();
        float scale = (size) / (float) pen.getBitmapWrapper().getWidth();
        mat.setScale(scale, scale);
        mat.postTranslate(left, top);

        if (mRawPaint == null)
        {
            mRawPaint = new Paint();
            mRawPaint.setColor(Color.WHITE);
            mRawPaint.setFilterBitmap(true);
            mRawPaint.setAntiAlias(true);
        }

        // A LightingColorFilter with multiply 0 and add color sets every pixel's RGB to the
        // colour, while the pen bitmap's alpha still shapes the dab.
        ColorFilter filter = new LightingColorFilter(0x000000, color);
        mRawPaint.setColorFilter(filter);

        targetLayer.getCanvas().drawBitmap(pen.getBitmapWrapper().getBitmap(), mat, mRawPaint);
    }

    /**
     * The lasso bounds as a crop {x, y, width, height} clamped into the canvas, keeping x + width
     * and y + height at most size - 1 (canvas width 1000, x 900 and width 150 give width 99), or
     * null when nothing of it is left.
     */
    private static int[] clampToCanvas(float[] boundary)
    {
        int x = (int) Math.floor(boundary[0]);
        int y = (int) Math.floor(boundary[1]);
        int width = (int) Math.ceil(boundary[2] - boundary[0]);
        int height = (int) Math.ceil(boundary[3] - boundary[1]);
        if (x < 0)
            x = 0;
        if (x >= LayerManager.CANVAS_WIDTH)
            x = LayerManager.CANVAS_WIDTH - 1;
        if (y < 0)
            y = 0;
        if (y >= LayerManager.CANVAS_HEIGHT)
            y = LayerManager.CANVAS_HEIGHT - 1;
        if (width > LayerManager.CANVAS_WIDTH)
            width = LayerManager.CANVAS_WIDTH;
        if (height > LayerManager.CANVAS_HEIGHT)
            height = LayerManager.CANVAS_HEIGHT;
        if (y + height >= LayerManager.CANVAS_HEIGHT)
            height = LayerManager.CANVAS_HEIGHT - y - 1;
        if (x + width >= LayerManager.CANVAS_WIDTH)
            width = LayerManager.CANVAS_WIDTH - x - 1;
        // A box lying wholly off the right or bottom edge ends with x or y at size - 1 and an
        // extent of zero or less, so null is returned.
        if (width <= 0 || height <= 0)
            return null;
        return new int[] { x, y, width, height };
    }

    /**
     * Redraws the bounding box of the collected points on the active layer, and also on the
     * temporary layer when asked, then empties the list for the next batch.
     */
    private void invalidateDrawingPoints(boolean invalidateTempLayer)
    {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float bottom = Float.MIN_VALUE;

        for (H5Point p : mDrawingPoints)
        {
            if (p.getPx() < left)
                left = p.getPx();
            if (p.getPx() > right)
                right = p.getPx();
            if (p.getPy() < top)
                top = p.getPy();
            if (p.getPy() > bottom)
                bottom = p.getPy();
        }

        if (invalidateTempLayer)
            mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate((int) left, (int) top, (int) right, (int) bottom);
        SystemManager.mActiveLayer.getImageView().postInvalidate((int) left, (int) top, (int) right, (int) bottom);
        mDrawingPoints.clear();
    }

    /**
     * Adds one canvas-space point to the current stroke and stamps pen dabs along a spline through
     * the last four points. Each call grows the static stroke bounds and redraws the screen area
     * it touched. The pen draws on the temporary layer, the eraser straight on the active layer,
     * and the lasso trace on the temporary layer.
     */
    public void drawPoint(int pointType, H5Point point, float pressure)
    {
        // Works on a copy so the caller's point is not changed.
        H5Point curPosition = new H5Point(point);

        Pen pen = mPenManager.getSelectedPen();
        // Without a selected pen nothing is drawn and the canvas is not marked as modified.
        if (pen == null)
            return;

        mActivity.getSystemManager().setCanvasModified(true);

        if (pointType == POINT_START)
        {
            // The bounds start inverted so the first dab sets them.
            mBoundaryLeft = 1e6f;
            mBoundaryRight = -1e6f;
            mBoundaryTop = 1e6f;
            mBoundaryBottom = -1e6f;

            // The window starts with four copies of the first point, so the spline has four
            // samples from the first call.
            mSplineSamplePoints[0] = new H5Point(curPosition);
            mSplineSamplePoints[1] = new H5Point(curPosition);
            mSplineSamplePoints[2] = new H5Point(curPosition);
            mSplineSamplePoints[3] = new H5Point(curPosition);
            mSplineSampleCount = 4;

            mPrevPosition = new H5Point(curPosition);
            mPrevVectors = new H5Vector[4];
            // The stroke starts at 40% of the maximum size. With pressure recognition it is scaled
            // further by pressure * 10 * sensitivity / PPI, capped at 1. For example, pressure
            // 0.5, sensitivity 44 and PPI 440 give a factor of 0.5, so a maximum of 20 starts at
            // 4.
            mPenSize = mPenManager.getMaxPenSize() * 0.4f;

            if (SystemManager.mbPressureRecognition)
            {
                float scaleFactor = pressure * (10.0f * SystemManager.mPressureSensitivity / mScreenPPI);
                if (scaleFactor > 1)
                    scaleFactor = 1;
                mPenSize *= scaleFactor;
            }

            mNewPenSize = mPenSize;
        }

        // relative speed of pen
        float dist = (new H5Vector(curPosition, mPrevPosition)).getDeterminant();

        // Slides the four-sample window and appends the new point.
        mSplineSamplePoints[0] = mSplineSamplePoints[1];
        mSplineSamplePoints[1] = mSplineSamplePoints[2];
        mSplineSamplePoints[2] = mSplineSamplePoints[3];
        mSplineSamplePoints[3] = curPosition;
        mSplineSampleCount++;
        float splineFactor = 1.7f;
        // The new position is blended with a spline sample in the ratio 1 to 1.7, as (current +
        // 1.7 * splined) / 2.7; for example, x 100 and a splined x of 127 give about 117.
        // curPosition is the same object just placed in the window's last slot, so the window sees
        // whatever these calls change in it.
        H5Point p = Spliner.getSplinedPointJava(mSplineSamplePoints, 12, 10);
        p.setMul(splineFactor);
        curPosition.setAcum(p);
        curPosition.setMul(1.0f / (1.0f + splineFactor));

        float newPenSize;
        // pen type 1: size varies with speed; not for free selection (13) or eraser (6)
        if ((mPenManager.getPenType() == PenManager.PENTYPE_BRUSH) && (mModeManager.getMode() != ModeManager.MODE_FREE_SELECTOR) && (mModeManager.getMode() != ModeManager.MODE_ERASER))
        {
            // Faster movement gives a thinner brush: max * 50 / dist, clamped to 1..max, then 40%
            // of that plus 60% of the previous target. For example, max 20 and dist 200 give 5,
            // and with a previous target of 8 the result is 6.8. A dist of zero gives infinity,
            // which the clamp turns into max.
            newPenSize = ((mPenManager.getMaxPenSize() * 50) / dist);
            if (newPenSize > mPenManager.getMaxPenSize())
                newPenSize = mPenManager.getMaxPenSize();
            if (newPenSize < 1)
                newPenSize = 1;
            newPenSize = 0.4f * newPenSize + mNewPenSize * 0.6f;

            // At the lift point the size is cut: divided by 3 without pressure recognition, or by
            // a fifth of dist (at least 1) with it.
            if (pointType == POINT_END)
            {
                if (SystemManager.mbPressureRecognition)
                {
                    float distFactor = dist * 0.2f;
                    if (distFactor < 1)
                        distFactor = 1;
                    newPenSize /= distFactor;
                }
                else
                    newPenSize /= 3.0f;
            }

            // With pressure recognition the size is finally set from pressure alone, replacing the
            // speed-based value and the lift reduction above.
            if (SystemManager.mbPressureRecognition)
            {
                float scaleFactor = pressure * (10.0f * SystemManager.mPressureSensitivity / mScreenPPI);
                if (scaleFactor > 1)
                    scaleFactor = 1;
                newPenSize = scaleFactor * mPenManager.getMaxPenSize();
            }
            mNewPenSize = newPenSize;
        }
        else
        {
            // Other pens draw at the maximum size; the lasso trace always uses 5 pixels and the
            // eraser its own size.
            newPenSize = mPenManager.getMaxPenSize();

            if (mModeManager.getMode() == ModeManager.MODE_FREE_SELECTOR)
                newPenSize = 5;
            else if (mModeManager.getMode() == ModeManager.MODE_ERASER)
                newPenSize = mPenManager.getEraserPenSize();
        }
        // The dab count is dist / size clamped to 25..50; for example, dist 600 and size 10 give
        // 60, which becomes 50.
        int numSplined = (int) (dist / newPenSize);
        if (numSplined <= 25)
            numSplined = 25;
        if (numSplined > 50)
            numSplined = 50;

        if (mSplineSampleCount > 0)
        {
            Matrix mat = new Matrix();
            H5Point prevP = mPrevPosition;

            boolean firstDrawn = false;
            float leftmost = 1e6f;
            float rightmost = -1e6f;
            float topmost = 1e6f;
            float bottommost = -1e6f;

            for (int i = 0; i < numSplined; i++)
            {
                p = Spliner.getSplinedPointJava(mSplineSamplePoints, i, numSplined);

                // After the first dab, samples closer than one pixel to the last dab are skipped,
                // so slow movement does not pile dabs on one spot.
                if (p.getDistance(prevP) < 1 && firstDrawn)
                    continue;
                firstDrawn = true;

                if ((mPenManager.getPenType() == PenManager.PENTYPE_BRUSH) && (mModeManager.getMode() != ModeManager.MODE_FREE_SELECTOR))
                {
                    // For brush pens the size moves toward the target by 1/numSplined per dab;
                    // going from 10 toward 20 with 25 dabs gives 10.4 after one. Other pens jump
                    // straight to the target.
                    mPenSize = mPenSize * (1 - 1f / numSplined) + newPenSize * (1f / numSplined);
                }
                else
                    mPenSize = newPenSize;
                float scale = mPenSize * pen.getScaleFactor();
                float halfPanSize = (mPenSize / 2f);

                if (p != null)
                {
                    float left = p.getPx() - halfPanSize;
                    float top = p.getPy() - halfPanSize;
                    float right = p.getPx() + halfPanSize;
                    float bottom = p.getPy() + halfPanSize;

                    if (leftmost > left)
                        leftmost = left;
                    if (topmost > top)
                        topmost = top;
                    if (rightmost < right)
                        rightmost = right;
                    if (bottommost < bottom)
                        bottommost = bottom;

                    // Rotating pens get a random angle per dab about a pivot in pen-bitmap units,
                    // because the rotation is applied before the scale. The dab is then scaled and
                    // moved to the top-left corner of its box.
                    if (mPenManager.getCurrentSelectedPen().isNeedRotate())
                    {
                        mat.setRotate((float) (Math.random() * 360), halfPanSize / scale, halfPanSize / scale);
                        mat.postScale((scale), (scale));
                        mat.postTranslate(left, top);
                    }
                    else
                    {
                        mat.setScale(scale, scale);
                        mat.postTranslate(left, top);
                    }

                    if (SystemManager.mActiveLayer != null)
                    {
                        if (mModeManager.getMode() == ModeManager.MODE_DRAWING)
                        {
                            // Colour spread draws each dab at a fifth of the paint's alpha and
                            // restores the alpha afterwards, so overlapping dabs build colour
                            // gradually; an alpha of 255 becomes 51.
                            if (mPenManager.isColorSpreadEnabled())
                            {
                                Paint pnt = mPenManager.getColoredPaint();
                                float orialpha = pnt.getAlpha();
                                mPenManager.getColoredPaint().setAlpha((int) (orialpha / 5));
                                mLayerManager.getTemporalDrawingLayer().getCanvas().drawBitmap(mPenManager.getCurrentSelectedPen().getBitmapWrapper().getBitmap(), mat, pnt);
                                mPenManager.getColoredPaint().setAlpha((int) orialpha);
                            }
                            else
                            {
                                mLayerManager.getTemporalDrawingLayer().getCanvas().drawBitmap(mPenManager.getCurrentSelectedPen().getBitmapWrapper().getBitmap(), mat, mPenManager.getColoredWithoutAlphaPaint());
                            }

                        }
                        else if (mModeManager.getMode() == ModeManager.MODE_ERASER)
                        {
                            // The eraser stamps the first pen's bitmap with the eraser paint onto
                            // the active layer, so erasing shows at once and needs no commit step.
                            SystemManager.mActiveLayer.getCanvas().drawBitmap(mPenManager.getAllPens().get(0).getBitmapWrapper().getBitmap(), mat, mPenManager.getEraserPaint());
                        }
                        else if (mModeManager.getMode() == ModeManager.MODE_FREE_SELECTOR)
                        {
                            // The lasso trace uses the third pen's bitmap with the selector paint.
                            mLayerManager.getTemporalDrawingLayer().getCanvas().drawBitmap(mPenManager.getAllPens().get(2).getBitmapWrapper().getBitmap(), mat, PenManager.SELECTOR_PAINT);
                        }
                    }
                    prevP = p;
                }

                // The static bounds grow to cover every dab of the stroke; the lift commit and the
                // second-finger clean-up read them.
                if (mBoundaryLeft > leftmost)
                    mBoundaryLeft = leftmost;
                if (mBoundaryTop > topmost)
                    mBoundaryTop = topmost;
                if (mBoundaryRight < rightmost)
                    mBoundaryRight = rightmost;
                if (mBoundaryBottom < bottommost)
                    mBoundaryBottom = bottommost;

                // update partial view
                {
                    // The dab area so far is mapped to screen space with the static transform, and
                    // only that region is redrawn, after every dab.
                    float lmost = scaleX * leftmost + transX;
                    float tmost = scaleY * topmost + transY;
                    float rmost = scaleX * rightmost + transX;
                    float bmost = scaleY * bottommost + transY;

                    if (SystemManager.mActiveLayer != null)
                    {
                        if ((mModeManager.getMode() == ModeManager.MODE_DRAWING) || (mModeManager.getMode() == ModeManager.MODE_FREE_SELECTOR))
                        {
                            if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                mLayerManager.getTemporalDrawingLayer().getImageView().invalidate((int) lmost, (int) tmost, (int) rmost, (int) bmost);
                            else
                                mLayerManager.getTemporalDrawingLayer().getImageView().postInvalidate((int) lmost, (int) tmost, (int) rmost, (int) bmost);
                        }
                        else if (mModeManager.getMode() == ModeManager.MODE_ERASER)
                        {
                            if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                                SystemManager.mActiveLayer.getImageView().invalidate((int) lmost, (int) tmost, (int) rmost, (int) bmost);
                            else
                                SystemManager.mActiveLayer.getImageView().postInvalidate((int) lmost, (int) tmost, (int) rmost, (int) bmost);
                        }
                    }
                }
            }
        }
        // The smoothed position becomes the reference for the next dist.
        mPrevPosition = new H5Point(curPosition);
    }

    /**
     * Applies blur, sharpen or mosaic to one square of the active layer, sized by the effect pen
     * and centred on the canvas point. Only the squares at the reported points are processed;
     * nothing is interpolated between them. START only resets the stroke state.
     */
    public void effectPoint(int pointType, H5Point point)
    {
        mActivity.getSystemManager().getJniUtil();
        H5Point curPosition = new H5Point(point);

        mActivity.getSystemManager().setCanvasModified(true);

        if (pointType == POINT_START)
        {
            mBoundaryLeft = 1e6f;
            mBoundaryRight = -1e6f;
            mBoundaryTop = 1e6f;
            mBoundaryBottom = -1e6f;

            mPrevPosition = new H5Point(curPosition);
            mPenSize = mPenManager.getMatEffectPenSize() * 0.4f;
            mNewPenSize = mPenSize;
        }
        else if (pointType == POINT_DRAWING || pointType == POINT_END)
        {
            float newPanSize = mPenManager.getMatEffectPenSize();
            float leftmost = 1e6f;
            float rightmost = -1e6f;
            float topmost = 1e6f;
            float bottommost = -1e6f;

            float halfPanSize = (newPanSize / 2f);
            // For example, size 40 at (100, 100) processes the square from 80,80 with width and
            // height 40; the blur call passes 10 as its last argument.
            float l = point.getPx() - halfPanSize;
            float t = point.getPy() - halfPanSize;
            float r = point.getPx() + halfPanSize;
            float b = point.getPy() + halfPanSize;

            if (leftmost > l)
                leftmost = l;
            if (rightmost < r)
                rightmost = r;
            if (topmost > t)
                topmost = t;
            if (bottommost < b)
                bottommost = b;

            if (SystemManager.mActiveLayer != null)
            {
                if (mModeManager.getMode() == ModeManager.MODE_BLUR)
                {
                    BitmapEffects.fastBlur(SystemManager.mActiveLayer.getBitmapWrapper(), true, (int) Math.floor(l), (int) Math.floor(t), (int) Math.ceil(r - l), (int) Math.ceil(b - t), 10);
                }
                else if (mModeManager.getMode() == ModeManager.MODE_SHARPEN)
                {
                    BitmapEffects.fastSharpen(SystemManager.mActiveLayer.getBitmapWrapper(), true, (int) Math.floor(l), (int) Math.floor(t), (int) Math.ceil(r - l), (int) Math.ceil(b - t));
                }
                else if (mModeManager.getMode() == ModeManager.MODE_MOSAIC)
                {
                    BitmapEffects.fastMosaic(SystemManager.mActiveLayer.getBitmapWrapper(), true, (int) Math.floor(l), (int) Math.floor(t), (int) Math.ceil(r - l), (int) Math.ceil(b - t));
                }
            }
            // The stroke's static bounds grow to include this square, for the commit and undo at
            // lift.
            mBoundaryLeft = (mBoundaryLeft > leftmost) ? leftmost : mBoundaryLeft;
            mBoundaryRight = (mBoundaryRight < rightmost) ? rightmost : mBoundaryRight;
            mBoundaryTop = (mBoundaryTop > topmost) ? topmost : mBoundaryTop;
            mBoundaryBottom = (mBoundaryBottom < bottommost) ? bottommost : mBoundaryBottom;

            // update partial view
            {
                // The square is mapped to screen space and only that region of the active layer's
                // view is redrawn.
                float lmost = scaleX * leftmost + transX;
                float tmost = scaleY * topmost + transY;
                float rmost = scaleX * rightmost + transX;
                float bmost = scaleY * bottommost + transY;

                if (SystemManager.mActiveLayer != null)
                {
                    if (HandwritingActivity.UI_THREAD == Thread.currentThread())
                        SystemManager.mActiveLayer.getImageView().invalidate((int) lmost, (int) tmost, (int) rmost, (int) bmost);
                    else
                        SystemManager.mActiveLayer.getImageView().postInvalidate((int) lmost, (int) tmost, (int) rmost, (int) bmost);
                }
            }
        }
        mPrevPosition = new H5Point(curPosition);
    }

    /**
     * Shows the canvas size and the current x scale with two decimals, for example "w:1080  h:1920
     * x1.35". The label is brought to the front so layer views added after it do not cover it.
     */
    public void updateCanvasInfo()
    {
        if (mCanvasInfo != null)
        {
            mCanvasInfo.bringToFront();
            String info = "w:" + mCanvasWidth + "  h:" + mCanvasHeight + "  x" + String.format("%.2f", scaleX);
            mCanvasInfo.setText(info);
        }
    }

    public void invertCanvas(boolean horizontal)
    {
    }

    public void rotateCanvas(int angleDegree)
    {
    }

    public void resizeImage(int newWidth, int newHeigt)
    {

    }

    public void resizeCanvas(int newWidth, int newHeight)
    {
    }

    /**
     * Finger spacing at the previous pinch move; every canvas load resets it to 0.
     */
    float prevPointDist = 0.0f;
    boolean multitouchBegin = false;
    /**
     * The last pinch factor relative to the gesture's start, logged after loads.
     */
    float curScale = 1;
    boolean hasPrevMoved = false;
}
