/*
 * Runs WeChat payments and mini-program launches through the WeChat OpenSDK, with one lazily
 * registered API object shared by both. pay builds a precharge body from the caller's order JSON
 * and posts it with the bearer token. It then either hands the returned data to jsonCallback
 * (QR-code requests carrying pay_method) or sends a PayReq to the WeChat app. The final app result
 * reaches the stored stringCallback only when onPayResult is called later. Failure paths show a
 * dialog or report {"status":"0"} to stringCallback and null to jsonCallback. Each step also adds
 * a structured log entry through addSlsLog.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the shared instance from getInstance; the API object and last pay callback are
 * per-instance state.
 */
public class WechatPayDelegate {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static WechatPayDelegate instance;

	/**
	 * Set by init and checked by pay and launchMiniProgram before they touch wxApi, which stays
	 * null until init has run.
	 */
	private boolean initialized = false;
	private IWXAPI wxApi;
	/**
	 * Holds the stringCallback of the latest pay that passed the install check; a later pay
	 * replaces it, so onPayResult reaches only the most recent caller.
	 */
	private AsyncCallback<String> payCallback;

	public static WechatPayDelegate getInstance() {
		if (instance == null) {
			instance = new WechatPayDelegate();
		}
		return instance;
	}

	/**
	 * jsonParams must be non-null and carry productId, gameOrderId, productDesc and price as
	 * strings. jsonCallback, when given, is called once with the response data or null on each
	 * path except the app PayReq path, where it is not called.
	 */
	public void pay(final Activity activity, JSONObject jsonParams, final AsyncCallback<String> stringCallback, final AsyncCallback<JSONObject> jsonCallback) {
		QCLog.d("WechatDelegate", "pay jsonParams = " + jsonParams.toString());
		if (!initialized) {
			init();
		}

		// The install check is skipped whenever jsonCallback is set, so that flow reaches the
		// server even without the WeChat app.
		if (jsonCallback == null && !wxApi.isWXAppInstalled()) {
			QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_wechat_not_install), new Runnable() {
				@Override
				public void run() {
					CtxUtil.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (stringCallback != null) {
									JSONObject result = new JSONObject();
									result.put("status","0");
									stringCallback.execute(result.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
			return;
		}

		// Stored before the request is built, so the callback stays registered even if building
		// the body fails below.
		this.payCallback = stringCallback;

		// Precharge with info.
		HashMap<String, String> headers = new HashMap<>();
		// 使用BearerToken
		headers.put("Authorization", UserSession.getInstance().getBearerToken());
		String deviceId = DeviceInfo.getInstance().getDevId();
		// The device id header is added only when non-null, and the channel mark only when
		// non-empty.
		if (null != deviceId) {
			headers.put("X-Device-Id", deviceId);
		}

		String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
		if (!TextUtils.isEmpty(channelMark)) {
			headers.put("X-Channel-Mark", channelMark);
		}

		String body;
		try {
			JSONObject params = new JSONObject();
			// Caller keys are renamed for the server, e.g. {"productId":"p1","gameOrderId":"o9"}
			// gives {"sku_id":"p1","trade_no":"o9"}; a missing required key throws into the catch
			// below.
			params.put("sku_id", jsonParams.getString("productId"));
			params.put("trade_no", jsonParams.getString("gameOrderId"));
			params.put("sku_desc", jsonParams.getString("productDesc"));
			params.put("price", jsonParams.getString("price"));
			// A missing notifyUrl is sent as an empty string rather than omitted.
			params.put("notify_url", jsonParams.optString("notifyUrl", ""));

			// Optional keys are copied only when present; pay_method also selects the QR-code
			// branch after the response.
			if (jsonParams.has("extra")) {
				params.put("extra", jsonParams.getString("extra"));
			}

			if (jsonParams.has("serverId")) {
				params.put("server_id", jsonParams.getString("serverId"));
			}

			if (jsonParams.has("currency")) {
				params.put("currency", jsonParams.getString("currency"));
			}

			if (jsonParams.has("pay_method")) {
				params.put("pay_method", jsonParams.getString("pay_method"));
			}

			body = params.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// This path reports null to jsonCallback but never calls stringCallback.
			QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1));

			if (jsonCallback != null) {
				jsonCallback.execute(null);
			}

			return;
		}

		// Both response handlers dismiss this loading dialog.
		QCPlatformEx.getInstance().showLoadingDialog(activity);

		// Three candidate endpoints share the same path: the configured precharge URL and the same
		// path under the third and fourth base URLs.
		new HttpRequest().request(
				new String[]{ServerUrls.wechatPrechargeUrl, ServerUrls.thirdBaseUrl + "/v3/pay/precharge/wechat", ServerUrls.fourthBaseUrl + "/v3/pay/precharge/wechat"},
				headers, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
					@Override
					public void onError(int httpCode, String errMsg, Exception e) {
						// jsonCallback is told at once, while stringCallback waits until the user
						// dismisses the error dialog.
						if (jsonCallback != null) {
							jsonCallback.execute(null);
						}

						QCPlatformEx.getInstance().dismissLoadingDialog(activity);

						QCSdkToolkit.printHttpError("WechatDelegate", httpCode, errMsg, e);

						QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1), new Runnable() {
							@Override
							public void run() {
								CtxUtil.runOnUIThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (stringCallback != null) {
												JSONObject result = new JSONObject();
												result.put("status","0");
												stringCallback.execute(result.toString());
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						});
					}

					@Override
					public void onSuccess(String response) {
						QCPlatformEx.getInstance().dismissLoadingDialog(activity);
						// Get response json.
						try {
							// A null body is treated as a failed order: dialog, then status "0" on
							// dismiss, null to jsonCallback and a debug log.
							if (null == response) {
								QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_preorder_fail1), new Runnable() {
									@Override
									public void run() {
										CtxUtil.runOnUIThread(new Runnable() {
											@Override
											public void run() {
												try {
													if (stringCallback != null) {
														JSONObject result = new JSONObject();
														result.put("status", "0");
														stringCallback.execute(result.toString());
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									}
								});
								if (jsonCallback != null) {
									jsonCallback.execute(null);
								}
								long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
								Map<String, String> baseSlsLog = new LinkedHashMap<>();
								baseSlsLog.put("message", "微信下单成功失败: " + "s == null");
								baseSlsLog.put("level", "debug");
								baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
								baseSlsLog.put("time", "" + timeStamp);
								baseSlsLog.put("event", "pay");
								QCPlatformEx.getInstance().addSlsLog(baseSlsLog);
								return;
							}

							JSONObject jsonResponse = new JSONObject(response);
							// For any code but 200, title and button are optional, but message is
							// required; without it the JSONException handler reports failure with
							// no dialog.
							if (200 != jsonResponse.getInt("code")) {
								String title = jsonResponse.optString("title");
								String notice = jsonResponse.optString("button");
								final String message = jsonResponse.getString("message");

								// Only when both title and button text are non-empty does a titled
								// dialog with that button label appear; otherwise the plain
								// message dialog is used.
								if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(notice)) {
									CtxUtil.runOnUIThread(new Runnable() {
										@Override
										public void run() {
											// If the caller's activity is null or finishing, the
											// current activity is tried, then the dispatcher's
											// fallback activity.
											Activity activityFinal = activity;
											if (activityFinal == null || activityFinal.isFinishing()) {
												activityFinal = ActivityUtil.getCurrentActivity();
											}

											if (activityFinal == null || activityFinal.isFinishing()) {
												activityFinal = TaskDispatcher.getInstance().getFallbackActivity();
											}

											AlertDialogBuilder
													.create(activityFinal, title, message)
													.setPositiveButton(notice, new Runnable() {
														@Override
														public void run() {
															try {
																if (stringCallback != null) {
																	JSONObject result = new JSONObject();
																	result.put("status", "0");
																	stringCallback.execute(result.toString());
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}).show();
										}
									});
								} else {
									QCPlatformEx.getInstance().dialogToMessage(activity, jsonResponse.getString("message"), new Runnable() {
										@Override
										public void run() {
											CtxUtil.runOnUIThread(new Runnable() {
												@Override
												public void run() {
													try {
														if (stringCallback != null) {
															JSONObject result = new JSONObject();
															result.put("status", "0");
															stringCallback.execute(result.toString());
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});
										}
									});
								}
								// jsonCallback gets null right away, without waiting for either
								// dialog.
								if (jsonCallback != null) {
									jsonCallback.execute(null);
								}
								long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
								Map<String, String> baseSlsLog = new LinkedHashMap<>();
								baseSlsLog.put("message", "微信下单成功失败: " + jsonResponse);
								baseSlsLog.put("level", "debug");
								baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
								baseSlsLog.put("time", "" + timeStamp);
								baseSlsLog.put("event", "pay");
								QCPlatformEx.getInstance().addSlsLog(baseSlsLog);
								return;
							}

							// A response without a data object throws into the JSONException
							// handler.
							JSONObject data = jsonResponse.getJSONObject("data");

							// 如果有扫码标记
							if (jsonParams.has("pay_method")) {
								// Fails with a JSONException when the response carries no QR code.
								data.getString("qrcode");
								if (jsonCallback != null) {
									jsonCallback.execute(data);
								}
								long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
								Map<String, String> baseSlsLog = new LinkedHashMap<>();
								baseSlsLog.put("message", "微信扫码下单成功: " + String.valueOf(jsonParams));
								baseSlsLog.put("level", "debug");
								baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
								baseSlsLog.put("time", "" + timeStamp);
								baseSlsLog.put("event", "pay");
								QCPlatformEx.getInstance().addSlsLog(baseSlsLog);
								return;
							}

							// Each PayReq field comes from a required key in data, and any missing
							// key throws and reports failure to both callbacks.
							PayReq req = new PayReq();
							req.appId = data.getString("appid");
							req.partnerId = data.getString("partnerid");
							req.prepayId = data.getString("prepayid");
							req.nonceStr = data.getString("noncestr");
							req.timeStamp = data.getString("timestamp");
							req.packageValue = data.getString("package");
							req.sign = data.getString("sign");

							boolean sent = wxApi.sendReq(req);

							// loggingIn mirrors whether sendReq accepted the request.
							AccountManager.getInstance().loggingIn = sent;
							QCLog.d("WechatDelegate", "Wechat sendReq ret :" + sent);

							long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
							Map<String, String> baseSlsLog = new LinkedHashMap<>();
							baseSlsLog.put("message", "调用微信支付接口");
							baseSlsLog.put("level", "debug");
							baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
							baseSlsLog.put("time", "" + timeStamp);
							baseSlsLog.put("event", "pay");
							baseSlsLog.put("order_info", data.toString());
							baseSlsLog.put("wx_pay_result", "" + sent);
							QCPlatformEx.getInstance().addSlsLog(baseSlsLog);
						} catch (JSONException e) {
							e.printStackTrace();
							if (jsonCallback != null) {
								jsonCallback.execute(null);
							}
							try {
								if (stringCallback != null) {
									JSONObject result = new JSONObject();
									result.put("status", "0");
									stringCallback.execute(result.toString());
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
					}
				}, true);
	}

	/**
	 * Forwards the result string unchanged. It does nothing if no pay has stored a callback, and
	 * it does not clear the callback, so repeated calls deliver again.
	 */
	public void onPayResult(String result) {
		if (payCallback != null) {
			payCallback.execute(result);
		}
	}

	public boolean launchMiniProgram(Activity activity, final String userName, final String extendData) {
		// Defaults the mini-program type to 0.
		return launchMiniProgram(activity, userName, extendData, 0);
	}

	public boolean launchMiniProgram(Activity activity, final String userName, final String extendData, final int mpType) {
		// Initialize if uninitialized.
		if (!initialized) {
			init();
		}

		// Confirm wechat installed.
		if (!wxApi.isWXAppInstalled()) {
			QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_wechat_not_install));
			return false;
		}

		// Confirm support launching mini program.
		boolean support2000MiniProgramFeature = wxApi.getWXAppSupportAPI() >= Build.SUBSCRIBE_MINI_PROGRAM_MSG_SUPPORTED_SDK_INT;
		if (!support2000MiniProgramFeature) {
			QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_wechat_not_support));
			return false;
		}

		// Launch mini program.
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName;  // 填小程序原始id
		// With an empty or null extendData, no path is set on the request.
		if (!TextUtils.isEmpty(extendData)) {
			req.path = extendData;	            //拉起小程序页面的可带参路径，不填默认拉起小程序首页
		}
		req.miniprogramType = mpType;// 可选打开 开发版，体验版和正式版

		// Returns the result of sendReq; both refusals above show a dialog and return false.
		boolean ret = wxApi.sendReq(req);

		QCLog.i("WechatDelegate", "subscribeMiniProgram result：" + ret);

		// log sls
		long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
		Map<String, String> baseSlsLog = new LinkedHashMap<>();
		baseSlsLog.put("message", "跳转小程序");
		baseSlsLog.put("level", "debug");
		baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
		baseSlsLog.put("time", "" + timeStamp);
		baseSlsLog.put("event", "jump:wechat");
		baseSlsLog.put("jump_result", "" + ret);
		QCPlatformEx.getInstance().addSlsLog(baseSlsLog);

		return ret;
	}

	/**
	 * Synchronized, with an early return, so repeated or concurrent calls register only once.
	 * initialized becomes true even when registerApp returns false, so a failed registration is
	 * not retried.
	 */
	public synchronized void init() {
		if (initialized) {
			return;
		}

		Context context = CtxUtil.getAppContext();
		// The app id is read from manifest data under the key "WechatAppID".
		String appId = QCSdkToolkit.getManifestData("WechatAppID");

		// The third argument is the SDK's checkSignature flag.
		wxApi = WXAPIFactory.createWXAPI(context, appId, true);
		boolean ret = wxApi.registerApp(appId);

		QCLog.d("WechatDelegate", "Wechat sdk init result : " + ret + ", appID =" + appId);

		initialized = true;

		long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();

		Map<String, String> baseSlsLog = new LinkedHashMap<>();
		baseSlsLog.put("message", "微信支付SDK初始化");
		baseSlsLog.put("level", "debug");
		baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
		baseSlsLog.put("time", "" + timeStamp);
		baseSlsLog.put("event", "pay");
		baseSlsLog.put("wx_appid", appId);
		baseSlsLog.put("wx_register_result", "" + ret);

		QCPlatformEx.getInstance().addSlsLog(baseSlsLog);
	}
}
