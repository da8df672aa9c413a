/*
 * Runs one Runnable on a new background thread and then, on that same thread, an optional
 * callback; nothing starts when the first Runnable is null.
 */
package net.quarino.kream.util;

public class HNKThreadAndCallback {

	Runnable mOnThreadRunnable = null;
	Runnable mAfterRunCallback = null;
	public HNKThreadAndCallback(Runnable runOnThread, Runnable callback) {
		this.mOnThreadRunnable = runOnThread;
		this.mAfterRunCallback = callback;
	}
	
	public void start() {
		if(mOnThreadRunnable != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					mOnThreadRunnable.run();
					// The callback runs on the worker thread, not the caller's thread, and is
					// skipped if the first Runnable throws.
					if(mAfterRunCallback != null) {
						mAfterRunCallback.run();
					}
				}
			});
			t.start();
		}
	}
}
