/*
 * Runs a dialog-style payment screen for one order passed as a JSON string in the "params" extra,
 * offering four pay methods: two direct and two by scanned QR code. onCreate checks the order for
 * six required keys and shows its price, currency and description, and the row handlers keep
 * payMethodGroup, the row styling and the detail panel in step. startPay reads the group's checked
 * id and either hands payParams to AccountManager.pay or calls loadQrCode, which reuses a cached
 * code or fetches a new one and then starts polling queryPayOrder every 3 seconds. The first paid
 * answer stops polling, reports success through callback(4, 0, ...) and closes all activities,
 * while the back button reports callback(4, -1, ...). currentChannel, the per-channel bitmaps and
 * effective times, qrBitmapHolder, orderPaid and the scheduler are shared between the UI thread,
 * the bitmap threads and the polling thread.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.plugin.DataDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;
import com.privirix.qcsdk.util.QrCodeUtil;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and methods used here but not declared here, such as isSwitchLayout, portraitHeight,
 * landscapeHeight, initViews, layoutDialogWithSize and readIntentExtras, come from QCBaseActivity.
 */
public class PayNewDialogActivity extends QCBaseActivity {
    private static final String TAG = PayNewDialogActivity.class.getSimpleName();
    /**
     * The checked radio id in this group is the only thing startPay reads to pick a method, so
     * every row handler calls check() on it before restyling the rows.
     */
    private RadioGroup payMethodGroup = null;
    private TextView tvPayAlipay, tvPayWechat,  tvPayQrcodeWx, tvPayQrcodeZfb;
    private TextView tvPayDesc, tvPayQrcodeDesc ,tvPayQrcodeApp;

    private LinearLayout layoutPayAlipay, layoutPayWechat, layoutPayQrcodeWx, layoutPayQrcodeZfb;
    private LinearLayout  layoutOneLine, layoutTwoLine,layoutThreeLine, layoutFourLine;

    private ImageView ivPayDesc, ivPayQrcodeDesc;
    /**
     * Read once in onCreate. The two direct-method handlers use these cached colours, while
     * initPayViews and the scan handlers ask QCSdkUIConfigUtil again on each call.
     */
    private int checkedTextColor;
    private int uncheckedTextColor;

    private ImageView imgQrcode;

    /**
     * Every key must be present in the params extra. If any is missing, payParams stays null and
     * every pay path shows the failure dialog instead of paying.
     */
    private final String[] requiredKeys = new String[]{"account", "roleId", "productId", "productDesc",
            "gameOrderId", "price"};

    /**
     * A new single-thread scheduler is made each time polling starts, and stopOrderPolling shuts
     * it down. A scheduler that has been shut down is never reused.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Keeps startOrderPolling from creating a second scheduler while one is running.
     * stopOrderPolling resets it, so polling can start again later.
     */
    private boolean pollingStarted = false;
    /** Set by the first paid answer; queries still in flight then report nothing more. */
    private boolean orderPaid = false;

    /**
     * Null until onCreate has validated the extra. It is shared and changed in place: startPay
     * removes "pay_method" before each dispatch, and loadQrCode puts "pay_method" = "scan" back
     * for the scan methods.
     */
    private JSONObject payParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initPayViews runs, because that method looks up every view
        // with findViewById.
        setContentView(R.layout.qcsdk_activity_new_purchase);

        uncheckedTextColor = QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor();
        checkedTextColor = QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor();
        isSwitchLayout = true;
        readIntentExtras(getIntent());
        ActivityUtil.addActivity(this);
        initPayViews();
        // A missing or malformed extra makes the JSONObject constructor throw. Both catch blocks
        // below take that exception, so the activity stays open with payParams null.
        String sparams = getIntent().getStringExtra("params");
        boolean paramOk = true;
        try {
            JSONObject paramsObj = new JSONObject(sparams);
            // The loop does not stop at the first gap, so every missing key is logged, and paramOk
            // only tells whether all six were present.
            for (int i = 0; i < requiredKeys.length; i++) {
                if (!paramsObj.has(requiredKeys[i])) {
                    QCLog.w(TAG, "缺少支付参数：" + requiredKeys[i]);
                    paramOk = false;
                }
            }
            QCLog.d(TAG, "onCreate: " + sparams);
            // The log thread starts before the paramOk check, so the opening event is sent even
            // for an incomplete order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> logInfo = new LinkedHashMap<>();

                    logInfo.put("message", "打开支付页面");
                    logInfo.put("level", "debug");
                    // timestamp holds whole seconds and time holds milliseconds. For example,
                    // 12345678 ms gives timestamp "12345" and time "12345678". Every log entry in
                    // this class uses the same pair.
                    logInfo.put("timestamp", "" + currentTimeMillis / 1000);
                    logInfo.put("time", "" + currentTimeMillis);
                    logInfo.put("event", "pay");

                    QCPlatformEx.getInstance().addSlsLog(logInfo);
                }
            }).start();
            // An incomplete order returns here, before showOrderInfo, so the price and title views
            // keep whatever the layout sets.
            if (!paramOk) return;
            payParams = paramsObj;
            // The caller may leave out gameId; it is then filled in from GameConfig before the
            // order is used.
            if (!payParams.has("gameId")) {
                payParams.put("gameId", GameConfig.getValue("kGameId"));
            }

            showOrderInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickBackButton(View v) {
        // The screen is finished first, and the cancel result is sent after it.
        ActivityUtil.finishBaseActivity2(this);
        try {
            JSONObject retInfo = new JSONObject();
            // With payParams null, retInfo is an empty object, so the callback gets "{}".
            // Otherwise productId can use getString safely, because onCreate only sets payParams
            // when productId is present.
            if (payParams != null) {
                retInfo.put("price", payParams.optString("price"));
                retInfo.put("productDesc", payParams.optString("productDesc"));
                retInfo.put("status", "" + 2);
                retInfo.put("channel", "");
                retInfo.put("extra", payParams.optString("extra", ""));
                retInfo.put("productId", payParams.getString("productId"));
            }
            // Result code -1 here pairs with event_status "-1" in the log below, and with code 0
            // in the paid path of startOrderPolling. A JSONException skips both the callback and
            // the log.
            QCPlatformEx.getInstance().callback(4, -1, retInfo.toString());

            long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logInfo = new LinkedHashMap<>();

            logInfo.put("message", retInfo.toString());
            logInfo.put("level", "info");
            logInfo.put("timestamp", "" + currentTimeMillis / 1000);
            logInfo.put("time", "" + currentTimeMillis);
            logInfo.put("event", "pay");
            logInfo.put("event_status", "-1");
            QCPlatformEx.getInstance().addSlsLog(logInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showOrderInfo() {
        try {

            // productDesc and price are required keys, so getString finds them whenever this
            // method runs after onCreate's check.
            final String productDesc = payParams.getString("productDesc");

            final TextView price = findViewById(R.id.price);
            price.setText(payParams.getString("price"));
            price.setTextColor(QCSdkUIConfigUtil.getQcSdkPayPriceTextColor());

            final TextView currencySymbol = findViewById(R.id.currency_symbol);
            // Without a currency key the default "CNY" applies, and the symbol view keeps the text
            // from the layout. For any other code the symbol comes from java.util.Currency, and
            // its exact form depends on the device's default locale.
            String currency = payParams.optString("currency", "CNY");
            // 大陆的显示"￥"，其他地区使用由currency转换
            if (!"CNY".equals(currency)) {
                // Currency.getInstance accepts only ISO 4217 codes. Any other value is shown as it
                // is, and the title and hints are still filled in.
                try {
                    Currency currencyInstance = Currency.getInstance(currency);
                    String currencySymbolStr = currencyInstance.getSymbol();
                    Log.i(TAG, "currency：" + currency + ", currencySymbol：" + currencySymbolStr);
                    currencySymbol.setText(currencySymbolStr);
                } catch (IllegalArgumentException e) {
                    // A value that is not an ISO 4217 code, such as "coins", makes getInstance
                    // throw, so the raw value is shown in place of a symbol.
                    currencySymbol.setText(currency);
                }
            }
            if (currencySymbol != null) {
                currencySymbol.setTextColor(QCSdkUIConfigUtil.getQcSdkPayPriceTextColor());
            }

            final TextView title = findViewById(R.id.title);
            title.setText(productDesc);
            title.requestFocus();
            title.setTextColor(QCSdkUIConfigUtil.getQcSdkPayProductDescTextColor());

            // 支付提示文字
            final TextView tvDescAlipay = findViewById(R.id.pay_desc_alipay);
            final TextView tvDescWechat = findViewById(R.id.pay_desc_wechat);
            final TextView tvDescWeixinQr = findViewById(R.id.pay_desc_qrcode_wx);
            final TextView tvDescAlipayQr = findViewById(R.id.pay_desc_qrcode_zfb);
            
            // 描述支付方式

            if (tvDescAlipay != null) {
                tvDescAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }

            if (tvDescWechat != null) {
                tvDescWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }

            if (tvDescWeixinQr != null) {
                tvDescWeixinQr.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }

            if (tvDescAlipayQr != null) {
                tvDescAlipayQr.setTextColor(QCSdkUIConfigUtil.getQcSdkPayDescTextColor());
            }

            Intent intent = getIntent();
            // Both hints come from intent extras. A missing or empty hint hides its view, so the
            // row shows no description line.
            String noticeAlipay = intent.getStringExtra("alipayHint");
            String noticeWechat = intent.getStringExtra("wechatHint");

            if (TextUtils.isEmpty(noticeAlipay)) {
                tvDescAlipay.setVisibility(View.GONE);
            } else {
                tvDescAlipay.setVisibility(View.VISIBLE);
                tvDescAlipay.setText(noticeAlipay);
            }

            if (TextUtils.isEmpty(noticeWechat)) {
                tvDescWechat.setVisibility(View.GONE);
            } else {
                tvDescWechat.setVisibility(View.VISIBLE);
                tvDescWechat.setText(noticeWechat);
            }

            // 扫码提示文字
            tvDescWeixinQr.setVisibility(View.GONE);


            tvDescAlipayQr.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initPayViews() {
        tvPayAlipay = findViewById(R.id.tv_pay_alipay);
        tvPayWechat = findViewById(R.id.tv_pay_wechat);
        tvPayQrcodeWx = findViewById(R.id.tv_pay_qrcode_wx);
        tvPayQrcodeZfb = findViewById(R.id.tv_pay_qrcode_zfb);

        tvPayDesc = findViewById(R.id.text_pay_des);
        tvPayQrcodeDesc = findViewById(R.id.text_pay_qrcode_des);
        tvPayQrcodeApp = findViewById(R.id.text_pay_qrcode_app);

        layoutPayAlipay = findViewById(R.id.layout_pay_alipay);
        layoutPayWechat = findViewById(R.id.layout_pay_wechat);
        layoutPayQrcodeWx = findViewById(R.id.layout_pay_qrcode_wx);
        layoutPayQrcodeZfb = findViewById(R.id.layout_pay_qrcode_zfb);
        layoutOneLine = findViewById(R.id.layout_one_line);
        layoutTwoLine = findViewById(R.id.layout_two_line);
        layoutThreeLine = findViewById(R.id.layout_three_line);
        layoutFourLine = findViewById(R.id.layout_four_line);


        ivPayDesc = findViewById(R.id.iv_pay_des);
        ivPayQrcodeDesc = findViewById(R.id.iv_pay_qrcode_des);


        imgQrcode = findViewById(R.id.img_qrcode);

        // initViews and layoutDialogWithSize run after all views are found and before
        // updateLayoutForOrientation, which changes the layout params of those views.
        this.initViews();

        // The same 550 and 380 appear again in updateLayoutForOrientation, as the divisors for
        // scaling row heights and text sizes.
        this.layoutDialogWithSize(55, 0, 380, 550);

        // Every branch of this method null-checks the layouts, so it also works with a layout file
        // that leaves out some rows.
        updateLayoutForOrientation();

        if (layoutPayAlipay != null) {
            Drawable payAlipay = QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath();
            if (payAlipay != null) {
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
                // deprecated setBackgroundDrawable. The same split repeats for each of the four
                // rows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutPayAlipay.setBackground(payAlipay);
                } else {
                    layoutPayAlipay.setBackgroundDrawable(payAlipay);
                }
            }
        }

        if (layoutPayWechat != null) {
            Drawable payWechat = QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath();
            if (payWechat != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutPayWechat.setBackground(payWechat);
                } else {
                    layoutPayWechat.setBackgroundDrawable(payWechat);
                }
            }
        }

        if (layoutPayQrcodeWx != null) {
            Drawable payWechat = QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath();
            if (payWechat != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutPayQrcodeWx.setBackground(payWechat);
                } else {
                    layoutPayQrcodeWx.setBackgroundDrawable(payWechat);
                }
            }
        }

        if (layoutPayQrcodeZfb != null) {
            Drawable payWechat = QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedSelectorBackgroundPath();
            if (payWechat != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutPayQrcodeZfb.setBackground(payWechat);
                } else {
                    layoutPayQrcodeZfb.setBackgroundDrawable(payWechat);
                }
            }
        }

        payMethodGroup = findViewById(R.id.group_methods);


        // The styling is brought in line with the radio the layout checks at start. If no radio is
        // checked, the id is -1, no branch runs, and the rows keep their layout styling.
        final int checkedId = payMethodGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.pay_radio_alipay) {
            // 选择支付宝支付
            tvPayAlipay.setTypeface(null, Typeface.BOLD);
            tvPayWechat.setTypeface(null, Typeface.NORMAL);
            tvPayQrcodeWx.setTypeface(null, Typeface.NORMAL);
            tvPayQrcodeZfb.setTypeface(null, Typeface.NORMAL);


            tvPayAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
            tvPayWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayQrcodeWx.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayQrcodeZfb.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

            layoutPayAlipay.setSelected(true);
            layoutPayWechat.setSelected(false);
            layoutPayQrcodeWx.setSelected(false);
            layoutPayQrcodeZfb.setSelected(false);

            ivPayDesc.setImageResource(R.drawable.qc_pic_pay_alipay_icon);
            tvPayDesc.setText(R.string.qc_sdk_alipay);

            // Exactly one of the two panels is visible: layoutThreeLine for the direct methods and
            // layoutFourLine for the scan methods. The radio handlers keep the same pairing.
            layoutThreeLine.setVisibility(View.VISIBLE);
            layoutFourLine.setVisibility(View.GONE);

        }else if (checkedId == R.id.pay_radio_wechat) {
            // 微信支付
            tvPayAlipay.setTypeface(null, Typeface.NORMAL);
            tvPayWechat.setTypeface(null, Typeface.BOLD);
            tvPayQrcodeWx.setTypeface(null, Typeface.NORMAL);
            tvPayQrcodeZfb.setTypeface(null, Typeface.NORMAL);

            tvPayAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
            tvPayQrcodeWx.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayQrcodeZfb.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());


            layoutPayAlipay.setSelected(false);
            layoutPayWechat.setSelected(true);
            layoutPayQrcodeWx.setSelected(false);
            layoutPayQrcodeZfb.setSelected(false);

            ivPayDesc.setImageResource(R.drawable.qc_pic_pay_wechat_icon);
            tvPayDesc.setText(R.string.qc_sdk_wechat_pay);


            layoutThreeLine.setVisibility(View.VISIBLE);
            layoutFourLine.setVisibility(View.GONE);
        } else if (checkedId == R.id.pay_radio_qrcode_wx) {
            tvPayAlipay.setTypeface(null, Typeface.NORMAL);
            tvPayWechat.setTypeface(null, Typeface.NORMAL);
            tvPayQrcodeWx.setTypeface(null, Typeface.BOLD);
            tvPayQrcodeZfb.setTypeface(null, Typeface.NORMAL);

            tvPayAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayQrcodeWx.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
            tvPayQrcodeZfb.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());


            layoutPayAlipay.setSelected(false);
            layoutPayWechat.setSelected(false);
            layoutPayQrcodeWx.setSelected(true);
            layoutPayQrcodeZfb.setSelected(false);

            ivPayQrcodeDesc.setImageResource(R.drawable.qc_pic_pay_wecha_rq_icon);
            tvPayQrcodeDesc.setText(R.string.qc_sdk_pay_qrcode_wx);
            tvPayQrcodeApp.setText(R.string.qc_sdk_pay_qrcode_wx_app);

            layoutThreeLine.setVisibility(View.GONE);
            layoutFourLine.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.pay_radio_qrcode_zfb) {
            tvPayAlipay.setTypeface(null, Typeface.NORMAL);
            tvPayWechat.setTypeface(null, Typeface.NORMAL);
            tvPayQrcodeWx.setTypeface(null, Typeface.NORMAL);
            tvPayQrcodeZfb.setTypeface(null, Typeface.BOLD);


            tvPayAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayQrcodeWx.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
            tvPayQrcodeZfb.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());


            layoutPayAlipay.setSelected(false);
            layoutPayWechat.setSelected(false);
            layoutPayQrcodeWx.setSelected(false);
            layoutPayQrcodeZfb.setSelected(true);

            ivPayQrcodeDesc.setImageResource(R.drawable.qc_pic_pay_alipay_qr_icon);
            tvPayQrcodeDesc.setText(R.string.qc_sdk_pay_qrcode_zfb);
            tvPayQrcodeApp.setText(R.string.qc_sdk_pay_qrcode_zfb_app);

            layoutThreeLine.setVisibility(View.GONE);
            layoutFourLine.setVisibility(View.VISIBLE);

        }
    }


    private void updateLayoutForOrientation() {
        // Called from initPayViews and again on each configuration change, so each row's params
        // are set again on every call.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (layoutOneLine != null) {
                layoutOneLine.setOrientation(LinearLayout.VERTICAL);
            }

            if (layoutTwoLine != null) {
                layoutTwoLine.setOrientation(LinearLayout.VERTICAL);
            }
            QCLog.d(TAG, "dlPortHeightDp: " + portraitHeight);
            if (layoutPayWechat != null) {
                // The cast assumes each row sits in a LinearLayout. If the parent changed type, a
                // ClassCastException would be thrown here.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPayWechat.getLayoutParams();

                // Heights of 528 dp and above keep the layout's own size. Below that, a height of
                // 500 gives a row height of 500*40/550 ≈ 36.4 dp and a top margin of 500*10/550 ≈
                // 9.1 dp. Row height is floored at 466, so 400 gives 466*40/550 ≈ 33.9 dp, but the
                // margin still uses 400 and gives ≈ 7.3 dp.
                if (portraitHeight < 528) {
                    params.height = ActivityUtil.dp2Pix(this, Math.max(466, portraitHeight) * 40 / 550.0f);

                    params.topMargin = ActivityUtil.dp2Pix(this, portraitHeight * 10 / 550.0f);
                }
                layoutPayWechat.setLayoutParams(params);
            }

            if (layoutPayAlipay != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPayAlipay.getLayoutParams();

                if (portraitHeight < 528) {
                    params.height = ActivityUtil.dp2Pix(this, Math.max(466, portraitHeight) * 40 / 550.0f);

                    params.topMargin = ActivityUtil.dp2Pix(this, portraitHeight * 10 / 550.0f);
                }
                layoutPayAlipay.setLayoutParams(params);
            }

            if (layoutPayQrcodeWx != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPayQrcodeWx.getLayoutParams();

                if (portraitHeight < 528) {
                    params.height = ActivityUtil.dp2Pix(this, Math.max(466, portraitHeight) * 40 / 550.0f);

                    params.topMargin = ActivityUtil.dp2Pix(this, portraitHeight * 10 / 550.0f);
                }
                layoutPayQrcodeWx.setLayoutParams(params);
            }

            if (layoutPayQrcodeZfb != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPayQrcodeZfb.getLayoutParams();

                if (portraitHeight < 528) {
                    params.height = ActivityUtil.dp2Pix(this, Math.max(466, portraitHeight) * 40 / 550.0f);

                    params.topMargin = ActivityUtil.dp2Pix(this, portraitHeight * 10 / 550.0f);
                }
                layoutPayQrcodeZfb.setLayoutParams(params);
            }
        } else {
            if (layoutOneLine != null) {
                layoutOneLine.setOrientation(LinearLayout.HORIZONTAL);
            }

            if (layoutTwoLine != null) {
                layoutTwoLine.setOrientation(LinearLayout.HORIZONTAL);
            }

            // getDimension returns pixels, and the (int) casts below truncate them. In landscape
            // only the two direct-method rows get this margin; the scan rows keep theirs.
            final float marginTop =  getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical2);
            if (layoutPayWechat != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPayWechat.getLayoutParams();
                params.topMargin = (int) marginTop;
                layoutPayWechat.setLayoutParams(params);
            }

            if (layoutPayAlipay != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPayAlipay.getLayoutParams();
                params.topMargin = (int) marginTop;
                layoutPayAlipay.setLayoutParams(params);
            }

            QCLog.d(TAG, "dlLandHeightDp: " + landscapeHeight);
            // Below 349, the text of all four rows scales with height*15/380 dp. A height of 320
            // gives ≈ 12.6 dp, and anything under 300 is floored, so 250 gives 300*15/380 ≈ 11.8
            // dp. At 349 and above, the text size is left as it was.
            if (landscapeHeight < 349) {
                int height = Math.max(300, landscapeHeight);
                if (tvPayWechat != null) tvPayWechat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height * 15 / 380.0f);
                if (tvPayAlipay != null) tvPayAlipay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height * 15 / 380.0f);
                if (tvPayQrcodeWx != null) tvPayQrcodeWx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height * 15 / 380.0f);
                if (tvPayQrcodeZfb != null) tvPayQrcodeZfb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height * 15 / 380.0f);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android delivers this call only when the manifest lets the activity handle the change
        // itself. Otherwise the activity is recreated, and onCreate lays it out again.
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation();
    }

    @Override
    protected void onPause() {
        // Nothing stops on pause, so order polling goes on while the activity is in the
        // background. Only onDestroy or an answer in loadQrCode or the polling callback stops it.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * startPay(true) applies the fast-click test. startPay is also synchronized on this activity,
     * and entering it again from here is allowed because Java monitors are reentrant.
     */
    public synchronized void onClickPayButton(View v) {
        startPay(true);
    }

    public void onClickAlipayRadio(View v) {
        // A click rejected by ActivityUtil.isFastClick leaves the radio, the styling and the log
        // unchanged.
        if (ActivityUtil.isFastClick(6)) {
            QCLog.e(TAG, " Click Too Fast!");
            return;
        }
        // Choosing a direct method only restyles the rows and logs the choice. Payment starts
        // later, when onClickPayButton calls startPay.
        payMethodGroup.check(R.id.pay_radio_alipay);

        tvPayAlipay.setTypeface(null, Typeface.BOLD);
        tvPayWechat.setTypeface(null, Typeface.NORMAL);
        tvPayQrcodeWx.setTypeface(null, Typeface.NORMAL);
        tvPayQrcodeZfb.setTypeface(null, Typeface.NORMAL);

        layoutPayAlipay.setSelected(true);
        layoutPayWechat.setSelected(false);
        layoutPayQrcodeWx.setSelected(false);
        layoutPayQrcodeZfb.setSelected(false);

        tvPayAlipay.setTextColor(checkedTextColor);
        tvPayWechat.setTextColor(uncheckedTextColor);
        tvPayQrcodeWx.setTextColor(uncheckedTextColor);
        tvPayQrcodeZfb.setTextColor(uncheckedTextColor);

        ivPayDesc.setImageResource(R.drawable.qc_pic_pay_alipay_icon);
        tvPayDesc.setText(R.string.qc_sdk_alipay);

        layoutThreeLine.setVisibility(View.VISIBLE);
        layoutFourLine.setVisibility(View.GONE);

        long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> logInfo = new LinkedHashMap<>();
        logInfo.put("message", "已打开支付页面，选择了支付宝支付方式");
        logInfo.put("level", "debug");
        logInfo.put("timestamp", "" + currentTimeMillis / 1000);
        logInfo.put("time", "" + currentTimeMillis);
        logInfo.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(logInfo);
    }

    public void onClickWechatRadio(View v) {
        if (ActivityUtil.isFastClick(6)) {
            QCLog.e(TAG, " Click Too Fast!");
            return;
        }
        // The same pattern as the handler above, with the wechat row and icon marked as chosen
        // instead.
        payMethodGroup.check(R.id.pay_radio_wechat);

        layoutPayAlipay.setSelected(false);
        layoutPayWechat.setSelected(true);
        layoutPayQrcodeWx.setSelected(false);
        layoutPayQrcodeZfb.setSelected(false);

        tvPayAlipay.setTypeface(null, Typeface.NORMAL);
        tvPayWechat.setTypeface(null, Typeface.BOLD);
        tvPayQrcodeWx.setTypeface(null, Typeface.NORMAL);
        tvPayQrcodeZfb.setTypeface(null, Typeface.NORMAL);

        tvPayAlipay.setTextColor(uncheckedTextColor);
        tvPayWechat.setTextColor(checkedTextColor);
        tvPayQrcodeWx.setTextColor(uncheckedTextColor);
        tvPayQrcodeZfb.setTextColor(uncheckedTextColor);

        ivPayDesc.setImageResource(R.drawable.qc_pic_pay_wechat_icon);
        tvPayDesc.setText(R.string.qc_sdk_wechat_pay);

        layoutThreeLine.setVisibility(View.VISIBLE);
        layoutFourLine.setVisibility(View.GONE);

        long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> logInfo = new LinkedHashMap<>();
        logInfo.put("message", "已打开支付页面，选择了微信支付方式");
        logInfo.put("level", "debug");
        logInfo.put("timestamp", "" + currentTimeMillis / 1000);
        logInfo.put("time", "" + currentTimeMillis);
        logInfo.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(logInfo);
    }

    public void onClickQRCodeWXRadio(View v) {
        if (ActivityUtil.isFastClick(6)) {
            QCLog.e(TAG, " Click Too Fast!");
            return;
        }
        // Unlike the direct methods, a scan method starts paying as soon as it is chosen, via
        // startPay(false) below.
        payMethodGroup.check(R.id.pay_radio_qrcode_wx);

        tvPayAlipay.setTypeface(null, Typeface.NORMAL);
        tvPayWechat.setTypeface(null, Typeface.NORMAL);
        tvPayQrcodeWx.setTypeface(null, Typeface.BOLD);
        tvPayQrcodeZfb.setTypeface(null, Typeface.NORMAL);

        layoutPayAlipay.setSelected(false);
        layoutPayWechat.setSelected(false);
        layoutPayQrcodeWx.setSelected(true);
        layoutPayQrcodeZfb.setSelected(false);

        tvPayAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        tvPayWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        tvPayQrcodeWx.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());
        tvPayQrcodeZfb.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());

        ivPayQrcodeDesc.setImageResource(R.drawable.qc_pic_pay_wecha_rq_icon);
        tvPayQrcodeDesc.setText(R.string.qc_sdk_pay_qrcode_wx);
        tvPayQrcodeApp.setText(R.string.qc_sdk_pay_qrcode_wx_app);

        layoutThreeLine.setVisibility(View.GONE);
        layoutFourLine.setVisibility(View.VISIBLE);

        // With no valid order, the row is still restyled as chosen, but no code is requested and
        // no log is written.
        if (payParams == null) {
            QCLog.e(TAG, "支付参数异常");
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_fail));
            return;
        }

        // false skips the fast-click test inside startPay, since this handler has already applied
        // it.
        startPay(false);

        long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> logInfo = new LinkedHashMap<>();

        logInfo.put("message", payParams != null ? "已打开支付页面，选择了微信扫码支付方式: " + payParams : "已打开支付页面，选择了微信扫码支付方式");
        logInfo.put("level", "debug");
        logInfo.put("timestamp", "" + currentTimeMillis / 1000);
        logInfo.put("time", "" + currentTimeMillis);
        logInfo.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(logInfo);
    }

    public void onClickQRCodeZFBRadio(View v) {
        if (ActivityUtil.isFastClick(6)) {
            QCLog.e(TAG, " Click Too Fast!");
            return;
        }
        // Mirrors the handler above, with "alipay" as the channel that startPay passes to
        // loadQrCode.
        payMethodGroup.check(R.id.pay_radio_qrcode_zfb);

        tvPayAlipay.setTypeface(null, Typeface.NORMAL);
        tvPayWechat.setTypeface(null, Typeface.NORMAL);
        tvPayQrcodeWx.setTypeface(null, Typeface.NORMAL);
        tvPayQrcodeZfb.setTypeface(null, Typeface.BOLD);

        layoutPayAlipay.setSelected(false);
        layoutPayWechat.setSelected(false);
        layoutPayQrcodeWx.setSelected(false);
        layoutPayQrcodeZfb.setSelected(true);

        tvPayAlipay.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        tvPayWechat.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        tvPayQrcodeWx.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnUncheckedTextColor());
        tvPayQrcodeZfb.setTextColor(QCSdkUIConfigUtil.getQcSdkPayTypeBtnCheckedTextColor());

        ivPayQrcodeDesc.setImageResource(R.drawable.qc_pic_pay_alipay_qr_icon);
        tvPayQrcodeDesc.setText(R.string.qc_sdk_pay_qrcode_zfb);
        tvPayQrcodeApp.setText(R.string.qc_sdk_pay_qrcode_zfb_app);

        layoutThreeLine.setVisibility(View.GONE);
        layoutFourLine.setVisibility(View.VISIBLE);

        if (payParams == null) {
            QCLog.e(TAG, "支付参数异常");
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_fail));
            return;
        }

        startPay(false);

        long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> logInfo = new LinkedHashMap<>();

        logInfo.put("message", payParams != null ? "已打开支付页面，选择了支付宝扫码支付方式: " + payParams : "已打开支付页面，选择了支付宝扫码支付方式");
        logInfo.put("level", "debug");
        logInfo.put("timestamp", "" + currentTimeMillis / 1000);
        logInfo.put("time", "" + currentTimeMillis);
        logInfo.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(logInfo);
    }

    /**
     * Holds the tag of the last scan channel requested, either "alipay" or "wxpay". Callbacks
     * compare it with their own tag to drop stale answers, and the paid path uses it both as the
     * reported channel and to pick which cache to clear. It is volatile because callback and
     * polling threads read it.
     */
    private volatile String currentChannel = null;

    /**
     * A one-element holder for the bitmap of the channel now being shown. loadQrCode points it at
     * that channel's cache, and a fresh answer overwrites it once the new code is drawn.
     */
    private Bitmap[] qrBitmapHolder = new Bitmap[]{null};
    /**
     * A copy of the chosen channel's effective time, used only for the reuse test in loadQrCode.
     */
    private long currentEffectiveTime = 0;


    /**
     * One cached code per channel. The paid path, a null answer and onDestroy clear them.
     */
    private Bitmap wechatQrBitmap = null;
    private Bitmap alipayQrBitmap = null;

    /**
     * Copied from each answer's "effective_time" and compared against the current time in seconds.
     * A value of 0 means nothing cached, and it blocks reuse.
     */
    private long wechatEffectiveTime = 0;
    private long alipayEffectiveTime = 0;

    /**
     * Entered from startPay, which holds the same monitor. Either it shows the cached code at
     * once, or it starts an asynchronous request whose answer is drawn on a worker thread and
     * shown on the UI thread.
     */
    private synchronized void loadQrCode(final String channel, final String channelTag){
        try {

            if ("alipay".equals(channel)) {
                qrBitmapHolder[0] = alipayQrBitmap;
                currentEffectiveTime = alipayEffectiveTime;
            } else {
                qrBitmapHolder[0] = wechatQrBitmap;
                currentEffectiveTime = wechatEffectiveTime;
            }
            // The mark is put on the shared payParams and stays there until the next startPay
            // removes it.
            payParams.put("pay_method", "scan");
            // When the current activity is missing or finishing, the request is made with
            // TaskDispatcher's fallback activity instead.
            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                activity = TaskDispatcher.getInstance().getFallbackActivity();
            }

            long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            final long currentTime = currentTimeMillis / 1000;

            // The cache is reused only when the same scan channel was the last one requested, a
            // bitmap exists, and more than 300 s remain. With a current time of 1000, an effective
            // time of 1400 passes (1000 < 1100), but 1250 fails (1000 < 950 is false) and a new
            // code is fetched. Moving between the two scan channels therefore always fetches
            // again.
            if (!TextUtils.isEmpty(currentChannel)
                    && channelTag.equals(currentChannel)
                    && qrBitmapHolder[0] != null
                    && currentEffectiveTime != 0
                    && currentTime < currentEffectiveTime - 300) {

                QCLog.d(TAG, "channel: " + channel + " , current_time: " + currentTime + " , effective_time: " + currentEffectiveTime);

                // 如果有缓存并且距离过期时间超过5分钟时显示缓存中的二维码
                currentChannel = "alipay".equals(channel) ? "alipay" : "wxpay";
                // The view must be updated on the UI thread. startOrderPolling returns at once if
                // polling is already running.
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        imgQrcode.setImageBitmap(qrBitmapHolder[0]);

                        // 启动轮询任务
                        startOrderPolling();
                    }
                });
            } else {
                // 直接上游拿二维码
                currentChannel = "alipay".equals(channel) ? "alipay" : "wxpay";
                // currentChannel is set before the request, so choosing the other channel while
                // this request is in flight makes its answer fail the tag check.
                AccountManager.getInstance().payByChannel(activity, channel, payParams, new AsyncCallback<JSONObject>() {
                    @Override
                    public void execute(final JSONObject result) {
                        // An answer that comes after the dialog is gone, or after the player
                        // chose the other channel, is dropped; that channel asks again when chosen.
                        if (isDestroyed() || !channelTag.equals(currentChannel)) {
                            return;
                        }
                        if (result != null) {
                            // The QR bitmap, 300 by 300, is built on a separate thread. If the
                            // answer has no "qrcode", getString throws, the catch ends the thread,
                            // and the image and polling stay as they were.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if ("alipay".equals(channel)) {
                                            alipayEffectiveTime = result.optLong("effective_time", 0);
                                            alipayQrBitmap = QrCodeUtil.createQrCodeBitmap(result.getString("qrcode"), 300, 300);
                                            qrBitmapHolder[0] = alipayQrBitmap;
                                        } else {
                                            wechatEffectiveTime = result.optLong("effective_time", 0);
                                            wechatQrBitmap = QrCodeUtil.createQrCodeBitmap(result.getString("qrcode"), 300, 300);
                                            qrBitmapHolder[0] = wechatQrBitmap;
                                        }

                                        CtxUtil.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The same holds while the code was being drawn.
                                                if (isDestroyed() || !channelTag.equals(currentChannel)) {
                                                    return;
                                                }
                                                imgQrcode.setImageBitmap(qrBitmapHolder[0]);

                                                // Polling runs only while a code is on screen, so a
                                                // null bitmap stops it.
                                                if (qrBitmapHolder[0] != null) {
                                                    startOrderPolling();
                                                } else {
                                                    stopOrderPolling();
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            // A null answer clears only this channel's cache and the image, then
                            // stops polling. The other channel's cached code is kept.
                            if ("alipay".equals(channel)) {
                                alipayEffectiveTime = 0;
                                alipayQrBitmap = null;
                            } else {
                                wechatEffectiveTime = 0;
                                wechatQrBitmap = null;
                            }
                            qrBitmapHolder[0] = null;

                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgQrcode.setImageBitmap(qrBitmapHolder[0]);
                                    stopOrderPolling();
                                }
                            });
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 进入支付流程

    public synchronized void startPay(boolean switchEnabled) {

        // Cleared on every call, before the fast-click and parameter checks, so even a rejected
        // click resets it.
        AccountManager.getInstance().loggingIn = false;

        if (switchEnabled && ActivityUtil.isFastClick(6)) {
            QCLog.e(TAG, " Click Too Fast!");
            return;
        }

        // This check covers the pay button. The scan handlers have already run the same check
        // before calling in.
        if (payParams == null) {
            QCLog.e(TAG, "支付参数异常");
            QCPlatformEx.getInstance().dialogToMessage(this, CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_fail));
            return;
        }

        int checkedId = payMethodGroup.getCheckedRadioButtonId();

        // Removing the scan mark first means a direct payment never carries "pay_method" left over
        // from an earlier scan attempt.
        payParams.remove("pay_method");

        String channel;
        String channelTag;
        // The direct methods hand off to AccountManager.pay with "alipay" or "wechat". This
        // activity gets no result back from that call.
        if (checkedId == R.id.pay_radio_alipay) {
            channel = "alipay";

            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                activity = TaskDispatcher.getInstance().getFallbackActivity();
            }

            AccountManager.getInstance().pay(activity, channel, payParams);


        } else if (checkedId == R.id.pay_radio_wechat) {
            channel = "wechat";

            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                activity = TaskDispatcher.getInstance().getFallbackActivity();
            }

            AccountManager.getInstance().pay(activity, channel, payParams);

        } else if (checkedId == R.id.pay_radio_qrcode_wx) {
            // 微信扫码
            channel = "wechat";
            // The WeChat scan method passes the channel "wechat" but uses "wxpay" as its tag. The
            // tag is what currentChannel and the stale-answer checks compare.
            channelTag = "wxpay";
            loadQrCode(channel,channelTag);

        } else if (checkedId == R.id.pay_radio_qrcode_zfb) {
            // 支付宝扫码
            channel = "alipay";
            channelTag = "alipay";
            loadQrCode(channel,channelTag);
        }


        // The log is written after every branch, including when no radio is checked and nothing
        // was dispatched.
        long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> logInfo = new LinkedHashMap<>();
        logInfo.put("message", "已打开支付页面，正在支付中");
        logInfo.put("level", "debug");
        logInfo.put("timestamp", "" + currentTimeMillis / 1000);
        logInfo.put("time", "" + currentTimeMillis);
        logInfo.put("event", "pay");
        QCPlatformEx.getInstance().addSlsLog(logInfo);
    }

    private void startOrderPolling() {
        if (this.pollingStarted) return;
        // The first run starts at once. With a fixed delay, each later run starts 3 s after the
        // previous run finishes. A run only sends queryPayOrder and returns, so several queries
        // can be waiting for answers at once.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {

                    // Queries the order by its gameOrderId, which is a required key and so always
                    // present here.
                    if (payParams != null) {
                        AccountManager.getInstance().queryPayOrder(payParams.getString("gameOrderId"), new AsyncCallback<Boolean>() {
                            @Override
                            public void execute(Boolean result) {
                                // A null or false answer is ignored, and polling continues.
                                // orderPaid lets only the first true answer complete the order.
                                if (result != null && result && !orderPaid) {
                                    orderPaid = true;
                                    try {


                                        // Clears the paid channel's cache, so loadQrCode never
                                        // shows a code that has already been paid.
                                        if ("alipay".equals(currentChannel)) {
                                            alipayQrBitmap = null;
                                            alipayEffectiveTime = 0;
                                        } else {
                                            wechatQrBitmap = null;
                                            wechatEffectiveTime = 0;
                                        }

                                        QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_errcode_pay_ok));

                                        JSONObject product = new JSONObject();
                                        product.put("price", payParams.optString("price"));
                                        product.put("productDesc", payParams.optString("productDesc"));
                                        product.put("channel", currentChannel);
                                        product.put("productId", payParams.getString("productId"));
                                        product.put("gameOrderId", payParams.getString("gameOrderId"));
                                        product.put("extra", payParams.optString("extra", ""));

                                        // Polling stops before the result callback and before all
                                        // activities close, so no later run queries the same order
                                        // again.
                                        stopOrderPolling();

                                        // Code 0 is the success result, matching event_status "0"
                                        // in the log below. finishAllActivities then runs
                                        // onDestroy, whose stopOrderPolling returns early because
                                        // the scheduler is already shut down.
                                        QCPlatformEx.getInstance().callback(4, 0, product.toString());
                                        ActivityUtil.finishAllActivities();
                                        DataDelegate.getInstance().reportPurchase(product);

                                        long currentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                                        Map<String, String> logInfo = new LinkedHashMap<>();
                                        logInfo.put("message", "扫码支付: " + product.toString());
                                        logInfo.put("level", "info");
                                        logInfo.put("timestamp", "" + currentTimeMillis / 1000);
                                        logInfo.put("time", "" + currentTimeMillis);
                                        logInfo.put("event", "pay");
                                        logInfo.put("event_status", "" + 0);
                                        QCPlatformEx.getInstance().addSlsLog(logInfo);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0L, 3L, TimeUnit.SECONDS);
        // Set only after scheduling. The shown callers all start polling from runnables posted to
        // the UI thread.
        this.pollingStarted = true;
    }

    private void stopOrderPolling() {
        // Returns early when polling never started or has already been stopped, so calling this
        // more than once does nothing extra.
        if (this.scheduler == null || this.scheduler.isShutdown()) {
            return;
        }
        // shutdown does not interrupt a run in progress, so it is safe to call from the polling
        // callback. It does not cancel queries already sent, and their answers still arrive, which
        // is why orderPaid is checked.
        this.scheduler.shutdown();
        this.pollingStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity is removed from ActivityUtil's list, and then the cached codes and the
        // shown bitmap are dropped. Answers still arriving in loadQrCode check isDestroyed and are
        // ignored.
        ActivityUtil.removeActivity(this);

        // 清除二维码缓存
        alipayQrBitmap = null;
        wechatQrBitmap = null;
        qrBitmapHolder[0] = null;
        // Stopping here ends polling when the player leaves without paying, because pausing does
        // not stop it.
        stopOrderPolling();
    }



}
