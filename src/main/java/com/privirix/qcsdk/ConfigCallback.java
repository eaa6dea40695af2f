/*
 * Handles the reply to the config request started by ConfigManager.fetchConfig. The HTTP layer
 * calls either onError or onSuccess, and each first closes the loading dialog that fetchConfig
 * opened. On error it marks RemoteConfig's status as failed and shows a retry-or-settings dialog.
 * On success it lets ConfigManager.parseResponse unwrap the reply, copies each server field into
 * RemoteConfig and the QR code URL into QrCodeUtil, then sets the status to loaded and calls the
 * caller's callback. Failure paths hand this object to small Runnable classes, such as
 * RetryConfigRunnable, which reads its fields back.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.DialogUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.QrCodeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfigCallback implements HttpUtil.Callback {

    /**
     * These stay package-visible because RetryConfigRunnable reads configManager, activity and
     * callback from here to call fetchConfig again.
     */
    final ConfigManager configManager;
    final Activity activity;
    final AsyncCallback callback;

    ConfigCallback(ConfigManager configManager, Activity activity,
                   AsyncCallback callback) {
        this.configManager = configManager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onError(int statusCode, String errorMessage, Exception e) {
        QCPlatformEx.getInstance().dismissLoadingDialog(this.activity);
        // Status is written through ConfigManager.getInstance(), not this.configManager; the two
        // are the same RemoteConfig only when fetchConfig was called on the singleton.
        QCSdkToolkit.printHttpError("QCConfigManager", statusCode, errorMessage, e);
        // -1: config request failed
        ConfigManager.getInstance().getRemoteConfig()
                .setStatus(-1);

        DialogUtil.showConfirm(this.activity,
                CtxUtil.getLocalizedString(R.string.qc_sdk_network_error_title),
                CtxUtil.getLocalizedString(R.string.qc_sdk_network_error),
                CtxUtil.getLocalizedString(R.string.qc_sdk_retry),
                CtxUtil.getLocalizedString(R.string.qc_sdk_to_set),
                new RetryRunnable(this),
                new SettingsRunnable(this),
                false);
    }

    @Override
    public void onSuccess(String content) {
        QCPlatformEx.getInstance().dismissLoadingDialog(this.activity);
        // parseResponse returns the reply's data object or null. A null body or a non-200 code
        // shows a dialog that is given SuccessFallbackRunnable, and unparsable JSON runs
        // ParseFailRunnable directly.
        JSONObject dataObject = this.configManager.parseResponse(this.activity, content,
                R.string.qc_sdk_login_server_data_illegal,
                new SuccessFallbackRunnable(this),
                new ParseFailRunnable(this));

        // A code-200 reply with no data object also arrives here as null, with no dialog or
        // Runnable, so status stays at 1 and callback is not called.
        if (dataObject == null) {
            return;
        }
        try {
            QCLog.d("QCConfigManager", "onSuccess: " + dataObject.toString());
            QrCodeUtil.setQrCodeUrl(dataObject.optString("qrcode_url", null));
            // The four getBoolean keys are required. A missing or non-boolean value throws into
            // the catch below after the earlier setters have already run, so RemoteConfig can hold
            // a mix of new and old values and status is not set to 2.
            configManager.getRemoteConfig().setGuest(dataObject.getBoolean("is_guest"));
            configManager.getRemoteConfig().setIdentify(dataObject.getBoolean("is_identify"));
            configManager.getRemoteConfig().setMobile(dataObject.getBoolean("is_mobile"));
            configManager.getRemoteConfig().setActivationCode(dataObject.getBoolean("is_activation_code"));
            configManager.getRemoteConfig().setService(dataObject.optBoolean("is_service", true));

            // Payment counts as enabled when any pay_type entry is "4" or "5". For example,
            // ["1","5"] stops at index 1 with true, while ["1","2"], a missing key or a non-array
            // value leaves false.
            boolean isPayEnabled = false;
            String payType = null;
            if (dataObject.has("pay_type")) {
                JSONArray jsonArray = dataObject.optJSONArray("pay_type");
                if (null != jsonArray) {
                    // A failed element read is caught here so the rest of the config is still
                    // applied. A match breaks out of the loop before any later read, so
                    // isPayEnabled is false whenever this catch runs.
                    try {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            payType = jsonArray.getString(i);
                            if ("4".equals(payType) || "5".equals(payType)) {
                                isPayEnabled = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            configManager.getRemoteConfig().setPayEnabled(isPayEnabled);
            configManager.getRemoteConfig().setAuthText(dataObject.optBoolean("is_auth_text", true));
            configManager.getRemoteConfig().setSim(dataObject.optBoolean("is_sim", true));
            configManager.getRemoteConfig().setQqGroup(dataObject.optBoolean("is_qq_group", true));
            // Only a positive guest_threshold replaces the stored value; 0, a negative value or a
            // missing key keeps the previous one, which is 3600 by default.
            long guestThreshold = dataObject.optLong("guest_threshold", 0);
            if (guestThreshold > 0) {
                configManager.getRemoteConfig().setGuestThreshold(guestThreshold);
            }

            // When neither optLong nor the optInt retry finds a number, -1 is stored, the same as
            // RemoteConfig's default. The group and staff ids below follow the same pattern.
            long qiyuRobotId = dataObject.optLong("qiyu_robotid", -1);
            if (qiyuRobotId == -1) {
                qiyuRobotId = dataObject.optInt("qiyu_robotid", -1);
            }
            configManager.getRemoteConfig().setQiyuRobotId(qiyuRobotId);

            long qiyuGroupId = dataObject.optLong("qiyu_groupid", -1);
            if (qiyuGroupId == -1) {
                qiyuGroupId = dataObject.optInt("qiyu_groupid", -1);
            }
            configManager.getRemoteConfig().setQiyuGroupId(qiyuGroupId);

            long qiyuStaffId = dataObject.optLong("qiyu_staffid", -1);
            if (qiyuStaffId == -1) {
                qiyuStaffId = dataObject.optInt("qiyu_staffid", -1);
            }
            configManager.getRemoteConfig().setQiyuStaffId(qiyuStaffId);

            boolean robotFirst = dataObject.optBoolean("qiyu_robotfirst", true);
            configManager.getRemoteConfig().setRobotFirst(robotFirst);

            String wechatFollowTip = dataObject.optString("wechat_follow_tip", "");
            configManager.getRemoteConfig().setWechatFollowTip(wechatFollowTip);

            String disableUrl = dataObject.optString("disable_url", "");
            configManager.getRemoteConfig().setDisableUrl(disableUrl);

            configManager.getRemoteConfig().setLoadingUrl(dataObject.optString("loading_url", ""));
            configManager.getRemoteConfig().setImageBgLandUrl(dataObject.optString("image_bg_land_url", ""));
            configManager.getRemoteConfig().setImageBgPortUrl(dataObject.optString("image_bg_port_url", ""));
            configManager.getRemoteConfig().setConfigImageBg(dataObject.optBoolean("is_config_image_bg", false));
            int privacyVersion = dataObject.optInt("privacy_version", 0);
            configManager.getRemoteConfig().setPrivacyVersion(privacyVersion);

            int serviceVersion = dataObject.optInt("service_version", 0);
            configManager.getRemoteConfig().setServiceVersion(serviceVersion);

            int childrenVersion = dataObject.optInt("children_version", 0);
            configManager.getRemoteConfig().setChildrenVersion(childrenVersion);

            int shareVersion = dataObject.optInt("share_version", 0);
            configManager.getRemoteConfig().setShareVersion(shareVersion);

            // 2: config loaded
            ConfigManager.getInstance().getRemoteConfig()
                    .setStatus(2);

            // Status 2 is set only after every field above was applied without an exception. This
            // is the only place this class calls callback, and it passes a fresh non-null Object.
            if (callback != null) {
                callback.execute(new Object());
            }
        } catch (Exception e) {
            // This catch is reached from a failed required getBoolean, or from an exception thrown
            // inside callback.execute after status was already set to 2.
            e.printStackTrace();
            QCPlatformEx.getInstance().dialogToMessage(this.activity,
                    CtxUtil.getLocalizedString(R.string.qc_sdk_login_server_data_illegal),
                    new DataIllegalRunnable(this));
        }
    }
}
