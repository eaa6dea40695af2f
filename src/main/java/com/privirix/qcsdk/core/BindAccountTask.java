/*
 * Binds an account and password to the current session, but only when the session type is 2, by
 * POSTing them as JSON to a bind endpoint that has two fallback URLs. execute builds the
 * Authorization, X-Device-Id and X-Channel-Mark headers and the body, optionally shows a loading
 * dialog, and hands everything to HttpRequest. When the response's JSON code is 200, the returned
 * token and expiry go into the shared UserSession and then into the qclogin table through
 * saveAccount and saveToken, and a QueryUserInfo task is dispatched. Every failure after the
 * argument and session-type checks sends callback(11, -2, "{}") and adds an SLS log entry with
 * event bindAccount and event_status -2.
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
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAccountTask extends BaseTask
{


	/**
	 * Input for execute. showLoading decides whether a loading dialog is shown before the request
	 * and dismissed again in both HTTP callbacks.
	 */
	public static class BindAccountParams
	{

		public String account;
		public String password;
		public boolean showLoading = false;
	}


	/**
	 * Writes the token, its expiry and the current time into every qclogin row whose login_type is
	 * 2, not only into the bound account's row. It needs TaskDispatcher to hold an activity for
	 * the context. SQL errors are printed and otherwise ignored.
	 */
	private void saveToken(String token, long tokenExpire)
	{

		final Activity activity = TaskDispatcher.getInstance().getActivity();
		Context ctx = activity.getApplicationContext();

		final SQLiteDatabase db = AccountDatabase.getDatabase(ctx);
		final long now = System.currentTimeMillis();

		try
		{
			db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE login_type=?",
					new Object[]{token, tokenExpire, now, 2});
		}
		catch (net.sqlcipher.SQLException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Upserts the row for this account. A missing row is inserted with login_type 1 and all three
	 * timestamps set to now. An existing row gets the new token, expiry, password and timestamps,
	 * and its login_type is switched to 1. Because this runs before saveToken, the bound row
	 * already has type 1 and is not touched by saveToken's type-2 update.
	 */
	private void saveAccount(final String account, final String password, final String token, final long tokenExpire)
	{

		final Activity activity = TaskDispatcher.getInstance().getActivity();
		Context ctx = activity.getApplicationContext();

		final SQLiteDatabase db = AccountDatabase.getDatabase(ctx);
		final String sql = "SELECT id FROM qclogin WHERE account=?";
		final net.sqlcipher.Cursor cursor = db.rawQuery(sql, new Object[]{account});
		final long now = System.currentTimeMillis();

		try
		{
			if (!cursor.moveToFirst())
			{
				// not exist
				db.execSQL("INSERT INTO qclogin (account, password, access_token, token_expire, login_type, "
								+ "last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{ account, password, token, tokenExpire, 1, now, now, now});
				QCLog.d("TaskBindAccount", "insertOrUpdate: insert new account");
			}
			else
			{
				// update account
				db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time="
								+ "?, update_time=?, login_type=?, password=? WHERE account=?",
						new Object[]{ token, tokenExpire, now, now, 1, password, account });
				QCLog.d("TaskBindAccount", "insertOrUpdate: update old account");
			}
		}
		catch (net.sqlcipher.SQLException e)
		{
			e.printStackTrace();
		}

		// Closing the cursor after the try releases it whether or not an SQLException was caught.
		cursor.close();
	}

	@Override
	void execute(Object args)
	{

		super.execute(args);

		// Any argument that is not BindAccountParams is logged and dropped without sending a
		// callback.
		if (args instanceof BindAccountParams == false)
		{
			QCLog.w("TaskBindAccount", "Run bind_account_task with unknown parameters");
			return;
		}

		final BindAccountParams params = (BindAccountParams) args;
		final UserSession session = UserSession.getInstance();

		// 仅登录类型为 2 的会话才绑定账号
		if (session.getType() != 2)
		{
			// This early return sends no callback to the caller.
			return;
		}

		final Map<String, String> headers = new HashMap<>();

		// The bearer header is sent only when the session already holds an access token.
		if (!TextUtils.isEmpty(session.getAccessToken()))
		{
			headers.put("Authorization", session.getBearerToken());
		}

		String devId = DeviceInfo.getInstance().getDevId();
		if (devId != null)
		{
			headers.put("X-Device-Id", devId);
		}

// 		获取渠道商标识
		Context ctx = CtxUtil.getAppContext();
		String channelMark = QCSdkToolkit.getChannelMark(ctx);
		if (!TextUtils.isEmpty(channelMark))
		{
			headers.put("X-Channel-Mark", channelMark);
		}

		// postData stays null only if building the JSON throws, and that path returns before any
		// request is made.
		String postData = null;

		try
		{
			JSONObject json = new JSONObject();
			json.put("account", params.account);
			json.put("password", params.password);
			postData = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// This path reports failure at once with no dialog, unlike the HTTP paths. Its log
			// entry carries the exception message under stack.
			QCPlatformEx.getInstance().callback(11, -2,
					"{}");

			long time = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
			Map<String, String> values = new LinkedHashMap<>();
			values.put("message", "绑定账号失败");
			values.put("level", "error");
			// timestamp is whole seconds and time is milliseconds, both taken from the same
			// reading. For example, 12345 ms gives timestamp "12" and time "12345".
			values.put("timestamp", time / 1000 + "");
			values.put("time", time + "");
			values.put("event", "bindAccount");
			values.put("event_status", "-2");
			values.put("stack", e.getLocalizedMessage());

			QCPlatformEx.getInstance().addSlsLog(values);

			return;
		}

		if (params.showLoading)
		{
			Activity activity = this.getActivity();
			QCPlatformEx.getInstance()
					.showLoadingDialog(activity);
		}

		// 发送请求
		new HttpRequest().request(
				new String[]{
						ServerUrls.accountBindUrl,
						ServerUrls.thirdBaseUrl + "/v3/account/bind",
						ServerUrls.fourthBaseUrl + "/v3/account/bind"
				},
				headers,
				postData,
				HttpUtil.Method.POST,
				new HttpUtil.Callback()
				{
					// A transport failure shows the generic bind-failed text. The failure callback
					// is posted to the UI thread from the runnable handed to dialogToMessage, not
					// sent directly.
					@Override
					public void onError(final int code, final String message, final Exception e)
					{
						// The activity is read again when the response arrives, so it may differ
						// from the one present when the task was dispatched.
						final Activity activity = BindAccountTask.this.getActivity();

						if (params.showLoading)
						{
							QCPlatformEx.getInstance()
									.dismissLoadingDialog(activity);
						}

						QCSdkToolkit.printHttpError("TaskBindAccount", code, message, e);
						final String error = activity.getString(R.string.qc_sdk_bind_failed);

						QCPlatformEx.getInstance()
								.dialogToMessage(activity, error, new Runnable()
								{
									@Override
									public void run()
									{
										CtxUtil.runOnUIThread(new Runnable()
										{
											@Override
											public void run()
											{
												QCPlatformEx.getInstance()
														.callback(11, -2,
																"{}");
											}
										});
									}
								});

						long time = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
						Map<String, String> values = new LinkedHashMap<>();
						values.put("message", "绑定失败，网络异常");
						values.put("level", "warn");
						values.put("timestamp", time / 1000 + "");
						values.put("time", time + "");
						values.put("event", "bindAccount");
						values.put("event_status", "-2");
						values.put("http_url", ServerUrls.accountBindUrl);

						QCPlatformEx.getInstance().addSlsLog(values);
					}

					@Override
					public void onSuccess(String ret)
					{
						final Activity activity = BindAccountTask.this.getActivity();

						if (params.showLoading)
						{
							QCPlatformEx.getInstance()
									.dismissLoadingDialog(activity);
						}

						String error = activity.getString(R.string.qc_sdk_bind_failed);

						// A null body without an onError call is treated as an unreachable server
						// and logged at info level.
						if (ret == null)
						{
							QCPlatformEx.getInstance().dialogToMessage(activity, error, new Runnable()
							{
								@Override
								public void run()
								{
									CtxUtil.runOnUIThread(new Runnable()
									{
										@Override
										public void run()
										{
											QCPlatformEx.getInstance()
													.callback(11, -2,
															"{}");
										}
									});
								}
							});

							long time = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
							Map<String, String> values = new LinkedHashMap<>();
							values.put("message", "绑定失败，无法连接服务器");
							values.put("level", "info");
							values.put("timestamp", time / 1000 + "");
							values.put("time", time + "");
							values.put("event", "bindAccount");
							values.put("event_status", "-2");
							values.put("http_url", ServerUrls.accountBindUrl);

							QCPlatformEx.getInstance().addSlsLog(values);
							return;
						}

						try
						{
							final JSONObject json = new JSONObject(ret);
							final int code = json.getInt("code");

							// Success is decided by the code field inside the JSON, not by
							// reaching onSuccess.
							if (200 == code)
							{
								// Both data.access_token and data.expire_at must be present. A
								// missing field throws JSONException, which the catch below
								// reports with no dialog.
								JSONObject data = json.getJSONObject("data");
								String token = data.getString("access_token");
								long expireAt = data.getLong("expire_at");

								// The in-memory session is updated first, then the database, and
								// only then is QueryUserInfo dispatched with the updated session
								// and the same initialType. No callback is sent from this task on
								// success.
								session.setAccessToken(token, expireAt);
								saveAccount(params.account, params.password, token, expireAt);
								saveToken(token, expireAt);

								TaskDispatcher.getInstance().dispatch(activity, TaskType.QueryUserInfo,
										session, initialType);
							}
							else
							{
								// The server's message replaces the default text. If message is
								// absent, getString throws and the catch below reports the failure
								// instead.
								error = json.getString("message");
								QCPlatformEx.getInstance()
										.dialogToMessage(activity, error, new Runnable()
										{
											@Override
											public void run()
											{
												CtxUtil.runOnUIThread(new Runnable()
												{
													@Override
													public void run()
													{
														// On code 401 the user is logged out before the
														// failure callback is sent.
														if (401 == code)
														{
															AccountManager.getInstance()
																	.logoutWithCallback(
																			activity, null);
														}

														QCPlatformEx.getInstance()
																.callback(11,
																		-2,
																		"{}");
													}
												});
											}
										});

								long time = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
								Map<String, String> values = new LinkedHashMap<>();
								// The raw response body is logged as the message, so the server's
								// code and text are kept.
								values.put("message", ret);
								values.put("level", "info");
								values.put("timestamp", time / 1000 + "");
								values.put("time", time + "");
								values.put("event", "bindAccount");
								values.put("event_status", "-2");
								values.put("http_url", ServerUrls.accountBindUrl);

								QCPlatformEx.getInstance().addSlsLog(values);
							}
						}
						catch (JSONException e)
						{
							// An unparsable body reports failure immediately with no dialog. The
							// loading dialog has already been dismissed above.
							e.printStackTrace();
							QCPlatformEx.getInstance()
									.callback(11, -2,
											"{}");

							long time = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
							Map<String, String> values = new LinkedHashMap<>();
							values.put("message", "绑定账号失败");
							values.put("level", "error");
							values.put("timestamp", time / 1000 + "");
							values.put("time", time + "");
							values.put("event", "bindAccount");
							values.put("event_status", "-2");
							values.put("stack", e.getLocalizedMessage());

							QCPlatformEx.getInstance().addSlsLog(values);
						}
					}
				}, true);
	}
}
