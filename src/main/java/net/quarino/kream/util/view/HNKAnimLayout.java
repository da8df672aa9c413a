package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.Canvas;

import net.quarino.kream.util.animation.HNKAnimationManager;
import net.quarino.kream.util.transform.HNKFrameLayout;

/**
 * A FrameLayout that owns an HNKAnimationManager and advances it once a frame while it has
 * animations. The targets may be views outside this layout; the layout keeps drawing, and so
 * ticking, as long as anything is left to run.
 */
public class HNKAnimLayout extends HNKFrameLayout {

	private HNKAnimationManager mAnimManager;

	public HNKAnimLayout(Context context) {
		super(context);
		// Subclasses draw in onDraw, so drawing is on even without a background.
		setWillNotDraw(false);
		mAnimManager = new HNKAnimationManager(new HNKAnimationManager.ActivatorCallback() {
			@Override
			public void run() {
				// postInvalidate can be called from any thread.
				postInvalidate();
			}
		});
	}

	public HNKAnimationManager getAnimManager() {
		return mAnimManager;
	}

	@Override
	public void draw(Canvas canvas) {
		// Advance before onDraw and the children, so this frame draws the new values.
		mAnimManager.doAnimations();
		super.draw(canvas);
		if(mAnimManager.hasAnimation()) {
			invalidate();
		}
	}
}
