package net.quarino.kream.themehub.lib.data;

/**
 * Plain holder: public fields set directly, with no validation.
 */
public class UserInfoContainer {
    public String mId;
    public String mUserId;
    public int mRank;
    public int mDown;
    public int mVote;
    public int mUpload;
    public int mLevel;
    public int mScore;
    public String mNickname;
    public String mNicknameImgPath;
    /**
     * 마지막으로 정보가 업데이트된 시간. currentTimeInMillis 으로 기록된다.
     * 현재 사용중인 시간 정보와 비교하여 다른 경우, 정보가 update 되었다고 판단한다.
     * */
    public long mLastUpdateTime;

}
