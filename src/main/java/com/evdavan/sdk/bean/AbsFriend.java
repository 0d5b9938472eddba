/*
 * Holds one friend-list entry that Gson reads from JSON. Four exposed fields map the JSON keys to
 * a user id, a nickname, an avatar image and a friend flag. showMark has neither @Expose nor
 * @SerializedName, so it is set only through its setter and works as a client-side flag. The class
 * is abstract and is used through subclasses, and toString prints all five fields.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public abstract class AbsFriend {

    @Expose
    @SerializedName("userId")
    private long userId;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("headImg")
    private String headImg;

    /**
     * The JSON key isFriends is stored in the field friend, which is read and written through
     * isFriend() and setFriend().
     */
    @Expose
    @SerializedName("isFriends")
    private boolean friend;

    private boolean showMark;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isShowMark() {
        return showMark;
    }

    public void setShowMark(boolean isShowMark) {
        this.showMark = isShowMark;
    }

    @Override
    public String toString() {
        return "AbsFriend{" +
                "userId=" + userId +
                ", nickname='" + nickname + '\'' +
                ", headImg='" + headImg + '\'' +
                ", isFriend=" + friend +
                ", isShowMark=" + showMark +
                '}';
    }
}
