/*
 * Shows one theme-hub theme in a near-full-screen dialog: preview images, owner, level, popularity
 * stars, statistics, and a paged comment list, with actions to install, vote, report, delete,
 * share and, for admins, edit counters. The constructor reads everything from the passed
 * UserThemeInfoContainer, wires every button, and starts background image downloads and the first
 * ReplyLoader. Each ReplyLoader optionally runs one server mutation, then fetches a reply page and
 * the approval status, and rebuilds the comment container on the UI thread. Loaders share the
 * outer mCurrentReplyPage, and all dialogs share the static COMMENT_AD_VIEW. Decoded bitmaps are
 * released through hideSinglePreview and destroyPreviews, which onBackPressed calls.
 */
package net.quarino.kream.themehub.lib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.quarino.kream.themehub.lib.R;
import net.quarino.kream.themehub.lib.ThemeHubConfigs;
import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.ThemeHubShareManager;
import net.quarino.kream.themehub.lib.data.ApprovalStatus;
import net.quarino.kream.themehub.lib.data.Level;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.SearchType;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.HNKAppManager;
import net.quarino.kream.util.HNKPreferences;
import net.quarino.kream.util.HNKUtils;
import net.quarino.kream.util.activity.HNKLoginActivity;
import net.quarino.kream.util.ad.HNKAdBannerView;
import net.quarino.kream.util.ad.HNKAdManager;
import net.quarino.kream.util.dialog.HNKDialog;
import net.quarino.kream.util.dialog.HNKDownloadProgressDialog;
import net.quarino.kream.util.image.HNKBitmapManager;
import net.quarino.kream.util.manager.HNKAccountManager;
import net.quarino.kream.util.server.HNKUrlShortener;
import net.quarino.kream.util.share.KakaoLinkManager;
import net.quarino.kream.util.task.HNKFileDownloaderTask;
import net.quarino.kream.util.task.HNKImageLoaderTask;
import net.quarino.kream.util.transform.HNKButton;
import net.quarino.kream.util.transform.HNKEditText;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKScrollView;
import net.quarino.kream.util.transform.HNKTextView;
import net.quarino.kream.util.transform.HNKTransformerWrapper;

/**
 * All setup happens in the constructor. For an expired theme only the expired notice is shown, so
 * mReplyScrollView and mSinglePreview stay null and isSinglePreviewOpened reports false.
 */
public class ThemeHubDetailView extends Dialog {
	/**
	 * One comment as returned by ThemeHubServerIOUtils.getReplies. A top-level entry carries its
	 * answers in mSubReplies, and onPostExecute draws them right after the parent, so threads are
	 * at most one level deep.
	 */
	public static class Reply {
		public String mOwnerId;
		public String mNickname;
		public String mNicknameImagePath;
		public String mDate;
		public String mContent;
		/**
		 * -1 selects the hub icon in composeReplyComponent. Any value at or above the Level count
		 * is clamped to the last level's icon.
		 */
		public int mLevel;
		/**
		 * Only when true does the long-press menu keep its delete button.
		 */
		public boolean mIsMine = false;
		/**
		 * Controls the re-reply marker icon, and makes "reply on reply" target mParentCommentIndex
		 * instead of this entry's own index.
		 */
		public boolean mIsSubReply = false;
		public ArrayList<Reply> mSubReplies = new ArrayList<Reply>();
		public int mScore;
		/**
		 * Server index of this comment. Delete and report send it, and for a top-level comment it
		 * becomes the parent index of a new answer.
		 */
		public int mReplyIndex;
		/**
		 * Index of the top-level comment this answer belongs to. It is read only when mIsSubReply
		 * is true.
		 */
		public int mParentCommentIndex;
	}
	/**
	 * Ad banner kept across dialog instances. onPostExecute builds a new one only when none exists
	 * or it belongs to another Activity; otherwise it calls refresh and moves the existing view
	 * into this dialog.
	 */
	public static HNKAdBannerView COMMENT_AD_VIEW = null;
	HNKImageView mSinglePreview;
	Activity mActivity;
	/**
	 * Hosting theme list. It may be null, and every use checks it before asking it to search or
	 * show rankings.
	 */
	ThemeHubMainView mServerThemeView;
	LayoutInflater mLayoutInflater;
	/**
	 * Scrolled back to the top on page changes. It is only assigned for themes that are not
	 * expired.
	 */
	HNKScrollView mReplyScrollView;

	/**
	 * Zero-based reply page currently shown, shared by every ReplyLoader of this dialog. -1 is
	 * passed for the first load and means "last page": onPostExecute then replaces it with
	 * mNumPages - 1.
	 */
	int mCurrentReplyPage = 0;

	/**
	 * Background job that optionally performs one server action (post, delete or report a reply),
	 * then reloads a reply page and the approval status. Finally it rebuilds the container rows,
	 * the pager footer and the ad. A new instance is made for every reload because an AsyncTask
	 * can only be executed once.
	 */
	class ReplyLoader extends AsyncTask<Void, Void, Void> {
		View mProgressBar;
		LinearLayout mReplyContainer;
		ArrayList<Reply> mReplies;
		UserThemeInfoContainer mParentTheme;
		/**
		 * Server mutation run first in doInBackground, so the page fetched afterwards already
		 * reflects it. Null for plain page loads.
		 */
		Runnable mRunOnBackground;
		/**
		 * Page count from the server. It stays 0 when the theme has no id, and the footer then
		 * reads "1 / 0".
		 */
		int mNumPages;
		int mPage;
		/**
		 * Starts as REQUESTED and is overwritten in doInBackground. Only the value after the fetch
		 * is used, in onPostExecute.
		 */
		ApprovalStatus mApprovalStatus = ApprovalStatus.REQUESTED;
		private final Handler mReplyLongTouchHandler = new Handler();
		/**
		 * Only stores the arguments. mReplies starts empty, so onPostExecute draws no rows if the
		 * fetch is skipped.
		 */
		public ReplyLoader(UserThemeInfoContainer theme, View progressBar, Runnable backgroundRun, LinearLayout replyContainer, int page) {
			mParentTheme = theme;
			mProgressBar = progressBar;
			mReplyContainer = replyContainer;
			mReplies = new ArrayList<Reply>();
			mRunOnBackground = backgroundRun;
			mPage = page;
		}
		
		/**
		 * Either view may be null, and each is touched only if present. Called from onPreExecute
		 * so old rows vanish and the spinner shows before network work starts.
		 */
		public void clearCommentsAndShowProgress() {
			if (mReplyContainer != null) {
				mReplyContainer.removeAllViews();
			}
			if(mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs before the fetch on purpose. For example, after a delete the reloaded page no
			// longer contains the removed comment.
			if (mRunOnBackground != null) mRunOnBackground.run();
			// Without a theme id, page count and replies are not requested, leaving 0 pages and
			// the empty list from the constructor.
			if (mParentTheme != null && mParentTheme.mId != null) {
				mNumPages = ThemeHubServerIOUtils.getNumReplyPages(mParentTheme.mId);
				mReplies = ThemeHubServerIOUtils.getReplies(mParentTheme.mId, mPage);
			}
			// Approval status is fetched on every reload, so the approval button in onPostExecute
			// reflects the latest server state.
			mApprovalStatus = ThemeHubServerIOUtils.getApprovalStatus(mParentTheme.mId);
			return null;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, which is why clearing views is allowed
			// here.
			clearCommentsAndShowProgress();
			super.onPreExecute();
		}
		/**
		 * Fills one inflated reply row from a Reply. It sets the texts, starts a nickname-image
		 * download when a path is present, and chooses the level icon. It also installs a
		 * long-press menu whose actions go back through new ReplyLoaders or
		 * showCommentUploadDialog.
		 */
		private void composeReplyComponent(final Reply r, final View view) {
			TextView date = (TextView) view.findViewById(R.id.text_date);
			TextView comment = (TextView) view.findViewById(R.id.text_content);
			final TextView nickname = (TextView) view.findViewById(R.id.text_nickname);
			ImageView level = (ImageView) view.findViewById(R.id.img_level);
			final ImageView nicknameImageView = (ImageView) view.findViewById(R.id.img_nickname);
			// Comments written by the theme owner get a faint translucent black background (alpha
			// 0x11) so they stand out in the list.
			if(r.mOwnerId.equals(mParentTheme.mOwnerId)) {
				view.findViewById(R.id.layout_comment_component).setBackgroundColor(0x11000000);
			}
			if(!r.mIsSubReply) {
				view.findViewById(R.id.img_rereply).setVisibility(View.GONE);
			}
			date.setText(r.mDate);
			comment.setText(r.mContent);
			nickname.setText(r.mNickname);
			// With an image nickname, the text nickname is hidden at once and the image view is
			// shown. The text comes back if loading fails.
			if(r.mNicknameImagePath != null) {
				nickname.setVisibility(View.GONE);
				nicknameImageView.setVisibility(View.VISIBLE);
				// One plain thread per reply row downloads and decodes the image off the UI
				// thread. The stream is closed in finally whether decoding succeeds or throws.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String nicknameImage = r.mNicknameImagePath;
						if (nicknameImage != null) {
							InputStream in = null;
							try {
								in = new URL(nicknameImage).openStream();
								final Bitmap userImg = BitmapFactory.decodeStream(in);
								// View changes must happen on the UI thread, so the decoded bitmap
								// is handed over through runOnUiThread.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// decodeStream returns null for data it cannot decode. In
										// that case the row falls back to the text nickname
										// instead of showing an empty image.
										if (userImg == null) {
											nicknameImageView.setVisibility(View.GONE);
											nickname.setVisibility(View.VISIBLE);
											return;
										}
										nicknameImageView.setVisibility(View.VISIBLE);
										nicknameImageView.setImageBitmap(userImg);
										// Fades the image in from fully transparent over 300 ms.
										AlphaAnimation aa = new AlphaAnimation(0f, 1f);
										aa.setDuration(300);
										nicknameImageView.setAnimation(aa);
										aa.start();
									}
								});
							} catch (Exception e) {
								// Any network or URL error also restores the text nickname, on the
								// UI thread.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										nicknameImageView.setVisibility(View.GONE);
										nickname.setVisibility(View.VISIBLE);
									}
								});
							} finally {
								if (in != null) {
									try { in.close(); } catch (Exception e) {}
								}
							}
						}
					}
				});
				t.start();
			}
			// Icon choice: -1 uses the hub icon. With, say, 5 levels, a level of 7 shows level 4's
			// icon (the last one), and 2 shows level 2's icon.
			if (r.mLevel == -1) {
				level.setImageResource(R.drawable.icon_themehub);
			} else {
				if (r.mLevel >= Level.values().length) {
					level.setImageResource(Level.values()[Level.values().length - 1].getLevelIconRsc());
				} else if (r.mLevel < Level.values().length) {
					level.setImageResource(Level.values()[r.mLevel].getLevelIconRsc());
				}
			}
			// Builds the per-reply menu dialog. It is posted to the row view so the dialog is
			// created in a later UI-thread pass, after the long-click callback has returned.
			Runnable longTouchRunnable = new Runnable() {
				@Override
				public void run() {
					view.post(new Runnable() {
						@Override
						public void run() {
							final HNKDialog hd = new HNKDialog(getContext());
							hd.setTitle(R.string.tm_server_theme_view_component_comment_user_menu);
							View reply_menu = mLayoutInflater.inflate(R.layout.layout_ui_server_theme_reply_menu, null);
							reply_menu.findViewById(R.id.btn_show_user_theme).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HNKActionTracker.pushTrackingItem(Thread.currentThread());
									// Searches the hub for this commenter's themes, then closes
									// both the menu and this detail dialog.
									if (mServerThemeView != null) {
										SearchParameter params = new SearchParameter();
										params.setSearchValue(r.mOwnerId, SearchType.USER);
										mServerThemeView.requestLoadPage(params, true);
									}
									hd.cancel();
									dismiss();
								}
							});
							reply_menu.findViewById(R.id.btn_show_user_rank).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HNKActionTracker.pushTrackingItem(Thread.currentThread());
									// Shows the commenter's ranking and closes both dialogs, like
									// the theme search above.
									if (mServerThemeView != null) {
										mServerThemeView.showUserRankingView(r.mOwnerId);
									}
									hd.cancel();
									dismiss();
								}
							});
							reply_menu.findViewById(R.id.btn_reply_on_reply).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HNKActionTracker.pushTrackingItem(Thread.currentThread());
									// Answers always attach to a top-level comment. Answering an
									// answer uses its parent's index, keeping threads one level
									// deep.
									final int i = r.mIsSubReply ? r.mParentCommentIndex : r.mReplyIndex;
									showCommentUploadDialog(i);
									hd.cancel();
								}
							});
							reply_menu.findViewById(R.id.btn_delete_reply).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HNKActionTracker.pushTrackingItem(Thread.currentThread());
									// Deletes through a fresh ReplyLoader, so the current page is
									// reloaded right after the server call.
									ReplyLoader rl = new ReplyLoader(mParentTheme, mProgressBar, new Runnable() {
										@Override
										public void run() {
											ThemeHubServerIOUtils.deleteReply(r.mReplyIndex);
										}
									}, mReplyContainer, mCurrentReplyPage);
									rl.execute();
									hd.cancel();
								}
							});
							reply_menu.findViewById(R.id.btn_blame_comment).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HNKActionTracker.pushTrackingItem(Thread.currentThread());
									// Reports the comment and then reloads the current page, the
									// same way delete does.
									ReplyLoader rl = new ReplyLoader(mParentTheme, mProgressBar, new Runnable() {
										@Override
										public void run() {
											ThemeHubServerIOUtils.blameReply(r.mReplyIndex);
										}
									}, mReplyContainer, mCurrentReplyPage);
									rl.execute();
									// The confirmation toast is shown immediately, without waiting
									// for the background report to finish.
									HNKAppManager.showToast(R.string.tm_server_theme_view_blamed);
									hd.cancel();
								}
							});
							// Delete is offered only on the user's own comments. Every other menu
							// entry stays visible for every comment.
							if (!r.mIsMine) {
								reply_menu.findViewById(R.id.btn_delete_reply).setVisibility(View.GONE);
							}
							hd.setView(reply_menu);
							hd.setCanceledOnTouchOutside(true);
							hd.show();
						}
					});
				}
			};
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					longTouchRunnable.run();
					// Returning false leaves the long press unconsumed, so any other handling of
					// the touch still happens.
					return false;
				}
			});
		}
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(Void result) {
			// The container is rebuilt from scratch on every load, so rows, footer and ad frame
			// never pile up across reloads.
			mReplyContainer.removeAllViews();
			// Resolves the "last page" request. With 4 pages, mPage -1 makes mCurrentReplyPage 3,
			// and the footer shows "4 / 4".
			if (mPage == -1) {
				mCurrentReplyPage = mNumPages - 1;
			}
			// The approval strip appears only for the owner's public themes that are not yet
			// approved. In every other case it is hidden.
			if(mApprovalStatus != ApprovalStatus.APPROVED && !mParentTheme.mIsPrivate && mParentTheme.mIsMine) {
				findViewById(R.id.layout_approval_btn_container).setVisibility(View.VISIBLE);
				final Button btn = (Button) findViewById(R.id.btn_request_approval);
				// Not requested yet: tapping asks for confirmation and then files the request.
				// Once the callback runs, the button turns into the light blue "under
				// verification" state and its click handler is removed.
				if (mApprovalStatus == ApprovalStatus.NOT_REQUESTED) {
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HNKDialog d = new HNKDialog(mActivity);
							d.setTitle(R.string.tm_server_themehub_approval_title);
							d.setMessage(R.string.tm_server_themehub_approval_exp);
							d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
								@Override
								public void onClick(Dialog dialog, int which) {
									// The callback may not run on the UI thread, so button changes
									// are posted to the button's queue.
									ThemeHubServerIOUtils.setRequestThemeHubApproval(ThemeHubConfigs.getCurrent().USER_ID, mParentTheme.mId, new Runnable() {
										@Override
										public void run() {
											btn.post(new Runnable() {
												@Override
												public void run() {
													btn.setBackgroundColor(0xFF83BBD5);
													btn.setText(R.string.tm_server_themehub_under_verification);
													btn.setOnClickListener(null);
												}
											});
										}
									});
								}
							});
							d.setNegativeButton(R.string.hnk_cancel, null);
							d.show();
						}
					});
				} else if (mApprovalStatus == ApprovalStatus.REQUESTED) {
					// Already requested: the button shows the same light blue "under verification"
					// look, with no click handler.
					btn.setBackgroundColor(0xFF83BBD5);
					btn.setText(R.string.tm_server_themehub_under_verification);
				} else if (mApprovalStatus == ApprovalStatus.NOT_APPROVED_COPYRIGHT) {
					// Each rejection reason gets a grey button with its own explanation text and
					// no click action.
					btn.setBackgroundColor(0xFF888888);
					btn.setText(R.string.tm_server_themehub_reject_reason_copyright);
				} else if (mApprovalStatus == ApprovalStatus.NOT_APPROVED_PORNO) {
					btn.setBackgroundColor(0xFF888888);
					btn.setText(R.string.tm_server_themehub_reject_reason_obscenity);
				} else if (mApprovalStatus == ApprovalStatus.NOT_APPROVED_IMPROPER) {
					btn.setBackgroundColor(0xFF888888);
					btn.setText(R.string.tm_server_themehub_reject_reason_improper);
				}
			} else {
				findViewById(R.id.layout_approval_btn_container).setVisibility(View.GONE);
			}
			// Flattens the thread: each top-level comment is added, followed at once by its
			// answers, all in one vertical list.
			for(int i = 0; i < mReplies.size(); i++) {
				final Reply r = mReplies.get(i);
				final View view = mLayoutInflater.inflate(R.layout.layout_ui_server_theme_reply, null);
				composeReplyComponent(r, view);
				if (mReplyContainer != null) mReplyContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				for(int j = 0; j < r.mSubReplies.size(); j++) {
					final Reply sr = r.mSubReplies.get(j);
					final View rv = mLayoutInflater.inflate(R.layout.layout_ui_server_theme_reply, null);
					composeReplyComponent(sr, rv);
					if (mReplyContainer != null) mReplyContainer.addView(rv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					
				}
			}
			// Pager and "write comment" footer, appended after the last reply row.
			ViewGroup commentBtn = (ViewGroup) mLayoutInflater.inflate(R.layout.layout_ui_server_theme_comment_btn, null);
			TextView currentPageIndicator = (TextView) commentBtn.findViewById(R.id.txt_current_page);
			TextView pageToPrevious = (TextView) commentBtn.findViewById(R.id.txt_comment_page_previous);
			TextView pageToNext = (TextView) commentBtn.findViewById(R.id.txt_comment_page_next);
			ViewGroup group = (ViewGroup) commentBtn.findViewById(R.id.layout_page_indicators);
			
			pageToPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Going back is ignored on page 0. Otherwise the list is cleared, scrolled to
					// the top, and the previous page is loaded.
					if (mCurrentReplyPage != 0) {
						mReplyContainer.removeAllViews();
						mReplyScrollView.scrollTo(0, 0);
						mCurrentReplyPage--;
						ReplyLoader rl = new ReplyLoader(mParentTheme, mProgressBar, null, mReplyContainer, mCurrentReplyPage);
						rl.execute();
					}
				}
			});
			pageToNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pages run from 0 to mNumPages - 1. With 3 pages, "next" works on pages 0 and
					// 1 and does nothing on page 2.
					if (mCurrentReplyPage < (mNumPages - 1)) {
						mReplyContainer.removeAllViews();
						mReplyScrollView.scrollTo(0, 0);
						mCurrentReplyPage++;
						ReplyLoader rl = new ReplyLoader(mParentTheme, mProgressBar, null, mReplyContainer, mCurrentReplyPage);
						rl.execute();
					}
				}
			});
			// Shown one-based: internal page 0 of 3 reads "1 / 3".
			currentPageIndicator.setText((mCurrentReplyPage + 1) + " / " + mNumPages);
			
			mReplyContainer.addView(commentBtn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A new top-level comment passes -1 as parent index, which showCommentUploadDialog
			// turns into a null parent and a reload of the last page.
			commentBtn.findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					showCommentUploadDialog(-1);
				}
			});
			// The ad is only placed for project type 0.
			if (HNKAppManager.getProjectType() == 0) {
				// A banner tied to a different Activity is replaced, because a view cannot be
				// shown in a window of another context. Otherwise the shared one is refreshed.
				if (COMMENT_AD_VIEW == null || COMMENT_AD_VIEW.getContext() != mActivity) {
					int[] types = HNKAdManager.getAdTypeList(ThemeHubConfigs.getCurrent().DEATAILVIEW_ADCODE);
					String[] ids = HNKAdManager.getAdIdList(types, HNKAdManager.TYPE_BANNER);
					COMMENT_AD_VIEW = new HNKAdBannerView(mActivity, types, ids);
				} else {
					COMMENT_AD_VIEW.refresh();
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
				FrameLayout fl = new FrameLayout(mActivity);
				// A view can have only one parent. The shared banner is detached from wherever an
				// earlier reload put it before being wrapped in a new frame.
				if(COMMENT_AD_VIEW.getParent() != null) {
					ViewGroup parent = (ViewGroup) COMMENT_AD_VIEW.getParent();
					parent.removeView(COMMENT_AD_VIEW);
				}
				fl.addView(COMMENT_AD_VIEW, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				HNKLinearLayout adviewContainer = (HNKLinearLayout) ThemeHubDetailView.this.findViewById(R.id.themehub_adcontainer);
				if (adviewContainer != null) adviewContainer.addView(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			// The spinner is hidden only after rows, footer and ad are in place.
			if(mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE); 
			}
			super.onPostExecute(result);
		}
		/**
		 * Opens the comment editor. A parentCommentIndex of -1 posts a top-level comment; any
		 * other value posts an answer to that comment. In login mode a user who is not logged in
		 * gets the login dialog instead.
		 */
		private void showCommentUploadDialog(final int parentCommentIndex) {
			if (ThemeHubConfigs.LOGIN_MODE && !HNKAccountManager.isLoggedIn(false)) {
				HNKLoginActivity.showLoginDialog(mActivity, ThemeHubConfigs.getCurrent().USER_ID, false);
			} else {
				View view = mLayoutInflater.inflate(R.layout.layout_ui_server_theme_comment, null);
				final EditText et_id = (EditText) view.findViewById(R.id.edittext_id);
				final EditText et_comment = (EditText) view.findViewById(R.id.edittext_comment);
				final EditText et_nickname = (EditText) view.findViewById(R.id.edittext_nickname);
				final ImageView nicknameImageView = (ImageView) view.findViewById(R.id.img_nickname_preview);
				final HNKButton btnNicknameImage = (HNKButton) view.findViewById(R.id.btn_image_nickname);
				// The id field is for display only and is disabled. It shows the account email in
				// login mode, or the configured user id otherwise.
				if (ThemeHubConfigs.LOGIN_MODE) {
					et_id.setText("ID : " +HNKAccountManager.getCurrentUser().getEmail());
				} else {
					et_id.setText("ID : " + ThemeHubConfigs.getCurrent().USER_ID);
				}
				et_id.setEnabled(false);
				HNKPreferences pref = HNKPreferences.getPreferences();
				// Pre-fills the nickname saved by the last successful post.
				if (pref.contains("THEMEHUB_NICKNAME")) {
					String nickname_str = pref.getString("THEMEHUB_NICKNAME", "");
					if (nickname_str != null) {
						et_nickname.setText(nickname_str);
					}
				}
				et_comment.requestFocus();
				final HNKDialog hd = new HNKDialog(getContext());
				// Offers to create an image nickname. Confirming closes the comment editor and
				// opens the point store.
				btnNicknameImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HNKDialog d = new HNKDialog(mActivity);
						d.setTitle(mActivity.getString(R.string.tm_server_theme_view_comment_image_nickname_make));
						d.setMessage(mActivity.getString(R.string.tm_server_theme_view_comment_image_nickname_make_exp));
						d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog d, int which) {
								hd.cancel();
								HNKLoginActivity.showPointStoreAcitivity(mActivity, ThemeHubConfigs.getCurrent().USER_ID, false);
							}
						});
						d.setNegativeButton(R.string.hnk_cancel, null);
						d.show();
					}
				});
				// The image-nickname option exists only in login mode.
				if(!ThemeHubConfigs.LOGIN_MODE) {
					btnNicknameImage.setVisibility(View.GONE);
				}
				// Looks up the user's own nickname image in the background. If one loads, it
				// replaces the text nickname field, and its presence also satisfies the nickname
				// check on submit.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String nicknameImage = ThemeHubServerIOUtils.getThemeHubNicknameImage();
						if (nicknameImage != null) {
							InputStream in = null;
							try {
								in = new URL(nicknameImage).openStream();
								final Bitmap userImg = BitmapFactory.decodeStream(in);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										nicknameImageView.setVisibility(View.VISIBLE);
										// With an image nickname the text field is hidden; an
										// empty text nickname is then still accepted.
										et_nickname.setVisibility(View.GONE);
										nicknameImageView.setImageBitmap(userImg);
										AlphaAnimation aa = new AlphaAnimation(0f, 1f);
										aa.setDuration(300);
										nicknameImageView.setAnimation(aa);
										aa.start();
									}
								});
							} catch (Exception e) {
							} finally {
								if (in != null) {
									try { in.close(); } catch (Exception e) {}
								}
							}
						}
					}
				});
				t.start();
				hd.setTitle(R.string.tm_server_theme_view_comment_hint);
				hd.setView(view);
				// The success branch closes the dialog itself with hd.dismiss(). A failed check
				// only shows a toast, so the typed text stays in place.
				hd.setPositiveButton(R.string.hnk_ok, HNKDialog.ButtonAction.STAY, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						final String comment = et_comment.getText().toString();
						final String nickname = et_nickname.getText().toString();
						// Checks run in order: first a nickname (image or text), then a non-empty
						// comment. Only one toast is shown per press.
						if(nicknameImageView.getDrawable() == null && nickname.equals("")) {
							HNKAppManager.showToast(R.string.tm_server_theme_view_component_comment_put_nickname);
						}
						else if(comment.equals("")) {
							HNKAppManager.showToast(R.string.tm_server_theme_view_component_comment_put_comment);
						} else {
							// Saved before sending so the next editor opens with the same
							// nickname.
							HNKPreferences.getPreferences().putString("THEMEHUB_NICKNAME", nickname);
							// Posting goes through a ReplyLoader, so the page reloads right after
							// pushReply. The nickname and comment are captured as finals before
							// the dialog goes away.
							ReplyLoader rl = new ReplyLoader(mParentTheme, mProgressBar, new Runnable() {
								@Override
								public void run() {
									String s = null;
									// The parent index travels as a decimal string, e.g. 42
									// becomes "42". -1 sends null for a top-level comment.
									if (parentCommentIndex > -1) s = ("" + parentCommentIndex);
									ThemeHubServerIOUtils.pushReply(mParentTheme.mId, nickname, comment, s);
								}
							}, mReplyContainer, parentCommentIndex > -1 ?  mPage : -1);
							rl.execute();
							
							// The preview bitmap is detached from its view and recycled once the
							// dialog is done with it. The cancel button below does the same.
							if (nicknameImageView.getDrawable() != null && nicknameImageView.getDrawable() instanceof BitmapDrawable) {
								Bitmap bm = ((BitmapDrawable) nicknameImageView.getDrawable()).getBitmap();
								nicknameImageView.setImageBitmap(null);
								if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
							}
							hd.dismiss();
						}
					}
				});
				hd.setNegativeButton(R.string.hnk_cancel, new HNKDialog.OnClickListener() {
					@Override
					public void onClick(Dialog dialog, int which) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						if (nicknameImageView.getDrawable() != null && nicknameImageView.getDrawable() instanceof BitmapDrawable) {
							Bitmap bm = ((BitmapDrawable) nicknameImageView.getDrawable()).getBitmap();
							nicknameImageView.setImageBitmap(null);
							if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
						}
					}
				});
				hd.show();
			}
		}	
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	public ThemeHubDetailView(final Activity activity, final ThemeHubMainView stv, final UserThemeInfoContainer theme) {
		super(activity);
		// Must come before setContentView, or the platform rejects the window-feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = activity;
		mServerThemeView = stv;
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.layout_ui_server_theme_detail_view);
		// The transparent window background lets the layout's own shape show without the default
		// dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full screen width and 90% of the height: on a 1080 x 1920 screen the dialog is 1080 x
		// 1728.
		wlp.width = dm.widthPixels;
		wlp.height = (int) (dm.heightPixels * 0.9f);
		
		getWindow().setAttributes(wlp);
		// An expired theme gets only the expired notice. Nothing else is wired up, and no reply
		// load or image download starts.
		if(theme.mExpired) {
			findViewById(R.id.layout_expired).setVisibility(View.VISIBLE);
		} else {
			mReplyScrollView = (HNKScrollView) findViewById(R.id.scrollview_replies);
			mReplyScrollView.setVerticalScrollBarEnabled(false);
			HNKLinearLayout pageContainer = (HNKLinearLayout) findViewById(R.id.layout_page_container);
			HNKLinearLayout replyContainer = (HNKLinearLayout) pageContainer.findViewById(R.id.layout_comment_container);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progressbar_loading);
			// -1 asks the first load for the last reply page. See mCurrentReplyPage.
			mCurrentReplyPage = -1;
			ReplyLoader loader = new ReplyLoader(theme, progress, null, replyContainer, mCurrentReplyPage);
			loader.execute();
			
			mSinglePreview = (HNKImageView) findViewById(R.id.img_preview_single);
			
			HNKImageView proMark = (HNKImageView) findViewById(R.id.pro_mark_img);
			HNKImageView editMark = (HNKImageView) findViewById(R.id.edit_mark_img);
			HNKImageView coolMark = (HNKImageView) findViewById(R.id.cool_mark_img);
			HNKLinearLayout statusIndicator = (HNKLinearLayout) findViewById(R.id.pro_indicator);
			
			// The enlarged preview closes when tapped.
			mSinglePreview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					hideSinglePreview();
				}
			});
			
			// Editable means an editable package exists and the theme is either not pro, or pro
			// while this app is pro. The download dialog computes the same rule again.
			boolean editable = theme.mEditablePath != null && ((theme.mIsPro && HNKAppManager.isPro()) || !theme.mIsPro);
			if (theme.mIsPro) {
				proMark.setVisibility(View.VISIBLE);
				// Each badge adds a weight-1 strip to the status bar. With both pro and editable
				// present, each strip takes half of the bar.
				LinearLayout pro = new LinearLayout(activity);
				pro.setBackgroundColor(0x88FF1493);
				statusIndicator.addView(pro, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			} else {
				proMark.setVisibility(View.GONE);
			}
			if (theme.mIsWellmade) {
				coolMark.setVisibility(View.VISIBLE);
			} else {
				coolMark.setVisibility(View.GONE);
			}
			if (editable) {
				editMark.setVisibility(View.VISIBLE);
				LinearLayout edit = new LinearLayout(activity);
				edit.setBackgroundColor(0x88A5F230);
				statusIndicator.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			} else {
				editMark.setVisibility(View.GONE);
			}
			
			// Each preview is downloaded to a hidden cache file named from the MD5 of its URL, so
			// the same URL always maps to the same file. It is then decoded to fit its image view,
			// and tapping it opens the enlarged preview.
			new HNKFileDownloaderTask(theme.mThumbImageUrl, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mThumbImageUrl))) {
				@Override
				public void onPostExecuteIfNotCancelled(final File result) {
					if (result != null && result.exists()) {
						final View targetView = findViewById(R.id.img_preview);
						// The view's size is read only when the download finishes, by which time
						// layout has normally run. The decoded image is sized to it.
						int targetWidth = targetView.getWidth();
						int targetHeight = targetView.getHeight();
						targetView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								showPreviewToSinglePreview(result.getPath());
							}
						});
						// RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of each
						// preview.
						HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
							@Override
							public void onPostExecuteIfNotCancelled(Bitmap result) {
								if (result != null && !result.isRecycled()) {
									((ImageView) targetView).setImageBitmap(result);
									AlphaAnimation aa = new AlphaAnimation(0f, 1f);
									aa.setDuration(300);
									targetView.setAnimation(aa);
									aa.start();
								}
							}
						}.setPreferedOutSize(targetWidth, targetHeight);
						task.execute();
					}
				}
			}.execute();
			
			// Second preview slot, handled like the thumbnail above.
			new HNKFileDownloaderTask(theme.mPrevImagePath01, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mPrevImagePath01))) {
				@Override
				public void onPostExecuteIfNotCancelled(final File result) {
					if (result != null && result.exists()) {
						final View targetView = findViewById(R.id.img_preview_01);
						int targetWidth = targetView.getWidth();
						int targetHeight = targetView.getHeight();
						targetView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								showPreviewToSinglePreview(result.getPath());
							}
						});
						HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
							@Override
							public void onPostExecuteIfNotCancelled(Bitmap result) {
								if (result != null && !result.isRecycled()) {
									((ImageView) targetView).setImageBitmap(result);
									AlphaAnimation aa = new AlphaAnimation(0f, 1f);
									aa.setDuration(300);
									targetView.setAnimation(aa);
									aa.start();
								}
							}
						}.setPreferedOutSize(targetWidth, targetHeight);
						task.execute();
					}
				}
			}.execute();
			// Slots 05 and 06 are only used by pro themes that have those paths. Otherwise the
			// views are hidden.
			if (theme.mIsPro) {
				if (theme.mPrevImagePath05 != null && !theme.mPrevImagePath05.isEmpty()) {
					new HNKFileDownloaderTask(theme.mPrevImagePath05, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mPrevImagePath05))) {
						@Override
						public void onPostExecuteIfNotCancelled(final File result) {
							if (result != null && result.exists()) {
								final View targetView = findViewById(R.id.img_preview_05);
								int targetWidth = targetView.getWidth();
								int targetHeight = targetView.getHeight();
								targetView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										showPreviewToSinglePreview(result.getPath());
									}
								});
								HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
									@Override
									public void onPostExecuteIfNotCancelled(Bitmap result) {
										if (result != null && !result.isRecycled()) {
											((ImageView) targetView).setImageBitmap(result);
											AlphaAnimation aa = new AlphaAnimation(0f, 1f);
											aa.setDuration(300);
											targetView.setAnimation(aa);
											aa.start();
										}
									}
								}.setPreferedOutSize(targetWidth, targetHeight);
								task.execute();
							}
						}
					}.execute();
				} else {
					findViewById(R.id.img_preview_05).setVisibility(View.GONE);
				}
				if (theme.mPrevImagePath06 != null && !theme.mPrevImagePath06.isEmpty()) {
					new HNKFileDownloaderTask(theme.mPrevImagePath06, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mPrevImagePath06))) {
						@Override
						public void onPostExecuteIfNotCancelled(final File result) {
							if (result != null && result.exists()) {
								final View targetView = findViewById(R.id.img_preview_06);
								int targetWidth = targetView.getWidth();
								int targetHeight = targetView.getHeight();
								targetView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										showPreviewToSinglePreview(result.getPath());
									}
								});
								HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
									@Override
									public void onPostExecuteIfNotCancelled(Bitmap result) {
										if (result != null && !result.isRecycled()) {
											((ImageView) targetView).setImageBitmap(result);
											AlphaAnimation aa = new AlphaAnimation(0f, 1f);
											aa.setDuration(300);
											targetView.setAnimation(aa);
											aa.start();
										}
									}
								}.setPreferedOutSize(targetWidth, targetHeight);
								task.execute();
							}
						}
					}.execute();
				} else {
					findViewById(R.id.img_preview_06).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.img_preview_05).setVisibility(View.GONE);
				findViewById(R.id.img_preview_06).setVisibility(View.GONE);
			}

			// Remaining standard preview slots 02 to 04 follow the same download-then-decode
			// pattern.
			new HNKFileDownloaderTask(theme.mPrevImagePath02, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mPrevImagePath02))) {
				@Override
				public void onPostExecuteIfNotCancelled(final File result) {
					if (result != null && result.exists()) {
						final View targetView = findViewById(R.id.img_preview_02);
						int targetWidth = targetView.getWidth();
						int targetHeight = targetView.getHeight();
						targetView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								showPreviewToSinglePreview(result.getPath());
							}
						});
						HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
							@Override
							public void onPostExecuteIfNotCancelled(Bitmap result) {
								if (result != null && !result.isRecycled()) {
									((ImageView) targetView).setImageBitmap(result);
									AlphaAnimation aa = new AlphaAnimation(0f, 1f);
									aa.setDuration(300);
									targetView.setAnimation(aa);
									aa.start();
								}
							}
						}.setPreferedOutSize(targetWidth, targetHeight);
						task.execute();
					}
				}
			}.execute();
			new HNKFileDownloaderTask(theme.mPrevImagePath03, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mPrevImagePath03))) {
				@Override
				public void onPostExecuteIfNotCancelled(final File result) {
					if (result != null && result.exists()) {
						final View targetView = findViewById(R.id.img_preview_03);
						int targetWidth = targetView.getWidth();
						int targetHeight = targetView.getHeight();
						targetView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								showPreviewToSinglePreview(result.getPath());
							}
						});
						HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
							@Override
							public void onPostExecuteIfNotCancelled(Bitmap result) {
								if (result != null && !result.isRecycled()) {
									((ImageView) targetView).setImageBitmap(result);
									AlphaAnimation aa = new AlphaAnimation(0f, 1f);
									aa.setDuration(300);
									targetView.setAnimation(aa);
									aa.start();
								}
							}
						}.setPreferedOutSize(targetWidth, targetHeight);
						task.execute();
					}
				}
			}.execute();
			new HNKFileDownloaderTask(theme.mPrevImagePath04, new File(HNKActivity.getAppCachingPath(), "." + HNKUtils.getMD5Hash(theme.mPrevImagePath04))) {
				@Override
				public void onPostExecuteIfNotCancelled(final File result) {
					if (result != null && result.exists()) {
						final View targetView = findViewById(R.id.img_preview_04);
						int targetWidth = targetView.getWidth();
						int targetHeight = targetView.getHeight();
						targetView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								showPreviewToSinglePreview(result.getPath());
							}
						});
						HNKImageLoaderTask task = new HNKImageLoaderTask(result, Config.RGB_565) {
							@Override
							public void onPostExecuteIfNotCancelled(Bitmap result) {
								if (result != null && !result.isRecycled()) {
									((ImageView) targetView).setImageBitmap(result);
									AlphaAnimation aa = new AlphaAnimation(0f, 1f);
									aa.setDuration(300);
									targetView.setAnimation(aa);
									aa.start();
								}
							}
						}.setPreferedOutSize(targetWidth, targetHeight);
						task.execute();
					}
				}
			}.execute();
			// Private themes show their numeric id encoded by NumberEncoder. An id that fails to
			// parse as an int is shown unchanged.
			String searchId = theme.mId;
			if (theme.mIsPrivate) {
				try {
					searchId = HNKUtils.NumberEncoder.encode(Integer.parseInt(theme.mId));
				} catch (Exception e) {
					
				}
			}
			((HNKTextView) findViewById(R.id.txt_code)).setText(mActivity.getString(R.string.tm_server_theme_view_search_code) + " " + searchId);
			((HNKTextView) findViewById(R.id.txt_theme_name)).setText(theme.mThemeName);
			// The owner is shown either as an image nickname or as text. Both variants open a
			// search for the owner's themes and close this dialog.
			final HNKTextView nickname = (HNKTextView) findViewById(R.id.txt_owner_nickname);
			final HNKImageView imageNickName = (HNKImageView) findViewById(R.id.img_nickname);
			if(theme.mNicknameImgPath != null) {
				nickname.setVisibility(View.GONE);
				imageNickName.setVisibility(View.VISIBLE);
				new HNKImageLoaderTask(theme.mNicknameImgPath, Config.RGB_565) {
					@Override
					public void onPostExecuteIfNotCancelled(Bitmap result) {
						imageNickName.setImageBitmap(result);
						AlphaAnimation aa = new AlphaAnimation(0f, 1f);
						aa.setDuration(300);
						
						imageNickName.setAnimation(aa);
						aa.start();
					}
				}.execute();
				imageNickName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						if (mServerThemeView != null) {
							SearchParameter params = new SearchParameter();
							params.setSearchValue(theme.mOwnerId, SearchType.USER);
							mServerThemeView.requestLoadPage(params, true);
						}
						ThemeHubDetailView.this.dismiss();
					}
				});
			} else {
				// A missing or empty nickname shows the anonymous label in light grey.
				if(theme.mOwnerNickName != null && !theme.mOwnerNickName.equals("")) {
					nickname.setText(theme.mOwnerNickName);
				} else {
					nickname.setText(R.string.tm_project_manager_anonymous);
					nickname.setTextColor(0xFFCCCCCC);
				}
				// Long nicknames are capped at 200 pixels wide on a single line.
				nickname.setMaxWidth(200);
				nickname.setSingleLine();
				nickname.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						if(mServerThemeView != null) {
							SearchParameter params = new SearchParameter();
							params.setSearchValue(theme.mOwnerId, SearchType.USER);
							mServerThemeView.requestLoadPage(params, true);
						}
						ThemeHubDetailView.this.dismiss();
					}
				});
			}
			HNKTextView date = (HNKTextView) findViewById(R.id.txt_upload_date);
			HNKTextView available_period = (HNKTextView) findViewById(R.id.txt_available_date);
			// Private themes show an availability range, "start ~ end", instead of the upload
			// date.
			if(theme.mIsPrivate) {
				date.setVisibility(View.GONE);
				available_period.setVisibility(View.VISIBLE);
				available_period.setText(mActivity.getString(R.string.tm_server_theme_detail_available_date) + theme.mDate + " ~ " + theme.mExpireDate);
			} else {
				available_period.setVisibility(View.GONE);
				date.setText(theme.mDate);
			}
			// Reports the theme with a chosen reason plus free text.
			findViewById(R.id.txt_blame).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					View view = mActivity.getLayoutInflater().inflate(R.layout.layout_ui_server_theme_blame, null);
					final EditText reason = (EditText) view.findViewById(R.id.edittext_direct_input);
					final RadioGroup rg = (RadioGroup) view.findViewById(R.id.radiogroup_blame_reason);
					final HNKDialog hd = new HNKDialog(mActivity);
					hd.setTitle(R.string.tm_server_theme_view_blame_selected_theme);
					hd.setView(view);
					hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							// Outside admin mode a user can report each theme once from this
							// device. The preference key joins theme id, "BLAME" and user id, e.g.
							// "123BLAMEu9". A repeat only shows the already-reported toast.
							if (!ThemeHubConfigs.getCurrent().ADMIN) {
								HNKPreferences pref = HNKPreferences.getPreferences();
								String key = theme.mId + "BLAME" + ThemeHubConfigs.getCurrent().USER_ID;
								if (pref.getBoolean(key, false)) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mActivity, R.string.tm_server_theme_view_already_blame, Toast.LENGTH_LONG).show();
										}
									});
									return;
								} else {
									pref.putBoolean(key, true);
								}
							}
							// The radio choice becomes a localized reason label. With no choice
							// the label is empty.
							int reasonType = rg.getCheckedRadioButtonId();
							String reasonTypeString = "";
							if (reasonType == R.id.reason_porn) {
								reasonTypeString = mActivity.getString(R.string.tm_server_theme_blame_adult);
							} else if (reasonType == R.id.reason_unpleasant) {
								reasonTypeString = mActivity.getString(R.string.tm_server_theme_blame_unpleasant);
							} else if (reasonType == R.id.reason_copyright) {
								reasonTypeString = mActivity.getString(R.string.tm_server_theme_blame_copyright);
							} else if (reasonType == R.id.reason_etc) {
								reasonTypeString = mActivity.getString(R.string.tm_server_theme_blame_etc);
							}
							// Sent as "label:text"; with no radio choice and the text "spam" the
							// payload is ":spam".
							ThemeHubServerIOUtils.setBlame(
									ThemeHubConfigs.getCurrent().USER_ID, theme.mId, reasonTypeString + ":" + reason.getText().toString());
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
			HNKTextView numDownload = (HNKTextView) findViewById(R.id.txt_num_download);
			HNKTextView numVote = (HNKTextView) findViewById(R.id.txt_num_vote);
			HNKTextView txtCode= (HNKTextView) findViewById(R.id.txt_code);
			HNKLinearLayout popularityStarContainer = (HNKLinearLayout) findViewById(R.id.popularity_star_container);
			// The search code is shown only for approved themes.
			if (theme.mApprovedStatus == ApprovalStatus.APPROVED) {
				txtCode.setVisibility(View.VISIBLE);
			} else {
				txtCode.setVisibility(View.GONE);
			}

			// Download and vote counts are visible only to the owner.
			if (theme.mIsMine) {
				numDownload.setVisibility(View.VISIBLE);
				numVote.setVisibility(View.VISIBLE);
				
				
				numDownload.setText(mActivity.getString(R.string.tm_server_theme_view_num_downloads) + "  " + theme.mNumDownloads);
				numVote.setText(HNKAppManager.getContext().getString(R.string.tm_server_theme_view_num_votes) + "  " + theme.mNumVote);
				
				// Votes above 10 are red and 5 to 10 are blue. Downloads above 50 are red and 11
				// to 50 are blue. Lower counts keep the default color.
				if (theme.mNumVote > 10) {
					numVote.setTextColor(0xFFFF0000);
				} else if (theme.mNumVote > 4) {
					numVote.setTextColor(0xFF0000FF);
				}
				
				
				if (theme.mNumDownloads > 50) {
					numDownload.setTextColor(0xFFFF0000);
				} else if (theme.mNumDownloads > 10) {
					numDownload.setTextColor(0xFF0000FF);
				}
			} else {
				numDownload.setVisibility(View.GONE);
				numVote.setVisibility(View.GONE);
			}
			
			// Builds the popularity star rows. Each kind of star starts on a fresh row, and every
			// row holds at most 15 stars.
			if (popularityStarContainer != null) {
				int size = popularityStarContainer.getContext().getResources().getDimensionPixelSize(R.dimen.themehub_popularity_star_size);
				HNKLinearLayout rowContainer = null;
				HNKImageView starView;
				int i;
				// Large counts are folded into red stars (15 each) and rainbow stars (15 red each), 15 stars per row
				int numRedStars = 0;
				int popularity = theme.mPopularity;
				int numRainbowStars;
				// Counts above 22 are folded: 40 becomes 2 red stars plus 10 plain ones. A count
				// of 22 or less is drawn as plain stars, e.g. 20 becomes rows of 15 and 5.
				if (popularity > 22.5f) {
					numRedStars = (int) (popularity / 15f);
					popularity -=  numRedStars * 15;
				}
				numRainbowStars = 0;
				// Red counts above 22 fold again into rainbow stars: popularity 400 gives 26 red
				// and 10 plain, then 26 red becomes 1 rainbow and 11 red.
				if (numRedStars > 22.5f) {
					numRainbowStars = (int) (numRedStars / 15f);
					numRedStars -= numRainbowStars * 15;
				}
				// A new row starts at index 0, 15, 30 and so on. rowContainer is therefore always
				// set before the first star of each loop is added.
				for (i = 0; i < numRainbowStars; i++) {
					if (i % 15 == 0) {
						rowContainer = new HNKLinearLayout(getContext());
						popularityStarContainer.addView(rowContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					
					starView = new HNKImageView(getContext());
					starView.setImageResource(R.drawable.icon_popularity_star_100);
					starView.setPadding(1, 1, 1, 1);
					rowContainer.addView(starView, size, size);
				}
				for (i = 0; i < numRedStars; i++) {
					if (i % 15 == 0) {
						rowContainer = new HNKLinearLayout(getContext());
						popularityStarContainer.addView(rowContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					
					starView = new HNKImageView(getContext());
					starView.setImageResource(R.drawable.icon_popularity_star_10);
					starView.setPadding(1, 1, 1, 1);
					rowContainer.addView(starView, size, size);
				}
				for (i = 0; i < popularity; i++) {
					if (i % 15 == 0) {
						rowContainer = new HNKLinearLayout(getContext());
						popularityStarContainer.addView(rowContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					
					starView = new HNKImageView(getContext());
					starView.setImageResource(R.drawable.icon_popularity_star);
					starView.setPadding(1, 1, 1, 1);
					rowContainer.addView(starView, size, size);
				}
			}
			

			HNKImageView level = (HNKImageView) findViewById(R.id.img_level);
			// Only an in-range level sets the icon; otherwise the layout's default icon stays. The
			// level text below instead clamps to the last level.
			if (theme.mLevel < Level.values().length) {
				level.setImageResource(Level.values()[theme.mLevel].getLevelIconRsc());
			}
			// The level icon and text also open the owner's themes and close this dialog.
			level.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					if (mServerThemeView != null) {
						SearchParameter params = new SearchParameter();
						params.setSearchValue(theme.mOwnerId, SearchType.USER);
						mServerThemeView.requestLoadPage(params, true);
					}
					ThemeHubDetailView.this.dismiss();
				}
			});

			HNKTextView leveltxt = (HNKTextView) findViewById(R.id.txt_level);
			if (theme.mLevel >= Level.values().length) {
				leveltxt.setText(Level.values()[Level.values().length - 1].getLevelTextRsc());
			} else if (theme.mLevel < Level.values().length) {
				leveltxt.setText(Level.values()[theme.mLevel].getLevelTextRsc());
			}
			leveltxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					if (mServerThemeView != null) {
						SearchParameter params = new SearchParameter();
						params.setSearchValue(theme.mOwnerId, SearchType.USER);
						mServerThemeView.requestLoadPage(params, true);
					}
					ThemeHubDetailView.this.dismiss();
				}
			});
			
			// The author comment is only set when present and non-empty. Any failure here is
			// swallowed, so the rest of the setup still runs.
			try {
				HNKTextView tv = (HNKTextView) findViewById(R.id.txt_author_comment);
				if (tv != null) {
					if (theme.mAuthorComment != null && !theme.mAuthorComment.equals("")) {
						tv.setText(theme.mAuthorComment);
					}
				}
			} catch (Exception e) {}
			
			// Only the owner sees delete. Confirming asks the server to delete the theme and then
			// cancels this dialog.
			if (theme.mIsMine) {
				findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						final HNKDialog hd = new HNKDialog(mActivity);
						hd.setTitle(R.string.tm_server_theme_view_delete);					
						hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								ThemeHubServerIOUtils.setDelete(ThemeHubConfigs.getCurrent().USER_ID, theme.mId);
								ThemeHubDetailView.this.cancel();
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
			} else {
				findViewById(R.id.btn_delete).setVisibility(View.GONE);
			}
			// The install dialog offers the normal package, plus an editable package when the
			// editable rule holds.
			findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					final HNKDialog hd = new HNKDialog(mActivity);
					hd.setTitle(R.string.tm_server_theme_view_install_selected_theme);
					hd.setPositiveButton(R.string.tm_server_theme_view_component_install_theme, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							HNKPreferences pref = HNKPreferences.getPreferences();
							// The download is counted on the server once per theme and user,
							// tracked by a preference key like "123DOWNLOADu9". Repeated installs
							// still download but are not counted again.
							String key = theme.mId + "DOWNLOAD" + ThemeHubConfigs.getCurrent().USER_ID;
							if (!pref.getBoolean(key, false)) {
								pref.putBoolean(key, true);
								ThemeHubServerIOUtils.setDownload(ThemeHubConfigs.getCurrent().USER_ID, theme.mId);
							}
							// Downloads the package to the configured temporary path with a
							// progress dialog. The registered hook receives the file when the
							// download finishes.
							HNKDownloadProgressDialog dpd = new HNKDownloadProgressDialog(mActivity, theme.mAPKPath, ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
							HNKUtils.LOG(ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
							dpd.setOnDownloadFinishListener(new HNKDownloadProgressDialog.OnDownloadFinish() {
								@Override
								public void onDownloadFinish(String filepath) {
									// The hook is told false for the normal package. The editable
									// branch below passes true.
									if (ThemeHubConfigs.getCurrent().mOnThemeDownloaded != null) {
										ThemeHubConfigs.getCurrent().mOnThemeDownloaded.onThemeDownloaded(mActivity, theme.mThemeName, theme.mId, false, new File(filepath));
									}
								}
							});
							dpd.show();
						}
					});
					boolean editable = theme.mEditablePath != null && ((theme.mIsPro && HNKAppManager.isPro()) || !theme.mIsPro);
					if (editable) {
						hd.setNegativeButton(R.string.tm_server_theme_view_component_install_edit, new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								HNKPreferences pref = HNKPreferences.getPreferences();
								String key = theme.mId + "DOWNLOAD" + ThemeHubConfigs.getCurrent().USER_ID;
								if (!pref.getBoolean(key, false)) {
									pref.putBoolean(key, true);
									ThemeHubServerIOUtils.setDownload(ThemeHubConfigs.getCurrent().USER_ID, theme.mId);
								}
								HNKDownloadProgressDialog dpd = new HNKDownloadProgressDialog(mActivity, theme.mEditablePath, ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
								HNKUtils.LOG(ThemeHubConfigs.getCurrent().APP_TEMP_APK_PATH);
								dpd.setOnDownloadFinishListener(new HNKDownloadProgressDialog.OnDownloadFinish() {
									@Override
									public void onDownloadFinish(String filepath) {
										if (ThemeHubConfigs.getCurrent().mOnThemeDownloaded != null) {
											ThemeHubConfigs.getCurrent().mOnThemeDownloaded.onThemeDownloaded(mActivity, theme.mThemeName, theme.mId, true, new File(filepath));
										}
									}
								});
								dpd.show();
							}
						});
					} else {
						hd.setNegativeButton(R.string.hnk_cancel, null);
					}
					hd.setCancelable(true);
					hd.show();
				}
			});

			// Voting is limited the same way as reporting: a preference key like "123VOTEu9" stops
			// a second vote from this device and shows a toast instead.
			findViewById(R.id.btn_recommand).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HNKActionTracker.pushTrackingItem(Thread.currentThread());
					final HNKDialog hd = new HNKDialog(mActivity);
					hd.setTitle(R.string.tm_server_theme_view_vote_selected_theme);
					hd.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog, int which) {
							HNKActionTracker.pushTrackingItem(Thread.currentThread());
							HNKPreferences pref = HNKPreferences.getPreferences();
							String key = theme.mId + "VOTE" + ThemeHubConfigs.getCurrent().USER_ID;
							if (pref.getBoolean(key, false)) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mActivity, R.string.tm_server_theme_view_already_vote, Toast.LENGTH_LONG).show();
									}
								});
							} else {
								pref.putBoolean(key, true);
								ThemeHubServerIOUtils.setVote(ThemeHubConfigs.getCurrent().USER_ID, theme.mId);
								
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mActivity, R.string.tm_server_theme_view_voted, Toast.LENGTH_LONG).show();
									}
								});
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
			});

			// In login mode the reward puzzle icon shows only for logged-in users.
			if (ThemeHubConfigs.LOGIN_MODE) {
				if (HNKAccountManager.isLoggedIn(false)) {
					findViewById(R.id.icon_puzzle).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.icon_puzzle).setVisibility(View.GONE);
				}
			}
			// Share flow. In login mode a user who is not logged in gets the login dialog.
			// Logged-in users may first see the reward notice, and then a menu of share targets.
			findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ThemeHubConfigs.LOGIN_MODE && !HNKAccountManager.isLoggedIn(false)) {
						HNKLoginActivity.showLoginDialog(mActivity, ThemeHubConfigs.getCurrent().USER_ID, false);
					} else {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						final Runnable shareDialogRunnable = new Runnable() {
							
							@Override
							public void run() {
								// Finds which sharing apps are installed by listing every activity
								// that accepts a plain-text send. Package names are matched with
								// contains, and an error leaves all three flags false.
								boolean hasKakaoTalk = false;
								boolean hasKakaoStory = false;
								boolean hasFaceBook = false;
								try {
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, "Content to share");
									List<ResolveInfo> activityList = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
									for (final ResolveInfo app : activityList) {
										final String appPackageName = app.activityInfo.applicationInfo.packageName;
										if (appPackageName.contains("com.facebook.katana")) {
											hasFaceBook = true;
										} else if (appPackageName.contains("com.kakao.talk")) {
											hasKakaoTalk = true;
										}
										if (appPackageName.contains("com.kakao.story")) {
											hasKakaoStory = true;
										}
									}
								} catch (Exception e) {
	
								}
								final HNKDialog shareDialog = new HNKDialog(mActivity);
								shareDialog.setTitle(R.string.hnk_share);
								LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.layout_ui_share_selection, null);
								
								// Buttons for missing apps are hidden, so only installed targets
								// are offered.
								if (!hasFaceBook) vg.findViewById(R.id.btn_send_via_facebook).setVisibility(View.GONE);
								if (!hasKakaoTalk) vg.findViewById(R.id.btn_send_via_kakao).setVisibility(View.GONE);
								if (!hasKakaoStory) vg.findViewById(R.id.btn_send_via_kakao_story).setVisibility(View.GONE);
								
								shareDialog.setView(vg);
								shareDialog.setCanceledOnTouchOutside(true);
								// Messenger share. In a background thread it resolves the id to
								// share, builds and records the link, shortens it, and sends an
								// app link with thumbnail and parameters.
								vg.findViewById(R.id.btn_send_via_kakao).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
	
										if (!HNKUtils.isPackageExists(mActivity, "com.kakao.talk")) {
											HNKAppManager.showToast(R.string.tm_share_manager_kakao_not_installed);
										} else {
											try {
												Thread t = new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															String themeId = theme.mId;
															// An unapproved theme is first cloned on the server
															// and the clone's id is shared instead. The same
															// step appears in every share target below.
															if (theme.mApprovedStatus != ApprovalStatus.APPROVED) {                                                                        
									                            try {
				                                                    final String uploadedMessage = ThemeHubServerIOUtils.cloneKTM(theme.mId,
				                                                                                                                                   ThemeHubConfigs.getCurrent().APP_PACKAGE_NAME, ThemeHubConfigs.getCurrent().USER_EMAIL, 3);
				                                                    // A reply containing both "success_" and "count_"
				                                                    // carries the new id after the last "count_":
				                                                    // "success_count_457" gives "457".
				                                                    if (uploadedMessage != null && uploadedMessage.contains("success_")
				                                                        && uploadedMessage.contains("count_")) {
				                                                        String[] strs = uploadedMessage.split("count_");
				                                                        int index = Integer.parseInt(strs[strs.length - 1]);
				                                                        themeId = index + "";
				                                                        
			                                                        } else {
			                                                            // Any other reply is split on "error", and the text
			                                                            // after the last occurrence is shown as a toast and
			                                                            // ends the share.
			                                                            String[] str = uploadedMessage.split("error");
			                                                            final String message = str[str.length - 1];
			                                                            HNKAppManager.showToast(message);
			                                                            return;
			                                                        }
			                                                    } catch (Exception e) {
			                                                        e.printStackTrace();
			                                                        HNKAppManager.showToast("error");
			                                                        return;
			                                                    }
				                                            }
															String thumbPath = ThemeHubServerIOUtils.getThemeThumbPathsFromId(Integer.parseInt(themeId));
															String sharehash = ThemeHubShareManager.getShareHashKey();
															// Link layout: server path +
															// "?user=ktm&key=web&hid=" + MD5(id + configured
															// postfix) + "&sharehash=" + key + "&lang=..". The
															// raw id never appears in the link.
															String path = ThemeHubConfigs.getCurrent().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=web&hid=";
															path += HNKUtils.getMD5Hash(themeId + ThemeHubConfigs.getCurrent().THEMEHUB_INDEX_HASH_POSTFIX);
															path += "&sharehash=" + sharehash;
															// Languages containing "ko" or "ja" get their own
															// value. Everything else falls back to "en".
															String lang = Locale.getDefault().getLanguage();
															if (lang.contains("ko")) {
										                        path += "&lang=ko";
										                    } else if (lang.contains("ja")) {
										                        path += "&lang=ja";
										                    } else {
										                        path += "&lang=en";
										                    }
															// The app link parameters carry the same id and
															// share key as the web link.
															String appParams = "themeId=" + themeId + "&shareHash=" + sharehash;
															// Records the share on the server with the target
															// name, here "kakaotalk", and the share key.
															ThemeHubServerIOUtils.putSharedItem(ThemeHubConfigs.getCurrent().USER_ID, themeId,
																	"kakaotalk", sharehash);
															// Shortens the link with the configured API key,
															// then builds the message from two localized strings
															// and sends it.
															AsyncTask<String, Integer, String> shortenTask = new AsyncTask<String, Integer, String>() {
																@Override
																protected String doInBackground(String... params) {
																	return HNKUrlShortener.shorten(params[0], ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
																}
	
																@Override
																protected void onPostExecute(String finalPath) {
																	String ment = mActivity.getString(R.string.tm_share_select_other_ment01) + mActivity.getString(R.string.tm_share_select_other_ment02);
																	KakaoLinkManager.sendKakaoAppLink(mActivity, ment, thumbPath,
																			180, 286, finalPath, appParams);
																}
															};
															shortenTask.execute(path);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
												t.start();
											} catch (Exception e) {
												e.printStackTrace();
											}
											shareDialog.cancel();
										}
									}
								});
								// Story share: like the messenger case, but it fetches the theme's
								// preview image paths and passes them with the shortened link on
								// the UI thread.
								vg.findViewById(R.id.btn_send_via_kakao_story).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										try {
											Thread t = new Thread(new Runnable() {
												@Override
					                            public void run() {
					                                String themeId = theme.mId;
					                                if (theme.mApprovedStatus != ApprovalStatus.APPROVED) {                                                                        
					                                    try {
				                                            final String uploadedMessage = ThemeHubServerIOUtils.cloneKTM(theme.mId,
				                                                                                                                           ThemeHubConfigs.getCurrent().APP_PACKAGE_NAME, ThemeHubConfigs.getCurrent().USER_EMAIL, 3);
				                                            if (uploadedMessage != null && uploadedMessage.contains("success_")
				                                                && uploadedMessage.contains("count_")) {
				                                                String[] strs = uploadedMessage.split("count_");
				                                                int index = Integer.parseInt(strs[strs.length - 1]);
				                                                themeId = index + "";
				                                                
			                                                } else {
			                                                    String[] str = uploadedMessage.split("error");
			                                                    final String message = str[str.length - 1];
			                                                    HNKAppManager.showToast(message);
			                                                    return;
			                                                }
			                                            } catch (Exception e) {
			                                                e.printStackTrace();
			                                                HNKAppManager.showToast("error");
			                                                return;
			                                            }
				                                    }
					                                final String[] paths = ThemeHubServerIOUtils.getThemePreviewPathsFromId(Integer.parseInt(themeId));
							                        final String shareHash = ThemeHubShareManager.getShareHashKey();
							                        String path = ThemeHubConfigs.getCurrent().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=web&hid=";
							                        path += HNKUtils.getMD5Hash(themeId + ThemeHubConfigs.getCurrent().THEMEHUB_INDEX_HASH_POSTFIX);
							                        path += "&sharehash=" + shareHash;
							                        String lang = Locale.getDefault().getLanguage();
							                        if (lang.contains("ko")) {
							                            path += "&lang=ko";
							                        } else if (lang.contains("ja")) {
							                            path += "&lang=ja";
							                        } else {
							                            path += "&lang=en";
							                        }
													ThemeHubServerIOUtils.putSharedItem(ThemeHubConfigs.getCurrent().USER_ID,
							                                themeId, "kakaostory", shareHash);
							                        AsyncTask<String, Integer, String> shortenTask =
							                        new AsyncTask<String, Integer, String>() {
							                            @Override
							                            protected String doInBackground(String... params) {
							                                return HNKUrlShortener.shorten(params[0], ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
							                            }
							                            @Override
							                            protected void onPostExecute(final String finalPath) {
							                                mActivity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	try {
							                                            ThemeHubShareManager.sendAppDataWithStoryLink(mActivity, paths, finalPath);
							                                        } catch (PackageManager.NameNotFoundException e) {
							                                            e.printStackTrace();
							                                        }
																}
															});
							                            }
							                        };
							                        shortenTask.execute(path);
					                            }
					                        });
					                        t.start();
										} catch (Exception e) {
											e.printStackTrace();
										}
										shareDialog.cancel();
									}
								});
								// Sharing back into the hub is never offered from this dialog.
								vg.findViewById(R.id.btn_send_via_theme_hub).setVisibility(View.GONE);
								// Feed share: the link uses key=fb, and the shortened link is sent
								// straight to the matching app's send activity.
								vg.findViewById(R.id.btn_send_via_facebook).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										try {
											Thread t = new Thread(new Runnable() {
												@Override
					                            public void run() {
					                                String themeId = theme.mId;
					                                if (theme.mApprovedStatus != ApprovalStatus.APPROVED) {                                                                        
					                                    try {
				                                            final String uploadedMessage = ThemeHubServerIOUtils.cloneKTM(theme.mId,
				                                                                                                                           ThemeHubConfigs.getCurrent().APP_PACKAGE_NAME, ThemeHubConfigs.getCurrent().USER_EMAIL, 3);
				                                            if (uploadedMessage != null && uploadedMessage.contains("success_")
				                                                && uploadedMessage.contains("count_")) {
				                                                String[] strs = uploadedMessage.split("count_");
				                                                int index = Integer.parseInt(strs[strs.length - 1]);
				                                                themeId = index + "";
				                                                
			                                                } else {
			                                                    String[] str = uploadedMessage.split("error");
			                                                    final String message = str[str.length - 1];
			                                                    HNKAppManager.showToast(message);
			                                                    return;
			                                                }
			                                            } catch (Exception e) {
			                                                e.printStackTrace();
			                                                HNKAppManager.showToast("error");
			                                                return;
			                                            }
				                                    }
					                                final String shareHash = ThemeHubShareManager.getShareHashKey();
					                                String path = ThemeHubConfigs.getCurrent().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=fb&hid=";
					                                path += HNKUtils.getMD5Hash(themeId + ThemeHubConfigs.getCurrent().THEMEHUB_INDEX_HASH_POSTFIX);
					                                path += "&sharehash=" + shareHash;
					                                String lang = Locale.getDefault().getLanguage();
					                                if (lang.contains("ko")) {
					                                    path += "&lang=ko";
					                                } else if (lang.contains("ja")) {
					                                    path += "&lang=ja";
					                                } else {
					                                    path += "&lang=en";
					                                }
													ThemeHubServerIOUtils.putSharedItem(ThemeHubConfigs.getCurrent().USER_ID,
					                                        themeId, "facebook", shareHash);
					                                AsyncTask<String, Integer, String> shortenTask =
					                                new AsyncTask<String, Integer, String>() {
					                                    @Override
					                                    protected String doInBackground(String... params) {
					                                        return HNKUrlShortener.shorten(params[0], ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
					                                    }
					                                    @Override
					                                    protected void onPostExecute(final String finalPath) {
					                                        mActivity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	try {
									                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
																		shareIntent.setType("text/plain");
																		shareIntent.putExtra(Intent.EXTRA_TEXT, "Content to share");
																		String packageName = null;
																		String activityName = null;
																		// Looks up the activity again at send time. If no
																		// matching app is found, nothing is started.
																		List<ResolveInfo> activityList = v.getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
																		for (final ResolveInfo app : activityList) {
																			if (app.activityInfo.applicationInfo.packageName.contains("com.facebook.katana")) {
																				final ActivityInfo activity = app.activityInfo;
																				packageName = activity.applicationInfo.packageName;
																				activityName = activity.name;
																				break;
																			}
																		}
																		if (packageName != null && activityName != null) {
																			Intent it = new Intent(Intent.ACTION_SEND);
																			it.setClassName(packageName, activityName);
									                                        it.setType("text/plain");
									                                        it.putExtra(Intent.EXTRA_TEXT, finalPath);
									                                        mActivity.startActivityForResult(it, 0);
																		}
									                                } catch (Exception e) {
									                                    e.printStackTrace();
									                                }
																}
															});
					                                    }
					                                };
					                                shortenTask.execute(path);
					                            }
					                        });
					                        t.start();
										} catch (Exception e) {
											e.printStackTrace();
										}
										shareDialog.cancel();
									}
								});
								// Search-code share: shows, and on newer platform levels also
								// copies, the NumberEncoder code of the theme id, e.g. the code
								// for 457 rather than 457 itself. The link is built and recorded
								// but not shown.
								vg.findViewById(R.id.btn_send_via_search_code).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										try {
											Thread t = new Thread(new Runnable() {
												@Override
					                            public void run() {
					                                String themeIndex = theme.mId;
					                                if (theme.mApprovedStatus != ApprovalStatus.APPROVED) {                                                                        
					                                    try {
				                                            final String uploadedMessage = ThemeHubServerIOUtils.cloneKTM(theme.mId,
				                                                                                                                           ThemeHubConfigs.getCurrent().APP_PACKAGE_NAME, ThemeHubConfigs.getCurrent().USER_EMAIL, 3);
				                                            if (uploadedMessage != null && uploadedMessage.contains("success_")
				                                                && uploadedMessage.contains("count_")) {
				                                                String[] strs = uploadedMessage.split("count_");
				                                                int index = Integer.parseInt(strs[strs.length - 1]);
				                                                themeIndex = index + "";
				                                                
			                                                } else {
			                                                    String[] str = uploadedMessage.split("error");
			                                                    final String message = str[str.length - 1];
			                                                    HNKAppManager.showToast(message);
			                                                    return;
			                                                }
			                                            } catch (Exception e) {
			                                                e.printStackTrace();
			                                                HNKAppManager.showToast("error");
			                                                return;
			                                            }
				                                    }
						                            String sharehash = ThemeHubShareManager.getShareHashKey();
						                            String path = ThemeHubConfigs.getCurrent().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=web&hid=";
						                            path += HNKUtils.getMD5Hash(themeIndex + ThemeHubConfigs.getCurrent().THEMEHUB_INDEX_HASH_POSTFIX);
						                            path += "&sharehash=" + sharehash;
						                            String lang = Locale.getDefault().getLanguage();
						                            if (lang.contains("ko")) {
						                                path += "&lang=ko";
						                            } else if (lang.contains("ja")) {
						                                path += "&lang=ja";
						                            } else {
						                                path += "&lang=en";
						                            }
													ThemeHubServerIOUtils.putSharedItem(ThemeHubConfigs.getCurrent().USER_ID,
						                                    themeIndex, "search_code", sharehash);
						                            final String code = HNKUtils.NumberEncoder.encode(Integer.parseInt(themeIndex));
						                            mActivity.runOnUiThread(new Runnable() {
														@SuppressLint("ServiceCast")
														@Override
														public void run() {
															try {
							                                    // Clipboard copy is done only when isHigherAPI is
							                                    // true. The code dialog is shown either way.
							                                    if (HNKTransformerWrapper.isHigherAPI()) {
							                                        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
							                                        ClipData clip = ClipData.newPlainText("label", code + "");
							                                        clipboardManager.setPrimaryClip(clip);
							                                    }
							                                    HNKDialog hd = new HNKDialog(mActivity);
							                                    hd.setTitle(R.string.tm_share_select_search_code);
							                                    hd.setMessage(code + "\n\n" + mActivity.getString(R.string.tm_project_list_activity_search_code_message));
							                                    hd.setPositiveButton(mActivity.getString(R.string.hnk_ok), new HNKDialog.OnClickListener() {
							                                        @Override
							                                        public void onClick(Dialog dialog, int which) {
							                                            HNKActionTracker.pushTrackingItem(Thread.currentThread());
							                                        }
							                                    });
							                                    hd.show();
							                                } catch (Exception e) {
							                                    e.printStackTrace();
							                                }
														}
													});
					                            }
					                        });
					                        t.start();
										} catch (Exception e) {
											e.printStackTrace();
										}
										shareDialog.cancel();
									}
								});
								// Link share: the shortened link is copied to the clipboard (newer
								// platform levels only) and shown as the dialog title and message.
								vg.findViewById(R.id.btn_send_via_internet).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										try {
											Thread t = new Thread(new Runnable() {
												@Override
					                            public void run() {
					                                String themeIndex = theme.mId;
					                                if (theme.mApprovedStatus != ApprovalStatus.APPROVED) {                                                                        
					                                    try {
				                                            final String uploadedMessage = ThemeHubServerIOUtils.cloneKTM(theme.mId,
				                                                                                                                           ThemeHubConfigs.getCurrent().APP_PACKAGE_NAME, ThemeHubConfigs.getCurrent().USER_EMAIL, 3);
				                                            if (uploadedMessage != null && uploadedMessage.contains("success_")
				                                                && uploadedMessage.contains("count_")) {
				                                                String[] strs = uploadedMessage.split("count_");
				                                                int index = Integer.parseInt(strs[strs.length - 1]);
				                                                themeIndex = index + "";
				                                                
			                                                } else {
			                                                    String[] str = uploadedMessage.split("error");
			                                                    final String message = str[str.length - 1];
			                                                    HNKAppManager.showToast(message);
			                                                    return;
			                                                }
			                                            } catch (Exception e) {
			                                                e.printStackTrace();
			                                                HNKAppManager.showToast("error");
			                                                return;
			                                            }
				                                    }
						                            String sharehash = ThemeHubShareManager.getShareHashKey();
						                            String path = ThemeHubConfigs.getCurrent().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=web&hid=";
						                            path += HNKUtils.getMD5Hash(themeIndex + ThemeHubConfigs.getCurrent().THEMEHUB_INDEX_HASH_POSTFIX);
						                            path += "&sharehash=" + sharehash;
						                            String lang = Locale.getDefault().getLanguage();
						                            if (lang.contains("ko")) {
						                                path += "&lang=ko";
						                            } else if (lang.contains("ja")) {
						                                path += "&lang=ja";
						                            } else {
						                                path += "&lang=en";
						                            }
													ThemeHubServerIOUtils.putSharedItem(ThemeHubConfigs.getCurrent().USER_ID,
					                                        themeIndex, "internet", sharehash);
						                            AsyncTask<String, Integer, String> shortenTask =
						                            new AsyncTask<String, Integer, String>() {
						                                @Override
						                                protected String doInBackground(String... params) {
						                                    return HNKUrlShortener.shorten(params[0], ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
						                                }
						                                @Override
						                                protected void onPostExecute(final String finalPath) {
						                                    mActivity.runOnUiThread(new Runnable() {
																@SuppressLint("ServiceCast")
																@Override
																public void run() {
																	try {
								                                        if (HNKTransformerWrapper.isHigherAPI()) {
								                                            ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
								                                            ClipData clip = ClipData.newPlainText("label", finalPath);
								                                            clipboardManager.setPrimaryClip(clip);
								                                        }
								                                        HNKDialog hd = new HNKDialog(mActivity);
								                                        hd.setTitle(finalPath);
								                                        hd.setMessage(finalPath + "\n\n" + mActivity.getString(R.string.tm_general_address_copied_to_clipboard));
								                                        hd.setPositiveButton(mActivity.getString(R.string.hnk_ok), new HNKDialog.OnClickListener() {
								                                            @Override
								                                            public void onClick(Dialog dialog, int which) {
								                                                HNKActionTracker.pushTrackingItem(Thread.currentThread());
								                                            }
								                                        });
								                                        hd.show();
								                                    } catch (Exception e) {
								                                        e.printStackTrace();
								                                    }
																}
															});
						                                }
						                            };
						                            shortenTask.execute(path);
						                        }
						                    });
					                        t.start();
										} catch (Exception e) {
											e.printStackTrace();
										}
										shareDialog.cancel();
									}
								});
								// Generic share: opens the system chooser with a localized subject
								// and the shortened link followed by a localized line. The menu
								// closes only after the chooser has started.
								vg.findViewById(R.id.btn_share_other).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										Thread t = new Thread(new Runnable() {
											@Override
				                            public void run() {
				                                String themeIndex = theme.mId;
				                                if (theme.mApprovedStatus != ApprovalStatus.APPROVED) {                                                                        
				                                    try {
			                                            final String uploadedMessage = ThemeHubServerIOUtils.cloneKTM(theme.mId,
			                                                                                                                           ThemeHubConfigs.getCurrent().APP_PACKAGE_NAME, ThemeHubConfigs.getCurrent().USER_EMAIL, 3);
			                                            if (uploadedMessage != null && uploadedMessage.contains("success_")
			                                                && uploadedMessage.contains("count_")) {
			                                                String[] strs = uploadedMessage.split("count_");
			                                                int index = Integer.parseInt(strs[strs.length - 1]);
			                                                themeIndex = index + "";
			                                                
		                                                } else {
		                                                    String[] str = uploadedMessage.split("error");
		                                                    final String message = str[str.length - 1];
		                                                    HNKAppManager.showToast(message);
		                                                    return;
		                                                }
		                                            } catch (Exception e) {
		                                                e.printStackTrace();
		                                                HNKAppManager.showToast("error");
		                                                return;
		                                            }
			                                    }
					                            String sharehash = ThemeHubShareManager.getShareHashKey();
					                            String path = ThemeHubConfigs.getCurrent().WEB_PROGRAM_SERVER_PATH + "?user=ktm&key=web&hid=";
					                            path += HNKUtils.getMD5Hash(themeIndex + ThemeHubConfigs.getCurrent().THEMEHUB_INDEX_HASH_POSTFIX);
					                            path += "&sharehash=" + sharehash;
					                            String lang = Locale.getDefault().getLanguage();
					                            if (lang.contains("ko")) {
					                                path += "&lang=ko";
					                            } else if (lang.contains("ja")) {
					                                path += "&lang=ja";
					                            } else {
					                                path += "&lang=en";
					                            }
												ThemeHubServerIOUtils.putSharedItem(ThemeHubConfigs.getCurrent().USER_ID,
				                                        themeIndex, "other", sharehash);
					                            AsyncTask<String, Integer, String> shortenTask =
					                            new AsyncTask<String, Integer, String>() {
					                                @Override
					                                protected String doInBackground(String... params) {
					                                    return HNKUrlShortener.shorten(params[0], ThemeHubConfigs.getCurrent().GOOGLE_API_KEY);
					                                }
					                                @Override
					                                protected void onPostExecute(final String finalPath) {
					                                    mActivity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																try {
																	Intent it = new Intent(Intent.ACTION_SEND);
							                                        it.setType("text/plain");
							
							                                        it.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.tm_share_select_other_ment01));
							                                        it.putExtra(Intent.EXTRA_TEXT, finalPath + mActivity.getString(R.string.tm_share_select_other_ment02));
							                                        mActivity.startActivity(Intent.createChooser(it, mActivity.getString(R.string.tm_share_select_other_ment03)));
							                                        shareDialog.cancel();
							                                    } catch (Exception e) {
							                                        e.printStackTrace();
							                                    }                                    
															}
														});
					                                }
					                            };
					                            shortenTask.execute(path);
					                        }
					                    });
										t.start();
									}
								});
								shareDialog.show();
							}
						};
						// In login mode a logged-in user first sees the reward notice with a
						// "don't show again" box, keyed by its tag string. Confirming opens the
						// share menu.
						if (ThemeHubConfigs.LOGIN_MODE) {
							if (HNKAccountManager.isLoggedIn(false)) {
								HNKDialog d = new HNKDialog(mActivity, "puzzle_share_reward");
								d.setDontShowCheckboxVisibility(View.VISIBLE);
								d.setTitle(mActivity.getString(R.string.themehub_detail_view_puzzle_reward));
								d.setMessage(mActivity.getString(R.string.themehub_detail_view_puzzle_reward_exp));
								d.setPositiveButton(R.string.hnk_ok, new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										shareDialogRunnable.run();
									}
								});
								// When show() returns false, meaning the notice did not appear,
								// the share menu opens at once so the flow still continues.
								if (!d.show()) {
									shareDialogRunnable.run();
								}
							} else {
								shareDialogRunnable.run();
							}
						} else {
							shareDialogRunnable.run();
						}
					}
				}
			});
			/**
			 * Admin stuffs
			 */
			if(ThemeHubConfigs.getCurrent().ADMIN) {
				// Admin tools: edit the counters, toggle the "well made" mark, and blacklist the
				// theme.
				findViewById(R.id.btn_admin).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_admin).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HNKActionTracker.pushTrackingItem(Thread.currentThread());
						
						
						HNKLinearLayout l = new HNKLinearLayout(mActivity);
						l.setOrientation(LinearLayout.VERTICAL);
						
						final HNKEditText numdownload = new HNKEditText(mActivity);
						numdownload.setInputType(InputType.TYPE_CLASS_NUMBER);
						numdownload.setText(theme.mNumDownloads + "");
						
						final HNKEditText numvote = new HNKEditText(mActivity);
						numvote.setInputType(InputType.TYPE_CLASS_NUMBER);
						numvote.setText(theme.mNumVote + "");
						
						final HNKEditText numblame = new HNKEditText(mActivity);
						numblame.setInputType(InputType.TYPE_CLASS_NUMBER);
						numblame.setText(theme.mBlameCount + "");
						
						HNKLinearLayout h = new HNKLinearLayout(mActivity);
						h.setOrientation(LinearLayout.HORIZONTAL);
						HNKTextView t = new HNKTextView(mActivity);
						t.setText("- Down: ");
						h.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						h.addView(numdownload, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						l.addView(h);
						
						HNKLinearLayout h1 = new HNKLinearLayout(mActivity);
						h1.setOrientation(LinearLayout.HORIZONTAL);
						HNKTextView t1 = new HNKTextView(mActivity);
						t1.setText("- Vote: ");
						h1.addView(t1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						h1.addView(numvote, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						l.addView(h1);
						
						HNKLinearLayout h2 = new HNKLinearLayout(mActivity);
						h2.setOrientation(LinearLayout.HORIZONTAL);
						HNKTextView t2 = new HNKTextView(mActivity);
						t2.setText("- Blame: ");
						h2.addView(t2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						h2.addView(numblame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						l.addView(h2);
						
						Button btnWellmade = new HNKButton(mActivity);
						l.addView(btnWellmade);
						if(theme.mIsWellmade) {
							btnWellmade.setText("Wellmade: true");
						} else {
							btnWellmade.setText("Wellmade: false");
						}
						// Each tap flips the flag on the local theme record and sends it to the
						// server at once, independent of the "change" button.
						btnWellmade.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								theme.mIsWellmade = !theme.mIsWellmade;
								if(theme.mIsWellmade) {
									btnWellmade.setText("Wellmade: true");
								} else {
									btnWellmade.setText("Wellmade: false");
								}
								ThemeHubServerIOUtils.setWellmadeTo(ThemeHubConfigs.getCurrent().USER_ID, theme.mId, theme.mIsWellmade);
							}
						});
						
						Button btnBlock = new HNKButton(mActivity);
						l.addView(btnBlock);
						btnBlock.setText("Put into blacklist");
						// Blacklisting sends the typed reason with the theme id and shows a
						// confirmation toast.
						btnBlock.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								HNKDialog hd = new HNKDialog(mActivity);
								hd.setTitle("Put into blacklist");
								LinearLayout l = new LinearLayout(mActivity);
								l.setOrientation(LinearLayout.VERTICAL);
								final EditText et = new EditText(mActivity);
								et.setHint("reason");
								l.addView(et, LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								hd.setView(l);
								hd.setPositiveButton("Register", new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
										ThemeHubServerIOUtils.setBlackList(ThemeHubConfigs.getCurrent().USER_ID, et.getText().toString(), theme.mId);
										HNKAppManager.showToast("Registered");
									}
								});
								hd.setNegativeButton("Cancel", new HNKDialog.OnClickListener() {
									@Override
									public void onClick(Dialog dialog, int which) {
										HNKActionTracker.pushTrackingItem(Thread.currentThread());
									}
								});
								hd.show();
							}
						});
						final HNKDialog hd = new HNKDialog(mActivity);
						hd.setTitle("Change values");
						hd.setView(l);
						// Sends only the counters whose value differs from the loaded one. A field
						// that is not a number throws and shows "error", and updates already sent
						// stay sent.
						hd.setPositiveButton("change", new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
								try {
									if(theme.mNumDownloads != Integer.parseInt(numdownload.getText().toString())) {
										ThemeHubServerIOUtils.setDownloadTo(ThemeHubConfigs.getCurrent().USER_ID, theme.mId, Integer.parseInt(numdownload.getText().toString()));
									}
									if(theme.mNumVote != Integer.parseInt(numvote.getText().toString())) {
										ThemeHubServerIOUtils.setVoteTo(ThemeHubConfigs.getCurrent().USER_ID, theme.mId, Integer.parseInt(numvote.getText().toString()));
									}
									if(theme.mBlameCount != Integer.parseInt(numblame.getText().toString())) {
										ThemeHubServerIOUtils.setBlameTo(ThemeHubConfigs.getCurrent().USER_ID, theme.mId, Integer.parseInt(numblame.getText().toString()));
									}
									HNKAppManager.showToast("done");
								} catch (Exception e) {
									HNKAppManager.showToast("error");
								}
							}
						});
						hd.setNegativeButton("cancel", new HNKDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								HNKActionTracker.pushTrackingItem(Thread.currentThread());
							}
						});
						hd.show();
					
					}
				});
			}
			
			// A password-protected theme hides the page behind a password overlay for everyone but
			// the owner.
			if(!theme.mIsMine && theme.mPassword != null && !theme.mPassword.equals("")){
				final View passwordPage = findViewById(R.id.layout_password);
				passwordPage.setVisibility(View.VISIBLE);
				final EditText passwordTxt = (EditText) passwordPage.findViewById(R.id.txt_password);
				TextView btnEnter = (TextView) passwordPage.findViewById(R.id.btn_password_enter);
				btnEnter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String curPassword = passwordTxt.getText().toString();
						// The typed text, with a fixed prefix in front, is MD5-hashed and compared
						// with the stored hash. A match removes the overlay and hides the
						// keyboard; a mismatch clears the field.
						curPassword = HNKUtils.getMD5Hash("TMPassMod" + curPassword);
						if(curPassword != null && curPassword.equals(theme.mPassword)) {
							passwordPage.setVisibility(View.GONE);
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(passwordTxt.getWindowToken(), 0);
						} else {
							passwordTxt.setText("");
						}
					}
				});
			}
		}
	}
	/**
	 * Back first closes an open enlarged preview. Only when none is open are the bitmaps released
	 * and the dialog closed.
	 */
	@Override
	public void onBackPressed() {
		if(isSinglePreviewOpened()) {
			hideSinglePreview();
		} else {
			destroyPreviews();
			super.onBackPressed();
		}
	}
	/**
	 * Releases decoded bitmaps: the owner nickname image, the seven preview slots and the reply
	 * nickname images. Each image view is detached and hidden. The whole run is inside one try, so
	 * the first exception ends it and the remaining views are left as they are.
	 */
	public void destroyPreviews() {
		try {
			HNKImageView nicknameView = (HNKImageView) findViewById(R.id.img_nickname);
			if(nicknameView.getDrawable() != null && nicknameView.getDrawable() instanceof BitmapDrawable) {
				Bitmap bm = ((BitmapDrawable) nicknameView.getDrawable()).getBitmap();
				nicknameView.setImageBitmap(null);
				if(bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
	
			ImageView imgView = (ImageView) findViewById(R.id.img_preview);
			imgView.setVisibility(View.GONE);
			// The cast assumes every preview holds a BitmapDrawable. Views that never received an
			// image return null and are skipped.
			BitmapDrawable b = (BitmapDrawable) imgView.getDrawable();
			if (b != null) {
				Bitmap bm = b.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView.setImageBitmap(null);
			
			ImageView imgView1 = (ImageView) findViewById(R.id.img_preview_01);
			imgView1.setVisibility(View.GONE);
			BitmapDrawable b1 = (BitmapDrawable) imgView1.getDrawable();
			if (b1 != null) {
				Bitmap bm = b1.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView1.setImageBitmap(null);
			
			ImageView imgView2 = (ImageView) findViewById(R.id.img_preview_02);
			imgView2.setVisibility(View.GONE);
			BitmapDrawable b2 = (BitmapDrawable) imgView2.getDrawable();
			if (b2 != null) {
				Bitmap bm = b2.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView2.setImageBitmap(null);
			
			ImageView imgView3 = (ImageView) findViewById(R.id.img_preview_03);
			imgView3.setVisibility(View.GONE);
			BitmapDrawable b3 = (BitmapDrawable) imgView3.getDrawable();
			if (b3 != null) {
				Bitmap bm = b3.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView3.setImageBitmap(null);
			
			ImageView imgView4 = (ImageView) findViewById(R.id.img_preview_04);
			imgView4.setVisibility(View.GONE);
			BitmapDrawable b4 = (BitmapDrawable) imgView4.getDrawable();
			if (b4 != null) {
				Bitmap bm = b4.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView4.setImageBitmap(null);
			
			ImageView imgView5 = (ImageView) findViewById(R.id.img_preview_05);
			imgView5.setVisibility(View.GONE);
			BitmapDrawable b5 = (BitmapDrawable) imgView5.getDrawable();
			if (b5 != null) {
				Bitmap bm = b5.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView5.setImageBitmap(null);
			
			ImageView imgView6 = (ImageView) findViewById(R.id.img_preview_06);
			imgView6.setVisibility(View.GONE);
			BitmapDrawable b6 = (BitmapDrawable) imgView6.getDrawable();
			if (b6 != null) {
				Bitmap bm = b6.getBitmap();
				if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
			}
			imgView6.setImageBitmap(null);
			
			// Walks every row in the comment container and recycles its nickname bitmap.
			HNKLinearLayout replyContainer = (HNKLinearLayout) findViewById(R.id.layout_comment_container);
			for (int i = 0; i < replyContainer.getChildCount(); i++) {
				View reply = replyContainer.getChildAt(i);
				ImageView view = (ImageView) reply.findViewById(R.id.img_nickname);
				if (view.getDrawable() != null) {
					Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
					if(bm != null) {
						view.setImageBitmap(null);
						HNKBitmapManager.recycle(bm);
					}
				}
			}

		} catch (Exception e) {
			
		}
	}
	/**
	 * Shows a downloaded preview file enlarged in mSinglePreview over a dimmed container. A
	 * missing file or a decode error leaves the screen unchanged.
	 */
	public void showPreviewToSinglePreview(final String filePath) {
		if(filePath != null && new File(filePath).exists()) {
			final View targetView = findViewById(R.id.layout_preview_container);
			int targetWidth = targetView.getWidth();
			int targetHeight = targetView.getHeight();
			// The byte size of a 4-bytes-per-pixel bitmap filling the container: 1000 x 1600 gives
			// 6,400,000, passed to decodeFile with the path.
			long l = targetWidth * targetHeight * 4;
			Bitmap bm;
			try {
				bm = HNKBitmapManager.decodeFile(filePath, l);
				findViewById(R.id.layout_preview_container).setBackgroundColor(0x88000000);
				mSinglePreview.setVisibility(View.VISIBLE);
				mSinglePreview.setImageBitmap(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Recycles the enlarged bitmap, clears the dim background and hides the view, undoing
	 * showPreviewToSinglePreview.
	 */
	public void hideSinglePreview() {
		BitmapDrawable bd = (BitmapDrawable) mSinglePreview.getDrawable();
		if (bd != null) {
			Bitmap bm = bd.getBitmap();
			mSinglePreview.setBackgroundDrawable(null);
			if (bm != null && !bm.isRecycled()) HNKBitmapManager.recycle(bm);
		}
		findViewById(R.id.layout_preview_container).setBackgroundColor(0x00000000);
		mSinglePreview.setVisibility(View.GONE);
	}
	/**
	 * mSinglePreview stays null for expired themes, so this is then always false.
	 */
	public boolean isSinglePreviewOpened() {
		return mSinglePreview != null && mSinglePreview.getVisibility() == View.VISIBLE;
	}
}
