/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken (see AuthInfo for why the
 * SDK is replaced). The SDK code only names it as the parameter of WbAuthListener.onComplete; this
 * stand-in never completes an authorisation, so it carries nothing.
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
}
