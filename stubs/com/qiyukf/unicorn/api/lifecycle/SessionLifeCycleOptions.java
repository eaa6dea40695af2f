/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.lifecycle.SessionLifeCycleOptions.
 * CustomerServiceManager creates one and uses none of its members, so it declares none.
 */
package com.qiyukf.unicorn.api.lifecycle;

public class SessionLifeCycleOptions {
}
