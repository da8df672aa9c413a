package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;

import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKNumberUnlockWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;

/**
 * 숫자 잠금 화면 위젯
 *
 * A keypad of ten keys in a 3x4 grid (1-9, then 0 in the middle of the last row). Four digits make
 * a password. On the lock screen the fourth digit checks the entry against the stored number
 * password; without a container (the password screen) the entry is only kept for the listener.
 */
public class LKNumberUnlockWidget extends LKUnlockWidget {
	public static final int PASSWORD_LENGTH = 4;

	public interface OnNumberEnteredListener {
		void onNumberEntered(LKNumberUnlockWidget widget, int count);
	}

	LKNodeView mKeypadView;
	LKImageNode[] mKeyNodes = new LKImageNode[10];
	LKTextNode[] mDigitNodes = new LKTextNode[10];
	Vector<Integer> mSelectedNumbers = new Vector<Integer>();
	OnNumberEnteredListener mNumberEnteredListener = null;

	public LKNumberUnlockWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetType = getContext().getString(R.string.lk_widget_type_number_unlock_widget);
		mWidgetIconView.setImageResource(R.drawable.passwd_f);
		setPropSet(new LKNumberUnlockWidgetPropSet(this));

		mKeypadView = new LKNodeView(context);
		for (int digit = 0; digit < 10; digit++) {
			// Keys 1-9 fill the first three rows; 0 sits in the middle of the fourth.
			int cell = digit == 0 ? 10 : digit - 1;
			RectF bound = new RectF((cell % 3) / 3.0f, (cell / 3) / 4.0f, (cell % 3 + 1) / 3.0f, (cell / 3 + 1) / 4.0f);
			mKeyNodes[digit] = new LKImageNode(mKeypadView, bound);
			mKeyNodes[digit].setMode(LKImageNode.MODE_FIT_CENTER);
			// The digit node covers the whole cell and takes the touches, whatever the key image size.
			mDigitNodes[digit] = new LKTextNode(mKeypadView, bound);
			mDigitNodes[digit].setText(String.valueOf(digit));
			mDigitNodes[digit].setCustomData(digit);
			mDigitNodes[digit].setOnNodeTouchListener(new LKNode.OnNodeTouchListener() {
				@Override
				public boolean onNodeTouch(LKNode node, float x, float y, int action) {
					int d = (Integer)node.getCustomData();
					if (action == LKNode.TOUCH_DOWN) {
						setKeyPressed(d, true);
					} else if (action == LKNode.TOUCH_UP) {
						setKeyPressed(d, false);
						if (node.getBound().contains(x, y)) {
							onKeyEntered(d);
						}
					}
					return true;
				}
			});
		}
		setWidgetView(mKeypadView);
	}

	private void setKeyPressed(int digit, boolean pressed) {
		LKPropSet prop = getPropSet().getChildPropSetByName(pressed ? LKNumberUnlockWidgetPropSet.PROPSET_IMAGE_PRESSED : LKNumberUnlockWidgetPropSet.PROPSET_IMAGE_NORMAL);
		prop.applyProperty(mKeyNodes[digit]);
		int clickColor = getPropSet().getProperty(LKNumberUnlockWidgetPropSet.PROPERTY_CLICK_COLOR, 0x80FFFFFF).getIntegerValue();
		mKeyNodes[digit].setColorFilter(pressed ? clickColor : 0, PorterDuff.Mode.SRC_ATOP);
		mKeypadView.invalidate();
	}

	private void onKeyEntered(int digit) {
		// Digits past the fourth are ignored until the entry is cleared.
		if (mSelectedNumbers.size() >= PASSWORD_LENGTH) return;
		mSelectedNumbers.add(digit);
		performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		int count = mSelectedNumbers.size();

		// As with the pattern widget, the entry is checked only on the lock screen (with a container).
		if (count == PASSWORD_LENGTH && mContainer != null) {
			if (isPassCorrect(getSelectedSequenceString())) {
				unlockScreen();
			} else {
				LKAppManager.showToast(R.string.lk_general_incorrect_password);
				if (LKAppManager.tryWrongPassword() > 50) {
					showWrongPasswordDialog();
				}
			}
			clearSelection();
		}

		if (mNumberEnteredListener != null) {
			mNumberEnteredListener.onNumberEntered(this, count);
		}
	}

	/**
	 * 선택 내역 취소
	 */
	public void clearSelection() {
		mSelectedNumbers.clear();
		for (int i = 0; i < mKeyNodes.length; i++) {
			setKeyPressed(i, false);
		}
	}

	/**
	 * The digits entered so far joined by '#', e.g. "1#2#3#4"; null when none is entered.
	 */
	public String getSelectedSequenceString() {
		if (mSelectedNumbers.isEmpty()) return null;
		String pass = "";
		for (int i = 0; i < mSelectedNumbers.size(); i++) {
			pass += (i > 0 ? "#" : "") + mSelectedNumbers.get(i);
		}
		return pass;
	}

	/**
	 * Same rule as the pattern widget: a null entry is never correct, and with no stored password
	 * any entry is.
	 */
	private boolean isPassCorrect(String number) {
		if (number == null) return false;
		String pass = LKAppManager.getNumberLockPassword();
		return pass == null || number.equals(pass);
	}

	public void setOnNumberEnteredListener(OnNumberEnteredListener listener) {
		mNumberEnteredListener = listener;
	}

	@Override
	public boolean isPasswordLocked() {
		return true;
	}

	@Override
	public void layoutWidgetProperties(boolean forceLayout) {
		super.layoutWidgetProperties(forceLayout);

		LKPropSet propNumbers = getPropSet().getChildPropSetByName(LKNumberUnlockWidgetPropSet.PROPSET_TXT_NUMBERS);
		// img_scale is a percentage of the cell; it is kept at 10% at least so a key never vanishes.
		float scale = Math.max(getPropSet().getProperty(LKNumberUnlockWidgetPropSet.PROPERTY_IMAGE_SCALE, 100).getIntegerValue(), 10) / 100.0f;
		for (int i = 0; i < mKeyNodes.length; i++) {
			RectF cell = mDigitNodes[i].getBound();
			mKeyNodes[i].setCenterSize(cell.width() * scale, cell.height() * scale);
			propNumbers.applyProperty(mDigitNodes[i]);
		}

		clearSelection();
	}
}
