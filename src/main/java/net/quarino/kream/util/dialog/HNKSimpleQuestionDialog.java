/*
 * Dialog that asks one question through a single-line text field and reports the typed text to a
 * listener. The OK button passes the current text as a String, and the cancel button does nothing
 * itself.
 */
package net.quarino.kream.util.dialog;

import android.app.Dialog;
import android.content.Context;

import net.quarino.kream.util.R;
import net.quarino.kream.util.transform.HNKEditText;

/**
 * SimpleQuestionDialog shows a single question with an editable EditText UI.
 * 
 */
public class HNKSimpleQuestionDialog extends HNKDialog {
	public interface OnAnswerFinishedListener {
		public void onAnswerFinish(final String answer);
	}
	
	private OnAnswerFinishedListener mOnAnswerFinishedListener;
	private Context mContext;
	
	/**
	 * The two constructors differ only in taking the title as a string or as a resource id.
	 */
	public HNKSimpleQuestionDialog(Context context, String title) {
		super(context);
		setTitle(title);
		mContext = context;

		initView();
	}

	public HNKSimpleQuestionDialog(Context context, int titleStr) {
		super(context);
		setTitle(titleStr);
		mContext = context;

		initView();
	}
	
	/**
	 * The listener is read when OK is clicked, so setting it after construction still works; if it
	 * is null, OK reports nothing.
	 */
	public void setOnAnswerFinishedListener(OnAnswerFinishedListener l) {
		mOnAnswerFinishedListener = l;
	}

	private void initView() {

		final HNKEditText et = new HNKEditText(mContext);
		setView(et);
		et.setSingleLine();
		et.setSingleLine(true);
		setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
				// The text is read at click time, so an empty field yields an empty string, not
				// null.
				if (mOnAnswerFinishedListener != null)
					mOnAnswerFinishedListener.onAnswerFinish(et.getText().toString());
			}
		});
		setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
			}
		});
	}
	
}
