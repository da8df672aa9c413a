/*
 * Hosts a four-layer frame layout in which edge-anchored slide panels, each optionally paired with
 * a shadow image, slide in and out over a main page. Callers register a view with addSlideView or
 * addSubSlideView and get back an integer index. The view is wrapped in a touch-consuming
 * container, placed on the slides layer with gravity for its edge, and hidden just after its first
 * layout by a non-animated close. Open and close calls, by index or by the original view,
 * translate and fade the container and shadow through the animation manager from HNKAnimLayout and
 * keep the mIsOpen flags in mSlideViewList current. After each change they report the part of the
 * layout left uncovered to an optional listener, and child slides share their parent's edge, sit
 * beside it and close whenever it closes.
 */
package net.quarino.kream.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Vector;

import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.R;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.transform.HNKFrameLayout;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

public class HNKSlideLayout extends HNKAnimLayout {
	
	/**
	 * Read from the dimension resource when the layout is constructed; it insets each shadow on
	 * all four sides and is subtracted twice from the shadow's fixed width and height.
	 */
	protected final int SHADOW_MARGIN = getResources().getDimensionPixelOffset(R.dimen.shadow_margin);
	/**
	 * Source of slide indices: each SlideView takes the current value and increments it, so
	 * indices start at 0, rise by one per slide added to this layout and are not reused after
	 * removal.
	 */
	private int 		gIndexMaker = 0;
	
	public static final int ANIM_DURATION_DEFAULT 		= 400;
	public static final int ANIM_EASE_FUNC_DEFAULT_OPEN	= 2;
	public static final int ANIM_EASE_FUNC_DEFAULT_CLOSE= 2;
	
	/**
	 * Flags for the closeOtherType argument of openSlideView. They are distinct bits, but
	 * openSlideView tests them in the order OVERLAPED, ALL_CHILDREN, ALL and applies only the
	 * first one that is set.
	 */
	public static final int CLOSE_NONE		= 0x00;
	public static final int CLOSE_OVERLAPED	= 0x01;
	public static final int CLOSE_ALL_CHILDREN	= 0x02;
	public static final int CLOSE_ALL		= 0x04;
	
	/**
	 * Returned by addSubSlideView when the parent index matches no slide; getIndex returns the
	 * same -1 for an unknown view.
	 */
	protected static final int INVALID_SLIDEVIEW_INDEX = -1;
	
	private float 		mAnimDuration = ANIM_DURATION_DEFAULT;
	
	private int 		mEaseFuncOpen = ANIM_EASE_FUNC_DEFAULT_OPEN;
	private int 		mEaseFuncOpenForChild = ANIM_EASE_FUNC_DEFAULT_OPEN;
	private int 		mEaseFuncClose = ANIM_EASE_FUNC_DEFAULT_CLOSE;
	private int 		mEaseFuncCloseForChild = ANIM_EASE_FUNC_DEFAULT_CLOSE;
	private Context		mContext;
	
	/**
	 * The edge a slide is anchored to sets its gravity, the direction it leaves when closed and
	 * the side of the uncovered rectangle it trims. With POSITION_NONE the gravity is left
	 * unchanged, the slide closes by fading in place and it trims nothing.
	 */
	public static final int POSITION_NONE 	= 0;
	public static final int POSITION_TOP 	= 1;
	public static final int POSITION_BOTTOM = 2;
	public static final int POSITION_LEFT 	= 3;
	public static final int POSITION_RIGHT 	= 4;
	
	/**
	 * Holds every slide, top-level and child, in the order added. Lookups by index or view scan it
	 * linearly, and the close-all and rectangle loops walk it in this order.
	 */
	private ArrayList<SlideView>	mSlideViewList = new ArrayList<SlideView>();
	
	/**
	 * One registered panel. mView is the wrapping container, mShadow the optional shadow, and
	 * mIsOpen the logical state, which changes when an open or close starts, not when its
	 * animation ends.
	 */
	private class SlideView {
		int 			mIndex 				= INVALID_SLIDEVIEW_INDEX;
		View 			mView 				= null;
		HNKImageView 		mShadow 			= null;
		int  			mPosition 			= POSITION_NONE;
		boolean 		mIsOpen 			= false;
		SlideView		mSuperSlideView;
		Vector<SlideView>mSubSlideViews;
		
		SlideView(View v, int pos, HNKImageView shadow) {
			// Takes the next index from the enclosing layout's counter.
			mIndex = gIndexMaker++;
			
			HNKFrameLayout container = new HNKFrameLayout(mContext);
			container.addView(v, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
			// The tag holds the caller's view. getSlideView(View) and getIndex compare against
			// this tag by reference, so callers must pass the same view instance they added.
			container.setTag(v);
			// Consume touches so they don't reach the views underneath.
			container.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			mView 		= container;
			mShadow 	= shadow;
			mPosition 	= pos;
			mIsOpen 	= false;
			mSubSlideViews = new Vector<SlideView>();
		}
		
		/**
		 * A child slide inherits the parent's position and registers itself in the parent's child
		 * list, which closeSlideView and removeSlideView walk.
		 */
		SlideView(SlideView superSv, View v, HNKImageView shadow) {
			this(v, superSv.mPosition, shadow);
			
			if (superSv != null) {
				mSuperSlideView = superSv;
				superSv.addSubSlideView(this);
			}
		}
		
		private void addSubSlideView(SlideView sv) {
			mSubSlideViews.add(sv);
		}

		public SlideView getChildViewAt(int index) {
			return mSubSlideViews.get(index);
		}

		public int getChildCount() {
			return mSubSlideViews.size();
		}
	};
	
	/**
	 * Receives the uncovered rectangle after every open or close that changes a slide's state;
	 * when null, no callback is made.
	 */
	private OnSlideRectChangedListener mOnSlideRectChangedListener = null;
	public static interface OnSlideRectChangedListener {
		public void onSlideRectChanged(Rect mainRt);
	}
	
	// Layers, from bottom to top.
	private HNKFrameLayout	mBottomLayer;
	private HNKFrameLayout	mMainPageContainer;
	private HNKFrameLayout	mSlidesContainer;		// more top
	private HNKFrameLayout	mTopLayer;
	
	public HNKSlideLayout(Context context) {
		super(context);
		
		mContext = context;
	
		mBottomLayer = new HNKFrameLayout(context);
		addView(mBottomLayer, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
		
		mMainPageContainer = new HNKFrameLayout(context);
		addView(mMainPageContainer, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);

		mSlidesContainer = new HNKFrameLayout(context);
		addView(mSlidesContainer, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);

		mTopLayer = new HNKFrameLayout(context);
		addView(mTopLayer, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
				
		// The slides layer starts hidden and is made visible by the first openSlideView, so
		// nothing on it draws before a slide is opened.
		mSlidesContainer.setVisibility(View.INVISIBLE);
		
		mMainPageContainer.setLowerQualityDrawing();
		mSlidesContainer.setLowerQualityDrawing();
	}
	
	/**
	 * Null views are ignored here and by the other add methods for the main page, top and bottom
	 * layers.
	 */
	public void addOnMainPageView(View v, int layoutWidth, int layoutHeight) {
		if (v != null)
			mMainPageContainer.addView(v, layoutWidth, layoutHeight);
	}
	
	public void addOnMainPageView(View v, FrameLayout.LayoutParams flp) {
		if (v != null)
			mMainPageContainer.addView(v, flp);
	}
	
	public void addOnTopLayer(View v,  FrameLayout.LayoutParams flp) {
		if (v != null)
			mTopLayer.addView(v, flp);
	}
	
	public void addOnBottomLayer(View v, FrameLayout.LayoutParams flp) {
		if (v != null)
			mBottomLayer.addView(v, flp);
	}
	
	public void setOnSlideRectChangedListener(OnSlideRectChangedListener listener) {
		mOnSlideRectChangedListener = listener; 
	}
	
	// lp's gravity is reset by pos.
	public int addSlideView(View v, int pos, boolean needShadow, FrameLayout.LayoutParams lp) {
		
		// When needShadow is false, the shadow and its params stay null; later steps test
		// needShadow again before touching them.
		HNKImageView shadow = null;
		FrameLayout.LayoutParams slp = null;
		
		if (needShadow) {
			shadow = new HNKImageView(mContext);
			shadow.setImageResource(R.drawable.shadow);
			shadow.setScaleType(ImageView.ScaleType.FIT_XY);
			// Starts at zero alpha like the slide container, so neither shows at full alpha before
			// the posted close runs.
			HNKTransformerWrapper.setAlpha(shadow, 0.f);
			
			// Only the size of lp is copied. A fixed size shrinks by twice SHADOW_MARGIN and the
			// margins inset it: lp 600x400 with a margin of 12 gives a 576x376 shadow, 12 in from
			// the anchored corner. MATCH_PARENT and WRAP_CONTENT are negative and stay unchanged.
			slp = new android.widget.FrameLayout.LayoutParams(lp.width, lp.height);
			if (slp.width > 0)
				slp.width += (-SHADOW_MARGIN * 2);
			if (slp.height > 0)
				slp.height += (-SHADOW_MARGIN * 2);
			slp.leftMargin	= SHADOW_MARGIN;
			slp.rightMargin	= SHADOW_MARGIN;
			slp.topMargin	= SHADOW_MARGIN;
			slp.bottomMargin= SHADOW_MARGIN;
		}
		
		// The slide is registered before it joins the view tree, so lookups by the returned index
		// work as soon as this method returns.
		final SlideView sv = new SlideView(v, pos, shadow);
		mSlideViewList.add(sv);
		
		if (pos == POSITION_TOP)
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		else if (pos ==  POSITION_LEFT)
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		else if (pos ==  POSITION_RIGHT)
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
		else if (pos ==  POSITION_BOTTOM)
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		
		// The shadow gets the same gravity, so it is anchored to the same corner as the slide.
		if (needShadow)
			slp.gravity = lp.gravity;
		
		HNKTransformerWrapper.setAlpha(sv.mView, 0.f);
		// The shadow is added after the slide, so the FrameLayout draws it above the slide.
		mSlidesContainer.addView(sv.mView, lp);
		if (needShadow)
			mSlidesContainer.addView(sv.mShadow, slp);
		// This runs after layout, when the container's size is known, so the close can move the
		// slide off by its own size; a LEFT slide 300 wide ends at translationX -300. mIsOpen is
		// forced true first because closeSlideView does nothing for a slide already marked closed.
		sv.mView.post(new Runnable() {
			@Override
			public void run() {
				sv.mIsOpen = true;
				closeSlideView(sv.mIndex, false);
			}
		});
		
		// Until the posted close runs, the slide is untranslated at zero alpha and isOpen reports
		// false.
		return sv.mIndex;
	}
	
	/**
	 * Resolves the parent by its view. An unknown view gives -1, for which the index overload
	 * returns INVALID_SLIDEVIEW_INDEX.
	 */
	public int addSubSlideView(View superView, View v, boolean needShadow, FrameLayout.LayoutParams lp) {
		return addSubSlideView(getIndex(superView), v, needShadow, lp);
	}
	
	public int addSubSlideView(int superIndex, View v, boolean needShadow, FrameLayout.LayoutParams lp) {
		HNKImageView shadow = null;
		FrameLayout.LayoutParams slp = null;
		
		if (needShadow) {
			shadow = new HNKImageView(mContext);
			shadow.setImageResource(R.drawable.shadow);
			shadow.setScaleType(ImageView.ScaleType.FIT_XY);
			
			slp = new android.widget.FrameLayout.LayoutParams(lp.width, lp.height);
			if (slp.width > 0)
				slp.width += (-SHADOW_MARGIN * 2);
			if (slp.height > 0)
				slp.height += (-SHADOW_MARGIN * 2);
			slp.leftMargin	= SHADOW_MARGIN;
			slp.rightMargin	= SHADOW_MARGIN;
			slp.topMargin	= SHADOW_MARGIN;
			slp.bottomMargin= SHADOW_MARGIN;
		}
		
		// An unknown parent returns here before anything is registered or added to the layer.
		final SlideView superSv = getSlideView(superIndex);
		if (superSv == null) 
			return INVALID_SLIDEVIEW_INDEX;
		
		final SlideView sv = new SlideView(superSv, v, shadow);
		mSlideViewList.add(sv);
		
		// Captured for the posted runnable, which places the child from the same edge.
		final int pos = superSv.mPosition;
		if (pos == POSITION_TOP)
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		else if (pos ==  POSITION_LEFT)
			lp.gravity = Gravity.TOP | Gravity.LEFT;
		else if (pos ==  POSITION_RIGHT)
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
		else if (pos ==  POSITION_BOTTOM)
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		
		if (needShadow)
			slp.gravity = lp.gravity;
		
		mSlidesContainer.addView(sv.mView, lp);
		if (needShadow)
			mSlidesContainer.addView(sv.mShadow, slp);
		// After layout, both the parent's size and the child's are known. The child's margin on
		// the shared edge is set to the parent's size, so a LEFT parent 300 wide gives leftMargin
		// 300 and the child sits just beyond it. The child is then closed without animation,
		// sliding by its own size from that spot.
		sv.mView.post(new Runnable() {
			public void run() {
				sv.mIsOpen = true;
				
				android.widget.FrameLayout.LayoutParams lp =(android.widget.FrameLayout.LayoutParams) sv.mView.getLayoutParams();
				
				// Place the child next to its parent slide.
				if (pos == POSITION_TOP)
					lp.topMargin = superSv.mView.getHeight();
				else if (pos ==  POSITION_LEFT)
					lp.leftMargin= superSv.mView.getWidth();
				else if (pos ==  POSITION_RIGHT)
					lp.rightMargin=superSv.mView.getWidth();
				else if (pos ==  POSITION_BOTTOM)
					lp.bottomMargin=superSv.mView.getHeight();
				
				((ViewGroup)sv.mView.getParent()).updateViewLayout(sv.mView, lp);
				
				if (sv.mShadow != null) {
					android.widget.FrameLayout.LayoutParams shadowLp =(android.widget.FrameLayout.LayoutParams) sv.mShadow.getLayoutParams();
					// Each shadow margin keeps the SHADOW_MARGIN inset and adds the child's offset
					// on the shared edge, so a margin of 12 with leftMargin 300 gives a shadow
					// left margin of 312.
					shadowLp.topMargin = SHADOW_MARGIN + (pos == POSITION_TOP ? lp.topMargin : 0);
					shadowLp.leftMargin = SHADOW_MARGIN + (pos == POSITION_LEFT ? lp.leftMargin : 0);
					shadowLp.rightMargin = SHADOW_MARGIN + (pos == POSITION_RIGHT ? lp.rightMargin : 0);
					shadowLp.bottomMargin = SHADOW_MARGIN + (pos == POSITION_BOTTOM ? lp.bottomMargin : 0);
					((ViewGroup)sv.mShadow.getParent()).updateViewLayout(sv.mShadow, shadowLp);
				}
				
				// Closes with mIsOpen already forced true at the top of the runnable and with the
				// final margins in place.
				closeSlideView(sv.mIndex, false);
			}
		});
		
		return sv.mIndex;
	}
	
	/**
	 * Closes the slide, and with it its children, without animation. It then drops the slide from
	 * the list and from the slides layer, and repeats the same steps for each child.
	 */
	private void removeSlideView(SlideView sv) {
		if (sv != null) {
			closeSlideView(sv, false);
			mSlideViewList.remove(sv);
			mSlidesContainer.removeView(sv.mView);
			if (sv.mShadow != null)
				mSlidesContainer.removeView(sv.mShadow);
			for (int i=0; i<sv.getChildCount(); i++) {
				removeSlideView(sv.getChildViewAt(i));
			}
		}
	}
	
	/**
	 * An unknown index or view yields null, which the private overload ignores.
	 */
	public void removeSlideView(int index) {
		SlideView sv = getSlideView(index);
		removeSlideView(sv);
	}
	
	public void removeSlideView(View view) {
		SlideView sv = getSlideView(view);
		removeSlideView(sv);
	}
	
	/**
	 * Reports the logical flag, which flips as soon as an open or close starts; an unknown index
	 * gives false.
	 */
	public boolean isOpen(int index) {
		SlideView sv = getSlideView(index);
		return (sv != null) ? sv.mIsOpen : false;
	}
	
	public boolean isOpen(View v) {
		SlideView sv = getSlideView(v);
		return (sv != null) ? sv.mIsOpen : false;
	}
	
	public void openSlideView(int index, int closeOtherType, boolean animate) {
		SlideView sv = getSlideView(index);
		if (sv != null) {
			openSlideView(sv, closeOtherType, animate);
		}
	}
	
	public void openSlideView(int index, boolean animate) {
		SlideView sv = getSlideView(index);
		if (sv != null) {
			openSlideView(sv, animate);
		}
	}
	
	public void openSlideView(View view, int closeOtherType, boolean animate) {
		SlideView sv = getSlideView(view);
		if (sv != null) {
			openSlideView(sv, closeOtherType, animate);
		}
	}
	
	public void openSlideView(View view, boolean animate) {
		SlideView sv = getSlideView(view);
		if (sv != null) {
			openSlideView(sv, animate);
		}
	}
	
	public void closeSlideView(int index, boolean animate) {
		SlideView sv = getSlideView(index);
		if (sv != null) {
			closeSlideView(sv, animate);
		}
	}
	
	/**
	 * Setting the flag first makes the hiding, translation and rectangle update run even for a
	 * slide already marked closed.
	 */
	public void forceCloseSlideView(View view, boolean animate) {
		SlideView sv = getSlideView(view);
		if (sv != null) {
			sv.mIsOpen = true;
			closeSlideView(sv, animate);
		}
	}
	
	public void closeSlideView(View view, boolean animate) {
		SlideView sv = getSlideView(view);
		if (sv != null) {
			closeSlideView(sv, animate);
		}
	}
	
	/**
	 * Closes every slide that has a parent, in list order; top-level slides keep their state.
	 */
	public void closeAllChildSlideView(boolean animate) {
		for(int i=0; i<mSlideViewList.size(); i++) {
			if (mSlideViewList.get(i).mSuperSlideView != null) {
				closeSlideView(mSlideViewList.get(i), animate);
			}
		}
	}
	
	/**
	 * Closes each slide in list order. A parent closes its children first, so the later list
	 * entries for those children find them already closed and are skipped.
	 */
	public void closeAllSlideView(boolean animate) {
		for(int i=0; i<mSlideViewList.size(); i++) {
			closeSlideView(mSlideViewList.get(i), animate);
		}
	}
	
	/**
	 * A linear scan by index; it returns null for an index that was never issued or whose slide
	 * was removed.
	 */
	private SlideView getSlideView(int index) {
		for(int i=0; i<mSlideViewList.size(); i++) {
			if (mSlideViewList.get(i).mIndex == index) {
				return mSlideViewList.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Matches the container's tag, meaning the view the caller added, by reference; passing the
	 * container itself finds nothing.
	 */
	private SlideView getSlideView(View view) {
		for(int i=0; i<mSlideViewList.size(); i++) {
			View v = mSlideViewList.get(i).mView;
			if (v != null && v.getTag() == view) {
				return mSlideViewList.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Uses the same match as getSlideView(View) but returns the index, or -1 when there is no
	 * match.
	 */
	private int getIndex(View view) {
		for(int i=0; i<mSlideViewList.size(); i++) {
			View v = mSlideViewList.get(i).mView;
			if (v != null && v.getTag() == view) {
				return mSlideViewList.get(i).mIndex;
			}
		}
		
		return -1;
	}
	
	/**
	 * This reports the part of the layout not covered by open slides. Each side takes the deepest
	 * open slide on that side, measured from the edge by the slide's own size plus its margin on
	 * that side, which places a child beside its parent. For example, 1080x1920 with LEFT 300
	 * wide and TOP 200 high open gives (300, 200, 1080, 1920).
	 */
	private void updateMainViewRect() {
		// Starts from the full layout; each open slide can only shrink it.
		Rect rt = new Rect(0, 0, getWidth(), getHeight());
		
		for(int i=0; i<mSlideViewList.size(); i++) {
			SlideView sv = mSlideViewList.get(i);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sv.mView.getLayoutParams();
			
			if (sv.mIsOpen) {
				switch (sv.mPosition) {
					case POSITION_NONE: 
						break;
					case POSITION_TOP:
						// Uses the layout margin and the slide's size, not its translation, so the
						// rectangle reflects the slide's open resting place even while an
						// animation is running.
						if (rt.top < lp.topMargin + sv.mView.getHeight())
							rt.top = lp.topMargin + sv.mView.getHeight();
						break;
					case POSITION_BOTTOM:
						// For a height of 1920, bottomMargin 0 and a slide 300 high, the bottom
						// becomes 1620.
						if (rt.bottom > getHeight() - lp.bottomMargin - sv.mView.getHeight())
							rt.bottom = getHeight() - lp.bottomMargin - sv.mView.getHeight();
						break;
					case POSITION_LEFT:
						if (rt.left < lp.leftMargin + sv.mView.getWidth())
							rt.left = lp.leftMargin + sv.mView.getWidth();
						break;
					case POSITION_RIGHT:
						if (rt.right > getWidth() - lp.rightMargin - sv.mView.getWidth())
							rt.right = getWidth() - lp.rightMargin - sv.mView.getWidth();
						break;
				}
			}
		}
		
		// The listener is called after every state change, even when the rectangle is unchanged.
		if (mOnSlideRectChangedListener != null)
			mOnSlideRectChangedListener.onSlideRectChanged(rt);
		
		HNKUtils.LOG("ltrb: "	+ rt.left + ", " + rt.top + ", " + rt.right + ", " + rt.bottom);
	}
	
	/**
	 * An already open slide returns at once, so other slides are not closed either. Other slides
	 * are closed without animation before this one opens.
	 */
	public void openSlideView(SlideView sv, int closeOtherType, boolean animate) {
		if (sv != null && !sv.mIsOpen) {
			if (closeOtherType != CLOSE_NONE) {
				for(int i=0; i<mSlideViewList.size(); i++) {
					SlideView s = mSlideViewList.get(i);
					if (s != sv) {
						if ((closeOtherType & CLOSE_OVERLAPED) > 0) {
							// OVERLAPED closes slides on the same edge with the same parent,
							// meaning top-level slides on that edge or siblings of a child; their
							// own children close with them.
							if (sv.mPosition == s.mPosition && sv.mSuperSlideView == s.mSuperSlideView) {
								closeSlideView(s, false);
							}
						} else if ((closeOtherType & CLOSE_ALL_CHILDREN) > 0) {
							// ALL_CHILDREN closes every other slide that has a parent.
							if (s.mSuperSlideView != null) {
								closeSlideView(s, false);
							}
						} else if ((closeOtherType & CLOSE_ALL) > 0) {
							// ALL closes every other slide.
							closeSlideView(s, false);
						}
					}
				}
			}
			
			openSlideView(sv, animate);
		}
	}
	
	private void openSlideView(SlideView sv, boolean animate) {
		if (sv != null && !sv.mIsOpen) {
			// Reveals the slides layer, which starts invisible.
			mSlidesContainer.setVisibility(View.VISIBLE);
			
			if (sv.mShadow != null)
				getAnimManager().stopAnimations(sv.mShadow);
			getAnimManager().stopAnimations(sv.mView);
			
			// Re-add to move the slide (and its shadow) to the top of the z-order.
			ViewGroup parent = (ViewGroup) sv.mView.getParent();
			if (parent != null) {
				parent.removeView(sv.mView);
				parent.addView(sv.mView);
				if (sv.mShadow != null) {
					parent.removeView(sv.mShadow);
					parent.addView(sv.mShadow);
				}
			}
			
			// Ancestors are then brought above the opened slide, nearest first, so the outermost
			// ancestor ends up on top and the child shows from beneath its parent.
			SlideView superSv = sv.mSuperSlideView;
			
			while (superSv != null) {
				superSv.mView.bringToFront();
				superSv.mView.invalidate();
				superSv = superSv.mSuperSlideView;
			}
			
			// Both keys run over mAnimDuration, returning translation to the anchored spot and
			// raising alpha to match the non-animated branch. The child ease is used when the
			// slide has a parent.
			if (animate) {
				sv.mView.setVisibility(View.VISIBLE);
				HNKAnimation a = getAnimManager().createAnimation(sv.mView);
				a.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_TRANSLATE, sv.mSuperSlideView != null ? mEaseFuncOpenForChild : mEaseFuncOpen, HNKPoint.POINT_0);
				a.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_ALPHA, sv.mSuperSlideView != null ? mEaseFuncOpenForChild : mEaseFuncOpen, HNKPoint.POINT_1);
				
				if (sv.mShadow != null) {
					sv.mShadow.setVisibility(View.VISIBLE);
					HNKAnimation as = getAnimManager().createAnimation(sv.mShadow);
					as.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_TRANSLATE, sv.mSuperSlideView != null ? mEaseFuncOpenForChild : mEaseFuncOpen, HNKPoint.POINT_0);
					as.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_ALPHA, sv.mSuperSlideView != null ? mEaseFuncOpenForChild : mEaseFuncOpen, HNKPoint.POINT_1);
				}
			} else {
				// Jumps straight to the open state with no translation and full alpha.
				sv.mView.setVisibility(View.VISIBLE);
				HNKTransformerWrapper.setTranslationX(sv.mView, 0.f);
				HNKTransformerWrapper.setTranslationY(sv.mView, 0.f);
				HNKTransformerWrapper.setAlpha(sv.mView, 1.f);
				if (sv.mShadow != null) {
					sv.mShadow.setVisibility(View.VISIBLE);
					HNKTransformerWrapper.setTranslationX(sv.mShadow, 0.f);
					HNKTransformerWrapper.setTranslationY(sv.mShadow, 0.f);
					HNKTransformerWrapper.setAlpha(sv.mShadow, 1.f);
				}
			}
			// Set before any animation ends, so isOpen and the reported rectangle show the target
			// state at once.
			sv.mIsOpen = true;
			updateMainViewRect();
			
			invalidate();
		}
	}
	
	/**
	 * Each child is closed first, recursively and with the same animate flag, so no child stays
	 * out once its parent is closed.
	 */
	private void closeSlideView(final SlideView sv, boolean animate) {
		if (sv != null && sv.mIsOpen) {
			for(int i=0; i<sv.getChildCount(); i++) {
				closeSlideView(sv.getChildViewAt(i), animate);
			}
			getAnimManager().stopAnimations(sv.mView);
			if (sv.mShadow != null)
				getAnimManager().stopAnimations(sv.mShadow);
		
			// The off-screen offset is the slide's own size toward its edge: a BOTTOM slide 300
			// high gets (0, 300). POSITION_NONE keeps (0, 0) and only fades.
			HNKPoint target;
			switch(sv.mPosition) {
				case POSITION_TOP:		target = new HNKPoint(0, -sv.mView.getHeight()); break;
				case POSITION_BOTTOM: 	target = new HNKPoint(0, sv.mView.getHeight()); break;
				case POSITION_LEFT: 	target = new HNKPoint(-sv.mView.getWidth(), 0); break;
				case POSITION_RIGHT: 	target = new HNKPoint(sv.mView.getWidth(), 0); break;
				default: 				target = new HNKPoint(0, 0); break;
			}
			
			if (animate) {
				HNKAnimation a = getAnimManager().createAnimation(sv.mView);
				a.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_TRANSLATE, sv.mSuperSlideView != null ? mEaseFuncCloseForChild : mEaseFuncClose, target);
				a.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_ALPHA, sv.mSuperSlideView != null ? mEaseFuncCloseForChild : mEaseFuncClose, HNKPoint.POINT_0);
				// Visibility changes only in the finish callback, so the slide stays visible while
				// it slides out.
				a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
					@Override
					public void run() {
						sv.mView.setVisibility(View.INVISIBLE);
					}
				});
				
				if (sv.mShadow != null) {
					HNKAnimation as = getAnimManager().createAnimation(sv.mShadow);
					as.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_TRANSLATE, sv.mSuperSlideView != null ? mEaseFuncCloseForChild : mEaseFuncClose, target);
					as.addKey(0, mAnimDuration, HNKAnimation.ANIMATION_TYPE_ALPHA, sv.mSuperSlideView != null ? mEaseFuncCloseForChild : mEaseFuncClose, HNKPoint.POINT_0);
					as.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
						@Override
						public void run() {
							sv.mShadow.setVisibility(View.INVISIBLE);
						}
					});
				} 
			} else {
			    // A close without animation moves, hides and clears the alpha at once, so a later
			    // animated open starts from the off-screen spot.
			    HNKTransformerWrapper.setTranslationX(sv.mView, target.x);
                HNKTransformerWrapper.setTranslationY(sv.mView, target.y);
                sv.mView.setVisibility(View.INVISIBLE);
                HNKTransformerWrapper.setAlpha(sv.mView, 0);
				if (sv.mShadow != null) {
				    HNKTransformerWrapper.setTranslationX(sv.mShadow, target.x);
					HNKTransformerWrapper.setTranslationY(sv.mShadow, target.y);
					HNKTransformerWrapper.setAlpha(sv.mShadow, 0.f);
					sv.mShadow.setVisibility(View.INVISIBLE);
				}
			}
			// Cleared when the close starts, as open sets it when it starts.
			sv.mIsOpen = false;
			updateMainViewRect();
			invalidate();
		}
	}
	
	/**
	 * Used for top-level slides on the next animated open; the setters below do the same for
	 * closing and for child slides.
	 */
	public void setEaseFuncOpen(int easefunc) {
		mEaseFuncOpen = easefunc;
	}
	
	public void setEaseFuncClose(int easefunc) {
		mEaseFuncClose = easefunc;
	}
	
	public void setEaseFuncOpenForChild(int easefunc) {
		mEaseFuncOpenForChild = easefunc;
	}
	
	public void setEaseFuncCloseForChild(int easefunc) {
		mEaseFuncCloseForChild = easefunc;
	}
	
	/**
	 * Used as the length of every animation key created by later open and close calls.
	 */
	public void setAnimDuration(float duration) {
		mAnimDuration = duration;
	}
	
	/**
	 * Restores all four eases and the duration to the class defaults.
	 */
	public void setDefaultAnimParameters() {
		mEaseFuncOpen = ANIM_EASE_FUNC_DEFAULT_OPEN;
		mEaseFuncClose = ANIM_EASE_FUNC_DEFAULT_CLOSE;
		mEaseFuncOpenForChild = ANIM_EASE_FUNC_DEFAULT_OPEN;
		mEaseFuncCloseForChild = ANIM_EASE_FUNC_DEFAULT_CLOSE;
		mAnimDuration = ANIM_DURATION_DEFAULT;
	}

}
