package net.quarino.kream.mylocker.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.util.AttributeSet;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKLockScreenActivity;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKAppIconWidgetPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;

/**
 * An app's icon, with its name below (show_label) and a badge (show_badge). A long press opens the
 * app once the screen is unlocked. The badge counts unread messages on the default SMS app and
 * missed calls on the default phone app.
 */
public class LKAppIconWidget extends LKWidget {
	LKNodeView mNodeView;
	LKImageNode mIconNode;
	LKTextNode mLabelNode, mBadgeNode;
	// Preview count, shown in the editor until startWidget reads the real one.
	int mBadgeCount = 1;

	public LKAppIconWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetType = getContext().getString(R.string.lk_widget_type_appicon_widget);
		mWidgetIconView.setImageResource(R.drawable.icon_app_default);

		mNodeView = new LKNodeView(context);
		mIconNode = new LKImageNode(mNodeView, new RectF(0, 0, 1, 1));
		mIconNode.setMode(LKImageNode.MODE_FIT_CENTER);
		mLabelNode = new LKTextNode(mNodeView, new RectF(0.0f, 0.75f, 1.0f, 1.0f));
		mBadgeNode = new LKTextNode(mNodeView, new RectF(0.7f, 0.0f, 1.0f, 0.3f));
		mBadgeNode.setBackgroundShape(LKNode.BG_SHAPE_CIRCLE);

		mIconNode.setOnNodeClickListener(new LKNode.OnNodeClickListener() {
			@Override
			public boolean onNodeClick(LKNode node) {
				if (mContainer != null) LKAppManager.showToast(R.string.lk_general_long_press_to_launch);
				return true;
			}
		});
		mIconNode.setOnNodeLongClickListener(new LKNode.OnNodeLongClickListener() {
			@Override
			public boolean onNodeLongClick(LKNode node) {
				launchApp();
				return true;
			}
		});

		setPropSet(new LKAppIconWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	/**
	 * Package and activity are null before an app is picked and "" after a save and reload; both
	 * mean no app.
	 */
	private ComponentName getComponent() {
		String pkg = getPropSet().getProperty(LKAppIconWidgetPropSet.PROPERTY_APP_PACKAGE_NAME, "").getStringValue();
		String act = getPropSet().getProperty(LKAppIconWidgetPropSet.PROPERTY_APP_ACTIVITY_NAME, "").getStringValue();
		if (pkg == null || pkg.length() == 0 || act == null || act.length() == 0) return null;
		return new ComponentName(pkg, act);
	}

	private void launchApp() {
		ComponentName cn = getComponent();
		if (mContainer == null || cn == null || !(mContainer.getActivity() instanceof LKLockScreenActivity)) return;
		LKLockScreenActivity activity = (LKLockScreenActivity) mContainer.getActivity();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setComponent(cn);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.setUnlockStartIntent(i);
		// As with the battery widget, a password lock keeps the intent until the user unlocks.
		if (mContainer.isPasswordLocked() == false) {
			activity.unlockScreen();
		} else {
			LKAppManager.showToast(R.string.lk_general_unlock_to_launch);
		}
	}

	private int readBadgeCount() {
		ComponentName cn = getComponent();
		if (cn == null) return 0;
		try {
			if (cn.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(mContext))) {
				return LKMessagesWidget.countUnreadMessages(mContext);
			}
			TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
			if (tm != null && cn.getPackageName().equals(tm.getDefaultDialerPackage())) {
				return LKMessagesWidget.countMissedCalls(mContext);
			}
		} catch (Exception e) {}
		return 0;
	}

	@Override
	public void startWidget() {
		super.startWidget();
		mBadgeCount = readBadgeCount();
		layoutWidgetProperties(false);
	}

	@Override
	public void layoutWidgetProperties(boolean forceLayout) {
		super.layoutWidgetProperties(forceLayout);
		LKPropSet ps = getPropSet();
		ComponentName cn = getComponent();
		PackageManager pm = mContext.getPackageManager();

		LKPropSet iconProp = ps.getChildPropSetByName(LKAppIconWidgetPropSet.PROPSET_IMAGE_ICON);
		String customIcon = iconProp.getProperty("img_src", "").getStringValue();
		Bitmap appIcon = null;
		if ((customIcon == null || customIcon.length() == 0) && cn != null) {
			try {
				appIcon = toBitmap(pm.getActivityIcon(cn));
			} catch (Exception e) {}
		}
		if (appIcon != null) {
			mIconNode.setImageBitmap(appIcon);
		} else {
			iconProp.applyProperty(mIconNode);
		}

		boolean showLabel = ps.getProperty(LKAppIconWidgetPropSet.PROPERTY_APP_SHOW_LABEL, false).getBooleanValue();
		mIconNode.setBound(0, 0, 1, showLabel ? 0.75f : 1.0f);
		mLabelNode.setVisibility(showLabel);
		String label = null;
		if (cn != null) {
			try {
				label = pm.getActivityInfo(cn, 0).loadLabel(pm).toString();
			} catch (Exception e) {}
		}
		mLabelNode.setText(label != null ? label : mWidgetType);
		ps.getChildPropSetByName(LKAppIconWidgetPropSet.PROPSET_TXT_LABEL).applyProperty(mLabelNode);

		boolean showBadge = ps.getProperty(LKAppIconWidgetPropSet.PROPERTY_APP_SHOW_BADGE, true).getBooleanValue();
		mBadgeNode.setVisibility(showBadge && mBadgeCount > 0);
		mBadgeNode.setText(String.valueOf(mBadgeCount));
		ps.getChildPropSetByName(LKAppIconWidgetPropSet.PROPSET_TXT_BADGE).applyProperty(mBadgeNode);
		mBadgeNode.setBackgroundColor(ps.getProperty(LKAppIconWidgetPropSet.PROPERTY_BADGE_COLOR, 0xFFFF0000).getIntegerValue());
		mNodeView.invalidate();
	}

	private static Bitmap toBitmap(Drawable d) {
		int w = Math.max(d.getIntrinsicWidth(), 1), h = Math.max(d.getIntrinsicHeight(), 1);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return bm;
	}
}
