/*
 * Connects the SDK to a data-layer object found by reflection, and to a remote strategy endpoint.
 * Plain forwarding methods pass lifecycle calls and events to that object by method name. The
 * register, login, activation and purchase reports first post an event to the server on a
 * background thread, then forward to the data layer according to the reply. The single instance
 * keeps the reflected object for all calls; if it could not be created, forwards and strategy
 * posts log and return. init gives the data layer a callback proxy that, on request and result
 * both zero, starts the activation report and the update check.
 */
package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.LogDelegate;
import com.privirix.qcsdk.core.ReportApi;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.lang.reflect.InvocationHandler;
import java.math.BigDecimal;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据层的相关代理，注意，请确保默认情况下这个代理类的函数不会有任何异常抛出或者是could not find
 */
public class DataDelegate {
    private static final String TAG = "DataDelegate";
    /**
     * Created eagerly when the class loads, so the reflective lookup in the constructor runs once,
     * before any caller can reach getInstance.
     */
    private static DataDelegate instance = new DataDelegate();
    /**
     * Reflected data-layer singleton that every forward is invoked on; it stays null when the
     * class or its getInstance lookup fails, and the null checks below turn each forward into a
     * logged no-op.
     */
    private Object platformDataApi = null;

    private DataDelegate() {
        try {
            // The class is resolved by name at run time rather than imported, so the SDK still
            // loads when the data-layer library is absent; a missing class lands in the first
            // catch.
            Class cls = Class.forName("com.privirix.android.channel.data.PlatformDataAPI");
            Method method = cls.getMethod("getInstance");
            // getInstance is static, so the receiver passed to invoke is null.
            this.platformDataApi = method.invoke(null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "com.privirix.android.channel.data.PlatformDataAPI not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报商业化事件
     */
    private void reportStrategyEvent(final String event, final long price, final HttpUtil.Callback callBack) {
        // With no data layer there is nothing to forward to, so the strategy post is skipped and
        // callBack is never called; the caller's success and error branches then do not run at
        // all.
        if (platformDataApi == null) {
            Log.e(TAG, "strategy: PlatformDataAPI instance is null");
            return;
        }

        // Each report gets its own new thread so the network request and JSON building stay off
        // the calling thread, which is often the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> headerParams = LogDelegate.getInstance().getHeaderParams();
                    // 更新headerParams
                    UserSession userSession = UserSession.getInstance();
                    // The bearer header is added only when a non-empty access token exists; before
                    // login the request goes out with the shared header set alone.
                    if (userSession != null && !TextUtils.isEmpty(userSession.getAccessToken())) {
                        headerParams.put("Authorization", userSession.getBearerToken());
                    }
                    JSONObject jsonStrategy = new JSONObject();
                    jsonStrategy.put("event", event);
                    jsonStrategy.put("report_type", "sdk");
                    // Only purchase events carry a price; activation, register and back:role posts
                    // send just event and report_type, so the 0 passed for them is ignored.
                    if ("purchase".equals(event)) {
                        jsonStrategy.put("price", price);
                    }

                    // A masked copy is used for every log line in this request, so the bearer
                    // token never reaches logcat or the remote log, while the unmasked
                    // headerParams is what is actually sent.
                    final Map<String, String> loggedHeaders = maskAuthorization(headerParams);
                    Log.d(TAG, " headerParams: " + loggedHeaders);
                    Log.d(TAG, " jsonStrategy: " + jsonStrategy);
                    logInfo("strategy:api", "买量SDK上报 strategy-Before Request-headerParams: " +
                            loggedHeaders + ", Request-params: " + jsonStrategy);

                    // The reply is passed to the caller's callback first and logged afterwards, so
                    // the caller's handling runs even if building the log message fails later.
                    ReportApi.postStrategy(headerParams, jsonStrategy.toString(), new HttpUtil.Callback() {
                        @Override
                        public void onError(int code, String errorMsg, Exception e) {
                            // callBack may be null; the request is still sent and logged, only the
                            // caller notification is skipped.
                            if (callBack != null) {
                                callBack.onError(code, errorMsg, e);
                            }
                            logInfo("strategy:api", "买量SDK上报 strategy-onError Request-headerParams: " +
                                    loggedHeaders + ", Request-params: " + jsonStrategy + ", Response-code: " + code + ", Response-msg: " + errorMsg + ", Exception: " + e.toString());
                        }

                        @Override
                        public void onSuccess(String content) {
                           if(callBack != null) {
                               callBack.onSuccess(content);
                           }
                            logInfo("strategy:api", "买量SDK上报 strategy-onSuccess Request-headerParams: " +
                                    loggedHeaders + ", Request-params: " + jsonStrategy + ", Response: " + content);
                        }
                    });
                } catch (JSONException e){
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns a new map so that replacing the Authorization value does not alter the headers used
     * for the real request; for example {Authorization=Bearer x, k=v} becomes {Authorization=***,
     * k=v}, and a null map gives null.
     */
    private static Map<String, String> maskAuthorization(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        Map<String, String> copy = new HashMap<>(headers);
        if (copy.containsKey("Authorization")) {
            copy.put("Authorization", "***");
        }
        return copy;
    }

    /**
     * Shortcut for an info-level entry whose status is always "1".
     */
    private void logInfo(String eventId, String message) {
        sendSlsLog("info", eventId, "1", message);
    }

    /**
     * 使用sls打印一条日志
     * @param eventType 事件类型
     * @param eventId 事件ID
     * @param eventStatus 事件状态
     * @param message 日志信息
     */
    private void sendSlsLog(String eventType, String eventId, String eventStatus, String message) {
        // 获取统一时间戳
        long ms = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        // LinkedHashMap keeps the fields in insertion order, so message, level, timestamp, time,
        // event and event_status appear in that order in the entry.
        Map<String, String> infoSLS = new LinkedHashMap<>();
        infoSLS.put("message", message);
        infoSLS.put("level", eventType);
        // Integer division truncates to whole seconds; ms 12345 gives timestamp "12" and time
        // "12345".
        infoSLS.put("timestamp", ms / 1000 + "");
        infoSLS.put("time", ms + "");
        infoSLS.put("event", eventId);
        infoSLS.put("event_status", eventStatus);
        QCPlatformEx.getInstance().addSlsLog(infoSLS);
    }
    
    /**
     * 通用的invoke方法调用和SLS日志记录
     */
    private void invokeAndLog(final String methodName, final Class<?>[] paramTypes, 
            String eventId, String message, String eventType, int eventStatus, final Object... args) {
        // The try covers only scheduling and logging; failures inside the reflective call are
        // caught in invokePlatformMethod and never reach here.
        try {
            // The data-layer call is posted to the UI thread because the strategy callbacks that
            // use this helper may arrive on a background thread.
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    invokePlatformMethod(methodName, paramTypes, args);
                }
            });
            // The log entry is sent right after scheduling and does not depend on whether the
            // reflective call later succeeds, so a status of 1 records the decision to forward,
            // not its outcome.
            sendSlsLog(eventType, eventId, eventStatus + "", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 通用的invoke方法调用（无日志记录）
     */
    private void invokePlatformMethod(String methodName, Class<?>[] paramTypes, Object... args) {
        if (platformDataApi == null) {
            Log.e(TAG, "PlatformDataAPI instance is null");
            return;
        }
        
        try {
            Class cls = platformDataApi.getClass();
            // getDeclaredMethod finds only methods declared on the runtime class itself, not
            // inherited ones, and paramTypes must match exactly; int.class and Integer.class are
            // different signatures.
            Method method = cls.getDeclaredMethod(methodName, paramTypes);
            // Boxed values in args, such as the Integer request codes, are unboxed by invoke to
            // match primitive parameters.
            method.invoke(platformDataApi, args);
        } catch (Exception e) {
            // Reflection and target exceptions are logged here and not rethrown, so no forward
            // ever fails its caller.
            Log.e(TAG, "Failed to invoke method: " + methodName, e);
        }
    }

    /**
     * 获取数据层的delegate的唯一的实例对象
     *
     * @return 数据层的唯一实例对象
     */
    public static DataDelegate getInstance() {
        return instance;
    }

    /**
     * Posts the activation event, then calls the data layer's no-argument activate method in every
     * outcome except one: a 200 reply whose data.is_report is false, which is only logged.
     */
    public void reportActivation() {
        reportStrategyEvent("activation", 0, new HttpUtil.Callback() {
            @Override
            public void onError(int code, String errorMsg, Exception e) {
                // A network error still forwards activate, tagged as an error with status -1, so a
                // server outage does not suppress the activation.
                invokeAndLog("activate", new Class[0], "strategy:activation", 
                    "买量SDK上报：strategy activation失败, onError code: " + code + " errorMsg:" + errorMsg, 
                    "error", -1);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    if (null == s) {
                        invokeAndLog("activate", new Class[0], "strategy:activation",
                            "买量SDK上报：strategy 接口返回数据为 null", "error", -1);
                        return;
                    }
                    JSONObject responseJson = new JSONObject(s);
                    // getInt throws JSONException when code is missing or not numeric; that case
                    // falls into the catch below and is still forwarded as an error.
                    int code = responseJson.getInt("code");
                    if (200 != code) {
                        invokeAndLog("activate", new Class[0], "strategy:activation",
                            "买量SDK上报：strategy code!=200, s =" + s, "error", -1);
                        return;
                    }

                    JSONObject data = responseJson.getJSONObject("data");
                    Log.d(TAG, "strategy onSuccess: " + data.toString());
                    // is_report is the server's decision; a missing data object or flag throws and
                    // is handled as an error that still forwards.
                    boolean isReport = data.getBoolean("is_report");
                    if (isReport) {
                        invokeAndLog("activate", new Class[0], "strategy:activation",
                            "买量SDK上报：strategy activation上报", "info", 1);
                    } else {
                        logInfo("strategy:activation", "买量SDK上报：strategy activation 不上报");
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    invokeAndLog("activate", new Class[0], "strategy:activation",
                        "买量SDK上报：strategy JSONException = " + e.getLocalizedMessage(), "error", -1);
                }catch (Exception e) {
                    e.printStackTrace();
                    invokeAndLog("activate", new Class[0], "strategy:activation",
                        "买量SDK上报：strategy Exception = " + e.getLocalizedMessage(), "error", -1);
                }
            }
        });
    }

    /**
     * 数据层的初始化
     *
     * @param activity 初始化操作的
     */
    public void init(Activity activity) {
        // Every manifest lookup and all JSON building share one try, so a failure anywhere skips
        // the data-layer init entirely.
        try {
            String alwScAppIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.applog.appId");
            String alwScChannelIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.applog.channelId");
            String gdtAppIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.gdt.userActionSetId");
            String gdtSecretFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.gdt.appSecretKey");
            String tlAppIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.turbolog.appId");
            String tlAppNameFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.turbolog.appName");
            String tlAppChannelIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.turbolog.channelId");
            String hyAppIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.hykb.gameId");
            String tpAppId = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.taptap.clientId");
            String tpAppToken = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.taptap.clientToken");

            // Built as an object with at most two entries, one from each if/else chain below; with
            // no matching manifest values it stays "{}" and init is still called.
            JSONObject adJSON = new JSONObject();
            //有多少家投放不一样
            if(!TextUtils.isEmpty(alwScAppIdFromManifest)) {
                JSONObject alwsc = new JSONObject();
                alwsc.put("app_id",alwScAppIdFromManifest);
                // The channel id is optional and is added only when present.
                if(!TextUtils.isEmpty(alwScChannelIdFromManifest)) {
                    alwsc.put("channel_id", alwScChannelIdFromManifest);
                }
                // 启用 SDK APP-LOG 内部集成的自动化埋点采集功能
                alwsc.put("is_auto_track_enabled",true);
                adJSON.put("AppLog", alwsc);
            } else if (!TextUtils.isEmpty(gdtAppIdFromManifest) && !TextUtils.isEmpty(gdtSecretFromManifest)) {
                JSONObject gdt = new JSONObject();
                gdt.put("app_id", gdtAppIdFromManifest);
                gdt.put("app_key", gdtSecretFromManifest);
                adJSON.put("GDT", gdt);
            } else if (!TextUtils.isEmpty(tlAppIdFromManifest) && !TextUtils.isEmpty(tlAppNameFromManifest)) {
                JSONObject turboLog = new JSONObject();
                turboLog.put("app_id", tlAppIdFromManifest);
                turboLog.put("app_name", tlAppNameFromManifest);
                if (!TextUtils.isEmpty(tlAppChannelIdFromManifest)) {
                    turboLog.put("channel_id", tlAppChannelIdFromManifest);
                }
                adJSON.put("TurboLog", turboLog);
            }
            
            // The second chain is independent of the first: the hy id wins over the tp pair, so at
            // most one of these two blocks is added.
            if (!TextUtils.isEmpty(hyAppIdFromManifest)) {
                JSONObject hykbJson = new JSONObject();
                hykbJson.put("app_id", hyAppIdFromManifest);
                adJSON.put("Hykb", hykbJson);
            } else if(!TextUtils.isEmpty(tpAppId) && !TextUtils.isEmpty(tpAppToken)) {
                JSONObject tapJson = new JSONObject();
                tapJson.put("app_id", tpAppId);
                tapJson.put("app_key", tpAppToken);
                adJSON.put("TapTap", tapJson);
            }

            // 获取ChannelDataCallback的Class
            Class<?> callbackClass = Class.forName("com.privirix.android.channel.data.ChannelDataCallback");
            
            // 创建InvocationHandler来处理接口回调
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Only the callback method is handled; any other interface method called on
                    // the proxy, including Object methods, returns null without logging.
                    if (method.getName().equals("callback")) {
                        // The casts assume the argument order (int, int, String, String); the ints
                        // arrive boxed as Integer.
                        int request = (Integer) args[0];
                        int result = (Integer) args[1];
                        String channel = (String) args[2];
                        String params = (String) args[3];
                        Log.i(TAG, "ChannelDataCallback Request: " + request + ", Result: " + result + ", Channel: " + channel + ", Params: " + params);
                        // Request 0 with result 0 is the only case that starts the activation
                        // report and the update check; every other combination is only logged
                        // below.
                        if(request == 0 && result == 0) {
                            // 调用 reportActivation 方法
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataDelegate.getInstance().reportActivation();
                                    // 触发应用版本更新
                                    DataDelegate.getInstance().checkUpdate();
                                }
                            });
                        }
                        
                        // Every callback is logged, whether or not it started activation.
                        logInfo("strategy:callback", "买量SDK上报 ChannelDataCallback " +
                                "Request: " + request + ", Result: " + result + ", Channel: " + channel + ", Params: " + params);
                    }
                    return null;
                }
            };
            
            // 创建动态代理对象
            Object callbackProxy = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[]{callbackClass},
                handler
            );
            
            // 调用init方法
            invokePlatformMethod("init", 
                new Class[]{Activity.class, String.class, callbackClass}, 
                activity, adJSON.toString(), callbackProxy);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity的生命周期，回调，需要传递到数据层
     * @param activity 声明周期的发起activity
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param data callback带的参数
     */
    public void forwardActivityResult(Activity activity, int requestCode,int resultCode,  Intent data) {
        // The primitive int.class types are required because the target takes primitive ints; the
        // boxed requestCode and resultCode are unboxed by invoke.
        invokePlatformMethod("onActivityResult", 
            new Class[]{Activity.class, int.class, int.class, Intent.class}, 
            activity, requestCode, resultCode, data);
    }

    /**
     * 传递来自系统的申请回调
     * @param activity 系统申请发起的activity
     * @param requestCode 申请的代码
     * @param permissions 权限代码
     * @param grantResults 授权结果
     */
    public void forwardPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Permission arrays are passed through unchanged; the array classes must match the target
        // parameters exactly.
        invokePlatformMethod("onRequestPermissionsResult", 
            new Class[]{Activity.class, int.class, String[].class, int[].class}, 
            activity, requestCode, permissions, grantResults);
    }

    /**
     * Forwards directly on the caller's thread without posting or logging, like the other forward
     * methods below.
     */
    public void forwardAppTerminate(Application application) {
        invokePlatformMethod("onAppTerminate", 
            new Class[]{Application.class}, 
            application);
    }

    /**
     * Forwards a single JSON string to activateApp with an info log; the "0" fallback keeps app_id
     * present even when the hy id is absent from the manifest.
     */
    public void reportAppRated(String strUrl) {
        try {
            String hyAppIdFromManifest = QCSdkToolkit.getManifestData("com.privirix.android.channel.data.impl.hykb.gameId");
            JSONObject rateParams = new JSONObject();
            // 如果应用APPID 为空，采用 "0"
            rateParams.put("app_id", TextUtils.isEmpty(hyAppIdFromManifest) ? "0" : hyAppIdFromManifest);
            rateParams.put("kUrl", strUrl);
            // The rating goes through invokeAndLog, so it is run on the UI thread and logged with
            // event id activateApp and status 1.
            invokeAndLog("activateApp", new Class[]{String.class}, 
                "activateApp", "评价", "info", 1, rateParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报购买事件
     * @param productInfo 商品信息
     */
    public void reportPurchase(final JSONObject productInfo) {
        try {
            final JSONObject params = new JSONObject();
            // sku_name is optional and is left out when productDesc is absent.
            if (productInfo.has("productDesc")) {
                params.put("sku_name", productInfo.getString("productDesc"));
            }
            params.put("sku", productInfo.getString("productId"));
            String paymentChannel = "alipay";
            // The payment channel falls back to the fixed default when channel is missing or
            // empty.
            if (productInfo.has("channel") && !TextUtils.isEmpty(productInfo.getString("channel"))) {
                paymentChannel = productInfo.getString("channel");
            }
            params.put("payment_channel", paymentChannel);

            // The price string is read as an exact decimal and scaled to hundredths, dropping any
            // remaining fraction: "6" gives 600, "6.5" gives 650 and "19.99" gives 1999.
            BigDecimal price = new BigDecimal(productInfo.getString("price")).movePointRight(2);
            final long finalPrice = price.longValue();
            // finalPrice is sent to the server; the price forwarded to the data layer is chosen by
            // outcome below.
            reportStrategyEvent("purchase", finalPrice, new HttpUtil.Callback() {
                @Override
                public void onError(int code, String errorMsg, Exception e) {
                    try {
                        // Every error path adds the locally computed hundredths price before
                        // forwarding, so a failed check still reports the purchase.
                        params.put("price", finalPrice);
                        invokeAndLog("purchase", new Class[]{String.class}, 
                            "strategy:purchase", "买量SDK上报：strategy purchase失败, onError code: " + code + " errorMsg:" + errorMsg, 
                            "error", -1, params.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String s) {
                    try {
                        if (null == s) {
                            params.put("price", finalPrice);
                            invokeAndLog("purchase", new Class[]{String.class}, 
                                "strategy:purchase", "买量SDK上报：strategy 接口返回数据为 null", 
                                "error", -1, params.toString());
                            return;
                        }
                        JSONObject responseJson = new JSONObject(s);
                        int code = responseJson.getInt("code");
                        if (200 != code) {
                            params.put("price", finalPrice);
                            invokeAndLog("purchase", new Class[]{String.class}, 
                                "strategy:purchase", "买量SDK上报：strategy code!=200, s =" + s, 
                                "error", -1, params.toString());
                            return;
                        }

                        // 上报价格使用服务器的参数
                        JSONObject data = responseJson.getJSONObject("data");
                        Log.d(TAG, "strategy onSuccess: " + data.toString());

                        boolean isReport = data.getBoolean("is_report");
                        if (isReport) {
                            // On an approved report the server's report_price replaces the local
                            // price; for example a local 1999 with report_price 999 forwards 999.
                            long reportPrice = data.getLong("report_price");
                            params.put("price", reportPrice);
                            invokeAndLog("purchase", new Class[]{String.class}, 
                                "strategy:purchase", "买量SDK上报：strategy purchase上报", 
                                "info", 1, params.toString());
                        } else {
                            // A declined purchase is only logged and never forwarded.
                            logInfo("strategy:purchase", "买量SDK上报：strategy purchase 不上报");
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                        try {
                            params.put("price", finalPrice);
                            invokeAndLog("purchase", new Class[]{String.class}, 
                                "strategy:purchase", "买量SDK上报：strategy JSONException = " + e.getLocalizedMessage(), 
                                "error", -1, params.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        try {
                            params.put("price", finalPrice);
                            invokeAndLog("purchase", new Class[]{String.class}, 
                                "strategy:purchase", "买量SDK上报：strategy Exception = " + e.getLocalizedMessage(), 
                                "error", -1, params.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void forwardPause(Activity activity) {
        invokePlatformMethod("onPause", new Class[]{Activity.class}, activity);
    }

    public void forwardAppCreate(Application application) {
        invokePlatformMethod("onApplicationCreate", new Class[]{Application.class}, application);
    }

    public void reportCreateRole(String json) {
        // Role creation and level updates, below, skip the strategy check and are forwarded at
        // once without a log entry.
        invokePlatformMethod("createRole", new Class[]{String.class}, json);
    }

    /**
     * 上报登录
     */
    public void reportLogin(){
        // Shared by all branches of the callback, which forward "{}" to the data layer's login
        // method.
        final JSONObject params = new JSONObject(); // 登录事件没有参数，保持参数为空
        // The server is asked with the event name back:role, while the data-layer method called is
        // login.
        reportStrategyEvent("back:role", 0, new HttpUtil.Callback() {
            @Override
            public void onError(int code, String errorMsg, Exception e) {
                // As with activation, every outcome except a 200 reply with is_report false still
                // forwards login, tagged error with status -1.
                invokeAndLog("login", new Class[]{String.class}, 
                    "strategy:login", "买量SDK上报：strategy login失败, onError code: " + code + " errorMsg:" + errorMsg, 
                    "error", -1, params.toString());
            }

            @Override
            public void onSuccess(String s) {
                try {
                    if (null == s) {
                        invokeAndLog("login", new Class[]{String.class}, 
                            "strategy:login", "买量SDK上报：strategy 接口返回数据为 null", 
                            "error", -1, params.toString());
                        return;
                    }
                    JSONObject responseJson = new JSONObject(s);
                    int code = responseJson.getInt("code");
                    if (200 != code) {
                        invokeAndLog("login", new Class[]{String.class}, 
                            "strategy:login", "买量SDK上报：strategy code!=200, s =" + s, 
                            "error", -1, params.toString());
                        return;
                    }

                    JSONObject data = responseJson.getJSONObject("data");
                    Log.d(TAG, "strategy onSuccess: " + data.toString());
                    // Only an explicit false here stops the login from reaching the data layer.
                    boolean isReport = data.getBoolean("is_report");
                    if (isReport) {
                        invokeAndLog("login", new Class[]{String.class}, 
                            "strategy:login", "买量SDK上报：strategy login上报", 
                            "info", 1, params.toString());
                    } else {
                        logInfo("strategy:login", "买量SDK上报：strategy login 不上报");
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    invokeAndLog("login", new Class[]{String.class}, 
                        "strategy:login", "买量SDK上报：strategy JSONException = " + e.getLocalizedMessage(), 
                        "error", -1, params.toString());
                }catch (Exception e) {
                    e.printStackTrace();
                    invokeAndLog("login", new Class[]{String.class}, 
                        "strategy:login", "买量SDK上报：strategy Exception = " + e.getLocalizedMessage(), 
                        "error", -1, params.toString());
                }
            }
        });
    }

    public void forwardResume(Activity activity) {
        invokePlatformMethod("onResume", new Class[]{Activity.class}, activity);
    }

    /**
     * 发送日志打点
     * @param jsonParams 参数内容
     */
    public void logEvent(String jsonParams) {
        // No strategy check: the raw string is forwarded unchanged and copied into the log
        // message.
        invokeAndLog("logEvent", new Class[]{String.class}, 
            "logEvent", "买量SDK上报：logEvent jsonParams: " + jsonParams, 
            "info", 1, jsonParams);
    }

    public void reportRegister() {
        // Follows the same flow as reportLogin but posts the register event and forwards to the
        // data layer's register method.
        final JSONObject params = new JSONObject(); // 注册事件没有参数，保持参数为空
        reportStrategyEvent("register", 0, new HttpUtil.Callback() {
            @Override
            public void onError(int code, String errorMsg, Exception e) {
                invokeAndLog("register", new Class[]{String.class}, 
                    "strategy:register", "买量SDK上报：strategy register失败, onError code: " + code + " errorMsg:" + errorMsg, 
                    "error", -1, params.toString());
            }

            @Override
            public void onSuccess(String s) {
                try {
                    // A null body counts as a failure but still forwards register with status -1.
                    if (null == s) {
                        invokeAndLog("register", new Class[]{String.class}, 
                            "strategy:register", "买量SDK上报：strategy 接口返回数据为 null", 
                            "error", -1, params.toString());
                        return;
                    }
                    JSONObject responseJson = new JSONObject(s);
                    int code = responseJson.getInt("code");
                    if (200 != code) {
                        invokeAndLog("register", new Class[]{String.class}, 
                            "strategy:register", "买量SDK上报：strategy code!=200, s =" + s, 
                            "error", -1, params.toString());
                        return;
                    }
                    JSONObject data = responseJson.getJSONObject("data");
                    Log.d(TAG, "strategy onSuccess: " + data.toString());

                    // True forwards with status 1, false only logs; a missing flag throws and is
                    // forwarded as an error.
                    boolean isReport = data.getBoolean("is_report");
                    if (isReport) {
                        invokeAndLog("register", new Class[]{String.class}, 
                            "strategy:register", "买量SDK上报：strategy register上报", 
                            "info", 1, params.toString());
                    } else {
                        logInfo("strategy:register", "买量SDK上报：strategy register 不上报");
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    invokeAndLog("register", new Class[]{String.class}, 
                        "strategy:register", "买量SDK上报：strategy JSONException = " + e.getLocalizedMessage(), 
                        "error", -1, params.toString());
                }catch (Exception e) {
                    e.printStackTrace();
                    invokeAndLog("register", new Class[]{String.class}, 
                        "strategy:register", "买量SDK上报：strategy Exception = " + e.getLocalizedMessage(), 
                        "error", -1, params.toString());
                }
            }
        });
    }

    /**
     * 上报等级
     */
    public void reportUpdateLevel(String json){
        // Passed straight through with no server check and no log entry.
        invokePlatformMethod("updateLevel", new Class[]{String.class}, json);
    }

    /**
     * 启动检查游戏更新
     */
    public void checkUpdate(){
        // An empty object is sent, so updateGame always receives "{}"; this method is also started
        // by the init callback right after reportActivation.
        final JSONObject checkUpdateParams = new JSONObject();
        // 构造SLS日志信息
        invokeAndLog("updateGame", new Class[]{String.class}, 
            "updateGame", "检查应用更新", "info", 1, checkUpdateParams.toString());
    }
}
