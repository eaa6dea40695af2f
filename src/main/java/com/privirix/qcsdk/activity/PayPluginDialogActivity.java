/*
 * Shows a purchase dialog for an order passed as a JSON string in the "params" intent extra, lets
 * the user pick a payment method, and hands the order to QrCodeUtil.startWebPay. onCreate builds
 * and styles the views first, then checks the six required keys and logs the opening; only after
 * that does it store payParams and fill in the price, currency, title and hints. The three radio
 * handlers and the default block in initPayViews keep the row styling matched to the RadioGroup
 * selection, which onClickPayButton reads when it sets paymentMethod. The back button closes the
 * dialog and reports through QCPlatformEx's callback and its log. The activity registers with
 * ActivityUtil in onCreate and unregisters in onDestroy.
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
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;
import com.privirix.qcsdk.util.QrCodeUtil;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on QCBaseActivity, which supplies initViews, layoutDialog, the isCompactLayout flag and
 * the onClickBackButton overridden here.
 */
public class PayPluginDialogActivity extends QCBaseActivity {
    private static final String TAG = PayPluginDialogActivity.class.getSimpleName();

    /**
     * Stays null until initPayViews assigns it. The radio handlers and onClickPayButton
     * dereference it, so they depend on onCreate having run initPayViews.
     */
    private RadioGroup methodGroup = null;
    private LinearLayout alipayLayout, wechatLayout, pcreditLayout;
    private TextView alipayText, wechatText, pcreditText;
    /**
     * Set only in onCreate, and only after every key in requiredParamKeys was found. A non-null
     * value therefore always holds all six keys, and a null one means the parameters were missing,
     * unparsable or incomplete.
     */
    private JSONObject payParams;

    /**
     * onCreate checks each of these keys with has(), so a key that is present with any value, even
     * JSON null, passes.
     */
    private final String[] requiredParamKeys = new String[]{
            "account",
            "roleId",
            "productId",
            "productDesc",
            "gameOrderId",
            "price",
    };

    /**
     * Called only from onCreate once payParams is set. A JSONException ends the method at that
     * point, and every view after it keeps its layout default.
     */
    private void showPayInfo() {
        try {
            // 金额
            {
                TextView priceTV = findViewById(R.id.price);
                // getString turns non-string values into text, so a price of 6 shows as "6" and
                // 6.0 as "6.0". No formatting or rounding is applied.
                priceTV.setText(payParams.getString("price"));
                priceTV.setTextColor(QCSdkUIConfigUtil.getQcSdkPayPriceTextColor());

                TextView currencySymbolTV = findViewById(R.id.currency_symbol);
                // An absent currency defaults to CNY, which keeps the symbol from the layout. Any
                // other code is resolved through java.util.Currency; a code that it does not know
                // is shown as it is.
                String currencyStr = payParams.optString("currency", "CNY");
                if (!"CNY".equals(currencyStr)) {
                    try {
                        // getSymbol uses the device's default locale, so the same code, such as
                        // "USD", can show as "$" or "US$" on different devices.
                        Currency currency = Currency.getInstance(currencyStr);
                        Log.i(TAG, "currency：" + currencyStr + ", currencySymbol：" + currency.getSymbol());
                        currencySymbolTV.setText(currency.getSymbol());
                    } catch (IllegalArgumentException e) {
                        currencySymbolTV.setText(currencyStr);
                    }
                }
                if (currencySymbolTV != null) {
                    currencySymbolTV.setTextColor(QCSdkUIConfigUtil.getQcSdkPayPriceTextColor());
                }
            }

            // 标题
            {
                String desc = payParams.getString("productDesc");
                TextView titleTV = findViewById(R.id.title);
                titleTV.setText(desc);
                titleTV.requestFocus();
                titleTV.setTextColor(QCSdkUIConfigUtil.getQcSdkPayProductDescTextColor());
            }

            TextView alipayDescTV = findViewById(R.id.pay_desc_alipay);
            TextView wechatDescTV = findViewById(R.id.pay_desc_wechat);
            TextView pcreditDescTV = findViewById(R.id.pay_desc_pcredit);

            if (alipayDescTV != null) {
                alipayDescTV.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }
            if (wechatDescTV != null) {
                wechatDescTV.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }
            if (pcreditDescTV != null) {
                pcreditDescTV.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }

            // 各个支付方式下的介绍
            {
                // The hints come from separate intent extras, not from params. A missing or empty
                // extra hides that method's description row, and a non-empty one shows it with the
                // given text.
                Intent intent = getIntent();
                String alipayHint = intent.getStringExtra("alipayHint");          // 支付宝提示
                String wechatHint = intent.getStringExtra("wechatHint");          // 微信提示
                String pcreditHint = intent.getStringExtra("pcreditHint");        // pcredit 提示

                // 支付宝提示
                if (TextUtils.isEmpty(alipayHint)) {
                    alipayDescTV.setVisibility(View.GONE);
                } else {
                    alipayDescTV.setVisibility(View.VISIBLE);
                    alipayDescTV.setText(alipayHint);
                }

                // 微信提示
                if (TextUtils.isEmpty(wechatHint)) {
                    wechatDescTV.setVisibility(View.GONE);
                } else {
                    wechatDescTV.setVisibility(View.VISIBLE);
                    wechatDescTV.setText(wechatHint);
                }

                // pcredit 提示
                if (TextUtils.isEmpty(pcreditHint)) {
                    pcreditDescTV.setVisibility(View.GONE);
                } else {
                    pcreditDescTV.setVisibility(View.VISIBLE);
                    pcreditDescTV.setText(pcreditHint);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each radio handler sets bold text, checked colour and the selected row together. The three
     * handlers and the default block in initPayViews must stay in step.
     */
    public void onClickAlipayRadio(View view) {
        // onClickPayButton reads the chosen method only from methodGroup, so this call is what
        // makes the styling below match the method that is actually paid with.
        methodGroup.check(R.id.pay_radio_alipay);

        alipayText.setTypeface(null, Typeface.BOLD);
        wechatText.setTypeface(null, Typeface.NORMAL);
        pcreditText.setTypeface(null, Typeface.NORMAL);

        alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
        wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

        // Exactly one row is marked selected, which lets the state-dependent background set in
        // initPayViews highlight it.
        alipayLayout.setSelected(true);
        wechatLayout.setSelected(false);
        pcreditLayout.setSelected(false);


    }

    @Override
    public void onClickBackButton(View v) {
        // The dialog is finished before the result is reported, so the caller's callback runs
        // after the finish has been requested.
        ActivityUtil.finishBaseActivity2(this);
        try {
            JSONObject msg = new JSONObject();
            // If payParams is null, msg stays empty and "{}" is still reported. When it is set,
            // getString("productId") cannot fail, because onCreate confirmed the key before
            // assigning payParams.
            if (payParams != null) {
                msg.put("price", payParams.optString("price"));
                msg.put("productDesc", payParams.optString("productDesc"));
                msg.put("status", "2");
                msg.put("channel", "");
                msg.put("extra", payParams.optString("extra", ""));
                msg.put("productId", payParams.getString("productId"));
            }
            // The same msg text is sent both to the callback and as the log message, so the two
            // always agree.
            QCPlatformEx.getInstance().callback(4, -1, msg.toString());
            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<>();
            log.put("message", msg.toString());
            log.put("level", "info");
            // The same clock reading goes into both fields: 12345678 ms is stored as "12345" in
            // timestamp and "12345678" in time.
            log.put("timestamp", timestamp / 1000 + "");
            log.put("time", timestamp + "");
            log.put("event", "pay");
            log.put("event_status", "-1");
            QCPlatformEx.getInstance().addSlsLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickPayButton(View view) {
        // Returns at once when ActivityUtil reports a repeated click, so a double tap cannot start
        // two payments.
        if (ActivityUtil.isFastClick(0)) {
            return;
        }
        // payParams is null whenever onCreate found the parameters invalid, so paying is refused
        // with a localized error dialog instead.
        if (payParams == null) {
            QCLog.e(TAG, "支付参数异常");
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_fail));
            return;
        }
        // Clears any value left by an earlier press. If no radio is checked, none of the branches
        // below runs, and the dialog stays open without a paymentMethod key.
        payParams.remove("paymentMethod");
        try {
            int id = methodGroup.getCheckedRadioButtonId();
            if (id == R.id.pay_radio_alipay) {
                payParams.put("paymentMethod", "WEB_ALI_PAY");
                // Closing this dialog and every tracked activity comes first. Only then is the
                // activity that will host the web payment looked up.
                ActivityUtil.finishBaseActivity2(this);
                ActivityUtil.finishAllActivities();
                Activity activity = ActivityUtil.getCurrentActivity();
                // The current activity may be one that is still finishing after
                // finishAllActivities, so the dispatcher's activity is used as the host instead.
                if (activity == null || activity.isFinishing()) activity = TaskDispatcher.getInstance().getActivity();
                QrCodeUtil.startWebPay(activity, payParams);
            } else if (id == R.id.pay_radio_wechat) {
                payParams.put("paymentMethod", "WEB_WECHAT_PAY");
                ActivityUtil.finishBaseActivity2(this);
                ActivityUtil.finishAllActivities();
                Activity activity = ActivityUtil.getCurrentActivity();
                if (activity == null || activity.isFinishing()) activity = TaskDispatcher.getInstance().getActivity();
                QrCodeUtil.startWebPay(activity, payParams);
            } else if (id == R.id.pay_radio_pcredit) {
                // The pcredit option sends the same method value as Alipay. Its row is hidden in
                // initPayViews, so it is only reachable if that visibility changes.
                payParams.put("paymentMethod", "WEB_ALI_PAY");
                ActivityUtil.finishBaseActivity2(this);
                ActivityUtil.finishAllActivities();
                Activity activity = ActivityUtil.getCurrentActivity();
                if (activity == null || activity.isFinishing()) activity = TaskDispatcher.getInstance().getActivity();
                QrCodeUtil.startWebPay(activity, payParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickPcreditRadio(View view) {
        // Mirrors onClickAlipayRadio with the pcredit row as the emphasised one.
        methodGroup.check(R.id.pay_radio_pcredit);

        alipayText.setTypeface(null, Typeface.NORMAL);
        wechatText.setTypeface(null, Typeface.NORMAL);
        pcreditText.setTypeface(null, Typeface.BOLD);

        alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());

        alipayLayout.setSelected(false);
        wechatLayout.setSelected(false);
        pcreditLayout.setSelected(true);
    }

    public void onClickWechatRadio(View view) {
        // Mirrors onClickAlipayRadio with the WeChat row as the emphasised one. All three handlers
        // write every row, so no styling is left over from the previous choice.
        methodGroup.check(R.id.pay_radio_wechat);

        alipayText.setTypeface(null, Typeface.NORMAL);
        wechatText.setTypeface(null, Typeface.BOLD);
        pcreditText.setTypeface(null, Typeface.NORMAL);

        alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
        pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

        alipayLayout.setSelected(false);
        wechatLayout.setSelected(true);
        pcreditLayout.setSelected(false);
    }

    /**
     * The row views are looked up before anything uses them, and methodGroup last. The default
     * block at the end needs both the rows and the group.
     */
    private void initPayViews() {
        alipayText = findViewById(R.id.tv_pay_alipay);
        wechatText = findViewById(R.id.tv_pay_wechat);
        pcreditText = findViewById(R.id.tv_pay_pcredit);
        alipayLayout = findViewById(R.id.layout_pay_alipay);
        wechatLayout = findViewById(R.id.layout_pay_wechat);
        pcreditLayout = findViewById(R.id.layout_pay_pcredit);

        // The pcredit row is always hidden here, whatever the hints or params contain.
        pcreditLayout.setVisibility(View.GONE);

        // initViews and layoutDialog come from the base class. They run after the row views are
        // found and before the custom backgrounds are applied.
        initViews();

        this.layoutDialog(45, 0);

        // A configured background replaces the layout's own for each row. When the config returns
        // null, the layout background is kept, and rows missing from the layout are skipped.
        if (alipayLayout != null && QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() != null) {
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                alipayLayout.setBackground(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            } else {
                alipayLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            }
        }

        if (wechatLayout != null && QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                wechatLayout.setBackground(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            } else {
                wechatLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            }
        }

        if (pcreditLayout != null && QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pcreditLayout.setBackground(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            } else {
                pcreditLayout.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath());
            }
        }

        // 默认支付方式
        methodGroup = findViewById(R.id.group_methods);
        {
            // Reads whichever button the layout checks at start. If none is checked, the id is -1,
            // no branch matches, and no row gets bold text or selection until the user taps one.
            int id = methodGroup.getCheckedRadioButtonId();
            if (id == R.id.pay_radio_alipay) {
                alipayText.setTypeface(null, Typeface.BOLD);
                wechatText.setTypeface(null, Typeface.NORMAL);
                pcreditText.setTypeface(null, Typeface.NORMAL);

                alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
                wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
                pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

                alipayLayout.setSelected(true);
                wechatLayout.setSelected(false);
                pcreditLayout.setSelected(false);
            } else if (id == R.id.pay_radio_wechat) {
                alipayText.setTypeface(null, Typeface.NORMAL);
                wechatText.setTypeface(null, Typeface.BOLD);
                pcreditText.setTypeface(null, Typeface.NORMAL);

                alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
                wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
                pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

                alipayLayout.setSelected(false);
                wechatLayout.setSelected(true);
                pcreditLayout.setSelected(false);
            } else if (id == R.id.pay_radio_pcredit) {
                alipayText.setTypeface(null, Typeface.NORMAL);
                wechatText.setTypeface(null, Typeface.NORMAL);
                pcreditText.setTypeface(null, Typeface.BOLD);

                alipayText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
                wechatText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
                pcreditText.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());

                alipayLayout.setSelected(false);
                wechatLayout.setSelected(false);
                pcreditLayout.setSelected(true);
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
        setContentView(R.layout.qcsdk_activity_purchase);
        // Set before initPayViews runs, so the base-class setup called from there sees the compact
        // setting.
        isCompactLayout = true;
        Intent intent = getIntent();
        readIntentExtras(intent);
        boolean canPay = true;
        // Registered here and removed in onDestroy, so finishAllActivities can reach this screen.
        ActivityUtil.addActivity(this);
        // Runs before the params are parsed, so the dialog is laid out and styled even when the
        // order turns out to be unusable.
        this.initPayViews();
        // If the extra cannot be parsed as a JSON object, the exception is caught below. payParams
        // then stays null and none of the order details are shown.
        String paramsStr = this.getIntent().getStringExtra("params");
        try {
            JSONObject params = new JSONObject(paramsStr);
            // Every missing key is logged rather than stopping at the first. With price and roleId
            // both absent, two warnings are written and canPay ends false.
            for (int i = 0; i < requiredParamKeys.length; i++) {
                if (!params.has(requiredParamKeys[i])) {
                    QCLog.w(TAG, "缺少支付参数：" + requiredParamKeys[i]);
                    canPay = false;
                }
            }
            QCLog.d(TAG, "onCreate: " + paramsStr);

            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<>();
            log.put("message", "打开支付页面");
            log.put("level", "debug");
            log.put("timestamp", timestamp / 1000 + "");
            log.put("time", timestamp + "");
            log.put("event", "pay");

            // The opening is logged before the canPay check, so it is recorded even when the order
            // is rejected.
            QCPlatformEx.getInstance().addSlsLog(log);
            // Leaving here keeps payParams null and skips showPayInfo. Pay then shows the error
            // dialog, and back reports "{}".
            if (!canPay) return;

            payParams = params;
            // A missing gameId is filled from GameConfig. A gameId supplied in params is kept
            // unchanged.
            if (!params.has("gameId")) {
                payParams.put("gameId", GameConfig.getValue("kGameId"));
            }
            this.showPayInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters what onCreate added, so ActivityUtil no longer holds a reference to a
        // destroyed activity.
        ActivityUtil.removeActivity(this);
    }

}
