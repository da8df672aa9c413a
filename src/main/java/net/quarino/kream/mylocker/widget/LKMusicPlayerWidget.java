package net.quarino.kream.mylocker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKMusicPlayerWidgetPropSet;

/**
 * Music controls: a track line over previous, play/pause and next buttons. The buttons send media
 * keys to the player that holds the media session; the track line and the play state follow the
 * players' "metachanged" / "playstatechanged" broadcasts while the widget is started.
 */
public class LKMusicPlayerWidget extends LKWidget {
	public static final String ACTION_META_CHANGED = "com.android.music.metachanged";
	public static final String ACTION_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

	LKNodeView mNodeView;
	LKTextNode mTrackNode;
	LKImageNode mPrevNode, mPlayNode, mNextNode;
	boolean mPlaying = false;

	BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			if (track != null) {
				mTrackNode.setText(artist != null && artist.length() > 0 ? artist + " - " + track : track);
			}
			mPlaying = intent.getBooleanExtra("playing", isMusicActive());
			updatePlayButton();
		}
	};

	public LKMusicPlayerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidgetType = getContext().getString(R.string.lk_widget_type_music_player_widget);
		mWidgetIconView.setImageResource(R.drawable.img_music_play);

		mNodeView = new LKNodeView(context);
		// The track line takes the top 40%, the three buttons share the rest.
		mTrackNode = new LKTextNode(mNodeView, new RectF(0.0f, 0.0f, 1.0f, 0.4f));
		mTrackNode.setText(mWidgetType);
		mPrevNode = new LKImageNode(mNodeView, new RectF(0.0f, 0.4f, 0.333f, 1.0f));
		mPlayNode = new LKImageNode(mNodeView, new RectF(0.333f, 0.4f, 0.667f, 1.0f));
		mNextNode = new LKImageNode(mNodeView, new RectF(0.667f, 0.4f, 1.0f, 1.0f));
		mPrevNode.setOnNodeClickListener(new MediaKeyListener(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		mPlayNode.setOnNodeClickListener(new MediaKeyListener(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		mNextNode.setOnNodeClickListener(new MediaKeyListener(KeyEvent.KEYCODE_MEDIA_NEXT));

		setPropSet(new LKMusicPlayerWidgetPropSet(this));
		setWidgetView(mNodeView);
	}

	class MediaKeyListener implements LKNode.OnNodeClickListener {
		final int mKeyCode;

		MediaKeyListener(int keyCode) {
			mKeyCode = keyCode;
		}

		@Override
		public boolean onNodeClick(LKNode node) {
			// As with the ringer and Wi-Fi widgets, the system is driven only on the lock screen.
			if (mContainer != null) {
				try {
					AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
					am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mKeyCode));
					am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mKeyCode));
				} catch (Exception e) {}
			}
			if (mKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				mPlaying = !mPlaying;
				updatePlayButton();
			}
			return true;
		}
	}

	private boolean isMusicActive() {
		AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.isMusicActive();
	}

	private void updatePlayButton() {
		getPropSet().getChildPropSetByName(mPlaying ? LKMusicPlayerWidgetPropSet.PROPSET_PAUSE_ICON : LKMusicPlayerWidgetPropSet.PROPSET_PLAY_ICON).applyProperty(mPlayNode);
		mNodeView.invalidate();
	}

	@Override
	public void startWidget() {
		super.startWidget();
		mPlaying = isMusicActive();
		updatePlayButton();
		IntentFilter filter = new IntentFilter(ACTION_META_CHANGED);
		filter.addAction(ACTION_PLAYSTATE_CHANGED);
		mContext.registerReceiver(mMusicReceiver, filter);
	}

	@Override
	public void stopWidget() {
		super.stopWidget();
		try {
			mContext.unregisterReceiver(mMusicReceiver);
		} catch (Exception e) {}
	}

	@Override
	public void layoutWidgetProperties(boolean forceLayout) {
		super.layoutWidgetProperties(forceLayout);
		getPropSet().getChildPropSetByName("txt_main").applyProperty(mTrackNode);
		getPropSet().getChildPropSetByName(LKMusicPlayerWidgetPropSet.PROPSET_PREV_ICON).applyProperty(mPrevNode);
		getPropSet().getChildPropSetByName(LKMusicPlayerWidgetPropSet.PROPSET_NEXT_ICON).applyProperty(mNextNode);
		updatePlayButton();
	}
}
