/*
 * Loads a bitmap on a worker thread from the shared cache, a URL or a local file, checked in that
 * order, and stores any newly decoded result in the cache under the source's hash. The
 * ImageLoadable comes from the caller or from an inline one built around a URL, whose hash is the
 * URL, or a local file, whose hash is its path. setPreferedOutSize affects only local-file
 * decoding. A URL source is chosen over a file path when both are set, and a failed download
 * returns null without trying the file.
 */
package net.quarino.kream.util.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.data.ImageLoadable;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.image.HNKImageCache;

abstract public class HNKImageLoaderTask extends BaseAsyncTask<Bitmap> {

    private ImageLoadable mImageLoadable;

    /**
     * -1 means no preferred size; both values must be set for the sized decode.
     */
    private int mOutWidth = -1;
    private int mOutHeight = -1;

    public HNKImageLoaderTask(ImageLoadable imageLoadable) {
        mImageLoadable = imageLoadable;
    }

    public HNKImageLoaderTask setPreferedOutSize(int outWidth, int outHeight) {
        mOutWidth = outWidth;
        mOutHeight = outHeight;
        return this;
    }

    public HNKImageLoaderTask(final String url, final Bitmap.Config bitmapConfig) {
        mImageLoadable = new ImageLoadable() {

            @Override
            public String getImageHash() {
                return getImageUrl();
            }

            @Override
            public String getImageUrl() {
                return url;
            }

            @Override
            public String getThumbnailUrl() {
                return this.getImageUrl();
            }

            @Override
            public File getImagePath() {
                return null;
            }

            @Override
            public File getThumbnailPath() {
                return null;
            }

            @Override
            public Bitmap.Config getBitmapConfig() {
                return bitmapConfig;
            }
        };

    }

    /**
     * getImageHash calls getPath on localPath, so a null path throws in doJob before any load is
     * tried.
     */
    public HNKImageLoaderTask(final File localPath, final Bitmap.Config bitmapConfig) {
        mImageLoadable = new ImageLoadable() {

            @Override
            public String getImageHash() {
                return getImagePath().getPath();
            }

            @Override
            public String getImageUrl() {
                return null;
            }

            @Override
            public String getThumbnailUrl() {
                return null;
            }

            @Override
            public File getImagePath() {
                return localPath;
            }

            @Override
            public File getThumbnailPath() {
                return getImagePath();
            }

            @Override
            public Bitmap.Config getBitmapConfig() {
                return bitmapConfig;
            }
        };

    }

    @Override
    public final Bitmap doJob() {

        Bitmap bitmap = null;

        // An image loaded once under this hash is reused without network or disk access until it
        // is evicted or recycled.
        if (HNKImageCache.getInstance().getBitmap(mImageLoadable.getImageHash()) != null) {
            Log.d("hello", "cache hit!");
            bitmap = HNKImageCache.getInstance().getBitmap(mImageLoadable.getImageHash());

        } else {
            Log.d("hello", "load from url");
            if (mImageLoadable.getImageUrl() != null) {
                InputStream is = null;
                try {
                    URL url = new URL(mImageLoadable.getImageUrl());
                    URLConnection connection = url.openConnection();
                    is = connection.getInputStream();

                    // decodeStream returns null for data it cannot decode; putBitmap then ignores
                    // it, so no null is cached.
                    bitmap = BitmapFactory.decodeStream(is);
                    HNKImageCache.getInstance().putBitmap(mImageLoadable.getImageHash(), bitmap);

                    return bitmap;

                } catch (MalformedURLException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    HNKUtils.closeCloseable(is);
                }

            } else if (mImageLoadable.getImagePath() != null && mImageLoadable.getImagePath().exists()) {

                // The budget is width × height × 4 bytes; e.g. setPreferedOutSize(200, 100) gives
                // 80,000.
                if (mOutWidth != -1 && mOutHeight != -1) {
                    bitmap = HNKBitmapManager.decodeFile(mImageLoadable.getImagePath().getPath(), mOutWidth * mOutHeight * 4);
                } else {
                    // Without a preferred size, the file is decoded at full resolution.
                    bitmap = BitmapFactory.decodeFile(mImageLoadable.getImagePath().getPath());
                }

                HNKImageCache.getInstance().putBitmap(mImageLoadable.getImageHash(), bitmap);
                return bitmap;

            } else {
                bitmap = null;
            }

        }

        return bitmap;

    }
}
