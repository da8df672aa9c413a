/*
 * Runs a caller's background work in an AsyncTask while an HNKDialog shows a bar or a spinner. The
 * background callback receives the task, so it can call setProgress to push a percentage. Its
 * return value becomes the final progress. onPreExecute inflates one of two layouts and shows the
 * dialog before the pre callback runs. onPostExecute closes the dialog and then runs the finishing
 * callback.
 */
package net.quarino.kream.util.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.quarino.kream.util.R;

public class HNKProgressDialogTask extends AsyncTask<Void, Void, Void> {

	HNKDialog mDialog;
	Context mContext;
	LinearLayout mProgressViewContainer;
	int mStyle;
	int mProgress;
	String mTitle;
	ProgressCallback mWorkInBackground;
	ProgressCallback mOnLoadingFinished;
	ProgressCallback mPreExecute;

	public HNKProgressDialogTask(Context context, String message, ProgressCallback preExecute,
			ProgressCallback workInBackground, ProgressCallback onLoadingFinished) {
		super();
		mContext = context;
		mTitle = message;
		mWorkInBackground = workInBackground;
		mOnLoadingFinished = onLoadingFinished;
		mPreExecute = preExecute;
		mDialog = new HNKDialog(mContext);
	}

	/**
	 * Acts on the dialog straight away, so it can be called before execute().
	 */
	public void setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
	}

	public void setProgressStyle() {
		mStyle = ProgressDialog.STYLE_HORIZONTAL;
	}

	public void setSpinnerStyle() {
		mStyle = ProgressDialog.STYLE_SPINNER;
	}

	/**
	 * For use by the background callback. publishProgress queues onProgressUpdate on the UI
	 * thread, which reads mProgress only when it runs, so rapid calls may show just the latest
	 * value.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		publishProgress();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mWorkInBackground != null) {
			// The returned value is published as the final percentage. In horizontal style,
			// returning 100 closes the dialog before onPostExecute does.
			mProgress = mWorkInBackground.run(this);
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

		if (mOnLoadingFinished != null) {
			mOnLoadingFinished.run(this);
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {

		// Both branches inflate a layout, but only the horizontal one is read later, through
		// pb_progress and txt_percent.
		if (mStyle == ProgressDialog.STYLE_HORIZONTAL) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgressViewContainer = (LinearLayout) inflater.inflate(R.layout.layout_hnk_progress_bar, null);

		} else {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgressViewContainer = (LinearLayout) inflater.inflate(R.layout.layout_hnk_progress_bar_spin, null);
		}

		mDialog.setTitle(mTitle);
		mDialog.setView(mProgressViewContainer);
		// Cancelability is whatever setCancelable set, or HNKDialog's default if it was never
		// called.
		mDialog.show();

		if (mPreExecute != null) {
			mPreExecute.run(this);
		}

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (mStyle == ProgressDialog.STYLE_HORIZONTAL) {
			ProgressBar pb = (ProgressBar) mProgressViewContainer.findViewById(R.id.pb_progress);
			pb.setMax(100);
			pb.setProgress(mProgress);
			// setProgress(100) hides the dialog at once, even while the work is still running.
			if (mProgress == 100) {
				mDialog.cancel();
			}

			TextView percent = (TextView) mProgressViewContainer.findViewById(R.id.txt_percent);
			TextView view = (TextView) mProgressViewContainer.findViewById(R.id.txt_info);
			percent.setText(mProgress + "%");
		}
		super.onProgressUpdate(values);
	}

	public interface ProgressCallback {
		public int run(HNKProgressDialogTask task);
	}
}
