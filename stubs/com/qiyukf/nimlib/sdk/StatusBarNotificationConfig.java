/*
 * Stand-in for the Qiyu (NetEase) customer-service SDK's com.qiyukf.nimlib.sdk.StatusBarNotificationConfig,
 * which no registry here serves. The SDK code only creates one with the defaults and hands it to
 * YSFOptions; the stand-in shows no notifications, so it has no settings.
 */
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
