/*
 * Holds the log reporting settings, which start at the defaults here and are overwritten by
 * LogConfigCallback from the server config. It also sends the config request and bug-log posts
 * through ReportApi.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.misc.AsyncCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class LogConfigManager {

    private static LogConfigManager instance = new LogConfigManager();
    private String cachedConfig = null;
    private int bugType = 0;

    private int heartSecond = 60;
    private int heartSwitch = 0;

    private int actionSecond = 5;
    private int actionNumber = 5;

    private int qcSecond = 5;
    private int qcNumber = 5;

    public static LogConfigManager getInstance() {
        return instance;
    }

    public int getHeartSwitch() {
        return this.heartSwitch;
    }

    public int getHeartSecond() {
        // Setters store the raw server values and the getters clamp them on read: a heart interval
        // below 60 reads as 60, so 30 gives 60 while 90 stays 90.
        return this.heartSecond < 60 ? 60 : this.heartSecond;
    }

    public int getQcSecond() {
        // A qc interval of 1 or less reads as 5, so 1 gives 5 while 2 stays 2. A qc number of 0 or
        // less also reads as 5.
        return this.qcSecond <= 1 ? 5 : this.qcSecond;
    }

    public int getQcNumber() {
        return this.qcNumber <= 0 ? 5 : this.qcNumber;
    }

    public void sendRequest(final String log, HttpUtil.Callback callback) {
        // Posts the log string as given, with header params taken from LogDelegate.
        ReportApi.postBugly(LogDelegate.getInstance().getHeaderParams(), log, callback);
    }

    public void sendWithRetry(final HashMap<String, String> header, final AsyncCallback<JSONObject> callback, final int retry) {
        // retry is the total number of attempts; LogConfigCallback reissues this call with one
        // less after each failure.
        ReportApi.getConfig(header, null, new LogConfigCallback(this, callback, retry, header));
    }

    public int getBugType() {
        return this.bugType;
    }

    public void setBugType(int bugType) {
        this.bugType = bugType;
    }

    public void setHeartSecond(int second) {
        this.heartSecond = second;
    }

    public void setHeartSwitch(int switchVal) {
        this.heartSwitch = switchVal;
    }

    public void setActionSecond(int actionSecond) {
        this.actionSecond = actionSecond;
    }

    public void setActionNumber(int actionNumber) {
        this.actionNumber = actionNumber;
    }

    public void setQcSecond(int second) {
        this.qcSecond = second;
    }

    public void setQcNumber(int number) {
        this.qcNumber = number;
    }
}
