/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.event.SDKEvents (event
 * settings inside YSFOptions).
 */
package com.qiyukf.unicorn.api.event;

public class SDKEvents {
    public EventProcessFactory eventProcessFactory;
}
