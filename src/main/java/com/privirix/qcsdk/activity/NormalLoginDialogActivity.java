/*
 * Runs the SDK login dialog in two modes, account and password or phone and SMS code;
 * switchLoginMode toggles them by swapping the visible row and setting codeMode. onCreate reads
 * the extras and sets base-class flags, then bindViews fills the fields before setupViews styles
 * and wires them, pre-fills the first saved account when any exist, and opens in password mode.
 * Both submit and guest login pass through checkProtocol: if the agreement box is unchecked, a
 * dialog's agree button checks it and re-runs the same action. Login is handed to AccountManager
 * or TaskDispatcher. Closing the dialog outside back state reports a cancelled login.
 */
package com.privirix.qcsdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.BaseTask.TaskType;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.SecurityCodeCountdown;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 普通登录对话框：账号密码登录与短信验证码登录（切换登录布局），以及注册、游客登录、一键登录入口和已保存账号。
 * Extras: serviceEnabled (customer-service entry shown), isBackState.
 */
public class NormalLoginDialogActivity extends QCBaseActivity {

    private static final String TAG = NormalLoginDialogActivity.class.getSimpleName();

    /**
     * false: account and password; true: phone and SMS code.
     */
    private boolean codeMode = false;

    /**
     * All of these stay null until bindViews runs.
     */
    private EditText accountInput = null;
    private EditText passwordInput = null;
    private EditText securityCodeInput = null;
    private Button submitButton = null;
    private Button switchPwdButton = null;
    private Button switchCodeButton = null;
    private LinearLayout accountLayout = null;
    private LinearLayout passwordLayout = null;
    private LinearLayout codeLayout = null;
    private ImageView showPwdImg = null;
    private RelativeLayout protocolLayout = null;
    /**
     * Its checked state gates submitLogin and guest login through checkProtocol.
     */
    CheckBox protocolCheckBox = null;

    /**
     * Gets the request-code button in bindViews; the countdown starts only after a non-null SMS
     * reply.
     */
    private SecurityCodeCountdown codeCountdown = new SecurityCodeCountdown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QCLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcsdk_activity_login);

        // The extras are read before the flags below are set.
        readIntentExtras(getIntent());
        // 客服入口：layoutDialog 按此决定 btmWidget 是否显示
        isBottomWidgetEnabled = getIntent().getBooleanExtra("serviceEnabled", true);
        // Set before setupViews, so layoutDialog already sees the switch-login layout flag when it
        // runs there.
        isSwitchLoginMode = true;

        bindViews();
        setupViews();

        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        QCLog.d(TAG, "onDestroy");
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    private void bindViews() {
        initViews();
        // 切换登录布局下按高度调整的按钮行（注册、游客、一键登录）
        inputBtnLayout = findViewById(R.id.layout_input_btn);

        accountInput = findViewById(R.id.input_account);
        passwordInput = findViewById(R.id.input_password);
        securityCodeInput = findViewById(R.id.input_security_code);
        // Hands the request-code button to the countdown object.
        codeCountdown.button = findViewById(R.id.btn_request_security_code);
        submitButton = findViewById(R.id.btn_submit);
        switchPwdButton = findViewById(R.id.btn_switch_pwd_login);
        switchCodeButton = findViewById(R.id.btn_switch_code_login);
        accountLayout = findViewById(R.id.acct_layout);
        passwordLayout = findViewById(R.id.layout_input_password);
        codeLayout = findViewById(R.id.layout_input_code);
        showPwdImg = findViewById(R.id.iv_qc_show_pwd);
        protocolLayout = findViewById(R.id.layout_check_box_protocol);
        protocolCheckBox = findViewById(R.id.check_box_protocol);
        // The background selector is the only check mark.
        protocolCheckBox.setButtonDrawable(new ColorDrawable());
    }

    private void setupViews() {
        // Runs after the flags set in onCreate, which it relies on.
        layoutDialog(35, 0);

        // Inputs, rows and icons get the same configured styling the change-password screen uses.
        styleInput(accountInput);
        styleInput(passwordInput);
        styleInput(securityCodeInput);
        styleRow(accountLayout);
        styleRow(passwordLayout);
        styleRow(codeLayout);
        styleIcon(R.id.input_account_img, QCSdkUIConfigUtil.getQcSdkEdtPhoneImgPath());
        styleIcon(R.id.input_password_img, QCSdkUIConfigUtil.getQcSdkEdtPasswordImgPath());
        styleIcon(R.id.input_code_img, QCSdkUIConfigUtil.getQcSdkEdtCodeImgPath());
        if (codeCountdown.button != null) {
            codeCountdown.button.setTextColor(QCSdkUIConfigUtil.getQcSdkSmallBtnTextColor());
        }
        // The agreement box gets the configured selector only when one exists; otherwise it keeps
        // its layout background.
        if (QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath() != null) {
            protocolCheckBox.setBackground(QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath());
        }
        // The eye icon may be absent from the layout, so every use of it in this class is
        // null-checked.
        if (showPwdImg != null && QCSdkUIConfigUtil.getQcSdkEdtPwdHideShowSelectorImgPath() != null) {
            showPwdImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkEdtPwdHideShowSelectorImgPath());
        }

        // 游客登录与一键登录入口：与 getLoginTypeCount / AccountManager.doLogin 的判断一致
        View guestView = findViewById(R.id.btn_guest_login);
        // Guest login is shown only when the login mode is not 0 and the remote config allows
        // guests; GONE also frees its space in the button row.
        if (guestView != null) {
            boolean guestEnabled = ConfigManager.getGlobalConfig().getLoginMode() != 0
                    && ConfigManager.getInstance().getRemoteConfig().isGuest();
            guestView.setVisibility(guestEnabled ? View.VISIBLE : View.GONE);
        }
        View quickLoginView = findViewById(R.id.btn_quick_login);
        if (quickLoginView != null) {
            // Quick login is shown only when all three conditions hold: remote config, global
            // config, and the delegate not reporting itself unavailable.
            boolean quickEnabled = ConfigManager.getInstance().getRemoteConfig().isQuickLoginEnabled()
                    && ConfigManager.getGlobalConfig().isYiJianEnabled()
                    && !YiJianLoginDelegate.getInstance().isUnavailable();
            quickLoginView.setVisibility(quickEnabled ? View.VISIBLE : View.GONE);
        }

        // 已保存账号：最近登录的一个预先填入
        View accountListView = findViewById(R.id.tv_account_list);
        // With at least one saved account, index 0 is filled in and the account-list link keeps
        // its layout visibility; with none, the link is hidden.
        if (AccountManager.getInstance().getAccountCount() > 0) {
            fillAccount(0);
        } else if (accountListView != null) {
            accountListView.setVisibility(View.GONE);
        }

        // Tapping anywhere on the agreement row toggles the box, the same as onClickCheckBox.
        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCheckBox(v);
            }
        });

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // setSelected on the password row also selects the eye icon, whose state means
                // "password shown", so it is kept across the change.
                boolean pwdVisible = showPwdImg != null && showPwdImg.isSelected();
                // Any view that is neither the account nor the password input is mapped to the
                // code row.
                View row = v == accountInput ? accountLayout : (v == passwordInput ? passwordLayout : codeLayout);
                row.setSelected(hasFocus);
                if (showPwdImg != null) {
                    showPwdImg.setSelected(pwdVisible);
                }
                // Only gaining focus triggers the keyboard scroll handling, with the submit button
                // as target.
                if (hasFocus) {
                    setupKeyboardScroll(submitButton, 0);
                }
            }
        };
        // The code input shares this listener, though it is hidden in password mode.
        accountInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);
        securityCodeInput.setOnFocusChangeListener(focusListener);

        if (showPwdImg != null) {
            // Toggles visibility the same way as on the change-password screen, with the icon's
            // selected state as the only record.
            showPwdImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean visible = !showPwdImg.isSelected();
                    passwordInput.setTransformationMethod(visible
                            ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                    passwordInput.setSelection(passwordInput.getText().length());
                    showPwdImg.setSelected(visible);
                }
            });
        }

        // Opens in password mode and puts the switch buttons' selected states in step with it.
        switchLoginMode(false);
    }

    private void styleInput(EditText input) {
        input.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
        input.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
    }

    private void styleRow(LinearLayout row) {
        if (QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath() != null) {
            row.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
        }
    }

    private void styleIcon(int id, Drawable drawable) {
        ImageView icon = findViewById(id);
        if (icon != null && drawable != null) {
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Password login shows the password row, SMS-code login the code row; the switch buttons show
     * the current mode through their selected state.
     */
    private void switchLoginMode(boolean toCodeMode) {
        // submitLogin reads codeMode to choose which fields to validate and which AccountManager
        // call to make.
        codeMode = toCodeMode;
        // GONE rather than INVISIBLE, so the hidden row takes no space.
        passwordLayout.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        codeLayout.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        switchPwdButton.setSelected(!codeMode);
        switchCodeButton.setSelected(codeMode);
    }

    /**
     * Fills both the account and the password, so the caller should be in password mode for the
     * password to be seen.
     */
    private void fillAccount(int index) {
        AccountManager.LoginAccount account = AccountManager.getInstance().getAccount(index);
        accountInput.setText(account.account);
        passwordInput.setText(account.password);
    }

    /**
     * True when the agreement box is checked. Otherwise a dialog asks for it, and agreeing there
     * checks the box and runs retry.
     */
    private boolean checkProtocol(final Runnable retry) {
        // A checked box returns true and shows no dialog.
        if (protocolCheckBox.isChecked()) {
            return true;
        }
        // Agreeing checks the box and then runs retry; cancelling passes null and leaves the box
        // unchecked with nothing retried.
        AlertDialogBuilder.create(this, getString(R.string.qc_sdk_reminder), getString(R.string.qc_sdk_login_protocol_hint))
                .setPositiveButton(getString(R.string.qc_sdk_privacy_agree), new Runnable() {
                    @Override
                    public void run() {
                        protocolCheckBox.setChecked(true);
                        retry.run();
                    }
                })
                .setNegativeButton(getString(R.string.qc_sdk_cancel), null)
                .show();
        // Returns at once while the dialog is still open, so the caller must stop here and let
        // retry re-enter later.
        return false;
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * clickSubmit is false on the retry after agreeing, which is never throttled.
     */
    private void submitLogin(final View view, boolean clickSubmit) {
        // Only a direct click goes through isFastClick; the retry from the agreement dialog passes
        // false and skips it.
        if (clickSubmit && ActivityUtil.isFastClick(0)) {
            return;
        }
        // The keyboard is hidden before the agreement dialog or any validation message can appear.
        hideKeyboard(view);
        // The retry re-enters with the box now checked, so on that pass this check returns true
        // and login goes ahead.
        if (!checkProtocol(new Runnable() {
            @Override
            public void run() {
                submitLogin(view, false);
            }
        })) {
            return;
        }

        String account = accountInput.getText().toString();
        if (codeMode) {
            String smsCode = securityCodeInput.getText().toString();
            // Uses the same phone pattern as the SMS request: an optional plus followed by digits.
            if (TextUtils.isEmpty(account) || !Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
                QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_phone));
                return;
            }
            // Empty input also fails, because the pattern needs six characters, so no separate
            // empty check is needed.
            if (!Pattern.matches("^\\d{6}$", smsCode)) {
                QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_code));
                return;
            }
            // 验证码登录：LoginPluginManager 以 CodeLogin 登录
            AccountManager.getInstance().loginWithAccount(this, account, smsCode);
        } else {
            String password = passwordInput.getText().toString();
            // Password mode checks only that the fields are non-empty; no format is applied to the
            // account or the password.
            if (TextUtils.isEmpty(account)) {
                QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_hint_account));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_hint_password));
                return;
            }
            // 账号密码登录：LoginPluginManager 以 PwdLogin 登录
            AccountManager.getInstance().loginWithPassword(this, account, password);
        }
    }

    /**
     * Entry point for a direct click, so the throttled path is taken.
     */
    public void onClickSubmitButton(View v) {
        submitLogin(v, true);
    }

    public void onClickSwitchPwdLogin(View v) {
        switchLoginMode(false);
    }

    public void onClickSwitchCodeLogin(View v) {
        switchLoginMode(true);
    }

    /**
     * Flips the current checked state, so each tap toggles it.
     */
    public void onClickCheckBox(View v) {
        protocolCheckBox.setChecked(!protocolCheckBox.isChecked());
    }

    /**
     * Uses the same checks as the change-password screen but requests the code with the purpose
     * "login".
     */
    public void onClickRequestSecurityCodeButton(View button) {
        if (ActivityUtil.isFastClick(2)) {
            return;
        }
        String phone = accountInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_login_input_phone_number));
            return;
        }
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", phone)) {
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_phone));
            return;
        }
        // The countdown starts only on a non-null result, so a failed request can be retried.
        AccountManager.getInstance().sendSmsCode(this, phone, "login", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                // Only a non-null reply starts the countdown, so a failed request leaves the
                // button usable.
                if (result != null) {
                    codeCountdown.start(getString(R.string.qc_sdk_login_fetch_code), 60);
                }
            }
        });
    }

    /**
     * 已保存账号列表：选中的账号与密码填入账号密码登录。
     */
    public void onClickAccountList(View v) {
        // With no saved accounts, nothing is shown.
        int count = AccountManager.getInstance().getAccountCount();
        if (count == 0) {
            return;
        }
        // Position i in names holds account i, so the dialog's which index can be passed straight
        // to fillAccount.
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = AccountManager.getInstance().getAccount(i).account;
        }
        new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fillAccount(which);
                        // Switches to password mode, because fillAccount has just filled the
                        // password row.
                        switchLoginMode(false);
                    }
                })
                .show();
    }

    public void onClickRegister(View v) {
        // A fast repeat click returns before a second register screen is started.
        if (ActivityUtil.isFastClick(5)) {
            return;
        }
        // 注册（mode 0），返回时回到本页
        Intent intent = new Intent(this, RegisterDialogActivity.class);
        // With isBackState set, the register screen treats its back action as a return to this
        // dialog.
        intent.putExtra("isBackState", true);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickGuestLogin(View v) {
        if (ActivityUtil.isFastClick(0)) {
            return;
        }
        // 游客登录：创建游客账号后以其密码登录
        Runnable guestLogin = new Runnable() {
            @Override
            public void run() {
                // Dispatches CreateGuest with no parameters, and CreateGuest again as the fourth
                // argument.
                TaskDispatcher.getInstance().dispatch(NormalLoginDialogActivity.this, TaskType.CreateGuest, null, TaskType.CreateGuest);
            }
        };
        // With the box already checked the login runs at once; otherwise it runs later from the
        // dialog's agree button.
        if (checkProtocol(guestLogin)) {
            guestLogin.run();
        }
    }

    public void onClickQuickLogin(View v) {
        if (ActivityUtil.isFastClick(5)) {
            return;
        }
        // Guarded by the fast-click check above; everything after this is left to
        // AccountManager.quickLogin.
        AccountManager.getInstance().quickLogin(this);
    }

    /**
     * Closing the dialog that began the login (not in back state) ends the login without a
     * result, reported as QuickLoginAuthActivity reports it. In back state it returns to the
     * screen beneath, where the login goes on.
     */
    @Override
    public void onClickBackButton(View view) {
        // The base-class back handling always runs first, in both states.
        super.onClickBackButton(view);

        // In back state nothing is reported, because the login goes on from the screen beneath.
        if (isBackState) {
            return;
        }
        // The -1 here matches the event_status of the log entry below.
        QCPlatformEx.getInstance().callback(2, -1, "{}");

        // The same moment is logged in two units. Example: 12345 ms gives timestamp "12" (integer
        // division by 1000) and time "12345".
        long currentTsMs = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        // LinkedHashMap keeps the fields in the order they are put.
        Map<String, String> item = new LinkedHashMap<>();
        item.put("message", "登录取消");
        item.put("level", "info");
        item.put("timestamp", "" + (currentTsMs / 1000));
        item.put("time", "" + currentTsMs);
        item.put("event", "login");
        item.put("event_status", "-1");
        QCPlatformEx.getInstance().addSlsLog(item);
    }
}
