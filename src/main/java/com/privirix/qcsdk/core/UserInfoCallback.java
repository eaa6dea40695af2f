/*
 * Handles the user-info HTTP reply for QueryUserInfoTask. Timeouts re-run the task with the same
 * input; other transport errors and JSON parse failures go to handleUserInfoError. A code-200
 * reply fills the session from its data, copies it into the shared UserSession and calls
 * handleLoginResult; other codes show a repay, server-notice or plain error dialog whose runnables
 * later send the host callback, and log the raw reply.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.plugin.DataDelegate;
import com.privirix.qcsdk.util.DialogUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoCallback implements HttpUtil.Callback {
    /**
     * task, session and input are read by the dialog runnables through this object.
     */
    final QueryUserInfoTask task;
    final UserSession session;
    final Object input;

    UserInfoCallback(QueryUserInfoTask task, UserSession session, Object input) {
        this.task = task;
        this.session = session;
        this.input = input;
    }

    @Override
    public void onError(int responseCode, String message, Exception e) {
        QCSdkToolkit.printHttpError("TaskQueryUserInfo", responseCode, message, e);
        if (e instanceof TimeoutException) {
            // A timeout re-runs execute with the original input, which rebuilds the headers and
            // sends the request again; no retry limit is kept here, so repeated timeouts keep
            // retrying.
            task.execute(input);
        } else {
            QCPlatformEx.getInstance().dismissLoadingDialog(task.getActivity());
            // null tells handleUserInfoError to log a network warning with the url instead of an
            // exception stack.
            task.handleUserInfoError(null);
        }
    }

    @Override
    public void onSuccess(String response) {
        Activity activity = task.getActivity();
        // The failure text is read before the null check, so task.getActivity() must not be null
        // here.
        final String queryUserInfoFailedString = activity.getString(R.string.qc_sdk_query_user_info_failed);

        // A null body counts as an unreachable server: the dialog's close action sends callback 2
        // with status -2 through NullResponseRunnable, and a login failure log is recorded.
        if (response == null) {
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            QCPlatformEx.getInstance().dialogToMessage(activity, queryUserInfoFailedString, new NullResponseRunnable(this));
            long currentTimeError = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> requestLogMaps = new LinkedHashMap<>();
            requestLogMaps.put("message", "获取账号信息失败，无法连接服务器");
            requestLogMaps.put("level", "info");
            requestLogMaps.put("timestamp", "" + currentTimeError / 1000);
            requestLogMaps.put("time", "" + currentTimeError);
            requestLogMaps.put("event", "login");
            requestLogMaps.put("event_status", "-2");
            requestLogMaps.put("http_url", ServerUrls.userInfoUrl);
            QCPlatformEx.getInstance().addSlsLog(requestLogMaps);
            return;
        }
        try {
            JSONObject responseJson = new JSONObject(response);
            int code = responseJson.getInt("code");
            if (200 == code) {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                JSONObject data = responseJson.getJSONObject("data");
                // The session token is left out of the debug log
                JSONObject loggedData = new JSONObject(data.toString());
                loggedData.remove("token");
                QCLog.d("TaskQueryUserInfo", "onSuccess: " + loggedData.toString());
                session.setOpenId(data.getString("name"));
                String type = data.getString("type");
                // Types other than guest or account leave the session type as it was.
                if ("guest".equals(type)) {
                    session.setType(2);
                } else if ("account".equals(type)) {
                    session.setType(1);
                }
                int age = data.getInt("age");
                // Bound means an age strictly between 0 and 255: age 18 is bound, 0 and 255 are
                // not.
                session.setBound(age > 0 && age < 255);
                session.setAge(age);
                int level = data.getInt("level");
                session.setLevel(String.valueOf(level));
                session.setPlayDuration(data.getLong("play_duration"));
                session.setUserId(data.getString("token"));
                session.setSinglePay(data.getLong("single_pay"));
                session.setMonthPay(data.getInt("month_pay"));
                session.setRemainderPay(data.getLong("remainder_pay"));
                // These fields are optional and fall back to defaults; the get reads above throw
                // JSONException when a field is missing, sending the reply to handleUserInfoError.
                session.setGuestCreateTime(data.optLong("guest_create_time",0L));
                session.setVipLevel(data.optInt("vip_level",-1));
                session.setNew(data.optBoolean("is_new", false));
                session.setBack(data.optInt("is_back", 0) == 1);
                session.setMemberStatus(data.optInt("is_member", 0));

                if(session.isNew())
                {
                    DataDelegate.getInstance().reportRegister();
                }

                if(session.isBack())
                {
                    DataDelegate.getInstance().reportLogin();
                }
                // 获取用户信息成功，保存用户信息
                UserSession.getInstance().copyFrom(session);
                // handleLoginResult reads the type and bound state set above and also the shared
                // instance, so it must run after the copy.
                task.handleLoginResult(session);
            } else {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                String title = responseJson.optString("title");
                String button = responseJson.optString("button");
                // message is required even on errors; when it is missing the catch block treats
                // the reply as a parse failure.
                String message = responseJson.getString("message");

                switch (code) {
                    case 423: {
                        // 423 requires a data object holding the repayment url; the title falls
                        // back to a localized reminder and the two buttons lead to repayment or
                        // service chat.
                        JSONObject repayData = responseJson.getJSONObject("data");

                        JSONObject loginErrInfo = new JSONObject();
                        loginErrInfo.put("code", code);
                        loginErrInfo.put("message", message);
                        DialogUtil.showConfirm(activity,
                                !TextUtils.isEmpty(title) ? title : CtxUtil.getLocalizedString(R.string.qc_sdk_reminder),
                                message,
                                CtxUtil.getLocalizedString(R.string.qc_sdk_go_to_repay),
                                CtxUtil.getLocalizedString(R.string.qc_sdk_user_center_contact_chart_service),
                                new RepayDialogConfirmRunnable(this, activity, loginErrInfo, repayData),
                                new RepayDialogCancelRunnable(this, activity, loginErrInfo), true);
                        break;
                    }
                    default:
                        // A notice with server title and button needs both strings non-empty;
                        // otherwise a plain message dialog carries the error JSON to
                        // ErrorDialogRunnable.
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(button)) {

                            CtxUtil.runOnUIThread(new ErrorNoticeRunnable(this, title, message, button, code));
                        } else {
                            JSONObject loginErrInfo = new JSONObject();
                            loginErrInfo.put("code", code);
                            loginErrInfo.put("message", message);
                            QCPlatformEx.getInstance().dialogToMessage(activity, message, new ErrorDialogRunnable(this, code, activity, loginErrInfo));
                        }
                        break;
                }
                // Every non-200 code logs the full raw response after the dialog is scheduled.
                long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> requestLogMaps = new LinkedHashMap<>();
                requestLogMaps.put("message", response);
                requestLogMaps.put("level", "info");
                requestLogMaps.put("timestamp", "" + currentTimeMillis / 1000);
                requestLogMaps.put("time", "" + currentTimeMillis);
                requestLogMaps.put("event", "login");
                requestLogMaps.put("event_status", "-2");
                requestLogMaps.put("http_url", ServerUrls.userInfoUrl);
                QCPlatformEx.getInstance().addSlsLog(requestLogMaps);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when a required field of a 200 reply is missing, possibly after some
            // session setters already ran.
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            task.handleUserInfoError(e);
        }
    }
}
