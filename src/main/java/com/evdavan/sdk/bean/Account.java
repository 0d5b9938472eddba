/*
 * Holds one account's profile, credentials and flags. Gson fills it from server JSON through the
 * @SerializedName keys, and the setters let callers patch single fields before the account is
 * stored again. newAccount copies an account by writing it to JSON and reading it back, so the
 * copy gets a new list and new nested objects, and the transient createNew flag comes back false.
 * The boolean helpers near the end are derived from raw fields: isCurrentLoginAccount from a
 * short, isSetPwd from hasPwd, and isTempAccount from platform.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.Gson;
import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A logged-in account as the server returns it and the account database keeps it.
 * Keys equal the field names, so a plain Gson writes the same JSON as GsonHelper.
 */
public class Account {

    /**
     * This is the server user number. It is a long, so ids beyond the int range parse without
     * loss.
     */
    @Expose
    @SerializedName("userId")
    private long userId;

    /**
     * setToken lets a caller replace this credential before the account is stored again.
     */
    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("ticket")
    private String ticket;

    @Expose
    @SerializedName("facialTicket")
    private String facialTicket;

    @Expose
    @SerializedName("nick")
    private String nick;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("userName")
    private String userName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("showEmail")
    private String showEmail;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("showCellphone")
    private String showCellphone;

    @Expose
    @SerializedName("showContactInfo")
    private String showContactInfo;

    /**
     * A number held as text, e.g. "60".
     */
    @Expose
    @SerializedName("secureScore")
    private String secureScore;

    @Expose
    @SerializedName("sex")
    private String sex;

    /**
     * -1 temporary, 0 phone or email, 1 QQ, 2 Weibo, 3 and 93 passport, 13 WeChat, 19 TapTap.
     */
    @Expose
    @SerializedName("platform")
    private short platform;

    @Expose
    @SerializedName("lastLoginTime")
    private String lastLoginTime;

    @Expose
    @SerializedName("activeState")
    private boolean activeState;

    /**
     * This nested object is parsed by Gson. It stays null when the JSON has no identification key.
     */
    @Expose
    @SerializedName("identification")
    private UserIdentification identification;

    /**
     * Gson leaves this null when the key is absent, so callers see null rather than an empty list.
     */
    @Expose
    @SerializedName("userGames")
    private List<Game> userGames;

    /**
     * 1 for the account logged in now, else 0.
     */
    @Expose
    @SerializedName("isCurrentLoginAccount")
    private short isCurrentLoginAccount;

    @Expose
    @SerializedName("isGMAccount")
    private boolean gmAccount;

    @Expose
    @SerializedName("hasBindEmailOrPhone")
    private boolean hasBindEmailOrPhone;

    @Expose
    @SerializedName("hasPwd")
    private boolean hasPwd;

    @Expose
    @SerializedName("newLogin")
    private boolean newLogin;

    @Expose
    @SerializedName("oversea")
    private boolean oversea;

    @Expose
    @SerializedName("setThirdCellphone")
    private boolean setThirdCellphone;

    /**
     * The "add account" row of the account picker; never stored.
     */
    private transient boolean createNew;

    public Account() {}

    /**
     * A copy the caller may change and store; null for null.
     */
    public static Account newAccount(Account src) {
        if (src == null) {
            return null;
        }
        // A default Gson writes every non-static, non-transient field whether or not it has
        // @Expose. All annotated fields therefore survive the round trip, and createNew is
        // skipped.
        Gson gson = new Gson();
        // toJson followed by fromJson builds a new Account. The copy holds its own userGames list
        // and identification object instead of references to the source's.
        return gson.fromJson(gson.toJson(src), Account.class);
    }

    public long getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTicket() {
        return ticket;
    }

    public String getFacialTicket() {
        return facialTicket;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getShowEmail() {
        return showEmail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getShowCellphone() {
        return showCellphone;
    }

    public void setShowCellphone(String showCellphone) {
        this.showCellphone = showCellphone;
    }

    public String getShowContactInfo() {
        return showContactInfo;
    }

    public void setShowContactInfo(String showContactInfo) {
        this.showContactInfo = showContactInfo;
    }

    public String getSecureScore() {
        return secureScore;
    }

    public void setSecureScore(String secureScore) {
        this.secureScore = secureScore;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * This returns the raw code; isTempAccount tests the same field.
     */
    public short getPlatform() {
        return platform;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public boolean getActiveState() {
        return activeState;
    }

    public void setActiveState(boolean activeState) {
        this.activeState = activeState;
    }

    public UserIdentification getIdentification() {
        return identification;
    }

    public void setIdentification(UserIdentification identification) {
        this.identification = identification;
    }

    public List<Game> getUserGames() {
        return userGames;
    }

    public void setUserGames(List<Game> userGames) {
        this.userGames = userGames;
    }

    public boolean isCurrentLoginAccount() {
        // Only the value 1 counts. A stored 0, or any other value such as 2, gives false.
        return isCurrentLoginAccount == 1;
    }

    public void setIsCurrentLoginAccount(short isCurrentLoginAccount) {
        this.isCurrentLoginAccount = isCurrentLoginAccount;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    /**
     * Gson never writes this flag, so it is lost in newAccount copies and in any Gson output of
     * the account.
     */
    public void setIsCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public boolean isGMAccount() {
        return gmAccount;
    }

    public boolean isHasBindEmailOrPhone() {
        return hasBindEmailOrPhone;
    }

    public boolean isHasPwd() {
        return hasPwd;
    }

    public void setHasPwd(boolean hasPwd) {
        this.hasPwd = hasPwd;
    }

    /**
     * The account has no password yet: after a code login the player is asked to set one.
     */
    public boolean isSetPwd() {
        return !isHasPwd();
    }

    public boolean isNewLogin() {
        return newLogin;
    }

    public boolean isOversea() {
        return oversea;
    }

    public boolean isSetThirdCellphone() {
        return setThirdCellphone;
    }

    /**
     * A temporary (guest) account has platform -1.
     */
    public boolean isTempAccount() {
        // The short is widened and compared with -1. A missing platform key leaves 0, which is not
        // a temporary account.
        return platform == -1;
    }
}
