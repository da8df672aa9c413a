/*
 * Static wrappers around the platform Bitmap and BitmapFactory factory methods, plus helpers that
 * read a photo's rotation, decode an image under a memory budget and write a bitmap to a file.
 * Each wrapper that gets a non-null bitmap records it in two static maps keyed by its hashCode:
 * one holds the bitmap itself and one holds a description of the calling code. recycle removes
 * both entries and recycles the bitmap, so bitmaps should be released through this class for the
 * maps to stay in step. The maps are plain HashMaps shared by every caller, with no
 * synchronization in this class.
 */
package net.quarino.kream.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

/**
 * new 예약어를 사용하지 않고 비트맵 객체를 생성하도록 하는 함수 집합.
 * 혹시나 메모리 측정 등으로 인해 수정이 필요할 경우 여기서 상속하여 구현하세요. 
 * 
 */
public class HNKBitmapManager {
	static final String TAG = "HNKBitmapManager";
	static final boolean SHOWLOG = false;
	
	/**
	 * Strong references to every bitmap recorded by the factory methods, keyed by hashCode; an
	 * entry stays until recycle is called with that bitmap, so bitmaps released any other way
	 * remain reachable from here. Two bitmaps with equal hashCode share one slot, the later put
	 * replacing the earlier.
	 */
	private static HashMap<Integer, Bitmap> mBitmapHash = new HashMap<Integer, Bitmap>();
	/**
	 * Caller description from getStackInfo for each bitmap in mBitmapHash, under the same hashCode
	 * key.
	 */
	private static HashMap<Integer, String> mBitmapPathHash = new HashMap<Integer, String>();

	/**
	 * Reads fixed frames 3 and 4 of the current stack: the method name from frame 3 and the file,
	 * method and line from frame 4. The indices assume a fixed call depth, so calling this through
	 * an extra helper method shifts which frames are read.
	 */
	private static String getStackInfo() {
		StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
		StackTraceElement elemCaller = Thread.currentThread().getStackTrace()[4];
		String stackInfo = elem.getMethodName() + "(" + elemCaller.getFileName() + ":" + elemCaller.getMethodName()
						+ ":" + elemCaller.getLineNumber() + ")";
		return stackInfo;
	}

	/**
	 * Copies src by drawing it onto a new bitmap of the same size and config, so the result is
	 * always a separate object from src.
	 */
	public static Bitmap createBitmap(Bitmap src) {
		Bitmap bm = null;
		if(src != null) {
			bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
			Canvas c = new Canvas(bm);
			c.drawBitmap(src, 0, 0, null);
			if(bm != null) {
				mBitmapHash.put(bm.hashCode(), bm);
				mBitmapPathHash.put(bm.hashCode(), getStackInfo());
			}
		}
		return bm;
	}

	/**
	 * Same copy as above, but the new bitmap uses cfg, so drawing converts the pixels into that
	 * config.
	 */
	public static Bitmap createBitmap(Bitmap src, Bitmap.Config cfg) {
		Bitmap bm = null;
		if(src != null) {
			bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), cfg);
			Canvas c = new Canvas(bm);
			c.drawBitmap(src, 0, 0, null);
			if(bm != null) {
				mBitmapHash.put(bm.hashCode(), bm);
				mBitmapPathHash.put(bm.hashCode(), getStackInfo());
			}
		}
		return bm;
	}
	
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bm = Bitmap.createBitmap(width, height, config);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap createBitmap(int[] colors, int width, int height, Bitmap.Config config) {
		Bitmap bm = Bitmap.createBitmap(colors, width, height, config);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
		Bitmap bm = null;
		// A zero width or height returns null here rather than reaching Bitmap.createBitmap, which
		// rejects sizes that are not positive.
		if(source == null || width == 0 || height == 0) {
			bm = null;
		} else {
			// When the region is the whole source, the platform call may hand back the source
			// object itself; copying by drawing guarantees a new bitmap, so recycling the result
			// never recycles the source.
			if(x == 0 && y == 0 && source.getWidth() == width && source.getHeight() == height) {
				bm = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
				Canvas c = new Canvas(bm);
				c.drawBitmap(source, 0, 0, null);
			} else {
				bm = Bitmap.createBitmap(source, x, y, width, height);
			}
		
			if(bm != null) {
				mBitmapHash.put(bm.hashCode(), bm);
				mBitmapPathHash.put(bm.hashCode(), getStackInfo());
			}
		}
		return bm;
		
	}
	
	public static Bitmap createBitmap(int[] colors, int offset, int stride, int width, int height, Bitmap.Config config) {
		Bitmap bm = Bitmap.createBitmap(colors, offset, stride, width, height, config);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		Bitmap bm = null;
		if(source == null || width == 0 || height == 0) {
			bm = null;
		} else {
			// Also requires no matrix or an identity matrix, because only then is the result a
			// plain full-size copy.
			if(x == 0 && y == 0 && source.getWidth() == width && source.getHeight() == height && (m == null || m.isIdentity())) {
				bm = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
				Canvas c = new Canvas(bm);
				c.drawBitmap(source, 0, 0, null);
			} else {
				bm = Bitmap.createBitmap(source, x, y, width, height, m, filter);
			}
		
			if(bm != null) {
				mBitmapHash.put(bm.hashCode(), bm);
				mBitmapPathHash.put(bm.hashCode(), getStackInfo());
			}
		}
		return bm;
		
	}
	
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
		Bitmap bm = null;
		if(src == null || dstWidth == 0 || dstHeight == 0) {
			bm = null;
		} else {
			// An unchanged size would let the platform scaler return src itself, so an explicit
			// copy is made instead.
			if(src.getWidth() == dstWidth && src.getHeight() == dstHeight) {
				bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
				Canvas c = new Canvas(bm);
				c.drawBitmap(src, 0, 0, null);
			} else {
				bm = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
			}
			if(bm != null) {
				mBitmapHash.put(bm.hashCode(), bm);
				mBitmapPathHash.put(bm.hashCode(), getStackInfo());
			}
		}
		return bm;
	}
	
	/**
	 * Each decode wrapper returns whatever BitmapFactory returns; a failed decode gives null and
	 * nothing is recorded.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
		Bitmap bm = BitmapFactory.decodeByteArray(data, offset, length, opts);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		Bitmap bm = BitmapFactory.decodeByteArray(data, offset, length);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}	

	public static Bitmap decodeFile(String pathName) {
		Bitmap bm = BitmapFactory.decodeFile(pathName);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
		Bitmap bm = BitmapFactory.decodeFile(pathName, opts);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeFileDescriptor(FileDescriptor fd) {
		Bitmap bm = BitmapFactory.decodeFileDescriptor(fd);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
		Bitmap bm = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
		Bitmap bm = BitmapFactory.decodeResource(res, id, opts);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeResource(Resources res, int id) {
		Bitmap bm = BitmapFactory.decodeResource(res, id);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeResourceStream(Resources res, TypedValue value, InputStream is, Rect pad, BitmapFactory.Options opts) {
		Bitmap bm = BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeStream(InputStream is) {
		Bitmap bm = BitmapFactory.decodeStream(is);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		Bitmap bm = BitmapFactory.decodeStream(is, outPadding, opts);
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}

	/**
	 * Accepts null and bitmaps never recorded here; in both cases the map lookups simply find
	 * nothing.
	 */
	public static void recycle(Bitmap bm) {
		getStackInfo();
		
		if(bm != null) {
			if(mBitmapHash.containsKey(bm.hashCode())) {
				mBitmapHash.remove(bm.hashCode());
			}
			if(mBitmapPathHash.containsKey(bm.hashCode())) {
				mBitmapPathHash.remove(bm.hashCode());
			}
			// Recycled after the map entries are gone, so the maps never point at a recycled
			// bitmap from this path; bm must not be drawn or read afterwards.
			bm.recycle();
		}
	}
	
	/**
	 * 이미지에서 orientation 정보를 얻어옵니다.
	 * @param context
	 * @param photoUri
	 * @return 회전 각도(0, 90, 180, 270)를 정수로 반환합니다. 알 수 없으면 -1을 반환합니다.
	 */
	public static int getBitmapOrientation(Context context, Uri photoUri) {
		// Returns -1 for a null context or URI, the same value used when the fallback file does
		// not exist.
		if(context == null || photoUri == null) 
			return -1;
		
	    // Asks the content resolver for the MediaStore orientation column only, so a matching row
	    // yields the angle directly.
	    Cursor cursor = context.getContentResolver().query(photoUri, 
	                  new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, 
	                  null, null, null);
			
		// path로 찾은 캐쉬가 없으면 파일이 내부에 있는가 확인
		if (cursor == null || cursor.getCount() < 1) {
			if (cursor != null) cursor.close();
			// With no MediaStore row, the URI's path is treated as a local file path and its EXIF
			// data is read instead.
			File f = new File(photoUri.getPath());
			if(!f.exists()) {
				return -1;
			}
			
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(f.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (exif != null) {
				int orientation = 0;
				// A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0.
				int exifori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				// Only the four plain rotations are mapped; any other EXIF value, such as a flip,
				// leaves orientation at 0.
				if(exifori == ExifInterface.ORIENTATION_NORMAL) {
					orientation = 0;
				} else if(exifori == ExifInterface.ORIENTATION_ROTATE_90) {
					orientation = 90;
				} else if(exifori == ExifInterface.ORIENTATION_ROTATE_180) {
					orientation = 180;
				} else if(exifori == ExifInterface.ORIENTATION_ROTATE_270) {
					orientation = 270;
				}
				
				return orientation;
			}
			
			// Reached when the EXIF reader threw, so an unreadable file counts as unrotated.
			return 0;
		} else {
		    cursor.moveToFirst();
		    // Column 0 is the single orientation column requested in the query.
		    int orientation = cursor.getInt(0);
		    cursor.close();
		    return orientation;
		}
	}
	
	/**
	 * 사진에서 orientation과 비트맵 사이즈가 반영된 비트맵을 만듭니다.
	 * @param photoUri Uri 이미지 Uri
	 * @param maxMemory long 최대 메모리 사용량 (바이트)
	 * @return Bitmap 비트맵. 메모리에 최대한 걸맞춰 생성됩니다.
	 * @throws IOException
	 */
	public static Bitmap createBitmapFromUri(Context context, Uri photoUri, long maxMemory) throws IOException {
		if(context == null || photoUri == null) 
			return null;
		
		//decode image size
		InputStream is = context.getContentResolver().openInputStream(photoUri);
		// With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
		// allocated; the stream is consumed by this pass, which is why it is opened a second time
		// for the real decode.
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		dbo.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, dbo);
		is.close();
		
		//meta rotate
		int orientation = getBitmapOrientation(context, photoUri);
		int rotatedWidth, rotatedHeight;
		// For 90 or 270 degrees the final bitmap is rotated a quarter turn, so width and height
		// are swapped before the memory estimate. A -1 from getBitmapOrientation falls to the else
		// branch and is treated as no rotation.
		if (orientation == 90 || orientation == 270) {
			rotatedWidth = dbo.outHeight;
			rotatedHeight = dbo.outWidth;
		} else {
			rotatedWidth = dbo.outWidth;
			rotatedHeight = dbo.outHeight;
		}
		
		//decode image
		Bitmap bm;
		is = context.getContentResolver().openInputStream(photoUri);
		// Memory is estimated at 4 bytes per pixel. Example: 4000 x 3000 gives 48,000,000 bytes;
		// with maxMemory 12,000,000 the ratio is 4, and its square root 2.0 is passed to
		// HNKUtils.powerOfTwo. Since inSampleSize shrinks each side by that factor, the pixel
		// count falls by its square.
		if (rotatedWidth * rotatedHeight * 4 > maxMemory) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = HNKUtils.powerOfTwo(Math.sqrt(rotatedWidth * rotatedHeight * 4.0 / maxMemory));
			if(HNKTransformerWrapper.isHigherAPI()) options.inMutable = true;
			bm = BitmapFactory.decodeStream(is, null, options);
			Log.e("tester", "w: " + rotatedWidth + " h: " + rotatedHeight + " sample: " + options.inSampleSize);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(HNKTransformerWrapper.isHigherAPI()) options.inMutable = true;
			bm = BitmapFactory.decodeStream(is, null, options);
		}
		is.close();
	
		// Rotation only runs for positive angles, and it uses the platform Bitmap.createBitmap
		// rather than this class's wrapper, so the intermediate bitmap is never recorded.
		if(orientation > 0 && bm != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			Bitmap srcBitmap = bm;
			bm = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			// The platform call may return the same object when nothing changes; the source is
			// recycled only if a new bitmap replaced it.
			if(srcBitmap != bm) {
				srcBitmap.recycle();
			}
		}
		
		// Only the final, rotated bitmap is recorded in the maps.
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	/**
	 * 해당 경로로부터 비트맵을 생성합니다. 비트맵의 orientation 정보가 발견되면 회전시킵니다.
	 * @param filepath
	 * @param maxMemory
	 * @return 비트맵 객체
	 */
	public static Bitmap decodeFile (String filepath, long maxMemory) {
		// A null path or a missing file returns null before any decode is tried.
		if(filepath == null || !(new File(filepath)).exists()) {
			return null;
		}
		
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		dbo.inJustDecodeBounds = true;
		// Bounds-only pass, as in createBitmapFromUri, filling dbo.outWidth and dbo.outHeight
		// without allocating pixels.
		BitmapFactory.decodeFile(filepath, dbo);
		
		
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int orientation = 0;
		if (exif != null) {
			
			// Orientation comes only from the file's EXIF tag here; an unreadable file or a
			// missing tag leaves it at 0.
			int exifori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			if(exifori == ExifInterface.ORIENTATION_NORMAL) {
				orientation = 0;
			} else if(exifori == ExifInterface.ORIENTATION_ROTATE_90) {
				orientation = 90;
			} else if(exifori == ExifInterface.ORIENTATION_ROTATE_180) {
				orientation = 180;
			} else if(exifori == ExifInterface.ORIENTATION_ROTATE_270) {
				orientation = 270;
			}
		}
			
		int rotatedWidth, rotatedHeight;
		if (orientation == 90 || orientation == 270) {
			rotatedWidth = dbo.outHeight;
			rotatedHeight = dbo.outWidth;
		} else {
			rotatedWidth = dbo.outWidth;
			rotatedHeight = dbo.outHeight;
		}
		
		Bitmap bm = null;
		// Same budget rule and sample-size formula as createBitmapFromUri, applied to the rotated
		// dimensions.
		if(rotatedWidth * rotatedHeight * 4 > maxMemory) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if(HNKTransformerWrapper.isHigherAPI()) opts.inMutable = true;
			opts.inSampleSize = HNKUtils.powerOfTwo(Math.sqrt(rotatedWidth * rotatedHeight * 4.0 / maxMemory));
			if(HNKTransformerWrapper.isHigherAPI()) opts.inMutable = true;
			bm = BitmapFactory.decodeFile(filepath, opts);
		} else {
			// Pixels are requested as mutable only when HNKTransformerWrapper.isHigherAPI()
			// returns true; otherwise the plain decode is used.
			if(HNKTransformerWrapper.isHigherAPI()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				if(HNKTransformerWrapper.isHigherAPI()) opts.inMutable = true;
				opts.inMutable = true;
				bm = BitmapFactory.decodeFile(filepath, opts);
			} else {
				bm = BitmapFactory.decodeFile(filepath);
			}
		}
		
		// Same rotate-then-recycle step as createBitmapFromUri: the unrotated bitmap is recycled
		// only when a new object replaced it.
		if(orientation > 0 && bm != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			Bitmap srcBitmap = bm;
			bm = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			if(srcBitmap != bm) {
				srcBitmap.recycle();
			}
		}
		if(bm != null) {
			mBitmapHash.put(bm.hashCode(), bm);
			mBitmapPathHash.put(bm.hashCode(), getStackInfo());
		}
		return bm;
	}
	
	public static void printBitmapPath() {
	}
	
	public static boolean compress(Bitmap bitmap, Bitmap.CompressFormat cf, int quality, File destinationFile) {
		// A null or already recycled bitmap returns false without creating or touching the file.
		if(bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		boolean bResult = false;
		try {
			// FileOutputStream creates or truncates destinationFile, so an existing file is
			// replaced even if compression later fails.
			FileOutputStream fos = new FileOutputStream(destinationFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			boolean compressed = bitmap.compress(cf, quality, bos);
			bos.close();
			// True means Bitmap.compress succeeded and no exception was thrown while writing and
			// closing.
			bResult = compressed;
		} catch (Exception e) {
			// Any failure while opening, compressing or closing is printed and the method returns
			// false.
			e.printStackTrace();
		}
		
		return bResult;
	}
}
