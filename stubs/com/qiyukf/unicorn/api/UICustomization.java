/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.UICustomization (chat screen
 * look); only the two fields that CustomerServiceManager sets.
 */
package com.qiyukf.unicorn.api;

public class UICustomization {
    /** Hide the keyboard when the chat opens. */
    public boolean hideKeyboardOnEnterConsult;
    /** Centre the chat title. */
    public boolean titleCenter;
}
