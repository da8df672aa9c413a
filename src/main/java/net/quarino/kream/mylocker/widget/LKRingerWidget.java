/*
 * Shows the phone's ringer mode as one full-size icon, and a long press steps it through normal,
 * silent and vibrate. mRingerMode caches the mode. startWidget reads it from AudioManager and
 * registers a broadcast receiver that follows outside changes, and stopWidget unregisters that
 * receiver. Every path ends in updateRingerMode, which tints the icon and applies the matching
 * child property set.
 */
package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.AttributeSet;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKImageViewPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKRingerWidgetPropSet;

public class LKRingerWidget extends LKWidget {
    LKNodeView mNodeView;
    int mRingerMode = AudioManager.RINGER_MODE_NORMAL;
    LKImageNode mRingerIconNode;
    BroadcastReceiver mRingerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = am.getRingerMode();
                // The widget refreshes only when the system mode differs from the cached one, so
                // the broadcast after this widget's own setRingerMode call causes no second
                // update, since mRingerMode was changed first.
                if (ringerMode != mRingerMode)  {
                    mRingerMode = ringerMode;
                    updateRingerMode(mRingerMode);
                }
            }
        }
    };

    public LKRingerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        mWidgetType = getContext().getString(R.string.lk_widget_type_ringer_widget);
        mWidgetIconView.setImageResource(R.drawable.icon_widget_ringer);

        mNodeView = new LKNodeView(context);
        mRingerIconNode = new LKImageNode(mNodeView, new RectF(0,0,1,1));
        mRingerIconNode.setOnNodeLongClickListener(new LKNode.OnNodeLongClickListener() {

            @Override
            public boolean onNodeLongClick(LKNode node) {
                // Cycles normal to silent to vibrate and back to normal; any other cached value
                // restarts at normal.
                if (mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                    mRingerMode = AudioManager.RINGER_MODE_SILENT;
                } else if(mRingerMode == AudioManager.RINGER_MODE_SILENT) {
                    mRingerMode = AudioManager.RINGER_MODE_VIBRATE;
                } else {
                    mRingerMode = AudioManager.RINGER_MODE_NORMAL;
                }

                updateRingerMode(mRingerMode);

                // Without a container, the icon changes but the system ringer mode is left alone.
                if (mContainer != null) {
                    AudioManager am = (AudioManager) getContext().getSystemService((Context.AUDIO_SERVICE));
                    am.setRingerMode(mRingerMode);
                }
                return true;
            }
        });
        setPropSet(new LKRingerWidgetPropSet(this));

        setWidgetView(mNodeView);
    }

    @Override
    public void startWidget() {
        super.startWidget();

        // 사운드 모드 변경에 따라 감지해야 한다.
        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        mRingerMode = am.getRingerMode();
        updateRingerMode(mRingerMode);

        // The receiver is registered after the current mode is read and shown, so the icon is
        // already right before the first broadcast.
        mContext.registerReceiver(mRingerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    @Override
    public void stopWidget() {
        super.stopWidget();
        // unregisterReceiver throws when the receiver is not registered, for example if stopWidget
        // runs without a matching startWidget; that exception is swallowed here.
        try {
            mContext.unregisterReceiver(mRingerModeReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void layoutWidgetProperties(boolean forceLayout) {
        super.layoutWidgetProperties(forceLayout);
        // Reapplies the icon so a new icon_color or new icon properties show at once.
        updateRingerMode(mRingerMode);
    }

    private void updateRingerMode(int mode) {
        int dstMode = AudioManager.RINGER_MODE_NORMAL;
        // Unknown modes fall back to the normal icon.
        if (mode == AudioManager.RINGER_MODE_NORMAL || mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
            dstMode = mode;
        }
        int iconColor = getPropSet().getProperty("icon_color", Color.YELLOW).getIntegerValue();
        // SRC_IN keeps the icon's shape and paints all of it in icon_color, yellow by default.
        mRingerIconNode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // The child set is cast to LKImageViewPropSet, and a missing child is skipped.
        LKImageViewPropSet prop = (LKImageViewPropSet)getRingerModePropset(dstMode);
        if (prop != null) {
            prop.applyProperty(mRingerIconNode);
        }
    }

    /**
     * Maps a ringer mode to the child property set "slient_icon", "normal_icon" or "vibrate_icon";
     * any other value gives null.
     */
    private LKPropSet getRingerModePropset(int mode) {
        LKPropSet prop = null;
        switch (mode) {
        case AudioManager.RINGER_MODE_SILENT:
            prop = getPropSet().getChildPropSetByName("slient_icon");
            break;
        case AudioManager.RINGER_MODE_NORMAL:
            prop = getPropSet().getChildPropSetByName("normal_icon");
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            prop = getPropSet().getChildPropSetByName("vibrate_icon");
            break;
        default:
            break;
        }
        return prop;
    }
}
