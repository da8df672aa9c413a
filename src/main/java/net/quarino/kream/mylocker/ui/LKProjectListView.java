/*
 * Builds the home screen that shows the user's saved themes (projects) as a grid of thumbnail
 * tiles and handles every action on them. Tapping a tile stores its name in CURRENT_PROJECT_NAME
 * and slides up a bottom menu with a dimmed backdrop and an enlarged preview. The menu buttons
 * edit, rename or copy, delete, apply or share that name, and most of them then clear the
 * selection and rebuild the grid. Thumbnails load lazily as the scroll position changes and are
 * kept in a synchronized map that is emptied on every rebuild. Sharing either uploads the theme
 * through a form dialog or reuses a stored server index, then turns that index into a code, a link
 * or an app message.
 */
package net.quarino.kream.mylocker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKPermissionManager;
import net.quarino.kream.mylocker.LKProjectManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.mylocker.ui.layouteditor.LKScreenEditorActivity;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.ThemeHubShareManager;
import net.quarino.kream.themehub.lib.ui.ThemeHubActivity;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKAsyncImageLoader;
import net.quarino.kream.util.HNKPoint;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.animation.HNKAnimation;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.server.HNKUrlShortener;
import net.quarino.kream.util.share.KakaoLinkManager;
import net.quarino.kream.util.transform.HNKScrollView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;
import net.quarino.kream.util.view.HNKSlideLayout;

/**
 * A slide layout with several layers: the list layout and a dim overlay sit on the main page, the
 * enlarged preview and a loading cover sit on the top layer, and the action menu is a slide view
 * anchored to the bottom edge.
 */
public class LKProjectListView extends HNKSlideLayout {
    /**
     * The two upload modes are compared by value in showThemeHubUploadDialog. Private mode shows
     * the time-limit note and the password row and uploads with an expiry of 3. Hub mode shows the
     * approval note, hides the password row and uploads with an expiry of 0.
     */
    public static int UPLOAD_MODE_PRIVATE = 1;
    public static int UPLOAD_MODE_THEMEHUB = 2;

    /**
     * Overwritten by every updateProjectList pass (2, 3 or 4 columns by project count). It sets
     * each cell's width and height and the number of tiles force-loaded after a rebuild, which is
     * its square.
     */
    private int NUM_ITEM_IN_ROW = 2 ;//프로젝트 아이템 갯수메트릭스 정의 (세로 x 가로)
    /**
     * Lower bound on the number of grid rows, so an empty list still lays out one full row. With
     * zero projects and two columns, the add tile plus one spacer fill that row.
     */
    private final int MIN_NUM_SHELF = 1;
    private final int PROJECT_ITEM_PADDING;
    /**
     * Pixel height read from resources. In the shown code it only serves as the divisor in
     * updateProjectList's row estimate, not as the real height of a tile.
     */
    private final int PROJECT_ITEM_HEIGHT;

    /**
     * Null means nothing is selected. selectProject sets it, hideMenu resets it to null, and the
     * menu handlers read it when they run, so a handler can see a newer value than the one shown
     * when its dialog opened.
     */
    private String CURRENT_PROJECT_NAME = null; //현재 선택된 테마
    /**
     * Fixed English locale, so the last-modified label always prints digits in year-month-day
     * order, whatever the device language.
     */
    private final SimpleDateFormat mDateFormat;

    private LinearLayout mMainLayout;
    private View mDimView;
    private LinearLayout mLoadingCover;
    private HNKScrollView mMainScrollView;
    private LinearLayout mMyThemeLayout;
    private LinearLayout mProjectMenuView;
    private Activity mActivity;
    private FrameLayout mSelectedItemContainer;
    private ImageView mSelectedItemImage;
    private TextView mSelectedItemText;
    private TextView mSelectedItemDate;
    /**
     * The handler and runnable work as a pair for debouncing: the scroll listener removes the
     * pending runnable and posts it again, so only the last qualifying scroll event triggers a
     * thumbnail pass.
     */
    private Handler mScrollHandler = null;
    private Runnable mScrollCallback = null;
    /**
     * Keys have the form type + "_" + name, and here the type is always "MyTheme". This map owns
     * its bitmaps: the remove and clear methods recycle them before dropping the entries.
     */
    private HashMap<String, Bitmap> mThumbnailCache = new HashMap<String, Bitmap>();
    /**
     * Holds one inflated tile view per grid index in grid order, including indices where a
     * different view ends up in the grid. A tile's tag holds its running image loader, and a
     * non-null tag means a load is in flight.
     */
    private Vector<View> mProjectItemViewList = new Vector<View>();

    public LKProjectListView(Activity activity) {
        super(activity);

        // Pixel sizes are resolved once here; the remaining layout sizes are computed from the
        // live screen size on each pass.
        this.PROJECT_ITEM_PADDING = getResources().getDimensionPixelOffset(R.dimen.project_item_padding);
        this.PROJECT_ITEM_HEIGHT = getResources().getDimensionPixelOffset(R.dimen.project_item_height);
        this.mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        this.mActivity = activity;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        // Inflated without a parent; it is attached later through addOnMainPageView, after the
        // slide view and top layer have been set up.
        this.mMainLayout = (LinearLayout) inflater.inflate(R.layout.layout_ui_project_list, null);
        this.mMainScrollView = (HNKScrollView) this.mMainLayout.findViewById(R.id.project_layout_scrollview);
        this.mMyThemeLayout = (LinearLayout) this.mMainLayout.findViewById(R.id.project_layout_my_themes);

        ImageView logoView = (ImageView) this.mMainLayout.findViewById(R.id.img_mylocker_icon);
        // The logo starts 150 px above its place and is animated back to zero by the delayed
        // runnable at the end of the constructor.
        logoView.setTranslationY(-150);
        if (LKAppManager.isPro())
            logoView.setImageResource(R.drawable.icon_mylocker_pro);

        setEaseFuncOpen(2);
        setEaseFuncClose(1);

        LinearLayout btnNewTheme = (LinearLayout) this.mMainLayout.findViewById(R.id.project_layout_btn_new_project);
        LinearLayout btnThemeHub = (LinearLayout) this.mMainLayout.findViewById(R.id.project_layout_btn_theme_hub);
        LinearLayout btnSetting = (LinearLayout) this.mMainLayout.findViewById(R.id.project_layout_btn_setting);

        //새로운 테마 아이콘
        btnNewTheme.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the click with the tracker before any check, so denied-permission taps
                // are tracked as well.
                HNKActionTracker.pushTrackingItem(Thread.currentThread());

                // Without storage permission this only requests it and returns. No dialog opens,
                // so the user has to tap again once the permission is granted. The other buttons
                // follow the same pattern.
                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else {
                    HNKDialog hd = new HNKDialog(mActivity);
                    hd.setTitle(R.string.tm_project_list_view_press_new_theme_name);

                    final RadioGroup rg;
                    final EditText ed;
                    View vg = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_ui_projectlist_newtheme, null);
                    ed = (EditText)vg.findViewById(R.id.edit_theme_name);
                    rg = (RadioGroup)vg.findViewById(R.id.radio_theme_template);
                    hd.setView(vg);

                    // ButtonAction.STAY keeps the dialog open when a name is rejected, so the user
                    // can fix the text. Only the accepted path closes it, by calling dismiss
                    // itself.
                    hd.setPositiveButton(R.string.hnk_ok, HNKDialog.ButtonAction.STAY, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(final Dialog dialog, int which) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            // The raw field text is used, so a trailing space is kept and can
                            // become part of the project name.
                            final String newTitle = ed.getEditableText().toString();

                            // The format check runs before the existence check, so a name that is
                            // both invalid and taken only gets the invalid-name toast.
                            if (!projectNameValidityChecker(newTitle))
                                LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_invalid_name));
                            else if (LKProjectManager.existsProject(newTitle))
                                LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_exist_name));
                            else {
                                // The keyboard is hidden using the edit field's window token
                                // before the dialog is dismissed, while that token is still
                                // attached.
                                InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                m.hideSoftInputFromWindow(ed.getWindowToken(), 0);

                                dialog.dismiss();
                                // Loading the project and starting the editor are posted 200 ms
                                // later on the main looper, so they run only after this click
                                // handler and the dismiss call have returned.
                                final Handler h = new Handler(mActivity.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The name passed here is one that existsProject just
                                        // reported as absent; the editor is opened on whatever
                                        // state loadProject leaves for it.
                                        LKProjectManager.loadProject(newTitle);
                                        Intent i = new Intent(mActivity, LKScreenEditorActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        // The template extra is the background template or clock
                                        // plus background. No extra is sent when neither is
                                        // checked.
                                        int templateIndex = rg.getCheckedRadioButtonId();
                                        if (templateIndex == R.id.theme_template_bg)
                                            i.putExtra("INPUT_NEW_THEME_TEMPLATE", LKScreenEditorActivity.NEW_THEME_TEMPLATE_BG);
                                        else if (templateIndex == R.id.theme_template_clock_bg)
                                            i.putExtra("INPUT_NEW_THEME_TEMPLATE", LKScreenEditorActivity.NEW_THEME_TEMPLATE_CLOCK_BG);

                                        // This is the same request code startProject uses, so the
                                        // activity's result handling treats both paths alike.
                                        mActivity.startActivityForResult(i, LKProjectListActivity.REQ_LAYOUT_EDITOR_EXIT);
                                    }
                                }, 200);
                            }
                        }
                    });
                    // Cancel only hides the keyboard. The default cancel handling of the dialog
                    // closes it.
                    hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            InputMethodManager m = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            m.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                        }
                    });
                    hd.show();
                }
            }
        });

        // Created on the constructing thread, normally the UI thread, so the debounced thumbnail
        // pass runs there and can touch views.
        this.mScrollHandler = new Handler();
        this.mScrollCallback = new Runnable() {
            @Override
            public void run() {
                // Zero means nothing is force-loaded and the scroll position stays; only tiles
                // near the viewport load.
                updateScrollView(0);
            }
        };
        this.mMainScrollView.setOnScrollChangedListener(new HNKScrollView.OnScrollChangedCallback() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                // Deltas of 0–1 px and of 100 px or more are ignored. For example, a move from
                // y=300 to y=340 (delta 40) schedules a pass, while a jump from 0 to 900 does not.
                if ((Math.abs(y - oldy) <= 1) || (Math.abs(y - oldy) >= 100))
                    return;

                mScrollHandler.removeCallbacks(mScrollCallback);
                // Each qualifying event pushes the pass back by 50 ms, so steady scrolling defers
                // loading until the motion slows or stops.
                mScrollHandler.postDelayed(mScrollCallback, 50);
            }
        });

        btnThemeHub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission check comes before the tracker call here, so denied taps on this
                // button are not tracked.
                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else {
                    HNKActionTracker.pushTrackingItem(Thread.currentThread());
                    // Opened with startActivity and no request code, so the host gets no result
                    // from this screen.
                    Intent i = new Intent(LKProjectListView.this.mActivity, ThemeHubActivity.class);
                    LKProjectListView.this.mActivity.startActivity(i);
                }
            }
        });

        btnSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // REQ_APP_INFO identifies the settings result in the host activity.
                LKProjectListView.this.mActivity.startActivityForResult(new Intent(LKProjectListView.this.mActivity, LKSettingActivity.class), LKProjectListActivity.REQ_APP_INFO);
            }
        });

        // Hardware layers are set only when HNKTransformerWrapper.isHigherAPI() is true. Older
        // devices draw these views without them.
        this.mProjectMenuView = (LinearLayout) inflater.inflate(R.layout.layout_ui_projectlist_bottom_control, null);
        if (HNKTransformerWrapper.isHigherAPI())
            mProjectMenuView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //편집
        this.mProjectMenuView.findViewById(R.id.btn_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                // Opens the editor when the storage check passes and a project is selected.
                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else if (CURRENT_PROJECT_NAME != null && !LKProjectManager.hasNecessaryMaterials(LKProjectManager.getProjectFile(CURRENT_PROJECT_NAME), "layout.xml", new Runnable() {
                    @Override
                    public void run() {
                        startProject(CURRENT_PROJECT_NAME);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        startProject(CURRENT_PROJECT_NAME);
                    }
                }))
                    startProject(CURRENT_PROJECT_NAME);
            }
        });

        //PROJECT_NAME을 수정함.
        this.mProjectMenuView.findViewById(R.id.btn_rename).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else if (CURRENT_PROJECT_NAME != null) {
                    // A plain EditText prefilled with the current name. Because the positive and
                    // neutral buttons share it, one field serves both rename and copy.
                    EditText edit = new EditText(mActivity);
                    edit.setText(CURRENT_PROJECT_NAME);

                    HNKDialog hd = new HNKDialog(mActivity);
                    hd.setTitle(R.string.tm_project_list_view_press_new_theme_name);
                    hd.setView(edit);
                    hd.setPositiveButton(R.string.hnk_change, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            // Both names are read when the button is tapped, not when the dialog
                            // opened.
                            final String srcTitle = CURRENT_PROJECT_NAME;
                            final String dstTitle = edit.getEditableText().toString();

                            // Same checks as for a new theme. The existence check also rejects
                            // renaming to the unchanged name, because that project exists.
                            if (!projectNameValidityChecker(dstTitle))
                                LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_invalid_name));
                            else if (LKProjectManager.existsProject(dstTitle))
                                LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_exist_name));
                            else {
                                // On success and on failure alike, the menu then closes and the
                                // grid is rebuilt, so the grid always reflects what is on disk.
                                boolean success = LKProjectManager.renameProject(srcTitle, dstTitle);
                                if (success)
                                    LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_theme_name_changed));
                                else
                                    LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_theme_failed_to_change_theme_name));

                                // hideMenu must run first, because it clears CURRENT_PROJECT_NAME.
                                // The rebuild posted by updateProjectList then calls hideMenu
                                // again, which is a no-op once the name is null.
                                hideMenu(false);
                                updateProjectList();
                            }
                        }
                    });
                    // The neutral button copies instead of renaming, with the same validation
                    // applied to the typed name.
                    hd.setNeutralButton(R.string.hnk_copy, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            // Permission is checked again at confirm time, because the dialog can
                            // stay open long enough for that state to change.
                            if (!LKPermissionManager.checkStoragePermission())
                                LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                            else {
                                final String srcTitle = CURRENT_PROJECT_NAME;
                                final String dstTitle = edit.getEditableText().toString();

                                if (!projectNameValidityChecker(dstTitle))
                                    LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_invalid_name));
                                else if (LKProjectManager.existsProject(dstTitle))
                                    LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_exist_name));
                                else {
                                    // The source keeps its name and a new project is made under
                                    // dstTitle, whatever the result of the copy.
                                    boolean success = LKProjectManager.copyProject(srcTitle, dstTitle);
                                    if (success)
                                        LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_theme_copied));
                                    else
                                        LKAppManager.showToast(getResources().getString(R.string.tm_project_list_view_theme_failed_to_copy_theme));

                                    hideMenu(false);
                                    updateProjectList();
                                }
                            }
                        }
                    });
                    hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                        }
                    });
                    hd.show();
                }
            }
        });

        //테마를 삭제함.
        this.mProjectMenuView.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else if (CURRENT_PROJECT_NAME != null) {
                    // The title is captured when the dialog opens, so a confirm deletes the
                    // project that the dialog was opened for.
                    final String deletingTitle = CURRENT_PROJECT_NAME;
                    HNKDialog hd = new HNKDialog(mActivity);
                    hd.setTitle(R.string.tm_project_list_view_theme_delete_theme);
                    hd.setPositiveButton(R.string.hnk_remove, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            // No result is checked and no toast is shown; the rebuilt grid is the
                            // only feedback.
                            LKProjectManager.deleteProject(deletingTitle);
                            hideMenu(false);
                            updateProjectList();
                        }
                    });
                    // A null listener leaves cancel to the dialog's own handling.
                    hd.setNegativeButton(R.string.hnk_cancel, null);
                    hd.show();
                }
            }
        });

        //테마를 적용함.
        this.mProjectMenuView.findViewById(R.id.btn_apply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else if (CURRENT_PROJECT_NAME != null) {
                    HNKDialog hd = new HNKDialog(mActivity);
                    hd.setTitle(R.string.tm_project_list_view_theme_apply_theme);
                    hd.setPositiveButton(R.string.hnk_apply, new HNKDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {

                            // Reads the selection when confirm is tapped. The second argument is
                            // true here and false for first-launch seeding in updateProjectList.
                            LKProjectManager.applyProject(CURRENT_PROJECT_NAME, true);

                            // The name shown in the toast is read at the same moment, so it
                            // matches the project just applied.
                            LKAppManager.showToast("[" + CURRENT_PROJECT_NAME + "] " + mActivity.getString(R.string.tm_project_list_view_theme_applied));
                            LKProjectListActivity.REQUEST_INTERSTITIAL_AD_ONRESUME = true; //전면광고 표시요청
                        }
                    });

                    hd.setNegativeButton(R.string.hnk_cancel, null);
                    hd.show();
                }
            }
        });

        //테마를 공유함.
        this.mProjectMenuView.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());

                if (!LKPermissionManager.checkStoragePermission())
                    LKPermissionManager.requestStoragePermission(LKProjectListView.this.mActivity, 0);
                else if (CURRENT_PROJECT_NAME != null) {
                    // The three flags choose which app-specific buttons the share sheet shows. A
                    // flag becomes true only when a send handler from that app's package is
                    // installed.
                    boolean hasKakaoTalk = false;
                    boolean hasKakaoStory = false;
                    boolean hasFaceBook = false;
                    // Any exception during the query is swallowed and leaves the flags false, so
                    // the app-specific buttons are then hidden.
                    try
                    {
                        // The query matches on the send action and the plain-text type. The extra
                        // text only completes the intent and is never sent.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Content to share");

                        PackageManager pm = mActivity.getPackageManager();
                        // Flags 0 means no filtering by match option, so every activity that
                        // accepts the intent is returned.
                        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
                        for(ResolveInfo app:activityList)
                        {
                            String appPackageName = app.activityInfo.applicationInfo.packageName;
                            // The first two checks are an if/else-if, so one package can set at
                            // most one of them. The third check is separate and can be set by the
                            // same entry.
                            if(appPackageName.contains("com.facebook.katana"))
                                hasFaceBook = true;
                            else if(appPackageName.contains("com.kakao.talk"))
                                hasKakaoTalk = true;

                            if(appPackageName.contains("com.kakao.story"))
                                hasKakaoStory = true;
                        }
                    } catch (Exception e) {}

                    // Every share button below closes this dialog with d.cancel(). Most do it
                    // right after starting, but the last button does it only once its link is
                    // ready.
                    final HNKDialog d = new HNKDialog(mActivity);
                    d.setTitle(R.string.hnk_share);
                    ViewGroup vg = (ViewGroup) ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_ui_share_selection, null);
                    if (!hasFaceBook)
                        vg.findViewById(R.id.btn_send_via_facebook).setVisibility(View.GONE);
                    else
                        vg.findViewById(R.id.btn_send_via_facebook).setVisibility(View.VISIBLE);
                    if (!hasKakaoTalk)
                        vg.findViewById(R.id.btn_send_via_kakao).setVisibility(View.GONE);
                    else
                        vg.findViewById(R.id.btn_send_via_kakao).setVisibility(View.VISIBLE);
                    if (!hasKakaoStory)
                        vg.findViewById(R.id.btn_send_via_kakao_story).setVisibility(View.GONE);
                    else
                        vg.findViewById(R.id.btn_send_via_kakao_story).setVisibility(View.VISIBLE);

                    d.setView(vg);
                    // A touch outside the sheet closes it without any share.
                    d.setCanceledOnTouchOutside(true);

                    // Shares a search code: the server index is turned into a short code that is
                    // shown to the user and copied to the clipboard.
                    vg.findViewById(R.id.btn_send_via_search_code).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            // Called with the server index of the uploaded or reused theme,
                            // possibly from a worker thread. Because of that, all the dialog work
                            // is posted to the UI thread.
                            final LKProjectManager.OnUploadFinished uploadFinished = new LKProjectManager.OnUploadFinished() {
                                @Override
                                public void onUploadFinished(final int uploadedIndex) {
                                    try {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // NumberEncoder turns the numeric index into the
                                                // code string that is shown. The same string goes to
                                                // the clipboard only when isHigherAPI() is true.
                                                String code = HNKUtils.NumberEncoder.encode(uploadedIndex);
                                                if (HNKTransformerWrapper.isHigherAPI()) {
                                                    ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText("label", "" + code);
                                                    clipboardManager.setPrimaryClip(clip);
                                                }

                                                HNKDialog hd = new HNKDialog(mActivity);
                                                hd.setTitle(R.string.tm_share_select_search_code);
                                                // The code is shown in the message on every device,
                                                // so users without a clipboard copy can still read
                                                // it.
                                                hd.setMessage(code + "\n\n" + mActivity.getString(R.string.tm_project_list_activity_search_code_message));
                                                hd.setPositiveButton(mActivity.getString(R.string.hnk_ok), new HNKDialog.OnClickListener() {
                                                    @Override
                                                    public void onClick(Dialog dialog, int which) {
                                                        // The share is recorded only when OK is tapped. The
                                                        // record uses the decimal index, the channel
                                                        // "search_code" and an empty share hash.
                                                        ThemeHubServerIOUtils.putSharedItem(LKAppManager.USER_ID, "" + uploadedIndex, "search_code", "");
                                                        HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                                    }
                                                });
                                                hd.show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            try {
                                // Three-way choice, repeated for every upload-based button. An
                                // editable project with a theme id is loaded and sent through the
                                // upload form. A project without a stored original index also goes
                                // through the form, without loading. Otherwise the stored index is
                                // reused and no upload happens.
                                if (LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME) && LKProjectManager.getProjectThemeId(CURRENT_PROJECT_NAME) != null) {
                                    LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                    showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                        @Override
                                        public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                            uploadFinished.onUploadFinished(uploadedId);
                                        }

                                        @Override
                                        public void onAfterCancel() {

                                        }
                                    });
                                } else {
                                    // Null means there is no earlier upload to reuse, so the form
                                    // is shown.
                                    String originalIndex = LKProjectManager.getOriginalThemeIndex(CURRENT_PROJECT_NAME);
                                    if (originalIndex == null) {
                                        showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                            @Override
                                            public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                                uploadFinished.onUploadFinished(uploadedId);
                                            }

                                            @Override
                                            public void onAfterCancel() {

                                            }
                                        });
                                    } else {
                                        // The stored index is parsed and passed to the callback on
                                        // a new thread, so this path never blocks the click
                                        // handler. The callback then starts off the UI thread.
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFinished.onUploadFinished(Integer.parseInt(originalIndex));
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The share sheet closes right away, before any upload or callback has
                            // finished.
                            d.cancel();
                        }
                    });

                    // Builds a web link to the uploaded theme and sends it as an app link through
                    // the messaging app, with the theme thumbnail attached.
                    vg.findViewById(R.id.btn_send_via_kakao).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            final LKProjectManager.OnUploadFinished uploadFinished = new LKProjectManager.OnUploadFinished() {
                                @Override
                                public void onUploadFinished(final int uploadedIndex) {
                                    try {
                                        // Runs on the callback's thread. The thumbnail lookup, the
                                        // share record and the URL shortener are all done there
                                        // before anything is posted to the UI thread.
                                        String thumbPath = ThemeHubServerIOUtils.getThemeThumbPathsFromId(uploadedIndex);
                                        final String sharehash = ThemeHubShareManager.getShareHashKey();
                                        // The hid parameter is the MD5 hash of the index with a
                                        // fixed suffix appended, so the link does not carry the
                                        // raw index. The sharehash ties this share to the record
                                        // stored below.
                                        String path = LKServerIOUtils.getServerConfig().WEB_PROGRAM_SERVER_PATH + "?user=mlk&key=web&hid=" + HNKUtils.getMD5Hash(uploadedIndex + "YOUR_INDEX_HASH_KEY") + "&sharehash=" + sharehash;

                                        String lang = Locale.getDefault().getLanguage();
                                        // The language code is mapped onto three link languages.
                                        // For example, "ko" gives &lang=ko, "ja" gives &lang=ja,
                                        // and "fr" or "zh" fall back to &lang=en.
                                        if(lang.contains("ko"))
                                            path = path + "&lang=ko";
                                        else if(lang.contains("ja"))
                                            path = path + "&lang=ja";
                                        else
                                            path = path + "&lang=en";

                                        // The share is recorded under "kakaotalk" before the URL
                                        // is shortened, so the record exists even if the later
                                        // steps fail.
                                        ThemeHubServerIOUtils.putSharedItem(LKAppManager.USER_ID, "" + uploadedIndex, "kakaotalk", sharehash);

                                        // The link is shortened with the API key from the current
                                        // ThemeHub config. The result is final because the UI
                                        // runnable below captures it.
                                        final String finalPath = HNKUrlShortener.shorten(path, ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
                                        mActivity.runOnUiThread(new Runnable(){
                                            @Override
                                            public void run() {
                                                // The package is checked again at send time. If it
                                                // is missing, a toast is shown and no link is sent.
                                                if (HNKUtils.isPackageExists(mActivity, "com.kakao.talk")) {
                                                    String ment = mActivity.getString(R.string.tm_share_select_other_ment01) + mActivity.getString(R.string.tm_share_select_other_ment02);
                                                    // The app parameters carry the theme id and the same
                                                    // share hash, so opening the link in the app can be
                                                    // matched to this share.
                                                    String appParams = "themeId=" + uploadedIndex + "&shareHash=" + sharehash;
                                                    // The thumbnail is passed with a 240 by 360 size,
                                                    // next to the shortened web link.
                                                    KakaoLinkManager.sendKakaoAppLink(mActivity, ment, thumbPath,  240, 360, finalPath, appParams);
                                                } else
                                                    LKAppManager.showToast(R.string.tm_share_manager_kakao_not_installed);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            try
                            {
                                // Same three-way upload-or-reuse choice as the search-code button.
                                if(LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME) && LKProjectManager.getProjectThemeId(CURRENT_PROJECT_NAME) != null)
                                {
                                    LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                    showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                        @Override
                                        public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                            uploadFinished.onUploadFinished(uploadedId);
                                        }

                                        @Override
                                        public void onAfterCancel() {

                                        }
                                    });
                                }
                                else
                                {
                                    String originalIndex = LKProjectManager.getOriginalThemeIndex(CURRENT_PROJECT_NAME);
                                    if(originalIndex == null)
                                    {
                                        showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                            @Override
                                            public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                                uploadFinished.onUploadFinished(uploadedId);
                                            }

                                            @Override
                                            public void onAfterCancel() {

                                            }
                                        });
                                    }
                                    else
                                    {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFinished.onUploadFinished(Integer.parseInt(originalIndex));
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            // As with the other buttons, the sheet closes before the upload result
                            // arrives.
                            d.cancel();
                        }
                    });

                    vg.findViewById(R.id.btn_send_via_kakao_story).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            // Story variant: it uses the theme's preview images instead of one
                            // thumbnail, and its link has user=ktm instead of user=mlk.
                            final LKProjectManager.OnUploadFinished uploadFinished = new LKProjectManager.OnUploadFinished() {
                                @Override
                                public void onUploadFinished(int uploadedIndex) {
                                    try {
                                        String sharehash = ThemeHubShareManager.getShareHashKey();
                                        // An array of preview paths for the theme, passed as is to
                                        // sendAppDataWithStoryLink.
                                        String[] path = ThemeHubServerIOUtils.getThemePreviewPathsFromId(uploadedIndex);
                                        String h = HNKUtils.getMD5Hash(uploadedIndex + "YOUR_INDEX_HASH_KEY");
                                        // Built like the other web links: hashed index, share
                                        // hash, then a language parameter added below.
                                        String address = LKServerIOUtils.getServerConfig().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=web&hid=" + h + "&sharehash=" + sharehash;

                                        String lang = Locale.getDefault().getLanguage();
                                        if(lang.contains("ko"))
                                            address = address + "&lang=ko";
                                        else if(lang.contains("ja"))
                                            address = address + "&lang=ja";
                                        else
                                            address = address + "&lang=en";

                                        // Recorded under "kakaostory" with the same share hash
                                        // that is put into the link.
                                        ThemeHubServerIOUtils.putSharedItem(LKAppManager.USER_ID, "" + uploadedIndex, "kakaostory", sharehash);

                                        String finalPath = HNKUrlShortener.shorten(address, ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
                                        // Called directly on the callback's thread. Unlike the
                                        // other buttons, nothing is posted to the UI thread here.
                                        ThemeHubShareManager.sendAppDataWithStoryLink(mActivity, path, finalPath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            try
                            {
                                // Same three-way upload-or-reuse choice as the search-code button.
                                if(LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME) && LKProjectManager.getProjectThemeId(CURRENT_PROJECT_NAME) != null)
                                {
                                    LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                    showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                        @Override
                                        public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                            uploadFinished.onUploadFinished(uploadedId);
                                        }

                                        @Override
                                        public void onAfterCancel() {

                                        }
                                    });
                                }
                                else
                                {
                                    String originalIndex = LKProjectManager.getOriginalThemeIndex(CURRENT_PROJECT_NAME);
                                    if(originalIndex == null)
                                    {
                                        showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                            @Override
                                            public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                                uploadFinished.onUploadFinished(uploadedId);
                                            }

                                            @Override
                                            public void onAfterCancel() {

                                            }
                                        });
                                    }
                                    else
                                    {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFinished.onUploadFinished(Integer.parseInt(originalIndex));
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            d.cancel();
                        }
                    });

                    // Publishes to the theme hub. Only editability is checked; no theme id or
                    // stored index is involved.
                    vg.findViewById(R.id.btn_send_via_theme_hub).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            if (LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME)) {
                                LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                // Hub mode with a null callback, so nothing follows a successful
                                // upload in this view.
                                showThemeHubUploadDialog(UPLOAD_MODE_THEMEHUB, null);
                            } else
                                LKAppManager.showToast(R.string.tm_project_manager_not_editable_share_via_themehub);

                            d.cancel();
                        }
                    });

                    //facebook => link share
                    vg.findViewById(R.id.btn_send_via_facebook).setOnClickListener(new OnClickListener()
                    {
                        // Link share to the social app: builds a link with key=fb and sends it to
                        // that app's own send activity.
                        @Override
                        public void onClick(final View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());

                            final LKProjectManager.OnUploadFinished uploadFinished = new LKProjectManager.OnUploadFinished()
                            {
                                @Override
                                public void onUploadFinished(final int uploadedIndex) {
                                    try
                                    {
                                        String sharehash = ThemeHubShareManager.getShareHashKey();
                                        // Same link scheme as the web link, but key=fb selects a
                                        // different web entry point for this app.
                                        String fbookPath = LKServerIOUtils.getServerConfig().WEB_PROGRAM_SERVER_PATH + "?user=mlk&key=fb&hid=" + HNKUtils.getMD5Hash(uploadedIndex + "YOUR_INDEX_HASH_KEY") + "&sharehash=" + sharehash;

                                        String lang = Locale.getDefault().getLanguage();
                                        if(lang.contains("ko"))
                                            fbookPath = fbookPath + "&lang=ko";
                                        else if(lang.contains("ja"))
                                            fbookPath = fbookPath + "&lang=ja";
                                        else
                                            fbookPath = fbookPath + "&lang=en";

                                        // Recorded under "facebook" before shortening, with the
                                        // same share hash as the link.
                                        ThemeHubServerIOUtils.putSharedItem(LKAppManager.USER_ID, "" + uploadedIndex, "facebook", sharehash);

                                        final String finalPath = HNKUrlShortener.shorten(fbookPath, ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
                                        mActivity.runOnUiThread(new Runnable(){
                                            @Override
                                            public void run() {
                                                try
                                                {
                                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("text/plain");
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Content to share");

                                                    String packageName = null;
                                                    String activityName = null;
                                                    // The send handlers are queried again, because the
                                                    // package can change between opening the sheet and
                                                    // the end of the upload.
                                                    PackageManager pm = v.getContext().getPackageManager();
                                                    List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent,0);
                                                    for(ResolveInfo app:activityList)
                                                    {
                                                        String appPackageName = app.activityInfo.applicationInfo.packageName;
                                                        // Stops at the first send activity in the app's
                                                        // package; its class name is used below.
                                                        if(appPackageName.contains("com.facebook.katana"))
                                                        {
                                                            ActivityInfo activity = app.activityInfo;
                                                            packageName = activity.applicationInfo.packageName;
                                                            activityName = activity.name;

                                                            break;
                                                        }
                                                    }

                                                    // If no such activity is found, nothing is sent and
                                                    // no message is shown.
                                                    if(packageName != null && activityName != null)
                                                    {
                                                        Intent it = new Intent(Intent.ACTION_SEND);
                                                        // An explicit class name skips the system chooser
                                                        // and opens that activity directly, with the
                                                        // shortened link as the text.
                                                        it.setClassName(packageName, activityName);
                                                        it.setType("text/plain");
                                                        it.putExtra(Intent.EXTRA_TEXT, finalPath);

                                                        // Started with request code 0, which the host
                                                        // activity receives in its result callback.
                                                        mActivity.startActivityForResult(it, 0);
                                                    }
                                                }
                                                catch(Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            try
                            {
                                if(LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME) && LKProjectManager.getProjectThemeId(CURRENT_PROJECT_NAME) != null)
                                {
                                    LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                    showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                        @Override
                                        public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                            uploadFinished.onUploadFinished(uploadedId);
                                        }

                                        @Override
                                        public void onAfterCancel() {

                                        }
                                    });
                                }
                                else
                                {
                                    String originalIndex = LKProjectManager.getOriginalThemeIndex(CURRENT_PROJECT_NAME);
                                    if(originalIndex == null)
                                    {
                                        showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                            @Override
                                            public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                                uploadFinished.onUploadFinished(uploadedId);
                                            }

                                            @Override
                                            public void onAfterCancel() {

                                            }
                                        });
                                    }
                                    else
                                    {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFinished.onUploadFinished(Integer.parseInt(originalIndex));
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            d.cancel();
                        }
                    });

                    // Copies a shortened web link to the clipboard and shows it in a dialog.
                    vg.findViewById(R.id.btn_send_via_internet).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            // Here the try also covers creating the callback, and the same
                            // upload-or-reuse choice follows inside it.
                            try {
                                final LKProjectManager.OnUploadFinished uploadFinished = new LKProjectManager.OnUploadFinished() {
                                    @Override
                                    public void onUploadFinished(final int uploadedIndex) {
                                        String sharehash = ThemeHubShareManager.getShareHashKey();
                                        // Same web link as the messaging button: user=mlk,
                                        // key=web, hashed index and share hash.
                                        String path = LKServerIOUtils.getServerConfig().WEB_PROGRAM_SERVER_PATH + "?user=mlk&key=web&hid=" + HNKUtils.getMD5Hash(uploadedIndex + "YOUR_INDEX_HASH_KEY") + "&sharehash=" + sharehash;

                                        String lang = Locale.getDefault().getLanguage();
                                        if(lang.contains("ko"))
                                            path = path + "&lang=ko";
                                        else if(lang.contains("ja"))
                                            path = path + "&lang=ja";
                                        else
                                            path = path + "&lang=en";

                                        // Recorded under "internet" with the share hash that is in
                                        // the link.
                                        ThemeHubServerIOUtils.putSharedItem(LKAppManager.USER_ID, "" + uploadedIndex, "internet", sharehash);

                                        final String finalPath = HNKUrlShortener.shorten(path, ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
                                        mActivity.runOnUiThread(new Runnable(){
                                            @Override
                                            public void run() {
                                                try
                                                {
                                                    // The copy happens only when isHigherAPI() is true.
                                                    // The dialog below is shown either way, with the
                                                    // address in its title and message.
                                                    if(HNKTransformerWrapper.isHigherAPI()) {
                                                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                        ClipData clip = ClipData.newPlainText("label", finalPath);
                                                        clipboardManager.setPrimaryClip(clip);
                                                    }

                                                    // A platform AlertDialog rather than HNKDialog. Its
                                                    // OK button only records a tracking item.
                                                    AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
                                                    ab.setTitle(finalPath);
                                                    ab.setMessage(finalPath + "\n\n" + mActivity.getString(R.string.tm_general_address_copied_to_clipboard));
                                                    ab.setPositiveButton(mActivity.getString(R.string.hnk_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                                        }
                                                    });
                                                    ab.show();
                                                } catch(Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                };

                                // Same three-way upload-or-reuse choice as the search-code button.
                                if (LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME) && LKProjectManager.getProjectThemeId(CURRENT_PROJECT_NAME) != null) {
                                    LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                    showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                        @Override
                                        public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                            uploadFinished.onUploadFinished(uploadedId);
                                        }

                                        @Override
                                        public void onAfterCancel() {

                                        }
                                    });
                                } else {
                                    String originalIndex = LKProjectManager.getOriginalThemeIndex(CURRENT_PROJECT_NAME);
                                    if (originalIndex == null) {
                                        showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                            @Override
                                            public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                                uploadFinished.onUploadFinished(uploadedId);
                                            }

                                            @Override
                                            public void onAfterCancel() {

                                            }
                                        });
                                    } else {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFinished.onUploadFinished(Integer.parseInt(originalIndex));
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The sheet closes before the upload result arrives.
                            d.cancel();
                        }
                    });

                    // Sends the link through the system chooser to any app. Unlike the other
                    // buttons, this one leaves the share sheet open until the link is ready.
                    vg.findViewById(R.id.btn_share_other).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
                            final LKProjectManager.OnUploadFinished uploadFinished = new LKProjectManager.OnUploadFinished()
                            {
                                @Override
                                public void onUploadFinished(final int uploadedIndex) {
                                    // Runs on the callback's thread. Hash lookup, share record and
                                    // shortening happen before anything is posted to the UI
                                    // thread.
                                    String sharehash = ThemeHubShareManager.getShareHashKey();
                                    String path = LKServerIOUtils.getServerConfig().WEB_PROGRAM_SERVER_PATH + "?user=mlk&key=web&hid=" + HNKUtils.getMD5Hash(uploadedIndex + "YOUR_INDEX_HASH_KEY") + "&sharehash=" + sharehash;

                                    String lang = Locale.getDefault().getLanguage();
                                    if(lang.contains("ko"))
                                        path = path + "&lang=ko";
                                    else if(lang.contains("ja"))
                                        path = path + "&lang=ja";
                                    else
                                        path = path + "&lang=en";

                                    // Recorded under "other" with the share hash that is in the
                                    // link.
                                    ThemeHubServerIOUtils.putSharedItem(LKAppManager.USER_ID, "" + uploadedIndex, "other", sharehash);

                                    final String finalPath = HNKUrlShortener.shorten(path, ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
                                    mActivity.runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            try
                                            {
                                                Intent it = new Intent(Intent.ACTION_SEND);
                                                it.setType("text/plain");
                                                // The subject is the first promo string, and the
                                                // body is the link with the second promo string
                                                // appended.
                                                it.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.tm_share_select_other_ment01));
                                                it.putExtra(Intent.EXTRA_TEXT, finalPath + mActivity.getString(R.string.tm_share_select_other_ment02));
                                                // The chooser title comes from a third string. If no
                                                // app can handle the send, the exception is printed
                                                // and the sheet stays open.
                                                mActivity.startActivity(Intent.createChooser(it, mActivity.getString(R.string.tm_share_select_other_ment03)));
                                                // The sheet is closed only after the chooser starts.
                                                // If the upload form is cancelled or never shown,
                                                // the sheet stays open.
                                                d.cancel();
                                            }
                                            catch(Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            };

                            try
                            {
                                // Same three-way upload-or-reuse choice as the search-code button.
                                if(LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME) && LKProjectManager.getProjectThemeId(CURRENT_PROJECT_NAME) != null)
                                {
                                    LKProjectManager.loadProject(CURRENT_PROJECT_NAME);
                                    showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                        @Override
                                        public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                            uploadFinished.onUploadFinished(uploadedId);
                                        }

                                        @Override
                                        public void onAfterCancel() {

                                        }
                                    });
                                }
                                else
                                {
                                    String originalIndex = LKProjectManager.getOriginalThemeIndex(CURRENT_PROJECT_NAME);
                                    if(originalIndex == null)
                                    {
                                        showThemeHubUploadDialog(UPLOAD_MODE_PRIVATE, new LKProjectListView.OnUploadCallback() {
                                            @Override
                                            public void onAfterUpload(int uploadedId, String password, int timelimit) {
                                                uploadFinished.onUploadFinished(uploadedId);
                                            }

                                            @Override
                                            public void onAfterCancel() {

                                            }
                                        });
                                    }
                                    else
                                    {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                uploadFinished.onUploadFinished(Integer.parseInt(originalIndex));
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Shows the sheet once every button is wired. Buttons hidden earlier still
                    // have listeners but cannot be tapped.
                    d.show();
                }
            }
        });

        // The menu's height comes from resources and is also used by showMenu to lift the preview.
        final int controlHeight = getResources().getDimensionPixelOffset(R.dimen.project_bottom_control_height);
        addSlideView(this.mProjectMenuView, POSITION_BOTTOM, false, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, controlHeight));
        // The menu is not clickable until showMenu opens it, so taps on its hidden area do
        // nothing.
        this.mProjectMenuView.setClickable(false);

        this.mSelectedItemContainer = (FrameLayout) inflater.inflate(R.layout.layout_ui_projectlist_selected_view, null);
        if (HNKTransformerWrapper.isHigherAPI())
            mSelectedItemContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Alpha is set directly and through the wrapper. isSelectedItemActivated reads the wrapper
        // value, so both start at zero.
        this.mSelectedItemContainer.setAlpha(0.0f);
        HNKTransformerWrapper.setAlpha(this.mSelectedItemContainer, 0.0f);
        this.mSelectedItemImage = (ImageView) this.mSelectedItemContainer.findViewById(R.id.img_preview);
        this.mSelectedItemImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.mSelectedItemText = (TextView) this.mSelectedItemContainer.findViewById(R.id.txt_component_name);
        this.mSelectedItemDate = (TextView) this.mSelectedItemContainer.findViewById(R.id.txt_component_subtitle);

        final Point screenSize = new Point();
        this.mActivity.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The preview takes 60% of the screen in each direction, centered. For example, 1080x1920
        // gives 648x1152.
        addOnTopLayer(this.mSelectedItemContainer, new FrameLayout.LayoutParams((int) (screenSize.x * 0.6f), (int) (screenSize.y * 0.6f), Gravity.CENTER));

        // The main layout is added before the dim view, so the dim view covers it when visible.
        addOnMainPageView(this.mMainLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.mDimView = new View(mActivity);
        if (HNKTransformerWrapper.isHigherAPI())
            mDimView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Translucent black (alpha 0xCC of 0xFF), so the grid stays faintly visible behind the
        // menu.
        mDimView.setBackgroundColor(0xCC000000);
        // The empty click listener makes the dim view catch taps while visible, so tiles beneath
        // it cannot be tapped.
        mDimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
            }
        });

        // Must come after setOnClickListener: setting a listener makes the view clickable, and
        // hideDimView turns that off again.
        hideDimView(false);
        addOnMainPageView(mDimView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.mLoadingCover = (LinearLayout) inflater.inflate(R.layout.layout_ui_projectlist_loading, null);
        // The cover goes on the top layer above everything and starts GONE. startProject shows it
        // briefly while the editor opens.
        addOnTopLayer(this.mLoadingCover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.mLoadingCover.setVisibility(GONE);

        //UI생성
        mMyThemeLayout.post(new Runnable() {
            @Override
            public void run() {
                // The first build is deferred to the view queue of the theme layout, so it runs
                // once the view is attached and can be measured.
                updateProjectList();
            }
        });

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Started 300 ms after construction. The step callback moves the logo from -150 to
                // 0 as the ratio goes from 0 to 1; a ratio of 0.5 puts it at -75, and
                // ease-out-back makes it overshoot slightly before settling.
                HNKAnimation anim = getAnimManager().createAnimation();
                anim.addKey(300, 700, HNKAnimation.KEY_EASE_OUT_BACK, new HNKAnimation.CustomAnimCallback() {
                    @Override
                    public void step(float ratio) {
                        logoView.setTranslationY(-150 * (1.0f - ratio));
                    }
                });
            }
        }, 300);
    }

    /**
     * The cache methods share this object's lock, so the image loader's callback and UI-thread
     * cleanup cannot change the map at the same time.
     */
    private synchronized Bitmap getThumbnail(String type, String key) {
        return this.mThumbnailCache.get(type+ "_" + key);
    }
    private synchronized void addThumbnail(String type, String key, Bitmap bm) {
        this.mThumbnailCache.put(type+ "_" + key, bm);
    }
    /**
     * Recycles the bitmap before dropping the entry. Callers hide the view showing it first, so a
     * recycled bitmap is never drawn.
     */
    private synchronized void removeThumbnail(String type, String key) {
        Bitmap bm = this.mThumbnailCache.get(type+ "_" + key);
        if(bm != null && bm.isRecycled() == false)
            HNKBitmapManager.recycle(bm);
        this.mThumbnailCache.remove(type + "_" + key);
    }

    /**
     * Collects matching keys first and removes them after the loop, because removing during the
     * entry-set iteration would throw ConcurrentModificationException.
     */
    private synchronized void removeAllThumbnailsByType(String type)
    {
        Vector<String> removeList = new Vector<String>();
        for (HashMap.Entry<String, Bitmap> entry : this.mThumbnailCache.entrySet()) {
            if(entry.getKey().startsWith(type + "_")) {
                Bitmap bm = entry.getValue();
                if (bm != null && bm.isRecycled() == false)
                    HNKBitmapManager.recycle(bm);

                removeList.add(entry.getKey());
            }
        }

        for(int i = 0; i < removeList.size(); i++)
            this.mThumbnailCache.remove(removeList.get(i));

        removeList.clear();
    }
    /**
     * Recycles every live bitmap, then clears the map in one call. Entries whose bitmap is already
     * recycled are simply dropped.
     */
    private synchronized void removeAllThumbnails()
    {
        for (HashMap.Entry<String, Bitmap> entry : this.mThumbnailCache.entrySet()) {
            Bitmap bm = entry.getValue();
            if(bm != null && bm.isRecycled() == false)
                HNKBitmapManager.recycle(bm);
        }

        this.mThumbnailCache.clear();
    }

    /**
     * Walks the tiles and loads thumbnails for those near the viewport, hiding and freeing those
     * far away. The first forceLoadCount tiles load regardless of position. updateProjectList
     * calls it with a count after a rebuild, and the scroll debounce calls it with 0.
     */
    public void updateScrollView(int forceLoadCount) {
        // A forced pass also scrolls back to the top, so the force-loaded first tiles are the ones
        // on screen.
        if(forceLoadCount > 0)
            this.mMainScrollView.scrollTo(0,0);

        final Point screenSize = new Point();
        mActivity.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);

        int[] scrollPos = new int[2];
        int[] itemPos = new int[2];
        // Screen coordinates are used for both the scroll view and each tile, so the window test
        // works the same at any scroll offset.
        this.mMainScrollView.getLocationOnScreen(scrollPos);
        float scrollHeight = this.mMainScrollView.getHeight();

        for(int i = 0; i < mProjectItemViewList.size(); i++) {
            View item = mProjectItemViewList.get(i);
            // A non-null tag means a loader is still running for this tile, so it is skipped
            // rather than loaded twice.
            if( item.getTag() != null )
                continue;

            // The tile loads when its top lies above the viewport bottom plus one tile height, and
            // its bottom plus one extra tile height lies below the viewport top. With the viewport
            // at y=100 and 1000 tall and tiles 300 tall, tops between -500 and 1400 load.
            item.getLocationOnScreen(itemPos);

            final TextView txtTitle = (TextView)item.findViewById(R.id.txt_theme_name);
            final ImageView imgThumb = (ImageView)item.findViewById(R.id.img_theme_thumb);

            // The list also holds tiles for the add slot and padding slots, which never get a
            // title. The title checks skip any tile whose text is empty.
            if(txtTitle.getText() == null)
                continue;

            final String projectName = txtTitle.getText().toString();
            if(projectName == null || projectName.equals(""))
                continue;

            // 강제 로딩 대상이거나 화면 근처에 있는 아이템만 썸네일을 불러옴
            if( i < forceLoadCount || (itemPos[1] + item.getHeight()*(float)2.0 > scrollPos[1] && itemPos[1] - item.getHeight()*(float)1.0 < scrollPos[1] + scrollHeight) )
            {
                // Only tiles that are not yet visible start a load; visible tiles already show
                // their thumbnail.
                if( imgThumb.getVisibility() != View.VISIBLE )
                {
                    // The loader calls this to build the drawable: from the cache if present,
                    // otherwise by scaling the saved preview and caching the result.
                    HNKAsyncImageLoader il =  new HNKAsyncImageLoader(imgThumb, new HNKAsyncImageLoader.ResourceLoaderCallback() {
                        @Override
                        public Drawable run() {
                            BitmapDrawable drawable = null;

                            Bitmap thumb = getThumbnail("MyTheme", projectName);
                            if(thumb == null)
                            {
                                File path = LKProjectManager.getProjectFile(projectName);
                                Bitmap bm = LKProjectManager.getProjectPreviewBitmap(path);
                                // No preview means a null drawable. The finish callback still
                                // runs, and the tile stays blank.
                                if(bm == null) {
                                    return drawable;
                                }

                                // The thumbnail is a quarter of the screen width and keeps the
                                // preview's aspect ratio. For example, a 1080-wide screen and a
                                // 720x1280 preview give 270x480.
                                int imgWidth = screenSize.x / 4;
                                int imgHeight = (imgWidth * bm.getHeight()) / bm.getWidth();
                                thumb = HNKBitmapManager.createScaledBitmap(bm, imgWidth, imgHeight, true);
                                // The full-size preview is recycled right after scaling; only the
                                // small copy is kept in the cache.
                                HNKBitmapManager.recycle(bm);

                                addThumbnail("MyTheme", projectName, thumb);
                            }

                            if(thumb != null)
                                drawable = new BitmapDrawable(mActivity.getResources(), thumb);

                            return drawable;
                        }
                    });

                    il.setOnLoadingFinish(new HNKAsyncImageLoader.ResourceLoaderCallback() {
                        @Override
                        public Drawable run() {
                            // The fade-in runs only if the tile is still invisible. A tile already
                            // shown by another path is not faded again.
                            if( imgThumb.getVisibility() == View.INVISIBLE )
                            {
                                imgThumb.setVisibility(View.VISIBLE);

                                HNKAnimation anim = getAnimManager().createAnimation(imgThumb);
                                anim.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_LINEAR, HNKPoint.POINT_0, HNKPoint.POINT_1);
                            }

                            // Clearing the tag lets a later pass reload this tile after it has
                            // been hidden.
                            item.setTag(null);
                            return null;
                        }
                    });

                    il.execute();
                    // The tag is set after execute, marking the load as in flight for the skip
                    // check above.
                    item.setTag(il);
                }
            }
            else
            {
                if( imgThumb.getVisibility() == View.VISIBLE )
                {
                    // Hidden and set to alpha 0 before the bitmap is recycled, so no recycled
                    // bitmap is drawn and the next load fades in from zero.
                    imgThumb.setVisibility(View.INVISIBLE);
                    imgThumb.setAlpha(0);
                    removeThumbnail("MyTheme", projectName);
                }
            }
        }
    }

    /**
     * Rebuilds the whole grid on the next UI-queue turn: it seeds sample themes on an empty first
     * launch, chooses the column count, adds the add tile and padding, clears the old views and
     * thumbnails, lays out rows and force-loads the first tiles.
     */
    public void updateProjectList()
    {
        post(new Runnable() {
            @Override
            public void run() {
                int projCount;
                int rowcount;//프로젝트 목록 아이템 갯수 정의 (1줄당 가로갯수)
                LinearLayout emptyView = null;
                List<LKProjectManager.Project> projList = LKProjectManager.getProjectList(false);

                projCount = 0;

                // Runs only when no projects exist and LKAppManager.FIRST_LAUNCH is set: three
                // bundled base projects are created under localized names, one is applied, and the
                // list is read again.
                if ((projList == null || projList.size() == 0) && LKAppManager.FIRST_LAUNCH) {
                    LKProjectManager.newProjectFromBaseProject("BaseProject01.mlk", mActivity.getString(R.string.tm_project_list_view_basic_theme_01));
                    LKProjectManager.newProjectFromBaseProject("BaseProject02.mlk", mActivity.getString(R.string.tm_project_list_view_basic_theme_02));
                    LKProjectManager.newProjectFromBaseProject("BaseProject03.mlk", mActivity.getString(R.string.tm_project_list_view_basic_theme_03));

                    //랜덤으로 조합
                    String[] baseThemeNames = new String[]{
                            mActivity.getString(R.string.tm_project_list_view_basic_theme_01),
                            mActivity.getString(R.string.tm_project_list_view_basic_theme_02),
                            mActivity.getString(R.string.tm_project_list_view_basic_theme_03)
                    };
                    // Math.random() * 3 truncated gives 0, 1 or 2, so one of the three seeded
                    // themes is applied at random.
                    LKProjectManager.applyProject(baseThemeNames[(int)(Math.random() * baseThemeNames.length)], false);

                    projList = LKProjectManager.getProjectList(false);
                }

                // Column count by project count: 0–9 projects give 2, 10–29 give 3, and 30 or more
                // give 4.
                if(projList.size() < 10)
                    NUM_ITEM_IN_ROW = 2;
                else if(projList.size() < 30)
                    NUM_ITEM_IN_ROW = 3;
                else
                    NUM_ITEM_IN_ROW = 4;

                if (projList != null) {
                    // One extra cell for the add tile, then padding up to a full row. For example,
                    // 4 projects with 2 columns give 5, so 1 spacer is added for 6 cells; 5
                    // projects give 6, where the padding works out to 2 and is reset to 0.
                    projCount = projList.size() + 1;
                    int paddingItemCount = NUM_ITEM_IN_ROW - (projCount % NUM_ITEM_IN_ROW);
                    if (paddingItemCount >= NUM_ITEM_IN_ROW)
                        paddingItemCount = 0;

                    projCount += paddingItemCount;
                }

                // The loading cover is hidden, the old views and cached thumbnails are dropped,
                // and the menu closes before new tiles are added.
                mLoadingCover.setVisibility(GONE);
                clearResources(); //정리하고
                hideMenu(false);

                rowcount = NUM_ITEM_IN_ROW;//프로젝트 목록 아이템 갯수 정의 (1줄당 가로갯수)
                // An integer division of the project count by the pixel item height. With 5
                // projects and a height of 200, 5/200 is 0, so the minimum of one row applies.
                int numShelf = (int) Math.ceil((projList.size())/PROJECT_ITEM_HEIGHT);
                if(numShelf < MIN_NUM_SHELF)
                    numShelf = MIN_NUM_SHELF;

                // Makes sure the cell count fills at least numShelf rows of rowcount cells.
                if(projCount < rowcount * numShelf)
                    projCount = rowcount * numShelf;

                final Point screenSize = new Point();
                mActivity.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);

                for (int i = 0; i < projCount; i++) {
                    // A component is inflated and added to mProjectItemViewList for every index,
                    // even where the add tile or a spacer is placed instead, so list positions
                    // match grid indices.
                    View item = mActivity.getLayoutInflater().inflate(R.layout.layout_ui_project_list_component, null);
                    mProjectItemViewList.add(item);
                    View addingView = null;

                    // Indices below the project count are real tiles, the index equal to it is the
                    // add tile, and any higher index is a blank spacer.
                    if (i < projList.size()) {
                        TextView txtTitle = (TextView) item.findViewById(R.id.txt_theme_name);
                        ImageView imgThumb = (ImageView) item.findViewById(R.id.img_theme_thumb);

                        final String projectName = projList.get(i).mProjectName;
                        txtTitle.setText(projectName);
                        // Tiles start invisible and at alpha 0. updateScrollView treats that as
                        // not loaded and fades them in once their thumbnail arrives.
                        imgThumb.setVisibility(View.INVISIBLE);
                        imgThumb.setAlpha(0);

                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                // Opens the menu with animation for this tile's name, which the
                                // click handler captured.
                                showMenu(projectName, true);
                            }
                        });

                        addingView = item;
                    } else if (i == projList.size()) {
                        //새 테마 만들기 아이콘
                        addingView = mActivity.getLayoutInflater().inflate(R.layout.layout_ui_project_list_add_theme_dummy, null);
                        // Forwards the tap to the header's new-theme button with performClick, so
                        // the permission check and the naming dialog are shared.
                        addingView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                View btnNewProject = (LinearLayout) mMainLayout.findViewById(R.id.project_layout_btn_new_project);
                                if(btnNewProject != null)
                                    btnNewProject.performClick();
                            }
                        });
                    } else {
                        // An empty view that takes a cell, so the last row keeps the same cell
                        // widths as full rows.
                        addingView = new View(mActivity);
                    }

                    // A new horizontal row starts at every multiple of rowcount, and also for the
                    // first cell when no row exists yet.
                    if (emptyView == null || i % rowcount == 0) {
                        emptyView = new LinearLayout(mActivity);
                        emptyView.setGravity(Gravity.CENTER);
                        emptyView.setOrientation(LinearLayout.HORIZONTAL);
                        mMyThemeLayout.addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }

                    // Cells are a column's share of the screen width minus one pixel, and the same
                    // fraction of the screen height. For example, 1080x1920 with 2 columns gives
                    // 539x960.
                    int addingViewWidth = (screenSize.x / NUM_ITEM_IN_ROW) - 1;
                    int addingViewHeight = (screenSize.y / NUM_ITEM_IN_ROW);
                    emptyView.addView(addingView, new LinearLayout.LayoutParams(addingViewWidth, addingViewHeight, 1));
                }

                invalidate();
                // Force-loads the square of the column count, e.g. 4 tiles for 2 columns or 9 for
                // 3, and scrolls to the top.
                updateScrollView(NUM_ITEM_IN_ROW*NUM_ITEM_IN_ROW);
            }
        });
    }

    /**
     * Shows the loading cover right away, loads the project and starts the editor 300 ms later,
     * and hides the cover at 1000 ms. Both delays count from this call, so the cover is up for
     * about 700 ms after the editor starts.
     */
    public void startProject(final String projectName) {
        mLoadingCover.setVisibility(View.VISIBLE);
        mLoadingCover.postDelayed(new Runnable() {
            @Override
            public void run() {
                LKProjectManager.loadProject(projectName);
                Intent i = new Intent(mActivity, LKScreenEditorActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Same request code as the new-theme path, so the host activity handles both
                // results the same way.
                mActivity.startActivityForResult(i, LKProjectListActivity.REQ_LAYOUT_EDITOR_EXIT);
            }
        }, 300);

        mLoadingCover.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadingCover.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Rejects null, empty, a leading space, and any of / < > \ " ' & @ ?. For example, "My Theme"
     * passes, while " Theme" and "a/b" fail. A trailing space is allowed.
     */
    private boolean projectNameValidityChecker(String name) {
        return name != null && !name.equals("") && !name.startsWith(" ") && !name.contains("/") && !name.contains("<") && !name.contains(">") && !name.contains("\\") && !name.contains("\"") && !name.contains("'") && !name.contains("&") && !name.contains("@") && !name.contains("?");
    }

    /**
     * onAfterUpload receives the server index, the password (null when none) and the expiry that
     * were submitted. onAfterCancel runs only from the form's cancel button.
     */
    public interface OnUploadCallback {
        public abstract void onAfterUpload(int uploadedId, String password, int timelimit);
        public abstract void onAfterCancel();
    }
    /**
     * Shows the upload form and calls LKProjectManager.uploadTheme for CURRENT_PROJECT_NAME. If
     * the server config is not connectable, it returns before showing anything, and neither
     * callback method is ever called.
     */
    private void showThemeHubUploadDialog(final int mode, final OnUploadCallback uploadCallback) {
        ViewGroup vg = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.layout_ui_upload_dialog, null);
        final TextView emailAddr = (TextView) vg.findViewById(R.id.edit_theme_my_email);
        final TextView themeName = (TextView) vg.findViewById(R.id.edit_theme_name);
        final TextView nickname = (TextView) vg.findViewById(R.id.edit_theme_nickname);
        final TextView category = (TextView) vg.findViewById(R.id.edit_theme_category);
        final TextView password = (TextView) vg.findViewById(R.id.edit_theme_password);
        final TextView author_comment = (TextView) vg.findViewById(R.id.edit_theme_author_comment);
        final CheckBox cbEditable = (CheckBox) vg.findViewById(R.id.checkbox_editable);
        final CheckBox cbPassword = (CheckBox) vg.findViewById(R.id.checkbox_password);

        // Private mode shows the time-limit note and the password row. Hub mode shows the approval
        // note and hides the password row, so its password stays empty.
        if(mode == UPLOAD_MODE_PRIVATE)
        {
            vg.findViewById(R.id.txt_share_time_limit).setVisibility(View.VISIBLE);
            vg.findViewById(R.id.txt_share_after_approval).setVisibility(View.GONE);
            vg.findViewById(R.id.layout_password_lock).setVisibility(View.VISIBLE);
        }
        else
        {
            vg.findViewById(R.id.txt_share_time_limit).setVisibility(View.GONE);
            vg.findViewById(R.id.txt_share_after_approval).setVisibility(View.VISIBLE);
            vg.findViewById(R.id.layout_password_lock).setVisibility(View.GONE);
        }

        // Toggling the lock enables or disables the field and always clears its text. The hint is
        // shown only while the lock is off.
        cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                password.setEnabled(checked);
                password.setText("");
                password.setHint("");

                if(checked)
                    password.requestFocus();
                else
                    password.setHint(mActivity.getString(R.string.tm_project_manager_password));
            }
        });

        // The title field starts with the project name but can be edited; the upload still sends
        // the project named CURRENT_PROJECT_NAME.
        themeName.setText(CURRENT_PROJECT_NAME);
        nickname.setText(LKProjectManager.getPrevNickname());
        emailAddr.setText(mActivity.getString(R.string.tm_project_manager_upload_theme_email) + LKAppManager.USER_ID);

        // The account line is shown for information only and cannot be focused or edited.
        emailAddr.setEnabled(false);
        emailAddr.setFocusable(false);
        emailAddr.setFocusableInTouchMode(false);

        // 0 : 카테고리 미선택
        category.setTag(0);

        // Hidden, so the form never asks for a category and the tag stays at 0.
        category.setVisibility(View.GONE);

        // Returning here means no dialog and no callback, so share buttons that wait on the
        // callback send nothing.
        if (!LKServerIOUtils.getServerConfig().mThemeHubConnectable)
            return;

        HNKDialog dialog = new HNKDialog(mActivity);
        dialog.setTitle(R.string.tm_project_manager_upload_theme);
        dialog.setMessage(R.string.tm_project_manager_share_theme);
        dialog.setView(vg);
        // STAY keeps the form open on a rejected password; only the accepted path closes it, via
        // dialog.cancel().
        dialog.setPositiveButton(R.string.hnk_ok, HNKDialog.ButtonAction.STAY, new HNKDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());

                // An unchecked lock forces an empty password, and empty becomes null. So "abc"
                // with the lock on is rejected by the length check, "abcd" is sent, and any text
                // with the lock off sends null.
                String pass = password.getText().toString();
                if(!cbPassword.isChecked())
                    pass = "";

                if(pass.equals(""))
                    pass = null;

                final String passwordValue = pass;

                if(passwordValue != null && passwordValue.length() < 4)
                    LKAppManager.showToast(R.string.tm_project_manager_password_length_limit);
                else
                {
                    // Expiry 3 for private uploads and 0 for hub uploads. The same value is passed
                    // back as timelimit.
                    final int expireDate = (mode == UPLOAD_MODE_PRIVATE) ? 3 : 0;

                    // The private flag is derived from the mode, and the editable flag comes from
                    // its checkbox. Completion is reported through the callback wrapper below.
                    LKProjectManager.uploadTheme(
                            mActivity,
                            CURRENT_PROJECT_NAME,
                            themeName.getText().toString(),
                            nickname.getText().toString(),
                            author_comment.getText().toString(),
                            passwordValue,
                            expireDate,
                            mode == LKProjectListView.UPLOAD_MODE_PRIVATE,
                            cbEditable.isChecked(),
                            new LKProjectManager.OnUploadFinished() {
                                @Override
                                public void onUploadFinished(int uploadedIndex) {
                                    // A null callback is allowed; hub uploads pass null and
                                    // nothing follows the upload.
                                    if(uploadCallback != null)
                                        uploadCallback.onAfterUpload(uploadedIndex, passwordValue, expireDate);
                                }
                            });

                    // The form closes right after the upload starts, before its result arrives.
                    dialog.cancel();
                }
            }
        });
        dialog.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                // Only this button reports a cancel. Closing the form any other way does not call
                // onAfterCancel.
                if(uploadCallback != null)
                    uploadCallback.onAfterCancel();
            }
        });
        dialog.show();
    }


    public boolean isSelectedItemActivated()
    {
        // True only at exactly full opacity, so during the fade in or out of the preview it
        // returns false.
        return HNKTransformerWrapper.getAlpha(mSelectedItemContainer) == 1.0f;
    }

    //현재 프로젝트를 선택함.
    private void selectProject(String projectName)
    {
        // Sets the selection, makes the menu clickable, loads the preview image and greys out the
        // actions a read-only theme cannot use.
        CURRENT_PROJECT_NAME = projectName;
        mProjectMenuView.setClickable(true);

        // The old preview bitmap is recycled before the new one is set, so only one full-size
        // preview is held at a time.
        if (LKProjectManager.existsProject(CURRENT_PROJECT_NAME)) {
            // Clear previous bitmap
            BitmapDrawable bd = (mSelectedItemImage.getDrawable() instanceof BitmapDrawable) ? (BitmapDrawable) mSelectedItemImage.getDrawable() : null;
            if (bd != null) {
                Bitmap bm = bd.getBitmap();
                if (bm != null && bm.isRecycled() == false)
                    HNKBitmapManager.recycle(bm);
            }

            // Load new bitmap
            File path = LKProjectManager.getProjectFile(CURRENT_PROJECT_NAME);
            mSelectedItemImage.setImageBitmap(LKProjectManager.getProjectPreviewBitmap(path));
        }
        else
        {
            // A missing project shows plain black instead of a preview.
            mSelectedItemImage.setImageResource(android.R.color.black);
        }

        HNKPreferences pref = HNKPreferences.getPreferences();
        // The project name is stored under CHECK_BROKEN_PROJECT before the editability check and
        // cleared right after. If that check never returns, the name remains in preferences.
        pref.putString("CHECK_BROKEN_PROJECT", CURRENT_PROJECT_NAME);
        final boolean editable = LKProjectManager.checkThemeEditable(CURRENT_PROJECT_NAME);
        View editBtn = mProjectMenuView.findViewById(R.id.btn_edit);
        View copyBtn = mProjectMenuView.findViewById(R.id.btn_rename);
        // Read-only themes get the edit and rename/copy buttons dimmed to 30% and disabled;
        // editable ones get full opacity.
        if(editable)
        {
            editBtn.setAlpha(1.0f);
            editBtn.setEnabled(true);
            copyBtn.setAlpha(1.0f);
            copyBtn.setEnabled(true);
        }
        else
        {
            editBtn.setAlpha(0.3f);
            editBtn.setEnabled(false);
            copyBtn.setAlpha(0.3f);
            copyBtn.setEnabled(false);
        }
        pref.putString("CHECK_BROKEN_PROJECT", "");
    }

    /**
     * Returns at once for a null name. Otherwise it selects the project, enables the menu's
     * buttons, dims the grid and brings up the preview, either animated or in its final state.
     */
    public void showMenu(String projectName, boolean anim) {
        if(projectName == null)
            return;

        selectProject(projectName);

        // hideMenu turns off clicks on every child of the menu, so they are turned back on here.
        for (int i = 0; i < mProjectMenuView.getChildCount(); i++)
            mProjectMenuView.getChildAt(i).setClickable(true);

        showDimView(anim);

        mSelectedItemText.setText(projectName);

        // A null date leaves the previous date text in the label.
        Date date = LKProjectManager.getProjectLastModifiedDate(projectName);
        if(date != null)
            mSelectedItemDate.setText(this.mDateFormat.format(date));

        // The preview starts from a small scale; the animated path scales it from zero and the
        // immediate path sets 0.6.
        HNKTransformerWrapper.setScaleX(this.mSelectedItemContainer, 0.2f);
        HNKTransformerWrapper.setScaleY(this.mSelectedItemContainer, 0.2f);

        // The preview is lifted by half the menu height. For example, a 120 px menu lifts it 60
        // px.
        final int marginBottom = (int) ((float)getResources().getDimensionPixelOffset(R.dimen.project_bottom_control_height) * 0.5f);
        // The menu opens before the preview animates, so both run together.
        openSlideView(this.mProjectMenuView, CLOSE_OVERLAPED, anim );

        if( anim ) {
            HNKAnimation as = getAnimManager().createAnimation(this.mSelectedItemContainer);
            as.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0, HNKPoint.POINT_1);
            as.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_SCALE, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0_0, HNKPoint.POINT_1_1);
            as.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0_0, new HNKPoint(0, -marginBottom));

            HNKAnimation at = getAnimManager().createAnimation(this.mSelectedItemText);
            at.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0, HNKPoint.POINT_1);
        } else {
            HNKTransformerWrapper.setAlpha(this.mSelectedItemContainer, 1.0f);
            HNKTransformerWrapper.setScaleX(this.mSelectedItemContainer, 0.6f);
            HNKTransformerWrapper.setScaleY(this.mSelectedItemContainer, 0.6f);
            HNKTransformerWrapper.setTranslationY(this.mSelectedItemContainer, -marginBottom);
            HNKTransformerWrapper.setAlpha(this.mSelectedItemText, 1.0f);
        }

    }

    /**
     * Returns at once when nothing is selected, so repeated calls are harmless. Otherwise it
     * disables the menu, closes it, clears the dim view, hides the preview and clears the
     * selection.
     */
    public void hideMenu(boolean anim) {
        if(CURRENT_PROJECT_NAME == null)
            return;

        this.mProjectMenuView.setClickable(false);
        for (int i = 0; i < this.mProjectMenuView.getChildCount(); i++)
            this.mProjectMenuView.getChildAt(i).setClickable(false);

        closeSlideView(this.mProjectMenuView, anim);

        hideDimView(anim);
        if( anim )
        {
            HNKAnimation as = getAnimManager().createAnimation(this.mSelectedItemContainer);
            // The animated hide fades to 0, scales to zero and moves back to the original
            // position, the reverse of showMenu.
            as.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_IN, HNKPoint.POINT_0);
            as.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_SCALE, HNKAnimation.KEY_EASE_IN, HNKPoint.POINT_0_0);
            as.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_TRANSLATE, HNKAnimation.KEY_EASE_IN, HNKPoint.POINT_0_0);
        }
        else
        {
            HNKTransformerWrapper.setAlpha(this.mSelectedItemContainer, 0.0f);
            HNKTransformerWrapper.setScaleX(this.mSelectedItemContainer, 0.0f);
            HNKTransformerWrapper.setScaleY(this.mSelectedItemContainer, 0.0f);
            HNKTransformerWrapper.setTranslationY(this.mSelectedItemContainer, 0);
        }

        // The selection is cleared only after the hide steps, so nothing in this method sees a
        // null name before the end.
        CURRENT_PROJECT_NAME = null;
        this.mProjectMenuView.setClickable(false);
    }

    /**
     * Fades the dim view in or shows it at once, then makes it clickable so it catches taps meant
     * for the grid.
     */
    public void showDimView(boolean anim)
    {
        if( anim ) {
            HNKAnimation ad = getAnimManager().createAnimation(this.mDimView);
            ad.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_OUT, HNKPoint.POINT_0, HNKPoint.POINT_1);
        }
        else
            HNKTransformerWrapper.setAlpha(this.mDimView, 1.0f);
        this.mDimView.setClickable(true);
    }

    /**
     * Fades the dim view out or clears it at once, and stops it catching taps so the grid can be
     * tapped again.
     */
    public void hideDimView(boolean anim)
    {
        if( anim ) {
            HNKAnimation ad = getAnimManager().createAnimation(this.mDimView);
            ad.addKey(0, 300, HNKAnimation.ANIMATION_TYPE_ALPHA, HNKAnimation.KEY_EASE_IN, HNKPoint.POINT_0);
        }
        else
            HNKTransformerWrapper.setAlpha(this.mDimView, 0.0f);
        this.mDimView.setClickable(false);
    }

    /**
     * Drops all tile views and the tile list along with every cached thumbnail. The list is
     * cleared only when the layout exists, while the thumbnails are always removed.
     */
    public void clearResources() {
        if(this.mMyThemeLayout != null)
        {
            this.mMyThemeLayout.removeAllViews();
            this.mMyThemeLayout.invalidate();
            this.mProjectItemViewList.clear();
        }

        removeAllThumbnails();
    }
}
