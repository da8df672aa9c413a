/*
 * Runs a caller's background work while a non-cancelable HNKDialog shows progress read from the
 * device log. doInBackground clears the log and starts a reader thread on logcat filtered to the
 * 'hello' tag. It waits on a latch until the reader has started, then runs the work. Lines under
 * that tag in the form '[PROGRESS]##done##max' update mProgress and call publishProgress. After
 * the work, a '[FINISHED]' line stops the reader, and the thread is joined.
 */
package net.quarino.kream.util.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import net.quarino.kream.util.R;

public class HNKProgressByLogDialog extends AsyncTask<Void, Void, Void> {

	HNKDialog mDialog;
	Context mContext;
	LinearLayout mProgressViewContainer;
	int mStyle;
	int mProgress;
	String mTitle;
	ProgressCallback mWorkInBackground;
	ProgressCallback mPostExecute;
	ProgressCallback mPreExecute;
	/**
	 * Set by the reader thread when the finish marker arrives; onProgressUpdate then closes the
	 * dialog.
	 */
	boolean mFinished = false;

	public HNKProgressByLogDialog(Context context, String message, ProgressCallback preExecute,
			ProgressCallback background, ProgressCallback postExecute) {
		super();
		mContext = context;
		mTitle = message;
		mWorkInBackground = background;
		mPostExecute = postExecute;
		mPreExecute = preExecute;
		mDialog = new HNKDialog(mContext);
	}

	public void setProgressStyle() {
		mStyle = ProgressDialog.STYLE_HORIZONTAL;
	}

	public void setSpinnerStyle() {
		mStyle = ProgressDialog.STYLE_SPINNER;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mWorkInBackground != null) {
			// Counted down once the tagged logcat process has started, or in finally on any
			// failure. So the work never starts before the reader can catch its lines, and await
			// cannot block forever.
			final CountDownLatch ready = new CountDownLatch(1);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						Process cp = Runtime.getRuntime().exec("logcat -c");
						cp.waitFor();
						
						// 'hello *:S' keeps only the 'hello' tag and silences all others; the
						// finish marker below is logged under the same tag.
						Process process = Runtime.getRuntime().exec("logcat hello *:S");
						ready.countDown();

						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(process.getInputStream()));
						String line = bufferedReader.readLine();
						// A stream that ends at once sets progress to -1 and cancels the dialog
						// from this thread.
						if (line == null) {
							mProgress = -1;
							process.destroy();
							mDialog.cancel();
						}

						// Grab the results
						while (line != null) {
							if (line.contains("[PROGRESS]")) {
								// 'I/hello: [PROGRESS]##3##4' splits into a prefix, '3' and '4',
								// giving 100*3/4 = 75. A max of 0 makes float division give
								// Infinity or NaN, which casts to Integer.MAX_VALUE or 0.
								String[] strs = line.split("##");
								float prog = Float.parseFloat(strs[1]);
								float max = Float.parseFloat(strs[2]);
								mProgress = (int) (100 * prog / max);
								publishProgress();
							} else if (line.contains("[FINISHED]")) {
								mFinished = true;
								publishProgress();
								break;
							}
							line = bufferedReader.readLine();
						}

						cp.destroy();
						process.destroy();
					} catch (IOException e) {
					} catch (InterruptedException e) {
					} finally {
						ready.countDown();
					}
				}

			});

			t.start();
			try {
				ready.await();
			} catch (InterruptedException e) {
			}

			mWorkInBackground.run();

			// Logged after the work, so every progress line reaches the reader before the marker
			// that ends its loop.
			Log.i("hello", "[FINISHED]");
			try {
				t.join();
			} catch (InterruptedException e) {
			}

			// One last update after the reader has stopped, so the final mProgress and mFinished
			// reach the UI.
			publishProgress();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		mDialog.cancel();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		mDialog.cancel();

		if (mPostExecute != null) {
			mPostExecute.run();
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {

		// Only STYLE_HORIZONTAL inflates the bar layout. Any other value, including the default 0,
		// which equals STYLE_SPINNER, gets a centered spinner.
		if (mStyle == ProgressDialog.STYLE_HORIZONTAL) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgressViewContainer = (LinearLayout) inflater.inflate(R.layout.layout_hnk_progress_bar, null);
		} else {
			mProgressViewContainer = new LinearLayout(mContext);
			ProgressBar pb = new ProgressBar(mContext);
			mProgressViewContainer.addView(pb, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mProgressViewContainer.setGravity(Gravity.CENTER);
		}

		mDialog.setTitle(mTitle);
		mDialog.setView(mProgressViewContainer);
		// Not cancelable by the user. It closes through onPostExecute, onCancelled, the finish
		// marker or reaching 100.
		mDialog.setCancelable(false);
		mDialog.show();

		if (mPreExecute != null) {
			mPreExecute.run();
		}

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (mStyle == ProgressDialog.STYLE_HORIZONTAL) {
			ProgressBar pb = (ProgressBar) mProgressViewContainer.findViewById(R.id.pb_progress);
			pb.setMax(100);
			pb.setProgress(mProgress);
			// Exactly 100 closes the dialog early, before the work returns; 4 of 4 gives 100.
			if (mProgress == 100) {
				mDialog.cancel();
			}

			TextView percent = (TextView) mProgressViewContainer.findViewById(R.id.txt_percent);
			TextView view = (TextView) mProgressViewContainer.findViewById(R.id.txt_info);
			percent.setText(mProgress + "%");
		}
		if(mFinished) {
			mDialog.cancel();
		}
		super.onProgressUpdate(values);
	}

	public interface ProgressCallback {
		public int run();
	}
}
