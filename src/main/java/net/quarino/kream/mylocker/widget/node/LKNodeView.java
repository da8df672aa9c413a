/*
 * Custom view that holds an ordered list of LKNode objects, draws the visible ones in list order
 * on each frame and routes touch events to them. Touch positions are divided by the view size so
 * they match the fractional node bounds. The first node that claims a press keeps the gesture in
 * mTouchNode until up or cancel. A shared HNKAnimationManager advances animations at the start of
 * onDraw and keeps the view redrawing while any remain, and a Handler delays long-click detection.
 */
package net.quarino.kream.mylocker.widget.node;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import net.quarino.kream.util.animation.HNKAnimationManager;

public class LKNodeView extends View implements View.OnTouchListener
{
	// 노드
	private Vector<LKNode> mNodeList = new Vector<LKNode>();
	private HNKAnimationManager mAnimManager;
	private Handler mHandler = new Handler();
	/**
	 * The node that claimed the current press, or null when no gesture is tracked.
	 */
	private LKNode mTouchNode = null;
	
	public static final long LONG_CLICK_TIME = 500; 
	
	private Runnable mLongClickRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Clearing mTouchNode after firing means the later up event produces no click or
			// touch-up for this node.
			if(mTouchNode != null)
			{
				if(mTouchNode.getOnNodeLongClickListener() != null)
				{
					performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					mTouchNode.getOnNodeLongClickListener().onNodeLongClick(mTouchNode);
					mTouchNode = null;
				}
			}
			mHandler.removeCallbacks(mLongClickRunnable);
		}
		
	};
	
	public LKNodeView(Context context)
	{
		super(context);
		initAnimationManager();
		
		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Animations are advanced before nodes draw, so each node reads this frame's values. Later
		// nodes in the list paint over earlier ones.
		mAnimManager.doAnimations();
		super.onDraw(canvas);

		for (int i = 0; i < mNodeList.size(); i++)
		{
			LKNode curNode = mNodeList.get(i);
			if (curNode.getVisibility())
				curNode.draw(canvas, getWidth(), getHeight());
		}
		
		// Keeps requesting frames while any animation remains, which gives a continuous loop
		// without a timer.
		if (mAnimManager.hasAnimation())
			invalidate();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean ret = false;
		float x = event.getX() / v.getWidth();
		float y = event.getY() / v.getHeight();
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			mTouchNode = null;
			
			// Nodes are tested in list order. The first containing node that has a touch listener
			// returning true, a click listener or a long-click listener takes the gesture, and
			// returning true asks for the rest of its events.
			for(int i = 0; i < mNodeList.size(); i++)
			{
				LKNode cur = mNodeList.get(i);
				if(cur != null && cur.getBound().contains(x, y))
				{
					ret = false;
					if(cur.getOnNodeTouchListener() != null)
						ret = cur.getOnNodeTouchListener().onNodeTouch(cur, x, y, LKNode.TOUCH_DOWN);

					if(cur.getOnNodeClickListener() != null)
						ret = true;
					
					if(cur.getOnNodeLongClickListener() != null)
					{
						mHandler.postDelayed(mLongClickRunnable, LONG_CLICK_TIME);
						ret = true;
					}
					
					if(ret)
					{
						mTouchNode = cur;
						return true;
					}
				}
			}
				
			ret = false;
			break;
			
		}

		case MotionEvent.ACTION_CANCEL:
		// Cancel is handled the same as up, except that it never clicks.
		case MotionEvent.ACTION_UP:
			if(mTouchNode != null)
			{
				LKNode cur = mTouchNode;
				mTouchNode = null;
				ret = false;
				
				if(cur.getOnNodeTouchListener() != null)
					ret = cur.getOnNodeTouchListener().onNodeTouch(cur, x, y, LKNode.TOUCH_UP);
				
				// A click fires only on a real up that lands inside the node's bound; sliding off
				// before release cancels it.
				if(event.getAction() == MotionEvent.ACTION_UP && cur.getOnNodeClickListener() != null && cur.getBound().contains(x, y))
					ret = cur.getOnNodeClickListener().onNodeClick(cur);
				
				if(cur.getOnNodeLongClickListener() != null)
				{
					mHandler.removeCallbacks(mLongClickRunnable);
					ret = true;
				}
			}
			else
				ret = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if(mTouchNode != null)
			{
				LKNode cur = mTouchNode;
				ret = false;
				if(cur.getOnNodeTouchListener() != null)
					ret = cur.getOnNodeTouchListener().onNodeTouch(cur, x, y, LKNode.TOUCH_MOVE);
				
				if(cur.getOnNodeClickListener() != null)
					ret = true;
				
				if(cur.getOnNodeLongClickListener() != null)
				{
					// Leaving the bound cancels the pending long click but keeps mTouchNode, so
					// touch-up still reaches the touch listener.
					if(cur.getBound().contains(x, y))
						ret = true;
					else
					{
						mHandler.removeCallbacks(mLongClickRunnable);
					}
				}
			}
			else
				ret = false;
			
			break;
		}
		
		return ret;
	}
	
	
	/**
	 * 노드를 추가합니다.
	 */
	public void addNode(LKNode node)
	{
		if(node != null)
		{
			// A node belongs to one view at a time, so it is detached from its previous view
			// first.
			if(node.getNodeView() != null)
				node.getNodeView().removeNode(node);

			node.setNodeView(this);
			mNodeList.add(node);
			invalidate();
		}
	}

	/**
	 * 노드를 제거합니다.
	 */
	public void removeNode(LKNode node)
	{
		// Dropping the tracked node stops later events from reaching a removed node, and a pending
		// long click then finds mTouchNode null and does nothing.
		if(mTouchNode == node)
			mTouchNode = null;
		
		node.setNodeView(null);
		mNodeList.remove(node);
		invalidate();
	}
	
	public void clearNode()
	{
		invalidate();
	}
	
	public HNKAnimationManager getAnimManager()
	{
		return mAnimManager;
	}

	private void initAnimationManager()
	{
		mAnimManager = new HNKAnimationManager(new HNKAnimationManager.ActivatorCallback()
		{
			@Override
			public void run()
			{
				// postInvalidate may be called from any thread, unlike invalidate.
				postInvalidate();
			}
		});
	}
}
