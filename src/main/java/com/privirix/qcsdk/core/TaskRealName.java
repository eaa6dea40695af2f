/*
 * Starts real-name verification for the current session. execute checks that the hint is a
 * RealNameForm. If the account is already bound, or its type is not 1, it answers code 10 with 0
 * and sends no request. Otherwise it builds auth and device headers and a JSON body holding the
 * name and card number. It then shows a loading dialog and sends a PUT through HttpRequest to
 * three account URLs, and RealNameCallback handles the result.
 */
package com.privirix.qcsdk.core;

import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRealName extends BaseTask {
    /**
     * User input for one verification. The same instance reaches RealNameCallback and the retry
     * dialogs, where attempts counts server rejections other than 401.
     */
    public static class RealNameForm {
        public String realName;
        public String cardNo;
        // 尝试次数
        public int attempts;
    }

    @Override
    void execute(Object hintData) {
        super.execute(hintData);
        // A null hint also fails this check; the parameter-error message is shown and no callback
        // is sent.
        if (!(hintData instanceof RealNameForm)) {
            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                    CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_parameter_error));
            return;
        }

        RealNameForm form = (RealNameForm)hintData;

        UserSession session = UserSession.getInstance();
        // A bound session stops here: the message dialog's follow-up posts callback(10, 0) to the
        // UI thread, so the caller gets success without any request.
        if (session.isBound()) {
            // 账号已经实名认证过了
            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                    CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_already), new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCPlatformEx.getInstance().callback(10, 0, "{}");
                                }
                            });
                        }
                    });

            long curTimestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<String, String>();
            log.put("message", "当前账号已实名认证");
            log.put("level", "info");
            log.put("timestamp", "" + curTimestamp / 1000);
            log.put("time", "" + curTimestamp);
            log.put("event", "realname");
            log.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(log);
            return;
        }

        // Only type 1 is sent to the server; any other type gets the same success answer as a
        // bound account, with a different message.
        if (session.getType() != 1) {
            // 只有正式账号才需要实名认证
            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                    CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_hint_no_need), new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCPlatformEx.getInstance().callback(10, 0, "{}");
                                }
                            });
                        }
                    });

            long curTimestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<String, String>();
            log.put("message", "非正式账号，无需实名");
            log.put("level", "info");
            log.put("timestamp", "" + curTimestamp / 1000);
            log.put("time", "" + curTimestamp);
            log.put("event", "realname");
            log.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(log);
            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        // The bearer token header is always set, while the device id and channel mark headers are
        // added only when present.
        headers.put("Authorization", session.getBearerToken());
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }
        String mark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(mark)) {
            headers.put("X-Channel-Mark", mark);
        }

        String postData;
        try {
            // A JSONException here aborts with a toast before the loading dialog is shown, so
            // there is nothing to dismiss.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("real_name", form.realName);
            jsonObject.put("card_no", form.cardNo);
            postData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            QCPlatformEx.getInstance()
                    .toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_input_info));
            return;
        }

        // 显示载入动画
        QCPlatformEx.getInstance().showLoadingDialog(getActivity());
        // Passes the primary account URL plus two alternate bases ending in "/v3/account". How
        // HttpRequest uses this list and the final true flag is decided inside HttpRequest.
        new HttpRequest()
                .request(new String[]{ServerUrls.accountUrl, ServerUrls.thirdBaseUrl + "/v3/account",
                        ServerUrls.fourthBaseUrl + "/v3/account"}, headers, postData, HttpUtil.Method.PUT,
                        new RealNameCallback(this, form), true);
    }
}
