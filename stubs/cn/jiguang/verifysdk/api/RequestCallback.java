/*
 * Stand-in for the JiGuang JVerification SDK (cn.jiguang.verifysdk.api.RequestCallback), which no
 * registry here serves. Only what the SDK code calls is declared.
 */
package cn.jiguang.verifysdk.api;

/** Result of JVerificationInterface.init. */
public interface RequestCallback<T> {
    void onResult(int code, T result);
}
