/*
 * Fetches a jump target from the server and opens it. execute POSTs a flag and an optional extend
 * string as JSON, and onSuccess reads url, type and appid from the data object. On the UI thread,
 * type wechat launches a mini program; any other type goes to openLiveRoom, with the in-SDK
 * browser opened first when the type is webview. Request and response failures show a dialog and,
 * when a callback was supplied, pass the URL, a code and an exception to HttpReqFailCb.onFail on
 * the UI thread. A successful reply never calls it.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKBrowserActivity;
import com.privirix.qcsdk.misc.HttpReqFailCb;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkConfigTask extends BaseTask {

    /**
     * callback may be null, and it only ever receives failures.
     */
    public static class MarkConfigParams {
        public String flag;
        public String extend;
        public HttpReqFailCb callback;
    }

    @Override
    public void execute(Object data) {
        super.execute(data);
        if (!(data instanceof MarkConfigParams)) {
            QCPlatformEx.getInstance().dialogToMessage(getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_parameter_error));
            return;
        }

        final MarkConfigParams params = (MarkConfigParams) data;

        HashMap<String, String> headers = new HashMap<>();
        UserSession user = UserSession.getInstance();
        // Authorization is sent only when the session exists and has a non-empty access token.
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAccessToken())) {
                headers.put("Authorization", user.getBearerToken());
            }
        }

        String devid = DeviceInfo.getInstance().getDevId();
        if (devid != null) {
            headers.put("X-Device-Id", devid);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        // extend is left out of the body when it is null or empty. A JSONException here returns
        // before the loading dialog opens and before any callback.
        String postData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("flag", params.flag);
            if (!TextUtils.isEmpty(params.extend)) {
                jsonObject.put("extend", params.extend);
            }
            postData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        QCPlatformEx.getInstance().showLoadingDialog(getActivity());

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.request(new String[] { ServerUrls.jumpConfigUrl }, headers, postData, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onError(final int code, String message, Exception ex) {

                QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());
                QCSdkToolkit.printHttpError("MarkConfigTask", code, message, ex);

                QCPlatformEx.getInstance().dialogToMessage(getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_init_network_failed));
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (params.callback != null) {
                            params.callback.onFail(ServerUrls.jumpConfigUrl, code, ex);
                        }
                    }
                });

            }

            @Override
            public void onSuccess(String content) {
                Activity activity = getActivity();
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                String msg_illegal = activity.getString(R.string.qc_sdk_login_server_data_illegal);
                // A null body reports -1 with a new exception. A server error reports its own
                // code, and a parse failure reports -2.
                if (content == null) {
                    QCPlatformEx.getInstance().dialogToMessage(getActivity(), msg_illegal);
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (params.callback != null) {
                                params.callback.onFail(ServerUrls.jumpConfigUrl, -1, new Exception("content is empty"));
                            }
                        }
                    });
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(content);

                    // code is checked before data is read, so an error reply without a data object
                    // still reports its code and message; a success without data reports -2.
                    final int code = jsonObject.getInt("code");

                    if (200 != code) {
                        final String msg = jsonObject.getString("message");
                        QCPlatformEx.getInstance().dialogToMessage(getActivity(), msg);
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (params.callback != null) {
                                    params.callback.onFail(ServerUrls.jumpConfigUrl, code, new Exception(msg));
                                }
                            }
                        });
                        return;
                    }

                    // url, type and appid are required, so a missing one throws into the catch and
                    // reports -2. url_html uses optString, which gives an empty string when the
                    // key is absent.
                    JSONObject data = jsonObject.getJSONObject("data");
                    final String url = data.getString("url");
                    final String type = data.getString("type");
                    final String appId = data.getString("appid");
                    final String urlHtml = data.optString("url_html");
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // type is compared case-sensitively. Only wechat returns early; every
                            // other value reaches openLiveRoom.
                            if (type.equals("wechat")) {
                                QCPlatform.getInstance().launchMiniProgram(appId, url);
                                return;
                            }
                            if (type.equals("webview")) {
                                SDKBrowserActivity.startBrowser(activity, "", url, 0);
                            }
                            QCPlatform.getInstance().openLiveRoom(url, type, urlHtml);
                        }
                    });

                } catch (JSONException e) {
                    // The caught exception is handed to onFail on the UI thread with code -2 and
                    // the server URL.
                    e.printStackTrace();

                    QCPlatformEx.getInstance().dialogToMessage(getActivity(), e.getLocalizedMessage());
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (params.callback != null) {
                                params.callback.onFail(ServerUrls.jumpConfigUrl, -2, e);
                            }
                        }
                    });
                }
            }
        }, true);
    }
}
