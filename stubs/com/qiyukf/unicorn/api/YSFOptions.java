/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.YSFOptions (options given to
 * Unicorn.config); only the fields that CustomerServiceManager sets.
 */
package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.event.SDKEvents;

public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public UICustomization uiCustomization;
    public SDKEvents sdkEvents;
}
