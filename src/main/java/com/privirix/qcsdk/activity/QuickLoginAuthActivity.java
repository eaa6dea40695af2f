/*
 * Shows the one-click login screen for a phone number passed in the intent and hands the login to
 * YiJianLoginDelegate. onCreate sets the layout, binds views, scales spacing and text to the
 * dialog height, registers with ActivityUtil and posts a snapshot of the default data SIM. The
 * submit path, performLogin, needs the protocol box checked; otherwise it opens the protocol
 * dialog, and confirming it (through PrivacyConfirmCallback and ConfirmRunnable) calls
 * performLogin again. It then compares the data SIM with the snapshot and either calls loginAuth
 * or restarts login elsewhere. onDestroy unregisters the screen, stops the spinner and clears the
 * delegate's screen flag.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;
import com.privirix.qcsdk.util.DialogTextUtil;
import com.privirix.qcsdk.util.DialogUtil;
import com.privirix.qcsdk.util.SimCardUtil;
import com.privirix.qcsdk.view.LoadingImageView;
import com.privirix.qcsdk.view.ProtocolView;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuickLoginAuthActivity extends QCBaseActivity {

    /**
     * Log tag; the SIM snapshot and the submit path log through it at error level.
     */
    private static final String TAG = QuickLoginAuthActivity.class.getSimpleName();
    private Button submitButton = null;
    private TextView tipText = null;
    private LoadingImageView loadingImageView = null;
    private ProtocolView protocolView = null;
    private RelativeLayout protocolLayout = null;
    /**
     * Package-private so ConfirmRunnable can flip it through PrivacyConfirmCallback; bindViews
     * calls setButtonDrawable on it without a null check, so the layout must provide it.
     */
    CheckBox protocolCheckBox = null;
    private TextView otherLoginView = null;

    /**
     * Carrier code from the intent extra "operator"; only "CM", "CU" and "CT" select a slogan, and
     * it is passed to the protocol text builder in both adjustLayout and performLogin.
     */
    private String operator = null;

    /**
     * Default data SIM id captured once after creation; it stays -1 when the SIM was not ready, so
     * any later id other than -1 sends performLogin down the SIM-changed path.
     */
    private int lastSubId = -1;
    /**
     * Read fresh on every performLogin call and compared with lastSubId.
     */
    private int curSubId = -1;
    /**
     * This field and the two counts below are filled once in the posted snapshot and only logged;
     * performLogin asks SimCardUtil for the mobile data state again instead of reading this field.
     */
    private boolean mobileEnabled = true;
    private int simCount = 1;
    private int simUsedCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // The layout must be in place before bindViews, whose lookups would otherwise return null.
        setContentView(R.layout.qcsdk_activity_quicklogin);

        readIntentExtras(getIntent());
        // Binding must come before adjustLayout, which uses protocolLayout without a null check.
        bindViews();
        adjustLayout();

        // Paired with removeActivity in onDestroy.
        ActivityUtil.addActivity(this);

        // The no-argument Handler uses the main looper here, so the SIM queries run on the UI
        // thread after onCreate returns; a submit tap before then would compare against lastSubId
        // still at -1.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // When the SIM is not ready, all five fields keep their initial values.
                if(SimCardUtil.isSimReady(QuickLoginAuthActivity.this))
                {
                    curSubId = SimCardUtil.getDefaultDataSimId(QuickLoginAuthActivity.this);
                    lastSubId = curSubId;
                    mobileEnabled = SimCardUtil.isMobileDataEnabled(QuickLoginAuthActivity.this);
                    simCount = SimCardUtil.getPhoneCount(QuickLoginAuthActivity.this);
                    simUsedCount = SimCardUtil.getActiveSimCount(QuickLoginAuthActivity.this);
                    QCLog.e(TAG, "curDataSubId：" + curSubId);
                    QCLog.e(TAG, "isMobileEnabled：" + mobileEnabled);
                    QCLog.e(TAG, "sSimCount：" + simCount);
                    QCLog.e(TAG, "sSimUsedCount：" + simUsedCount);
                }
            }
        });

        // timestamp is whole seconds by integer division, e.g. 5999 ms gives 5, while time keeps
        // the milliseconds; the LinkedHashMap keeps the fields in insertion order.
        long currentTsMs = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> item = new LinkedHashMap<>();
        item.put("message", "已打开一键登录页面");
        item.put("level", "info");
        item.put("timestamp", "" + (currentTsMs / 1000));
        item.put("time", "" + currentTsMs);
        item.put("event", "login");
        QCPlatformEx.getInstance().addSlsLog(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
        // Stops the spinner that performLogin may have started.
        stopLoading();
        // The one-click guard covers this screen's lifetime; once it is gone a new login may start.
        YiJianLoginDelegate.getInstance().setIsActivityClose();
    }

    private void adjustLayout() {
        layoutDialog(105, 45);

        // 原始参数
        int logoLayoutHeightInPortrait = this.portraitHeight * 15 / 450;
        // Each portrait value is a share of a 450 base, portraitHeight * k / 450, truncated by
        // integer division.
        int submitButtonLayoutHeightInPortrait = this.portraitHeight * 51 / 450;
        int topSpanLayoutHeightInPortrait = this.portraitHeight * 18 / 450;
        int accountLayoutTopMarginInPortrait = this.portraitHeight * 25 / 450;
        int middleSpanLayoutHeightInPortrait = this.portraitHeight * 20 / 450;

        int accountTextSizeInPortrait = this.portraitHeight * 30 / 450;
        int tipTextSizeInPortrait = this.portraitHeight * 13 / 450;

        // 目标参数 (竖屏下的间距按高度再缩放一次)
        int logoLayoutHeight = logoLayoutHeightInPortrait * this.portraitHeight / 450;
        // Button height and both text sizes keep the single scaling.
        int submitButtonLayoutHeight = submitButtonLayoutHeightInPortrait;
        // Spacing values are scaled a second time: with portraitHeight 300 the top span is
        // 300*18/450 = 12, then 12*300/450 = 8, while at 450 both steps leave 18.
        int topSpanLayoutHeight = topSpanLayoutHeightInPortrait * this.portraitHeight / 450;
        int accountLayoutTopMargin = accountLayoutTopMarginInPortrait * this.portraitHeight / 450;
        int middleSpanLayoutHeight = middleSpanLayoutHeightInPortrait * this.portraitHeight / 450;

        int accountTextSize = accountTextSizeInPortrait;
        int sloganTextSize = tipTextSizeInPortrait;

        // Landscape uses a 340 base and truncates before the second multiply. With landscapeHeight
        // 170, 170*15/340 = 7, then 7*170/340 = 3.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // landscapeHeight is read only in this branch, and every portrait value set above is
            // overwritten here.
            int originalScreenHeight = 340;

            logoLayoutHeight = landscapeHeight * 15 / originalScreenHeight * landscapeHeight / originalScreenHeight;
            // The button height and text sizes are scaled once here too.
            submitButtonLayoutHeight = landscapeHeight * 51 / originalScreenHeight;
            topSpanLayoutHeight = landscapeHeight * 18 / originalScreenHeight * landscapeHeight / originalScreenHeight;
            accountLayoutTopMargin = landscapeHeight * 25 / originalScreenHeight * landscapeHeight / originalScreenHeight;
            middleSpanLayoutHeight = landscapeHeight * 20 / originalScreenHeight * landscapeHeight / originalScreenHeight;

            accountTextSize = landscapeHeight * 30 / originalScreenHeight;
            sloganTextSize = landscapeHeight * 13 / originalScreenHeight;
        }

        if (titleView != null)
        {
            // The casts require each view's parent to be a LinearLayout; any other parent type
            // throws ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // Layout params take pixels, so the dp values go through dp2Pix, while text sizes are
            // set in dp units directly.
            params.bottomMargin = ActivityUtil.dp2Pix(this, topSpanLayoutHeight);
            titleView.setLayoutParams(params);

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, accountTextSize);
        }

        // Each view is looked up and adjusted only if present; protocolLayout below is the
        // exception.
        RelativeLayout layoutSubmit = findViewById(R.id.btn_submit_layout);
        if (layoutSubmit != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutSubmit.getLayoutParams();
            params.topMargin = ActivityUtil.dp2Pix(this, accountLayoutTopMargin);
            params.height = ActivityUtil.dp2Pix(this, submitButtonLayoutHeight);
            layoutSubmit.setLayoutParams(params);
        }

        LinearLayout loginMethodLayout = findViewById(R.id.sub_layout_acct);
        if (loginMethodLayout != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginMethodLayout.getLayoutParams();
            params.topMargin = ActivityUtil.dp2Pix(this, middleSpanLayoutHeight);
            loginMethodLayout.setLayoutParams(params);
        }

        if (otherLoginView != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) otherLoginView.getLayoutParams();
            params.topMargin = ActivityUtil.dp2Pix(this, logoLayoutHeight);
            otherLoginView.setLayoutParams(params);
        }

        getIntent().getStringExtra("content");
        // securityNum becomes the title text; a missing extra gives null, which TextView shows as
        // empty.
        String securityNum = getIntent().getStringExtra("securityNum");
        operator = getIntent().getStringExtra("operator");

        if (titleView != null)
        {
            titleView.setText(securityNum);
            titleView.setTextColor(QCSdkUIConfigUtil.getQcSdkYJNumberColor());
        }

        if (tipText != null)
        {
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sloganTextSize);
            tipText.setTextColor(QCSdkUIConfigUtil.getQcSdkYJSloganTextColor());

            // Any other operator, including null, leaves the slogan from the layout.
            if ("CM".equals(operator))
            {
                tipText.setText(getString(R.string.qc_sdk_quick_login_slogan_cm));
            } else if ("CU".equals(operator))
            {
                tipText.setText(getString(R.string.qc_sdk_quick_login_slogan_cu));
            } else if ("CT".equals(operator))
            {
                tipText.setText(getString(R.string.qc_sdk_quick_login_slogan_ct));
            }

        }

        if (protocolView != null)
        {
            protocolView.setText(DialogTextUtil.buildProtocolText(this, operator));
        }


        if (protocolCheckBox != null)
        {
            // The configured selector replaces the background only when it is non-null; below API
            // 16 the older setBackgroundDrawable is used, because setBackground does not exist
            // there.
            if(QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath() != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    protocolCheckBox.setBackground(QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath());
                } else
                {
                    protocolCheckBox.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkAppPrivacyCheckSelectorImgPath());
                }}

            // Each screen starts unchecked, so the first submit shows the protocol dialog unless
            // the user ticks the box.
            protocolCheckBox.setChecked(false);
        }


        if (submitButton != null)
        {
            submitButton.setEnabled(true);
        }

        // 用于显示一键登陆界面中的 "其它登陆方式"
        if (otherLoginView != null)
        {
            otherLoginView.setTextColor(QCSdkUIConfigUtil.getQcSdkYJOhterLogBtnTextColor());
        }

        // Tapping anywhere on the protocol row flips the box; protocolLayout is not null-checked,
        // so it relies on the layout providing it.
        protocolLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickCheckBox(v);
            }
        });
    }

    private void bindViews()
    {
        initViews();

        otherLoginView = findViewById(R.id.btn_OtherLogin);
        submitButton = findViewById(R.id.btn_submit);
        tipText = findViewById(R.id.tv_tip);
        loadingImageView = findViewById(R.id.loadingImageView);
        protocolView = findViewById(R.id.tv_protocolView);

        protocolLayout = findViewById(R.id.layout_check_box_protocol);

        protocolCheckBox = findViewById(R.id.check_box_protocol);
        // An empty ColorDrawable hides the default check mark, so the box shows only its
        // background.
        protocolCheckBox.setButtonDrawable(new ColorDrawable());
    }


    /**
     * 点击登录按钮以后,在登陆成功以后移交登陆结果处理逻辑
     * @param activity
     * @param view
     * @param needClick 是否需要检测这个按钮连续点击
     */
    public void performLogin(Activity activity, View view, boolean needClick) {

        // Submit passes needClick true to debounce taps; ConfirmRunnable passes false, so the
        // re-entry after the dialog is not dropped by the debounce.
        if (needClick && ActivityUtil.isFastClick(0)) {
            return;
        }

        if(protocolCheckBox != null)
        {
            // An unchecked box means no login yet: the protocol dialog gets a
            // PrivacyConfirmCallback holding this screen and the caller's activity and view, and
            // confirming it re-enters here with the box flipped to checked.
            if(!protocolCheckBox.isChecked()) {
                DialogUtil.showProtocolDialog(activity, DialogTextUtil.buildProtocolText(activity, operator),
                        getResources().getColor(android.R.color.transparent), new PrivacyConfirmCallback(this, activity, view));
                return;
            }
        }

        if(loadingImageView != null)
        {
            // The spinner stays on through the SIM check and any dialog shown below; onDestroy
            // stops it when the screen closes.
            loadingImageView.startLoading();
        }

        {
            // Example: the snapshot saw sub 1 and data was switched to sub 2, so 2 != 1 and the
            // branch below runs.
            curSubId = SimCardUtil.getDefaultDataSimId(activity.getApplicationContext());
            QCLog.e(TAG, "curDataSubId：" + curSubId);
            if (lastSubId != curSubId) {
                // With mobile data on and the delegate reporting verification available, this
                // screen is finished, the delegate's flag is cleared and login restarts on another
                // activity.
                if (SimCardUtil.isMobileDataEnabled(activity.getApplicationContext()) &&
                        YiJianLoginDelegate.getInstance().checkVerifyEnable(activity.getApplicationContext())) {
                    // 关闭当前 Activity
                    ActivityUtil.finishActivity(this);
                    // 设置 Activity 已经被关闭
                    YiJianLoginDelegate.getInstance().setIsActivityClose();
                    // 切换 SIM 卡以后,直接选择其他配置开始登陆
                    Activity dispActivity = ActivityUtil.getCurrentActivity();
                    // Same fallback order as ConfirmRunnable, without the dialog's own activity.
                    if (dispActivity == null || dispActivity.isFinishing()) {
                        // 通过 TaskDispatcher 获取一个有效的中转 Activity
                        dispActivity = TaskDispatcher.getInstance().getFallbackActivity();
                    }
                    // 完成其他处理
                    YiJianLoginDelegate.getInstance().login(dispActivity);
                    // Returning skips the loginAuth call at the end.
                    return;
                } else {
                    // 切换 SIM 卡可能出现问题的时候,提示用户直接使用其他方式登陆
                    DialogUtil.showConfirm(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_reminder),
                            CtxUtil.getLocalizedString(R.string.qc_sdk_hint_login_phone_changed),
                            CtxUtil.getLocalizedString(R.string.qc_sdk_direct_login),
                            CtxUtil.getLocalizedString(R.string.qc_sdk_retry_gain), new Runnable() {
                                // Otherwise the user is asked: this first runnable retries
                                // loginAuth on the caller's activity, and the second closes this
                                // screen and restarts login as in the branch above; both hop to
                                // the UI thread through CtxUtil.runOnUIThread.
                                @Override
                                public void run() {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // lastSubId is never updated, so while the data SIM
                                            // stays changed a later submit reaches this dialog
                                            // again.
                                            YiJianLoginDelegate.getInstance().loginAuth(activity);
                                        }
                                    });
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 关闭当前 Activity
                                            ActivityUtil.finishActivity(QuickLoginAuthActivity.this);
                                            // 设置 Activity 已经被关闭
                                            YiJianLoginDelegate.getInstance().setIsActivityClose();
                                            // 切换 SIM 卡以后,直接选择其他配置开始登陆
                                            Activity dispActivity = ActivityUtil.getCurrentActivity();
                                            if (dispActivity == null || dispActivity.isFinishing()) {
                                                // 通过 TaskDispatcher 获取一个有效的中转 Activity
                                                dispActivity = TaskDispatcher.getInstance().getFallbackActivity();
                                            }
                                            // 完成其他处理
                                            YiJianLoginDelegate.getInstance().login(dispActivity);
                                        }
                                    });
                                }
                            }, true);
                    // Returns without loginAuth; the dialog's buttons decide what happens next.
                    return;
                }
            }
        }

        // Reached only with the box checked or absent and the data SIM unchanged since creation.
        YiJianLoginDelegate.getInstance().loginAuth(activity);
    }

    public void stopLoading()
    {
        // Does nothing when the layout lacks the loading view.
        if(loadingImageView != null) {
            loadingImageView.stopLoading();
        }
    }

    /**
     * 点击back
     *
     */
    @Override
    public void onClickBackButton(View view)
    {


        // 关闭对话框
        super.onClickBackButton(view);

        // 调回游戏
        QCPlatformEx.getInstance().callback(2, -1, "{}");

        // Same log fields as onCreate's, plus event_status -1 for this cancel.
        long currentTsMs = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> item = new LinkedHashMap<>();
        item.put("message", "登录取消");
        item.put("level", "info");
        item.put("timestamp", "" + (currentTsMs / 1000));
        item.put("time", "" + currentTsMs);
        item.put("event", "login");
        item.put("event_status", "-1");
        QCPlatformEx.getInstance().addSlsLog(item);
    }

    /**
     * 点击其它登陆方式
     * @param v
     */
    public void onClickOtherLoginButton(View v)
    {
        // A rejected tap returns before the normal-login activity is started.
        if (ActivityUtil.isFastClick(5))
        {
            return;
        }

        Intent intent = new Intent(this, NormalLoginDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 把服务状态传递过去
        intent.putExtra("serviceEnabled", true);
        // 告知返回的时候,需要调用返回方式登陆
        intent.putExtra("isBackState", true);
        // Both extras are always true when started from this screen.
        ActivityUtil.startBaseActivity(this, intent, 0);
    }


    /**
     * 点击登录
     * @param v
     */
    public void onClickSubmitButton(View v)
    {
        // Turns on the fast-click guard, unlike the ConfirmRunnable path.
        performLogin(this, v, true);
    }


    /**
     * 勾选 协议
     * @param b
     */
    public void onClickCheckBox(View b)
    {
        // Same toggle that ConfirmRunnable performs; the protocol row's listener set in
        // adjustLayout also routes here.
        protocolCheckBox.setChecked(!protocolCheckBox.isChecked());
    }

}
