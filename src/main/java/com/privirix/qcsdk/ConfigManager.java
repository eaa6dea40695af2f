/*
 * Holds the SDK's configuration and fetches the server-driven parts of it. A static GlobalConfig
 * collects locally set options, and reset replaces it with a fresh default object. The singleton's
 * RemoteConfig holds the values that come from the server. fetchConfig, fetchAgreement and
 * fetchAndroidKey each build headers and three candidate URLs and pass them to HttpRequest.
 * fetchConfig's reply goes to ConfigCallback, which writes into RemoteConfig, while fetchAgreement
 * writes agreement URLs to LocalPrefs and a subset of RemoteConfig itself. parseResponse is the
 * shared unwrapping step for the fetchConfig and fetchAndroidKey replies.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	/**
	 * Created eagerly when the class loads. ConfigCallback, ErrorDialogRunnable and
	 * RetryConfigRunnable write the request status through this object via getInstance().
	 */
	private static ConfigManager instance = new ConfigManager();

	/**
	 * This is a static nested class, so its state is reached through the static globalConfig field
	 * rather than through any ConfigManager instance.
	 */
	public static class GlobalConfig {
		private boolean agreementRequired = false;
		private int loginMode = 0;

		private boolean loginAfterInit = true;
		private boolean qqEnabled = true;
		private boolean giftEnabled = true;
		private boolean yiJianEnabled = true;
		private boolean zxEnabled = true;
		private boolean oaidEnabled = true;

		private boolean agreed = false;

		/**
		 * putPair keeps permissions and permissionHints index-aligned, so permissionHints.get(i)
		 * belongs to permissions.get(i). addPermissionIfAbsent and addPermissionHint each touch only
		 * one list, so callers using them must add the matching entry themselves.
		 */
		private ArrayList<String> permissionHints = new ArrayList<>(2);
		private ArrayList<String> permissions = new ArrayList<>(2);
		/**
		 * Labels are appended as given, so duplicates are kept; addRequiredPermission does no
		 * contains check.
		 */
		private ArrayList<String> requiredPermissions = new ArrayList<>(1);

		/**
		 * This is the locally set guest threshold, separate from RemoteConfig's server value of
		 * the same name, and it also defaults to 3600.
		 */
		private long guestThreshold = 3600;
		private long guestAlertThreshold = 0;

		private String gameVersion = null;

		public synchronized boolean isAgreementRequired() {
			return agreementRequired;
		}

		public synchronized void setAgreementRequired(boolean agreementRequired) {
			this.agreementRequired = agreementRequired;
		}

		/**
		 * The init option guest_mode.
		 */
		public synchronized int getLoginMode() {
			return loginMode;
		}

		public synchronized void setLoginMode(int loginMode) {
			this.loginMode = loginMode;
		}

		public synchronized boolean isLoginAfterInit() {
			return loginAfterInit;
		}

		public synchronized void setLoginAfterInit(boolean loginAfterInit) {
			this.loginAfterInit = loginAfterInit;
		}

		public synchronized boolean isGiftEnabled() {
			return giftEnabled;
		}

		public synchronized void setGiftEnabled(boolean giftEnabled) {
			this.giftEnabled = giftEnabled;
		}

		public synchronized boolean isQqEnabled() {
			return qqEnabled;
		}

		public synchronized void setQqEnabled(boolean qqEnabled) {
			this.qqEnabled = qqEnabled;
		}

		/**
		 * The init option yj_switch, which allows one-click login.
		 */
		public synchronized boolean isYiJianEnabled() {
			return yiJianEnabled;
		}

		public synchronized void setYiJianEnabled(boolean yiJianEnabled) {
			this.yiJianEnabled = yiJianEnabled;
		}

		public synchronized boolean isZxEnabled() {
			return zxEnabled;
		}

		public synchronized void setZxEnabled(boolean zxEnabled) {
			this.zxEnabled = zxEnabled;
		}

		public boolean isOaidEnabled() {
			return oaidEnabled;
		}

		public void setOaidEnabled(boolean oaidEnabled) {
			this.oaidEnabled = oaidEnabled;
		}

		public synchronized void setAgreed(boolean agreed) {
			this.agreed = agreed;
		}

		public synchronized boolean isAgreed() {
			return agreed;
		}

		public List<String> getPermissions() {
			return permissions;
		}

		public synchronized List<String> getPermissionHints() {
			return permissionHints;
		}

		public List<String> getRequiredPermissions() {
			return requiredPermissions;
		}

		/**
		 * An existing key keeps its hint unless that hint is null or empty. For example,
		 * putPair("a","x") followed by putPair("a","y") leaves "x", while putPair("a","") followed
		 * by putPair("a","y") gives "y".
		 */
		public void putPair(String key, String value) {
			if (!permissions.contains(key)) {
				permissions.add(key);
				permissionHints.add(value);
			} else {
				int idx = permissions.indexOf(key);
				if (TextUtils.isEmpty(permissionHints.get(idx))) {
					permissionHints.set(idx, value);
				}
			}
		}

		public void addRequiredPermission(String label) {
			requiredPermissions.add(label);
		}

		/**
		 * Returns true only when the key was newly added. No value is added, so permissionHints can
		 * lag behind permissions until addPermissionHint is called.
		 */
		public boolean addPermissionIfAbsent(String key) {
			if (!permissions.contains(key)) {
				permissions.add(key);
				return true;
			} else {
				return false;
			}
		}

		public synchronized void addPermissionHint(String value) {
			permissionHints.add(value);
		}

		public synchronized long getGuestThreshold() {
			return guestThreshold;
		}

		public synchronized void setGuestThreshold(long guestThreshold) {
			this.guestThreshold = guestThreshold;
		}

		public synchronized long getGuestAlertThreshold() {
			return guestAlertThreshold;
		}

		public synchronized void setGuestAlertThreshold(long guestAlertThreshold) {
			// Negative input is stored as 0, so guestAlertThreshold is never below 0;
			// setGuestAlertThreshold(-5) gives 0.
			this.guestAlertThreshold = guestAlertThreshold <= 0 ? 0 : guestAlertThreshold;
		}

		public synchronized String getGameVersion() {
			return gameVersion;
		}

		/**
		 * No init option or config reply asks to hide the child privacy link, so it is always
		 * shown.
		 */
		public boolean hideChildPrivacy() {
			return false;
		}

		public synchronized void setGameVersion(String gameVersion) {
			this.gameVersion = gameVersion;
		}
	}

	/**
	 * Server-driven flags, URLs and versions, holding the defaults below until fetchConfig or
	 * fetchAgreement overwrites them. It is an inner class, so each instance belongs to a
	 * ConfigManager.
	 */
	public class RemoteConfig {
		private int status = 0;

		private boolean showSplash = true;
		private boolean guest = false;
		private boolean identify = true;
		private boolean mobile = true;
		private boolean activationCode = false;
		private boolean service = true;
		/**
		 * This holds the server's guest threshold; ConfigCallback overwrites it only with a
		 * positive value.
		 */
		private long guestThreshold = 3600;
		private boolean authText = true;
		private boolean payEnabled = false; // 默认关闭
		private boolean sim = true;
		private boolean qqGroup = true;
		/**
		 * For the three Qiyu ids, -1 means none was given; ConfigCallback also stores -1 when a
		 * key is missing.
		 */
		private long qiyuRobotId = -1;
		private boolean robotFirst = true;
		private long qiyuStaffId = -1;
		private long qiyuGroupId = -1;
		/**
		 * For loadingUrl and the two image URLs, the setters turn null or empty input into "", so
		 * their getters return "" rather than null.
		 */
		private String loadingUrl = "";
		private boolean configImageBg = false;
		private String imageBgLandUrl = "";
		private String imageBgPortUrl = "";
		private String wechatFollowTip = "";
		private String disableUrl = "";
		/**
		 * Versions stay 0 until a fetchConfig or fetchAgreement reply sets them. A missing key in
		 * a reply also writes 0, so such a reply resets an earlier version.
		 */
		private int serviceVersion = 0;
		private int privacyVersion = 0;
		private int childrenVersion = 0;
		private int shareVersion = 0;

		public synchronized boolean isIdentify() {
			return identify;
		}

		/**
		 * The server's is_mobile: one-click login with the phone's own number.
		 */
		public synchronized boolean isQuickLoginEnabled() {
			return mobile;
		}

		/**
		 * The server's is_guest.
		 */
		public synchronized boolean isGuest() {
			return guest;
		}

		public synchronized long getGuestThreshold() {
			return guestThreshold;
		}

		public synchronized boolean isService() {
			return service;
		}

		/**
		 * The server's is_auth_text: the real-name screen shows the text with the manual
		 * certification link, and repeated failures offer manual certification.
		 */
		public boolean isArtificialCertificationEnabled() {
			return this.authText;
		}

		public boolean isPayEnabled() {
			return payEnabled;
		}

		public boolean isSim() {
			return sim;
		}

		public boolean isQqGroup() {
			return qqGroup;
		}

		public synchronized long getQiyuRobotId() {
			return qiyuRobotId;
		}

		public synchronized boolean isRobotFirst() {
			return robotFirst;
		}

		public synchronized long getQiyuGroupId() {
			return qiyuGroupId;
		}

		public synchronized String getLoadingUrl() {
			return loadingUrl;
		}

		public synchronized String getDisableUrl() {
			return disableUrl;
		}

		public synchronized boolean isConfigImageBg() {
			return configImageBg;
		}

		public synchronized String getImageBgLandUrl() {
			return imageBgLandUrl;
		}

		public synchronized String getImageBgPortUrl() {
			return imageBgPortUrl;
		}

		public synchronized int getServiceVersion() {
			return serviceVersion;
		}

		public synchronized int getPrivacyVersion() {
			return privacyVersion;
		}

		public int getChildrenVersion() {
			return childrenVersion;
		}

		public synchronized String getWechatFollowTip() {
			return wechatFollowTip;
		}

		synchronized void setIdentify(boolean identify) {
			this.identify = identify;
		}

		synchronized void setMobile(boolean mobile) {
			this.mobile = mobile;
		}

		synchronized void setActivationCode(boolean activationCode) {
			this.activationCode = activationCode;
		}

		synchronized void setService(boolean service) {
			this.service = service;
		}

		synchronized void setGuest(boolean isGuest) {
			this.guest = isGuest;
		}

		synchronized void setGuestThreshold(long guestThreshold) {
			this.guestThreshold = guestThreshold;
		}

		public void setAuthText(boolean authText) {
			this.authText = authText;
		}

		public void setPayEnabled(boolean payEnabled) {
			this.payEnabled = payEnabled;
		}

		public void setSim(boolean sim) {
			this.sim = sim;
		}

		public void setQqGroup(boolean qqGroup) {
			this.qqGroup = qqGroup;
		}

		synchronized void setQiyuRobotId(long qiyuRobotId) {
			this.qiyuRobotId = qiyuRobotId;
		}

		synchronized void setRobotFirst(boolean robotFirst) {
			this.robotFirst = robotFirst;
		}

		synchronized void setQiyuStaffId(long qiyuStaffId) {
			this.qiyuStaffId = qiyuStaffId;
		}

		synchronized void setQiyuGroupId(long qiyuGroupId) {
			this.qiyuGroupId = qiyuGroupId;
		}

		/**
		 * The request status: 0 before any fetch, 1 while fetchConfig runs, -1 after a
		 * failure, and 2 once a response is fully applied.
		 */
		synchronized void setStatus(int status) {
			this.status = status;
		}

		synchronized int getStatus() {
			return this.status;
		}

		synchronized void setLoadingUrl(String url) {
			this.loadingUrl = TextUtils.isEmpty(url) ? "" : url;
		}

		synchronized void setDisableUrl(String disableUrl) {
			this.disableUrl = disableUrl;
		}

		synchronized void setConfigImageBg(boolean configImageBg) {
			this.configImageBg = configImageBg;
		}

		synchronized void setImageBgLandUrl(String url) {
			this.imageBgLandUrl = TextUtils.isEmpty(url) ? "" : url;
		}

		synchronized void setImageBgPortUrl(String url) {
			this.imageBgPortUrl = TextUtils.isEmpty(url) ? "" : url;
		}

		synchronized void setServiceVersion(int serviceVersion) {
			this.serviceVersion = serviceVersion;
		}

		synchronized void setPrivacyVersion(int privacyVersion) {
			this.privacyVersion = privacyVersion;
		}

		public void setChildrenVersion(int childrenVersion) {
			this.childrenVersion = childrenVersion;
		}

		public void setShareVersion(int shareVersion) {
			this.shareVersion = shareVersion;
		}

		synchronized void setWechatFollowTip(String wechatFollowTip) {
			this.wechatFollowTip = wechatFollowTip;
		}
	}

	/**
	 * Unlike remoteConfig this field is static. reset() swaps in a new default object, so a
	 * GlobalConfig reference obtained earlier keeps its old values.
	 */
	private static GlobalConfig globalConfig = new GlobalConfig();

	public static GlobalConfig getGlobalConfig() {
		return globalConfig;
	}

	/**
	 * fetchAgreement writes some fields through getInstance().getRemoteConfig() and others through
	 * this field directly.
	 */
	RemoteConfig remoteConfig = new RemoteConfig();

	/**
	 * Returns the data object of a reply shaped as code, message and data, or null. Null content
	 * shows the dataIllegalTipId string with errorDialogRunnable unless the id is 0. A code other
	 * than 200 shows the server's message with errorDialogRunnable. Unparsable JSON, or a missing
	 * code or message, runs runnable with no dialog. For example, {"code":200,"data":{"a":1}}
	 * yields {"a":1}, {"code":500,"message":"m"} shows m, and {"code":200} returns null with
	 * nothing run.
	 */
	final JSONObject parseResponse(Activity activity, String content, int dataIllegalTipId,
								   Runnable errorDialogRunnable, Runnable runnable) {
		if (content == null) {
			if (dataIllegalTipId != 0) {
				QCPlatformEx.getInstance().dialogToMessage(activity,
						CtxUtil.getLocalizedString(dataIllegalTipId), errorDialogRunnable);
			}
			return null;
		}

		try {
			JSONObject jsonData = new JSONObject(content);
			if (200 != jsonData.getInt("code")) {
				QCPlatformEx.getInstance().dialogToMessage(activity,
						jsonData.getString("message"), errorDialogRunnable);
				return null;
			}

			return jsonData.optJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
			if (runnable != null) {
				runnable.run();
			}
		}
		return null;
	}

	public static ConfigManager getInstance() {
		return instance;
	}

	/**
	 * Only GlobalConfig is replaced; the singleton and its RemoteConfig, including status, are
	 * kept as they are.
	 */
	static void reset() {
		globalConfig = new GlobalConfig();
	}

	public RemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	/**
	 * Requests the android_key and passes it to callback, which success calls directly from
	 * onSuccess. Every failure path except one ends in callback.execute(null) posted to the UI
	 * thread, through a Runnable given to a dialog or, for unparsable JSON, run directly. A
	 * code-200 reply without data never calls callback.
	 */
	public void fetchAndroidKey(final Activity activity,
								final AsyncCallback<String> callback) {
		HashMap<String, Object> params = new HashMap<>();
		String gameId = GameConfig.getValue("kGameId");
		params.put("game_id", gameId);
		String channelMark = CtxUtil.getAppMetaDataString("QCChannelMark");
		// The channel query parameter comes from app meta-data and is left out when absent. The
		// X-Channel-Mark header below comes separately from QCSdkToolkit.getChannelMark.
		if (channelMark != null) {
			params.put("channel", channelMark);
		}
		String queryString = QCSdkToolkit.generateUrlParams(params);

		String deviceId = QCSdkToolkit.getDeviceId();
		// headers stays null, and is passed to HttpRequest as null, when there is neither a device
		// id nor a non-empty channel mark.
		HashMap<String, String> headers = null;
		if (deviceId != null) {
			headers = new HashMap<>();
			headers.put("X-Device-Id", deviceId);
		}
		String channelMark2 = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
		if (!TextUtils.isEmpty(channelMark2)) {
			if (null == headers) {
				headers = new HashMap<>();
			}
			headers.put("X-Channel-Mark", channelMark2);
		}
		String urlString = String.format("%s?%s", ServerUrls.qqGroupUrl, queryString);

		// These are three candidate URLs carrying the same query string: the qq-group URL plus
		// paths on thirdBaseUrl and fourthBaseUrl.
		final String[] urls = {
				urlString,
				String.format("%s/v3/game/qq-group?%s", ServerUrls.thirdBaseUrl, queryString),
				String.format("%s/v3/game/qq-group?%s", ServerUrls.fourthBaseUrl, queryString),
		};

		QCPlatformEx.getInstance().showLoadingDialog(activity);
		HttpRequest request = new HttpRequest();
		request.request(urls, headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
			@Override
			public void onError(int statusCode, String errorMessage, Exception e) {
				QCPlatformEx.getInstance().dismissLoadingDialog(activity);
				QCSdkToolkit.printHttpError("QCConfigManager", statusCode, errorMessage, e);
				QCPlatformEx.getInstance().dialogToMessage(activity,
						CtxUtil.getLocalizedString(R.string.qc_sdk_init_network_failed), new Runnable() {
							@Override
							public void run() {
								CtxUtil.runOnUIThread(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.execute(null);
										}
									}
								});
							}
						});
			}

			@Override
			public void onSuccess(String content) {
				QCPlatformEx.getInstance().dismissLoadingDialog(activity);
				// One Runnable fills both parseResponse slots, so a failure that ends in a dialog
				// and a JSON parse failure both lead to callback.execute(null).
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						CtxUtil.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.execute(null);
								}
							}
						});
					}
				};
				JSONObject dataObj = parseResponse(activity,
						content, R.string.qc_sdk_login_server_data_illegal,
						runnable, runnable);
				if (dataObj == null) {
					return;
				}

				try {
					// getString throws when android_key is missing, which leads to the
					// data-illegal dialog below and then a null result.
					String androidKey = dataObj.getString("android_key");
					if (callback != null) {
						callback.execute(androidKey);
					}
				} catch (Exception e) {
					e.printStackTrace();
					QCPlatformEx.getInstance().dialogToMessage(activity,
							CtxUtil.getLocalizedString(R.string.qc_sdk_login_server_data_illegal), new Runnable() {
								@Override
								public void run() {
									CtxUtil.runOnUIThread(new Runnable() {
										@Override
										public void run() {
											if (callback != null) {
												callback.execute(null);
											}
										}
									});
								}
							});
				}
			}
		}, true);
	}

	/**
	 * Fetches agreement URLs and versions without any loading or error dialog, so it needs no
	 * Activity. It parses the reply itself instead of calling parseResponse. callback receives a
	 * new Object on success and null on every failure: a network error, a null body, a non-200
	 * code, a missing data object or any exception.
	 */
	public void fetchAgreement(final AsyncCallback<Object> callback) {
		// Unlike the other two fetches, headers here is always non-null.
		HashMap<String, String> headers = new HashMap<>();

		String gameId = GameConfig.getValue("kGameId");
		// Reads the game version from GlobalConfig and sends it as X-Game-Version. The other
		// requests send QCSdkToolkit.getDeviceId() as X-Device-Id instead.
		String gameVersion = getGlobalConfig().getGameVersion();
		String packageName = CtxUtil.getAppPackageName();

		if (null != gameId) {
			headers.put("X-Game-Id", gameId);
		}
		if (null != gameVersion) {
			headers.put("X-Game-Version", gameVersion);
		}
		if (null != packageName) {
			headers.put("X-Game-Package", packageName);
		}
		headers.put("X-Sdk-Version", "4.7.21");
		headers.put("X-Device-Os", "android ");

		// Uses the same three-URL pattern as fetchConfig, but with no query string.
		final String[] urls = {
				ServerUrls.agreementUrl,
				String.format("%s/v3/game/agreement", ServerUrls.thirdBaseUrl),
				String.format("%s/v3/game/agreement", ServerUrls.fourthBaseUrl),
		};
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.request(urls, headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
			@Override
			public void onError(int statusCode, String errorMessage, Exception e) {
				if (callback != null) {
					callback.execute(null);
				}
			}

			@Override
			public void onSuccess(String content) {
				try {
					if (null == content) {
						if (callback != null) {
							callback.execute(null);
						}
						return;
					}

					JSONObject jsonData = new JSONObject(content);
					if (200 != jsonData.getInt("code")) {
						if (callback != null) {
							callback.execute(null);
						}
						return;
					}

					JSONObject dataObj = jsonData.optJSONObject("data");
					if (dataObj == null) {
						if (callback != null) {
							callback.execute(null);
						}
						return;
					}

					QCLog.d("QCConfigManager", "onSuccess: " + dataObj.toString());


					// A missing URL key stores "" in LocalPrefs, replacing any earlier value under
					// that key.
					String serviceUrl = dataObj.optString("service_url", "");
					String privacyUrl = dataObj.optString("privacy_url", "");
					String childrenUrl = dataObj.optString("children_url", "");

					LocalPrefs.getInstance().putString("welcome_agree_svc_protocol_url", serviceUrl);
					LocalPrefs.getInstance().putString("welcome_agree_privacy_url", privacyUrl);
					LocalPrefs.getInstance().putString("welcome_agree_children_privacy_url", childrenUrl);

					// These writes overlap with ConfigCallback's, so whichever reply is applied
					// later decides the loading and background values and the four versions.
					ConfigManager.getInstance().getRemoteConfig().setLoadingUrl(dataObj.optString("loading_url", ""));
					ConfigManager.getInstance().getRemoteConfig().setImageBgLandUrl(dataObj.optString("image_bg_land_url", ""));
					ConfigManager.getInstance().getRemoteConfig().setImageBgPortUrl(dataObj.optString("image_bg_port_url", ""));
					ConfigManager.getInstance().getRemoteConfig().setConfigImageBg(dataObj.optBoolean("is_config_image_bg", false));
					int privacyVersion = dataObj.optInt("privacy_version", 0);
					remoteConfig.setPrivacyVersion(privacyVersion);

					int serviceVersion = dataObj.optInt("service_version", 0);
					remoteConfig.setServiceVersion(serviceVersion);

					int childrenVersion = dataObj.optInt("children_version", 0);
					remoteConfig.setChildrenVersion(childrenVersion);

					int shareVersion = dataObj.optInt("share_version", 0);
					remoteConfig.setShareVersion(shareVersion);

					if (callback != null) {
						callback.execute(new Object());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.execute(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.execute(null);
					}
				}
			}
		});
	}

	/**
	 * Starts the config request: it sets status 1, shows the loading dialog and hands the reply to
	 * ConfigCallback, which closes the dialog and records the outcome in status. callback is
	 * called only by ConfigCallback's success path or by the Runnables it passes on.
	 */
	public void fetchConfig(final Activity activity, final AsyncCallback<Object> callback) {
		final HashMap<String, Object> params = new HashMap<>();
		String gameId = GameConfig.getValue("kGameId");
		params.put("game_id", gameId);
		params.put("os", "android");
		final String queryString = QCSdkToolkit.generateUrlParams(params);

		String configUrl = String.format("%s?%s", ServerUrls.configUrl, queryString);

		String deviceId = QCSdkToolkit.getDeviceId();
		HashMap<String, String> headers = null;
		if (deviceId != null) {
			headers = new HashMap<>();
			headers.put("X-Device-Id", deviceId);
		}
		String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
		if (!TextUtils.isEmpty(channelMark)) {
			if (null == headers) {
				headers = new HashMap<>();
			}
			headers.put("X-Channel-Mark", channelMark);
		}

		// 1: config request in progress
		ConfigManager.getInstance()
				.getRemoteConfig().setStatus(1);

		QCPlatformEx.getInstance().showLoadingDialog(activity);

		final String[] urls = {
				configUrl,
				String.format("%s/v3/game/config?%s", ServerUrls.thirdBaseUrl, queryString),
				String.format("%s/v3/game/config?%s", ServerUrls.fourthBaseUrl, queryString),
		};

		HttpRequest httpRequest = new HttpRequest();
		// ConfigCallback keeps this manager, activity and callback, which RetryConfigRunnable
		// later reads to call fetchConfig again.
		httpRequest.request(urls, headers, null, HttpUtil.Method.GET, new ConfigCallback(this, activity, callback), true);
	}


}
