/*
 * Binds one UserThemeInfoContainer to a reusable thumbnail card. The constructor looks up the
 * child views once and saves the card's default background. Each call to setUserThemeInfo clears
 * the preview, cancels the previous loader task and starts a new async thumbnail load. It then
 * fills in the badges, name, counts, popularity stars, level, date, status stripes and the blame
 * dialog, and finally restores the default background before applying the tint and approval icon
 * shown only to owners and admins. A separate flag marks a holder as the page-loader button rather
 * than a theme card.
 */
package net.quarino.kream.themehub.lib.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.ApprovalStatus;
import net.quarino.kream.themehub.lib.data.Level;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.task.HNKThumbnailLoaderTask;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.view.ThumbnailBrowser.BaseThumbnailHolder;

public class ThemeHubThumbnailHolder extends BaseThumbnailHolder {
    private HNKImageView mPreviewImageView;
    private HNKTextView mNumDownload;
    private HNKTextView mNumVote;
    private HNKTextView mCommentCountTextView;
    private HNKTextView mLevelTextView;
    private HNKTextView mOwnerNicknameTextView;
    private HNKTextView mUploadDateView;
    private HNKTextView mThemeNameTextView;
    private HNKImageView mLevelImageView;
    private HNKImageView mProImageView;
    private HNKImageView mEditImageView;
    private HNKImageView mCoolImageView;
    private HNKLinearLayout mStatusIndicatorView;
    private HNKImageView mApprovedInfoView;
    private HNKImageView mNicknameImageView;
    private View mBtnDeleteView;
    private View mIsPrivateView;
    private View mBlameView;
    private HNKLinearLayout mPoplularityStarContainer;
    /**
     * Only the ConstantState is kept, not the Drawable itself, so every bind can call
     * newDrawable() and get a fresh copy. Tints from the previous item are then not carried over
     * to the next one.
     */
    private Drawable.ConstantState mDefaultBackgroundState;

    public ThemeHubThumbnailHolder(View itemView) {
        super(itemView);
        // The view lookups run once per holder, so the item layout must contain these ids. The one
        // exception is the popularity star container, which is null-checked before use.
        initView();
    }

    private void initView() {
        mPreviewImageView = (HNKImageView) getView().findViewById(R.id.img_preview);
        mEditImageView = (HNKImageView) getView().findViewById(R.id.edit_mark_img);
        mProImageView = (HNKImageView) getView().findViewById(R.id.pro_mark_img);
        mCoolImageView = (HNKImageView) getView().findViewById(R.id.cool_mark_img);
        mLevelImageView = (HNKImageView) getView().findViewById(R.id.img_level);
        mOwnerNicknameTextView = (HNKTextView) getView().findViewById(R.id.txt_owner_nickname);
        mLevelTextView = (HNKTextView) getView().findViewById(R.id.txt_level);
        mThemeNameTextView = (HNKTextView) getView().findViewById(R.id.txt_theme_name);
        mCommentCountTextView = (HNKTextView) getView().findViewById(R.id.txt_num_comment);
        mStatusIndicatorView = (HNKLinearLayout) getView().findViewById(R.id.pro_indicator);
        mApprovedInfoView = (HNKImageView) getView().findViewById(R.id.approval_info);
        mNicknameImageView = (HNKImageView) getView().findViewById(R.id.img_nickname);
        mBtnDeleteView = getView().findViewById(R.id.btn_delete);
        mIsPrivateView = getView().findViewById(R.id.txt_private);
        mUploadDateView = (HNKTextView) getView().findViewById(R.id.txt_upload_date);
        mNumVote = (HNKTextView) getView().findViewById(R.id.txt_num_vote);
        mNumDownload = (HNKTextView) getView().findViewById(R.id.txt_num_download);
        mBlameView = getView().findViewById(R.id.txt_blame);
        mPoplularityStarContainer = (HNKLinearLayout) getView().findViewById(R.id.popularity_star_container);
        Drawable background = getView().getBackground();
        // If the layout has no background, the saved state is null, and each bind later sets a
        // null background before any tint is applied.
        mDefaultBackgroundState = background != null ? background.getConstantState() : null;
    }

    public void setUserThemeInfo(final UserThemeInfoContainer userThemeInfo) {
        // The old bitmap is cleared and the previous bind's loader task is cancelled before
        // anything else runs. This also happens when userThemeInfo is null; in that case every
        // other view keeps the values from its last bind.
        mPreviewImageView.setImageBitmap(null);
        cancelLoadingTask();
        if (userThemeInfo != null) {
            // These visibilities are provisional: the pro, edit and cool badges are set again
            // further down, where GONE replaces INVISIBLE and the edit badge follows the computed
            // isEditable.
            mEditImageView.setVisibility(userThemeInfo.mIsEditable ? View.VISIBLE : View.INVISIBLE);
            mProImageView.setVisibility(userThemeInfo.mIsPro ? View.VISIBLE : View.INVISIBLE);
            mCoolImageView.setVisibility(userThemeInfo.mIsWellmade ? View.VISIBLE : View.INVISIBLE);

            setCurrentLoadingTask(new HNKThumbnailLoaderTask(userThemeInfo) {
                @Override
                public void onPostExecuteIfNotCancelled(final Bitmap result) {
                    // The image view's animated alpha is reset to 0 before the loaded bitmap is
                    // set.
                    mPreviewImageView.setAlphaAnimCurrentAlpha(0.0f);
                    mPreviewImageView.setImageBitmap(result);
                }
            }.execute());
            {
                // A theme counts as editable if it has an editable path and is either not pro or
                // the app itself is pro, or if mIsEditable is already true. For example, a path
                // present with mIsPro true, a non-pro app and mIsEditable false gives false.
                boolean isEditable = false;
                if (userThemeInfo.mEditablePath != null && (!userThemeInfo.mIsPro || HNKAppManager.isPro())) {
                    isEditable = true;
                }
                isEditable |= userThemeInfo.mIsEditable;

                // The stripe container is emptied on every bind because the pro and editable
                // branches below append child views. Without this, stripes would pile up each time
                // the holder is reused.
                mStatusIndicatorView.setOrientation(LinearLayout.VERTICAL);
                mStatusIndicatorView.removeAllViews();

                mThemeNameTextView.setSingleLine(true);

                mOwnerNicknameTextView.setSingleLine(true);

                if (userThemeInfo.mThemeName != null && !userThemeInfo.mThemeName.equals("")) {
                    mThemeNameTextView.setText(userThemeInfo.mThemeName);
                } else {
                    mThemeNameTextView.setText("");
                }

                if (userThemeInfo.mOwnerNickName != null && !userThemeInfo.mOwnerNickName.equals("")) {
                    mOwnerNicknameTextView.setText(userThemeInfo.mOwnerNickName);
                } else {
                    mOwnerNicknameTextView.setText(R.string.tm_project_manager_anonymous);
                    mOwnerNicknameTextView.setTextColor(Color.LTGRAY);

                }
                // The nickname width is capped at 300 pixels, and setSingleLine above keeps a long
                // nickname on one line.
                mOwnerNicknameTextView.setMaxWidth(300);

                if (userThemeInfo.mNicknameImgPath != null) {
                    mOwnerNicknameTextView.setVisibility(View.GONE);
                    mNicknameImageView.setVisibility(View.VISIBLE);
                } else {
                    mNicknameImageView.setVisibility(View.GONE);
                    mOwnerNicknameTextView.setVisibility(View.VISIBLE);
                }

                mNicknameImageView.setVisibility(View.GONE);
                mOwnerNicknameTextView.setVisibility(View.GONE);

                // The comment count is shown in brackets with spaces around it; for example, 3
                // comments gives " [3] ".
                mCommentCountTextView.setText(" [" + userThemeInfo.mNumComment + "] ");

                mNumVote.setTag(userThemeInfo.mId);

                // Download and vote counts appear only on the current user's own themes. Each
                // reads as a localized label, two spaces, then the number.
                if (userThemeInfo.mIsMine) {
                    mNumDownload.setVisibility(View.VISIBLE);
                    mNumVote.setVisibility(View.VISIBLE);
                    mNumDownload.setText(getView().getResources().getString(R.string.tm_server_theme_view_num_downloads)
                            + "  " + userThemeInfo.mNumDownloads);
                    mNumVote.setText(getView().getResources().getString(R.string.tm_server_theme_view_num_votes) + "  "
                            + userThemeInfo.mNumVote);
                } else {
                    mNumDownload.setVisibility(View.GONE);
                    mNumVote.setVisibility(View.GONE);
                }
                // Vote colors: above 10 is red, 5 to 10 is blue. Downloads further down use their
                // own thresholds: above 50 is red, 11 to 50 is blue.
                if (userThemeInfo.mNumVote > 10) {
                    mNumVote.setTextColor(Color.RED);
                } else if (userThemeInfo.mNumVote > 4) {
                    mNumVote.setTextColor(Color.BLUE);
                }

                if (userThemeInfo.mNumDownloads > 50) {
                    mNumDownload.setTextColor(Color.RED);
                } else if (userThemeInfo.mNumDownloads > 10) {
                    mNumDownload.setTextColor(Color.BLUE);
                }

                // Popularity is shown in three star tiers. The popularity counter keeps the base
                // stars, hundredStar the middle tier (drawn with the _10 icon) and tenStar the top
                // tier (drawn with the _100 icon). Each star is a square whose side is
                // themehub_popularity_star_size pixels.
                if (mPoplularityStarContainer != null) {
                    mPoplularityStarContainer.removeAllViews();
                    int maxStar = getView().getResources().getDimensionPixelSize(R.dimen.themehub_popularity_star_size);
                    HNKLinearLayout starContainer = null;
                    int popularity = userThemeInfo.mPopularity;
                    int tenStar = 0;
                    int hundredStar = 0;
                    int maxStarCount = 15;
                    // Above 22.5 stars, every 15 stars collapse into one star of the next tier
                    if (popularity > 15f * 1.5f) {
                        hundredStar = (int) (popularity / 15f);
                        popularity -= maxStarCount * hundredStar;
                    }
                    // The same collapse applies to the middle tier. Tracing 400: hundredStar = 26
                    // and popularity = 10; then 26 > 22.5, so tenStar = 1 and hundredStar = 11.
                    if (hundredStar > 15f * 1.5f) {
                        tenStar = (int) (hundredStar / 15f);
                        hundredStar -= maxStarCount * tenStar;
                    }
                    for (int i = 0; i < tenStar; i++) {
                        // Each tier's loop opens a new row when its index is a multiple of 15.
                        // Every tier therefore starts on its own row, and each row holds at most
                        // 15 stars.
                        if (i % 15 == 0) {
                            starContainer = new HNKLinearLayout(getView().getContext());
                            mPoplularityStarContainer.addView(starContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        HNKImageView btn = new HNKImageView(getView().getContext());
                        btn.setImageResource(R.drawable.icon_popularity_star_100_trans);
                        btn.setPadding(1, 1, 1, 1);
                        starContainer.addView(btn, maxStar, maxStar);
                    }

                    for (int i = 0; i < hundredStar; i++) {
                        if (i % 15 == 0) {
                            starContainer = new HNKLinearLayout(getView().getContext());
                            mPoplularityStarContainer.addView(starContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        HNKImageView btn1 = new HNKImageView(getView().getContext());
                        btn1.setImageResource(R.drawable.icon_popularity_star_10_trans);
                        btn1.setPadding(1, 1, 1, 1);
                        starContainer.addView(btn1, maxStar, maxStar);
                    }
                    // If popularity is zero or negative, this loop adds nothing, and neither do
                    // the tier loops, which then stay at 0.
                    for (int i = 0; i < popularity; i++) {
                        if (i % 15 == 0) {
                            starContainer = new HNKLinearLayout(getView().getContext());
                            mPoplularityStarContainer.addView(starContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }

                        HNKImageView btn2 = new HNKImageView(getView().getContext());
                        btn2.setImageResource(R.drawable.icon_popularity_star_trans);
                        btn2.setPadding(1, 1, 1, 1);
                        starContainer.addView(btn2, maxStar, maxStar);
                    }
                }

                // Levels at or above the number of Level constants are clamped to the last one.
                // For example, with N constants, level N+3 shows constant N-1. A negative mLevel
                // is not clamped and indexes the array directly, so it must be non-negative.
                if (userThemeInfo.mLevel >= Level.values().length) {
                    mLevelImageView.setImageResource(Level.values()[Level.values().length - 1].getLevelIconRsc());
                } else if (userThemeInfo.mLevel < Level.values().length) {
                    mLevelImageView.setImageResource(Level.values()[userThemeInfo.mLevel].getLevelIconRsc());
                }
                if (userThemeInfo.mLevel >= Level.values().length) {
                    mLevelTextView.setText(Level.values()[Level.values().length - 1].getLevelTextRsc());

                } else if (userThemeInfo.mLevel < Level.values().length) {
                    mLevelTextView.setText(Level.values()[userThemeInfo.mLevel].getLevelTextRsc());
                }

                // Private themes show their expiry date in semi-transparent red (0x99ff0000),
                // while public themes show their upload date in opaque gray.
                if (userThemeInfo.mIsPrivate) {
                    mIsPrivateView.setVisibility(View.VISIBLE);
                    mUploadDateView.setTextColor(0x99ff0000);
                    mUploadDateView.setText(getView().getResources().getString(R.string.tm_server_theme_view_expire_date)
                            + " " + userThemeInfo.mExpireDate);
                } else {
                    mIsPrivateView.setVisibility(View.GONE);
                    mUploadDateView.setTextColor(0xff999999);
                    mUploadDateView.setText(getView().getResources().getString(R.string.tm_server_theme_view_upload_date)
                            + " " + userThemeInfo.mDate);
                }

                // Each status stripe has weight 1 inside the vertical container. When a theme is
                // both pro and editable, the pink and green stripes split the height in half; when
                // only one applies, it fills the whole height.
                if (userThemeInfo.mIsPro) {
                    mProImageView.setVisibility(View.VISIBLE);
                    LinearLayout bl = new LinearLayout(getView().getContext());
                    bl.setBackgroundColor(0x88ff1493);
                    mStatusIndicatorView.addView(bl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                } else {
                    mProImageView.setVisibility(View.GONE);
                }

                if (isEditable) {
                    mEditImageView.setVisibility(View.VISIBLE);
                    LinearLayout bl = new LinearLayout(getView().getContext());
                    bl.setBackgroundColor(0x88a5f230);
                    mStatusIndicatorView.addView(bl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                } else {
                    mEditImageView.setVisibility(View.GONE);
                }

                if (userThemeInfo.mIsWellmade) {
                    mCoolImageView.setVisibility(View.VISIBLE);
                } else {
                    mCoolImageView.setVisibility(View.GONE);
                }

                // The listener is replaced on every bind and captures the final userThemeInfo. It
                // therefore always reports the theme currently bound, not one from an earlier
                // bind.
                mBlameView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HNKActionTracker.pushTrackingItem(Thread.currentThread());
                        @SuppressLint("InflateParams")
                        View dialogContent = LayoutInflater.from(getView().getContext()).inflate(
                                R.layout.layout_ui_server_theme_blame, null);
                        final EditText reason = (EditText) dialogContent.findViewById(R.id.edittext_direct_input);
                        final RadioGroup rg = (RadioGroup) dialogContent.findViewById(R.id.radiogroup_blame_reason);
                        HNKDialog hd = new HNKDialog(getView().getContext());
                        hd.setTitle(R.string.tm_server_theme_view_blame_selected_theme);
                        hd.setView(dialogContent);
                        hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                                // Non-admin users can blame a given theme only once per user id,
                                // tracked by a preference key made from the theme id, "BLAME" and
                                // USER_ID. The flag is written before the server call. A repeat
                                // shows a toast and returns without sending anything, while admins
                                // skip this check entirely.
                                if (!ThemeHubConfigs.getCurrent().ADMIN) {
                                    HNKPreferences pref = HNKPreferences.getPreferences();
                                    String key = userThemeInfo.mId + "BLAME" + ThemeHubConfigs.getCurrent().USER_ID;
                                    if (!pref.getBoolean(key, false)) {
                                        pref.putBoolean(key, true);
                                    } else {
                                        Toast.makeText(getView().getContext(), R.string.tm_server_theme_view_already_blame,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }

                                // The checked radio button is mapped to a localized reason.
                                // reason_etc, an unknown id or no selection
                                // (getCheckedRadioButtonId returns -1) leave the reason empty.
                                int reasonType = rg.getCheckedRadioButtonId();
                                String reasonTypeString = "";
                                if (reasonType == R.id.reason_porn) {
                                    reasonTypeString = getView().getResources().getString(R.string.tm_server_theme_blame_adult);
                                } else if (reasonType == R.id.reason_unpleasant) {
                                    reasonTypeString = getView().getResources().getString(
                                            R.string.tm_server_theme_blame_unpleasant);
                                } else if (reasonType == R.id.reason_copyright) {
                                    reasonTypeString = getView().getResources().getString(
                                            R.string.tm_server_theme_blame_copyright);
                                } else if (reasonType == R.id.reason_etc) {
                                }
                                // The report is sent as "reason:typed text". With no category
                                // chosen, the text starts with a bare colon; for example, ":spam".
                                ThemeHubServerIOUtils.setBlame(ThemeHubConfigs.getCurrent().USER_ID,
                                        userThemeInfo.mId,
                                        reasonTypeString + ":" + reason.getText().toString());
                                HNKAppManager.showToast(R.string.tm_server_theme_view_blamed);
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
                });

                // The default background is restored before any tint so that a reused holder drops
                // the deleted or blame color from its previous item. Because the tint branches
                // below set a color only for some items, this reset is what clears the others.
                getView().setBackgroundDrawable(
                        mDefaultBackgroundState != null ? mDefaultBackgroundState.newDrawable() : null);
                // Other users' themes hide the approval icon and get no tint. Only the owner or an
                // admin sees the deleted, blame and approval state.
                if (!userThemeInfo.mIsMine && !ThemeHubConfigs.getCurrent().ADMIN) {
                    mApprovedInfoView.setVisibility(View.GONE);
                } else {
                    if (userThemeInfo.mIsDeleted) {
                        getView().setBackgroundColor(0xFF444444);
                    } else if (userThemeInfo.mBlameCount >= 5) {
                        getView().setBackgroundColor(0xFFFF0000);
                    } else if (userThemeInfo.mBlameCount > 0) {
                        // Each blame adds 0x30 to the alpha of pure red: 1 blame gives 0x30FF0000
                        // and 4 give 0xC0FF0000. The check at 5 above switches to opaque red
                        // before the product could run past the alpha byte.
                        getView().setBackgroundColor(
                                0x00FF0000
                                        + (0x30000000 * userThemeInfo.mBlameCount));
                    }
                    mApprovedInfoView.setVisibility(View.VISIBLE);
                    // Requested approval tints the icon light blue, the three not-approved reasons
                    // tint it gray, and any other status hides the icon again.
                    if (userThemeInfo.mApprovedStatus == ApprovalStatus.REQUESTED) {
                        mApprovedInfoView.setColorFilter(0xff83bbd5);
                    } else if (userThemeInfo.mApprovedStatus == ApprovalStatus.NOT_APPROVED_COPYRIGHT) {
                        mApprovedInfoView.setColorFilter(0xff888888);
                    } else if (userThemeInfo.mApprovedStatus == ApprovalStatus.NOT_APPROVED_PORNO) {
                        mApprovedInfoView.setColorFilter(0xff888888);
                    } else if (userThemeInfo.mApprovedStatus == ApprovalStatus.NOT_APPROVED_IMPROPER) {
                        mApprovedInfoView.setColorFilter(0xff888888);
                    } else {
                        mApprovedInfoView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The flag marks this holder as the page-loader button. Only the setter below changes it, and
     * a new holder starts as false.
     */
    private boolean mIsPageLoaderBtn = false;

    public void setIsPageLoaderBtn(boolean enable) {
        mIsPageLoaderBtn = enable;
    }

    public boolean isPageLoaderButton() {
        return mIsPageLoaderBtn;
    }
}
