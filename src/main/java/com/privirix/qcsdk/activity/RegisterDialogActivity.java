/*
 * Runs a phone sign-up form, retitled as account binding when mode is 1, with phone, SMS code and
 * password fields and a protocol check box. onCreate sets the layout and reads mode, then
 * initRegisterViews looks up views, applies optional styling from QCSdkUIConfigUtil and attaches
 * one TextWatcher that keeps submit enabled only while all three fields are non-empty. Requesting
 * a code goes through AccountManager.sendSmsCode and starts the countdown on a non-null reply.
 * submitRegister hides the keyboard, sends an unchecked protocol box to a protocol dialog,
 * validates the fields with regexes and dispatches a RegisterAcct task through TaskDispatcher.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.SecurityCodeCountdown;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.core.BaseTask;
import com.privirix.qcsdk.core.RegisterAccountTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.DialogTextUtil;
import com.privirix.qcsdk.util.DialogUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterDialogActivity extends QCBaseActivity {
    private static final String TAG = RegisterDialogActivity.class.getSimpleName();

    /**
     * Read from the "mode" intent extra in onCreate before initRegisterViews runs, because
     * initRegisterViews uses it to retitle the form.
     */
    private int mode = 0;

    private EditText accountInput = null;
    private EditText securityCodeInput = null;
    private EditText passwordInput = null;

    /**
     * The countdown button is attached in initRegisterViews; startCountdown relies on it being set.
     */
    private SecurityCodeCountdown codeCountdown = new SecurityCodeCountdown();

    /**
     * Package-private so same-package code such as ProtocolAgreeRunnable can flip it; when it is
     * null, submitRegister skips the consent check.
     */
    CheckBox protocolCheckBox = null;

    private Button submitButton = null;

    /**
     * The whole row is clickable, so a tap anywhere in it toggles protocolCheckBox through
     * onClickCheckBox.
     */
    private RelativeLayout protocolLayout = null;

    /**
     * The purpose string "register" goes with the request; the countdown starts only for a
     * non-null result, so a null one leaves the request button ready for another try.
     */
    private void requestSmsCode(String phone) {
        AccountManager.getInstance().sendSmsCode(this, phone, "register", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                if (result != null) {
                    RegisterDialogActivity.this.startCountdown();
                }
            }
        });
    }

    /**
     * Must run after setContentView and after mode is read. Each colour or drawable from
     * QCSdkUIConfigUtil is applied only when its getter returns non-null, otherwise the layout's
     * own look stays; backgrounds use setBackground on API 16 and up and setBackgroundDrawable
     * below.
     */
    private void initRegisterViews() {
        initViews();
        protocolLayout = findViewById(R.id.layout_check_box_protocol);
        accountInput = findViewById(R.id.input_account);
        securityCodeInput = findViewById(R.id.input_security_code);
        passwordInput = findViewById(R.id.input_password);
        codeCountdown.button = findViewById(R.id.btn_request_security_code);
        submitButton = findViewById(R.id.btn_submit);
        protocolCheckBox = findViewById(R.id.check_box_protocol);
        // A no-argument ColorDrawable is transparent, so the default tick graphic disappears and
        // the checked state shows only through the background selector applied below, when one is
        // configured.
        protocolCheckBox.setButtonDrawable(new ColorDrawable());
        layoutDialog(35, 0);
        if (accountInput != null) {
            //设置输入框文本颜色
            accountInput.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
            //设置输入框hint提示文本颜色
            accountInput.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
        }
        if (securityCodeInput != null) {
            //设置输入框文本颜色
            securityCodeInput.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
            //设置输入框hint提示文本颜色
            securityCodeInput.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
        }
        if (passwordInput != null) {
            //设置输入框文本颜色
            passwordInput.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
            //设置输入框hint提示文本颜色
            passwordInput.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
        }
        if (codeCountdown.button != null) {
            //设置倒计时获取验证码按钮文本颜色
            codeCountdown.button.setTextColor(QCSdkUIConfigUtil.getQcSdkSmallBtnTextColor());
        }
        if (protocolCheckBox != null && QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                protocolCheckBox.setBackground(QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath());
            } else {
                protocolCheckBox.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath());
            }
        }
        LinearLayout accountLayout = findViewById(R.id.acct_layout);
        LinearLayout codeLayout = findViewById(R.id.layout_input_code);
        LinearLayout passwordLayout = findViewById(R.id.layout_input_password);
        ImageView accountImg  = findViewById(R.id.input_account_img );
        ImageView codeImg  = findViewById(R.id.input_code_img);
        ImageView passwordImg  = findViewById(R.id.input_password_img );
        ImageView showPwdImg = findViewById(R.id.iv_qc_show_pwd);
        //设置输入框区域背景
        if (accountLayout != null && QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                accountLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            } else {
                accountLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            }
        }
        if (codeLayout != null && QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                codeLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            } else {
                codeLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            }
        }
        if (passwordLayout != null && QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                passwordLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            } else {
                passwordLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            }
        }
        //设置输入框区域前置小图标
        if (accountImg != null && QCSdkUIConfigUtil.getQcSdkEdtPhoneImgPath() != null) {
            accountImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkEdtPhoneImgPath());
        }
        if (codeImg != null && QCSdkUIConfigUtil.getQcSdkEdtCodeImgPath() != null) {
            codeImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkEdtCodeImgPath());
        }
        if (passwordImg != null && QCSdkUIConfigUtil.getQcSdkEdtPasswordImgPath() != null) {
            passwordImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkEdtPasswordImgPath());
        }
        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCheckBox(v);
            }
        });
        // Mode 1 only changes the button text and the title; the fields and their validation stay
        // the same.
        if (this.mode == 1) {
            submitButton.setText(R.string.qc_sdk_bind);
            TextView title = findViewById(R.id.title);
            title.setText(R.string.qc_sdk_bind_account);
        }

        // One watcher serves all three inputs; every edit recomputes the submit button state,
        // including the setText prefill that onCreate does in mode 1.
        TextWatcher contentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        };
        accountInput.addTextChangedListener(contentWatcher);
        // Focus marks the row selected for its highlighted background and hands a view lower in
        // the form to setupKeyboardScroll: the password row with 0 here, with 15 for the code
        // field, and the submit button with 30 for the password field.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                accountLayout.setSelected(hasFocus);
                if (hasFocus) {
                    if (passwordLayout != null) {
                        setupKeyboardScroll(passwordLayout, 0);
                    }
                }
            }
        });

        securityCodeInput.addTextChangedListener(contentWatcher);
        securityCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                codeLayout.setSelected(hasFocus);
                if (hasFocus) {
                    if (passwordLayout != null) {
                        setupKeyboardScroll(passwordLayout, 15);
                    }
                }
            }
        });

        passwordInput.addTextChangedListener(contentWatcher);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // ViewGroup.setSelected also sets every child, so the eye icon's state, which
                // records password visibility, is saved first and put back after the row changes,
                // keeping the flag intact if the icon sits in that row.
                boolean isvisible = showPwdImg.isSelected();
                passwordLayout.setSelected(hasFocus);
                showPwdImg.setSelected(isvisible);
                if (hasFocus) {
                    if (submitButton != null) {
                        setupKeyboardScroll(submitButton, 30);
                    }
                }
            }
        });
        //设置密码显示切换图标
        if (showPwdImg != null && QCSdkUIConfigUtil.getQcSdkEdtPwdHideShowSelectorImgPath() != null) {
            showPwdImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkEdtPwdHideShowSelectorImgPath());
        }
        showPwdImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state is the visibility flag: from false, the click switches
                // to HideReturnsTransformationMethod, showing plain text, and sets the flag true;
                // from true, it masks the text again and clears the flag.
                boolean isvisible = showPwdImg.isSelected();
                //判断密码是否显示
                passwordInput.setTransformationMethod(
                        !isvisible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());

                // 改变后，让光标在最后
                passwordInput.setSelection(passwordInput.getText().toString().length());
                showPwdImg.setSelected(isvisible?false:true);
            }
        });

        // Run once at the end so the button starts disabled while the fields are empty.
        updateSubmitButton();
    }

    private void startCountdown() {
        // Only the sendSmsCode callback calls this, after codeCountdown.button has been attached
        // in initRegisterViews.
        codeCountdown.start(getString(R.string.qc_sdk_login_fetch_code), 60);
    }

    /**
     * Only emptiness is checked here; formats are validated in submitRegister, and the protocol
     * box has no effect on enabling.
     */
    private void updateSubmitButton() {
        boolean enabled = (
                !TextUtils.isEmpty(accountInput.getText())
                        && !TextUtils.isEmpty(securityCodeInput.getText())
                        && !TextUtils.isEmpty(passwordInput.getText())
        );
        submitButton.setEnabled(enabled);
    }

    /**
     * activity hosts any dialog and the dispatched task, view supplies the window token for hiding
     * the keyboard, and clickSubmit true applies the fast-click guard; ProtocolAgreeRunnable
     * passes false because its resubmit follows the dialog rather than a fresh tap.
     */
    public void submitRegister(Activity activity, View view, boolean clickSubmit) {
        if (clickSubmit && ActivityUtil.isFastClick(0)) {
            return;
        }

        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // 判断协议是否选中
        if (protocolCheckBox != null && !protocolCheckBox.isChecked()) {
            // The callback carries this form, the target activity and the view so a later
            // agreement can resubmit to the same target; nothing is validated or sent on this
            // path.
            DialogUtil.showProtocolDialog(activity,
                    DialogTextUtil.getDialogText(activity),
                    getResources().getColor(android.R.color.transparent),
                    new ProtocolDialogCallback(this, activity, view));
            return;
        }

        String username = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        String smsCode = securityCodeInput.getText().toString();

        // Checks run phone, password, code, and the first failure stops submission. The phone must
        // be one optional leading plus followed by digits: "+12345" passes, while "123-45" and
        // "++1" fail.
        if (TextUtils.isEmpty(username) || !Pattern.matches("^\\+{0,1}[0-9]+$", username)) {
            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_phone));
            return;
        }
        // Passwords need 6 to 20 characters from letters, digits and _/+!@#:{}|%;^&*- so "abc123"
        // passes, "abc12" is too short and "abc 123" fails on the space. Phone and password errors
        // show as a dialog on activity, the code error as a centred toast.
        if(TextUtils.isEmpty(password)||!Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password)) {
            QCPlatformEx.getInstance().dialogToMessage(activity,CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_pwd));
            return;
        }
        // Exactly six digits are required, so "012345" passes and "12345" fails.
        if (TextUtils.isEmpty(smsCode) || !Pattern.matches("^\\d{6}$", smsCode)) {
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_code));
            return;
        }
        // Java's \d matches only ASCII digits and six digits stay below 1,000,000, so the value
        // fits an int; leading zeros are lost, so "012345" is sent as 12345.
        int code = 0;
        try {
            code = Integer.valueOf(smsCode);
        } catch (Exception e) {
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_code));
            return;
        }
        // Binding passes the session's current login type as the last dispatch argument, or
        // GuestBind when the session has none.
        if (this.mode == 1) {
            RegisterAccountTask.RegisterAccountParams taskParams = new RegisterAccountTask.RegisterAccountParams();
            taskParams.account = username;
            taskParams.password = password;
            taskParams.code = code;
            BaseTask.TaskType loginType = UserSession.getInstance().getLoginType();
            if (loginType != BaseTask.TaskType.None) {
                TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.RegisterAcct, taskParams, loginType);
            } else {
                TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.RegisterAcct, taskParams, BaseTask.TaskType.GuestBind);
            }
        } else {
            // Plain registration passes RegisterAcct in both type positions.
            RegisterAccountTask.RegisterAccountParams taskParams = new RegisterAccountTask.RegisterAccountParams();
            taskParams.account = username;
            taskParams.password = password;
            taskParams.code = code;
            TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.RegisterAcct, taskParams, BaseTask.TaskType.RegisterAcct);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Toggles the box, then recomputes submit state with the same emptiness rule as
     * updateSubmitButton, so the check state never disables the button.
     */
    public void onClickCheckBox(View view) {
        protocolCheckBox.setChecked(!protocolCheckBox.isChecked());
        boolean enabled = (
                !TextUtils.isEmpty(accountInput.getText())
                        && !TextUtils.isEmpty(securityCodeInput.getText())
                        && !TextUtils.isEmpty(passwordInput.getText())
        );
        submitButton.setEnabled(enabled);
    }

    /**
     * Guarded by isFastClick(2); an empty phone gets a toast asking for a number, a malformed one
     * gets a dialog, and only a number matching the submit-time pattern reaches requestSmsCode.
     */
    public void onClickRequestSecurityCodeButton(View button) {
        if (ActivityUtil.isFastClick(2)) {
            return;
        }
        String username = accountInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_login_input_phone_number));
            return;
        }
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", username)) {
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_phone));
            return;
        }

        requestSmsCode(username);
    }

    /**
     * Passes this activity as the target and true so quick repeated taps are dropped by the
     * fast-click guard.
     */
    public void onClickSubmitButton(View button) {
        submitRegister(this, button, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        QCLog.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        QCLog.d(TAG, "onCreate");
        super.onCreate(bundle);
        // The layout must be set before initRegisterViews looks up views.
        setContentView(R.layout.qcsdk_activity_register);
        // readIntentExtras and the ActivityUtil registration come before mode is read;
        // removeActivity in onDestroy undoes the registration.
        readIntentExtras(getIntent());
        ActivityUtil.addActivity(this);

        Intent intent = getIntent();
        // A missing extra gives 0, the plain registration mode.
        this.mode = intent.getIntExtra("mode", 0);
        initRegisterViews();

        // In mode 1 a prefilled account that matches the phone pattern gets a code request at
        // once; a non-matching one is only placed in the field.
        if (this.mode == 1) {
            String acct = intent.getStringExtra("acct");
            if (acct != null) {
                accountInput.setText(acct);
                if (Pattern.matches("^\\+{0,1}[0-9]+$", acct)) {
                    requestSmsCode(acct);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        QCLog.d(TAG, "onDestroy");
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    protected void onPause() {
        QCLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        QCLog.d(TAG, "onResume");
        super.onResume();
    }
}
