/*
 * Sends SDK results to Unity through UnitySendMessage, aimed at a GameObject whose name lives in a
 * static field (default "QCSDKCSharpCallback"). The generic callback packs type, result and
 * payload into JSON under "request", "result" and "paramString" and calls the C# method
 * "callback". Each other method passes its payload unchanged to its own C# method.
 */
package com.privirix.qcsdk.misc;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class QCSDKUnityCallback implements QCSDKCallback {
    private static String UNITY_OBJ_NAME = "QCSDKCSharpCallback";

    /**
     * The name is static, so changing it redirects every later message from every instance; it
     * must be set before results arrive.
     */
    public static void setUnityObjName(String objName) {
        QCSDKUnityCallback.UNITY_OBJ_NAME = objName;
    }

    @Override
    public void callback(int type, int result, String payload) {
        try {
            JSONObject json = new JSONObject();
            json.put("request", type);
            json.put("result", result);
            json.put("paramString", payload);
            // If building the JSON fails, the exception is printed and no message reaches Unity.
            UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "callback", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loginCallback(String payload) {
        UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "onLoginSuccess", payload);
    }

    public void logoutCallback(String payload) {
        UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "onLogoutSuccess", payload);
    }

    public void realNameCallback(String payload) {
        UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "onRealNameSuccess", payload);
    }

    public void bindAccountCallback(String payload) {
        UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "onBindAccountSuccess", payload);
    }

    public void payCallback(String payload) {
        UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "payCallback", payload);
    }

    public void onServiceMsgUnreadCountChange(int count) {
        // The count is sent as decimal text because UnitySendMessage carries only string
        // arguments.
        UnityPlayer.UnitySendMessage(QCSDKUnityCallback.UNITY_OBJ_NAME, "onCSMsgCountChange", String.valueOf(count));
    }
}
