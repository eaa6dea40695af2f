/*
 * Registers an account by posting a JSON body of account, password and code to three register
 * URLs, with optional device and channel headers, while a loading dialog is shown. Every failure
 * after the request is sent ends in a message dialog: a network error, a null body, an unparsable
 * reply or a non-success code. No platform callback is sent here. On success, routeToLogin chains
 * to a guest bind or a password login with the same credentials, chosen by the task type the chain
 * started with.
 */
package com.privirix.qcsdk.core;

import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountTask extends BaseTask {

    private void routeToLogin(RegisterAccountParams registerParams) {
        Object params = null;
        TaskType type = null;

        // Login and guest initial types bind the new account to the current guest without a second
        // loading dialog. Every other initial type logs in by password with loginType 1.
        switch (initialType) {
            case CodeLogin:
            case PwdLogin:
            case QuickLogin:
            case SilentLogin:
            case CreateGuest:
            case GuestBind: {
                type = TaskType.GuestBind;
                BindAccountTask.BindAccountParams bindParams = new BindAccountTask.BindAccountParams();
                bindParams.account = registerParams.account;
                bindParams.password = registerParams.password;
                bindParams.showLoading = false;
                params = bindParams;
            }
            break;

            default: {
                type = TaskType.PwdLogin;
                PwdLoginTask.LoginParams loginParams = new PwdLoginTask.LoginParams();
                loginParams.account = registerParams.account;
                loginParams.password = registerParams.password;
                loginParams.loginType = 1;
                params = loginParams;
            }
            break;
        }

        // The original initialType is passed on, so the next task can see how the chain began.
        TaskDispatcher.getInstance().dispatch(getActivity(), type, params, initialType);
    }

    @Override
    void execute(final Object params) {
        super.execute(params);

        if (!(params instanceof RegisterAccountParams)) {
            // Returns without any dialog; the loading dialog is only shown later, so none is open
            // yet.
            QCLog.e("TaskRegisterAccount", "Run register_account_task task with unknown parameters");
            return;
        }

        final RegisterAccountParams registerParams = (RegisterAccountParams) params;
        String body = null;

        try {
            JSONObject json = new JSONObject();
            json.put("account", registerParams.account);
            json.put("password", registerParams.password);
            json.put("code", registerParams.code);
            // A null account or password is left out of the body, since JSONObject.put with a null
            // value removes the key. code is always sent, with 0 as its default.
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns before any dialog is shown or any request is made.
            return;
        }

        // headers stays null when neither header applies, for example when there is no device id
        // and the channel mark is empty.
        Map<String, String> headers = null;
        final String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            headers = new HashMap<String, String>();
            headers.put("X-Device-Id", devId);
        }

        final String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (headers == null) {
                headers = new HashMap<String, String>();
            }

            headers.put("X-Channel-Mark", channelMark);
        }

        // Shown before the request; each callback branch dismisses it before doing anything else.
        QCPlatformEx.getInstance().showLoadingDialog(getActivity());
        new HttpRequest().request(
                new String[]{ServerUrls.registerUrl,
                        ServerUrls.thirdBaseUrl + "/v3/register",
                        ServerUrls.fourthBaseUrl + "/v3/register"},
                headers,
                body,
                HttpUtil.Method.POST,
                new HttpUtil.Callback() {

                    @Override
                    public void onError(int status, String body, Exception ex) {
                        QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());
                        QCSdkToolkit.printHttpError("TaskRegisterAccount", status, body, ex);

                        QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                                CtxUtil.getLocalizedString(R.string.qc_sdk_register_failed));
                    }

                    @Override
                    public void onSuccess(String body) {
                        QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());

                        if (body == null) {
                            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                                    CtxUtil.getLocalizedString(R.string.qc_sdk_register_failed));
                            return;
                        }

                        try {
                            final JSONObject json = new JSONObject(body);
                            final int code = json.getInt("code");
                            // Success needs both code 200 and a data object. A 200 reply without
                            // data falls through to the message branch, where a missing message
                            // key throws and the generic failure text is shown.
                            if (200 == code && json.optJSONObject("data") != null) {
                                routeToLogin(registerParams);
                            } else {
                                final String message = json.getString("message");
                                QCPlatformEx.getInstance().dialogToMessage(getActivity(), message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                                    CtxUtil.getLocalizedString(R.string.qc_sdk_register_failed));
                        }
                    }
                },
                true);
    }

    public static class RegisterAccountParams {
        public String account = null;
        public String password = null;
        public int code = 0;
    }
}
