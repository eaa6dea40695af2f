/*
 * Holds the current user's login state as one process-wide object reached through getInstance.
 * Every accessor is synchronized on that object, so each single read or write is atomic. reset
 * copies a fresh default session into the same object, so references already taken from
 * getInstance stay valid. toJson exports a subset of the fields for callers.
 */
package com.privirix.qcsdk.misc;

import android.text.TextUtils;

import com.privirix.qcsdk.core.BaseTask;

import org.json.JSONObject;

public class UserSession {
    /**
     * Created eagerly; reset changes this object in place rather than replacing it.
     */
    private static UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    private int loginState = 0;
    /**
     * toJson reads 1 as "account" and 2 as "guest"; any other value is exported as "none".
     */
    private int type = 0;
    private String openId = "";
    private String accessToken = "";
    private long tokenExpire = 0;
    private long refreshTime = 0;
    private int age = 0;
    private boolean isBound = false;
    private boolean isNew = false;
    private boolean isBack = false;
    private int memberStatus = 0;
    private String userId = "";
    private String level = "";
    private int vipLevel = 0;
    private BaseTask.TaskType loginType = BaseTask.TaskType.None;
    private long guestCreateTime = 0;
    private long singlePay = 0;
    private long monthPay = 0;
    private long remainderPay = 0;
    private long playDuration = 0;

    public synchronized String getOpenId() {
        return openId;
    }

    public synchronized void setType(int t) {
        type = t;
    }

    public synchronized void setGuestCreateTime(long time) {
        guestCreateTime = time;
    }

    /**
     * Copying onto itself returns early. String and enum fields are immutable, so sharing their
     * references is enough.
     */
    public synchronized void copyFrom(UserSession other) {
        if (this == other)
            return;
        loginState = other.loginState;
        type = other.type;
        openId = other.openId;
        accessToken = other.accessToken;
        tokenExpire = other.tokenExpire;
        refreshTime = other.refreshTime;
        age = other.age;
        isBound = other.isBound;
        isNew = other.isNew;
        isBack = other.isBack;
        memberStatus = other.memberStatus;
        userId = other.userId;
        level = other.level;
        vipLevel = other.vipLevel;
        loginType = other.loginType;
        guestCreateTime = other.guestCreateTime;
        singlePay = other.singlePay;
        monthPay = other.monthPay;
        remainderPay = other.remainderPay;
        playDuration = other.playDuration;
    }

    public synchronized void setLoginType(BaseTask.TaskType type) {
        loginType = type;
    }

    public synchronized void setOpenId(String oId) {
        // Null or empty input is stored as "", so getOpenId never returns null.
        openId = TextUtils.isEmpty(oId) ? "" : oId;
    }

    /**
     * expire is in seconds, the unit isTokenExpired compares against.
     */
    public synchronized void setAccessToken(String token, long expire) {
        accessToken = token;
        tokenExpire = expire;
    }

    public synchronized void setBack(boolean flag) {
        isBack = flag;
    }

    public synchronized int getType() {
        return type;
    }

    public synchronized void setAge(int age) {
        this.age = age;
    }

    public synchronized void setRemainderPay(long remainder) {
        remainderPay = remainder;
    }

    /**
     * Accepts null; getUserId turns a null id into "".
     */
    public synchronized void setUserId(String uId) {
        userId = uId;
    }

    public synchronized void setNew(boolean flag) {
        isNew = flag;
    }

    public synchronized int getAge() {
        return age;
    }

    public synchronized void setMemberStatus(int state) {
        memberStatus = state;
    }

    public synchronized void setMonthPay(long monthPay) {
        this.monthPay = monthPay;
    }

    public synchronized void setLevel(String level) {
        this.level = level;
    }

    public synchronized void setBound(boolean flag) {
        isBound = flag;
    }

    public synchronized String getBearerToken() {
        // For example, a token "abc" yields "Bearer abc".
        return "Bearer " + accessToken;
    }

    public synchronized void setLoginState(int state) {
        loginState = state;
    }

    public synchronized void setSinglePay(long singlePay) {
        this.singlePay = singlePay;
    }

    public synchronized void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public synchronized void setPlayDuration(long duration) {
        playDuration = duration;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized long getTokenExpire() {
        return tokenExpire;
    }

    public synchronized int getLoginState() {
        return loginState;
    }

    public synchronized String getUserId() {
        if (userId == null)
            return "";
        return userId;
    }

    public synchronized BaseTask.TaskType getLoginType() {
        return loginType;
    }

    public synchronized String getLevel() {
        return level;
    }

    public synchronized int getVipLevel() {
        return vipLevel;
    }

    public synchronized boolean isBack() {
        return isBack;
    }

    // tokenExpire is in seconds
    public synchronized boolean isTokenExpired() {
        // Example: tokenExpire 1000 with the clock at 1000500 ms gives 1000 < 1000, so not yet
        // expired; one more second makes it expired. The default of 0 means a new or reset session
        // always reports expired.
        return tokenExpire < System.currentTimeMillis() / 1000;
    }

    public synchronized boolean isNew() {
        return isNew;
    }

    public synchronized boolean isBound() {
        return isBound;
    }

    public synchronized void reset() {
        // The fresh object carries the field defaults, so copying it clears the login state while
        // keeping this object's identity.
        UserSession session = new UserSession();
        this.copyFrom(session);
    }

    /**
     * openId, level, loginState, refreshTime, isBound, isBack, vipLevel, loginType and
     * guestCreateTime are left out. Returns null if building fails.
     */
    public synchronized JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("access_token", accessToken);
            json.put("token_expire", tokenExpire);
            json.put("user_id", userId);
            json.put("age", age);
            // The local variable shadows the field, hence this.type; for example, type 2 is
            // exported as "guest".
            String type = "none";
            if (this.type == 2)
                type = "guest";
            else if (this.type == 1)
                type = "account";
            json.put("type", type);
            json.put("is_new", isNew);
            // The integer memberStatus is exported under the key "is_member", not as a boolean.
            json.put("is_member", memberStatus);
            json.put("single_pay", singlePay);
            json.put("month_pay", monthPay);
            json.put("remainder_pay", remainderPay);
            json.put("play_duration", playDuration);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
