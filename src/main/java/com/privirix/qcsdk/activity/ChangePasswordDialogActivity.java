/*
 * Collects a phone number, an SMS code and a new password, checks them, and hands a ChangePassword
 * task to TaskDispatcher. onCreate reads the extras, then bindViews fills the view fields, and
 * only after that does setupViews style and wire them, since every listener and style step reads
 * those fields. Every edit in any of the three inputs re-evaluates whether submit is enabled. The
 * request-code button starts the countdown only on a non-null reply from
 * AccountManager.sendSmsCode. The submit handler validates all three fields again before
 * dispatching, because an enabled button only proves they are non-empty.
 */
package com.privirix.qcsdk.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.BaseTask.TaskType;
import com.privirix.qcsdk.core.ChangePasswordTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.SecurityCodeCountdown;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 修改密码：手机号、短信验证码与新密码，提交 ChangePassword 任务。Extra: isBackState.
 */
public class ChangePasswordDialogActivity extends QCBaseActivity {

    private static final String TAG = ChangePasswordDialogActivity.class.getSimpleName();

    /**
     * These stay null until bindViews runs, so any method that touches them must run after it.
     */
    private EditText accountInput = null;
    private EditText securityCodeInput = null;
    private EditText passwordInput = null;
    private Button submitButton = null;

    /**
     * Created with the activity; bindViews later hands it the request-code button, which
     * codeCountdown.start then works on.
     */
    private SecurityCodeCountdown codeCountdown = new SecurityCodeCountdown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QCLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, because findViewById searches the content view
        // set here.
        setContentView(R.layout.qcsdk_activity_change_password);

        // Extras are read before any view is built.
        readIntentExtras(getIntent());

        bindViews();
        setupViews();

        // Paired with removeActivity in onDestroy, so ActivityUtil's record of this screen lasts
        // as long as the activity does.
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        QCLog.d(TAG, "onDestroy");
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    private void bindViews() {
        // The base-class views are bound first, then this screen's own inputs and buttons.
        initViews();
        accountInput = findViewById(R.id.input_account);
        securityCodeInput = findViewById(R.id.input_security_code);
        passwordInput = findViewById(R.id.input_password);
        codeCountdown.button = findViewById(R.id.btn_request_security_code);
        submitButton = findViewById(R.id.btn_submit);
    }

    private void setupViews() {
        layoutDialog(35, 0);

        final LinearLayout accountLayout = findViewById(R.id.acct_layout);
        final LinearLayout codeLayout = findViewById(R.id.layout_input_code);
        final LinearLayout passwordLayout = findViewById(R.id.layout_input_password);
        final ImageView showPwdImg = findViewById(R.id.iv_qc_show_pwd);

        // Applies the configured text and hint colours to all three inputs alike.
        for (EditText input : new EditText[]{accountInput, securityCodeInput, passwordInput}) {
            input.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
            input.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
        }
        // The row backgrounds are replaced only when a drawable is configured; with null, each row
        // keeps its layout background.
        if (QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath() != null) {
            accountLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            codeLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
            passwordLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
        }
        // styleIcon does nothing when the icon view is missing or no drawable is configured.
        styleIcon(R.id.input_account_img, QCSdkUIConfigUtil.getQcSdkEdtPhoneImgPath());
        styleIcon(R.id.input_code_img, QCSdkUIConfigUtil.getQcSdkEdtCodeImgPath());
        styleIcon(R.id.input_password_img, QCSdkUIConfigUtil.getQcSdkEdtPasswordImgPath());
        if (codeCountdown.button != null) {
            codeCountdown.button.setTextColor(QCSdkUIConfigUtil.getQcSdkSmallBtnTextColor());
        }
        // The eye icon's selected state is what the click handler below reads as "password shown",
        // so the configured drawable is used as a selector.
        if (QCSdkUIConfigUtil.getQcSdkEdtPwdHideShowSelectorImgPath() != null) {
            showPwdImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkEdtPwdHideShowSelectorImgPath());
        }

        // Only afterTextChanged does work, so the button state follows each finished edit in any
        // field.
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
        // One listener serves all three inputs; any view that is neither the account nor the code
        // input is mapped to the password row.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The password row's selected state reaches the eye icon too, so it is kept.
                boolean pwdVisible = showPwdImg.isSelected();
                View row = v == accountInput ? accountLayout : (v == securityCodeInput ? codeLayout : passwordLayout);
                row.setSelected(hasFocus);
                // Restores the eye icon's state saved above, so a focus change cannot flip the
                // password's visibility marker.
                showPwdImg.setSelected(pwdVisible);
                if (hasFocus) {
                    // Only gaining focus calls setupKeyboardScroll, with submitButton as its
                    // target; losing focus does nothing here.
                    setupKeyboardScroll(submitButton, 0);
                }
            }
        };
        for (EditText input : new EditText[]{accountInput, securityCodeInput, passwordInput}) {
            input.addTextChangedListener(contentWatcher);
            input.setOnFocusChangeListener(focusListener);
        }

        showPwdImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state is the single record of visibility. Example: not
                // selected gives visible true, HideReturnsTransformationMethod shows plain text,
                // and the icon becomes selected.
                boolean visible = !showPwdImg.isSelected();
                passwordInput.setTransformationMethod(visible
                        ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Moves the cursor back to the end of the text after the transformation is
                // swapped.
                passwordInput.setSelection(passwordInput.getText().length());
                showPwdImg.setSelected(visible);
            }
        });

        // Sets the initial state: with all three fields empty the button starts disabled.
        updateSubmitButton();
    }

    private void styleIcon(int id, Drawable drawable) {
        ImageView icon = findViewById(id);
        if (icon != null && drawable != null) {
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Enabled only when all three fields are non-empty.
     */
    private void updateSubmitButton() {
        // Example: account "12345", code empty, password "abc" gives false, so the button stays
        // disabled until a code is typed.
        submitButton.setEnabled(!TextUtils.isEmpty(accountInput.getText())
                && !TextUtils.isEmpty(securityCodeInput.getText())
                && !TextUtils.isEmpty(passwordInput.getText()));
    }

    /**
     * Checks run in order: fast repeat click, then empty phone (toast), then format (dialog); only
     * a phone that passes all of them reaches sendSmsCode with the purpose "change_password".
     */
    public void onClickRequestSecurityCodeButton(View button) {
        // A fast repeat click returns here, so a double tap sends a single request.
        if (ActivityUtil.isFastClick(2)) {
            return;
        }
        String phone = accountInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_login_input_phone_number));
            return;
        }
        // Accepts an optional leading plus followed by one or more digits: "+8612345" passes,
        // "86-123" and a lone "+" fail.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", phone)) {
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_phone));
            return;
        }
        // The countdown starts only on a non-null result, so a failed request can be retried.
        AccountManager.getInstance().sendSmsCode(this, phone, "change_password", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                if (result != null) {
                    // Starts the countdown with the fetch-code label and the value 60.
                    codeCountdown.start(getString(R.string.qc_sdk_login_fetch_code), 60);
                }
            }
        });
    }

    /**
     * Same checks as registration: phone, password of 6 to 20 allowed characters, six-digit code.
     */
    public void onClickSubmitButton(View v) {
        // A fast repeat click ends here before any validation or dispatch.
        if (ActivityUtil.isFastClick(0)) {
            return;
        }
        // The keyboard is hidden from the clicked view's window before any message is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String phone = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        String smsCode = securityCodeInput.getText().toString();
        // The phone is checked again because the button is enabled on non-empty text alone.
        if (TextUtils.isEmpty(phone) || !Pattern.matches("^\\+{0,1}[0-9]+$", phone)) {
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_phone));
            return;
        }
        // Allows 6 to 20 characters drawn from digits, letters, underscore and the listed symbols:
        // "abc12" fails on length, "abc 123" fails on the space, "abc_123" passes.
        if (TextUtils.isEmpty(password) || !Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password)) {
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_pwd));
            return;
        }
        // Exactly six digits: "012345" passes, "12345" and "1234567" fail.
        if (TextUtils.isEmpty(smsCode) || !Pattern.matches("^\\d{6}$", smsCode)) {
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_input_code));
            return;
        }

        ChangePasswordTask.ChangePasswordParams params = new ChangePasswordTask.ChangePasswordParams();
        params.account = phone;
        params.password = password;
        // The code was matched as six digits, so parseInt cannot fail here and the value is at
        // most 999999.
        params.code = Integer.parseInt(smsCode);
        // During a login flow the session's login type is passed on, so the task binds the
        // account; otherwise ChangePassword itself, after which it logs out.
        TaskType loginType = UserSession.getInstance().getLoginType();
        // The fourth argument is chosen from the session. Example: a login type of None sends
        // ChangePassword; any other login type is passed through unchanged.
        TaskDispatcher.getInstance().dispatch(this, TaskType.ChangePassword, params,
                loginType != TaskType.None ? loginType : TaskType.ChangePassword);
    }
}
