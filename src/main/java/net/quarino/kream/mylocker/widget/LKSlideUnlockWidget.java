/*
 * Implements slide-to-unlock. A background node takes the touches, an icon node follows the finger
 * along the view's longer axis, and reaching the far end calls unlockScreen. A per-gesture flag in
 * the touch listener stops tracking after the unlock. On release, an eased animation returns the
 * icon to its origin unless the unlock went through with a container present.
 * layoutWidgetProperties applies the icon, background and text property sets, and startWidget puts
 * the icon back at the top-left.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.node.LKTextNode;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKSlideUnlockWidgetPropSet;
import net.quarino.kream.util.animation.HNKAnimation;

/**
 * 슬라이드 잠금화면 위젯
 */
public class LKSlideUnlockWidget extends LKUnlockWidget {
    public LKNodeView mNodeView;
    public LKImageNode mSlideBgNode;
    public LKTextNode mSlideToUnlockNode;
    public LKImageNode mSlideIconNode;

    public LKSlideUnlockWidget(Context context, AttributeSet attrs) {
        super(context,attrs);
        mWidgetType = getContext().getString(R.string.lk_widget_type_slide_unlock_widget);
        mWidgetIconView.setImageResource(R.drawable.icon_widget_slide_unlock);

        mNodeView = new LKNodeView(context);
        mSlideBgNode = new LKImageNode(mNodeView, new RectF(0,0,1,1));
        mSlideToUnlockNode = new LKTextNode(mNodeView, new RectF(0,0,1,1));
        // Keeps the icon square in pixels by resizing it relative to the view on each draw; e.g. a
        // 400x100 view gives a size of 0.25 by 1. Nothing is drawn while either side is zero,
        // which also avoids dividing by zero.
        mSlideIconNode = new LKImageNode(mNodeView, new RectF(0,0,1,1)) {
            @Override
            public void draw(Canvas canvas, float width, float height) {
                if (width != 0 && height != 0) {
                    if (width > height) {
                        setSize(height/width,1.0f);
                    } else {
                        setSize(1.0f,width/height);
                    }
                    super.draw(canvas, width, height);
                }
            };
        };
        setPropSet(new LKSlideUnlockWidgetPropSet(this));
        setWidgetView(mNodeView);

        mSlideBgNode.setOnNodeTouchListener(new LKNode.OnNodeTouchListener() {
            // Set once the icon reaches the end, and reset on each press so a new drag can unlock
            // again.
            boolean mUnlocked = false;

            @Override
            public boolean onNodeTouch(LKNode node, float x, float y, int action) {
                // Half the icon size, used to clamp the center so the whole icon stays inside the
                // view.
                float iconWidth = mSlideIconNode.getBound().width() * 0.5f;
                float iconHeight = mSlideIconNode.getBound().height() * 0.5f;
                // E.g. with an icon 0.25 wide, x = 0.95 clamps to 0.875, which equals 1 - 0.125
                // and so triggers the unlock below.
                float posX = Math.max(iconWidth, Math.min(x, 1.0f-iconWidth));
                float posY = Math.max(iconHeight, Math.min(y, 1.0f-iconHeight));
                // The slide runs horizontally when the view is wider than tall and vertically
                // otherwise; the icon stays centered on the other axis.
                boolean horizontal = (mNodeView.getWidth() > mNodeView.getHeight())? true:false;

                mNodeView.invalidate();

                switch (action) {
                case LKNode.TOUCH_DOWN: // 누름
                    mUnlocked = false;
                    if (horizontal) {
                        mSlideIconNode.setCenterPosition(posX, 0.5f);
                    } else {
                        mSlideIconNode.setCenterPosition(0.5f, posY);
                    }
                    break;
                case LKNode.TOUCH_MOVE: // 이동
                    if (mUnlocked == false) {
                        if (horizontal) {
                            mSlideIconNode.setCenterPosition(posX, 0.5f);
                            // Reaching the right or bottom limit unlocks. Returning false then,
                            // and on every later move in the gesture, stops the icon from
                            // following.
                            if (posX >= 1.0f - iconWidth) {
                                unlockScreen();
                                mUnlocked = true;
                                return false;
                            }
                        } else {
                            mSlideIconNode.setCenterPosition(0.5f, posY);
                            if (posY >= 1.0f - iconHeight) {
                                unlockScreen();
                                mUnlocked = true;
                                return false;
                            }
                        }
                        break;
                    }
                    return false;
                case LKNode.TOUCH_UP: // 뗌
                    // After an unlock with a container, the icon is left where it stopped; in
                    // every other case it slides back.
                    if (mUnlocked && mContainer != null) {
                        return false;
                    }
                    // 위치를 원래대로 되돌리는 애니메이션 적용
                    getReturningAnimator(300);
                    break;
                default:
                    break;
                }
                return true;
            }
        });
    }

    @Override
    public void layoutWidgetProperties(boolean forceLayout) {
        super.layoutWidgetProperties(false);

        LKPropSet prop = getPropSet().getChildPropSetByName("img_slide_icon");
        prop.applyProperty(mSlideIconNode);

        prop = getPropSet().getChildPropSetByName("img_slide_bg");
        prop.applyProperty(mSlideBgNode);

        String slideText = getPropSet().getProperty("slide_text", "").getStringValue();
        // An empty or null slide_text falls back to the default string resource.
        if (slideText == null || slideText.equals("")) {
            mSlideToUnlockNode.setText(R.string.lk_widget_config_slide_unlock_slide_to_unlock);
        } else {
            mSlideToUnlockNode.setText(slideText);
        }

        boolean show_text = getPropSet().getProperty("show_text", null).getBooleanValue();
        if (show_text) {
            mSlideToUnlockNode.setVisibility(true);
        } else {
            mSlideToUnlockNode.setVisibility(false);
        }

        // Text styling from txt_slide_to_unlock is applied after the text and its visibility are
        // set.
        prop = getPropSet().getChildPropSetByName("txt_slide_to_unlock");
        prop.applyProperty(mSlideToUnlockNode);
    }

    @Override
    public void startWidget() {
        super.startWidget();
        // Each run starts with the icon at the top-left, the beginning of the slide.
        mSlideIconNode.setPosition(0,0);
    }

    /**
     * 아이콘 위치를 원래대로 되돌리는 애니메이션
     * @return	애니메이션 객체
     */
    private HNKAnimation getReturningAnimator(float duration) {
        // The start position is captured once. Each step scales it by 1 - t, so the icon eases out
        // from there to (0,0) over the given duration, which is 300 when called from the touch
        // handler.
        final float x = mSlideIconNode.getBound().left;
        final float y = mSlideIconNode.getBound().top;

        HNKAnimation anim =  mNodeView.getAnimManager().createAnimation(mNodeView);
        anim.addKey(0, duration, HNKAnimation.KEY_EASE_OUT, new HNKAnimation.CustomAnimCallback(){
            @Override
            public void step(float t) {
                float tt = 1-t;
                mSlideIconNode.setPosition((x*tt),(y*tt));
            }
        });
        return anim;
    }
}
