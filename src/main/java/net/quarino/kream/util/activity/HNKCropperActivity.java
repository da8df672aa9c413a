/*
 * Loads an image into a cropping screen and lets the user mark regions of it, either as a freehand
 * stroke smoothed with a cubic B-spline or as a preset shape fitted to a dragged rectangle, then
 * hands the marked area to a background crop worker. The source bitmap is shown in a preview view,
 * with an ALPHA_8 mask bitmap (dims everything outside the selection) and an ARGB_4444 guide
 * bitmap (draws outlines) stacked above it. Drawing state is shared through fields: cropPath holds
 * the outline being drawn, selectionPaths collects accepted outlines, and minX..maxY hold their
 * joint bounds for cropping. setSourceBitmap must have run before any drawing, since it creates
 * the mask and guide canvases the drawing methods write to.
 */
package net.quarino.kream.util.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Vector;

import net.quarino.kream.util.CropPoint;
import net.quarino.kream.util.DimenRes;
import net.quarino.kream.util.DrawableRes;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.IdRes;
import net.quarino.kream.util.LayoutRes;
import net.quarino.kream.util.PointDistance;
import net.quarino.kream.util.StringRes;
import net.quarino.kream.util.SystemUtil;
import net.quarino.kream.util.bitmap.BitmapUtil;
import net.quarino.kream.util.dialog.FileFilterDialog;
import net.quarino.kream.util.dialog.ImagePickerDialog;
import net.quarino.kream.util.transform.DeviceCapability;
import net.quarino.kream.util.transform.HNKFrameLayout;
import net.quarino.kream.util.transform.HNKHorizontalScrollView;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.view.AdView;
import net.quarino.kream.util.view.SlidingLayout;

/**
 * 이미지 Cropper 액티비티.
 */
public class HNKCropperActivity extends HNKActivity {
    /**
     * Upper limits for maxSize. onCreate applies the large cap on devices that report layer-type
     * support and the small one otherwise; the large value is eight times the small one.
     */
    public static final long LARGE_MAX_SIZE = 8388608;
    public static final long SMALL_MAX_SIZE = 1048576;
    /**
     * Intent extra keys for callers. onCreate reads the image path, output aspect, size limit and
     * JPG flag from these keys.
     */
    public static final String EXTRA_IMG_PATH = "IMG_PATH";
    public static final String EXTRA_IMG_OUT_ASPECT = "IMG_OUT_ASPECT";
    public static final String EXTRA_IMG_MAX_SIZE = "IMG_MAX_SIZE";
    public static final String EXTRA_IMG_ALLOW_JPG_OUTPUT = "IMG_ALLOW_JPG_OUTPUT";
    public static final String EXTRA_IMG_FREE_CROP = "IMG_FREE_CROP";
    public static final String EXTRA_IMG_OUT_PATH = "IMG_OUT_PATH";

    /**
     * Ad extras; the type and id are read only when AD_SHOW is true.
     */
    public static final String EXTRA_AD_SHOW = "AD_SHOW";
    public static final String EXTRA_AD_TYPE = "AD_TYPE";
    public static final String EXTRA_AD_ID = "AD_ID";

    /**
     * Request code that onActivityResult matches to decode a picked image from its returned URI.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Colour that clearSelection paints over the whole mask. applySelection then clears it inside
     * the selected paths, so only the unselected area stays dimmed.
     */
    private static final int MASK_COLOR = 0xaa000000;
    /**
     * STROKE_COLOR draws the outline being edited; applySelection redraws finished outlines in
     * DISABLED_COLOR.
     */
    private static final int STROKE_COLOR = 0xff1ed2fa;
    private static final int DISABLED_COLOR = 0xff888888;
    private static final float HANDLE_SCALE = 9f / 10;
    public static final int SHAPE_FREECROP = 0;
    public static final int SHAPE_RECT = 1;
    public static final int ASPECT_FREE = 0;
    public static final int ASPECT_FIXED = 1;
    public static final int SHAPE_ROUNDRECT = 2;
    public static final int SHAPE_HEXAGON = 3;
    public static final int SHAPE_CIRCLE = 4;
    public static final int SHAPE_STAR = 5;
    public static final int SHAPE_HEART = 6;
    public static final int TAB_INDEX_FREECROP = 0;
    public static final int TAB_INDEX_RECT = 1;
    public static final int TAB_INDEX_ROUNDRECT = 2;
    public static final int TAB_INDEX_HEXAGON = 3;
    public static final int TAB_INDEX_CIRCLE = 4;
    public static final int TAB_INDEX_STAR = 5;
    /**
     * SHAPE_LABEL_IDS, SHAPE_INDEXES and SHAPE_ICON_IDS are parallel arrays of seven entries, read
     * together by index i when the shape selector is built.
     */
    private static final int[] SHAPE_LABEL_IDS = new int[] { //
            StringRes.hnk_crop_freecrop,
            StringRes.hnk_crop_rect,
            StringRes.hnk_crop_roundrect,
            StringRes.hnk_crop_hexagon,
            StringRes.hnk_crop_circle,
            StringRes.hnk_crop_star,
            StringRes.hnk_crop_heart
    };
    private static final int[] SHAPE_INDEXES = new int[] { //
            SHAPE_FREECROP, //
            SHAPE_RECT, //
            SHAPE_ROUNDRECT, //
            SHAPE_HEXAGON, //
            SHAPE_CIRCLE, //
            SHAPE_STAR, //
            SHAPE_HEART //
    };
    private static final int[] SHAPE_ICON_IDS = new int[] { //
            DrawableRes.cropper_shape_freecrop, //
            DrawableRes.cropper_shape_rect, //
            DrawableRes.cropper_shape_rrect, //
            DrawableRes.cropper_shape_hexa, //
            DrawableRes.cropper_shape_circle, //
            DrawableRes.cropper_shape_star, //
            DrawableRes.cropper_shape_heart //
    };

    PointDistance segment;
    SlidingLayout slidingLayout;
    HNKFrameLayout mainLayout;
    private HNKLinearLayout bottomControl;
    int bottomPanelId;
    int selectorPanelId;
    HNKFrameLayout imageViewsContainer;
    HNKImageView previewView;
    HNKImageView maskView;
    HNKImageView guidelineView;
    Bitmap sourceBitmap;
    private Bitmap maskBitmap;
    Canvas maskCanvas;
    Bitmap guideBitmap;
    Canvas guideCanvas;
    /**
     * selectedShape starts at 1, which equals SHAPE_RECT, so the rectangle tile is the one drawn
     * highlighted at start.
     */
    int currentMode = 1;
    int selectedShape = 1;
    /**
     * While true, onBackPressed does nothing. onCreate resets it to false.
     */
    boolean busy = false;

    /**
     * Output aspect taken from the intent. At 0 or below the rectangle is free; above 0
     * computeCropRect forces height = width × outAspect, and the free-crop tile is left out of the
     * selector.
     */
    float outAspect;
    boolean allowJpgOutput = false;
    long maxSize = LARGE_MAX_SIZE;

    /**
     * Raw Vector of android.graphics.Path objects. Its elements are cast back to Path wherever
     * they are read.
     */
    Vector selectionPaths = new Vector();

    /**
     * Sentinel bounds: any real coordinate is smaller than 1000000 and larger than -1000000, so
     * the first path measured replaces all four values.
     */
    float minX = 1000000;
    float maxX = -1000000;
    float minY = 1000000;
    float maxY = -1000000;

    /**
     * Sliding window of the last four stroke points, which serve as the control points for
     * bezierPoint.
     */
    CropPoint[] touchPoints = new CropPoint[4];
    CropPoint lastPoint;
    private Bitmap penBitmap;
    private float penSize;

    PointDistance[] segmentBuffer = new PointDistance[4];
    Paint strokePaint;
    Path cropPath;
    private int minSelectorSize;

    /**
     * @see HNKActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pen width in pixels. It sets the stroke width, the pen stamp scale and the number of
        // curve samples in endStroke.
        penSize = getResources().getDimensionPixelOffset(DimenRes.cropper_pensize);
        minSelectorSize = getResources().getDimensionPixelOffset(
                DimenRes.cropper_selector_min_size);
        // 메인 레이아웃과 버튼 박힌 컨트롤 레이아웃의 로딩
        this.setContentView(LayoutRes.layout_ui_cropper);

        // A missing extra gives 0.0, which means a free aspect.
        outAspect = getIntent().getFloatExtra(EXTRA_IMG_OUT_ASPECT, 0.0f);
        allowJpgOutput = getIntent().getBooleanExtra(EXTRA_IMG_ALLOW_JPG_OUTPUT, false);
        maxSize = getIntent().getLongExtra(EXTRA_IMG_MAX_SIZE, LARGE_MAX_SIZE);
        // Clamp the requested size to the device cap. For example, a request of 16777216 becomes
        // 8388608 with layer support and 1048576 without it. A missing extra defaults to the large
        // cap before this clamp runs.
        if (DeviceCapability.supportsLayerType()) {
            if (maxSize > LARGE_MAX_SIZE) {
                maxSize = LARGE_MAX_SIZE;
            }
        } else {
            if (maxSize > SMALL_MAX_SIZE) {
                maxSize = SMALL_MAX_SIZE;
            }
        }

        busy = false;

        slidingLayout = new SlidingLayout(this);
        slidingLayout.setEaseFuncOpen(2);
        slidingLayout.setEaseFuncClose(1);
        ((HNKLinearLayout) findViewById(IdRes.slide_layout_container)).addView(
                slidingLayout, -1, -1);

        // 이미지뷰 처리에 필요한 영역들 잡고
        mainLayout = (HNKFrameLayout) layoutInflater.inflate(
                LayoutRes.layout_ui_cropper_main_layout, null);
        slidingLayout.setMainContent(mainLayout, -1, -1);

        bottomControl = (HNKLinearLayout) layoutInflater.inflate(
                LayoutRes.layout_ui_cropper_bottom_control, null);
        int controlheight = getResources().getDimensionPixelOffset(
                DimenRes.cropper_bottom_control_height);
        FrameLayout.LayoutParams controlLayoutParams = new FrameLayout.LayoutParams(-1,
                controlheight);
        bottomPanelId = slidingLayout.addPanel(bottomControl, 2, true,
                controlLayoutParams);
        // 레이아웃의 로딩이 완료된 다음에 하단 컨트롤러의 높이를 알 수 있으니까...
        bottomControl.post(new BottomLayoutRunnable(this));

        // 선택 모드 패널 설정
        controlheight = getResources().getDimensionPixelOffset(
                DimenRes.cropper_selector_control_height);
        int shapeitemsize = getResources().getDimensionPixelOffset(
                DimenRes.cropper_selector_control_item_size);
        HNKHorizontalScrollView scv = new HNKHorizontalScrollView(this);
        scv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scv.setBackgroundResource(DrawableRes.bg_editor_top_submenu);
        HNKLinearLayout scvlot = new HNKLinearLayout(this);
        scvlot.setOrientation(HNKLinearLayout.HORIZONTAL);
        scvlot.setGravity(Gravity.CENTER);
        // The weight sum counts all seven shapes, whether or not the free-crop tile is added
        // below.
        scvlot.setWeightSum(SHAPE_LABEL_IDS.length);
        // 모드 선택 컨트롤을 구성하는 디자인에 대한 정의
        HNKImageView[] icons = new HNKImageView[SHAPE_LABEL_IDS.length];
        HNKImageView icon;
        HNKTextView[] labels = new HNKTextView[SHAPE_LABEL_IDS.length];
        HNKTextView label;
        // Build one vertical icon-plus-label tile per shape. Each listener gets the full icons and
        // labels arrays, so it can restyle every tile when one is tapped.
        for (int i = 0; i < SHAPE_LABEL_IDS.length; i++) {
            int shapevalue = SHAPE_INDEXES[i];
            HNKLinearLayout panellot = new HNKLinearLayout(this);
            panellot.setOrientation(HNKLinearLayout.VERTICAL);
            panellot.setGravity(Gravity.CENTER);
            icons[i] = new HNKImageView(this);
            icons[i].setImageResource(SHAPE_ICON_IDS[i]);
            icon = icons[i];
            labels[i] = new HNKTextView(this);
            label = labels[i];
            label.setText(SHAPE_LABEL_IDS[i]);
            label.setTextSize(10);
            // The selected shape shows its icon untinted with a black label. Every other tile is
            // tinted light grey with SRC_IN, which recolours the icon's opaque pixels and keeps
            // its alpha.
            if (shapevalue == selectedShape) {
                icon.setColorFilter(null);
                label.setTextColor(Color.BLACK);
            } else {
                icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                label.setTextColor(Color.LTGRAY);
            }
            label.setPadding(0, 0, 0, 0);
            label.setGravity(Gravity.CENTER);
            panellot.addView(icon, shapeitemsize / 2, shapeitemsize / 2);
            panellot.addView(label);
            panellot.setOnClickListener(new ShapeClickListener(this, labels, icons, icon, label, shapevalue));
            // 비율이 고정된 경우 자유 크롭은 목록에서 뺀다
            if (outAspect > 0 && shapevalue == 0) {
                continue;
            }
            LinearLayout.LayoutParams lotlp = new LinearLayout.LayoutParams(shapeitemsize,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lotlp.weight = 1;
            scvlot.addView(panellot, lotlp);
        }
        scv.addView(scvlot, -1, -1);
        FrameLayout.LayoutParams scvParams = new FrameLayout.LayoutParams(-1, controlheight);
        selectorPanelId = slidingLayout.addPanel(scv, 1, true,
                scvParams);

        // 하단 버튼들 클릭 이벤트 리스너 설정
        View okButton = bottomControl.findViewById(IdRes.btn_ok);
        View cancelButton = bottomControl.findViewById(IdRes.btn_cancel);
        View cropButton = findViewById(IdRes.btn_crop);
        View removeButton = findViewById(IdRes.btn_remove);
        View selectAllButton = findViewById(IdRes.btn_select_all);
        View clearButton = findViewById(IdRes.btn_clear);

        // 메인 이미지 처리 루틴을 위한 일꾼들
        imageViewsContainer = (HNKFrameLayout) mainLayout
                .findViewById(IdRes.viewgroup_imageviews_container);
        previewView = (HNKImageView) mainLayout.findViewById(IdRes.imageview_preview);
        maskView = (HNKImageView) mainLayout.findViewById(IdRes.imageview_mask);
        guidelineView = (HNKImageView) mainLayout
                .findViewById(IdRes.imageview_guideline);
        // Mask and guide views get software layers only when the device reports that layer types
        // are supported.
        if (DeviceCapability.supportsLayerType()) {
            maskView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            guidelineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 광고 뷰
        if (getIntent().getBooleanExtra(EXTRA_AD_SHOW, false)) {
            int adpos = getIntent().getIntExtra(EXTRA_AD_TYPE, -1);
            String adid = getIntent().getStringExtra(EXTRA_AD_ID);
            HNKLinearLayout adlayout = (HNKLinearLayout) findViewById(IdRes.layout_ad);
            adlayout.addView(new AdView(this, adpos, adid), -1, -2);
        }

        // Pen stamp bitmap. endStroke draws it at each smoothed curve sample, scaled by penSize /
        // 32.
        penBitmap = BitmapUtil.decodeResource(getResources(), DrawableRes.pen_32);
        // One Paint is shared by live outlines, stamps and the greyed redraw in applySelection.
        // applySelection swaps its colour and restores STROKE_COLOR afterwards.
        strokePaint = new Paint();
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(STROKE_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(penSize);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeMiter(penSize);

        // 각 버튼 별 동작 이벤트
        okButton.setOnClickListener(new OkClickListener(this));
        cancelButton.setOnClickListener(new CancelButtonListener(this));
        cropButton.setOnClickListener(new CropButtonListener(this));

        removeButton.setOnClickListener(new RemoveButtonListener(this));
        selectAllButton.setOnClickListener(new SelectAllButtonListener(this));
        clearButton.setOnClickListener(new ClearButtonListener(this));

        mainLayout.setOnTouchListener(new CanvasTouchListener(this));

        // 처음 들어왔을때
        try {
            System.gc();

            String imgpath = getIntent().getStringExtra(EXTRA_IMG_PATH);
            // With no usable path the gallery picker opens. Otherwise the file is decoded with a
            // byte budget of the smaller of available memory and maxSize; for example, 4 MB free
            // with an 8388608 cap gives 4 MB.
            if (imgpath == null || !(new File(imgpath).exists())) {
                // 현재 사진의 경로가 없거나 실제로 파일이 없음
                openGallery();
            } else {
                // 이미 파일이 있음
                this.setSourceBitmap(BitmapUtil.decodeFile(imgpath,
                        Math.min(SystemUtil.getAvailableMemory(), maxSize)));
            }
        }
        catch (Exception e) {
            // Any failure during the first load ends the activity with RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Opens a pick dialog for external images. The dialog cannot be dismissed with back, so the
     * user must either pick an image or press the cancel button, whose listener is
     * CancelClickListener.
     */
    private void openGallery() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        ImagePickerDialog dialog = new ImagePickerDialog(this, i,
                null, new GalleryPickCallback(this));
        dialog.setNegativeButton(StringRes.hnk_cancel, new CancelClickListener(this));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 소스 비트맵을 설정합니다.
     *
     * @param _source 이미지 비트맵
     */
    private void setSourceBitmap(Bitmap _source) {
        // Replaces the current image. The previous source bitmap is recycled first, and new mask
        // and guide bitmaps are created at exactly the source's pixel size, so all three layers
        // share one coordinate space.
        try {
            System.gc();
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                BitmapUtil.recycleBitmap(sourceBitmap);
            }
            sourceBitmap = _source;
            float vW = sourceBitmap.getWidth();
            float vH = sourceBitmap.getHeight();
            // The mask only needs alpha, so ALPHA_8 is used; the guide needs colour, so ARGB_4444
            // is used.
            maskBitmap = BitmapUtil.createBitmap(sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), Bitmap.Config.ALPHA_8);
            maskCanvas = new Canvas(maskBitmap);
            // Both overlays start fully transparent. The mask shows no dimming until
            // clearSelection paints MASK_COLOR.
            maskBitmap.eraseColor(0);
            guideBitmap = BitmapUtil.createBitmap(sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), Bitmap.Config.ARGB_4444);
            guideCanvas = new Canvas(guideBitmap);
            guideBitmap.eraseColor(0);
            previewView.setImageBitmap(sourceBitmap);
            maskView.setImageBitmap(maskBitmap);
            guidelineView.setImageBitmap(guideBitmap);

            // The source size is captured now and passed to a runnable posted on mainLayout, so it
            // runs after the freshly set bitmaps have gone through layout.
            mainLayout.post(new ViewReadyRunnable(this, vW, vH));
        }
        catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Redraws the mask from selectionPaths. The mask is first reset to full dimming and the guide
     * cleared while the stored paths are kept; with no paths the whole image stays dimmed.
     */
    final void applySelection() {
        clearSelection(false);
        if (selectionPaths.size() == 0) {
            return;
        }
        // save/restore limits the union clip to this one erase, so later drawing on maskCanvas is
        // not clipped.
        maskCanvas.save();
        for (int i = 0; i < selectionPaths.size(); i++) {
            // The first path is clipped with the default operation, which intersects it with the
            // full canvas. Each later path is added with UNION, so the clip covers every selected
            // region.
            if (i > 0) {
                maskCanvas.clipPath(
                        (Path) selectionPaths.get(i), Region.Op.UNION);
            } else {
                maskCanvas.clipPath((Path) selectionPaths.get(i));
            }
        }
        // A CLEAR-mode paint sets every pixel inside the clip to alpha 0. This removes the dimming
        // exactly over the selection.
        Paint eraser = new Paint();
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawPaint(eraser);
        maskCanvas.restore();

        // The last outline is redrawn in grey to show it is committed. The colour is then reset
        // because the next live stroke uses the same paint.
        if (cropPath != null && !cropPath.isEmpty()) {
            strokePaint.setColor(DISABLED_COLOR);
            guideCanvas.drawPath(cropPath, strokePaint);
            strokePaint.setColor(STROKE_COLOR);
        }
        if (maskView != null) {
            maskView.postInvalidate();
        }
        if (guidelineView != null) {
            guidelineView.postInvalidate();
        }
    }

    /**
     * 자원 정리
     */
    public void recycleBitmaps() {
        // Each bitmap is recycled only if it exists and is not already recycled, then set to null,
        // so a second call does nothing.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            BitmapUtil.recycleBitmap(sourceBitmap);
            sourceBitmap = null;
        }
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            BitmapUtil.recycleBitmap(maskBitmap);
            maskBitmap = null;
        }
        if (guideBitmap != null && !guideBitmap.isRecycled()) {
            BitmapUtil.recycleBitmap(guideBitmap);
            guideBitmap = null;
        }
        if (penBitmap != null && !penBitmap.isRecycled()) {
            BitmapUtil.recycleBitmap(penBitmap);
            penBitmap = null;
        }
    }

    /**
     * 실제로 이미지를 자르는 루틴을 시작합니다.
     */
    public void startCrop() {
        // With no selection there is nothing to crop and no worker is started.
        if (selectionPaths.size() == 0) {
            return;
        }
        minX = 1000000;
        maxX = -1000000;
        minY = 1000000;
        maxY = -1000000;
        // Union of the exact bounds of all paths. For example, bounds (10,20)-(110,120) and
        // (50,-5)-(300,80) give minX 10, minY -5, maxX 300, maxY 120.
        for (int i = 0; i < selectionPaths.size(); i++) {
            RectF path = new RectF();
            ((Path) selectionPaths.get(i)).computeBounds(path, true);
            if (minX > path.left) {
                minX = path.left;
            }
            if (maxX < path.right) {
                maxX = path.right;
            }
            if (minY > path.top) {
                minY = path.top;
            }
            if (maxY < path.bottom) {
                maxY = path.bottom;
            }
        }
        // An empty or inverted box is rejected before clamping.
        if (maxX <= minX || maxY <= minY) {
            return;
        }
        // Clamp the box to the bitmap. In the example above, with a 250×200 image, minY becomes 0
        // and maxX becomes 250.
        if (maxX > sourceBitmap.getWidth()) {
            maxX = sourceBitmap.getWidth();
        }
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxY > sourceBitmap.getHeight()) {
            maxY = sourceBitmap.getHeight();
        }
        // 이제 화면의 텍스처를 실제로 지우고
        maskView.setImageBitmap(null);
        // The bitmaps are detached from all three views and the views are invalidated before the
        // crop work begins.
        guidelineView.setImageBitmap(null);
        previewView.setImageBitmap(null);
        maskView.invalidate();
        guidelineView.invalidate();
        previewView.invalidate();
        // 루틴을 만들어서 돌려!
        System.gc();
        findViewById(IdRes.dim_loading).setVisibility(View.VISIBLE);
        // The worker runs on its own thread and receives the activity itself, so it can reach the
        // clamped box in minX..maxY and the bitmaps through these fields.
        new Thread(new CropWorker(this)).start();
    }

    /**
     * @see android.app.Activity#onMenuItemSelected(int, MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Menu items have no ids, so they are matched by comparing titles with the same localized
        // strings used in onPrepareOptionsMenu.
        if (item.getTitle().equals(getString(StringRes.hnk_cropper_load_from_gallery))) {
            openGallery();
        } else if (item.getTitle().equals(getString(StringRes.hnk_cropper_load_from_file))) {
            FileFilterDialog dialog = new FileFilterDialog(this, null);
            dialog.setTitle(getString(StringRes.hnk_cropper_load_from_file));
            dialog.setDirectoryMode(false);
            // The file dialog lists files only, restricted to these four image extensions.
            // FileSelectListener receives the chosen file.
            dialog.setExtensions(new String[] { "png", "bmp", "jpg", "jpeg" });
            dialog.setOnFileSelectedListener(new FileSelectListener(this));
            dialog.show();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * @see android.app.Activity#onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it is prepared, so the two items never pile
        // up.
        menu.clear();
        menu.add(getString(StringRes.hnk_cropper_load_from_gallery));
        menu.add(getString(StringRes.hnk_cropper_load_from_file));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while busy. Otherwise the bitmaps are released and the activity ends as
        // cancelled.
        if (!busy) {
            recycleBitmaps();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Resets the drawing layers: the mask goes back to full dimming and the guide to transparent.
     * It uses postInvalidate, so it can be called from a thread other than the UI thread.
     */
    public void clearSelection(boolean fullclear) {
        if (maskBitmap != null) {
            maskBitmap.eraseColor(MASK_COLOR);
        }
        if (guideBitmap != null) {
            guideBitmap.eraseColor(0);
        }
        // A full clear also drops every stored path and the current outline, and restores the
        // bound sentinels. With false, applySelection can repaint from the kept paths.
        if (fullclear) {
            selectionPaths.clear();
            if (cropPath != null) {
                cropPath.reset();
            }
            minX = 1000000;
            maxX = -1000000;
            minY = 1000000;
            maxY = -1000000;
        }
        if (maskView != null) {
            maskView.postInvalidate();
        }
        if (guidelineView != null) {
            guidelineView.postInvalidate();
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 3차 B-스플라인 커브 위의 한 점을 계산합니다.
     *
     * @param _points 계산의 기준이 될 네개의 컨트롤 포인트
     * @param _step   세그먼트 안에서의 위치
     * @param _range  한 세그먼트를 쪼갠 개수
     * @return 커브 위의 점
     */
    public static CropPoint bezierPoint(CropPoint[] _points, int _step, int _range) {
        // Evaluates the uniform cubic B-spline basis: P(t) = 1/6 × [(-P0+3P1-3P2+P3)t³ +
        // (3P0-6P1+3P2)t² + (-3P0+3P2)t + (P0+4P1+P2)], with x and y computed the same way.
        CropPoint p1 = _points[0];
        CropPoint p2 = _points[1];
        CropPoint p3 = _points[2];
        CropPoint p4 = _points[3];

        // t = _step/_range is not capped at 1. endStroke passes 12 and 10, which gives t = 1.2 and
        // extrapolates past the segment.
        float t = _step / (float) _range;
        float c = 0.166666666667f; // 1/6 precalculated
        float tpow2 = t * t;
        float tpow3 = tpow2 * t;
        // For example, with x = 0, 10, 20, 30: t=0 gives (0+40+20)/6 = 10, t=1 gives (60+60)/6 =
        // 20, and t=1.2 gives (72+60)/6 = 22. The curve runs from near P1 to near P2 and passes
        // through neither exactly in general. If all four points are equal, every coefficient but
        // the constant is zero and the result is that point.
        float px = (-1) * p1.getX() + (3 * p2.getX()) - (3 * p3.getX()) + p4.getX();
        px = px * tpow3;
        float py = (3 * p1.getX()) - (6 * p2.getX()) + (3 * p3.getX());
        py = py * tpow2;
        float pz = (-3 * p1.getX()) + (3 * p3.getX());
        pz = pz * t;
        float dx = px + py + pz + (p1.getX() + (4 * p2.getX()) + p3.getX());

        float px1 = (-1) * p1.getY() + (3 * p2.getY()) - (3 * p3.getY());
        px1 += p4.getY();
        px1 = px1 * tpow3;
        float py1 = (3 * p1.getY()) - (6 * p2.getY()) + (3 * p3.getY());
        py1 = py1 * tpow2;
        float pz1 = (-3 * p1.getY()) + (3 * p3.getY());
        pz1 = pz1 * t;
        float dy = px1 + py1 + pz1 + (p1.getY() + (4 * p2.getY()) + p3.getY());

        // The 1/6 factor is applied once here, to the summed x and y.
        CropPoint dst = new CropPoint(dx * c, dy * c);
        return dst;
    }

    /**
     * @see HNKActivity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failed or cancelled pick ends the activity only if no image is loaded yet. An image
        // already on screen is kept.
        if (RESULT_OK != resultCode) {
            if (sourceBitmap == null) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            // 기존 비트맵을 날려버리고
            switch (requestCode) {
                case REQUEST_PICK_IMAGE: {
                    Uri uri = data.getData();
                    try {
                        System.gc();
                        // Same byte budget as the first load: the smaller of available memory and
                        // maxSize. A decode failure cancels the activity.
                        Bitmap bitmap = BitmapUtil.decodeUri(this, uri,
                                Math.min(SystemUtil.getAvailableMemory(), maxSize));
                        setSourceBitmap(bitmap);
                    }
                    catch (Exception e) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void drawShape(int _shape, RectF rr) {
        // Rebuilds cropPath for the given shape inside rr. SHAPE_FREECROP and any other value
        // leave the path and guide untouched.
        switch (_shape) {
            case SHAPE_RECT:
                drawRect(rr.left, rr.top, rr.right, rr.bottom);
                break;
            case SHAPE_ROUNDRECT:
                drawRoundRect(rr.left, rr.top, rr.right, rr.bottom);
                break;
            case SHAPE_HEXAGON:
                drawHexagon(rr.left, rr.top, rr.right, rr.bottom);
                break;
            case SHAPE_CIRCLE:
                drawCircle(rr.left, rr.top, rr.right, rr.bottom);
                break;
            case SHAPE_STAR:
                drawStar(rr.left, rr.top, rr.right, rr.bottom);
                break;
            case SHAPE_HEART:
                drawHeart(rr.left, rr.top, rr.right, rr.bottom);
                break;
        }
    }

    /**
     * Isosceles triangle with its apex at the top centre and its base along y2. Like the other
     * shape builders, it replaces cropPath, repaints only this outline on a cleared guide, and
     * invalidates on the calling thread.
     */
    public void drawTriangle(float x1, float y1, float x2, float y2) {
        cropPath.reset();
        cropPath.moveTo((x1 + x2) / 2, y1);
        cropPath.lineTo(x1, y2);
        cropPath.lineTo(x2, y2);
        cropPath.lineTo((x1 + x2) / 2, y1);
        cropPath.close();
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void drawRect(float x1, float y1, float x2, float y2) {
        RectF ddt = new RectF(x1, y1, x2, y2);
        cropPath.reset();
        cropPath.addRect(ddt, Path.Direction.CW);
        cropPath.close();
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void drawRoundRect(float x1, float y1, float x2, float y2) {
        RectF ddt = new RectF(x1, y1, x2, y2);
        // Corner radius is one sixth of the shorter side. For example, a 300×120 box gives rx 50
        // and ry 20, so both radii are 20.
        float rx = Math.abs(x1 - x2) / 6;
        float ry = Math.abs(y1 - y2) / 6;
        float nv = rx < ry ? rx : ry;
        cropPath.reset();
        cropPath.addRoundRect(ddt, nv, nv, Path.Direction.CW);
        cropPath.close();
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void drawHexagon(float x1, float y1, float x2, float y2) {
        // Vertices are placed in a box of size w×h at the origin and then shifted by offset. For
        // example, (100,50)-(300,250) puts the top vertex at (100,0) and then at (200,50).
        float w = x2 - x1;
        float h = y2 - y1;
        cropPath.reset();
        cropPath.moveTo(w * 0.5f, h * 0);
        cropPath.lineTo(w * 0, h * 0.25f);
        cropPath.lineTo(w * 0, h * 0.75f);
        cropPath.lineTo(w * 0.5f, h * 1);
        cropPath.lineTo(w * 1, h * 0.75f);
        cropPath.lineTo(w * 1, h * 0.25f);
        cropPath.lineTo(w * 0.5f, h * 0);
        cropPath.close();
        // The offset must come after the vertices are built, because they were computed relative
        // to (0,0).
        cropPath.offset(x1, y1);
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void drawCircle(float x1, float y1, float x2, float y2) {
        RectF ddt = new RectF(x1, y1, x2, y2);
        cropPath.reset();
        cropPath.addOval(ddt, Path.Direction.CW);
        cropPath.close();
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void drawStar(float x1, float y1, float x2, float y2) {
        float w = x2 - x1;
        float h = y2 - y1;
        cropPath.reset();
        // A five-point star drawn as one self-crossing line: left edge at 34% height, across to
        // the right edge, down to the lower left, up to the top centre, down to the lower right,
        // and back to the start.
        cropPath.moveTo(w * 0, h * 0.34f);
        cropPath.lineTo(1 * w, h * 0.34f);
        cropPath.lineTo(0.18f * w, h * 0.95f);
        cropPath.lineTo(0.5f * w, h * 0);
        cropPath.lineTo(0.82f * w, h * 0.95f);
        cropPath.lineTo(w * 0, h * 0.34f);
        cropPath.close();
        cropPath.offset(x1, y1);
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void drawHeart(float x1, float y1, float x2, float y2) {
        float w = x2 - x1;
        float h = y2 - y1;
        cropPath.reset();
        // Six cubic segments: from the top notch at (0.5w, 0.32h) over the left lobe, down to the
        // tip at (0.5w, 0.96h), up the right side and over the right lobe back to the notch. The
        // control points mirror closely about the vertical centre line.
        cropPath.moveTo(0.5f * w, 0.32f * h);
        cropPath.cubicTo(0.5f * w, 0.3f * h, 0.47f * w, 0.2f * h, 0.33f * w, 0.2f * h);
        cropPath.cubicTo(0.13f * w, 0.2f * h, 0.13f * w, 0.5f * h, 0.13f * w, 0.5f * h);
        cropPath.cubicTo(0.13f * w, 0.64f * h, 0.27f * w, 0.82f * h, 0.5f * w, 0.96f * h);
        cropPath.cubicTo(0.73f * w, 0.82f * h, 0.87f * w, 0.64f * h, 0.87f * w, 0.5f * h);
        cropPath.cubicTo(0.87f * w, 0.5f * h, 0.87f * w, 0.2f * h, 0.67f * w, 0.2f * h);
        cropPath.cubicTo(0.56f * w, 0.2f * h, 0.5f * w, 0.3f * h, 0.5f * w, 0.32f * h);
        cropPath.close();
        cropPath.offset(x1, y1);
        guideBitmap.eraseColor(0);
        guideCanvas.drawPath(cropPath, strokePaint);
        guidelineView.invalidate();
    }

    public void beginStroke(CropPoint pp) {
        // Before setSourceBitmap has created the guide layer, strokes are ignored.
        if (guideBitmap == null || guidelineView == null) {
            return;
        }
        float px = pp.getX();
        float py = pp.getY();
        cropPath.reset();
        cropPath.moveTo(px, py);

        // All four window slots are set to copies of the first point. The spline therefore stays
        // on that point until three more distinct points have been shifted in.
        touchPoints[0] = new CropPoint(pp);
        touchPoints[1] = new CropPoint(pp);
        touchPoints[2] = new CropPoint(pp);
        touchPoints[3] = new CropPoint(pp);
        lastPoint = new CropPoint(pp);
        segmentBuffer = new PointDistance[4];

        guideBitmap.eraseColor(0);
        guidelineView.invalidate();

        lastPoint = new CropPoint(pp);
    }

    public void addStrokePoint(CropPoint pp) {
        if (guideBitmap == null || guidelineView == null) {
            return;
        }
        float px = pp.getX();
        float py = pp.getY();
        // The raw touch point is added to the outline as a straight segment; only endStroke adds
        // smoothed spline samples.
        cropPath.lineTo(px, py);
        touchPoints[0] = touchPoints[1];
        touchPoints[1] = touchPoints[2];
        touchPoints[2] = touchPoints[3];
        // The oldest control point is dropped. The incoming object itself is stored, not a copy.
        touchPoints[3] = pp;

        guideCanvas.drawLine(lastPoint.getX(), lastPoint.getY(), px, py, strokePaint);
        guidelineView.invalidate();

        lastPoint = new CropPoint(pp);
    }

    public void endStroke(CropPoint pp) {
        if (guideBitmap == null || guidelineView == null) {
            return;
        }

        // The final point enters the window the same way as the points in addStrokePoint.
        touchPoints[0] = touchPoints[1];
        touchPoints[1] = touchPoints[2];
        touchPoints[2] = touchPoints[3];
        touchPoints[3] = pp;

        // 컨트롤 포인트 보정 - 커브 위의 점 쪽으로 끌어당긴다.
        CropPoint curvePoint = bezierPoint(touchPoints, 12, 10);
        // The end point is pulled toward the curve extrapolated to t=1.2, with weights 1 and 1.7
        // divided by 2.7. For example, pp x 30 and curve x 22 give (30 + 37.4) / 2.7 ≈ 24.96.
        curvePoint.multiply(1.7f);
        pp.add(curvePoint);
        pp.multiply(1 / (1.7f + 1));

        // 이전 포인트와 현재 포인트 사이의 거리를 획득하고
        // 그 거리에 따라 공간을 채워 가면서 세그먼트들을 캐스팅 -> 단, 최소한 25개, 최대 50개의 세그먼트를 캐스팅해 본다.
        PointDistance pd = new PointDistance(pp, lastPoint);
        // Sample count is the distance from the last point divided by penSize, kept within 25..50.
        // For example, 600 px with a pen of 8 gives 75, capped to 50; 100 px gives 12, raised to
        // 25.
        int step = (int) (pd.length() / penSize);
        if (step > 50) {
            step = 50;
        }
        if (step <= 25) {
            step = 25;
        }
        CropPoint p1 = lastPoint;
        CropPoint p2 = null;
        Matrix matrix = new Matrix();
        boolean tt = false;
        float minx = 1000000;
        float miny = 1000000;
        float maxx = -1000000;
        float maxy = -1000000;
        // The window's spline is sampled at t = i/step for i from 0 to step−1, so t stays in
        // [0,1).
        for (int i = 0; i < step; i++) {
            p2 = bezierPoint(touchPoints, i, step);
            // Samples closer than 1 px to the previous one are skipped. The first sample is always
            // drawn, because tt is still false at that point.
            if (p2.distanceTo(p1) < 1 && tt) {
                continue;
            }
            tt = true;
            // The stamp scale is penSize / 32, so a 16 px pen draws the stamp at half size. ox and
            // oy are 5, because 10 / 2 is integer division, and set the stamp's top-left corner
            // relative to the sample.
            float scale = penSize / 32;
            float ox = 10 / 2;
            float oy = 10 / 2;
            if (p2 != null) {
                float cx = p2.getX() - ox;
                float cy = p2.getY() - oy;
                float bx = p2.getX() + ox;
                float by = p2.getY() + oy;
                if (minx > cx) {
                    minx = cx;
                }
                if (miny > cy) {
                    miny = cy;
                }
                if (maxx < bx) {
                    maxx = bx;
                }
                if (maxy < by) {
                    maxy = by;
                }
                matrix.setScale(scale, scale);
                matrix.postTranslate(cx, cy);
                // Each kept sample stamps the pen image on the guide and extends cropPath, so the
                // outline follows the smoothed curve at the end of the stroke.
                guideCanvas.drawBitmap(penBitmap, matrix, strokePaint);
                cropPath.lineTo(p2.getX(), p2.getY());
            } else {
                p2 = p1;
            }
            guidelineView.invalidate();
            p1 = p2;
        }

        // A copy is kept, so later changes to pp do not move lastPoint.
        lastPoint = new CropPoint(pp);
    }

    /**
     * 경로가 이미지 영역을 벗어나지 않도록 이동량을 제한하여 이동합니다.
     *
     * @param _path 이동할 경로
     * @param dx    가로 이동량
     * @param dy    세로 이동량
     */
    private void clampPathOffset(Path _path, float dx, float dy) {
        // Shrinks dx and dy so the path's exact bounds stay inside the source bitmap.
        RectF rr = new RectF();
        _path.computeBounds(rr, true);

        float imgw = sourceBitmap.getWidth();
        float imgh = sourceBitmap.getHeight();

        // For example, with left 10 and dx -30 the left edge would reach -20, so dx becomes -10.
        if ((rr.left + dx) < 0) {
            dx = -rr.left;
        }
        // The right edge is checked after the left one. For a path wider than the image, the
        // right-edge value is the one that wins.
        if ((rr.right + dx) > imgw) {
            dx = imgw - rr.right;
        }

        if ((rr.top + dy) < 0) {
            dy = -rr.top;
        }

        if ((rr.bottom + dy) > imgh) {
            dy = imgh - rr.bottom;
        }

        _path.offset(dx, dy);
    }

    /**
     * 시작점과 끝점, Aspect 고정값을 입력받아서 최종적인 크롭 사각형을 리턴합니다.
     *
     * @param p1 시작점
     * @param p2 끝점
     * @param lv 고정 Aspect 값 (0 이하면 비율 제한 없음)
     * @return 크롭 사각형
     */
    private RectF computeCropRect(CropPoint p1, CropPoint p2, float lv){
        float left, right, top, bottom;
        float _ax;
        float _ay;

        // p1 is the fixed anchor and p2 the current drag point. The sign of each delta decides
        // which edge is anchored, and the other edge is marked -1 to be derived later.
        float dxx = p2.getX() - p1.getX();
        float dyy = p2.getY() - p1.getY();
        // _ax is measured so that _ax + dxx must stay within the width on either side. To the
        // right it is the anchor x, leaving width − x of room; to the left it is width − x,
        // leaving x of room. The value is truncated to an int.
        if (dxx >= 0) {
            left = p1.getX();
            _ax = (int) p1.getX();
            right = -1;
        } else {
            right = p1.getX();
            // For a leftward drag the delta is made positive, so all later clamping works on
            // sizes.
            _ax = sourceBitmap.getWidth() - ((int) p1.getX());
            dxx = -dxx;
            left = -1;
        }
        if (dyy >= 0) {
            top = p1.getY();
            _ay = (int) p1.getY();
            bottom = -1;
        } else {
            bottom = p1.getY();
            _ay = sourceBitmap.getHeight() - ((int) p1.getY());
            dyy = -dyy;
            top = -1;
        }

        // Width and height are each raised to at least minSelectorSize before the aspect ratio is
        // applied.
        if (dyy < minSelectorSize) {
            dyy = minSelectorSize;
        }
        if (dxx < minSelectorSize) {
            dxx = minSelectorSize;
        }
        // With a fixed aspect, lv is height over width, so the height follows the width. For
        // example, width 200 and lv 0.5 give height 100.
        if (lv > 0) {
            // 비율을 지키면...?
            dyy = dxx * lv;
        }
        // Height is clamped to the room left, and the width is recomputed from the ratio. Width is
        // then clamped and the height recomputed, so the width clamp is applied last.
        if ((_ay + dyy) > sourceBitmap.getHeight()) {
            dyy = sourceBitmap.getHeight() - _ay;
            if (lv > 0) {
                dxx = dyy / lv;
            }
        }
        // For example, on a 1000 px wide image, anchor x 900, a rightward drag of 300 and lv 0.5:
        // the width becomes 100 and the height 50.
        if ((_ax + dxx) > sourceBitmap.getWidth()) {
            dxx = sourceBitmap.getWidth() - _ax;
            if (lv > 0) {
                dyy = dxx * lv;
            }
        }
        // Derive the edges marked -1. For example, on a 1000×800 image with p1 (900,100), p2
        // (700,300), lv 0.5 and min size 48, the result is (700,100)-(900,200).
        if (left == -1) {
            left = right - dxx;
        }
        if (right == -1) {
            right = left + dxx;
        }
        if (top == -1) {
            top = bottom - dyy;
        }
        if (bottom == -1) {
            bottom = top + dyy;
        }
        return new RectF(left, top, right, bottom);
    }

}
