package net.quarino.kream.util;

/**
 * Runs a Runnable off the UI thread. Nothing is posted back; the Runnable uses runOnUiThread
 * itself when it has to touch views.
 */
public class HNKAsyncLoader {

	private Runnable mRunnable;

	public HNKAsyncLoader(Runnable runnable) {
		mRunnable = runnable;
	}

	public void execute() {
		new Thread(mRunnable).start();
	}
}
