/*
 * Runs a payment dialog: onCreate parses the JSON "params" Intent extra and checks that every key
 * in requiredParams is present. Only then does it keep the object in payParams, add a gameId if
 * needed, and fill in the price, currency symbol, description and hint texts. The three radio
 * handlers and initPayViews keep the group's checked id, bold or normal text, colours and selected
 * layout states in step. The pay button reads that checked id and hands payParams to
 * AccountManager.pay. The back button finishes the dialog and reports a status "2" result through
 * QCPlatformEx.callback.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值对话框。
 * 启动该对话框需通过 Intent 的 "params" 传递支付参数。
 */

public class PayDialogActivity extends QCBaseActivity {

    /**
     * Log tag shared by Log and QCLog calls in this class.
     */
    private static final String TAG = PayDialogActivity.class.getSimpleName();

    /**
     * Assigned in initPayViews; every click handler reads or sets its checked id, so onCreate must
     * have run initPayViews before any click.
     */
    private RadioGroup payMethodGroup = null;
    private TextView alipayText;
    private TextView wechatText;
    private TextView pcreditText;

    private LinearLayout alipayLayout;
    private LinearLayout wechatLayout;
    private LinearLayout pcreditLayout;


    /**
     * 参数列表。
     */
    private JSONObject payParams;

    /**
     * 调用支付接口必须携带的参数。
     */
    private final String[] requiredParams = {"account", "roleId", "productId", "productDesc", "gameOrderId", "price"};


    /**
     * 在页面上显示支付相关信息。
     */
    private void showPayInfo(){
        // One variable is reused in turn for the price, currency symbol and title views.
        TextView txtView;
        try {
            txtView = findViewById(R.id.price);
            txtView.setText(payParams.getString("price"));
            txtView.setTextColor(QCSdkUIConfigUtil.getQcSdkPayPriceTextColor());
            txtView = findViewById(R.id.currency_symbol);
            // Missing currency defaults to "CNY", and then the symbol view keeps whatever text the
            // layout gives it. For another ISO 4217 code such as "USD", Currency.getInstance
            // supplies the symbol. An unknown code throws IllegalArgumentException, which this
            // method's JSONException catch does not handle, so it reaches onCreate's general catch
            // and the title and hints stay unset.
            String currencyCode =  payParams.optString("currency", "CNY");
            if(!"CNY".equals(currencyCode)){
                Currency currencyInstance = Currency.getInstance(currencyCode);
                Log.i(TAG, "currency：" + currencyCode + ", currencySymbol：" + currencyInstance.getSymbol());
                // getSymbol() formats for the device's default locale, so the same code can show
                // different symbols on different devices.
                txtView.setText(currencyInstance.getSymbol());
            }
            // The null check guards only the colour call; the symbol assignment above already used
            // the view.
            if(txtView != null){
                txtView.setTextColor(QCSdkUIConfigUtil.getQcSdkPayPriceTextColor());
            }
            // Reading productDesc with getString throws JSONException if the key is absent, which
            // skips all remaining views. onCreate only calls here after confirming the key exists.
            final String productDesc = payParams.getString("productDesc");
            txtView = findViewById(R.id.title);
            txtView.setText(productDesc);
            // The description title takes focus when the dialog opens.
            txtView.requestFocus();
            txtView.setTextColor(QCSdkUIConfigUtil.getQcSdkPayProductDescTextColor());

            TextView alipayHintView = findViewById(R.id.pay_desc_alipay);
            TextView wechatHintView = findViewById(R.id.pay_desc_wechat);
            TextView pcreditHintView = findViewById(R.id.pay_desc_pcredit);
            // Colouring tolerates a layout without a given hint view.
            if(alipayHintView != null) {
                alipayHintView.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }
            if(wechatHintView != null) {
                wechatHintView.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }
            if(pcreditHintView != null) {
                pcreditHintView.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }

            // Hint texts arrive as separate Intent extras, not inside the params JSON.
            // TextUtils.isEmpty is true for both null and "", so a missing or empty hint hides its
            // view.
            Intent intent = getIntent();
            String alipayHint = intent.getStringExtra("alipayHint");
            String wechatHint = intent.getStringExtra("wechatHint");
            String pcreditHint = intent.getStringExtra("pcreditHint");

            if(TextUtils.isEmpty(alipayHint)) {
                alipayHintView.setVisibility(View.GONE);
            } else {
                alipayHintView.setVisibility(View.VISIBLE);
                alipayHintView.setText(alipayHint);
            }
            if(TextUtils.isEmpty(wechatHint)) {
                wechatHintView.setVisibility(View.GONE);
            } else {
                wechatHintView.setVisibility(View.VISIBLE);
                wechatHintView.setText(wechatHint);
            }
            if(TextUtils.isEmpty(pcreditHint)){
                pcreditHintView.setVisibility(View.GONE);
            } else {
                pcreditHintView.setVisibility(View.VISIBLE);
                pcreditHintView.setText(pcreditHint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化支付相关UI元素。
     */
    private void initPayViews(){
        alipayText = findViewById(R.id.tv_pay_alipay);
        wechatText = findViewById(R.id.tv_pay_wechat);
        pcreditText = findViewById(R.id.tv_pay_pcredit);

        alipayLayout = findViewById(R.id.layout_pay_alipay);
        wechatLayout = findViewById(R.id.layout_pay_wechat);
        pcreditLayout = findViewById(R.id.layout_pay_pcredit);


        // Called after the six text and layout fields are looked up.
        initViews();
        layoutDialog(45, 0);
        // The same configured selector drawable is applied to each of the three layouts only when
        // the config returns one. setBackground exists from API 16 (JELLY_BEAN); older devices use
        // setBackgroundDrawable.
        if(alipayLayout != null && QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                alipayLayout.setBackground(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            } else {
                alipayLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            }
        }
        if(wechatLayout != null && QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                wechatLayout.setBackground(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            } else {
                wechatLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            }
        }
        if(pcreditLayout != null && QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pcreditLayout.setBackground(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            } else {
                pcreditLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            }

        }

        // Mirrors the radio button checked in the layout into text style and selection, the same
        // way the click handlers do. If nothing is checked (-1), no branch matches and no style or
        // selection is applied.
        payMethodGroup = findViewById(R.id.group_methods);
        final int checkedId = payMethodGroup.getCheckedRadioButtonId();
        // The alipay and wechat branches fall through to the shared line at the end that deselects
        // the pcredit layout. The pcredit branch sets all three states itself and returns early.
        if(checkedId == R.id.pay_radio_alipay){
            alipayText.setTypeface(null, Typeface.BOLD);
            wechatText.setTypeface(null, Typeface.NORMAL);
            pcreditText.setTypeface(null, Typeface.NORMAL);

            alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
            wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

            alipayLayout.setSelected(true);
            wechatLayout.setSelected(false);
        } else if(checkedId == R.id.pay_radio_wechat){
            alipayText.setTypeface(null, Typeface.NORMAL);
            wechatText.setTypeface(null, Typeface.BOLD);
            pcreditText.setTypeface(null, Typeface.NORMAL);

            alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
            pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

            alipayLayout.setSelected(false);
            wechatLayout.setSelected(true);

        } else if(checkedId == R.id.pay_radio_pcredit){
            alipayText.setTypeface(null, Typeface.NORMAL);
            wechatText.setTypeface(null, Typeface.NORMAL);
            pcreditText.setTypeface(null, Typeface.BOLD);

            alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());

            alipayLayout.setSelected(false);
            wechatLayout.setSelected(false);
            pcreditLayout.setSelected(true);
            return;
        } else {
            return;
        }

        // Reached only from the alipay or wechat branch.
        pcreditLayout.setSelected(false);
    }

    /**
     * 选择支付宝支付。
     */
    public void onClickAlipayRadio(View view) {
        // Checking the group is what onClickPayButton later reads; the styling and selected states
        // below only change the look.
        payMethodGroup.check(R.id.pay_radio_alipay);

        alipayText.setTypeface(null, Typeface.BOLD);
        wechatText.setTypeface(null, Typeface.NORMAL);
        pcreditText.setTypeface(null, Typeface.NORMAL);

        alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
        wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

        alipayLayout.setSelected(true);
        wechatLayout.setSelected(false);
        pcreditLayout.setSelected(false);

        // The log gets seconds and milliseconds from the same reading: for now = 12345678 ms,
        // "timestamp" is "12345" and "time" is "12345678".
        long now = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        // LinkedHashMap keeps the keys in the order they are put, so each log entry has a fixed
        // field order.
        Map<String, String> msgMap = new LinkedHashMap<String, String>();
        msgMap.put("message", "已打开支付页面，选择了支付宝支付方式");
        msgMap.put("level", "debug");
        msgMap.put("timestamp", "" + (now / 1000));
        msgMap.put("time", "" + now);
        msgMap.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(msgMap);
    }

    /**
     * 响应系统返回键操作。
     */
    @Override
    public void onClickBackButton(View view) {
        // Finishes the dialog before reporting, so the report is sent even though the activity is
        // already closing.
        ActivityUtil.finishBaseActivity2(PayDialogActivity.this);
        // 通知支付失败。
        try {
            JSONObject msg = new JSONObject();
            // payParams is non-null only after onCreate found every required key, so
            // getString("productId") below has its key. With null payParams, an empty "{}" is
            // still reported.
            if(payParams != null) {
                msg.put("price", payParams.optString("price"));
                msg.put("productDesc", payParams.optString("productDesc"));
                msg.put("status", "2");
                msg.put("channel", "");
                msg.put("extra", payParams.optString("extra", ""));
                msg.put("productId", payParams.getString("productId"));
            }

            // The result goes out as a JSON string. A JSONException from the puts above skips both
            // this callback and the log.
            QCPlatformEx.getInstance().callback(4, -1, msg.toString());

            long now = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> msgMap = new LinkedHashMap<String, String>();
            msgMap.put("message", msg.toString());
            msgMap.put("level", "info");
            msgMap.put("timestamp", "" + (now / 1000));
            msgMap.put("time", "" + now);
            msgMap.put("event", "pay");
            // "-1" repeats the second argument given to the callback above.
            msgMap.put("event_status", "-1");
            QCPlatformEx.getInstance().addSlsLog(msgMap);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 响应支付按钮单击事件。
     */
    public void onClickPayButton(View view) {
        // The loggingIn flag is cleared on every press, including presses that isFastClick then
        // ignores.
        AccountManager.getInstance().loggingIn = false;
        if (ActivityUtil.isFastClick(0)){
            return;
        }
        // payParams stays null when the params extra was absent or unparsable, or lacked a
        // required key; the user sees the localized pay-failure message instead.
        if (payParams == null) {
            QCLog.e(TAG, "支付参数异常");
            QCPlatformEx.getInstance().dialogToMessage(PayDialogActivity.this, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_fail));
            return;
        }

        // The same payParams object is reused across presses. Removing the key first keeps an
        // earlier pcredit attempt from marking a later alipay payment as pcredit.
        payParams.remove("alipay_method");
        final int checkedId = payMethodGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.pay_radio_alipay) {
            // Payment runs on the activity ActivityUtil reports as current. If there is none, or
            // it is finishing, the TaskDispatcher fallback activity is used instead.
            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                activity = TaskDispatcher.getInstance().getFallbackActivity();
            }
            AccountManager.getInstance().pay(activity, "alipay", payParams);
        } else if (checkedId == R.id.pay_radio_wechat) {
            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                activity = TaskDispatcher.getInstance().getFallbackActivity();
            }
            AccountManager.getInstance().pay(activity, "wechat", payParams);

        } else if (checkedId == R.id.pay_radio_pcredit) {
            // The pcredit option goes through the "alipay" pay call, told apart only by
            // alipay_method = "pcredit" in the params.
            try {
                payParams.put("alipay_method", "pcredit");
                Activity activity = ActivityUtil.getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    activity = TaskDispatcher.getInstance().getFallbackActivity();
                }
                AccountManager.getInstance().pay(activity, "alipay", payParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Logged whenever the early returns were not taken, even if no radio was checked and no
        // pay call was made.
        long now = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> msgMap = new LinkedHashMap<String, String>();
        msgMap.put("message", "已打开支付页面，正在支付中");
        msgMap.put("level", "debug");
        msgMap.put("timestamp", "" + (now / 1000));
        msgMap.put("time", "" + now);
        msgMap.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(msgMap);
    }

    /**
     * 选择花呗充值。
     */
    public void onClickPcreditRadio(View view) {
        // Same sequence as onClickAlipayRadio, with the pcredit option bold and selected.
        payMethodGroup.check(R.id.pay_radio_pcredit);

        alipayText.setTypeface(null, Typeface.NORMAL);
        wechatText.setTypeface(null, Typeface.NORMAL);
        pcreditText.setTypeface(null, Typeface.BOLD);

        alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());

        alipayLayout.setSelected(false);
        wechatLayout.setSelected(false);
        pcreditLayout.setSelected(true);

        long now = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> msgMap = new LinkedHashMap<String, String>();
        msgMap.put("message", "已打开支付页面，选择了花呗支付方式");
        msgMap.put("level", "debug");
        msgMap.put("timestamp", "" + (now / 1000));
        msgMap.put("time", "" + now);
        msgMap.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(msgMap);
    }

    /**
     * 选择微信支付。
     */
    public void onClickWechatRadio(View view) {
        // Same sequence as onClickAlipayRadio, with the wechat option bold and selected.
        payMethodGroup.check(R.id.pay_radio_wechat);
        alipayText.setTypeface(null, Typeface.NORMAL);
        wechatText.setTypeface(null, Typeface.BOLD);
        pcreditText.setTypeface(null, Typeface.NORMAL);

        alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
        pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

        alipayLayout.setSelected(false);
        wechatLayout.setSelected(true);
        pcreditLayout.setSelected(false);

        long now = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> msgMap = new LinkedHashMap<String, String>();
        msgMap.put("message", "已打开支付页面，选择了微信支付方式");
        msgMap.put("level", "debug");
        msgMap.put("timestamp", "" + (now / 1000));
        msgMap.put("time", "" + now);
        msgMap.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(msgMap);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcsdk_activity_purchase);
        isCompactLayout = true;
        readIntentExtras(getIntent());

        // Registers the dialog with ActivityUtil; onDestroy removes it.
        ActivityUtil.addActivity(PayDialogActivity.this);

        // Views are set up before the params are checked, so the dialog appears even when the
        // params are rejected.
        initPayViews();

        boolean result = true;
        JSONObject params = null;
        // An absent or malformed extra makes the JSONObject constructor throw, which the catches
        // below handle, leaving payParams null.
        String txt = getIntent().getStringExtra("params");
        try {
            params = new JSONObject(txt);
            // Every missing key is logged rather than stopping at the first; for example, lacking
            // both "roleId" and "price" produces two warnings.
            for (int i = 0; i < requiredParams.length; i++) {
                if (!params.has(requiredParams[i])) {
                    QCLog.w(TAG, "缺少支付参数：" + requiredParams[i]);
                    result = false;
                }
            }

            QCLog.d(TAG, "onCreate: " + txt);
            // The "page opened" log is sent on its own thread and runs whether or not validation
            // passes.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    long now = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> msgMap = new LinkedHashMap<String, String>();
                    msgMap.put("message", "打开支付页面");
                    msgMap.put("level", "debug");
                    msgMap.put("timestamp", "" + (now / 1000));
                    msgMap.put("time", "" + now);
                    msgMap.put("event", "pay");
                    QCPlatformEx.getInstance().addSlsLog(msgMap);
                }
            }).start();

            // On rejection payParams stays null and showPayInfo is not called, so the price and
            // description keep their layout defaults.
            if (!result) {
                return;
            }

            // Stored before gameId is added; since it is the same object, payParams also gets the
            // gameId.
            this.payParams = params;

            // 购买参数中没有包含游戏id，添加。
            if (!params.has("gameId")) {
                // A gameId supplied by the caller is kept; otherwise the "kGameId" value from
                // GameConfig is used.
                params.put("gameId", GameConfig.getValue("kGameId"));
            }

            showPayInfo();

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the ActivityUtil.addActivity call in onCreate.
        ActivityUtil.removeActivity(PayDialogActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
