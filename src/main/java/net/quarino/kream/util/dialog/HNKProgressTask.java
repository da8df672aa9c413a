/*
 * Shows a blocking progress dialog while a BaseAsyncTask runs and closes it when the task finishes
 * or is cancelled. The constructor creates the dialog at once, so the setters can configure it
 * before execution starts. onPreExecute picks a bar or spinner layout from mStyle and shows the
 * dialog. A background setProgress stores the percentage and publishes it, and onProgressUpdate
 * draws it on the UI thread. The result is passed to onPostExecutedInUIThread only after the
 * dialog is cancelled.
 */
package net.quarino.kream.util.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.quarino.kream.util.R;
import net.quarino.kream.util.task.BaseAsyncTask;

/**
 * HNKProgressTask shows indicating dialog during background process. UI will be blocked
 * with progress dialog until onPostExecute() is called.
 * 
 */
public abstract class HNKProgressTask<T> extends BaseAsyncTask<T> {

	HNKDialog mDialog;
	Context mContext;
	/**
	 * Written on the background thread by setProgress and read on the UI thread in
	 * onProgressUpdate; only values 0 to 100 match the bar's maximum.
	 */
	int mProgress;
	/**
	 * Starts at 0, which equals ProgressDialog.STYLE_SPINNER, so the spinner layout is used unless
	 * setProgressStyle is called first.
	 */
	int mStyle;

	String mTitle;
	/**
	 * Inflated in onPreExecute; onProgressUpdate looks up its child views, so it must exist before
	 * any progress is published.
	 */
	LinearLayout mProgressViewContainer;

	public interface ProgressCallback {
		public int run(HNKProgressTask t);

	}

	public HNKProgressTask(Context context, String title) {
		mContext = context;
		mTitle = title;
		mDialog = new HNKDialog(mContext);
	}

	public void setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
	}

	/**
	 * Both style setters only take effect if called before execution, because the layout is chosen
	 * once in onPreExecute.
	 */
	public void setProgressStyle() {
		mStyle = ProgressDialog.STYLE_HORIZONTAL;
	}

	public void setSpinnerStyle() {
		mStyle = ProgressDialog.STYLE_SPINNER;
	}

	/**
	 * UI-thread method to call upon the end of task-processing.
	 * 
	 * @param result
	 */
	@UiThread
	public abstract void onPostExecutedInUIThread(T result);

	/** Call at background thread, if you need to change progress percentage. */
	public void setProgress(int progress) {
		mProgress = progress;
		// Switch to UI thread to update and draw the view
		this.publishProgress();
	}

	@Override
	protected void onCancelled() {
		mDialog.cancel();
		super.onCancelled();
	}

	@Override
	public final void onPostExecuteIfNotCancelled(T result) {
		// Final, so subclasses get the result through onPostExecutedInUIThread; the dialog is
		// already cancelled when that hook runs.
		mDialog.cancel();
		onPostExecutedInUIThread(result);
	}

	@Override
	protected void onPreExecute() {
		// Both branches inflate with a null parent, and the result is then handed to the dialog as
		// its content view.
		if (mStyle == ProgressDialog.STYLE_HORIZONTAL) {
			LayoutInflater factory = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mProgressViewContainer = (LinearLayout) factory.inflate(
					R.layout.layout_hnk_progress_bar, null);
		} else {
			LayoutInflater factory = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mProgressViewContainer = (LinearLayout) factory.inflate(
					R.layout.layout_hnk_progress_bar_spin, null);
		}
		mDialog.setTitle(mTitle);
		mDialog.setView(mProgressViewContainer);
		mDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// Only the horizontal style shows numbers; a spinner ignores published progress.
		if (mStyle == ProgressDialog.STYLE_HORIZONTAL) {
			ProgressBar pb = (ProgressBar) mProgressViewContainer
					.findViewById(R.id.pb_progress);
			pb.setMax(100);
			pb.setProgress(mProgress);

			// Reaching exactly 100 closes the dialog before the task itself finishes.
			if (mProgress == 100) {
				mDialog.cancel();
			}

			TextView percent = (TextView) mProgressViewContainer
					.findViewById(R.id.txt_percent);

			TextView view = (TextView) mProgressViewContainer
					.findViewById(R.id.txt_info);

			// For example, a progress of 42 shows as "42%".
			percent.setText(mProgress + "%");

		}
		super.onProgressUpdate(values);
	}
}
