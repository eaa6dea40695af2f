/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.YSFUserInfo (the user shown to
 * the service staff).
 */
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    /** JSON array of {key, label, value} items. */
    public String data;
}
