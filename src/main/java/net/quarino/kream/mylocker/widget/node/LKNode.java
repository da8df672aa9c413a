/*
 * Base drawable element positioned in fractions of its container view. mPercentBound holds the
 * node's rectangle as parts of the view's width and height, and draw turns it into mPixelBound for
 * the current view size before painting an optional background shape. Setters change the bound,
 * background or visibility and then call invalidate, which asks the owning LKNodeView to redraw at
 * most once until the next draw clears mDirty. Touch, click and long-click listeners are stored
 * here for LKNodeView to call, and the touch and click setters each clear the other.
 */
package net.quarino.kream.mylocker.widget.node;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import net.quarino.kream.util.animation.HNKAnimationManager;

public class LKNode
{
	protected Paint mPaint = new Paint();
	/**
	 * These are fractions of the view size, not pixels: left 0.25 on an 800-pixel-wide view
	 * becomes 200 in mPixelBound. LKNodeView hit-tests touches against it in the same units.
	 */
	protected RectF mPercentBound = new RectF();
	/**
	 * Recomputed at the start of every draw, so it holds the pixel rectangle from the last frame;
	 * subclasses read it after calling super.draw.
	 */
	protected Rect mPixelBound = new Rect();
	protected LKNodeView mNodeView;
	
	protected OnNodeTouchListener mOnNodeTouchListener = null;
	protected OnNodeClickListener mOnNodeClickListener = null;
	protected OnNodeLongClickListener mOnNodeLongClickListener = null;
	
	protected int mBgColor = Color.TRANSPARENT;
	protected int mBgShape = BG_SHAPE_RECT;
	protected boolean mVisibility = true;
	protected Object mCustomData = null;

	/**
	 * Set when a redraw has been requested and cleared by draw, so several setter calls before a
	 * frame trigger only one view invalidate.
	 */
	private boolean mDirty = false;
	
	public static final int BG_SHAPE_RECT = 0;
	public static final int BG_SHAPE_ROUNDRECT = 1;
	public static final int BG_SHAPE_CIRCLE = 2;
	
	public LKNode(LKNodeView container, RectF bound)
	{
		mPercentBound.set(bound);
		if(container != null)
		{
			// mNodeView is assigned before addNode runs. addNode therefore sees this container as
			// the current one and first calls its removeNode, which briefly clears the view
			// reference before addNode sets it again and appends the node.
			mNodeView = container; 
			mNodeView.addNode(this);
		}
		invalidate();
	}
	
	public void invalidate()
	{
		// Without a container there is nothing to redraw, and mDirty stays false so the first
		// invalidate after attaching goes through.
		if (mNodeView != null && !mDirty)
		{
			mNodeView.invalidate();
			mDirty = true;
		}
	}
	
	public HNKAnimationManager getAnimManager()
	{
		// Null when the node is not attached to a view.
		return mNodeView != null ? mNodeView.getAnimManager() : null;
	}
	
	public interface OnNodeTouchListener
	{
		public boolean onNodeTouch(LKNode node, float x, float y, int touchStatus);
	}
	
	public interface OnNodeClickListener
	{
		public boolean onNodeClick(LKNode node);
	}

	public interface OnNodeLongClickListener
	{
		public boolean onNodeLongClick(LKNode node);
	}
	
	/**
	 * 터치 리스너를 설정합니다.
	 * 클릭 리스너는 해제됩니다.
	 * @param onTouchListener 터치 리스너
	 */
	public void setOnNodeTouchListener(OnNodeTouchListener onTouchListener)
	{
		this.mOnNodeTouchListener = onTouchListener;
		this.mOnNodeClickListener = null;
	}
	
	public static final int TOUCH_DOWN = 1;
	public static final int TOUCH_MOVE = 2;
	public static final int TOUCH_UP = 3;
	
	/**
	 * 클릭 리스너를 설정합니다.
	 * 터치 리스너는 해제됩니다.
	 * @param onClickListener 클릭 리스너
	 */
	public void setOnNodeClickListener(OnNodeClickListener onClickListener)
	{
		this.mOnNodeTouchListener = null;
		this.mOnNodeClickListener = onClickListener;
	}
	
	/**
	 * 롱클릭 리스너를 설정합니다.
	 * @param onLongClickListener 롱클릭 리스너
	 */
	public void setOnNodeLongClickListener(OnNodeLongClickListener onLongClickListener)
	{
		// Unlike the other two setters, this one leaves the touch and click listeners in place, so
		// a long click can combine with either.
		this.mOnNodeLongClickListener = onLongClickListener;
	}
	
	public OnNodeTouchListener getOnNodeTouchListener()
	{
		return mOnNodeTouchListener;
	}

	public OnNodeClickListener getOnNodeClickListener()
	{
		return mOnNodeClickListener;
	}

	public OnNodeLongClickListener getOnNodeLongClickListener()
	{
		return mOnNodeLongClickListener;
	}
	
	public void setNodeView(LKNodeView view)
	{
		mNodeView = view;
	}
	
	public LKNodeView getNodeView()
	{
		return mNodeView;
	}
	
	public void setBound(float left, float top, float right, float bottom)
	{
		mPercentBound.set(left, top, right, bottom);
		invalidate();
	}
	
	public void setBound(RectF bound)
	{
		mPercentBound.set(bound);
		invalidate();
	}
	
	public RectF getBound()
	{
		// Returns the internal rectangle itself, so changing it directly skips invalidate.
		return mPercentBound;
	}

	/**
	 * 배경의 색을 지정합니다.
	 * @param color 배경색
	 */
	public void setBackgroundColor(int color)
	{
		mBgColor = color;
		invalidate();
	}

	/**
	 * 배경의 모양을 지정합니다.
	 * @param shape 배경 모양
	 */
	public void setBackgroundShape(int shape)
	{
		mBgShape = shape;
		invalidate();
	}

	public void setSize(float width, float height)
	{
		// Keeps the top-left corner fixed and moves only the right and bottom edges.
		mPercentBound.right = mPercentBound.left + width;
		mPercentBound.bottom = mPercentBound.top + height;
		invalidate();
	}
	
	public void setCenterSize(float width, float height)
	{
		// Keeps the center fixed: a 0.2 by 0.1 box centered at (0.5, 0.5) spans 0.4 to 0.6 across
		// and 0.45 to 0.55 down.
		float left = mPercentBound.centerX() - width * 0.5f;
		float top = mPercentBound.centerY() - height * 0.5f;
		mPercentBound.left = left;
		mPercentBound.top = top;
		mPercentBound.right = left + width;		
		mPercentBound.bottom = top + height;
		invalidate();
	}
	
	public void setPosition(float left, float top)
	{
		mPercentBound.offsetTo(left, top);
		invalidate();
	}

	public void setCenterPosition(float left, float top)
	{
		// The arguments are the new center, not a corner; the box is shifted so its middle lands
		// there with its size unchanged.
		mPercentBound.offsetTo(left - mPercentBound.width() * 0.5f,
								top - mPercentBound.height() * 0.5f);
		invalidate();
	}
	
	public void setVisibility(boolean visible)
	{
		mVisibility = visible;
		// Hidden nodes are not drawn, so the pending flag may never be cleared by draw.
		mDirty = false;
		invalidate();
	}
	
	public boolean getVisibility()
	{
		return mVisibility;
	}
	
	/**
	 * 사용자 별로 정의할 수 있는 훅을 통해 데이터를 갖게하는 장치.
	 * @param customData 데이터 아무거나
	 */
	public void setCustomData(Object customData)
	{
		mCustomData = customData;
	}

	/**
	 * 커스텀 데이터를 얻습니다.
	 * @return 커스텀 데이터 객체
	 */
	public Object getCustomData()
	{
		return mCustomData;
	}

	/**
	 * 인자값의 캔버스에 드로잉 합니다. (오버라이딩)
	 * @param canvas 그리기를 위한 캔버스
	 * @param baseWidth 기준 폭
	 * @param baseHeight 기준 높이
	 */
	public void draw(Canvas canvas, float baseWidth, float baseHeight)
	{
		// Cleared before anything else, so the next setter call can request a new redraw even if
		// drawing returns early.
		mDirty = false;
		if(canvas == null)
			return;

		// The casts truncate, so a bound of 0.333 on a 1000-pixel width gives 333.
		mPixelBound.set((int) (mPercentBound.left * baseWidth), 
						(int) (mPercentBound.top * baseHeight), 
						(int) (mPercentBound.right * baseWidth), 
						(int) (mPercentBound.bottom * baseHeight));

		if(mBgColor != Color.TRANSPARENT)
		{
			canvas.save();
			// Scaling by the view size lets the shapes draw straight from mPercentBound in
			// fractional units.
			canvas.scale(baseWidth, baseHeight);
			mPaint.setColor(mBgColor);

			switch(mBgShape)
			{
				case BG_SHAPE_RECT:
				{
					canvas.drawRect(mPercentBound, mPaint);
					break;
				}

				case BG_SHAPE_ROUNDRECT:
				{
					// The radius is a quarter of the shorter pixel side, converted back to
					// fractions per axis so both come out equal in pixels after scaling. A 200x100
					// pixel bound on an 800x400 view gives 25 pixels: 25/800 on x and 25/400 on y.
					float 	xRadius = Math.abs(mPixelBound.left - mPixelBound.right),
							yRadius = Math.abs(mPixelBound.top - mPixelBound.bottom);
					
					float defaultRadius = (xRadius < yRadius ? xRadius : yRadius); 
							
					// radius 크기를 규정화 하여 실사각의 1/4를 만듬...
					xRadius = (defaultRadius * 0.25f) / baseWidth; 
					yRadius = (defaultRadius * 0.25f) / baseHeight;
					
					boolean prevAA = mPaint.isAntiAlias();
					if(!prevAA)
						mPaint.setAntiAlias(true);
					
					canvas.drawRoundRect(mPercentBound, xRadius, yRadius, mPaint);
					
					if(!prevAA)
						mPaint.setAntiAlias(false);

					break;
				}

				case BG_SHAPE_CIRCLE:
				{
					boolean prevAA = mPaint.isAntiAlias();
					if(!prevAA)
						mPaint.setAntiAlias(true);
					
					canvas.drawOval(mPercentBound, mPaint);

					if(!prevAA)
						mPaint.setAntiAlias(false);
					break;
				}
			}

			// Reset clears the color, so subclass drawing starts from a fresh paint.
			mPaint.reset();

			canvas.restore();
		}
	}
}
