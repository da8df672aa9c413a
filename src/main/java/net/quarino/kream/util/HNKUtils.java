package net.quarino.kream.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers the whole app shares: hashes, the project file cipher, the search code, file
 * copy/zip/delete and device sizes.
 */
public class HNKUtils {

	public final static boolean DEBUG = false;

	public static void LOG(String log) {
		if(DEBUG) Log.i("HNKUtils", log);
	}

	/** Lower-case hex of the MD5 of the text's UTF-8 bytes, 32 characters. */
	public static String getMD5Hash(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex of the MD5 of the file's bytes. */
	public static String getFileChecksum(String path) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		InputStream is = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int n;
			while((n = is.read(buf)) > 0) md.update(buf, 0, n);
		} finally {
			is.close();
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	/**
	 * AES-256/CBC with PKCS5 padding; the key is the SHA-256 of the key text. The output is
	 * Base64 text of a random 16-byte IV followed by the cipher text, on one line.
	 */
	public static String AES_Encode(String key, String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		byte[] enc = c.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** Reverses AES_Encode. Line breaks and spaces around or inside the text are ignored. */
	public static String AES_Decode(String key, String text) throws Exception {
		byte[] in = Base64.decode(text.trim(), Base64.DEFAULT);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
		return new String(c.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	private static SecretKeySpec aesKey(String key) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
	}

	/**
	 * The short "search code" of a theme index: the index in base 32 over letters and digits that
	 * are hard to mistake (no 0, 1, I, O), then two check characters.
	 */
	public static class NumberEncoder {
		private final static String DIGITS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
		private final static int MAX_LENGTH = 7;

		// Ten bits that hang on every bit of the value (the top of a multiplicative hash).
		private static int check(long value) {
			return (int)(((value * 0x9E3779B1L) & 0xFFFFFFFFL) >>> 22);
		}

		public static String encode(int value) {
			StringBuilder sb = new StringBuilder();
			long v = value;
			do {
				sb.insert(0, DIGITS.charAt((int)(v % 32)));
				v /= 32;
			} while(v > 0);
			int c = check(value);
			sb.append(DIGITS.charAt(c / 32)).append(DIGITS.charAt(c % 32));
			return sb.toString();
		}

		/** The index of a code, or -1 for text that is not a code. Case is ignored. */
		public static int decode(String code) {
			if(code == null) return -1;
			String s = code.trim().toUpperCase();
			if(s.length() < 3 || s.length() > MAX_LENGTH + 2) return -1;
			long value = 0;
			for(int i = 0; i < s.length() - 2; i++) {
				int d = DIGITS.indexOf(s.charAt(i));
				if(d < 0) return -1;
				value = value * 32 + d;
			}
			int c1 = DIGITS.indexOf(s.charAt(s.length() - 2));
			int c2 = DIGITS.indexOf(s.charAt(s.length() - 1));
			if(value > Integer.MAX_VALUE || c1 < 0 || c2 < 0 || c1 * 32 + c2 != check(value)) return -1;
			return (int) value;
		}
	}

	/** Creates or overwrites the target; the stream is left open for the caller to close. */
	public static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			copyStream(in, out);
		} finally {
			out.close();
		}
	}

	public static void copy(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			copy(in, target);
		} finally {
			in.close();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while((n = in.read(buf)) > 0) out.write(buf, 0, n);
	}

	/** Copies a folder with all it holds, or a plain file. */
	public static void copyDirectory(File source, File target) throws IOException {
		if(source.isDirectory()) {
			target.mkdirs();
			String[] names = source.list();
			if(names != null) {
				for(String name : names) copyDirectory(new File(source, name), new File(target, name));
			}
		} else {
			copy(source, target);
		}
	}

	/** Deletes a file, or a folder with all it holds; a missing path is left alone. */
	public static void delete(File file) {
		if(file == null || !file.exists()) return;
		File[] children = file.listFiles();
		if(children != null) {
			for(File child : children) delete(child);
		}
		file.delete();
	}

	public static void unzip(String zipPath, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while((entry = zis.getNextEntry()) != null) {
				File f = new File(destDir, entry.getName());
				if(entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					copy(zis, f);
				}
			}
		} finally {
			zis.close();
		}
	}

	/** Zips everything in the folder, with entry names relative to it. */
	public static void zipDirectory(File dir, File zip) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			zipFiles(dir, "", zos);
		} finally {
			zos.close();
		}
	}

	private static void zipFiles(File dir, String prefix, ZipOutputStream zos) throws IOException {
		File[] files = dir.listFiles();
		if(files == null) return;
		for(File f : files) {
			if(f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zos.closeEntry();
				zipFiles(f, prefix + f.getName() + "/", zos);
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					copyStream(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
	}

	public static void closeCloseable(Closeable c) {
		if(c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			LOG("close failed: " + e);
		}
	}

	/** The smallest power of two not below the value; 1 for values up to 1. */
	public static int powerOfTwo(double value) {
		int p = 1;
		while(p < value && p < (1 << 30)) p <<= 1;
		return p;
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** The vendor's see-through status bar flag for setSystemUiVisibility, or 0 if there is none. */
	public static int getTransparentStatusBarFlag(Context context) {
		try {
			return View.class.getField("SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND").getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isAvailableIntent(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	public static boolean isPackageExists(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Uri getImageUriFromFile(Context context, File file) {
		return Uri.fromFile(file);
	}

	/** Bytes this app can still allocate on its heap. */
	public static long getAvailableAppMemorySize() {
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
	}

	public static long getTotalInternalMemorySize() {
		StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
		return fs.getBlockCountLong() * fs.getBlockSizeLong();
	}

	public static long getAvailableInternalMemorySize() {
		StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
		return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
	}

	public static long getTotalExternalMemorySize() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return fs.getBlockCountLong() * fs.getBlockSizeLong();
	}

	public static long getAvailableExternalMemorySize() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
	}
}
