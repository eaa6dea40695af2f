/*
 * Receives callbacks from the WeChat OpenSDK and closes itself once a request or response is
 * handled. onCreate builds an IWXAPI from the manifest meta-data "WechatAppID", and both onCreate
 * and onNewIntent pass the incoming intent to handleIntent, where api.handleIntent calls back into
 * onReq or onResp. onResp turns the WeChat error code into a message string and a share result of
 * 1, -1 or -2. It then hands these by reflection to the share plugin's delegate, if that class
 * exists. Both callbacks end by calling finish.
 */
package com.privirix.qcsdk.basewx.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.privirix.qcsdk.basewx.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "WXEntryActivity";
    private IWXAPI api;

    /**
     * Returns the manifest meta-data value for key as a string, or null when the key is absent or
     * any lookup fails, including when the application has no meta-data bundle at all.
     */
    public static String getManifestData(Context ctx, String key) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData.containsKey(key)) {
                return applicationInfo.metaData.get(key).toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app ID is null if the meta-data is missing; the third argument asks the SDK to check
        // the caller's signature.
        api = WXAPIFactory.createWXAPI(this, getManifestData(this,"WechatAppID"), true);
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent){
        try {
            // api.handleIntent runs before the null check and calls back into onReq or onResp on
            // this object. Everything after it only logs.
            api.handleIntent(intent,this);
            if (null == intent) {
                return;
            }
            String stringExtra = intent.getStringExtra("wx_token_key");
            String stringExtra2 = intent.getStringExtra("_mmessage_appPackage");
            Log.i(TAG, "1stringExtra ："+ stringExtra);
            Log.i(TAG, "1stringExtra2 ："+ stringExtra2);
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            int i = extras.getInt("_wxapi_command_type",0);
            Log.i(TAG, "1extras i："+ i);
        }catch (Exception e) {
            // handleIntent itself never calls finish, so closing the activity depends on onReq or
            // onResp being reached.
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG,"onReq. getType："+baseReq.getType());
        // Only show-message and get-message requests have handlers; finish below still runs for
        // every other type.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) baseReq);
                break;
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG,"onResp. getType："+baseResp.getType());
        Log.d(TAG, "onResp. errCode："+ baseResp.errCode);

        // Mini-program launch responses return here, so they skip the error-code mapping and are
        // never forwarded to the share plugin.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = String.format("openid=%s\nextMsg=%s\nerrStr=%s", launchMiniProResp.openId, launchMiniProResp.extMsg, launchMiniProResp.errStr);
            this.finish();
            return;
        }
        int result = 0;
        // 1 = success, -1 = cancelled, -2 = any other failure
        int shareResult = -2;
        // For example, ERR_AUTH_DENIED selects the deny message and leaves shareResult at -2, and
        // ERR_OK gives the success message with shareResult 1.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.qc_wx_errcode_success;
                shareResult = 1;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.qc_wx_errcode_cancel;
                shareResult = -1;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.qc_wx_errcode_deny;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.qc_wx_errcode_unsupported;
                break;
            default:
                result = R.string.qc_wx_errcode_unknown;
                break;
        }

        // Forward the result to the share plugin, if it is present
        try {
            // The class is looked up by name, so this module has no compile-time dependency on the
            // share plugin; if the class is absent, the ClassNotFoundException is logged and
            // finish still runs.
            Class<?> wechatShareDelegate = Class.forName("com.privirix.qcsdk.share.plugin.WechatShareDelegate");
            Method getInstanceMethod = wechatShareDelegate.getMethod("getInstance");
            // Invoked with a null receiver, so getInstance must be static; a null instance skips
            // forwarding silently.
            Object objShareDelegate = getInstanceMethod.invoke(null);
            if (null != objShareDelegate) {
                Method shareCallbackMethod = wechatShareDelegate.getMethod("shareCallbackData", int.class, int.class, String.class);
                JSONObject jsonString = new JSONObject();

                jsonString.put("code", baseResp.errCode);
                jsonString.put("message", getString(result));
                // The call is shareCallbackData(1, shareResult, json), where json holds the raw
                // errCode under "code" and the resolved message text under "message".
                shareCallbackMethod.invoke(objShareDelegate, 1, shareResult, jsonString.toString());
            }
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "onResp ClassNotFoundException："+ e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "onResp JSONException："+ e.getMessage());
        } catch (Exception e) {
            // This also catches reflection failures such as a missing method, and exceptions
            // thrown inside the delegate, which arrive wrapped in InvocationTargetException.
            e.printStackTrace();
            Log.d(TAG, "onResp Exception："+ e.getMessage());
        }
        finish();
    }

    private void goToGetMsg() {
        finish();
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        try {
            WXMediaMessage wxMsg = showReq.message;
            // A media object that is not a WXAppExtendObject, or a null message, throws here; the
            // catch below absorbs it so finish is still reached.
            WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
            StringBuffer msg = new StringBuffer();
            msg.append("description: ");
            msg.append(wxMsg.description);
            msg.append("\n");
            msg.append("extInfo: ");
            msg.append(obj.extInfo);
            msg.append("\n");
            msg.append("filePath: ");
            msg.append(obj.filePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finish();
    }
}
