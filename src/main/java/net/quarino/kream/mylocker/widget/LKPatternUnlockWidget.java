/*
 * Draws a three-by-three grid of image nodes in a node view and turns a drag across them into a
 * pattern string that unlocks the screen. One full-size line node receives every touch in 0..1
 * view coordinates. A press clears the selection, and each move adds at most one nearby unselected
 * node to mSelectedNodeSequence. A release joins the node indices with "#" and checks them against
 * the stored pattern. The overridden onDraw reads the same sequence and mTouchPoint to trace the
 * connecting line, while layoutWidgetProperties reloads color, visibility and icon size and resets
 * the selection.
 */
package net.quarino.kream.mylocker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;

import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.widget.node.LKImageNode;
import net.quarino.kream.mylocker.widget.node.LKNode;
import net.quarino.kream.mylocker.widget.node.LKNodeView;
import net.quarino.kream.mylocker.widget.properties.LKPatternUnlockPropSet;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.animation.HNKAnimation;

/**
 * 패턴잠금 화면 위젯
 */
public class LKPatternUnlockWidget extends LKUnlockWidget {
    /**
     * Last touch in 0..1 view coordinates; it is null between a release and the next press, which
     * drops the trailing line segment and blocks selection on moves that had no press.
     */
    HNKPoint mTouchPoint;
    /**
     * Node width and height as a fraction of the view; it starts at 0.2 and is recomputed in
     * layoutWidgetProperties.
     */
    float mIconSize = 0.2f;
    LKImageNode [] mPatternNode = new LKImageNode[9];
    boolean mShowPattern = true;
    Path mPath = new Path();
    Paint mLinePaint = new Paint();
    int mLineColor = Color.WHITE;

    LKNodeView mPatternNodeView;
    LKNode mPatternLineNode;

    public interface OnPatternEnteredListener {
        void onPatternEntered(LKPatternUnlockWidget widget);
    }

    OnPatternEnteredListener mPatternEnteredListener = null;
    /**
     * Nodes in the order the finger reached them; a node never appears twice because moves skip
     * nodes already in the sequence.
     */
    Vector<LKNode> mSelectedNodeSequence = new Vector<LKNode>();

    public LKPatternUnlockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWidgetType = getContext().getString(R.string.lk_widget_type_pattern_unlock_widget);
        mWidgetIconView.setImageResource(R.drawable.icon_widget_pattern_unlock);
        setPropSet(new LKPatternUnlockPropSet(this));

        // 노드뷰 만들기
        mPatternNodeView = new LKNodeView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (mSelectedNodeSequence.isEmpty() == false) {
                    float width = getWidth();
                    float height = getHeight();
                    // Line width scales with the smaller view side and the icon size, never below
                    // one pixel; e.g. a 500x500 view with mIconSize 0.118 gives 500*0.3*0.118 =
                    // 17.7 px.
                    float lineWidth = Math.max(Math.min(width, height) * 0.3f * mIconSize, 1.0f);

                    canvas.save();
                    // With show_pattern off nothing is stroked, so the entered pattern stays
                    // hidden.
                    if (mShowPattern) {
                        mLinePaint.setColor(mLineColor);
                        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
                        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
                        mLinePaint.setStyle(Paint.Style.STROKE);
                        mLinePaint.setAntiAlias(true);
                        mLinePaint.setStrokeWidth(lineWidth);

                        mPath.reset();
                        for (int i=0;i<mSelectedNodeSequence.size();i++) {
                            LKNode node = mSelectedNodeSequence.get(i);
                            // Node bounds are fractions of the view, so they are scaled to pixels
                            // here.
                            float nx = node.getBound().centerX() * width;
                            float ny = node.getBound().centerY() * height;
                            if (i == 0) {
                                mPath.moveTo(nx,ny);
                            } else {
                                mPath.lineTo(nx,ny);
                            }
                        }

                        // While a drag is in progress, extends the line from the last selected
                        // node to the finger.
                        if (mTouchPoint != null) {
                            mPath.lineTo(mTouchPoint.getPx()*width, mTouchPoint.getPy() * height);
                        }

                        canvas.drawPath(mPath, mLinePaint);
                    }
                    canvas.restore();
                }
                // The line is painted before super.onDraw, so whatever the superclass draws ends
                // up above it.
                super.onDraw(canvas);
            }
        };

        LKPropSet propNormal = getPropSet().getChildPropSetByName("img_normal");
        for (int i=0;i<mPatternNode.length;i++) {
            // Each node starts at the initial mIconSize and is centered on its grid cell below;
            // the custom data holds the index 0 to 8 that becomes the pattern digit.
            mPatternNode[i] = new LKImageNode(mPatternNodeView, new RectF(0,0,mIconSize,mIconSize));
            propNormal.applyProperty(mPatternNode[i]);
            mPatternNode[i].setMode(LKImageNode.MODE_FIT_CENTER);
            mPatternNode[i].setCustomData(i);
        }

        // Rows and columns sit at 0.15, 0.50 and 0.85, so neighbouring centers are 0.35 apart and
        // the 0.15 pick radius around one node does not reach the next.
        mPatternNode[0].setCenterPosition(0.15f, 0.15f);
        mPatternNode[1].setCenterPosition(0.50f, 0.15f);
        mPatternNode[2].setCenterPosition(0.85f, 0.15f);

        mPatternNode[3].setCenterPosition(0.15f, 0.50f);
        mPatternNode[4].setCenterPosition(0.50f, 0.50f);
        mPatternNode[5].setCenterPosition(0.85f, 0.50f);

        mPatternNode[6].setCenterPosition(0.15f, 0.85f);
        mPatternNode[7].setCenterPosition(0.50f, 0.85f);
        mPatternNode[8].setCenterPosition(0.85f, 0.85f);

        // 패턴 라인용 노드
        mPatternLineNode = new LKNode(mPatternNodeView, new RectF(0,0,1,1));
        // The line node spans the whole view and handles every pattern touch.
        mPatternLineNode.setOnNodeTouchListener(new LKNode.OnNodeTouchListener() {

            @Override
            public boolean onNodeTouch(LKNode node,float x, float y, int action) {
                // Coordinates are clamped to 0..1 so a finger dragged outside the view still draws
                // to the edge.
                x = Math.min(Math.max(x, 0), 1);
                y = Math.min(Math.max(y, 0), 1);
                switch (action) {
                case LKNode.TOUCH_DOWN: // 누름
                    mTouchPoint = new HNKPoint(x,y);
                    // Each press starts a fresh pattern.
                    clearSelection();
                    break;
                case LKNode.TOUCH_MOVE: // 이동
                {
                    if (mTouchPoint != null) {
                        mTouchPoint.set(x,y,0);
                    }

                    for (int i=0;i<mPatternNode.length;i++) {
                        final LKImageNode inode = mPatternNode[i];
                        if (mSelectedNodeSequence.contains(inode) == false) {
                            float cx = inode.getBound().centerX();
                            float cy = inode.getBound().centerY();
                            // A node is picked when the touch lies closer than 0.15 to its center
                            // in view fractions.
                            if (mTouchPoint != null && mTouchPoint.getDistance(new HNKPoint(cx, cy)) < 0.15f) {
                                LKPropSet propPressed = getPropSet().getChildPropSetByName("img_pressed");
                                String imgSrc = propPressed.getProperty("img_src", "").getStringValue();
                                // A non-empty pressed image in img_pressed wins; otherwise the
                                // node is tinted with the line color, but only when the pattern is
                                // shown.
                                if (imgSrc != null && imgSrc.equals("")== false) {
                                    propPressed.applyProperty(inode);
                                } else {
                                    if (mShowPattern) {
                                        inode.setColorFilter(mLineColor);
                                    }
                                }
                                mSelectedNodeSequence.add(inode);
                                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                HNKAnimation animation = mPatternNodeView.getAnimManager().createAnimation();
                                // Pulse feedback: the first key shrinks the node from mIconSize to
                                // 60% as t runs from 0 to 1, and the second grows it back from 60%
                                // to full size.
                                animation.addKey(0, 100,HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                                    @Override
                                    public void step(float t) {
                                        inode.setCenterSize(mIconSize * (1-t*0.4f), mIconSize * (1-0.4f*t));
                                    }
                                });

                                animation.addKey(100, 100,HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                                    @Override
                                    public void step(float t) {
                                        inode.setCenterSize(mIconSize * (0.6f+t*0.4f), mIconSize * (0.6f+0.4f*t));
                                    }
                                });
                                // Leaving the loop here means one move event selects at most one
                                // node, even if the finger jumped past several.
                                break;
                            }
                        }
                    }

                    mPatternNodeView.invalidate();
                    break;
                }
                case LKNode.TOUCH_UP: // 뗌
                    mTouchPoint = null;

                    // With a container, the check and clearSelection run before the listener, so
                    // the listener then reads null from getSelectedSequenceString; without one,
                    // the selection is kept for the listener.
                    if (mContainer != null) {
                        String pass = getSelectedSequenceString();
                        if (isPassCorrect(pass)) {
                            unlockScreen();
                        } else {
                            LKAppManager.showToast(R.string.lk_general_incorrect_password);
                            // The wrong-password dialog appears only once tryWrongPassword returns
                            // more than 50.
                            if (LKAppManager.tryWrongPassword() > 50) {
                                showWrongPasswordDialog();
                            }
                        }

                        clearSelection();
                    }

                    // The listener is told on every release, whether or not the pattern matched.
                    if (mPatternEnteredListener != null) {
                        mPatternEnteredListener.onPatternEntered(LKPatternUnlockWidget.this);
                    }

                    mPatternNodeView.invalidate();
                    break;
                default:
                    break;
                }
                return true;
            }
        });
        setWidgetView(mPatternNodeView);
    }

    /**
     * 선택 내역 취소
     */
    public void clearSelection() {
        // Empties the sequence and restores every node to the img_normal look with color filter 0,
        // undoing both pressed images and tints.
        mSelectedNodeSequence.clear();
        LKPropSet propNormal = getPropSet().getChildPropSetByName("img_normal");
        for (int i=0;i<mPatternNode.length;i++) {
            propNormal.applyProperty(mPatternNode[i]);
            mPatternNode[i].setColorFilter(0);
        }
        mPatternNodeView.invalidate();
    }

    /**
     * 패턴 순번 가져오기
     */
    public String getSelectedSequenceString () {
        String pass = null;
        // Returns null when nothing is selected, otherwise the node indices joined by "#"; e.g.
        // the top row left to right and then the center gives "0#1#2#4".
        if(mSelectedNodeSequence.size() == 0) {
            pass = null;
        } else {
            pass = "";
            for (int i=0;i<mSelectedNodeSequence.size();i++) {
                pass += mSelectedNodeSequence.get(i).getCustomData();
                if (i<mSelectedNodeSequence.size()-1) {
                    pass +="#";
                }
            }
        }
        return pass;
    }

    /**
     * 전달된 패턴이 올바른 패턴인지 확인한다.
     */
    private boolean isPassCorrect(String pattern) {
        boolean bCorrect = false;
        // A null pattern never passes. When getPatternLockPassword returns null, any entered
        // pattern passes; otherwise it must equal the stored string exactly.
        if (pattern != null) {
            String pass = LKAppManager.getPatternLockPassword();
            if (pass == null || pattern.equals(pass)) {
                bCorrect = true;
            }
        }
        return bCorrect;
    }

    /**
     * 패턴 입력 리스너 등록
     */
    public void setOnPatternEnteredListener(OnPatternEnteredListener listener) {
        mPatternEnteredListener = listener;
    }

    @Override
    public boolean isPasswordLocked() {
        return true;
    }

    @Override
    public void startWidget() {
        super.startWidget();
    }

    @Override
    public void stopWidget() {
        super.stopWidget();
    }

    @Override
    public void layoutWidgetProperties(boolean forceLayout) {
        super.layoutWidgetProperties(forceLayout);

        mShowPattern = getPropSet().getProperty("show_pattern", true).getBooleanValue();
        mLineColor = getPropSet().getProperty("pattern_color", Color.WHITE).getIntegerValue();

        float imageScale = getPropSet().getProperty("icon_scale", 0.4f).getFloatValue();
        // Maps icon_scale onto a node size of 0.22*scale+0.03; the default 0.4 gives 0.118, and
        // 1.0 gives 0.25.
        mIconSize = 0.22f * imageScale + 0.03f;

        for (int i=0;i<mPatternNode.length;i++) {
            mPatternNode[i].setCenterSize(mIconSize,mIconSize);
        }

        // Resets the selection so every node shows the current normal look.
        clearSelection();
    }
}
