/*
 * Stores preference values as individual files: each preference name gets its own directory, and
 * each key becomes one file whose name and contents are both encoded with HNKBase64. Instances are
 * created once per name and cached in a static map, so every caller asking for the same name
 * shares one object. Getters read the key's file through AtomicFile and parse it, fall back to the
 * SharedPreferences of the same name when no file exists, and return the default on any exception.
 * Setters only write files, so SharedPreferences is read here but never written.
 */
package net.quarino.kream.util;

import android.content.SharedPreferences;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/***
 * <pre>
 * 파일 기반으로 값을 저장하는 preferences class
 * 
 * 저장 방식은 다음과 같다(parent 디렉토리 생략)
 * 키이름을 인코딩 한다.
 * 키이름의 파일에 밸류를 인코딩해서 저장한다.
 * 파일이 없으면 SharedPreferences에서 읽어온다.
 * 
 * AtomicFile을 사용하여 원자성을 보장한다.
 * </pre>
 *
 */
public class HNKPreferences {
	
	private static final boolean USE_SHARED_PREFERENCES = false;
	private String mPrefPath;
	//if use share preference
	private SharedPreferences mPref;
	
	/**
	 * Cache of instances keyed by preference name, filled lazily by getPreferences.
	 */
	private static HashMap<String, HNKPreferences> mPrefMap = new HashMap<String, HNKPreferences>();
	private HNKPreferences(String prefName) {
		// Encoding the name keeps it a single path component, since neither the alphabet nor '='
		// contains '/'.
		this.mPrefPath = HNKAppManager.APP_PREFERENCES_PATH+"/"+getEncode(prefName);
		File f = new File(this.mPrefPath);
		// mkdirs also creates any missing parent directories, so the first use of a name sets up
		// the base path too.
		if(f.exists() == false) {
			f.mkdirs();
		}
		this.mPref = HNKAppManager.getSharedPreferences(prefName);
	}
	
	
	public static HNKPreferences getPreferences() {
		// Default store, named "pref".
		return getPreferences("pref");
	}
	
	public static HNKPreferences getPreferences(String prefName) {
		HNKPreferences pref = mPrefMap.get(prefName);
		if(pref == null) {
			pref = new HNKPreferences(prefName);
			mPrefMap.put(prefName, pref);
		} 
		return pref;
	}
	
	/***
	 * AtomicFile을 이용하여 읽어온다.
	 */
	private static String atomicRead(File f) throws Exception {
		final AtomicFile af = new AtomicFile(f);
		// readFully rolls back to the last complete data if an earlier write was interrupted,
		// using AtomicFile's backup file.
		byte [] b = af.readFully();
		/***
		 * 쓸때 인코드를 해서 썼기 때문에 여기서 디코드한다.
		 */
		return HNKBase64.decodeToString(new String(b));
	}
	
	/**
	 * AtomicFile을 사용하여 원자성을 보장하면서 인코딩된 값을 파일에 쓴다.
	 */
	private static void atomicWrite(File f, String value) throws Exception {
		if(value == null) {
			return;
		}
		// The encoded text contains only ASCII characters, so writing it as UTF-8 stores the same
		// bytes that atomicRead later turns back into a string.
		String encodedValue = getEncode(value);
		final AtomicFile af = new AtomicFile(f);
		FileOutputStream fos = af.startWrite();
		fos.write(encodedValue.getBytes("UTF-8"));
		// finishWrite syncs and closes the stream and completes the replacement; until it runs,
		// readers still see the previous contents.
		af.finishWrite(fos);
	}
	
	private static void atomicDelete(File f) {
		if(f == null || f.exists() == false) {
			return ;
		}
		final AtomicFile af = new AtomicFile(f);
		// AtomicFile.delete also removes its backup file, so no earlier value can be recovered
		// afterwards.
		af.delete();
	}
	
	private static String getDecode(String s) {
		return HNKBase64.decodeToString(s);
	}
	
	private static String getEncode(String s) {
		return HNKBase64.encode(s);
	}
	
	public boolean getBoolean(String valueName, boolean defaultValue) {
		try {
			boolean value = defaultValue;
			File f = new File(this.mPrefPath, getEncode(valueName));
			// A key with no file is looked up in SharedPreferences under its plain, unencoded
			// name.
			if(f.exists() == false) {
				value = mPref.getBoolean(valueName, defaultValue);
			} else {
				String result = HNKPreferences.atomicRead(f);
				HNKUtils.LOG(valueName+": "+result); 
				// parseBoolean does not throw: anything other than "true" in any letter case reads
				// as false, including a number written by putInt.
				value = Boolean.parseBoolean(result);
			}
			return value;
		} catch (Exception e) {
			HNKUtils.LOG(valueName+": "+defaultValue);
			return defaultValue;
		}
	}
	
	public int getInt(String valueName, int defaultValue) {
		try {
			int value = defaultValue;
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				value = mPref.getInt(valueName, defaultValue);
			} else {
				String result = HNKPreferences.atomicRead(f);
				HNKUtils.LOG(valueName+": "+result); 
				// A file holding text that is not an integer, such as "1.5" written by putFloat,
				// throws here, and the catch returns defaultValue.
				value = Integer.parseInt(result);
			}
			return value;
		} catch (Exception e) {
			HNKUtils.LOG(valueName+": "+defaultValue);
			return defaultValue;
		}
	}
	
	public long getLong(String valueName, long defaultValue) {
		try {
			long value = defaultValue;
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				value = mPref.getLong(valueName, defaultValue);
			} else {
				String result = HNKPreferences.atomicRead(f);
				HNKUtils.LOG(valueName+": "+result); 
				value = Long.parseLong(result);
			}
			return value;
		} catch (Exception e) {
			HNKUtils.LOG(valueName+": "+defaultValue);
			return defaultValue;
		}
	}
	
	public String getString(String valueName, String defaultValue) {
		try {
			String value = defaultValue;
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				// Unlike the other getters, this returns the decoded text as it is, so a file
				// written by any put method can be read here.
				value = mPref.getString(valueName, defaultValue);
			} else {
				value = HNKPreferences.atomicRead(f);
				HNKUtils.LOG(valueName+": "+value); 
			}
			return value;
		} catch (Exception e) {
			HNKUtils.LOG(valueName+": "+defaultValue);
			return defaultValue;
		}
	}
	
	public float getFloat(String valueName, float defaultValue) {
		try {
			float value = defaultValue;
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				value = mPref.getFloat(valueName, defaultValue);
			} else {
				String result = HNKPreferences.atomicRead(f);
				HNKUtils.LOG(valueName+": "+result); 
				value = Float.parseFloat(result);
			}
			return value;
		} catch (Exception e) {
			HNKUtils.LOG(valueName+": "+defaultValue);
			return defaultValue;
		}
	}
	
	public void putBoolean(String valueName, boolean value) {
		try {
			HNKUtils.LOG(valueName+"<= "+value); 
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				f.createNewFile();
			}
			// The value is stored as its "true"/"false" or decimal text, which the matching getter
			// parses back.
			HNKPreferences.atomicWrite(f, Boolean.toString(value));			
		} catch (Exception e) {
			HNKUtils.LOG("HNKPreference error: "+valueName+"<= "+value); 
		}
	}
	
	public void putInt(String valueName, int value) {
		try {
			HNKUtils.LOG(valueName+"<= "+value); 
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				f.createNewFile();
			}
			HNKPreferences.atomicWrite(f, Integer.toString(value));
		} catch (Exception e) {
			HNKUtils.LOG("HNKPreference error: "+valueName+"<= "+value); 
		}
	}
	
	public void putLong(String valueName, long value) {
		try {
			HNKUtils.LOG(valueName+"<= "+value); 
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				f.createNewFile();
			}
			HNKPreferences.atomicWrite(f, Long.toString(value));
		} catch (Exception e) {
			HNKUtils.LOG("HNKPreference error: "+valueName+"<= "+value); 
		}
	}
	
	public void putString(String valueName, String value) {
		try {
			HNKUtils.LOG(valueName+"<= "+value); 
			File f = new File(this.mPrefPath, getEncode(valueName));
			// A null value deletes the key's file, after which getString falls back to
			// SharedPreferences again.
			if(value == null) {
				atomicDelete(f);
			} 
			else {
				if(f.exists() == false) {
					f.createNewFile();
				}
				HNKPreferences.atomicWrite(f, value);
			}
		} catch (Exception e) {
			HNKUtils.LOG("HNKPreference error: "+valueName+"<= "+value); 
		}
	}
	
	public void putFloat(String valueName, float value) {
		try {
			HNKUtils.LOG(valueName+"<= "+value); 
			File f = new File(this.mPrefPath, getEncode(valueName));
			if(f.exists() == false) {
				f.createNewFile();
			}
			HNKPreferences.atomicWrite(f, Float.toString(value));
		} catch (Exception e) {
			HNKUtils.LOG("HNKPreference error: "+valueName+"<= "+value); 
		}
	}
	
	/**
	 * Checks only the file, so a key held only in SharedPreferences reports false here even though
	 * the getters still return its value.
	 */
	public boolean contains(String valueName) {
		File f = new File(this.mPrefPath, getEncode(valueName));
		return f.exists();
	}
	
	public void remove(String valueName) {
		File f = new File(this.mPrefPath, getEncode(valueName));
		// Only the file is deleted, so a value of the same name in SharedPreferences becomes
		// visible to the getters again.
		atomicDelete(f);
	}
	
	/***
	 * 디렉토리 내부 모든 파일 삭제
	 */
	public void clear() {
		File f = new File(this.mPrefPath);
		if(f.isDirectory()) {
			if(f.listFiles() == null) {
				return;
			}
			// Only the files inside are deleted; the directory itself stays, so later puts can
			// write into it.
			for(File child : f.listFiles()) {
				atomicDelete(child);
			}
		}
		return;
	}
		

}
