/*
 * Holds a bitmap and, when the image carries a nine-patch frame of marks, a frame-stripped copy
 * with a serialized nine-patch chunk and paddings. Each constructor copies or decodes pixels into
 * mOriginBitmap, optionally downsampled or center-cropped to a square thumbnail, and points
 * mBitmap at it. checkNinePatch then reads the one-pixel border with getHorizontalTicks and
 * getVerticalTicks, copies the interior into a new bitmap, samples each patch with getColor and
 * packs everything into mChunk. getDrawable turns the result into a NinePatchDrawable or a
 * BitmapDrawable, and destroy recycles both bitmaps, after which the bitmap getters and
 * getDrawable return null.
 */
package net.quarino.kream.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.quarino.kream.filechunk.FileChunkManager.TMFile;
import net.quarino.kream.util.HNKUtils;

public class HNKBitmapSet {

    /**
     * A non-pure frame must have an opaque white top-left corner; TRANSPARENT_COLOR is stored for
     * a patch whose pixels all have zero alpha.
     */
    private static final int WHITE_COLOR = 0xffffffff;
    private static final int BLACK_COLOR = 0xff000000;
    private static final int TRANSPARENT_COLOR = 0x00000000;

    private static final int UNKNOWN_ERROR = -1;
    private static final int NO_ERROR = 0;

    /**
     * States of the tick scanners: no run seen yet, inside a run of ticks, and after a run has
     * ended.
     */
    private static final int TICK_START = 0;
    private static final int TICK_INSIDE_1 = 1;
    private static final int TICK_OUTSIDE_1 = 2;

    private static final int COLOR_MASK = 0x00ffffff;
    private static final int TRANSPARENT_MASK = 0xff000000;
    /**
     * Stored in the chunk for a patch whose pixels are not uniform.
     */
    private static final int NO_COLOR = 0x00000001;

    public static final int THUMB_TYPE_FORCE_RESIZE = 0;
    public static final int THUMB_TYPE_CENTER_CROP = 1;

    /**
     * Same object as mOriginBitmap unless checkNinePatch succeeded; then it is the (W-2)x(H-2)
     * interior with the frame removed.
     */
    private Bitmap mBitmap = null;
    private Bitmap mOriginBitmap = null;
    private boolean mIsNinePatch = false;
    /**
     * Non-null only after a successful checkNinePatch; getDrawable dereferences it whenever
     * mIsNinePatch is true.
     */
    private byte[] mChunk = null;
    private Rect mPaddings = new Rect(0, 0, 0, 0);

    /**
     * Draws bm into an ARGB_8888 bitmap of the same size, so later work reads that bitmap rather
     * than bm, and always attempts nine-patch detection. A null bm leaves both bitmaps null.
     */
    public HNKBitmapSet(Bitmap bm) {
        if (bm != null) {
            mOriginBitmap = HNKBitmapManager.createBitmap(bm.getWidth(), bm.getHeight(), Config.ARGB_8888);
            Canvas c = new Canvas(mOriginBitmap);
            c.drawBitmap(bm, 0, 0, null);
            mBitmap = mOriginBitmap;
            checkNinePatch();
        }
    }

    /**
     * Same copy as the single-argument constructor, but frame detection runs only when ninepatch
     * is true; otherwise mBitmap stays the full copy.
     */
    public HNKBitmapSet(Bitmap bm, boolean ninepatch) {
        if (bm != null) {
            mOriginBitmap = HNKBitmapManager.createBitmap(bm.getWidth(), bm.getHeight(), Config.ARGB_8888);
            Canvas c = new Canvas(mOriginBitmap);
            c.drawBitmap(bm, 0, 0, null);
            mBitmap = mOriginBitmap;
            if (ninepatch)
                checkNinePatch();
        }
    }

    /**
     * Detection is chosen by the case-sensitive ".9.png" suffix of the file name, not by the
     * pixels.
     */
    public HNKBitmapSet(String filePath) {
        mOriginBitmap = HNKBitmapManager.decodeFile(filePath);
        mBitmap = mOriginBitmap;
        File f = new File(filePath);
        if (f.getName().endsWith(".9.png"))
            checkNinePatch();
        else
            mIsNinePatch = false;
    }

    /**
     * Decodes in two passes: inJustDecodeBounds fills only outWidth/outHeight, then a fresh
     * Options carries inSampleSize for the real decode. thumbSize must be positive; in
     * force-resize mode a zero thumbSize divides an int by zero.
     */
    public HNKBitmapSet(String filePath, int thumbSize, int resizeType) {

        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        HNKBitmapManager.decodeFile(filePath, opts);
        if (resizeType == THUMB_TYPE_CENTER_CROP) {
            // Center crop samples by the shorter side: 1200x800 with thumbSize 100 gives ratio 8,
            // so the decoded source is about 150x100 before cropping; a ratio below 1 is raised to
            // 1.
            float minSize = opts.outWidth < opts.outHeight ? opts.outWidth : opts.outHeight;
            int sampleRatio = (int) (minSize / (float) thumbSize);
            if (sampleRatio < 1) {
                sampleRatio = 1;
            }
            opts = new Options();
            opts.inSampleSize = sampleRatio;

            Bitmap src = HNKBitmapManager.decodeFile(filePath, opts);

            float srcWidth = src.getWidth();
            float srcHeight = src.getHeight();

            float l = 0;
            float t = 0;
            float r = srcWidth;
            float b = srcHeight;

            Bitmap bm = HNKBitmapManager.createBitmap(thumbSize, thumbSize, Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            Paint aaPaint = new Paint();
            aaPaint.setAntiAlias(true);
            aaPaint.setFilterBitmap(true);

            // Picks the centered square whose side is the shorter edge: for 150x100, l=25, t=0,
            // r=125, b=100, which is then scaled into the thumbSize square with filtering.
            if (srcWidth < srcHeight) {
                l = 0;
                t = (srcHeight - srcWidth) * 0.5f;
                r = srcWidth;
                b = t + srcWidth;
            } else {
                l = (srcWidth - srcHeight) * 0.5f;
                t = 0;
                r = l + srcHeight;
                b = srcHeight;
            }

            Rect rSrc = new Rect();
            rSrc.left = (int) l;
            rSrc.top = (int) t;
            rSrc.right = (int) r;
            rSrc.bottom = (int) b;

            Rect rDst = new Rect();
            rDst.left = 0;
            rDst.top = 0;
            rDst.right = thumbSize;
            rDst.bottom = thumbSize;

            c.drawBitmap(src, rSrc, rDst, aaPaint);

            HNKBitmapManager.recycle(src);

            mOriginBitmap = bm;
            mBitmap = mOriginBitmap;

        } else {
            // Force resize only subsamples and keeps the aspect ratio, so the result is near
            // thumbSize but not exactly it: 1000x600 with thumbSize 100 gives 10 before
            // HNKUtils.powerOfTwo. Images no larger than thumbSize decode at ratio 1.
            int ratio = 1;
            int size = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
            if (size > thumbSize) {
                ratio = size / thumbSize;
                ratio = HNKUtils.powerOfTwo(ratio);
            }
            opts = new Options();
            opts.inSampleSize = ratio;
            mOriginBitmap = HNKBitmapManager.decodeFile(filePath, opts);
            mBitmap = mOriginBitmap;
        }
        File f = new File(filePath);
        if (f.getName().endsWith(".9.png"))
            checkNinePatch();
        else
            mIsNinePatch = false;
    }

    /**
     * A failure in getByte or decoding is printed and leaves the bitmaps null; checkNinePatch then
     * returns false because mOriginBitmap is null.
     */
    public HNKBitmapSet(TMFile tmFile) {
        try {
            byte[] b = tmFile.getByte();
            mOriginBitmap = HNKBitmapManager.decodeByteArray(b, 0, b.length);
            mBitmap = mOriginBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tmFile.getName().endsWith(".9.png"))
            checkNinePatch();
        else
            mIsNinePatch = false;
    }

    /**
     * Byte-array twin of the file thumbnail constructor; any exception, including an int division
     * by zero when thumbSize is 0 in force-resize mode, is caught and printed, leaving the fields
     * as far as they were set.
     */
    public HNKBitmapSet(TMFile tmFile, int thumbSize, int resizeType) {
        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        try {
            byte[] tmp = tmFile.getByte();
            HNKBitmapManager.decodeByteArray(tmp, 0, tmp.length, opts);

            if (resizeType == THUMB_TYPE_CENTER_CROP) {
                float minSize = opts.outWidth < opts.outHeight ? opts.outWidth : opts.outHeight;
                int sampleRatio = (int) (minSize / (float) thumbSize);
                if (sampleRatio < 1) {
                    sampleRatio = 1;
                }
                opts = new Options();
                opts.inSampleSize = sampleRatio;

                Bitmap src = HNKBitmapManager.decodeByteArray(tmp, 0, tmp.length, opts);

                float srcWidth = src.getWidth();
                float srcHeight = src.getHeight();

                float l = 0;
                float t = 0;
                float r = srcWidth;
                float b = srcHeight;

                Bitmap bm = HNKBitmapManager.createBitmap(thumbSize, thumbSize, Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                Paint aaPaint = new Paint();
                aaPaint.setAntiAlias(true);
                aaPaint.setFilterBitmap(true);

                if (srcWidth < srcHeight) {
                    l = 0;
                    t = (srcHeight - srcWidth) * 0.5f;
                    r = srcWidth;
                    b = t + srcWidth;
                } else {
                    l = (srcWidth - srcHeight) * 0.5f;
                    t = 0;
                    r = l + srcHeight;
                    b = srcHeight;
                }

                Rect rSrc = new Rect();
                rSrc.left = (int) l;
                rSrc.top = (int) t;
                rSrc.right = (int) r;
                rSrc.bottom = (int) b;

                Rect rDst = new Rect();
                rDst.left = 0;
                rDst.top = 0;
                rDst.right = thumbSize;
                rDst.bottom = thumbSize;

                c.drawBitmap(src, rSrc, rDst, aaPaint);
                HNKBitmapManager.recycle(src);

                mOriginBitmap = bm;
                mBitmap = mOriginBitmap;

            } else {
                int ratio = 1;
                int size = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
                if (size > thumbSize) {
                    ratio = size / thumbSize;
                    ratio = HNKUtils.powerOfTwo(ratio);
                }
                opts = new Options();
                opts.inSampleSize = ratio;

                mOriginBitmap = HNKBitmapManager.decodeByteArray(tmp, 0, tmp.length, opts);
                mBitmap = mOriginBitmap;
            }
            if (tmFile.getName().endsWith(".9.png"))
                checkNinePatch();
            else
                mIsNinePatch = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Defaults to force resize, which keeps the aspect ratio.
     */
    public HNKBitmapSet(String filePath, int thumbSize) {
        this(filePath, thumbSize, THUMB_TYPE_FORCE_RESIZE);
    }

    public HNKBitmapSet(TMFile tmFile, int thumbSize) {
        this(tmFile, thumbSize, THUMB_TYPE_FORCE_RESIZE);
    }

    /**
     * Recycles mBitmap, then mOriginBitmap, and nulls both. Without nine-patch detection both
     * fields share one bitmap, and the isRecycled checks guard the second pass.
     */
    public void destroy() {
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                HNKBitmapManager.recycle(mBitmap);
            }
        }
        if (mOriginBitmap != null) {
            if (!mOriginBitmap.isRecycled()) {
                HNKBitmapManager.recycle(mOriginBitmap);
            }
        }
        mBitmap = null;
        mOriginBitmap = null;
    }

    /**
     * The chunk and padding rect are copied for each drawable, so a drawable never holds this
     * set's mChunk or mPaddings, while the bitmap itself is shared. Returns null after destroy or
     * a failed decode.
     */
    public Drawable getDrawable(Resources res) {
        Drawable drawable = null;
        if (mBitmap != null) {
            if (mIsNinePatch) {
                byte[] chunk = mChunk.clone();
                Rect paddings = new Rect(mPaddings);
                drawable = new NinePatchDrawable(res, mBitmap, chunk, paddings, null);
            } else {
                drawable = new BitmapDrawable(res, mBitmap);
            }
        }
        return drawable;
    }

    public boolean isNinePatch() {
        return mIsNinePatch;
    }

    /**
     * Returns the internal array itself; null unless detection succeeded.
     */
    public byte[] getNinePatchChunk() {
        return mChunk;
    }

    public Rect getPadding() {
        return mPaddings;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getOriginBitmap() {
        return mOriginBitmap;
    }

    /**
     * Resets the nine-patch state before any check, so a failed detection leaves mIsNinePatch
     * false, mChunk null, zero paddings and mBitmap unchanged. It always reads mOriginBitmap, so a
     * repeat call works from the framed image, not from the stripped one.
     */
    public boolean checkNinePatch() {
        mIsNinePatch = false;
        boolean result = false;
        Bitmap bm = mOriginBitmap;
        mChunk = null;
        mPaddings = new Rect(0, 0, 0, 0);
        if (bm == null) {
            return result;
        }

        boolean pure = false; // frame is transparent, ticks are opaque black
        int W = bm.getWidth();
        int H = bm.getHeight();
        int[] xDivs = new int[W];
        int[] yDivs = new int[H];
        // One-element arrays act as out-parameters for the division counts that the tick scanners
        // increment.
        int[] numXDivs = new int[1];
        int[] numYDivs = new int[1];
        int[] paddingLR = new int[2];
        int[] paddingTB = new int[2];
        for (int i = 0; i < xDivs.length; i++) {
            xDivs[i] = -1;
        }
        for (int i = 0; i < yDivs.length; i++) {
            yDivs[i] = -1;
        }
        numXDivs[0] = 0;
        numYDivs[0] = 0;
        paddingLR[0] = -1;
        paddingLR[1] = -1;
        paddingTB[0] = -1;
        paddingTB[1] = -1;
        int numRows;
        int numCols;
        int numColors;
        int[] colors = null;
        byte[] chunk = null;

        /*
         * 1. read the source pixels and the kind of frame
         */
        int[] pixels = new int[W * H];
        bm.getPixels(pixels, 0, W, 0, 0, W, H);

        // the pure 9-patch can include transparent region
        if ((pixels[0] & TRANSPARENT_MASK) == 0) {
            pure = true;
        }

        /*
         * 2. check size validation if filter ticks (horizontal, vertical)
         */
        if (W < 3 || H < 3) {
            return result; // too small to read ticks..
        }
        // check corners
        if (!pure && pixels[0] != WHITE_COLOR) {
            return result;
        }

        // Order matters: top row gives the stretch columns and left column the stretch rows, both
        // required and allowing several runs; bottom row and right column give at most one
        // optional padding run each. Any error rejects the image.
        if (getHorizontalTicks(pixels, 0, W, H, pure, true, xDivs, numXDivs,
                true) != NO_ERROR) {
            return result;
        }
        if (getVerticalTicks(pixels, 0, W, H, pure, true, yDivs, numYDivs,
                true) != NO_ERROR) {
            return result;
        }
        if (getHorizontalTicks(pixels, H - 1, W, H, pure, false, paddingLR,
                null, false) != NO_ERROR) {
            return result;
        }
        if (getVerticalTicks(pixels, W - 1, W, H, pure, false, paddingTB, null, false) != NO_ERROR) {
            return result;
        }
        // Scanners store runs as [start, end) in interior coordinates, so the far padding is width
        // minus end. Without padding ticks the stretch run is used: interior width 10 with xDivs
        // {3, 7} gives left 3, right 10-7=3.
        if (paddingLR[0] < 0) {
            paddingLR[0] = xDivs[0];
            paddingLR[1] = W - 2 - xDivs[1];
        } else {
            paddingLR[1] = W - 2 - paddingLR[1];
        }
        if (paddingTB[0] < 0) {
            paddingTB[0] = yDivs[0];
            paddingTB[1] = H - 2 - yDivs[1];
        } else {
            paddingTB[1] = H - 2 - paddingTB[1];
        }

        /*
         * 3. create bitmap the size of marks removed.
         */
        Bitmap newBitmap = HNKBitmapManager.createBitmap(W - 2, H - 2, bm.getConfig());
        if (newBitmap == null) {
            return result;
        }

        // copy the pixels inside the 1-pixel frame
        for (int y = 1; y < H - 1; y++) {
            for (int x = 1; x < W - 1; x++) {
                newBitmap.setPixel(x - 1, y - 1, pixels[y * W + x]);
            }
        }

        // From here W and H are the interior size; the larger pixels array is reused with the new
        // stride W.
        W = newBitmap.getWidth();
        H = newBitmap.getHeight();

        // access pixels of new bitmap
        newBitmap.getPixels(pixels, 0, W, 0, 0, W, H);

        /*
         * Lastly, make byte-buffer (.9.data)
         */
        // count the columns and rows
        numCols = numXDivs[0] + 1;
        if (xDivs[0] == 0) { // Making sure we don't have a
            // division that starts at zero
            // (which would be an empty
            // rectangle)
            numCols--;
        }
        if (xDivs[numXDivs[0] - 1] == W) {
            numCols--;
        }

        numRows = numYDivs[0] + 1;
        if (yDivs[0] == 0) { // Making sure we don't have a
            // division that starts at zero
            // (which would be an empty
            // rectangle)
            numRows--;
        }
        if (yDivs[numYDivs[0] - 1] == H) {
            numRows--;
        }

        // too many segments for the chunk's color count
        if (numCols * numRows > 0x7F) {
            return result;
        }

        numColors = numRows * numCols;
        colors = new int[numColors];

        // Fill in color information for each segment.
        int colorIndex = 0;
        int top = 0;

        // The current yDiv and whether the first row division starts at zero
        int yDiv = 0;
        boolean initialWhite_Ydiv = (yDivs[0] == 0);

        // The current left edge and whether the first column division starts at zero
        int xDivTop = 0;
        boolean initialWhite_XDiv = (xDivs[0] == 0);

        // Skip the first row if its division starts at zero
        int rowSkipCount = (initialWhite_Ydiv) ? 1 : 0;

        // Skip the first column if its division starts at zero
        int columnSkipCount = (initialWhite_XDiv) ? 1 : 0;

        // The top < H and xDivTop < W conditions drop the final empty segment when the last
        // division equals the edge, matching the decrements above.
        for (int rowIndex = rowSkipCount; rowIndex <= numYDivs[0] && top < H; rowIndex++) {
            // If we're out of rows, then the last row goes to the
            // end of the image
            if (rowIndex == numYDivs[0]) {
                yDiv = H;
            } else {
                yDiv = yDivs[rowIndex];
            }

            int xDiv = 0;
            xDivTop = 0;

            for (int columnIndex = columnSkipCount; columnIndex <= numXDivs[0] && xDivTop < W; columnIndex++) {

                // If we're out of columns, then the last column
                // goes to the end of the image
                if (columnIndex == numXDivs[0]) {
                    xDiv = W;
                } else {
                    xDiv = xDivs[columnIndex];
                }

                // getColor takes inclusive bounds, hence xDiv-1 and yDiv-1: the segment [4,10) is
                // sampled over columns 4 to 9.
                int color = getColor(pixels, W, xDivTop, top, xDiv - 1, yDiv - 1);
                colors[colorIndex++] = color;
                xDivTop = xDiv;
            }
            top = yDiv;
        }

        // A count differing from numRows*numCols means the division layout was inconsistent, so
        // the image is rejected.
        if (colorIndex != numColors) {
            return result;
        }

        // calculate chunk serialize size (in 4-byte words)
        int chunkSize = numXDivs[0] + 8 + numYDivs[0] + numColors;
        chunk = new byte[chunkSize * 4];

        // force use native order (serialize)
        ByteBuffer buffer
                = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        // Header bytes: a flag of 1, then the x-division, y-division and color counts; all later
        // ints are written in native byte order.
        buffer.put((byte) 1);
        buffer.put((byte) numXDivs[0]);
        buffer.put((byte) numYDivs[0]);
        buffer.put((byte) numColors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(paddingLR[0]);
        buffer.putInt(paddingLR[1]);
        buffer.putInt(paddingTB[0]);
        buffer.putInt(paddingTB[1]);
        buffer.putInt(0);
        for (int i = 0; i < numXDivs[0]; i++) {
            buffer.putInt(xDivs[i]);
        }
        for (int i = 0; i < numYDivs[0]; i++) {
            buffer.putInt(yDivs[i]);
        }
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(colors[i]);
        }

        // State is committed only here, after every check passed, so earlier returns never leave a
        // half-built chunk.
        mBitmap = newBitmap;
        mChunk = chunk;
        // The Rect holds padding amounts per side (left, top, right, bottom), not coordinates.
        mPaddings = new Rect(paddingLR[0], paddingTB[0], paddingLR[1], paddingTB[1]);
        mIsNinePatch = true;

        return true;
    }

    /**
     * In a pure frame any fully opaque pixel is a tick, whatever its RGB; otherwise a tick is any
     * pixel whose RGB is zero, at any alpha, and white never counts.
     */
    private boolean isTick(int pixel, boolean pure) {
        boolean result = true;

        if (pure) {
            // for pure 9patch
            result = ((pixel & TRANSPARENT_MASK) == BLACK_COLOR);
        } else {
            if (pixel == WHITE_COLOR) {
                result = false;
            } else if ((pixel & COLOR_MASK) != 0) { // except black
                result = false;
            }
        }
        return result;
    }

    /**
     * Scans row y from x=1 to width-2 and records each tick run as a [start, end) pair in interior
     * coordinates, adding 2 to outNumDivs per run. With interior ticks at frame x=4..6, the run is
     * start 3 and end 6; a run reaching the right edge keeps end = width-2. A second run when
     * multipleAllowed is false, or no run when required is true, returns UNKNOWN_ERROR.
     */
    private int getHorizontalTicks(int[] pixels, int y, int width, int height,
            boolean pure, boolean required, int[] outLR, int[] outNumDivs, boolean multipleAllowed) {
        if (pixels == null || outLR == null) {
            return UNKNOWN_ERROR;
        }
        int status = TICK_START;
        boolean found = false;
        int index = 0;

        outLR[0] = -1;
        outLR[1] = -1;

        for (int i = 1; i < width - 1; i++) {
            if (isTick(pixels[y * width + i], pure)) {
                if (status == TICK_START || (status == TICK_OUTSIDE_1 && multipleAllowed)) {
                    outLR[index + 0] = i - 1; // start of the tick run
                    outLR[index + 1] = width - 2; // end of the tick run
                    found = true;
                    if (outNumDivs != null) {
                        outNumDivs[0] += 2;
                    }
                    status = TICK_INSIDE_1;
                } else if (status == TICK_OUTSIDE_1) {
                    if (index < outLR.length) {
                        outLR[index + 0] = i;
                    }
                    return UNKNOWN_ERROR;
                }
            } else if (status == TICK_INSIDE_1) {
                outLR[index + 1] = i - 1;
                index += 2;
                status = TICK_OUTSIDE_1;
            }
        }

        if (required && !found) {
            outLR[index + 0] = -1;
            return UNKNOWN_ERROR;
        }
        return NO_ERROR;
    }

    /**
     * Vertical twin of getHorizontalTicks, scanning column x from y=1 to height-2 with the same
     * [start, end) pairs, counts and error rules.
     */
    private int getVerticalTicks(int[] pixels, int x, int width, int height,
            boolean pure, boolean required, int[] outTB, int[] outNumDivs, boolean multipleAllowed) {
        if (pixels == null || outTB == null) {
            return UNKNOWN_ERROR;
        }

        int status = TICK_START;
        boolean found = false;
        int index = 0;

        outTB[0] = -1;
        outTB[1] = -1;

        for (int i = 1; i < height - 1; i++) {
            if (isTick(pixels[i * width + x], pure)) {
                if (status == TICK_START || (status == TICK_OUTSIDE_1 && multipleAllowed)) {
                    outTB[index + 0] = i - 1;
                    outTB[index + 1] = height - 2;
                    found = true;
                    if (outNumDivs != null) {
                        outNumDivs[0] += 2;
                    }
                    status = TICK_INSIDE_1;
                } else if (status == TICK_OUTSIDE_1) {
                    if (index < outTB.length) {
                        outTB[index + 0] = i;
                    }
                    return UNKNOWN_ERROR;
                }
            } else if (status == TICK_INSIDE_1) {
                outTB[index + 1] = i - 1;
                index += 2;
                status = TICK_OUTSIDE_1;
            }
        }

        if (required && !found) {
            outTB[index + 0] = -1;
            return UNKNOWN_ERROR;
        }
        return NO_ERROR;
    }

    /**
     * Returns TRANSPARENT_COLOR for an empty rectangle or a patch whose pixels all have zero
     * alpha, whatever their RGB. A patch whose pixels are all equal to its top-left pixel returns
     * that pixel, including partial alpha, and any other patch returns NO_COLOR.
     */
    private int getColor(int[] pixels, int width, int left, int top, int right, int bottom) {
        int color = pixels[top * width + left];
        if (left > right || top > bottom) {
            return TRANSPARENT_COLOR;
        }

        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int pixel = pixels[y * width + x];

                // if have transparent view..
                if ((color & TRANSPARENT_MASK) == 0) {
                    if ((pixel & TRANSPARENT_MASK) != 0) {
                        return NO_COLOR;
                    }
                } else if (color != pixel) {
                    return NO_COLOR;
                }
            }
        }

        if ((color & TRANSPARENT_MASK) == 0) {
            return TRANSPARENT_COLOR;
        }
        return color;
    }

}
