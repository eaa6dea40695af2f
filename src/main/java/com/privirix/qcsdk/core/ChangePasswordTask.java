/*
 * Changes an account's password by sending a PUT of account, password and code as JSON to the
 * account endpoint, which has two fallback URLs. execute builds the Authorization, X-Device-Id and
 * X-Channel-Mark headers, always shows a loading dialog, and dismisses it in both HTTP callbacks.
 * Failures show a message dialog only, with no platform callback and no remote log. When the JSON
 * code is 200, handleResult chooses by initialType: login and guest flows chain into a GuestBind
 * task with the new credentials, and any other flow asks the user to log in again, then logs out
 * and finishes all activities.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends BaseTask
{

	public static class ChangePasswordParams
	{

		public String account;
		public String password;
		public int code;
	}


	/**
	 * callerActivity is used only for the re-login dialog. The bind branch uses the task's own
	 * activity instead.
	 */
	private void handleResult(final ChangePasswordParams params, final Activity callerActivity)
	{

		final TaskType type = this.initialType;

		switch (type)
		{
			// For these six initial flows, the new credentials are bound straight away by
			// dispatching GuestBind with BindAccountParams and no loading dialog. The original
			// initialType is passed on.
			case CodeLogin:
			case PwdLogin:
			case QuickLogin:
			case SilentLogin:
			case CreateGuest:
			case GuestBind:
				BindAccountTask.BindAccountParams bindParams = new BindAccountTask.BindAccountParams();
				bindParams.account = params.account;
				bindParams.password = params.password;
				bindParams.showLoading = false;

				TaskDispatcher.getInstance().dispatch(this.getActivity(), TaskType.GuestBind,
						bindParams, this.initialType);
				break;
			default:
				// 提示修改成功，需要重新登录
				CtxUtil.runOnUIThread(new Runnable()
				{
					@Override public void run()
					{
						Activity activity = callerActivity;

						// The caller activity may be gone or finishing by the time this runs, so
						// it falls back to the current activity and then to the dispatcher's
						// fallback activity. That last one is used without a null check.
						if (activity == null || activity.isFinishing())
						{
							activity = ActivityUtil.getCurrentActivity();
						}

						if (activity == null || activity.isFinishing())
						{
							activity = TaskDispatcher.getInstance().getFallbackActivity();
						}

						final Activity dialogActivity = activity;
						String title = dialogActivity.getString(R.string.qc_sdk_change_pwd);
						String content = dialogActivity.getString(R.string.qc_sdk_chg_pwd_success_and_logout);

						AlertDialogBuilder.create(dialogActivity, title, content)
								.setPositiveButton(dialogActivity.getString(R.string.qc_sdk_confirm), new Runnable()
								{
									@Override public void run()
									{
										AsyncCallback callback = new AsyncCallback<JSONObject>()
										{
											@Override public void execute(JSONObject argument)
											{
												// All activities are finished only after logout
												// reports back through this AsyncCallback.
												ActivityUtil.finishAllActivities();
											}
										};

										AccountManager.getInstance()
												.logoutWithCallback(dialogActivity, callback);
									}
								})
								.show();
					}
				});
				break;
		}
	}

	@Override
	void execute(Object args)
	{

		super.execute(args);

		// Wrong argument types are logged as errors and dropped with no dialog.
		if (args instanceof ChangePasswordParams == false)
		{
			QCLog.e("TaskChgPwd", "Run chg_pwd task with unknown parameters");
			return;
		}

		final ChangePasswordParams params = (ChangePasswordParams) args;
		String postData = null;

		try
		{
			JSONObject json = new JSONObject();
			json.put("account", params.account);
			json.put("password", params.password);
			json.put("code", params.code);

			postData = json.toString();
		}
		catch (Exception e)
		{
			// A failure while building the body aborts silently, before the loading dialog is
			// shown.
			e.printStackTrace();
			return;
		}

		// The device id header here comes from getDeviceId.
		final String devId = QCSdkToolkit.getDeviceId();
		final Map<String, String> headers = new HashMap<>();
		final UserSession userSession = UserSession.getInstance();

		// The bearer header is added only when a session exists and holds an access token.
		if (userSession != null && !TextUtils.isEmpty(userSession.getAccessToken()))
		{
			headers.put("Authorization", userSession.getBearerToken());
		}

		if (devId != null)
		{
			headers.put("X-Device-Id", devId);
		}

		final Context ctx = CtxUtil.getAppContext();

		final String channelMark = QCSdkToolkit.getChannelMark(ctx);
		if (!TextUtils.isEmpty(channelMark))
		{
			headers.put("X-Channel-Mark", channelMark);
		}

		Activity activity = this.getActivity();

		// The dialog is shown unconditionally. Both callbacks dismiss it before doing anything
		// else.
		QCPlatformEx.getInstance().showLoadingDialog(activity);

		// 发送请求
		new HttpRequest().request(
				new String[]{
						ServerUrls.accountUrl,
						ServerUrls.thirdBaseUrl + "/v3/account",
						ServerUrls.fourthBaseUrl + "/v3/account"
				},
				headers,
				postData,
				HttpUtil.Method.PUT,
				new HttpUtil.Callback()
				{
					// A transport failure shows the generic change-failed text. The caller gets no
					// callback.
					@Override
					public void onError(final int code, final String message, final Exception e)
					{
						final Activity activity = ChangePasswordTask.this.getActivity();
						QCPlatformEx.getInstance().dismissLoadingDialog(activity);

						QCSdkToolkit.printHttpError("TaskChgPwd", code, message, e);
						final String error = activity.getString(R.string.qc_sdk_chg_pwd_failed);

						QCPlatformEx.getInstance()
								.dialogToMessage(activity, error);
					}

					@Override
					public void onSuccess(String ret)
					{
						final Activity activity = ChangePasswordTask.this.getActivity();
						QCPlatformEx.getInstance().dismissLoadingDialog(activity);

						String error = activity.getString(R.string.qc_sdk_chg_pwd_failed);

						if (ret == null)
						{
							QCPlatformEx.getInstance()
									.dialogToMessage(activity, error);
							return;
						}

						try
						{
							JSONObject json = new JSONObject(ret);

							// Any code other than 200 shows the server's message. If the code or
							// message field is missing, the code throws and the default text is
							// shown instead.
							if (200 != json.getInt("code"))
							{
								error = json.getString("message");
								QCPlatformEx.getInstance()
										.dialogToMessage(activity, error);
								return;
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							QCPlatformEx.getInstance()
									.dialogToMessage(activity, error);
							return;
						}

						// This is reached only on code 200. The activity read at response time
						// becomes the caller for the re-login dialog.
						handleResult(params, activity);
					}
				}, true);
	}
}
