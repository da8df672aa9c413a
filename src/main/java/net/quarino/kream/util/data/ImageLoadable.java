/*
 * Describes a loadable image: its URL, local file, hash and bitmap config, plus a thumbnail URL
 * and file.
 */
package net.quarino.kream.util.data;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageLoadable {
	
	public String getImageUrl();
	public File getImagePath();
	public String getImageHash();
	public Bitmap.Config getBitmapConfig();
	
	public String getThumbnailUrl();
	public File getThumbnailPath();
}
