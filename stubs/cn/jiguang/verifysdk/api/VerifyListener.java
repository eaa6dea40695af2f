/*
 * Stand-in for the JiGuang JVerification SDK (cn.jiguang.verifysdk.api.VerifyListener).
 */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

/** Result of JVerificationInterface.loginAuth: on code 6000 content is the login token. */
public interface VerifyListener {
    void onResult(int code, String content, String operator, JSONObject operatorReturn);
}
