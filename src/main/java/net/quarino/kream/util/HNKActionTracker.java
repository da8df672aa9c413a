/*
 * Keeps a process-wide, bounded log of code locations (class, method and line) that callers
 * record, and turns it into numbered text for output. All three push methods append to one shared
 * static Vector, and each drops the oldest entry first once the list is over its cap.
 * getTrackingItemsString reads that same list in insertion order.
 */
package net.quarino.kream.util;

import java.util.Vector;

public class HNKActionTracker {

	/**
	 * The cap check uses ">", so the list grows to 31 entries before each later push removes index
	 * 0.
	 */
	private static final int NUM_MAX_TRACKS = 30;
	static private Vector<TrackingItem> mTrackingItems = new Vector<HNKActionTracker.TrackingItem>();
	
	public static void pushTrackingItem(TrackingItem item) {
		if(item != null) {
			if(mTrackingItems.size() > NUM_MAX_TRACKS) {
				mTrackingItems.remove(0);
			}
			mTrackingItems.add(item);
		}
	}
	
	public static void pushTrackingItem(Thread t) {
		if(t != null) {
			// The frame at index 3 of the given thread's current stack trace is taken as the
			// location to record.
			String fullClassName = t.getStackTrace()[3].getClassName();
			String simpleClassName = fullClassName.substring(fullClassName.lastIndexOf(".")+1);
			String functionName = t.getStackTrace()[3].getMethodName();
			int line = t.getStackTrace()[3].getLineNumber();
			TrackingItem ti = new TrackingItem(fullClassName, functionName, line);
			if(mTrackingItems.size() > NUM_MAX_TRACKS) {
				mTrackingItems.remove(0);
			}
			mTrackingItems.add(ti);
		}
	}
	
	/**
	 * Unlike the other overloads there is no null check, so null names are stored and print as
	 * "null".
	 */
	public static void pushTrackingItem(String className, String functionName, int line) {
		if(mTrackingItems.size() > NUM_MAX_TRACKS) {
			mTrackingItems.remove(0);
		}
		mTrackingItems.add(new TrackingItem(className, functionName, line));
	}
	
	public static String getTrackingItemsString() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<mTrackingItems.size(); i++) {
			// Each line has the form "index Class::method( line : n )", e.g. "0 a.B::run( line :
			// 12 )".
			sb.append(i + " " + mTrackingItems.get(i).getItemString() + "\n");
		}
		return sb.toString();
	}
	
	static class TrackingItem {
		private String mClassName;
		private String mFunctionName;
		private int mLine;
		
		public TrackingItem(String className, String functionName, int line) {
			mClassName = className;
			mFunctionName = functionName;
			mLine = line;
		}

		public String getItemString() {
			return mClassName + "::" + mFunctionName + "( line : " + mLine + " )";
		}
	}
}
