/*
 * Follows the same cache-then-URL-then-file flow as HNKImageLoaderTask, but fetches the thumbnail
 * URL and prefers the thumbnail file. It still caches under the full image's hash, so in the
 * shared cache a full image can answer a thumbnail request and a thumbnail can answer a full image
 * request. Local files are always decoded at full resolution, since no preferred size is offered.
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
import net.quarino.kream.util.image.HNKImageCache;

abstract public class HNKThumbnailLoaderTask extends BaseAsyncTask<Bitmap> {

    private ImageLoadable mImageLoadable;

    public HNKThumbnailLoaderTask(ImageLoadable imageLoadable) {
        mImageLoadable = imageLoadable;
    }
    /**
     * The thumbnail URL equals the image URL, so this form downloads the full image.
     */
    public HNKThumbnailLoaderTask(final String url, final Bitmap.Config bitmapConfig) {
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
     * getImageHash calls getPath on localPath, so a null path throws in doJob.
     */
    public HNKThumbnailLoaderTask(final File localPath, final Bitmap.Config bitmapConfig) {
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

        if (HNKImageCache.getInstance().getBitmap(mImageLoadable.getImageHash()) != null) {
            Log.d("hello", "cache hit!");
            bitmap = HNKImageCache.getInstance().getBitmap(mImageLoadable.getImageHash());
            return bitmap;

        } else {
            Log.d("hello", "load from url");
            // Only the thumbnail URL is checked; a source with an image URL but no thumbnail URL
            // falls through to the file branch.
            if (mImageLoadable.getThumbnailUrl() != null) {
                InputStream is = null;
                try {
                    URL url = new URL(mImageLoadable.getThumbnailUrl());
                    URLConnection connection = url.openConnection();
                    is = connection.getInputStream();

                    // decodeStream returns null for data it cannot decode, and putBitmap skips
                    // null, so a failed decode is not cached.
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
                // This branch is entered only when the full image file exists; the thumbnail file
                // is used if present and otherwise the full image is used, and for the local-file
                // constructor both are the same file.
                File path = mImageLoadable.getThumbnailPath();
                if (path == null || !path.exists()) {
                    path = mImageLoadable.getImagePath();
                }
                bitmap = BitmapFactory.decodeFile(path.getPath());

                HNKImageCache.getInstance().putBitmap(mImageLoadable.getImageHash(), bitmap);
                return bitmap;

            } else {
                bitmap = null;
            }
        }

        return bitmap;

    }
}
