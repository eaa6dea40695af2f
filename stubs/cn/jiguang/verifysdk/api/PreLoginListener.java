/*
 * Stand-in for the JiGuang JVerification SDK (cn.jiguang.verifysdk.api.PreLoginListener), declared
 * in the five-argument form that plugin/jiguang/JVerificationImpl overrides.
 */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

/** Result of JVerificationInterface.preLogin: operator is "CM", "CU" or "CT", securityNum the masked number. */
public interface PreLoginListener {
    void onResult(int code, String content, String operator, String securityNum, JSONObject operatorReturn);
}
