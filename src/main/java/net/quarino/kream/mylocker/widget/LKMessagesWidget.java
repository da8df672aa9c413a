package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.util.AttributeSet;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKMessagesWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;

/**
 * Unread messages and missed calls. Style "text" writes both counts in words; style "image" shows
 * each count beside its icon. Unless show_always is set, the widget hides itself on the lock
 * screen while both counts are zero.
 */
public class LKMessagesWidget extends LKWidget {
	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

	LKNodeView mNodeView;
	LKImageNode mMessageIconNode, mCallIconNode;
	LKTextNode mMessageCountNode, mCallCountNode, mTextNode;
	// Preview counts, shown in the editor until startWidget reads the real ones.
	int mUnreadMessages = 1;
	int mMissedCalls = 1;
	boolean mStarted = false;

	ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			updateCounts();
		}
	};

	public LKMessagesWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetType = getContext().getString(R.string.lk_widget_type_messages_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_sms);

		mNodeView = new LKNodeView(context);
		mMessageIconNode = new LKImageNode(mNodeView, new RectF(0.0f, 0.0f, 0.2f, 1.0f));
		mMessageCountNode = new LKTextNode(mNodeView, new RectF(0.2f, 0.0f, 0.5f, 1.0f));
		mCallIconNode = new LKImageNode(mNodeView, new RectF(0.5f, 0.0f, 0.7f, 1.0f));
		mCallCountNode = new LKTextNode(mNodeView, new RectF(0.7f, 0.0f, 1.0f, 1.0f));
		mTextNode = new LKTextNode(mNodeView, new RectF(0.0f, 0.0f, 1.0f, 1.0f));

		setPropSet(new LKMessagesWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	/**
	 * Unread messages in the SMS inbox; 0 without the READ_SMS permission.
	 */
	public static int countUnreadMessages(Context context) {
		return count(context, SMS_INBOX_URI, "read = ?", new String[] { "0" });
	}

	/**
	 * Missed calls not yet seen; 0 without the READ_CALL_LOG permission.
	 */
	public static int countMissedCalls(Context context) {
		return count(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
	}

	private static int count(Context context, Uri uri, String selection, String[] args) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, null, selection, args, null);
			return c != null ? c.getCount() : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			if (c != null) c.close();
		}
	}

	private void updateCounts() {
		mUnreadMessages = countUnreadMessages(mContext);
		mMissedCalls = countMissedCalls(mContext);
		updateView();
	}

	private void updateView() {
		LKPropSet ps = getPropSet();
		boolean image = LKMessagesWidgetPropSet.STYLE_IMAGE.equals(ps.getProperty(LKMessagesWidgetPropSet.PROPERTY_STYLE, LKMessagesWidgetPropSet.STYLE_TEXT).getStringValue());
		mMessageIconNode.setVisibility(image);
		mMessageCountNode.setVisibility(image);
		mCallIconNode.setVisibility(image);
		mCallCountNode.setVisibility(image);
		mTextNode.setVisibility(!image);

		mMessageCountNode.setText(String.valueOf(mUnreadMessages));
		mCallCountNode.setText(String.valueOf(mMissedCalls));
		mTextNode.setText(getContext().getString(R.string.lk_widget_messages_sms) + " " + mUnreadMessages + "  "
				+ getContext().getString(R.string.lk_widget_messages_calls) + " " + mMissedCalls);

		boolean showAlways = ps.getProperty(LKMessagesWidgetPropSet.PROPERTY_SHOW_ALWAYS, true).getBooleanValue();
		mNodeView.setVisibility(mStarted && !showAlways && mUnreadMessages + mMissedCalls == 0 ? INVISIBLE : VISIBLE);
		mNodeView.invalidate();
	}

	@Override
	public void startWidget() {
		super.startWidget();
		mStarted = true;
		updateCounts();
		try {
			mContext.getContentResolver().registerContentObserver(SMS_INBOX_URI, true, mObserver);
			mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mObserver);
		} catch (Exception e) {}
	}

	@Override
	public void stopWidget() {
		super.stopWidget();
		mStarted = false;
		try {
			mContext.getContentResolver().unregisterContentObserver(mObserver);
		} catch (Exception e) {}
	}

	@Override
	public void layoutWidgetProperties(boolean forceLayout) {
		super.layoutWidgetProperties(forceLayout);
		LKPropSet ps = getPropSet();
		LKPropSet text = ps.getChildPropSetByName("txt_main");
		text.applyProperty(mTextNode);
		text.applyProperty(mMessageCountNode);
		text.applyProperty(mCallCountNode);
		ps.getChildPropSetByName(LKMessagesWidgetPropSet.PROPSET_IMAGE_MESSAGE).applyProperty(mMessageIconNode);
		ps.getChildPropSetByName(LKMessagesWidgetPropSet.PROPSET_IMAGE_CALL).applyProperty(mCallIconNode);
		int iconColor = ps.getProperty(LKMessagesWidgetPropSet.PROPERTY_ICON_COLOR, 0xFFFFFFFF).getIntegerValue();
		mMessageIconNode.setColorFilter(iconColor);
		mCallIconNode.setColorFilter(iconColor);
		updateView();
	}
}
