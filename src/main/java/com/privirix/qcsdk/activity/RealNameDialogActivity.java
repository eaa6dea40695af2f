/*
 * Collects a real name and ID card number on a dialog-style screen and sends them to
 * TaskDispatcher as a RealName task. onCreate sets the layout and reads the intent extras. It then
 * binds the views and styles them from QCSdkUIConfigUtil. A shared text watcher enables submit
 * only while both fields hold text. When the remote config enables manual certification, a
 * clickable tail of the explanation text opens ArtificialCertificationDialogActivity with the
 * typed values. The back button either closes every activity registered with ActivityUtil or, for
 * an unbound session of type 1, shows a dialog that offers logout.
 */
package com.privirix.qcsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.core.BaseTask.TaskType;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.core.TaskRealName.RealNameForm;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls initViews, layoutDialog, readIntentExtras and setupKeyboardScroll unqualified, so they
 * come from QCBaseActivity or its ancestors.
 */
public class RealNameDialogActivity extends QCBaseActivity {

    private static final String TAG = RealNameDialogActivity.class.getSimpleName();

    private TextView descTextView = null;
    private EditText nameEditText = null;
    private EditText idCardEditText = null;
    private Button submitButton = null;

    /**
     * A single instance is reused: each valid submit overwrites realName and cardNo on this same
     * object before it is dispatched.
     */
    RealNameForm realNameInfo = new RealNameForm();

    /**
     * Must run after setContentView, because findViewById can only resolve these ids once the
     * qcsdk_activity_real_name layout is set.
     */
    private void bindViews() {

        initViews();

        descTextView = findViewById(R.id.desc_tv);

        nameEditText = findViewById(R.id.input_name);
        idCardEditText = findViewById(R.id.input_id_card);
        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * Relies on bindViews having run, since it reads the bound fields and attaches listeners to
     * them. Each themed value is applied only when both the view and the value from
     * QCSdkUIConfigUtil are non-null; otherwise the layout's own appearance stays.
     */
    private void setupViews() {
        layoutDialog(60, 0);

        if (descTextView != null){
            descTextView.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }

        if (null != nameEditText){
            nameEditText.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
            nameEditText.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
        }

        if (null != idCardEditText){
            idCardEditText.setTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextColor());
            idCardEditText.setHintTextColor(QCSdkUIConfigUtil.getQcSdkEdtTextHintColor());
        }

        final LinearLayout inputNameLayout = findViewById(R.id.layout_input_name);
        final LinearLayout idCardLayout = findViewById(R.id.layout_id_card);
        ImageView nameImg = findViewById(R.id.name_img);
        ImageView idCardImg = findViewById(R.id.id_card_img);

        if (null != inputNameLayout) {
            if(null != QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath()){
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back
                // to setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputNameLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
                } else {
                    inputNameLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
                }
            }
        }

        if (null != idCardLayout) {
            if(null != QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath()){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    idCardLayout.setBackground(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
                } else {
                    idCardLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkEdtBackgroundPath());
                }
            }
        }

        if (null != nameImg ){
            if(null != QCSdkUIConfigUtil.getQcSdkRealNameEdtNameImgPath()){
                nameImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkRealNameEdtNameImgPath());
            }
        }

        if (null != idCardImg ){
            if(null != QCSdkUIConfigUtil.getQcSdkRealNameEdtIdCardImgPath()){
                idCardImg.setImageDrawable(QCSdkUIConfigUtil.getQcSdkRealNameEdtIdCardImgPath());
            }
        }

        // The remote flag picks which explanation string is shown. The same flag is read again for
        // the span range and inside onClick, so each read reflects the config at that moment.
        CharSequence cs = getText(ConfigManager.getInstance()
                .getRemoteConfig().isArtificialCertificationEnabled() ? R.string.qc_sdk_real_name_explain : R.string.qc_sdk_real_name_explain1);
        SpannableString spannableString = new SpannableString(cs);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Re-reading the flag makes the link do nothing if the config turned the feature
                // off after the text was built.
                if (!ConfigManager.getInstance().getRemoteConfig().isArtificialCertificationEnabled()) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);
                }
                // Uses the same rule as onClickSubmitButton: both fields must be non-empty before
                // moving on, otherwise a localized toast is shown and this screen stays.
                final String name = nameEditText.getText().toString();
                final String idCard = idCardEditText.getText().toString();
                if(TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)){
                    QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_input_info));
                }else{
                    Intent intent = new Intent(RealNameDialogActivity.this, ArtificialCertificationDialogActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("idCard", idCard);
                    intent.putExtra("isBackState",true);

                    ActivityUtil.startBaseActivity(RealNameDialogActivity.this, intent, 0);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                ds.setColor(QCSdkUIConfigUtil.getQcSdkAppPrivacyCLAUSE_COLOR());

                // Keeps the link in the configured clause colour but drops the default underline.
                ds.setUnderlineText(false);
            }
        };
        // The link covers the tail of the explanation text only when manual certification is enabled
        int startIndex = ConfigManager.getInstance().getRemoteConfig().isArtificialCertificationEnabled() ? cs.length()-5 : cs.length();
        // Worked example with the flag on and a 20-character text: startIndex is 15 and endIndex
        // is 19, so the link covers characters 15 to 18 and the last character stays plain. With
        // the flag off, both indexes equal the length, which gives a zero-length span at the end.
        int endIndex = ConfigManager.getInstance().getRemoteConfig().isArtificialCertificationEnabled() ? cs.length()-1 : cs.length();
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descTextView.setText(spannableString);
        // A transparent highlight removes the default coloured background that appears while the
        // link is pressed.
        descTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it, onClick is
        // never called.
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // edit texts
        TextWatcher onTextChanged = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit in either field re-checks the submit button through this single shared
                // watcher.
                updateSubmitState();
            }
        };
        nameEditText.addTextChangedListener(onTextChanged);
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Copies the field's focus into the wrapper layout's selected state.
                inputNameLayout.setSelected(hasFocus);
                if (hasFocus && null != submitButton) {
                    setupKeyboardScroll(submitButton,0);
                }
            }
        });
        idCardEditText.addTextChangedListener(onTextChanged);
        idCardEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                idCardLayout.setSelected(hasFocus);
                if (hasFocus && null != submitButton) {
                    // Focus on either field sets up keyboard scrolling against the submit button:
                    // the name field passes 0 and the ID field passes 35.
                    setupKeyboardScroll(submitButton,35);
                }
            }
        });

        // This first call sets the initial button state, because no text change has fired yet.
        updateSubmitState();
    }

    private void updateSubmitState() {
        // TextUtils.isEmpty counts only null or zero-length text as empty, so text made only of
        // spaces still enables the button.
        boolean enabled = !TextUtils.isEmpty(nameEditText.getText()) &&
                !TextUtils.isEmpty(idCardEditText.getText());
        submitButton.setEnabled(enabled);
    }

    @Override
    public void onClickBackButton(View v) {

        int loginType = UserSession.getInstance().getType();
        // Only an unbound session whose type is 1 gets the warning dialog; every other case closes
        // all registered activities at once.
        if (loginType == 1 && !UserSession.getInstance().isBound()) {
            AlertDialogBuilder.create(this, getString(R.string.qc_sdk_real_name_logout), getString(R.string.qc_sdk_real_name_warning))
                    .setPositiveButton(getString(R.string.qc_sdk_go_to_real_name), null)
                    .setNegativeButton(getString(R.string.qc_sdk_logout), new Runnable() {
                        @Override
                        public void run() {
                            // In this order, the handler sends the callback, logs out, closes
                            // every registered activity and then records the cancellation log.
                            QCPlatformEx.getInstance().callback(10, -1, "{}");
                            QCPlatformEx.getInstance().logout(RealNameDialogActivity.this);

                            ActivityUtil.finishAllActivities();
                            long timeInMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                            Map<String, String> params = new LinkedHashMap<>();
                            params.put("message", "\u5b9e\u540d\u8ba4\u8bc1\u53d6\u6d88");
                            params.put("level", "info");
                            // timestamp holds whole seconds and time holds milliseconds, both from
                            // one reading; for example, 12345678 ms gives "12345" and "12345678".
                            params.put("timestamp", timeInMillis / 1000 + "");
                            params.put("time", timeInMillis + "");
                            params.put("event", "realname");
                            // Only this logout record carries event_status, set to -1; the other
                            // records from this screen have no such key.
                            params.put("event_status", "-1");
                            QCPlatformEx.getInstance().addSlsLog(params);
                        }
                    }).show();
            // This record is sent as soon as the dialog is shown, before the user picks a button,
            // so it comes before any logout record.
            long timeInMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("message", "\u5b9e\u540d\u8ba4\u8bc1\uff0c\u8b66\u544a\uff1a\u672a\u8fdb\u884c\u5b9e\u540d\u8ba4\u8bc1\u7684\u8d26\u53f7\u5c06\u65e0\u6cd5\u8fdb\u884c\u6e38\u620f\uff01");
            params.put("level", "info");
            params.put("timestamp", timeInMillis / 1000 + "");
            params.put("time", timeInMillis + "");
            params.put("event", "realname");
            QCPlatformEx.getInstance().addSlsLog(params);
        }else{
            ActivityUtil.finishAllActivities();
        }
    }

    public void onClickSubmitButton(View v) {

        // Returns with no effect whenever ActivityUtil.isFastClick(0) is true.
        if (ActivityUtil.isFastClick(0)) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // The button is already disabled while either field is empty, but this check repeats so
        // that any call arriving with empty input still shows the toast instead of dispatching.
        final String name = nameEditText.getText().toString();
        final String idCard = idCardEditText.getText().toString();
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)){
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_input_info));
        }else{
            realNameInfo.realName = name;
            realNameInfo.cardNo = idCard;
            TaskType loginType = UserSession.getInstance().getLoginType();
            // The session's login type is passed as the last dispatch argument; when it is None,
            // RealName itself is passed in its place.
            if (loginType != TaskType.None) {
                TaskDispatcher.getInstance().dispatch(this, TaskType.RealName, realNameInfo,loginType);
            } else {
                TaskDispatcher.getInstance().dispatch(this,TaskType.RealName, realNameInfo,TaskType.RealName);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcsdk_activity_real_name);

        // The extras are read before the views are bound and styled.
        readIntentExtras(getIntent());

        bindViews();
        setupViews();

        // Registering here lets finishAllActivities close this screen. onDestroy removes it
        // again.
        ActivityUtil.addActivity(this);

        // Each time the screen is created, one record with a fixed message is sent under the
        // realname event.
        long timeInMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("message", "\u5df2\u6253\u5f00\u5b9e\u540d\u8ba4\u8bc1\u9875\u9762");
        params.put("level", "info");
        params.put("timestamp", timeInMillis / 1000 + "");
        params.put("time", timeInMillis + "");
        params.put("event", "realname");
        QCPlatformEx.getInstance().addSlsLog(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityUtil.removeActivity(this);
    }

}
