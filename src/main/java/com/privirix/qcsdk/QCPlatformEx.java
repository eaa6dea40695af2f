/*
 * Drives the SDK's lifecycle for the game from one shared instance: the privacy agreement, the
 * config fetch and init, the checks before login and pay, the plugin signature checks, loading
 * dialogs and forwarding of Activity events. checkPrivacy and initSdk store the game's callback,
 * copy the JSON params into the global config and show the welcome agreement dialog when it is
 * needed. The dialog's result comes back through onActivityResult, which resumes the flow through
 * getConfigData. onAgreementResult handles the fetched config, onInitEnd checks the plugin package
 * when agreement is required, and onFuncInitSuccess reports success. The flags privacyChecked,
 * privacyState and initState are shared by these calls and decide which repeated calls return
 * early. Results reach the game only through callback, which posts them to the UI thread.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.QCTimer;
import com.privirix.android.tracker.http.HttpRequestDelegate;
import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.ChangePasswordDialogActivity;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.activity.RegisterBindDialogActivity;
import com.privirix.qcsdk.activity.UserCenterDialogActivity;
import com.privirix.qcsdk.config.QCSdkUIConfig;
import com.privirix.qcsdk.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.HttpReqFailCb;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.core.LogDelegate;
import com.privirix.qcsdk.core.MarkConfigTask;
import com.privirix.qcsdk.core.QQGroupJoiner;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.core.WechatPayDelegate;
import com.privirix.qcsdk.plugin.DataDelegate;
import com.privirix.qcsdk.plugin.GuestTimeTracker;
import com.privirix.qcsdk.plugin.LiveAppLauncher;
import com.privirix.qcsdk.plugin.PluginDelegate;
import com.privirix.qcsdk.plugin.PushDelegate;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.service.HeartBeatServiceManager;
import com.privirix.qcsdk.service.RequestCallback2;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.AppInitHelper;
import com.privirix.qcsdk.util.AppLifecycleWatcher;
import com.privirix.qcsdk.util.ChannelLogger;
import com.privirix.qcsdk.util.DialogUtil;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;
import com.privirix.qcsdk.util.QrCodeUtil;
import com.privirix.qcsdkplugin.ISignatureService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach it only through getInstance, so all flags below hold state for the whole process
 * rather than per Activity.
 */
public class QCPlatformEx
{
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static QCPlatformEx instance = new QCPlatformEx();
	/**
	 * Starts with the builder's defaults and is returned by getUiConfig.
	 */
	private QCSdkUIConfig uiConfig = new QCSdkUIConfig.Builder().build();
	/**
	 * Holds at most one loading dialog. It is only touched inside runnables given to
	 * CtxUtil.runOnUIThread, by showLoadingDialog and dismissLoadingDialog.
	 */
	private AlertDialog loadingDialog;
	/**
	 * The game's result listener, set on every checkPrivacy and initSdk call. While it is null,
	 * callback drops results silently.
	 */
	private QCSDKCallback sdkCallback=null;
	/**
	 * Set only by checkPrivacy. getConfigData reads it to skip its own activation report when
	 * checkPrivacy has already scheduled one.
	 */
	private boolean started = false;
	/**
	 * Becomes true once the agreement step is over, either because no dialog was needed or because
	 * the dialog returned an agreement. checkPrivacy returns at once while it is true, and the
	 * plugin service binding in the lifecycle methods depends on it.
	 */
	public boolean privacyChecked = false;
	/**
	 * -1 means not started, 0 means a check is running and the welcome dialog may be on screen,
	 * and 1 means finished. A value of 0 makes repeated checkPrivacy and initSdk calls return
	 * early.
	 */
	private int privacyState = -1;
	/**
	 * Set when the stored need-show flag is present and not "0". resetState clears it.
	 */
	private boolean welcomeSkipped = false;
	/**
	 * -1 idle, 0 config fetch running, 1 init succeeded, 2 first config failure, 3 a later
	 * failure. onResume also acts on the values 4 and 5.
	 */
	int initState=-1;
	/**
	 * Built on the calling thread's Looper by checkPrivacy and initSdk. reportActivate creates one
	 * only if it is still null, and posts its retry task to it.
	 */
	Handler handler=null;
	/**
	 * Holds the result of the last bindService call in onResume. onPause and onDestroy unbind only
	 * while it is true, then clear it.
	 */
	private boolean serviceBound = false;
	/**
	 * Binder proxy to the plugin's signature service. It is set on connect and cleared on
	 * disconnect.
	 */
	private ISignatureService signatureService;

	/**
	 * One connection object is used for both bindService and unbindService, as Android requires
	 * matching them. On connect it fetches this app's signing certificate from the plugin and
	 * stores its digests in the three public fields below.
	 */
	private final ServiceConnection signatureConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			signatureService=ISignatureService.Stub.asInterface(iBinder);
			QCLog.i("QCPlatEx","onServiceConnected");
			try {
				// Asks the remote service about this app's own package name. A remote or parsing
				// exception is caught below and leaves the fingerprints as they were.
				byte[] signatureBytes = signatureService.getSignature(CtxUtil.getAppContext().getPackageName());

				if(signatureBytes!=null) {
					CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
					// Parses the returned bytes as an X.509 certificate. Bytes that are not a
					// certificate throw CertificateException, which the catch block absorbs.
					X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(signatureBytes));
					// All three digests are taken over the same DER encoding of the certificate,
					// and only the algorithm name differs.
					md5Fingerprint = QrCodeUtil.hexDigest(x509Certificate.getEncoded(), "MD5");
					sha1Fingerprint = QrCodeUtil.hexDigest(x509Certificate.getEncoded(), "SHA1");
					sha256Fingerprint = QrCodeUtil.hexDigest(x509Certificate.getEncoded(), "SHA-256");
				}else{
					QCLog.e("QCPlatEx","signatureBytes  null");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the proxy is dropped. The fingerprint fields keep their last values and
			// serviceBound is left unchanged.
			signatureService=null;
		}
	};
	/**
	 * Each stays null until a connection has returned non-null signature bytes.
	 */
	public String md5Fingerprint=null;
	public String sha1Fingerprint=null;
	public String sha256Fingerprint=null;
	/**
	 * Returns at once when a device_id is already stored, so activation is reported only while
	 * none exists. Without an OAID it defers to ActivateRetryTask, passing retry on. Every call in
	 * this class passes 3.
	 */
	synchronized void reportActivate(Activity activity, int retry){
		if(!TextUtils.isEmpty(LocalPrefs.getInstance().getString("device_id"))){
			return;
		}
		// An empty OAID means it is not available yet, so the report is postponed instead of being
		// sent without it.
		if (TextUtils.isEmpty(DeviceInfo.getInstance().getOaid())) {
			if(handler==null){
				handler=new Handler();
			}
			// post queues the task on the handler's Looper. It runs after the current message, not
			// synchronously.
			handler.post(new ActivateRetryTask(this,activity,retry));
		} else {
			QCLog.i("QCPlatEx","开始reportActivateData");
			// The game version was set from the app's version name by checkPrivacy or initSdk
			// before this runs.
			QCSdkToolkit.reportActivateData(activity.getApplicationContext(), ConfigManager.getGlobalConfig().getGameVersion());
		}
	}
	/**
	 * A non-null obj counts as a successful config fetch. When isInit is false, this is the first
	 * pass from initSdk, and the welcome dialog is checked again against the remote versions that
	 * have just been fetched. When isInit is true, the dialog was already agreed to through
	 * onActivityResult, so the check is skipped.
	 */
	synchronized void onAgreementResult(final Activity activity, Object obj, final String jsonParams, final boolean isInit) {
		if (obj != null) {
			if (!isInit) {
				// Example: a stored privacy version of 2 against a remote version of 3 shows the
				// dialog, and this method returns. Its result later re-enters through
				// onActivityResult, which calls getConfigData with isInit true.
				boolean needShow = showWelcomeDialog(activity, jsonParams, true, false);

				QCLog.i("QCPlatEx","agreementCb2 needShow : "+needShow);
				if (needShow) {
					return;
				}
			}
			QCLog.i("QCPlatEx","agreementCb2  : 同意隐私协议后，保存隐私协议版本号");
			// Saves the current remote versions as decimal strings. showWelcomeDialog and
			// loginWithParams parse them later to compare against newer remote versions.
			LocalPrefs.getInstance().putString("welcome_agree_svc_protocol",
					String.valueOf(ConfigManager.getInstance().getRemoteConfig().getServiceVersion()));
			LocalPrefs.getInstance().putString("welcome_agree_privacy",
					String.valueOf(ConfigManager.getInstance().getRemoteConfig().getPrivacyVersion()));
			LocalPrefs.getInstance().putString("welcome_agree_children_privacy",
					String.valueOf(ConfigManager.getInstance().getRemoteConfig().getChildrenVersion()));
			onInitEnd(activity,true);
		} else {
			QCLog.e("QCPlatEx", "Fetch config fail!");
			// Reports init failure with result -2. params is null, so the game receives "".
			callback(1,-2, null);
			// The first failure moves initState to 2 and any later one to 3. initSdk, on seeing 2,
			// reports the failure again and moves to 3, and on seeing 3 it stays silent.
			if(initState<2){
				initState=2;
			}else{
				initState=3;
			}
		}
	}
	/**
	 * Reports activation when checkPrivacy never ran, starts third-party SDK init, then starts the
	 * config and agreement fetches. The config result goes to a ConfigInitCallback bound to this
	 * instance, the activity, the params and isInit.
	 */
	private synchronized void getConfigData(Activity activity, String jsonParams, QCSDKCallback callback, boolean isInit)
	{
		QCLog.i("QCPlatEx","getConfigData init");
		// started is set only by checkPrivacy, so a flow through initSdk alone reports activation
		// here.
		if(!started){

			if(TextUtils.isEmpty(LocalPrefs.getInstance().getString("device_id"))){
				reportActivate(activity,3);
			}

		}
		// Third-party SDK init is started before either fetch is issued.
		initThirdPartySdk(activity);
		ConfigManager.getInstance().fetchConfig(activity, new ConfigInitCallback(this,activity,jsonParams,isInit));

		// The agreement fetch result is only logged here.
		ConfigManager.getInstance().fetchAgreement(new AsyncCallback<Object>() {
			@Override
			public void execute(Object obj) {
				QCLog.i("QCPlatEx","getConfigData QCConfigManager.getInstance().getPrivacyUrl Object : "+obj);
			}
		});

	}
	/**
	 * Decides whether the welcome agreement dialog is needed, and shows it when the activity can
	 * host it. Returns true only when the dialog was actually shown, so callers stop and wait for
	 * onActivityResult. checkOnly and isAgreement only travel to the dialog in its arguments.
	 */
	private boolean showWelcomeDialog(Activity activity, String jsonParams, boolean isAgreement, boolean checkOnly) {
		String needShow = LocalPrefs.getInstance().getString("welcome_agree_need_show");
		String agreeCheck = LocalPrefs.getInstance().getString("welcome_agree_privacy");
		String serviceProtocol = LocalPrefs.getInstance().getString("welcome_agree_svc_protocol");
		String childProtocol = LocalPrefs.getInstance().getString("welcome_agree_children_privacy");

		// An empty or "0" need-show flag always requires the dialog. Otherwise the stored
		// agreement versions decide below.
		boolean needShowWelcome = TextUtils.isEmpty(needShow) || "0".equals(needShow);
		if (!needShowWelcome) {
			// 判断同意的隐私协议版本是否已经更新
			int agreeCheckPre = TextUtils.isEmpty(agreeCheck) ? 0 : Integer.parseInt(agreeCheck);
			// The stored versions are decimal strings written by onAgreementResult. A non-numeric
			// value would make parseInt throw NumberFormatException out of this method.
			int serviceProtocolPre = TextUtils.isEmpty(serviceProtocol) ? 0 : Integer.parseInt(serviceProtocol);
			int childProtocolPre = TextUtils.isEmpty(childProtocol) ? 0 : Integer.parseInt(childProtocol);

			// Only a complete record, with all three versions positive, can trigger a re-prompt.
			// Example: stored 2/1/1 against remote 3/1/1 sets needShowWelcome, while 0/1/1 does
			// not.
			if (agreeCheckPre > 0 && serviceProtocolPre > 0 && childProtocolPre > 0
					&& (agreeCheckPre < ConfigManager.getInstance().getRemoteConfig().getPrivacyVersion()
					|| serviceProtocolPre < ConfigManager.getInstance().getRemoteConfig().getServiceVersion()
					|| childProtocolPre < ConfigManager.getInstance().getRemoteConfig().getChildrenVersion())) {
				needShowWelcome = true;
			}
		}

		if (needShowWelcome) {
			boolean showWelcome = true;
			// Activity.isDestroyed exists only from API 17, so older devices check isFinishing
			// alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				showWelcome = !(activity.isFinishing() || activity.isDestroyed());
			} else {
				showWelcome = !activity.isFinishing();
			}

			// 启动协议窗口，用户同意协议后进行初始化操作
			final WelcomeFragmentDialog dialog = WelcomeFragmentDialog.newInstance();
			// The arguments carry checkOnly, the raw params when present, and isAgreement under
			// the key "isInit".
			Bundle bundle = new Bundle();
			bundle.putBoolean("checkOnly", checkOnly);
			if (jsonParams != null) {
				bundle.putString("params", jsonParams);
			}
			bundle.putBoolean("isInit", isAgreement);
			dialog.setArguments(bundle);
			// 窗口无法显示时视为不需要显示
			if (!showWelcome) {
				// A needed dialog that cannot be shown is reported as not needed, so the caller
				// continues as if the agreement already held.
				return false;
			}
			// Uses the framework FragmentManager from android.app, not the support library.
			dialog.showDialog(activity.getFragmentManager(), "WelcomeDialog");
		}
		// Reaches here true only after showDialog, or false when no dialog was needed.
		return needShowWelcome;
	}
	/**
	 * Finishes init. When agreement is required, the plugin package must not be a wrongly signed
	 * install and must pass the minimum version check; otherwise a confirm dialog is shown and the
	 * init result is left to that dialog's buttons. Any other success goes straight to
	 * onFuncInitSuccess, and failure reports result -2.
	 */
	final void onInitEnd(final Activity activity,boolean isSuccess){
		QCLog.i("QCPlatEx","initEnd isSuccess : "+isSuccess);
		if(isSuccess){
			if(ConfigManager.getGlobalConfig().isAgreementRequired()) {
				// The plugin's MD5 certificate fingerprint is compared below against one fixed
				// expected value.
				String plugin_md5 =CryptoUtil.getCertificateFingerprint(activity.getApplicationContext(),
						"com.qc.play.plugin", "MD5");

				// A mismatch counts only when the package is installed. A missing plugin falls
				// through to the version check.
				if (QrCodeUtil.isPackageInstalled(activity.getApplicationContext(), "com.qc.play.plugin")&&
						!"948fbccc9fe70dae87a2f9cdf2490e31".equals(plugin_md5)) {

					// The retry button runs PluginHintTask with this instance, the activity and
					// isSuccess. The other button opens the system settings. No init result is
					// sent on this path until one of them acts.
					DialogUtil.showConfirm(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_reminder), "安装的\"Game游戏服务\"非官方正版，请先前往【手机设置】→【应用管理】卸载后再操作。", CtxUtil.getLocalizedString(R.string.qc_sdk_retry),
							CtxUtil.getLocalizedString(R.string.qc_sdk_to_set)
							, new PluginHintTask(this,activity,isSuccess),
							new Runnable() {
								@Override
								public void run() {
									CtxUtil.runOnUIThread(new Runnable() {
										@Override
										public void run() {
											// Opens the top-level system Settings screen, where
											// the user can remove the package.
											Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
											activity.startActivity(intent);
										}
									});
								}
							}
							, false);
					return;
				}
				// Asks QrCodeUtil whether the plugin's version is at least 1.
				boolean res = QrCodeUtil.isVersionAtLeast(activity.getApplicationContext(),"com.qc.play.plugin",1);
				if (!res) {
					// The positive button runs PluginInstallHintTask. The negative button, below,
					// checks the signature once more and finishes init or fails it.
					DialogUtil.showConfirm(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_reminder), "需要安装\"Game游戏服务\"最新版本才能使用游戏登录、实名认证、支付等功能，让游戏体验更方便。", CtxUtil.getLocalizedString(R.string.qc_sdk_privacy_agree),
							CtxUtil.getLocalizedString(R.string.qc_sdk_disagree)
							, new PluginInstallHintTask(this,activity),
							new Runnable() {
								@Override
								public void run() {
									CtxUtil.runOnUIThread(new Runnable() {
										@Override
										public void run() {
											// Falls back from the given activity to the current
											// one, then to the fallback activity set in
											// checkPrivacy or initSdk, so the check still has a
											// context when the original activity is finishing.
											Activity newActivity = activity;
											if (newActivity == null
													|| newActivity.isFinishing()) {
												newActivity = ActivityUtil.getCurrentActivity();
											}
											if (newActivity == null
													|| newActivity.isFinishing()) {
												newActivity = TaskDispatcher.getInstance().getFallbackActivity();
											}
											if(QrCodeUtil.checkSignature(newActivity.getApplicationContext()
													,"com.qc.play.plugin","948fbccc9fe70dae87a2f9cdf2490e31")){
												onFuncInitSuccess(newActivity);
											}else{
												// Sets initState back to -1 so that a later initSdk
												// passes its guards and runs the whole flow again.
												callback(1,-2, null);
												initState=-1;
											}

										}
									});

								}
							}
							, true, false);
					return;
				}
			}
			// Reached when agreement is not required, or when both plugin checks passed.
			onFuncInitSuccess(activity);
		}else{
			callback(1,-2,  null);
		}
	}
	/**
	 * Reports init success as request 1 with result 0 and marks initState 1. It then starts login
	 * at once when login_after_init, which defaults to true, is set.
	 */
	final synchronized void onFuncInitSuccess(Activity activity){
		callback(1,0, null);
		initState=1;
		QCLog.i("QCPlatEx","FuncInit callback ResultSuccess ");
		if(ConfigManager.getGlobalConfig().isLoginAfterInit()){
			AccountManager.getInstance().doLogin(activity, true);
		}
	}
	public static QCPlatformEx getInstance()
	{
		return instance;
	}

	/**
	 * Returns the app's version code as read by QrCodeUtil.
	 */
	public int getAppFlags(Context context) {

		return QrCodeUtil.getVersionCode(context);
	}

	/**
	 * Returns the SDK to its first-run state. The cleared prefs make the next checkPrivacy or
	 * initSdk show the welcome dialog again, and let reportActivate send a new activation.
	 * started, handler and sdkCallback keep their values.
	 */
	public void resetState(){
		privacyChecked = false;
		privacyState = -1;
		welcomeSkipped = false;
		initState=-1;
		LocalPrefs.getInstance().putString("welcome_agree", null);
		LocalPrefs.getInstance().putString("welcome_agree_svc_protocol", null);
		LocalPrefs.getInstance().putString("welcome_agree_privacy", null);
		LocalPrefs.getInstance().putString("welcome_agree_need_show", null);
		LocalPrefs.getInstance().putString("device_id", null);
		LocalPrefs.getInstance().putString("last_login_type", null);
		GuestTimeTracker.reset();
		AccountManager.getInstance().stopPluginServices();
		AccountManager.getInstance().cancelPluginLogin();
		AccountManager.getInstance().clearAccounts();
		CustomerServiceManager.getInstance().clearCache();

	}
	/**
	 * Single path for results to the game. Request codes used in this class: 1 init, 2 login, 4
	 * pay, 25 privacy check. Results used: 0 success, -1 and -2 failures. Example: callback(1, -2,
	 * null) delivers (1, -2, "") on the UI thread.
	 */
	public void callback(final int requestCode, final int result, final String params)
	{
		// Checked when the result is posted. Inside the runnable the field is read again, so a
		// listener replaced in between receives the result.
		if (sdkCallback != null)
		{
			CtxUtil.runOnUIThread(new Runnable()
			{
				public void run()
				{
					QCLog.d("QCPlatEx", "callback: request = " + requestCode + ", result = " + result + ", params = " + params);
					sdkCallback.callback(requestCode, result, params != null ? params : "");
				}
			});
		}
	}

	public void bindAccount(Activity activity) {
		bindAccount(activity,false);

	}

	/**
	 * A session type of 1 gets the already-bound message instead of the bind screen. fromLogin is
	 * passed to the bind screen as isBackState.
	 */
	public void bindAccount(Activity activity,boolean fromLogin) {

		if (UserSession.getInstance().getType() == 1) {

			getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_bind_binded));

		} else {

			Intent intent = new Intent(activity, RegisterBindDialogActivity.class);
			intent.putExtra("isBackState",fromLogin);
			ActivityUtil.startBaseActivity(activity,intent,0);
		}
	}



	/**
	 * fromLogin becomes the isBackState extra, as in bindAccount.
	 */
	public void changePassword(Activity activity,boolean fromLogin) {
		Intent dialogActivity = new Intent(activity, ChangePasswordDialogActivity.class);
		dialogActivity.putExtra("isBackState",fromLogin);
		ActivityUtil.startBaseActivity(activity,dialogActivity,0);
	}



	/**
	 * Setup at Application level. It registers activity lifecycle tracking, dialog helpers, and
	 * the plugin and push service implementations, then forwards the app-create event to the data
	 * SDK. The foreground and background listener only writes logs.
	 */
	public void init2(Application application) {
		ActivityUtil.init(application);
		CustomerServiceManager.getInstance().init(application,"YOUR_CUSTOMER_SERVICE_APP_KEY");
		DialogUtil.init(application);

		AppLifecycleWatcher.watch(application, new AppLifecycleWatcher.AppLifecycleListener(){
			@Override
			public void onForeground(Activity activity) {
				QCLog.i("QCPlatEx", "app on foreground");
			}
			@Override
			public void onBackground(Activity activity) {
				QCLog.i("QCPlatEx", "app in background");
			}
		});
		ActivityUtil.registerActivityLifecycleCallback(application);

		PluginDelegate.getInstance().registerServiceImpls();

		PushDelegate.getInstance().registerServiceImpls();
		PushDelegate.getInstance().onAppCreate(application.getApplicationContext());
		DataDelegate.getInstance().forwardAppCreate(application);
	}

	/**
	 * Undoes the lifecycle registration from init2 and forwards app termination to the data SDK.
	 */
	public void unregisterApp(Application application) {
		ActivityUtil.unregisterActivityLifecycleCallbacks(application);
		DataDelegate.getInstance().forwardAppTerminate(application);
	}

	/**
	 * The toast and dialog helpers below only forward to DialogUtil. The 5000 passed here and in
	 * toastMessageCenter is DialogUtil's duration argument.
	 */
	public void welcomeToastMessage(CharSequence txt) {
		showToastWithDuration(txt, 5000);
	}

	public void dialogToMessage(Activity activity, CharSequence txt) {

		DialogUtil.show(activity, txt);
	}
	public void toastMessageCenter(CharSequence txt) {
		showToastCentered(txt,5000);
	}
	public void showToastCentered(CharSequence txt, int duration){

		DialogUtil.toastAt(txt,duration, Gravity.CENTER);
	}
	public void showToastWithDuration(CharSequence txt, int duration) {

		DialogUtil.toast(txt, duration);
	}
	public void dialogToMessage(Activity activity, CharSequence txt, Runnable runnable){
		DialogUtil.showWithAction(activity, txt, runnable);
	}
	public void showDialogWithButton(Activity activity,CharSequence txt,String buttonText,Runnable runnable){
		DialogUtil.showWithButton(activity,txt,buttonText,runnable);
	}
	public void showMessage(CharSequence message) {
		DialogUtil.toast(message);
	}

	/**
	 * Hands one log entry to LogDelegate. Callers build it as Map<String,String> or
	 * Map<String,Object>, always with String values.
	 */
	@SuppressWarnings("unchecked")
	public void addSlsLog(Map<String, ?> log) {
		LogDelegate.getInstance().addLog((Map<String, String>) log);
	}

	/**
	 * Installs a process-wide handler in the static HttpRequest.failCallback, so it applies to
	 * every request. The wrapper calls failCb without a null check, so failCb must be non-null.
	 */
	public void setFailCallback(final HttpReqFailCb failCb){
		HttpRequest.failCallback = new HttpReqFailCb() {
			@Override
			public void onFail(String errmsg, int errcode, Exception e) {
				failCb.onFail(errmsg,errcode,e);
			}
		};
	}



	/**
	 * Replaces the config that getUiConfig returns.
	 */
	public void setUiConfig(QCSdkUIConfig uiConfig) {
		if(this.uiConfig!=null) {
			this.uiConfig = uiConfig;
		}
	}

	public void setGameRid(String rid){
		QCSdkToolkit.setGameRidName(rid);
	}
	/**
	 * Returns the session's getAge value, or 0 when there is no session.
	 */
	public int getAccountType() {

		UserSession us = UserSession.getInstance();
		if (us != null) {
			return us.getAge();
		}
		return 0;
	}



	public void changePassword(Activity activity) {
		changePassword(activity,false);
	}

	/**
	 * Only a logged-in account that is not a guest reaches preparePayment. A session of type 0
	 * (not logged in) or type 2 (guest) gets a dialog first. Declining produces a pay failure:
	 * request 4, result -1, params being the game's JSON with status "2" and an empty channel,
	 * plus a log entry.
	 */
	public void pay(final Activity activity, final String jsonParams) {
		QCLog.d("QCPlatEx", "pay:jsonParams = " + jsonParams);
		if (UserSession.getInstance().getType() == 0) {
			getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_user_center_not_login), new Runnable() {
				@Override
				public void run() {
					CtxUtil.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							try {
								// If jsonParams is not a JSON object, the exception is caught
								// below and no pay result is sent.
								JSONObject resultObj = new JSONObject(jsonParams);
								resultObj.put("status", "2");
								resultObj.put("channel", "");
								callback(4, -1, resultObj.toString());
								// Logs carry seconds and milliseconds since the epoch. Example:
								// 1234567890123 ms gives timestamp "1234567890" and time
								// "1234567890123".
								long timestamp = getCalendar().getTimeInMillis();
								Map<String,String>map=new LinkedHashMap<String,String>();
								map.put("message","发起支付失败，尚未登录");
								map.put("level","debug");
								map.put("timestamp", "" + timestamp / 1000);
								map.put("time", "" + timestamp);
								map.put("event","pay");
								map.put("event_status","-1");
								QCPlatformEx.getInstance().addSlsLog(map);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
			return;
		}
		// Guest sessions must bind an account before paying.
		if (UserSession.getInstance().getType() == 2) {
			CtxUtil.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// Picks a live activity in the same order used elsewhere: the given one, then
					// the current one, then the fallback.
					Activity current = activity;
					if (current == null || current.isFinishing()) {
						current = ActivityUtil.getCurrentActivity();
					}
					if (current == null || current.isFinishing()) {
						current = TaskDispatcher.getInstance().getFallbackActivity();
					}
					final Activity target = current;
					AlertDialogBuilder.create(current, null,
							current.getString(R.string.qc_sdk_guest_cannot_pay))
							.setPositiveButton(current.getString(R.string.qc_sdk_bind), new Runnable() {
								@Override
								public void run() {
									// The bind button only opens the bind screen. No pay result is
									// sent on this path, so the game has to call pay again after
									// binding.
									getInstance().bindAccount(target);
								}
							}).setNegativeButton(current.getString(R.string.qc_sdk_cancel), new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject resultObj = new JSONObject(jsonParams);
										resultObj.put("status", "2");
										resultObj.put("channel", "");
										callback(4, -1, resultObj.toString());
										long timestamp = getCalendar().getTimeInMillis();
										Map<String,String>map=new LinkedHashMap<String,String>();
										map.put("message","发起支付失败，客账号无法充值，请您先进行绑定账号");
										map.put("level","debug");
										map.put("timestamp", "" + timestamp / 1000);
										map.put("time", "" + timestamp);
										map.put("event","pay");
										map.put("event_status","-1");
										QCPlatformEx.getInstance().addSlsLog(map);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).show();
				}
			});
			return;
		}
		// Logged-in accounts that are not guests go straight to payment preparation.
		AccountManager.getInstance().preparePayment(activity, jsonParams);
	}



	/**
	 * Request 10010 is the welcome dialog's result. Full agreement starts the config fetch with
	 * isInit true, so the dialog is not shown again. Check-only agreement reports request 25 and
	 * activation.
	 * Every result is forwarded to DataDelegate.
	 */
	public void onActivityResult(final Activity activity,int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for request 10010 is handled here. Any other result just falls through to
		// the forwarding below.
		if (requestCode == 10010
				&& resultCode == Activity.RESULT_OK) {
			// Set before the agreement extra is checked, so any OK result ends the in-progress
			// state, even one without agreement.
			privacyState = 1;
			if (data != null && data.getBooleanExtra("welcome_agree_privacy",false)) {

				try {
					final String jsonParams = data.getStringExtra("params");
					data.getBooleanExtra("isInit", false);
					boolean checkOnly = data.getBooleanExtra("mCheckOnly",false);
					// From here on checkPrivacy returns early, and initSdk's guards read
					// initState.
					privacyChecked = true;
					if (!checkOnly) {
						// Marks the config fetch as running, so initSdk calls made meanwhile
						// return at the in-progress guard.
						initState=0;
					}
					// Both branches run on the activity's UI thread. The check-only branch repeats
					// what checkPrivacy does when no dialog is needed.
					activity.runOnUiThread(checkOnly?new Runnable() {
						@Override
						public void run() {
							// Request 25 reports that the privacy check passed, as without the dialog.
							getInstance().callback(25, 0, "{}");
							reportActivate(activity,3);
						}
					}:new Runnable() {
						@Override
						public void run() {
							// sdkCallback is the listener stored by the checkPrivacy or initSdk
							// call that started this flow.
							getConfigData(activity, jsonParams, sdkCallback, true);
						}
					});

				} catch (Exception e) {
					// An exception while reading the extras stops the flow here. privacyState has
					// already been set to 1.
					e.printStackTrace();
				}

			}
		}
		// Runs for every request code, including 10010.
		DataDelegate.getInstance().forwardActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Picks a launcher method by the exact name in channelData. An empty or null channelData does
	 * nothing, and an unknown name is only logged as a warning. msg is passed only in the "weibo"
	 * branch.
	 */
	public void openChannel(Activity activity, String channel, String channelData, String msg) {
		if (!TextUtils.isEmpty(channelData)) {
			if (channelData.equals("douyin")) {
				LiveAppLauncher.getInstance().openDouyinLive(activity, channel);
			} else if (channelData.equals("toutiao")) {
				LiveAppLauncher.getInstance().openToutiaoLive(activity, channel);
			} else if (channelData.equals("xigua")) {
				LiveAppLauncher.getInstance().openXiguaLive(activity, channel);
			} else if (channelData.equals("bilibili")) {
				LiveAppLauncher.getInstance().openBiliLive(activity, channel);
			} else if (channelData.equals("weibo")) {
				LiveAppLauncher.getInstance().openWeiboLive(activity, channel, msg);
			} else if (channelData.equals("url")) {
				LiveAppLauncher.getInstance().openExternalBrowser(activity, channel);
			} else {
				ChannelLogger.getInstance().warn("channel no support--》 " + channelData);
			}
		}
	}
	public void openChannelSimple(Activity activity, String channel, String channelData) {
		openChannel(activity, channel, channelData,null);
	}

	/**
	 * Forwards the id and type to the mini-program launcher.
	 */
	public void openPage(Activity activity, String id, String type) {
		WechatPayDelegate.getInstance().launchMiniProgram(activity,id,type);
	}

	public void jumpThirdParty(Activity activity, String flag, HttpReqFailCb failCb) {
		jumpThirdParty(activity, flag, null, failCb);
	}

	/**
	 * Starts a MarkConfigTask for the given flag and optional extend, with failCb as its callback.
	 * The log entry is added right after execute returns, whatever the task's outcome.
	 */
	public void jumpThirdParty(Activity activity, String flag,String extend,HttpReqFailCb failCb){
		MarkConfigTask.MarkConfigParams params=new MarkConfigTask.MarkConfigParams();
		params.flag=flag;
		params.extend=extend;
		params. callback=failCb;
		MarkConfigTask markConfigTask=new MarkConfigTask();
		markConfigTask.setActivity(activity);
		markConfigTask.execute(params);

		long timestamp = getCalendar().getTimeInMillis();
		Map<String,String>map=new LinkedHashMap<String,String>();
		map.put("message","跳转第三方程序");
		map.put("level","debug");
		map.put("timestamp", "" + timestamp / 1000);
		map.put("time", "" + timestamp);
		map.put("event","flag");
		map.put("flag",flag);
		QCPlatformEx.getInstance().addSlsLog(map);

	}
	/**
	 * Starts the user center in a new task, with isBackState false.
	 */
	public void showUserCenter(Activity activity) {
		Intent intent =new Intent(activity, UserCenterDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isBackState",false);
		ActivityUtil.startBaseActivity(activity,intent,0);
	}

	/**
	 * A qc_sdk_clear_privirix resource of "1" sets agreed, which turns this into a no-op.
	 */
	public void showRealName(Activity activity) {

		if (ConfigManager.getGlobalConfig().isAgreed()) {
			return;
		}
		// An account that is already bound gets a message instead of the real-name screen.
		if (UserSession.getInstance().isBound()) {
			getInstance().dialogToMessage(activity,CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_already));
		} else {
			// 跳转到实名认证
			final Intent intent = new Intent(activity, RealNameDialogActivity.class);
			intent.putExtra("isBackState",false);
			ActivityUtil.startBaseActivity(activity,intent,0);
		}
	}

	public void showFloatWindow(Activity activity) {
		AccountManager.getInstance().logout(activity);
	}

	/**
	 * Runs the privacy step on its own, without starting the config fetch. When no dialog is
	 * needed it finishes synchronously with request 25, result 0. When the dialog is shown,
	 * onActivityResult finishes it with its check-only branch. The setup calls below run on every
	 * call, including ones that return early.
	 */
	public synchronized void checkPrivacy(final Activity activity, String jsonParams, QCSDKCallback callback) {
		QCLog.i("QCPlatEx", "checkPrivacy2:"+jsonParams);
		CtxUtil.init(activity);
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the main thread.
		handler=new Handler();
		TaskDispatcher.getInstance().setFallbackActivity(activity);
		TaskDispatcher.getInstance().setActivity(activity);
		sdkCallback = callback;
		LocalPrefs.getInstance().init(CtxUtil.getAppContext());
		GameConfig.init(activity);
		// The setup above has already run, so a repeat call still replaces sdkCallback before it
		// returns here.
		if (privacyChecked) {
			QCLog.e("QCPlatEx", "privacy is already checked.");
			return;
		}
		// A dialog from an earlier call is still waiting for its result.
		if (privacyState == 0) {
			QCLog.e("QCPlatEx", "privacy is checking now.");
			return;
		}
		privacyState=0;
		if (!needShowWelcome()) {
			welcomeSkipped = true;
		}
		// Runs before any param is applied, so the params below write into the config after the
		// reset.
		ConfigManager.reset();

		// 从参数中读取配置项
		if (!TextUtils.isEmpty(jsonParams)) {
			// A JSONException anywhere stops parsing at that point. Settings applied before it are
			// kept and the method continues.
			try {
				final JSONObject paramsObj = new JSONObject(jsonParams);

				// 权限列表
				final JSONArray permissionList = paramsObj.optJSONArray("permissions");
				JSONArray permissionHintArray= paramsObj.optJSONArray("permission_hint");
				if (permissionList != null) {
					// Hints are matched to permissions by index and added only when
					// addPermissionIfAbsent accepts the key. Example: permissions ["a","b","a"]
					// with hints ["x",1,"z"] add a with "x" and b with "", and the repeated a is
					// skipped. A hint array shorter than the permission list makes get(i) throw,
					// which ends parsing here.
					for (int i = 0; i < permissionList.length(); ++i) {

						String key=permissionList.getString(i);
						if(ConfigManager.getGlobalConfig().addPermissionIfAbsent(key)){
							ConfigManager.getGlobalConfig().addPermissionHint(permissionHintArray!=null&&(permissionHintArray.get(i)instanceof String)?permissionHintArray.getString(i):"");
						}
					}
				}
				JSONArray rePermissionList = paramsObj.optJSONArray("required_permissions");
				if (rePermissionList != null) {
					for (int i = 0; i < rePermissionList.length(); ++i) {
						ConfigManager.getGlobalConfig().addRequiredPermission(rePermissionList.getString(i));

					}
				}

				// 游客模式
				int guestMode = paramsObj.optInt("guest_mode", 0);
				// guest_mode defaults to 0 when absent or not an integer.
				ConfigManager.getGlobalConfig().setLoginMode(guestMode);

				// 是否在初始化后才登录
				boolean isDelayLogin = paramsObj.optBoolean("login_after_init", true);
				// Defaults to true. onFuncInitSuccess reads it to start login right after init.
				ConfigManager.getGlobalConfig().setLoginAfterInit(isDelayLogin);

				boolean qqEnabled = paramsObj.optBoolean("qq_switch", true);
				ConfigManager.getGlobalConfig().setQqEnabled(qqEnabled);

				// These four switches change the global config only when their key is present, so
				// absent keys leave earlier values in place. sign_switch sets whether agreement is
				// required, which controls the plugin checks in onInitEnd, loginWithParams and the
				// lifecycle methods.
				if(paramsObj.has("sign_switch")){
					boolean isSigned=paramsObj.optBoolean("sign_switch",false);
					ConfigManager.getGlobalConfig().setAgreementRequired(isSigned);
				}

				if(paramsObj.has("gift_switch")){
					boolean open=paramsObj.optBoolean("gift_switch",true);
					ConfigManager.getGlobalConfig().setGiftEnabled(open);
				}
				if(paramsObj.has("yj_switch")){
					boolean open=paramsObj.optBoolean("yj_switch",true);
					ConfigManager.getGlobalConfig().setYiJianEnabled(open);
				}
				if(paramsObj.has("zx_switch")){
					boolean open=paramsObj.optBoolean("zx_switch",true);
					ConfigManager.getGlobalConfig().setZxEnabled(open);
				}
				//oaid 标记
				boolean oaidEnabled=paramsObj.optBoolean("oaid_enabled",true);
				// tryGetOaid reads this flag to decide whether to query the OAID at all.
				ConfigManager.getGlobalConfig().setOaidEnabled(oaidEnabled);

				//游客时长门槛，默认3600
				long guestThreshold=paramsObj.optLong("guest_threshold",3600);
				// getGuestTimeLeft later takes the smaller of this value and the remote threshold.
				ConfigManager.getGlobalConfig().setGuestThreshold(guestThreshold);
				//游客时长提醒门槛，默认0
				long guestAlertThreshold=paramsObj.optLong("guest_alert_threshold",0);
				ConfigManager.getGlobalConfig().setGuestAlertThreshold(guestAlertThreshold);


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reads a string resource by name from the host app.
		String channel = ActivityUtil.getString(CtxUtil.getAppContext(),"qc_sdk_clear_privirix");

		// Only the exact value "1" sets agreed. Any other value leaves the config unchanged.
		if(!TextUtils.isEmpty(channel)&&channel.equals("1")){
			ConfigManager.getGlobalConfig().setAgreed(true);

		}
		// The app's version name becomes the game version sent with activation.
		ConfigManager.getGlobalConfig().setGameVersion(CtxUtil.getVersionName(CtxUtil.getAppContext()));
		// Set before the dialog decision, so a later getConfigData skips its activation report.
		started = true;
		// checkOnly true makes the dialog's OK result take the check-only branch in
		// onActivityResult.
		if (showWelcomeDialog(activity, jsonParams, false, true)) {
			return;
		}
		// No dialog was needed, so the privacy step completes synchronously.
		privacyState=1;
		privacyChecked = true;
		getInstance().callback(25, 0, "{}");
		ConfigManager.getInstance().fetchAgreement(new AsyncCallback<Object>() {
			@Override
			public void execute(Object obj) {
				QCLog.i("QCPlatEx","checkPrivacy QCConfigManager.getInstance().getPrivacyUrl Object : "+obj);
			}
		});
		// Posted to the UI thread, so activation is reported after this method has returned.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reportActivate(activity,3);
			}
		});
	}

	/**
	 * Full init. Guards on privacyChecked and initState make repeat calls return early, except for
	 * the one case that repeats an earlier failure. A call that passes the guards parses the
	 * params and shows the welcome dialog if it is needed; otherwise it marks privacy as checked
	 * and starts getConfigData with isInit false.
	 */
	public synchronized void initSdk(final Activity activity, String jsonParams, QCSDKCallback callback,boolean isInit) {

		QCLog.i("QCPlatEx", "initSDK params:"+jsonParams+"，mPrivacyChecked:"+privacyChecked
				+"，mPrivacyChecked:"+initState);
		handler=new Handler();
		CtxUtil.init(activity);
		TaskDispatcher.getInstance().setFallbackActivity(activity);
		TaskDispatcher.getInstance().setActivity(activity);
		sdkCallback = callback;
		LocalPrefs.getInstance().init(CtxUtil.getAppContext());
		GameConfig.init(activity);
		// Init already succeeded, so nothing is sent and the game is assumed to have the earlier
		// success result.
		if (privacyChecked&&initState==1) {
			QCLog.e("QCPlatEx", "privacy is already checked, and init sdk QcConfig is ok.");
			return;
		}
		//SDK初始化失败
		if(privacyChecked&&initState==2){
			QCLog.e("QCPlatEx", "init sdk QcConfig is failed first.");
			initState=3;
			initThirdPartySdk(activity);

			onInitEnd(activity,false);

			return ;
		}
		//SDK初始化失败
		if(privacyChecked&&initState==3){
			QCLog.e("QCPlatEx", "init sdk QcConfig is failed again.");
			return ;
		}
		// A config fetch is running, either from an earlier call or after the dialog was agreed in
		// onActivityResult.
		if(privacyChecked&&initState==0){
			QCLog.e("QCPlatEx", "init sdk QcConfig is process.");
			return ;
		}
		// checkPrivacy's dialog is still open, so this call waits for that flow.
		if (!privacyChecked&&privacyState == 0) {
			QCLog.e("QCPlatEx", "init sdk privacy is checking.");
			return;
		}
		// After a completed checkPrivacy the config it filled is kept, and only the keys in these
		// params overwrite it.
		if(!privacyChecked){
			ConfigManager.reset();
		}
		if (!needShowWelcome()) {
			welcomeSkipped = true;
		}

		// 从参数中读取配置项
		if (!TextUtils.isEmpty(jsonParams)) {
			try {
				final JSONObject paramsObj = new JSONObject(jsonParams);

				// 权限列表
				final JSONArray permissionList = paramsObj.optJSONArray("permissions");
				JSONArray permissionHintArray= paramsObj.optJSONArray("permission_hint");
				if (permissionList != null) {
					for (int i = 0; i < permissionList.length(); ++i) {

						String key=permissionList.getString(i);
						if(ConfigManager.getGlobalConfig().addPermissionIfAbsent(key)){
							ConfigManager.getGlobalConfig().addPermissionHint(permissionHintArray!=null&&(permissionHintArray.get(i)instanceof String)?permissionHintArray.getString(i):"");
						}




					}
				}
				JSONArray rePermissionList = paramsObj.optJSONArray("required_permissions");
				if (rePermissionList != null) {
					for (int i = 0; i < rePermissionList.length(); ++i) {
						ConfigManager.getGlobalConfig().addRequiredPermission(rePermissionList.getString(i));

					}
				}

				// 游客模式
				int guestMode = paramsObj.optInt("guest_mode", 0);
				ConfigManager.getGlobalConfig().setLoginMode(guestMode);

				// 是否在初始化后才登录
				boolean isDelayLogin = paramsObj.optBoolean("login_after_init", true);
				ConfigManager.getGlobalConfig().setLoginAfterInit(isDelayLogin);

				boolean qqEnabled = paramsObj.optBoolean("qq_switch", true);
				ConfigManager.getGlobalConfig().setQqEnabled(qqEnabled);

				if(paramsObj.has("sign_switch")){
					boolean isSigned=paramsObj.optBoolean("sign_switch",false);
					ConfigManager.getGlobalConfig().setAgreementRequired(isSigned);
				}

				if(paramsObj.has("gift_switch")){
					boolean open=paramsObj.optBoolean("gift_switch",true);
					ConfigManager.getGlobalConfig().setGiftEnabled(open);
				}
				if(paramsObj.has("yj_switch")){
					boolean open=paramsObj.optBoolean("yj_switch",true);
					ConfigManager.getGlobalConfig().setYiJianEnabled(open);
				}
				if(paramsObj.has("zx_switch")){
					boolean open=paramsObj.optBoolean("zx_switch",true);
					ConfigManager.getGlobalConfig().setZxEnabled(open);
				}
				//oaid 标记
				boolean oaidEnabled=paramsObj.optBoolean("oaid_enabled",true);
				ConfigManager.getGlobalConfig().setOaidEnabled(oaidEnabled);

				//游客时长门槛，默认3600
				long guestThreshold=paramsObj.optLong("guest_threshold",3600);
				ConfigManager.getGlobalConfig().setGuestThreshold(guestThreshold);
				//游客时长提醒门槛，默认0
				long guestAlertThreshold=paramsObj.optLong("guest_alert_threshold",0);
				ConfigManager.getGlobalConfig().setGuestAlertThreshold(guestAlertThreshold);


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String channel = ActivityUtil.getString(CtxUtil.getAppContext(),"qc_sdk_clear_privirix");

		if(!TextUtils.isEmpty(channel)&&channel.equals("1")){
			ConfigManager.getGlobalConfig().setAgreed(true);

		}
		ConfigManager.getGlobalConfig().setGameVersion(CtxUtil.getVersionName(CtxUtil.getAppContext()));
		// Set to 0 again while the dialog may be showing, and raised to 1 below when no dialog is
		// needed.
		privacyState=0;
		// checkOnly false makes the dialog's OK result start getConfigData through
		// onActivityResult.
		boolean needShowWelcome = showWelcomeDialog(activity, jsonParams, false, false);
		if (needShowWelcome) {
			return;
		}
		privacyState=1;
		// Set before the fetch starts, so re-entrant calls stop at the in-progress guard.
		initState=0;
		privacyChecked = true;
		// isInit false makes onAgreementResult check the agreement versions again against the
		// fetched config.
		getConfigData(activity, jsonParams, callback, false);
	}
	/**
	 * True only when the stored flag is set and not "0", the opposite of the first test in
	 * showWelcomeDialog. Example: "" gives false, "0" gives false, "1" gives true.
	 */
	private boolean needShowWelcome() {
		String needShow = LocalPrefs.getInstance().getString("welcome_agree_need_show");
		return !(TextUtils.isEmpty(needShow) ||"0".equals(needShow));
	}
	/**
	 * Checks every gate before starting login: the plugin checks when agreement is required,
	 * config status 2, all three stored agreement versions present and not older than the remote
	 * ones, and parseable params. Each failed gate sends login result -1 or -2 or shows a dialog,
	 * and only a call that passes them all reaches doLogin.
	 */
	public synchronized void loginWithParams(final Activity activity, String jsonParams) {
		try {
			// These checks mirror onInitEnd but use the login retry and fallback tasks. An
			// exception thrown by them is swallowed and the login checks continue.
			if(ConfigManager.getGlobalConfig().isAgreementRequired()){
				String plugin_md5 =CryptoUtil.getCertificateFingerprint(activity.getApplicationContext(),
						"com.qc.play.plugin", "MD5");

				if (QrCodeUtil.isPackageInstalled(activity.getApplicationContext(), "com.qc.play.plugin")&&
						!"948fbccc9fe70dae87a2f9cdf2490e31".equals(plugin_md5)) {

					DialogUtil.showConfirm(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_reminder), "安装的\"Game游戏服务\"非官方正版，请先前往【手机设置】→【应用管理】卸载后再操作。", CtxUtil.getLocalizedString(R.string.qc_sdk_retry),
							CtxUtil.getLocalizedString(R.string.qc_sdk_to_set)
							, new LoginRetryTask(this,activity,jsonParams),
							new Runnable() {
								@Override
								public void run() {
									CtxUtil.runOnUIThread(new Runnable() {
										@Override
										public void run() {

											Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
											activity.startActivity(intent);
										}
									});
								}
							}
							, false);
					return;
				}
				boolean res = QrCodeUtil.isVersionAtLeast(activity.getApplicationContext(),"com.qc.play.plugin",1);
				if (!res) {
					DialogUtil.showConfirm(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_reminder), "需要安装\"Game游戏服务\"最新版本才能使用游戏登录、实名认证、支付等功能，让游戏体验更方便。", CtxUtil.getLocalizedString(R.string.qc_sdk_privacy_agree),
							CtxUtil.getLocalizedString(R.string.qc_sdk_disagree)
							, new PluginInstallTask(this,activity,jsonParams),
							new LoginFallbackTask(this,activity,jsonParams)
							, true, false);
					return;
				}
			}
		}catch(Exception e){

		}
		// Any status other than 2 is treated as config not ready, as the warning says. A new fetch
		// is started, and a dialog offers a retry through LoginInitErrorTask.
		if (ConfigManager.getInstance().getRemoteConfig().getStatus() != 2) {
			// 游戏登录初始化后该尝试重新获取初始化设置
			ConfigManager.getInstance().fetchConfig(activity, new ConfigLoginCallback(this,activity,
					jsonParams));
			QCLog.w("QCPlatEx","Login is unavailable when configuration not initialized yet");
			showDialogWithButton(activity, activity.getString(R.string.qc_sdk_err_hint_init_error), activity.getString(R.string.qc_sdk_retry),
					new LoginInitErrorTask(this,activity,jsonParams));
			return;
		}

		String agreeCheckPre = LocalPrefs.getInstance().getString("welcome_agree_privacy");
		String serviceProtocolPre = LocalPrefs.getInstance().getString("welcome_agree_svc_protocol");
		String childProtocolPre = LocalPrefs.getInstance().getString("welcome_agree_children_privacy");
		// An empty version means no agreement was ever recorded by onAgreementResult. The login
		// failure is sent only after the message dialog's action runs.
		if (TextUtils.isEmpty(agreeCheckPre) || TextUtils.isEmpty(serviceProtocolPre) || TextUtils.isEmpty(childProtocolPre)) {
			// 未正确同意隐私政策
			QCLog.w("QCPlatEx","Login is unavailable when user haven't agree the protocol");
			dialogToMessage(activity, activity.getString(R.string.qc_sdk_err_hint_privacy_error), new Runnable() {
				@Override
				public void run() {
					callback(2, -1, "{}");
				}
			});
			return;
		}

		// Example: stored service version "1" against remote service version 2 sends login result
		// -1 at once, with no dialog.
		if (Integer.parseInt(agreeCheckPre) < ConfigManager.getInstance().getRemoteConfig().getPrivacyVersion()
				|| Integer.parseInt(serviceProtocolPre)
				< ConfigManager.getInstance().getRemoteConfig().getServiceVersion()
				|| Integer.parseInt(childProtocolPre)
				< ConfigManager.getInstance().getRemoteConfig().getChildrenVersion()) {
			// 协议版本落后，要求用户增加同意
			QCLog.w("QCPlatEx","Login is unavailable when user haven't agree the newest protocol");
			callback(2, -1, "{}");
			return;
		}

		// 走游戏游客模式，需要从登录参数中提取游戏的用户模式
		JSONObject paramsObj = null;
		if (!TextUtils.isEmpty(jsonParams)) {
			try {
				paramsObj = new JSONObject(jsonParams);

				// Overrides guest_mode only when the key is present. Otherwise the value set
				// during init stays.
				if (paramsObj.has("guest_mode")) {
					ConfigManager.getGlobalConfig().setLoginMode(
							paramsObj.optInt("guest_mode", 0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed login params fail with -2, and the null params reach the game as "".
				callback(2, -2, null);
				return;
			}
		}
		AccountManager.getInstance().doLogin(activity, true);

	}

	/**
	 * Sends a player event through QCSdkToolkit. An empty eventType or a session of type 0 only
	 * writes an error log, and the listener is not called.
	 */
	public void submitPlayerEvent(Activity activity, String eventType, RequestCallback2 listener) {
		if (TextUtils.isEmpty(eventType)) {
			QCLog.e("QCPlatEx", "eventType is null");
		} else if (UserSession.getInstance().getType() == 0) {
			QCLog.e("QCPlatEx", "user has not log in yet ");
		} else {
			QCSdkToolkit.submitPlayerEvent(activity, eventType, listener);
		}
	}

	/**
	 * Loads the OAID adapter by reflection, so the adapter library is optional. When enabled, the
	 * work runs on a new thread and onFinish runs on that thread. When disabled, onFinish runs
	 * synchronously on the caller's thread.
	 */
	public synchronized void tryGetOaid(final Activity activity, final Runnable onFinish) {
		QCLog.i("QCPlatEx", "tryGetOAID");
		if(ConfigManager.getGlobalConfig().isOaidEnabled()) {
			Thread tryGetOAIDThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Class<?> oaidAdapterClass = Class
								.forName("com.privirix.android.channel.data.adapter.oaid.OaidAdapter");
						Method tryGetOAIDMethod = oaidAdapterClass
								.getMethod("tryGetOAID", Context.class, Runnable.class);
						// A static method is invoked with a null receiver, and the activity is
						// passed as the Context parameter. The runnable given to the adapter only
						// writes a completion log.
						tryGetOAIDMethod.invoke(null, activity, new Runnable() {
							@Override
							public void run() {
								QCLog.i("QCPlatEx", "tryGetOAID finish");
								long timestamp = getCalendar().getTimeInMillis();
								Map<String,String>map=new LinkedHashMap<String,String>();
								map.put("message","获取oaid，已完成");
								map.put("level","debug");
								map.put("timestamp", "" + timestamp / 1000);
								map.put("time", "" + timestamp);
								map.put("event","oaid");
								QCPlatformEx.getInstance().addSlsLog(map);
							}
						});
						// This entry is logged as soon as invoke returns, which may come before
						// the adapter's completion runnable.
						long timestamp = getCalendar().getTimeInMillis();
						Map<String,String>map=new LinkedHashMap<String,String>();
						map.put("message","获取oaid");
						map.put("level","debug");
						map.put("timestamp", "" + timestamp / 1000);
						map.put("time", "" + timestamp);
						map.put("event","oaid");
						QCPlatformEx.getInstance().addSlsLog(map);
					} catch (ClassNotFoundException e) {
						QCLog.w("QCPlatEx", "OaidAdapter not found, ignore OAID");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// onFinish follows invoke directly and does not wait for the adapter's own
					// completion callback.
					if (onFinish != null) {
						onFinish.run();
						QCLog.i("QCPlatEx", "tryGetOAID back");
					}
				}
			});
			tryGetOAIDThread.start();
		}else{
			QCLog.e("QCPlatEx","OAID disabled");
			if(onFinish!=null){
				onFinish.run();
			}
		}
	}

	/**
	 * Reports a "login" player event. It does not start an account login.
	 */
	public void login(Activity activity, RequestCallback2 requestCallback) {
		submitPlayerEvent(activity, "login", requestCallback);
	}

	public void logout(Activity activity, RequestCallback2 requestCallback) {
		submitPlayerEvent(activity, "logout", requestCallback);
	}

	/**
	 * Logs out through AccountManager with no completion callback.
	 */
	public void logout(Activity activity) {
		AccountManager.getInstance().logoutWithCallback(activity,null);
	}

	/**
	 * 	获取剩余游客时长：取本地门槛与远端配置中较小者，减去已用时长
	 */
	public long getGuestTimeLeft(){
		long duration=ConfigManager.getGlobalConfig().getGuestThreshold();
		long durationWhiteList=ConfigManager.getInstance().getRemoteConfig().getGuestThreshold();

		// The result is not clamped at zero. Example: local 3600, remote 1800, elapsed 2000 gives
		// -200, while elapsed 600 gives 1200.
		return  (duration>=durationWhiteList?durationWhiteList:duration)-GuestTimeTracker.getElapsed();
	}

	public void joinQQGroup(final Activity activity) {
		// The key arrives asynchronously. A null key ends the request quietly, and otherwise the
		// group join runs on the UI thread.
		ConfigManager.getInstance().fetchAndroidKey(activity, new AsyncCallback<String>() {
			@Override
			public void execute(final String key) {
				if (key == null) {
					return;
				}
				CtxUtil.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						QQGroupJoiner.joinQQGroup(activity, key);
					}
				});

			}
		});
	}
	/**
	 * @return 返回未读客服信息数
	 */
	public int getUnreadCount() {
		return CustomerServiceManager.getInstance().getUnreadCount();
	}

	/**
	 * Unbinds the plugin signature service under the same conditions onResume used to bind it, and
	 * ignores any exception from that step. It then releases logging, closes dialogs, stops the
	 * heartbeat, closes the account database and removes the guest notification.
	 */
	public void onDestroy(Activity activity) {
		try {
			if (privacyChecked && ConfigManager.getGlobalConfig().isAgreementRequired() &&
					QrCodeUtil.checkSignature(activity.getApplicationContext(),
							"com.qc.play.plugin", "948fbccc9fe70dae87a2f9cdf2490e31")&&serviceBound) {
				activity.unbindService(signatureConnection);
				serviceBound = false;
				QCLog.i("QCPlatEx", "unbindService");
			}
		}catch (Exception e){}
		LogDelegate.getInstance().release();
		ActivityUtil.closeAllDialog();
		DialogUtil.dismissAll();
		HeartBeatServiceManager.getInstance().stopHeartBeat(activity);
		AccountDatabase.close();
		AccountManager.getInstance().removeGuestNotification(activity);
	}

	/**
	 * Unbinds the plugin service while paused and stops the timer named "addiction". onResume
	 * restores both when its conditions hold.
	 */
	public void onPause(Activity activity) {
		DataDelegate.getInstance().forwardPause(activity);
		try {
			if (privacyChecked && ConfigManager.getGlobalConfig().isAgreementRequired() &&
					QrCodeUtil.checkSignature(activity.getApplicationContext(),
							"com.qc.play.plugin", "948fbccc9fe70dae87a2f9cdf2490e31")&&serviceBound) {
				activity.unbindService(signatureConnection);
				serviceBound = false;
				QCLog.i("QCPlatEx", "unbindService");
			}
		}catch (Exception e){}
		// Paused for every session. onResume resumes it only for guest sessions of type 2.
		QCTimer.pauseTimer("addiction");
		QCLog.i("QCPlatEx", "onPause");
		if (UserSession.getInstance().getType() == 0) {
			QCLog.w("QCPlatEx", "execute: not login now");
			return;
		}
	}


	public boolean isGuestEnabled() {
		return ConfigManager.getInstance().getRemoteConfig().isGuest();
	}

	/**
	 * Resumes the flows that are waiting on the plugin: initState 4 finishes init once the plugin
	 * signature matches, and 5 retries login with "{}". It then binds the plugin's signature
	 * service while the activity is resumed.
	 */
	public void onResume(Activity activity) {
		QCLog.i("QCPlatEx", "onResume");
		DataDelegate.getInstance().forwardResume(activity);
		try {
			if (privacyChecked && ConfigManager.getGlobalConfig().isAgreementRequired()) {
				// Both states close the open dialog only after the signature check passes, so a
				// plugin that is still wrong leaves the prompt on screen.
				if(initState==4) {
					if(QrCodeUtil.checkSignature(activity.getApplicationContext()
							,"com.qc.play.plugin","948fbccc9fe70dae87a2f9cdf2490e31")){
						ActivityUtil.closeDialog(activity);
						onFuncInitSuccess(activity);
					}
				}else if(initState==5){
					if(QrCodeUtil.checkSignature(activity.getApplicationContext(),"com.qc.play.plugin","948fbccc9fe70dae87a2f9cdf2490e31")){
						ActivityUtil.closeDialog(activity);
						// Set to 1 before loginWithParams, so a later initSdk treats init as
						// complete.
						initState=1;
						QCLog.i("QCPlatEx", "onResume login2");
						loginWithParams(activity,"{}");
					}
				}
				if (QrCodeUtil.checkSignature(activity.getApplicationContext(),
						"com.qc.play.plugin", "948fbccc9fe70dae87a2f9cdf2490e31")) {
					Intent intent = new Intent();
					intent.setClassName("com.qc.play.plugin", "com.privirix.qcsdkplugin.SignatureService");
					// Bound on every qualifying resume and unbound in onPause. The connection
					// fills the fingerprint fields when the service connects.
					serviceBound = activity.bindService(intent, signatureConnection, Context.BIND_AUTO_CREATE);
					QCLog.i("QCPlatEx", "bindService");
				}
			}
		}catch (Exception e){}
		// Sessions of any type other than 2 leave the timer paused.
		if (UserSession.getInstance().getType() != 2) {
			QCLog.i("QCPlatEx", "execute: not guest now getAcctType:" + UserSession.getInstance().getType());
			return;
		}
		QCLog.i("QCPlatEx", "onResume: registerTimeClock");
		QCTimer.resumeTimer("addiction");
	}

	/**
	 * Opens customer service chat, passing the app label and application name.
	 */
	public void openServiceChat(Activity activity){
		String label=ActivityUtil.getAppLabel();
		Context context=CtxUtil.getAppContext();
		CustomerServiceManager.getInstance().openServiceChat(activity,label,QCSdkToolkit.getApplicationName(context), null);
	}

	/**
	 * Finds a live activity by the same fallback order, and initializes CtxUtil if needed. It then
	 * builds a modal loading dialog on the UI thread. dismissLoadingDialog is asked first to
	 * remove any earlier dialog, since the field holds only one.
	 */
	public void showLoadingDialog(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			activity = ActivityUtil.getCurrentActivity();
		}
		if (activity == null || activity.isFinishing()) {
			activity = TaskDispatcher.getInstance().getFallbackActivity();
		}
		if (CtxUtil.getAppContext() == null) {
			CtxUtil.init(activity);
		}
		final Activity target = activity;
		CtxUtil.runOnUIThread(new Runnable() {
			public void run() {
				dismissLoadingDialog(target);
				loadingDialog = new AlertDialog.Builder(target, R.style.DialogStyle).create();
				// Not cancelable, and back or search keys are consumed, so only
				// dismissLoadingDialog closes it.
				loadingDialog.setCancelable(false);
				loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH||keyCode==KeyEvent.KEYCODE_BACK) {

							return true;
						}
						return false;
					}
				});
				View view = target.getLayoutInflater().inflate(R.layout.qcsdk_loading_alert, null);
				LottieAnimationView progressBar=view.findViewById(R.id.progressBar1);
				if(progressBar!=null){
					try{
						// The animation source is chosen from the configured string. An http
						// prefix loads from a URL, a .json suffix loads that asset file, and any
						// other name is looked up as a raw resource. Example: "loading.json" is an
						// asset, "loading" is a raw resource.
						if(QCSdkUIConfigUtil.getQcSdkProgressPathString().startsWith("http")){
							progressBar.setAnimationFromUrl(QCSdkUIConfigUtil.getQcSdkProgressPathString());
						}else{
							if(QCSdkUIConfigUtil.getQcSdkProgressPathString().endsWith(".json")){
								progressBar.setAnimation(QCSdkUIConfigUtil.getQcSdkProgressPathString());
							}else{
								progressBar.setAnimation(ActivityUtil.getResId(target,QCSdkUIConfigUtil.getQcSdkProgressPathString(),"raw"));
							}

						}
						progressBar.setRepeatMode(LottieDrawable.REVERSE);
						progressBar.setRepeatCount(LottieDrawable.INFINITE);
						progressBar.playAnimation();
					}catch(Exception e){
						e.printStackTrace();
					}

				}
				// AlertDialog installs its own layout when first shown, so the custom view is set
				// after show() to replace it.
				loadingDialog.show();
				loadingDialog.setContentView(view);
				loadingDialog.setCanceledOnTouchOutside(false);
				Window window = loadingDialog.getWindow();
				if (window != null) {
					// The window background uses the configured dialog color.
					int argb = QCSdkUIConfigUtil.getQcSdkDialogBGColor();

					window.setBackgroundDrawable(new ColorDrawable(argb));
					// On API 28 and later the dialog draws into the display cutout and hides the
					// status and navigation bars in sticky immersive mode.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						WindowManager.LayoutParams lp = window.getAttributes();
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
						window.setAttributes(lp);
						final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
								View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						View decorView = window.getDecorView();
						// Adds these flags to the decor view's current visibility flags and keeps
						// any that were already set.
						decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()|flags);
					}
				}
			}
		});
	}

	/**
	 * Safe to call when no dialog exists. The field is cleared only when the dialog was showing,
	 * and exceptions from dismiss are caught.
	 */
	public void dismissLoadingDialog(Activity activity) {
		if (CtxUtil.getAppContext() == null && activity != null) {
			CtxUtil.init(activity);
		}
		CtxUtil.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Initializes the channel logger and the app init helper with the given context.
	 */
	public void initDevice(Context context) {
		ChannelLogger.getInstance().init(context);
		AppInitHelper.getInstance().init(context);
	}

	public QCSdkUIConfig getUiConfig() {
		return uiConfig;
	}

	/**
	 * Stops the loading state only when the activity is a live QuickLoginAuthActivity. Any other
	 * activity is ignored.
	 */
	public void finishQuickLogin(Activity activity) {
		if (activity != null && !activity.isFinishing() && activity instanceof QuickLoginAuthActivity) {
			((QuickLoginAuthActivity) activity).stopLoading();
		}
	}

	/**
	 * Callers use only getTimeInMillis, which gives epoch milliseconds whatever the zone.
	 */
	public Calendar getCalendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+8"));
	}

	/**
	 * AccountManager handles the permission result first, then it is forwarded to the data SDK.
	 */
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
										   int[] grantResults) {
		AccountManager.getInstance().onPermissionResult(activity, requestCode, permissions, grantResults);
		DataDelegate.getInstance().forwardPermissionsResult(activity, requestCode, permissions, grantResults);
	}
	/**
	 * Initializes networking, customer service, quick login, push, accounts, logging config and
	 * the data SDK in a fixed order. It is called from getConfigData and from initSdk's
	 * first-failure path. The extra plugin SDK starts only when its class was found and the plugin
	 * check passes.
	 */
	private synchronized void initThirdPartySdk(Activity activity){
		QCLog.i("QCPlatEx", "setInit ：初始化第三方sdk start");
		CtxUtil.getMetrics(CtxUtil.getAppContext());
		initDevice(CtxUtil.getAppContext());
		HttpRequestDelegate.getInstance().registerServiceImpls();
		HttpRequestDelegate.getInstance().init(activity.getApplication(), ServerUrls.buglyLogUrl);
		QCSdkToolkit.init();
		CustomerServiceManager.getInstance().initUnicorn(activity,"YOUR_CUSTOMER_SERVICE_APP_KEY");
		YiJianLoginDelegate.getInstance().registerServiceImpls();
		YiJianLoginDelegate.getInstance().init(activity);
		PushDelegate.getInstance().init(activity.getApplicationContext());
		AccountManager.getInstance().loadAccounts(activity);

		if(PluginDelegate.getInstance().isClassFound&& PluginDelegate.getInstance().isInner(activity.getApplicationContext())){
			PluginDelegate.getInstance().init(activity);
			QCLog.i("QCPlatEx", "JoDong Inner, JoDong sdk Init ");
		}
		LogDelegate.getInstance().fetchConfig(CtxUtil.getAppContext());
		DataDelegate.getInstance().init(activity);
		QCLog.i("QCPlatEx", "setInit ：初始化第三方sdk end");
	}
}
