package net.quarino.kream.themehub.lib.data;

import android.graphics.Bitmap;

import java.io.File;

import net.quarino.kream.util.data.ImageLoadable;

/**
 * Server로 부터 받은 테마 정보를 분석하여 사용할 수 있는 값들로 변환하여 저장하는 Container
 */

public class UserThemeInfoContainer implements ImageLoadable {
	public String mId;
	public String mOwnerId;
	public String mOwnerNickName;
	public String mThemeName;
	public String mExpireDate;
	public String mNicknameImgPath;
	public String mDate;
	public String mPrevImagePath01;
	public String mPrevImagePath02;
	public String mPrevImagePath03;
	public String mPrevImagePath04;
	public String mPrevImagePath05;
	public String mPrevImagePath06;
	public String mThumbImageUrl;
	public String mAPKPath;
	public int mNumVote;
	public int mNumDownloads;
	public int mNumComment;
	public boolean mIsPrivate;
	public int mPopularity;
	public String mAuthorComment;
	public boolean mIsDeleted;
	public boolean mIsMine;
	public int mBlameCount;
	
	// 유저 정보 추가.
	public int mLevel = 0;
	public int mScore = 0;
	
	// 이하의 변수들은 로컬에서만 사용되는 변수들입니다.
	public String mEditablePath = null;	// 해당 테마의 EDITABLE 테마를 설치할 경우의 APK PATH 
	public boolean mIsEditable = false; // 해당 테마가 Editable 테마인지 나타낸다
	
	// PRO 테마의 여부를 제공하기 위함.
	public boolean mIsPro = false;
	public boolean mIsWellmade = false;
	
	public String mPassword = null;		// Password 가 필요한 테마인 경우 사용됨.
	public boolean mExpired = false;	// 만료되었는지 여부
	
	/**
	 * Defaults to APPROVED, not UNKNOWN, until a status is assigned.
	 */
	public ApprovalStatus mApprovedStatus = ApprovalStatus.APPROVED;

	public String getThumbnailUrl() {
		return mThumbImageUrl;
	}

	/**
	 * Always null; the thumbnail is only reachable through getThumbnailUrl.
	 */
	public File getThumbnailPath() {
		return null;
	}

	public String getImageUrl() {
		return mPrevImagePath01;
	}

	/**
	 * Always null; the image is only reachable through getImageUrl.
	 */
	public File getImagePath() {
		return null;
	}

	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
	 */
	public Bitmap.Config getBitmapConfig() {
		return Bitmap.Config.RGB_565;
	}
	
	/**
	 * The first preview URL is the image key, so it changes whenever mPrevImagePath01 does.
	 */
	public String getImageHash() {
		return getImageUrl();
	}
}
