/*
 * Runs the lock-screen layout editor. It loads the current project into an editable widget canvas
 * (mEditor), or seeds a new one from a template, and lets the user add, resize, reorder, configure
 * and delete widgets, preview and apply unlock effects, and then save or discard on exit. Most of
 * the UI is built in a Runnable posted from onCreate, so mEditor, the side panels, the guide-line
 * layer and the effect tester stay null until that runs. Open/close pairs, each guarded by a
 * boolean flag, show one panel and close the others it conflicts with, then refresh the option
 * bar. The selected widget is kept in mActiveModifyingWidget, which setActiveModifyTarget pairs
 * with four corner handles whose touch listeners resize it in whole grid cells. Projects of type 0
 * get upgrade prompts when adding a fifth widget, loading or saving more than four, and applying a
 * pro effect.
 */
package net.quarino.kream.mylocker.ui.layouteditor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.LKTouchGuideView;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffect;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBlur;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBrush;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectBubble;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectCircle;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectCloud;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectColorBall;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectFlower;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectHeart;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectMusic;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectSnow;
import net.quarino.kream.mylocker.unlockeffect.LKLockScreenUnlockEffectStar;
import net.quarino.kream.mylocker.unlockeffect.properties.LKEffectPropSet;
import net.quarino.kream.mylocker.widget.LKAnalogClockWidget;
import net.quarino.kream.mylocker.widget.LKAppIconWidget;
import net.quarino.kream.mylocker.widget.LKBatteryWidget;
import net.quarino.kream.mylocker.widget.LKCalendarWidget;
import net.quarino.kream.mylocker.widget.LKClockWidget;
import net.quarino.kream.mylocker.widget.LKDateWidget;
import net.quarino.kream.mylocker.widget.LKFlashWidget;
import net.quarino.kream.mylocker.widget.LKImageUnlockWidget;
import net.quarino.kream.mylocker.widget.LKImageWidget;
import net.quarino.kream.mylocker.widget.LKMemoWidget;
import net.quarino.kream.mylocker.widget.LKMessagesWidget;
import net.quarino.kream.mylocker.widget.LKMusicPlayerWidget;
import net.quarino.kream.mylocker.widget.LKNumberUnlockWidget;
import net.quarino.kream.mylocker.widget.LKPatternUnlockWidget;
import net.quarino.kream.mylocker.widget.LKRingerWidget;
import net.quarino.kream.mylocker.widget.LKSlideUnlockWidget;
import net.quarino.kream.mylocker.widget.LKTextWidget;
import net.quarino.kream.mylocker.widget.LKUnlockWidget;
import net.quarino.kream.mylocker.widget.LKWeatherWidget;
import net.quarino.kream.mylocker.widget.LKWidget;
import net.quarino.kream.mylocker.widget.LKWifiWidget;
import net.quarino.kream.mylocker.widget.properties.LKPropSet;
import net.quarino.kream.mylocker.widget.properties.LKWidgetPropSet;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdBannerViewIgaw;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.animation.HNKAnimationManager;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKMarketLinkDialog;
import net.quarino.kream.util.image.HNKBitmapEffects;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.view.HNKAnimLayout;

/**
 * Activity that owns every editor view and the state that links them; the unqualified post(View,
 * Runnable) calls below come from HNKActivity.
 */
public class LKScreenEditorActivity extends HNKActivity {
    /**
     * Template codes read from the INPUT_NEW_THEME_TEMPLATE extra; they only matter when the
     * project file does not exist yet. EMPTY opens the background colour dialog, BG adds a
     * 40x80-cell image widget, CLOCK_BG adds that image plus a clock widget.
     */
    public static final int NEW_THEME_TEMPLATE_EMPTY = 0;
    public static final int NEW_THEME_TEMPLATE_BG = 1;
    public static final int NEW_THEME_TEMPLATE_CLOCK_BG = 2;
    
    /**
     * Intent extra key holding one of the NEW_THEME_TEMPLATE codes above.
     */
    public static final String INPUT_NEW_THEME_TEMPLATE = "INPUT_NEW_THEME_TEMPLATE";
    /**
     * Bit flags for the corner resize handles; they can be OR-ed together. Each bit maps to one
     * slot of mLayoutModifiers: LEFT_TOP to 0, RIGHT_TOP to 1, LEFT_BOTTOM to 2, RIGHT_BOTTOM to
     * 3, so for the middle two the array order differs from the bit order.
     */
    public static final int LAYOUT_MODIFIER_NONE = 0;
    public static final int LAYOUT_MODIFIER_LEFT_TOP = 1;
    public static final int LAYOUT_MODIFIER_RIGHT_TOP = 2;
    public static final int LAYOUT_MODIFIER_LEFT_BOTTOM = 4;
    public static final int LAYOUT_MODIFIER_RIGHT_BOTTOM = 8;
    /**
     * 1 | 4 | 2 | 8 = 15, which shows every handle.
     */
    public static final int LAYOUT_MODIFIER_ALL = LAYOUT_MODIFIER_LEFT_TOP | LAYOUT_MODIFIER_LEFT_BOTTOM | LAYOUT_MODIFIER_RIGHT_TOP | LAYOUT_MODIFIER_RIGHT_BOTTOM;
    
    /**
     * Name and path of the project that LKProjectManager has loaded; a null name ends the activity
     * in onCreate, and the path is where loadFromFile reads and showExitDialog writes.
     */
    private String mProjectPath;
    private String mProjectName;
    private FrameLayout mRootView;
    private LKTouchGuideView mTouchGuideView;
    /**
     * Animated host for the editor canvas, the effect tester window and the guide-line layer; its
     * animation manager drives every panel transition in this class.
     */
    private HNKAnimLayout mMainView;
    /**
     * Overlay whose alpha rises to 0.5 when the editor is pushed aside and falls back to 0 when it
     * returns.
     */
    private View mMainViewDim;
    
    /**
     * At most one banner is created, and only for project type 0; the lifecycle methods check both
     * fields for null.
     */
    private HNKAdBannerView mBannerAd = null;
    private HNKAdBannerViewIgaw mBannerAdIgaw = null;
    
    private View mTopConfigView;
    
    /**
     * Receives the add menu and both config panels, each anchored to the bottom right.
     */
    private FrameLayout mSideControllerContainer;
    
    private ViewGroup mWidgetAddMenu;
    
    private View mWidgetConfigView;
    
    private View mEffectConfigView;
    
    /**
     * Low-quality clone of the widget being configured. The config controls edit this copy and OK
     * copies its properties back; it is destroyed when replaced or when the widget config closes.
     */
    private LKWidget mWidgetConfigPreviewWidget;
    private ViewGroup mWidgetOptionContainer;
    
    /**
     * Effect playing in the tester window. The field owns it until OK hands it to mEditor and
     * clears the field; in every other case closing the tester destroys it.
     */
    private LKLockScreenUnlockEffect mUnlockerTestEffect;
    private View mUnlockerTestWindow;
    private LinearLayout mUnlockerTestContainer;
    
    /**
     * Four corner handles, created on first use by setActiveModifyTarget, in the order left-top,
     * right-top, left-bottom, right-bottom.
     */
    private LinearLayout[] mLayoutModifiers = null;
    /**
     * Layer over the canvas that holds the translate frame and the corner handles; it is hidden
     * while a side panel is open.
     */
    private FrameLayout mGuideLineContainer;
    private FrameLayout mTranslateGuideLine;
    
    /**
     * Property set that receives the next onActivityResult; it is set through
     * setActivityResultWaitingProperty and not cleared here.
     */
    private LKPropSet mResultWaitingProperty;
    
    /**
     * Currently selected widget, or null; at most one widget has mTranslateMode set at a time, and
     * it is this one.
     */
    private LKWidget mActiveModifyingWidget;
    /**
     * Bitmask of the handles last shown for that widget; updateModifers repositions handles only
     * while it is non-zero or when forced.
     */
    private int mEnabledLayoutModifier = LAYOUT_MODIFIER_NONE;
    
    /**
     * Editable canvas holding the widgets and the unlock effect; built in the posted setup, so it
     * is null before that and after onDestroy.
     */
    private LKWidgetContainerEditable mEditor;
    
    /**
     * Mode flags read by the open/close guards, onBackPressed and onKeyDown. The option bar starts
     * in the open state, so the first closeWidgetOptionMenu call does run.
     */
    boolean mEditorOpened = false;
    boolean mWidgetOptionContainerOpened = true;
    boolean mWidgetAddMenuOpened = false;
    boolean mWidgetConfigOpened = false;
    boolean mEffectConfigOpened = false;
    boolean mEffectTesterOpened = false;
    
    private int mNewThemeTemplate = NEW_THEME_TEMPLATE_EMPTY;
    
    /**
     * Taken from mMainView in onCreate; every panel, handle and tester animation is created
     * through it.
     */
    HNKAnimationManager mAnimationManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ui_screen_editor);
        
        // A missing extra falls back to the empty template.
        mNewThemeTemplate = getIntent().getIntExtra(INPUT_NEW_THEME_TEMPLATE, NEW_THEME_TEMPLATE_EMPTY);
        
        // Both values come from the project manager's loaded state, not from the intent.
        mProjectName = LKProjectManager.getLoadedProjectName();
        mProjectPath = LKProjectManager.getLoadedProjectPath();
        
        mTopConfigView = (LinearLayout)findViewById(R.id.top_control_container);
        mRootView = (FrameLayout)findViewById(R.id.editor_widget_root);
        mMainViewDim = findViewById(R.id.mainview_dim);
        mSideControllerContainer = (FrameLayout)findViewById(R.id.layout_side_controller_container);
        mWidgetOptionContainer = (ViewGroup)mRootView.findViewById(R.id.layout_widget_option_container);
        
        // The dim overlay gets a hardware layer and starts fully transparent; after this only its
        // alpha changes.
        mMainViewDim.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mMainViewDim.setAlpha(0.0f);
        
        // Without a loaded project nothing below runs, so no listeners are set and the posted
        // setup is never queued.
        if(mProjectName == null) {
            finish();
        } else {
            File path = LKProjectManager.getProjectFile(mProjectName);
            
            // The preview image's average colour tints the editor background; with no preview the
            // layout's own background stays. The bitmap is recycled right after sampling and must
            // not be used again.
            Bitmap bm = LKProjectManager.getProjectPreviewBitmap(path);
            if(bm != null) {
                int color = HNKBitmapEffects.getAverageColor(bm, 10);
                HNKBitmapManager.recycle(bm);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // Saturation and brightness are mapped from 0..1 into 0.2..0.8 by x*0.6+0.2, so
                // full brightness 1.0 becomes 0.8 and zero becomes 0.2. The tint can therefore be
                // neither fully dark nor fully saturated, and hue is unchanged.
                hsv[1] = hsv[1] * 0.6f + 0.2f;
                hsv[2] = hsv[2] * 0.6f + 0.2f;
                color = Color.HSVToColor(hsv);
                mRootView.setBackgroundColor(color);
            }
            
            // The touch guide fills its slot, and its first guide is chosen later through post
            // rather than here.
            mTouchGuideView = new LKTouchGuideView(this, "LKTouchGuide");
            FrameLayout fl = (FrameLayout)mRootView.findViewById(R.id.touch_guide_view);
            fl.addView(mTouchGuideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            post(mTouchGuideView, new Runnable() {
                @Override
                public void run() {
                    mTouchGuideView.setGuide(LKTouchGuideView.GUIDE_INDEX_SCREEN_EDITOR);
                }
            });
            
            mMainView = new HNKAnimLayout(this);
            fl = (FrameLayout)mRootView.findViewById(R.id.main_view);
            // Tapping the area around the canvas deselects the widget, which hides every handle
            // and the translate frame, then gives the option bar its disabled look.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    setActiveModifyTarget(null, LAYOUT_MODIFIER_NONE, false);
                    updateWidgetOptionMenu();
                }
            });
            
            fl.addView(mMainView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mAnimationManager = mMainView.getAnimManager();
            
            // Everything that needs measured sizes is built here, because getHeight returns 0
            // before layout. mEditor stays null until this runs, which is why onKeyDown and
            // updateWidgetOptionMenu check it.
            post(mMainView, new Runnable() {
                @Override
                public void run() {
                    // Works out the usable screen ratio. The status bar height is subtracted only
                    // when the locker shows a notification bar that is not transparent.
                    Display display = getWindowManager().getDefaultDisplay();
                    Point screenSize = new Point();
                    display.getSize(screenSize);
                    int statusHeight;
                    
                    if(LKAppManager.isShowLockerNotibar() && !LKAppManager.isTransparentLockerNotibar()) {
                        statusHeight = HNKUtils.getStatusBarHeight(LKScreenEditorActivity.this);
                        if(statusHeight > 0) {
                            screenSize.y -= statusHeight;
                        }
                    }
                    
                    // The canvas keeps that ratio at 95% of the main view's height. Example: a
                    // 1080x1920 screen with a 72px status bar gives 1080/1848 ≈ 0.584; a 1400px
                    // main view then yields height 1330 and width ≈ 777.
                    float ratio = ((float)screenSize.x / (float)screenSize.y);
                    
                    float height = mMainView.getHeight() * 0.95f;
                    float width = height * ratio;
                    
                    // The canvas is added to mMainView first, so the tester window and guide layer
                    // added later draw above it.
                    mEditor = new LKWidgetContainerEditable(LKScreenEditorActivity.this, width, height);
                    mEditor.setActivity(LKScreenEditorActivity.this);
                    
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int)width, (int)height);
                    flp.gravity = Gravity.CENTER;
                    
                    mMainView.addView(mEditor, flp);
                    
                    // The tester window shares the canvas size and centre and stays hidden until
                    // openEffectPreviewWindow.
                    mUnlockerTestWindow = getLayoutInflater().inflate(R.layout.layout_ui_effect_tester, null);
                    mUnlockerTestContainer = (LinearLayout)mUnlockerTestWindow.findViewById(R.id.layout_unlock_effect_container);
                    mMainView.addView(mUnlockerTestWindow, flp);
                    mUnlockerTestWindow.setVisibility(View.GONE);
                    
                    // A missing project path, or one that is not a regular file, means a new theme
                    // seeded from the template; otherwise the saved layout is loaded.
                    File f = new File(mProjectPath);
                    if(!f.exists() || !f.isFile()) {
                        if(mNewThemeTemplate == NEW_THEME_TEMPLATE_BG ||
                                mNewThemeTemplate == NEW_THEME_TEMPLATE_CLOCK_BG) {
                            // Image widget sized 40x80 grid cells, the same defaults the resize
                            // listener uses when width or height is absent.
                            LKImageWidget bgWidget = new LKImageWidget(LKScreenEditorActivity.this, null);
                            bgWidget.getPropSet().setProperty("width", Integer.valueOf(40));
                            bgWidget.getPropSet().setProperty("height", Integer.valueOf(80));
                            
                            mEditor.addWidget(bgWidget, true, false);
                        } else {
                            // Empty template: no widgets are added, and the user picks a
                            // background colour first.
                            mEditor.showBgColorDialog();
                        }
                        
                        if(mNewThemeTemplate == NEW_THEME_TEMPLATE_CLOCK_BG) {
                            // The clock is placed at cell (4,4) with size 32x20, which ends at
                            // column 36, inside the 40-wide background. Only CLOCK_BG reaches
                            // here, after the background image was added.
                            LKClockWidget clockWidget = new LKClockWidget(LKScreenEditorActivity.this, null);
                            clockWidget.getPropSet().setProperty("position_x", Integer.valueOf(4));
                            clockWidget.getPropSet().setProperty("position_y", Integer.valueOf(4));
                            clockWidget.getPropSet().setProperty("width", Integer.valueOf(32));
                            clockWidget.getPropSet().setProperty("height", Integer.valueOf(20));
                            mEditor.addWidget(clockWidget, true, true);
                        }
                        
                    } else {
                        mEditor.loadFromFile(f);
                        // A type-0 project that loads with more than four widgets gets a prompt.
                        // Continue only closes it and editing goes on, Exit finishes the activity,
                        // and the positive button opens the store-link dialog over the editor.
                        if(LKAppManager.getProjectType() == 0 &&
                                mEditor.getWidgetCount() > 4) {
                            HNKDialog hd = new HNKDialog(LKScreenEditorActivity.this);
                            hd.setTitle(R.string.tm_general_require_pro);
                            hd.setMessage(R.string.tm_general_require_pro_to_edit);
                            
                            hd.setPositiveButton(R.string.hnk_move, new HNKDialog.OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog, int which) {
                                    HNKMarketLinkDialog md = new HNKMarketLinkDialog(LKScreenEditorActivity.this);
                                    md.setTitle(getString(R.string.tm_general_get_pro_short));
                                    md.setMessage(getString(R.string.tm_general_get_pro));
                                    
                                    md.addPlayStoreLink("com.example.lockscreen.pro");
                                    if(LKAppManager.USE_TSTORE_PURCHASE)
                                        md.addTStoreLinkWithAppId("TSTORE_APP_ID_PLACEHOLDER");
                                    md.show();
                                }
                            });
                            
                            hd.setNeutralButton(R.string.hnk_continue, null);
                            
                            hd.setNegativeButton(R.string.hnk_exit, new HNKDialog.OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog, int which) {
                                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                    finish();
                                }
                            });
                            
                            hd.show();
                        }
                    }
                    
                    LayoutInflater inflater = getLayoutInflater();
                    // The translate frame sits in a full-size container added after the canvas and
                    // tester, so it draws on top; it stays invisible until a widget is selected.
                    mTranslateGuideLine = (FrameLayout)inflater.inflate(R.layout.layout_ui_translate_mode_edge, null);

                    mGuideLineContainer = new FrameLayout(LKScreenEditorActivity.this);
                    mMainView.addView(mGuideLineContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mGuideLineContainer.addView(mTranslateGuideLine, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mTranslateGuideLine.setVisibility(View.INVISIBLE);
                    
                    // Add menu: half the screen width, with a height equal to the root's height
                    // minus rainbow_container's height, aligned bottom right, starting GONE.
                    mWidgetAddMenu = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_ui_widget_add, null);
                    mWidgetAddMenu.setVisibility(View.GONE);
                    
                    // The panel height comes from the root minus rainbow_container. The panel
                    // widths below use the full screen width, not the canvas width.
                    float screenHeight = (mRootView.getHeight() - findViewById(R.id.rainbow_container).getHeight()) * 1.0f; 
                    
                    width = screenSize.x * 0.5f;
                    flp = new FrameLayout.LayoutParams((int)width, (int)screenHeight);
                    
                    flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                    mSideControllerContainer.addView(mWidgetAddMenu, flp);
                    
                    // The same listener is attached below to each direct child of menu_add_root,
                    // so a new menu entry needs only a matching case in the switch.
                    final ViewGroup addMenuRoot = (ViewGroup)mWidgetAddMenu.findViewById(R.id.menu_add_root);
                    
                    // Cancel slides the menu out and returns to the editor.
                    mWidgetAddMenu.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeWidgetAddMenu(true);
                            openEditor(true);
                        }
                    });
                    
                    // Shared handler for every add-menu entry. A view id maps either to a new
                    // widget or, for effect entries, to unlockEffectType; an id matching neither
                    // leaves both unset, and the click then does nothing beyond the tracking call.
                    View.OnClickListener ocl = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            
                            LKWidget widget = null;
                            int unlockEffectType = -1;
                            switch(v.getId()) {
                            // Display Widgets
                            case R.id.menu_add_image_widget:
                                widget = new LKImageWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_text_widget:
                                widget = new LKTextWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_memo_widget:
                                widget = new LKMemoWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_dclock_widget:
                                widget = new LKClockWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_aclock_widget:
                                widget = new LKAnalogClockWidget(LKScreenEditorActivity.this, null);
                                break;
                                
                            case R.id.menu_add_date_widget:
                                widget = new LKDateWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_weather_widget:
                                widget = new LKWeatherWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_calendar_widget:
                                widget = new LKCalendarWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_battery_widget:
                                widget = new LKBatteryWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_music_player_widget:
                                widget = new LKMusicPlayerWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_messages_widget:
                                widget = new LKMessagesWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_appicon_widget:
                                widget = new LKAppIconWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_flash_widget:
                                widget = new LKFlashWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_ringer_widget:
                                widget = new LKRingerWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_wifi_widget:
                                widget = new LKWifiWidget(LKScreenEditorActivity.this, null);
                                break;
                            // Interaction Widgets
                            case R.id.menu_add_image_unlock_widget:
                                widget = new LKImageUnlockWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_slide_unlock_widget:
                                widget = new LKSlideUnlockWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_number_unlock_widget:
                                widget = new LKNumberUnlockWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_add_pattern_unlock_widget:
                                widget = new LKPatternUnlockWidget(LKScreenEditorActivity.this, null);
                                break;
                            case R.id.menu_effect_circle:
                            case R.id.menu_effect_snow:
                            case R.id.menu_effect_star:
                            case R.id.menu_effect_blur:
                            case R.id.menu_effect_music:
                            case R.id.menu_effect_bubble:
                            case R.id.menu_effect_flower:
                            case R.id.menu_effect_heart:
                            case R.id.menu_effect_brush:
                            case R.id.menu_effect_cloud:
                            case R.id.menu_effect_colorball:
                                // The clicked view's id itself serves as the effect type and is
                                // resolved to an effect class below.
                                unlockEffectType = v.getId();
                                break;
                            }
                            
                            if(widget == null) {
                                // Effects are not added as widgets. The chosen effect goes into
                                // the tester window for preview, and only the tester's OK button
                                // applies it to the canvas.
                                if(unlockEffectType != -1) {
                                    LKLockScreenUnlockEffect effect;
                                    if(unlockEffectType == R.id.menu_effect_circle) {
                                        effect = new LKLockScreenUnlockEffectCircle(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_snow) {
                                        effect = new LKLockScreenUnlockEffectSnow(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_bubble) {
                                        effect = new LKLockScreenUnlockEffectBubble(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_star) {
                                        effect = new LKLockScreenUnlockEffectStar(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_flower) {
                                        effect = new LKLockScreenUnlockEffectFlower(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_heart) {
                                        effect = new LKLockScreenUnlockEffectHeart(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_blur) {
                                        effect = new LKLockScreenUnlockEffectBlur(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_music) {
                                        effect = new LKLockScreenUnlockEffectMusic(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_brush) {
                                        effect = new LKLockScreenUnlockEffectBrush(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_cloud) {
                                        effect = new LKLockScreenUnlockEffectCloud(LKScreenEditorActivity.this, null);
                                    } else if(unlockEffectType == R.id.menu_effect_colorball) {
                                        effect = new LKLockScreenUnlockEffectColorBall(LKScreenEditorActivity.this, null);
                                    } else {
                                        effect = new LKLockScreenUnlockEffectSnow(LKScreenEditorActivity.this, null);
                                    }
                                    effect.setTargetView(mEditor);
                                    
                                    // An effect and an unlock widget are handled as alternatives.
                                    // If the canvas already has an unlock widget, Yes removes
                                    // every unlock widget before previewing, while No returns to
                                    // the editor and leaves the new effect unused.
                                    if(mEditor.hasUnlockWidget()) {
                                        final LKLockScreenUnlockEffect addingEffect = effect;
                                        HNKDialog hd = new HNKDialog(LKScreenEditorActivity.this);
                                        hd.setTitle(R.string.lk_screen_editor_unlock_widget_replace);
                                        hd.setPositiveButton(R.string.hnk_yes, new HNKDialog.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog dialog, int which) {
                                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                                mEditor.removeAllUnlockWidgets();
                                                // The tester container is emptied before the new
                                                // effect view is added, so only one effect plays
                                                // there.
                                                mUnlockerTestContainer.removeAllViews();
                                                openEffectPreviewWindow(addingEffect);
                                                openEditor(true);
                                            }
                                        });
                                        hd.setNegativeButton(R.string.hnk_no, new HNKDialog.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog dialog, int which) {
                                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                                openEditor(true);
                                            }
                                        });
                                        hd.show();
                                    } else {
                                        mUnlockerTestContainer.removeAllViews();
                                        openEffectPreviewWindow(effect);
                                        openEditor(true);
                                    }
                                }
                                
                            } else {
                                // A type-0 project may hold at most four widgets. With four
                                // already present, the fifth is refused: nothing is added and the
                                // upgrade links are shown instead.
                                if(LKAppManager.getProjectType() == 0 &&
                                        mEditor.getWidgetCount() >= 4) {
                                    HNKMarketLinkDialog md = new HNKMarketLinkDialog(LKScreenEditorActivity.this);
                                    md.setTitle(getString(R.string.tm_general_get_pro_short));
                                    md.setMessage(getString(R.string.tm_general_get_pro));
                                    md.addPlayStoreLink("com.example.lockscreen.pro");
                                    
                                    if(LKAppManager.USE_TSTORE_PURCHASE)
                                        md.addTStoreLinkWithAppId("TSTORE_APP_ID_PLACEHOLDER");
                                    
                                    md.show();
                                } else {
                                    // A new LKUnlockWidget on a canvas that already has an unlock
                                    // widget asks to replace all of them; widgets that are not
                                    // unlock widgets are added directly.
                                    if(mEditor.hasUnlockWidget() && widget instanceof LKUnlockWidget) {
                                        final LKWidget addingWidget = widget;
                                        HNKDialog hd = new HNKDialog(LKScreenEditorActivity.this);
                                        hd.setTitle(R.string.lk_screen_editor_unlock_widget_replace);
                                        hd.setPositiveButton(R.string.hnk_yes, new HNKDialog.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog dialog, int which) {
                                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                                mEditor.removeAllUnlockWidgets();
                                                setActiveModifyTarget(addingWidget, LAYOUT_MODIFIER_ALL, false);
                                                mEditor.addWidget(addingWidget, true, false);
                                                openEditor(true);
                                            }
                                        });
                                        hd.setNegativeButton(R.string.hnk_no, new HNKDialog.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog dialog, int which) {
                                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                                openEditor(true);
                                            }
                                        });
                                        hd.show();
                                    } else {
                                        // The new widget is made the target with all four handles,
                                        // then added to the canvas, and the editor is brought
                                        // back.
                                        setActiveModifyTarget(widget, LAYOUT_MODIFIER_ALL, false);
                                        mEditor.addWidget(widget, true, false);
                                        openEditor(true);
                                    }
                                }
                                // Runs right after the dialog is shown or the widget is added,
                                // before any dialog answer arrives.
                                updateWidgetOptionMenu();
                            }
                        
                        }
                    };
                    
                    for(int i=0;i<addMenuRoot.getChildCount();i++) {
                        View v = addMenuRoot.getChildAt(i);
                        v.setOnClickListener(ocl);
                    }
                    
                    // Widget config panel: 75% of the screen width, with the same height and
                    // anchor as the add menu.
                    mWidgetConfigView = getLayoutInflater().inflate(R.layout.layout_ui_widget_general_config, null);
                    mWidgetConfigView.setVisibility(View.GONE);
                    
                    // Recomputed with the same formula for each panel.
                    screenHeight = (mRootView.getHeight() - findViewById(R.id.rainbow_container).getHeight()) * 1.0f;
                    
                    width = screenSize.x * 0.75f;
                    flp = new FrameLayout.LayoutParams((int)width, (int)screenHeight);
                    flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                    mSideControllerContainer.addView(mWidgetConfigView, flp);
                    
                    // An empty click listener still makes the panel clickable, so taps on its
                    // background are consumed instead of reaching the views beneath.
                    mWidgetConfigView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                        }
                    });
                    
                    // Effect config panel: 70% of the screen width.
                    mEffectConfigView = getLayoutInflater().inflate(R.layout.layout_ui_effect_general_config, null);
                    mEffectConfigView.setVisibility(View.GONE);
                    
                    screenHeight = (mRootView.getHeight() - findViewById(R.id.rainbow_container).getHeight()) * 1.0f;
                    
                    width = screenSize.x * 0.7f;
                    flp = new FrameLayout.LayoutParams((int)width, (int)screenHeight);
                    flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                    mSideControllerContainer.addView(mEffectConfigView, flp);
                    
                    mEffectConfigView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                        }
                    });
                    
                    // Once every panel exists, the editor starts in editing mode without
                    // animation.
                    openEditor(false);
                    
                }
            });
            
            // The title view may be absent from the layout; the null check skips it.
            TextView titleView = (TextView)findViewById(R.id.editor_widget_title);
            if(titleView != null) {
                titleView.setText(mProjectName);
            }
            
            findViewById(R.id.editor_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    showExitDialog();
                }
            });
            
            // The add button toggles: a tap while the menu is open returns to the editor.
            findViewById(R.id.editor_widget_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    if(mWidgetAddMenuOpened) {
                        openEditor(true);
                    } else {
                        openWidgetAddMenu(true);
                    }
                    
                    mEditor.invalidate();
                }
            });
            
            // Option-bar buttons act on getActiveModifyTarget() and do nothing without a
            // selection; in that case updateWidgetOptionMenu also dims and disables the bar.
            mWidgetOptionContainer.findViewById(R.id.btn_widget_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    LKWidget widget = getActiveModifyTarget();
                    if(widget != null) {
                        // The panel is opened with its preview area visible before
                        // updateWidgetConfigView fills it.
                        openWidgetConfig(true, true);
                        updateWidgetConfigView(widget);
                    }
                }
            });
            
            mWidgetOptionContainer.findViewById(R.id.btn_widget_move_to_front).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    LKWidget widget = getActiveModifyTarget();
                    if(widget != null) {
                        widget.forceBringToFront();
                    }
                }
            });
            
            mWidgetOptionContainer.findViewById(R.id.btn_widget_move_to_bottom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    LKWidget widget = getActiveModifyTarget();
                    if(widget != null) {
                        widget.forceBringToBottom();                        
                    }
                }
            });
            
            mWidgetOptionContainer.findViewById(R.id.btn_widget_save_style).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    LKWidget widget = getActiveModifyTarget();
                    if(widget != null) {
                        // Exports the widget's style into the shared saved-widget folder and
                        // reports the outcome in a toast.
                        if(widget.exportWidgetStyle(new File(LKAppManager.APP_SAVED_WIDGET_DATA_PATH))) {
                            LKAppManager.showToast(R.string.lk_screen_editor_widget_save_style_success);
                        } else {
                            LKAppManager.showToast(R.string.lk_screen_editor_widget_save_style_failed);
                        }
                    }
                }
            });
            
            mWidgetOptionContainer.findViewById(R.id.btn_widget_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    final LKWidget widget = getActiveModifyTarget();
                    if(widget != null) {
                        HNKDialog hd = new HNKDialog(LKScreenEditorActivity.this);
                        hd.setTitle(R.string.lk_screen_editor_delete_widget);
                        
                        hd.setPositiveButton(R.string.hnk_yes, new HNKDialog.OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                // The selection is cleared before removal, so no handle or
                                // translate frame stays bound to the removed widget.
                                setActiveModifyTarget(null, LAYOUT_MODIFIER_NONE, false);
                                mEditor.removeWidget(widget);
                                updateWidgetOptionMenu();
                            }
                        });
                        hd.setNegativeButton(R.string.hnk_no, null);
                        hd.show();
                    }
                    
                }
            });
            
            // Queued refresh of the option bar. If it runs before mEditor exists,
            // updateWidgetOptionMenu returns without change, and openEditor refreshes the bar
            // again later.
            post(mWidgetOptionContainer, new Runnable() {
                @Override
                public void run() {
                    updateWidgetOptionMenu();
                }
            });

            FrameLayout adLayout = (FrameLayout)findViewById(R.id.ad_view);
            // Project type 0 gets a banner; for any other type the ad slot is hidden entirely.
            if(LKAppManager.getProjectType() == 0) {
                if(HNKAdManager.USE_IGAWORKS_BANNER) {
                    mBannerAdIgaw = new HNKAdBannerViewIgaw(this, HNKAdManager.ID_IGAWORKS_BANNER);
                    adLayout.addView(mBannerAdIgaw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    mBannerAd = new HNKAdBannerView(this);
                    adLayout.addView(mBannerAd, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
            
        }
    }
    
    /**
     * Fills the effect config panel for the effect under test. Edits go to tmpPropSet, a copy of
     * the tester effect's properties, so Cancel leaves the effect unchanged, while OK copies the
     * edited set back. Both buttons return to the editor and restart effect. Does nothing when
     * effect or mUnlockerTestEffect is null.
     */
    public void updateEffectConfigView(final LKLockScreenUnlockEffect effect) {
        if(effect == null || mUnlockerTestEffect == null) return;
        
        // The effect is stopped while its settings are edited; both buttons below restart it.
        effect.stopEffect();
        
        final LinearLayout controllerContainer = (LinearLayout)mEffectConfigView.findViewById(R.id.layout_controller_container);
        final View btnOk = mEffectConfigView.findViewById(R.id.btn_ok);
        final View btnCancel = mEffectConfigView.findViewById(R.id.btn_cancel);
        
        final LKEffectPropSet tmpPropSet = new LKEffectPropSet();
        tmpPropSet.copyPropSetFrom(mUnlockerTestEffect.getPropSet());
        // The controls are built against the copy, not the live property set.
        View configView = mUnlockerTestEffect.getConfigView(tmpPropSet);
        
        // Old controls are removed, so only the current effect's config view is shown.
        controllerContainer.removeAllViews();
        controllerContainer.addView(configView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // The listeners are reassigned on every call, so they refer to the latest effect and the
        // latest copy.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUnlockerTestEffect.getPropSet().copyPropSetFrom(tmpPropSet);
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                
                openEditor(true);
                effect.startEffect();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                openEditor(true);
                effect.startEffect();
            }
        });
        
        mWidgetConfigView.invalidate();
    }
    
    /**
     * Fills the widget config panel for widget. A low-quality clone becomes the live preview, and
     * the property controls edit the clone's set. OK copies that set into the real widget and lays
     * it out again, while Cancel returns to the editor with the widget untouched. A null widget is
     * ignored.
     */
    public void updateWidgetConfigView(final LKWidget widget) {
        if(widget == null) return;
        
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        
        TextView view = (TextView)mWidgetConfigView.findViewById(R.id.txt_configuration_title);
        TextView subtitle = (TextView)mWidgetConfigView.findViewById(R.id.txt_configuration_subtitle);
        
        LinearLayout previewWidgetContainer = (LinearLayout)mWidgetConfigView.findViewById(R.id.layout_widget_preview_container);
        LinearLayout controllerContainer = (LinearLayout)mWidgetConfigView.findViewById(R.id.layout_controller_container);
        ScrollView controllerContainerScrollView = (ScrollView)mWidgetConfigView.findViewById(R.id.scrollview_controller_container);
        View btnOk = mWidgetConfigView.findViewById(R.id.btn_ok);
        View btnCancel = mWidgetConfigView.findViewById(R.id.btn_cancel);
        
        subtitle.setText(widget.mWidgetType + " " + getString(R.string.lk_screen_editor_general_config_subtitle));
        
        // Any previous preview clone is destroyed first, so only one clone exists at a time.
        if(mWidgetConfigPreviewWidget != null) {
            mWidgetConfigPreviewWidget.destroy();
        }
        
        mWidgetConfigPreviewWidget = widget.cloneWidget();
        // Low render quality applies only to the preview clone; the canvas widget keeps its own
        // setting.
        mWidgetConfigPreviewWidget.setRenderQuality(LKWidget.RENDER_QUALITY_LOW);
        previewWidgetContainer.removeAllViews();
        
        float previewWidth;
        float previewHeight;
        
        // Preview height is width times getWidgetRatio. Ratios under 1 take 60% of the screen
        // width, and others take 20% of the screen height. Example on 1080x1920: ratio 0.5 gives
        // 648x324, and ratio 2 gives height 384 and width 192.
        if(widget.getWidgetRatio() < 1.0f) {
            previewWidth = screenSize.x * 0.6f;
            previewHeight = previewWidth * widget.getWidgetRatio();
        } else {
            previewHeight = screenSize.y * 0.2f;
            previewWidth = previewHeight / widget.getWidgetRatio();
        }
        
        // The preview area's background depends on the alpha of bgcolor, which defaults to 0. A
        // fully transparent colour gets a solid 0xFF555555 fill; any other gets the repeating
        // transparent-pattern drawable.
        int bgColor = mWidgetConfigPreviewWidget.getPropSet().getProperty("bgcolor", 0).getIntegerValue();
        
        if(Color.alpha(bgColor) == 0) {
            previewWidgetContainer.setBackgroundColor(0xFF555555);
        } else {
            previewWidgetContainer.setBackgroundResource(R.drawable.repeat_transparent_lighter);
        }
        
        previewWidgetContainer.addView(mWidgetConfigPreviewWidget, (int)previewWidth, (int)previewHeight);
        // Controls come from the clone's LKWidgetPropSet, so edits reach the preview and not the
        // canvas widget.
        View configView = ((LKWidgetPropSet)mWidgetConfigPreviewWidget.getPropSet()).getConfigView(this, mWidgetConfigPreviewWidget);
        
        controllerContainer.removeAllViews();
        controllerContainer.addView(configView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The clone is laid out after it is added. The null check covers a close that nulls the
        // field before this runs.
        post(mWidgetConfigPreviewWidget, new Runnable() {
            @Override
            public void run() {
                if(mWidgetConfigPreviewWidget != null) {
                    mWidgetConfigPreviewWidget.layoutWidgetProperties(false);
                }
            }
        });
        
        // The scroll is reset, so each widget's controls start at the top.
        controllerContainerScrollView.scrollTo(0, 0);
        
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                
                // The clone's set is copied into the real widget, which is then laid out again;
                // the clone is left for closeWidgetConfig to destroy.
                widget.getPropSet().copyPropSetFrom(mWidgetConfigPreviewWidget.getPropSet());
                widget.layoutWidgetProperties(false);
                
                openEditor(true);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                openEditor(true);
            }
        });
        
        // The panel's view is reused by every call, so each call rebuilds the preview, the
        // controls and both listeners.
        mWidgetConfigView.invalidate();
        
    }
    
    /**
     * Hiding the whole guide layer hides the translate frame and the corner handles together.
     */
    private void hideGuideLines() {
        mGuideLineContainer.setVisibility(View.INVISIBLE);
    }
    private void showGuideLines() {
        mGuideLineContainer.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the add menu. It closes the effect tester at once and closes the editor and both
     * config panels. The menu then slides to (0,0) while fading to alpha 1 over 300, the guide
     * layer is hidden and the touch guide switches. If the menu is already open, nothing happens.
     */
    public void openWidgetAddMenu(boolean anim) {
        if(!mWidgetAddMenuOpened) {
            closeEffectPreviewWindow(false);
            closeEditor(anim);
            closeWidgetConfig(anim);
            closeEffectConfig(anim);
            
            // Any animation still running on the menu is ended before a new one is created, so two
            // animations do not compete for its translation and alpha.
            mAnimationManager.finishAnimations(mWidgetAddMenu);
            if(anim) {
                mWidgetAddMenu.setVisibility(View.VISIBLE);
                
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mWidgetAddMenu);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0, 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(1));
                
            } else {
                mWidgetAddMenu.setVisibility(View.VISIBLE);
                
                mWidgetAddMenu.setTranslationX(0);
                mWidgetAddMenu.setTranslationY(0);
                mWidgetAddMenu.setAlpha(1.0f);
            }
            
            mWidgetAddMenuOpened = true;
            hideGuideLines();
            // The editor has just been closed, so this refresh leaves the option bar disabled.
            updateWidgetOptionMenu();
            mTouchGuideView.setGuide(LKTouchGuideView.GUIDE_INDEX_ADD_WIDGET);
        }
    }
    
    /**
     * Slides the menu right by its own width while fading it out; it turns GONE and the guide
     * layer returns only in the finish callback. The non-animated path sets the end state directly
     * and does not change the guide layer.
     */
    public void closeWidgetAddMenu(boolean anim) {
        if(mWidgetAddMenuOpened) {
            mAnimationManager.finishAnimations(mWidgetAddMenu);
            
            if(anim) {
                mWidgetAddMenu.setVisibility(View.VISIBLE);
                
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mWidgetAddMenu);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(mWidgetAddMenu.getWidth(), 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0));
                
                a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
                    @Override
                    public void run() {
                        mWidgetAddMenu.setVisibility(View.GONE);
                        showGuideLines();
                    }
                });
                
            } else {
                mWidgetAddMenu.setVisibility(View.GONE);
                mWidgetAddMenu.setTranslationX(mWidgetAddMenu.getWidth());
                mWidgetAddMenu.setTranslationY(0);
                mWidgetAddMenu.setAlpha(0.0f);
            }
            
            mWidgetAddMenuOpened = false;
            updateWidgetOptionMenu();
        }
    }
    
    /**
     * Opens the widget config panel; preview decides whether the preview box is visible. Callers
     * fill the panel afterwards with updateWidgetConfigView. Unlike openEffectConfig, it also
     * closes the effect tester.
     */
    public void openWidgetConfig(boolean anim, boolean preview) {
        if(!mWidgetConfigOpened) {
            closeEffectPreviewWindow(false);
            closeEditor(anim);
            closeWidgetAddMenu(anim);
            
            mAnimationManager.stopAnimations(mWidgetConfigView);
            if(anim) {
                mWidgetConfigView.setVisibility(View.VISIBLE);
                
                // from right to center
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mWidgetConfigView);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0, 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(1));
            } else {
                mWidgetConfigView.setVisibility(View.VISIBLE);
                
                mWidgetConfigView.setTranslationX(0);
                mWidgetConfigView.setTranslationY(0);
                mWidgetConfigView.setAlpha(1.0f);
            }
            // Set on every open, since the same panel view serves every caller.
            mWidgetConfigView.findViewById(R.id.layout_widget_preview_container).setVisibility(preview ? View.VISIBLE : View.GONE);
            
            mWidgetConfigOpened = true;
            
            updateWidgetOptionMenu();
            hideGuideLines();
            
            mTouchGuideView.setGuide(LKTouchGuideView.GUIDE_INDEX_WIDGET_OPTION);
        }
    }
    
    /**
     * Opens the effect config panel over the tester window, which stays open beneath it; the
     * widget config panel is not closed here. The panel's content comes from
     * updateEffectConfigView.
     */
    public void openEffectConfig(boolean anim) {
        if(!mEffectConfigOpened) {
            closeEditor(anim);
            closeWidgetAddMenu(anim);
            
            mAnimationManager.stopAnimations(mEffectConfigView);
            if(anim) {
                mEffectConfigView.setVisibility(View.VISIBLE);
                
                // from right to center
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mEffectConfigView);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0, 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(1));
                
            } else {
                mEffectConfigView.setVisibility(View.VISIBLE);
                
                mEffectConfigView.setTranslationX(0);
                mEffectConfigView.setTranslationY(0);
                mEffectConfigView.setAlpha(1.0f);
            }
            
            mEffectConfigOpened = true;
            
            updateEffectOptionMenu();
            hideGuideLines();
            
            mTouchGuideView.setGuide(LKTouchGuideView.GUIDE_INDEX_WIDGET_OPTION);
        }
    }
    
    /**
     * Closing releases the preview clone: after the slide-out finishes when animated, and at once
     * otherwise.
     */
    public void closeWidgetConfig(boolean anim) {
        if(mWidgetConfigOpened) {
            mAnimationManager.stopAnimations(mWidgetConfigView);
            if(anim) {
                mWidgetConfigView.setVisibility(View.VISIBLE);
                
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mWidgetConfigView);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(mWidgetConfigView.getWidth(), 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0));
                
                a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
                    @Override
                    public void run() {
                        mWidgetConfigView.setVisibility(View.GONE);
                        if(mWidgetConfigPreviewWidget != null) {
                            mWidgetConfigPreviewWidget.destroy();
                            mWidgetConfigPreviewWidget = null;
                        }
                        
                        showGuideLines();
                    }
                });
            } else {
                mWidgetConfigView.setVisibility(View.GONE);
                mWidgetConfigView.setTranslationX(mWidgetConfigView.getWidth());
                mWidgetConfigView.setTranslationY(0);
                mWidgetConfigView.setAlpha(0.0f);
                
                if(mWidgetConfigPreviewWidget != null) {
                    mWidgetConfigPreviewWidget.destroy();
                    mWidgetConfigPreviewWidget = null;
                }
                
            }
            
            mWidgetConfigOpened = false;
            updateWidgetOptionMenu();
        }
    }
    
    /**
     * Counterpart of closeWidgetConfig for the effect panel; there is no clone to release here.
     */
    public void closeEffectConfig(boolean anim) {
        if(mEffectConfigOpened) {
            mAnimationManager.stopAnimations(mEffectConfigView);
            if(anim) {
                mEffectConfigView.setVisibility(View.VISIBLE);
                
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mEffectConfigView);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(mEffectConfigView.getWidth(), 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0));
                
                a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
                    @Override
                    public void run() {
                        mEffectConfigView.setVisibility(View.GONE);
                        showGuideLines();
                    }
                });
            } else {
                mEffectConfigView.setVisibility(View.GONE);
                mEffectConfigView.setTranslationX(mEffectConfigView.getWidth());
                mEffectConfigView.setTranslationY(0);
                mEffectConfigView.setAlpha(0.0f);
            }
            
            mEffectConfigOpened = false;
            updateEffectOptionMenu();
        }
    }
    
    /**
     * Returns to editing. It unlocks canvas edits, closes all three panels, slides the canvas back
     * to (0,0) at alpha 1 and fades the dim overlay to 0. The effect tester window is left alone,
     * so a running preview stays visible.
     */
    public void openEditor(boolean anim) {
        if(!mEditorOpened) {
            mEditor.setEditLock(false);
            
            closeWidgetAddMenu(anim);
            closeWidgetConfig(anim);
            closeEffectConfig(anim);
            
            // Animations on the canvas and the dim overlay are ended before new ones start.
            mAnimationManager.finishAnimations(mEditor);
            mAnimationManager.finishAnimations(mMainViewDim);
            
            if(anim) {
                mEditor.setVisibility(View.VISIBLE);
                
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mEditor);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0, 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(1));
                
                a = mAnimationManager.createAnimation(mMainViewDim);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0));
            } else {
                mEditor.setVisibility(View.VISIBLE);
                
                // 1px offset rather than 0
                mEditor.setTranslationX(1);
                mEditor.setTranslationY(1);
                mEditor.setAlpha(1.0f);
            }
            
            mEditorOpened = true;
            updateWidgetOptionMenu();
        }
    }
    
    /**
     * Pushes the canvas aside for a panel. Edits are locked, the canvas slides left by half its
     * width and fades to 0.3, and the dim overlay rises to 0.5. Example: a 777px-wide canvas moves
     * to x = -388.5.
     */
    public void closeEditor(boolean anim) {
        if(mEditorOpened) {
            mEditor.setEditLock(true);
            
            mAnimationManager.finishAnimations(mEditor);
            mAnimationManager.finishAnimations(mMainViewDim);
            
            if(anim) {
                mEditor.setVisibility(View.VISIBLE);
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mEditor);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0 - mEditor.getWidth() * 0.5f, 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0.3f));
                
                a = mAnimationManager.createAnimation(mMainViewDim);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0.5f));
            } else {
                mEditor.setVisibility(View.VISIBLE);
                mEditor.setTranslationX(-mEditor.getWidth() * 0.5f);
                mEditor.setTranslationY(0);
                mEditor.setAlpha(0.5f);
                
            }
            
            mEditorOpened = false;
            updateWidgetOptionMenu();
        }
    }
    
    /**
     * Slides the option bar down from above into place. The bar starts in the open state, so this
     * runs only after closeWidgetOptionMenu.
     */
    public void openWidgetOptionMenu(boolean anim) {
        if(!mWidgetOptionContainerOpened) {

            mAnimationManager.stopAnimations(mWidgetOptionContainer);
            if(anim) {
                mWidgetOptionContainer.setVisibility(View.VISIBLE);
                
                // from top to center
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mWidgetOptionContainer);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0, 0));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(1));
                
            } else {
                mWidgetOptionContainer.setVisibility(View.VISIBLE);
                mWidgetOptionContainer.setTranslationY(0);
                mWidgetOptionContainer.setAlpha(1.0f);
            }
            
            mWidgetOptionContainerOpened = true;
        }
    }
    
    /**
     * Slides the bar up by its own height while fading it; GONE is set when the animation ends.
     */
    public void closeWidgetOptionMenu(boolean anim) {
        if(mWidgetOptionContainerOpened) {
            mAnimationManager.stopAnimations(mWidgetOptionContainer);
            if(anim) {
                mWidgetOptionContainer.setVisibility(View.VISIBLE);
                
                HNKAnimation a;
                
                a = mAnimationManager.createAnimation(mWidgetOptionContainer);
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0, - mWidgetOptionContainer.getHeight()));
                
                a.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT,
                        new HNKPoint(0));
                
                a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
                    @Override
                    public void run() {
                        mWidgetOptionContainer.setVisibility(View.GONE);
                    }
                });
            } else {
                mWidgetOptionContainer.setVisibility(View.GONE);
                mWidgetOptionContainer.setTranslationY(0 - mWidgetOptionContainer.getHeight());
                mWidgetOptionContainer.setAlpha(0.0f);
            }
            
            mWidgetOptionContainerOpened = false;
        }
    }
    
    /**
     * Exit dialog with three choices. Save writes the layout and finishes, unless a type-0 project
     * has more than four widgets; then the upgrade dialog appears and nothing is written. Don't
     * Save finishes without writing, and Cancel only closes the dialog.
     */
    public void showExitDialog() {
        HNKDialog hd = new HNKDialog(LKScreenEditorActivity.this);
        hd.setTitle(R.string.lk_screen_editor_exit);
        
        hd.setPositiveButton(R.string.hnk_save, new HNKDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                if(LKAppManager.getProjectType() == 0 &&
                        mEditor.getWidgetCount() > 4) {
                    HNKMarketLinkDialog md = new HNKMarketLinkDialog(LKScreenEditorActivity.this);
                    md.setTitle(getString(R.string.tm_general_get_pro_short));
                    md.setMessage(getString(R.string.tm_general_get_pro));
                    md.addPlayStoreLink("com.example.lockscreen.pro");
                    
                    if(LKAppManager.USE_TSTORE_PURCHASE)
                        md.addTStoreLinkWithAppId("TSTORE_APP_ID_PLACEHOLDER");
                    
                    md.show();
                } else {
                    // Written to mProjectPath, the same path onCreate checked when choosing
                    // between template and load.
                    mEditor.writeToFile(new File(mProjectPath));
                    finish();
                }
            }
        });
        
        hd.setNeutralButton(R.string.hnk_dont_save, new HNKDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                finish();
            }
        });
        
        hd.setNegativeButton(R.string.hnk_cancel, null);
        hd.show();
    }
    
    /**
     * Back is handled in priority order: advance the touch guide, leave effect config, close the
     * effect tester, leave the add menu or widget config. Only after those does it deselect, close
     * the tester and ask about exiting. It never finishes the activity directly.
     */
    @Override
    public void onBackPressed() {
        if(mTouchGuideView.isShown()) {
            mTouchGuideView.showNextAction();
        } else {
            if(mEffectConfigOpened) {
                // Returning from effect config restarts the test effect that
                // updateEffectConfigView stopped.
                openEditor(true);
                if(mUnlockerTestEffect != null) {
                    mUnlockerTestEffect.startEffect();
                }
            } else if(mEffectTesterOpened) {
                closeEffectPreviewWindow(true);
            } else if(mWidgetAddMenuOpened || mWidgetConfigOpened) {
                openEditor(true);
            } else {
                setActiveModifyTarget(null, LAYOUT_MODIFIER_NONE, false);
                closeEffectPreviewWindow(true);
                showExitDialog();
            }
        }
    }
    
    /**
     * Menu key: advances the guide, returns to the editor from the add menu or widget config, or
     * opens the add menu with no selection and widget config for the selected widget. The key is
     * consumed even before mEditor exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_MENU:
            if(mEditor != null) {
                if(mTouchGuideView.isShown()) {
                    mTouchGuideView.showNextAction();
                } else if(mWidgetAddMenuOpened || mWidgetConfigOpened) {
                    openEditor(true);
                } else {
                    LKWidget widget = getActiveModifyTarget();
                    if(widget == null) {
                        openWidgetAddMenu(true);
                    } else {
                        openWidgetConfig(true, true);
                        updateWidgetConfigView(widget);
                    }
                }
            }
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * At most one banner field is ever non-null, so the else chains reach whichever one exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if(mBannerAdIgaw != null) {
            mBannerAdIgaw.resume();
        } else if(mBannerAd != null) {
            mBannerAd.reloadAd();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if(mBannerAdIgaw != null) {
            mBannerAdIgaw.pause();
        } else if(mBannerAd != null) {
            mBannerAd.pause();
        }
    }
    
    /**
     * Releases the canvas and any banner, then nulls the fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(mEditor != null) {
            mEditor.destroy();
        }
        mEditor = null;
        
        if(mBannerAdIgaw != null) {
            mBannerAdIgaw.destroy();
        }
        if(mBannerAd != null) {
            mBannerAd.destroy();
        }
        
        mBannerAdIgaw = null;
        mBannerAd = null;
    }
    
    /**
     * Results are passed on to the waiting property set, with resultCode placed before requestCode
     * in the call; with nothing registered, the result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(mResultWaitingProperty != null) {
            mResultWaitingProperty.onActivityResult(this, resultCode,
                    requestCode, data);
        }
    }
    
    /**
     * Used by a property that starts another activity and expects its result here; a later call
     * replaces the earlier one.
     */
    public void setActivityResultWaitingProperty(LKPropSet property) {
        mResultWaitingProperty = property;
    }
    
    public HNKAnimationManager getAnimManager() {
        return mAnimationManager;
    }
    
    /**
     * Keeps the option bar and the effect buttons in step with the editor state. With the editor
     * closed or no selection, the bar drops to alpha 0.3 and the bar and each direct child are
     * disabled; otherwise they return to alpha 1 and are enabled. Does nothing before mEditor
     * exists.
     */
    public void updateWidgetOptionMenu() {
        if(mEditor != null) {
            if(!mEditorOpened || getActiveModifyTarget() == null) {
                mWidgetOptionContainer.setAlpha(0.3f);
                mWidgetOptionContainer.setEnabled(false);
                for(int i=0;i<mWidgetOptionContainer.getChildCount();i++) {
                    mWidgetOptionContainer.getChildAt(i).setEnabled(false);
                }
            } else {
                mWidgetOptionContainer.setAlpha(1.0f);
                mWidgetOptionContainer.setEnabled(true);
                for(int i=0;i<mWidgetOptionContainer.getChildCount();i++) {
                    mWidgetOptionContainer.getChildAt(i).setEnabled(true);
                }
            }
            
            if(mEditor.hasUnlockWidget()) {
                // No effect is marked as selected while an unlock widget exists
                updateEffectSelectionButtons(null);
            } else {
                // Mark the editor's current unlock effect as selected
                LKLockScreenUnlockEffect effect = mEditor.getUnlockEffect();
                updateEffectSelectionButtons(effect);
            }
        }
    }
    
    public void updateEffectOptionMenu() {
        if(mEditor == null) return;
    }
    
    /**
     * Selects each effect button whose class the effect is an instance of and deselects the rest;
     * null deselects all eleven. The unavailable note is hidden on every call.
     */
    public void updateEffectSelectionButtons(LKLockScreenUnlockEffect effect) {
        View v = mWidgetAddMenu.findViewById(R.id.menu_effect_bubble);
        if(effect instanceof LKLockScreenUnlockEffectBubble) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_circle);
        if(effect instanceof LKLockScreenUnlockEffectCircle) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_snow);
        if(effect instanceof LKLockScreenUnlockEffectSnow) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_star);
        if(effect instanceof LKLockScreenUnlockEffectStar) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_flower);
        if(effect instanceof LKLockScreenUnlockEffectFlower) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_heart);
        if(effect instanceof LKLockScreenUnlockEffectHeart) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_blur);
        if(effect instanceof LKLockScreenUnlockEffectBlur) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_music);
        if(effect instanceof LKLockScreenUnlockEffectMusic) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_brush);
        if(effect instanceof LKLockScreenUnlockEffectBrush) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_cloud);
        if(effect instanceof LKLockScreenUnlockEffectCloud) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        v = mWidgetAddMenu.findViewById(R.id.menu_effect_colorball);
        if(effect instanceof LKLockScreenUnlockEffectColorBall) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }
        
        mWidgetAddMenu.findViewById(R.id.menu_effect_unavailable).setVisibility(View.GONE);
    }
    
    /**
     * Puts effect into the tester window and starts it. The previous test effect is destroyed and
     * the selection cleared. If the canvas's current effect has the same type, its properties seed
     * the new effect, so the preview starts from the current settings. A null effect is ignored.
     */
    public void openEffectPreviewWindow(LKLockScreenUnlockEffect effect) {
        if(effect == null) return;
        
        // Only one test effect exists at a time; the old one is destroyed before it is replaced.
        if(mUnlockerTestEffect != null) {
            mUnlockerTestEffect.destroy();
            mUnlockerTestEffect = null;
        }
        
        mUnlockerTestEffect = effect;
        setActiveModifyTarget(null, LAYOUT_MODIFIER_NONE, false);
        LKLockScreenUnlockEffect currentEffect = mEditor.getUnlockEffect();
        if(currentEffect != null &&
                currentEffect.getEffectType().equals(mUnlockerTestEffect.getEffectType())) {
            LKEffectPropSet propSet = mUnlockerTestEffect.getPropSet();
            if(propSet != null) {
                propSet.copyPropSetFrom(currentEffect.getPropSet());
            }
        }
        
        // The window is shown at alpha 0 on a hardware layer. Its fade key begins at 300 instead
        // of 0 and ramps alpha linearly to 1, and the layer is dropped when it ends.
        getAnimManager().stopAnimations(mUnlockerTestWindow);
        mUnlockerTestContainer.addView(mUnlockerTestEffect, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mUnlockerTestEffect.startEffect();
        
        mUnlockerTestWindow.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mUnlockerTestWindow.setVisibility(View.VISIBLE);
        mUnlockerTestWindow.setAlpha(0);
        
        HNKAnimation anim = getAnimManager().createAnimation(mUnlockerTestWindow);
        anim.addKey(300, 300, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
            @Override
            public void step(float ratio) {
                mUnlockerTestWindow.setAlpha(ratio);
            }
        });
        
        anim.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
            @Override
            public void run() {
                mUnlockerTestWindow.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        
        // OK: a type-0 project cannot apply a pro effect and gets the upgrade dialog, with the
        // tester left open. Otherwise the effect goes to mEditor and the field is cleared before
        // closing, so the close's finish callback does not destroy the effect the canvas now
        // holds.
        mUnlockerTestWindow.findViewById(R.id.btn_effect_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                
                if(mUnlockerTestEffect != null) {
                    if(LKAppManager.getProjectType() == 0 &&
                            mUnlockerTestEffect.isProEffect()) {
                        HNKMarketLinkDialog md = new HNKMarketLinkDialog(LKScreenEditorActivity.this);
                        md.setTitle(getString(R.string.tm_general_require_pro));
                        md.setMessage(getString(R.string.tm_general_get_pro));
                        md.addPlayStoreLink("com.example.lockscreen.pro");
                        
                        if(LKAppManager.USE_TSTORE_PURCHASE)
                            md.addTStoreLinkWithAppId("TSTORE_APP_ID_PLACEHOLDER");
                        
                        md.show();
                    } else {
                        LKAppManager.showToast(mUnlockerTestEffect.getEffectName() +
                                " " + getString(R.string.lk_effect_applied));
                        
                        mEditor.setUnlockEffect(mUnlockerTestEffect);
                        mUnlockerTestEffect.stopEffect();
                        mUnlockerTestEffect = null;
                        
                        closeEffectPreviewWindow(true);
                    }
                }
            }
        });
        
        // Config: a type-0 project sees a prompt whose Continue still opens the config panel and
        // whose Cancel only dismisses it; other projects go straight to the panel.
        mUnlockerTestWindow.findViewById(R.id.btn_effect_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                
                if(LKAppManager.getProjectType() == 0) {
                    HNKDialog hd = new HNKDialog(LKScreenEditorActivity.this);
                    hd.setTitle(R.string.tm_general_require_pro);
                    hd.setMessage(R.string.tm_general_require_pro_to_effect);
                    
                    hd.setPositiveButton(R.string.hnk_move, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            HNKMarketLinkDialog md = new HNKMarketLinkDialog(LKScreenEditorActivity.this);
                            md.setTitle(getString(R.string.tm_general_get_pro_short));
                            md.addPlayStoreLink("com.example.lockscreen.pro");
                            
                            if(LKAppManager.USE_TSTORE_PURCHASE)
                                md.addTStoreLinkWithAppId("TSTORE_APP_ID_PLACEHOLDER");
                            
                            md.show();
                        }
                    });
                    
                    hd.setNeutralButton(R.string.hnk_continue, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            openEffectConfig(true);
                            updateEffectConfigView(mUnlockerTestEffect);
                        }
                    });
                    
                    hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                        }
                    });
                    
                    hd.show();
                } else {
                    openEffectConfig(true);
                    updateEffectConfigView(mUnlockerTestEffect);
                }
                
            }
        });
        
        // The config button is shown only when the effect can build a config view; getConfigView
        // is probed with a null property set.
        boolean hasConfig = mUnlockerTestEffect.getConfigView(null) != null;
        if(!hasConfig) {
            mUnlockerTestWindow.findViewById(R.id.btn_effect_config).setVisibility(View.GONE);
        } else {
            mUnlockerTestWindow.findViewById(R.id.btn_effect_config).setVisibility(View.VISIBLE);
        }
        
        // Cancel stops the effect, and the close then destroys it and clears the field.
        mUnlockerTestWindow.findViewById(R.id.btn_effect_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                if(mUnlockerTestEffect != null) {
                    mUnlockerTestEffect.stopEffect();
                }
                closeEffectPreviewWindow(true);
            }
        });
        // Set last, so closeEffectPreviewWindow and onBackPressed treat the tester as open from
        // here on.
        mEffectTesterOpened = true;
    }
    
    /**
     * Fades the tester from its current alpha to 0 over 300, then hides it and destroys any effect
     * still held; without animation this happens at once. Starting from getAlpha means a close
     * during the fade-in does not jump back to full opacity: at alpha 0.4 the fade runs from 0.4
     * to 0.
     */
    public void closeEffectPreviewWindow(boolean anim) {
        if(mEffectTesterOpened) {
            getAnimManager().stopAnimations(mUnlockerTestWindow);
            if(anim) {
                mUnlockerTestWindow.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                HNKAnimation a = getAnimManager().createAnimation(mUnlockerTestWindow);
                final float initAlpha = mUnlockerTestWindow.getAlpha();
                a.addKey(0, 300, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                    @Override
                    public void step(float ratio) {
                        mUnlockerTestWindow.setAlpha(initAlpha * (1.0f - ratio));
                    }
                });
                
                a.setOnFinishCallback(new HNKAnimation.AnimationCallback() {
                    @Override
                    public void run() {
                        mUnlockerTestWindow.setLayerType(View.LAYER_TYPE_NONE, null);
                        mUnlockerTestWindow.setVisibility(View.GONE);
                        
                        if(mUnlockerTestEffect != null) {
                            mUnlockerTestEffect.destroy();
                            mUnlockerTestEffect = null;
                        }
                    }
                });
                
            } else {
                mUnlockerTestWindow.setVisibility(View.GONE);
                if(mUnlockerTestEffect != null) {
                    mUnlockerTestEffect.destroy();
                    mUnlockerTestEffect = null;
                }
            }
            
            mEffectTesterOpened = false;
        }
    }
    
    /**
     * Frames widget with the translate outline, or hides the outline for null. The work is posted
     * to the widget so its bounds are read after layout. The canvas's offset inside mMainView is
     * added because the guide layer covers the whole main view, not just the canvas.
     */
    public void setTranslateGuideline(final LKWidget widget) {
        if(widget == null) {
            mTranslateGuideLine.setVisibility(View.GONE);
        } else {
            widget.post(new Runnable() {
                @Override
                public void run() {
                    mTranslateGuideLine.setVisibility(View.VISIBLE);

                    int widgetWidth = widget.getWidth();
                    int widgetHeight = widget.getHeight();
                    int widgetLeft = widget.getLeft();
                    int widgetTop = widget.getTop();
                    
                    // Example: a widget at (50,120) in a canvas whose left and top are (151,35)
                    // gets margins of (201,155).
                    int widgetPosX = widgetLeft + mEditor.getLeft();
                    int widgetPosY = widgetTop + mEditor.getTop();
                    
                    // The frame is placed by margins with top-left gravity, so no translation is
                    // involved.
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)mTranslateGuideLine.getLayoutParams();
                    flp.width = widgetWidth;
                    flp.height = widgetHeight;
                    flp.gravity = Gravity.TOP | Gravity.LEFT;
                    flp.leftMargin = widgetPosX;
                    flp.topMargin = widgetPosY;
                    
                    mGuideLineContainer.updateViewLayout(mTranslateGuideLine, flp);
                }
            });
        }
    }
    
    public LKWidget getActiveModifyTarget() {
        return mActiveModifyingWidget;
    }
    
    /**
     * Moves the four handles to widget's corners, but only while it is the selected widget and
     * handles are shown, or when force is set. The handles sit just outside the widget: left and
     * top handles are shifted out by a full handle size, and right and bottom handles start at the
     * edge.
     */
    public void updateModifers(LKWidget widget, boolean force) {
        if(mActiveModifyingWidget == widget && (force || mEnabledLayoutModifier != LAYOUT_MODIFIER_NONE)) {
            final int modifierSize = getResources().getDimensionPixelOffset(R.dimen.editor_layout_modifier_size);
            // Example: handle size 48, widget at (10,20) sized 100x60, canvas at (150,40). That
            // gives left 160, top 60, right 260 and bottom 120, so the left-top handle goes to
            // (112,12).
            final int left = widget.getLeft() + mEditor.getLeft();
            final int top = widget.getTop() + mEditor.getTop();
            final int right = left + widget.getWidth();
            final int bottom = top + widget.getHeight();
            
            // LEFT TOP
            mLayoutModifiers[0].setTranslationX(left - modifierSize);
            mLayoutModifiers[0].setTranslationY(top - modifierSize);
            // RIGHT TOP
            mLayoutModifiers[1].setTranslationX(right);
            mLayoutModifiers[1].setTranslationY(top - modifierSize);
            // LEFT BOTTOM
            mLayoutModifiers[2].setTranslationX(left - modifierSize);
            mLayoutModifiers[2].setTranslationY(bottom);
            // RIGHT BOTTOM
            mLayoutModifiers[3].setTranslationX(right);
            mLayoutModifiers[3].setTranslationY(bottom);
        }
    }
    
    /**
     * Selects widget, or deselects on null, and shows the handles named in the enabledModifiers
     * mask, optionally with an entry animation. It needs the posted setup to have run, because the
     * handles go into mGuideLineContainer and the positions use mEditor. It also moves translate
     * mode to the new widget, lays it out and refreshes the option bar.
     */
    public void setActiveModifyTarget(final LKWidget widget, int enabledModifiers, boolean enableAnim) {
        // Handles are created once, invisible, at editor_layout_modifier_size and alpha 0.95, in
        // the slot order the LAYOUT_MODIFIER bits map to.
        if(mLayoutModifiers == null) {
            mLayoutModifiers = new LinearLayout[4];
            mLayoutModifiers[0] = new LinearLayout(this);
            mLayoutModifiers[1] = new LinearLayout(this);
            mLayoutModifiers[2] = new LinearLayout(this);
            mLayoutModifiers[3] = new LinearLayout(this);
            
            mLayoutModifiers[0].setBackgroundResource(R.drawable.icon_layout_modifier_left_top);
            mLayoutModifiers[1].setBackgroundResource(R.drawable.icon_layout_modifier_right_top);
            mLayoutModifiers[2].setBackgroundResource(R.drawable.icon_layout_modifier_left_bottom);
            mLayoutModifiers[3].setBackgroundResource(R.drawable.icon_layout_modifier_right_bottom);
            
            mLayoutModifiers[0].setVisibility(View.INVISIBLE);
            mLayoutModifiers[1].setVisibility(View.INVISIBLE);
            mLayoutModifiers[2].setVisibility(View.INVISIBLE);
            mLayoutModifiers[3].setVisibility(View.INVISIBLE);
            
            int size = getResources().getDimensionPixelOffset(R.dimen.editor_layout_modifier_size);
            mGuideLineContainer.addView(mLayoutModifiers[0], size, size);
            mGuideLineContainer.addView(mLayoutModifiers[1], size, size);
            mGuideLineContainer.addView(mLayoutModifiers[2], size, size);
            mGuideLineContainer.addView(mLayoutModifiers[3], size, size);
            
            mLayoutModifiers[0].setAlpha(0.95f);
            mLayoutModifiers[1].setAlpha(0.95f);
            mLayoutModifiers[2].setAlpha(0.95f);
            mLayoutModifiers[3].setAlpha(0.95f);
        }

        // Listeners capture the widget, so they are rebuilt only when the target changes. Each
        // handle keeps the opposite edges fixed: handle 0 moves the left and top edges, and handle
        // 3 moves the right and bottom edges.
        if(mActiveModifyingWidget != widget) {
            mLayoutModifiers[0].setOnTouchListener(getWidgetResizeTouchListener(widget, false, false));
            mLayoutModifiers[1].setOnTouchListener(getWidgetResizeTouchListener(widget, true, false));
            mLayoutModifiers[2].setOnTouchListener(getWidgetResizeTouchListener(widget, false, true));
            mLayoutModifiers[3].setOnTouchListener(getWidgetResizeTouchListener(widget, true, true));
        }
        
        final int modifierSize = getResources().getDimensionPixelOffset(R.dimen.editor_layout_modifier_size);
        // With no widget every corner collapses to 0; each caller in this class passes
        // LAYOUT_MODIFIER_NONE with null, so the handles are hidden then.
        final int left = widget != null ? widget.getLeft() + mEditor.getLeft() : 0;
        final int top = widget != null ? widget.getTop() + mEditor.getTop() : 0;
        final int right = left + (widget != null ? widget.getWidth() : 0);
        final int bottom = top + (widget != null ? widget.getHeight() : 0);
        
        if((enabledModifiers & LAYOUT_MODIFIER_LEFT_TOP) != 0) {
            mLayoutModifiers[0].setVisibility(View.VISIBLE);
            // Animated entry: the handle fades in over 200 while sliding 25px from outside its
            // corner to its resting place, diagonally from the upper left for this one; the other
            // three mirror it.
            if(enableAnim) {
                mLayoutModifiers[0].setAlpha(0);
                final float initX = left - modifierSize;
                final float initY = top - modifierSize;
                HNKAnimation anim = getAnimManager().createAnimation();
                anim.addKey(0, 200, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                    @Override
                    public void step(float ratio) {
                        mLayoutModifiers[0].setAlpha(ratio);
                        // At ratio 0 the handle is 25px left of and above its target; at ratio 1
                        // it sits exactly on it.
                        mLayoutModifiers[0].setTranslationX(initX - (1.0f - ratio) * 25.0f);
                        mLayoutModifiers[0].setTranslationY(initY - (1.0f - ratio) * 25.0f);
                    }
                });
            }
        } else {
            mLayoutModifiers[0].setVisibility(View.INVISIBLE);
        }
        if((enabledModifiers & LAYOUT_MODIFIER_RIGHT_TOP) != 0) {
            mLayoutModifiers[1].setVisibility(View.VISIBLE);
            if(enableAnim) {
                mLayoutModifiers[1].setAlpha(0);
                final float initX = right;
                final float initY = top - modifierSize;
                HNKAnimation anim = getAnimManager().createAnimation();
                anim.addKey(0, 200, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                    @Override
                    public void step(float ratio) {
                        mLayoutModifiers[1].setAlpha(ratio);
                        mLayoutModifiers[1].setTranslationX(initX + (1.0f - ratio) * 25.0f);
                        mLayoutModifiers[1].setTranslationY(initY - (1.0f - ratio) * 25.0f);
                    }
                });
            }
        } else {
            mLayoutModifiers[1].setVisibility(View.INVISIBLE);
        }
        if((enabledModifiers & LAYOUT_MODIFIER_LEFT_BOTTOM) != 0) {
            mLayoutModifiers[2].setVisibility(View.VISIBLE);
            if(enableAnim) {
                mLayoutModifiers[2].setAlpha(0);
                final float initX = left - modifierSize;
                final float initY = bottom;
                HNKAnimation anim = getAnimManager().createAnimation();
                anim.addKey(0, 200, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                    @Override
                    public void step(float ratio) {
                        mLayoutModifiers[2].setAlpha(ratio);
                        mLayoutModifiers[2].setTranslationX(initX - (1.0f - ratio) * 25.0f);
                        mLayoutModifiers[2].setTranslationY(initY + (1.0f - ratio) * 25.0f);
                    }
                });
            }
        } else {
            mLayoutModifiers[2].setVisibility(View.INVISIBLE);
        }
        if((enabledModifiers & LAYOUT_MODIFIER_RIGHT_BOTTOM) != 0) {
            mLayoutModifiers[3].setVisibility(View.VISIBLE);
            if(enableAnim) {
                mLayoutModifiers[3].setAlpha(0);
                final float initX = right;
                final float initY = bottom;
                HNKAnimation anim = getAnimManager().createAnimation();
                anim.addKey(0, 200, HNKAnimation.KEY_EASE_LINEAR, new HNKAnimation.CustomAnimCallback() {
                    @Override
                    public void step(float ratio) {
                        mLayoutModifiers[3].setAlpha(ratio);
                        mLayoutModifiers[3].setTranslationX(initX + (1.0f - ratio) * 25.0f);
                        mLayoutModifiers[3].setTranslationY(initY + (1.0f - ratio) * 25.0f);
                    }
                });
            }
        } else {
            mLayoutModifiers[3].setVisibility(View.INVISIBLE);
        }
        
        // The new state is stored only after the handles are updated, so the listener check above
        // compared against the previous target.
        mEnabledLayoutModifier = enabledModifiers;
        mActiveModifyingWidget = widget;
        
        // Translate mode is cleared on every widget and then set on the target alone, so at most
        // one widget is movable.
        Vector<LKWidget> allWidgets = mEditor.getAllWidgets();
        for(int i=0;i<allWidgets.size();i++) {
            allWidgets.get(i).mTranslateMode = false;
        }
        setTranslateGuideline(null);
        if(widget != null) {
            widget.mTranslateMode = true;
            setTranslateGuideline(widget);
            
            widget.layoutWidgetProperties(false);
            
            // The option bar is refreshed here only for a non-null target; the main-view tap and
            // delete callers refresh it themselves after deselecting.
            updateWidgetOptionMenu();
        }
        
    }
    
    /**
     * Builds the drag listener for one corner handle; fixLeft and fixTop say which edges stay in
     * place. With the left edge fixed, dragging changes only width; otherwise width and position_x
     * change together, so the right edge stays. Sizes and positions are whole grid cells measured
     * from the values read at ACTION_DOWN, so rounding never accumulates.
     */
    private View.OnTouchListener getWidgetResizeTouchListener(final LKWidget widget, final boolean fixLeft, final boolean fixTop) {
        return new View.OnTouchListener() {
            // Raw touch-down coordinates and the widget's grid size and position at that moment,
            // kept per listener for the current drag.
            float mInitDownX, mInitDownY;
            int mInitNumGridX, mInitNumGridY;
            int mInitGridPosX, mInitGridPosY;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mInitDownX = event.getRawX();
                    mInitDownY = event.getRawY();
                    
                    // Missing properties default to 40x80 at (0,0), matching the template
                    // background size.
                    mInitNumGridX = widget.getPropSet().getProperty("width", 40).getIntegerValue();
                    mInitNumGridY = widget.getPropSet().getProperty("height", 80).getIntegerValue();
                    
                    mInitGridPosX = widget.getPropSet().getProperty("position_x", 0).getIntegerValue();
                    mInitGridPosY = widget.getPropSet().getProperty("position_y", 0).getIntegerValue();
                    
                    setTranslateGuideline(widget);
                    
                    // While dragging, only the grabbed handle stays visible: fixed left and top
                    // means the right-bottom handle, and so on for the other three.
                    int enabledLayoutModifier = LAYOUT_MODIFIER_NONE;
                    if(fixLeft && fixTop) {
                        enabledLayoutModifier = LAYOUT_MODIFIER_RIGHT_BOTTOM;
                    }
                    if(fixLeft && !fixTop) {
                        enabledLayoutModifier = LAYOUT_MODIFIER_RIGHT_TOP;
                    }
                    if(!fixLeft && fixTop) {
                        enabledLayoutModifier = LAYOUT_MODIFIER_LEFT_BOTTOM;
                    }
                    if(!fixLeft && !fixTop) {
                        enabledLayoutModifier = LAYOUT_MODIFIER_LEFT_TOP;
                    }
                    
                    // Reselecting the same widget keeps its listeners and only hides the other
                    // three handles.
                    setActiveModifyTarget(widget, enabledLayoutModifier, false);
                } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - mInitDownX;
                    float dy = event.getRawY() - mInitDownY;
                    
                    float gridWidth = mEditor.getGridWidth();
                    float gridHeight = mEditor.getGridHeight();
                    
                    // Pixel offsets are rounded to whole cells. Example: with 20px cells, dragging
                    // the left-top handle by dx = -45 gives -2.25, rounded to -2, so width grows
                    // by 2 and position_x drops by 2.
                    int dxInNumGrid = Math.round(dx / gridWidth);
                    int dyInNumGrid = Math.round(dy / gridHeight);
                    
                    if(fixLeft) {
                        // A change that would make the size zero or negative is skipped for that
                        // axis, so the widget keeps at least one cell; the other axis still
                        // updates.
                        if(mInitNumGridX + dxInNumGrid > 0) {
                            widget.getPropSet().setProperty("width", Integer.valueOf(mInitNumGridX + dxInNumGrid));
                        }
                    } else {
                        if(mInitNumGridX - dxInNumGrid > 0) {
                            widget.getPropSet().setProperty("width", Integer.valueOf(mInitNumGridX - dxInNumGrid));
                            widget.getPropSet().setProperty("position_x", Integer.valueOf(mInitGridPosX + dxInNumGrid));
                        }
                    }
                    if(fixTop) {
                        if(mInitNumGridY + dyInNumGrid > 0) {
                            widget.getPropSet().setProperty("height", Integer.valueOf(mInitNumGridY + dyInNumGrid));
                        }
                    } else {
                        if(mInitNumGridY - dyInNumGrid > 0) {
                            widget.getPropSet().setProperty("height", Integer.valueOf(mInitNumGridY - dyInNumGrid));
                            widget.getPropSet().setProperty("position_y", Integer.valueOf(mInitGridPosY + dyInNumGrid));
                        }
                    }
                    
                    // The frame and the layout follow every move; layout uses false while dragging
                    // and true on release.
                    setTranslateGuideline(widget);
                    widget.layoutWidgetProperties(false);
                    
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // On release the frame is hidden, then reshown by setActiveModifyTarget, which
                    // also brings back all four handles with the entry animation.
                    setTranslateGuideline(null);
                    widget.layoutWidgetProperties(true);
                    
                    setActiveModifyTarget(widget, LAYOUT_MODIFIER_ALL, true);
                }
                
                // Every event is consumed, so the handle keeps receiving the MOVE and UP events of
                // the same gesture.
                return true;
            }
        };
    }
    
}
