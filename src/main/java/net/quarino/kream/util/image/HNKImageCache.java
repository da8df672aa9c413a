/*
 * Keeps one process-wide LRU cache of bitmaps keyed by string, created lazily by getInstance and
 * shared by the loader tasks, which read and write it from worker threads.
 */
package net.quarino.kream.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public class HNKImageCache {

    private static HNKImageCache INSTANCE;

    private LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(10000000){
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts four bytes per pixel whatever the bitmap's config; e.g. a 1000×1000 image
            // counts 4,000,000, so only two such images fit in the 10,000,000 budget.
            return value == null ? 0 : (value.getWidth() * value.getHeight() * 4);
        }
    };

    HNKImageCache() {

    }

    public Bitmap getBitmap(String url) {
        Bitmap bm = url == null ? null : mBitmapCache.get(url);
        // null이면 무조건 return null.
        // 그런데 recycle되었다면 계속해서 캐쉬가 null이 이어져야 하므로 가시적으로 null을 리턴한다.
        return bm == null ? null : (bm.isRecycled() ? null : bm);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        if(url == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        mBitmapCache.put(url, bitmap);
    }

    public static HNKImageCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HNKImageCache();
        }
        return INSTANCE;
    }

}
