/*
 * Shows a captured screenshot file in a preview and lets the user share either that file or a
 * composed copy (logo, bottom bar with share text, user avatar and a QR code) through whichever
 * channels the share platform has registered. onCreate and onConfigurationChanged both build the
 * screen through doLayout, and every watermark toggle goes through onClickCheckBox, which redraws
 * via setImageBitmap and may fetch a QR-code URL once. setImageBitmap leaves the final bitmap in
 * lastImageBitmap, which the share handlers save to a file once and then reuse. The orientation
 * fields and curAngle decide whether the preview bitmap is turned by 90 degrees.
 */
package com.privirix.qcsdk.share.screen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.share.QCSharePlatform;
import com.privirix.qcsdk.share.R;
import com.privirix.qcsdk.share.data.DouYinShareInfo;
import com.privirix.qcsdk.share.data.KuaishouShareInfo;
import com.privirix.qcsdk.share.data.QQShareInfo;
import com.privirix.qcsdk.share.data.QzoneShareInfo;
import com.privirix.qcsdk.share.data.WXShareInfo;
import com.privirix.qcsdk.share.data.WeiboShareInfo;
import com.privirix.qcsdk.share.data.XhsShareInfo;
import com.privirix.qcsdk.share.misc.BitmapUtil;
import com.privirix.qcsdk.share.misc.CommonUtil;
import com.privirix.qcsdk.share.misc.FilesUtil;
import com.privirix.qcsdk.share.misc.QRCodeUtil;
import com.privirix.qcsdk.share.misc.ShareInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * onConfigurationChanged below runs only when the manifest declares that this activity handles
 * orientation changes itself. Otherwise Android recreates the activity, onCreate runs again, and
 * every field here, including the orientation state and imageSavePath, starts over from its
 * initial value.
 */
public class QCShareImageScreenActivity extends Activity {

    private final static String TAG = QCShareImageScreenActivity.class.getSimpleName();

    /**
     * Preview target. doLayout resizes it to a share of the real screen size, and setImageBitmap
     * loads the composed bitmap into it through Glide with rounded corners.
     */
    private ImageView imageView;

    // 切换屏幕后记录的屏幕方向（Configuration.orientation），未切换时为 -1
    private int onConfigurationChangedState = -1;
    // 第一次打开屏幕的方向
    private int firstConfigurationChangedState = -1;
    /**
     * Holds the bitmap as last shown, after composing, halving and any rotation. The share
     * handlers save this object to disk, or hand it to Weibo directly, so what gets shared is
     * whatever the most recent redraw produced.
     */
    private Bitmap lastImageBitmap;
    /**
     * Rotation in degrees applied to the preview. The code only ever sets it to 0, +90 or -90. It
     * is reset to 0 whenever the orientation matches the one the activity started in.
     */
    private int curAngle = 0;
    /**
     * Path of the unmodified screenshot, read from the launch intent. setImageBitmap decodes it
     * again on every redraw, so watermarks are never stacked on top of an earlier composed result.
     */
    private String imagePath;
    /**
     * Set once per activity instance on the first composed share, and cleared again if that save
     * fails. Later shares on any channel reuse this file instead of saving again.
     */
    private String imageSavePath;
    /**
     * The checkbox has no listener of its own. Its row toggles it and then calls onClickCheckBox
     * directly.
     */
    private CheckBox checkboxSy = null;
    /**
     * Watermark toggle. Every share handler except Weibo reads it at click time to choose between
     * the composed image and the original file.
     */
    private Switch qc_swith;
    // 二维码链接
    private String mDefaultQrCodeUrl;
    /**
     * QR-code URL returned by the server. Once it is non-empty, no further request is made, and
     * setImageBitmap prefers it over mDefaultQrCodeUrl.
     */
    private String mQrCodeUrl;
    /**
     * Only the path is passed. The activity reads it back under the same "imagePath" key in
     * doLayout, so both places must use the same key.
     */
    public static void startActivity(Activity act, String imagePath) {
        Intent intent = new Intent(act, QCShareImageScreenActivity.class);
        intent.putExtra("imagePath", imagePath);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The starting orientation is recorded before doLayout runs and is never overwritten
        // afterwards. Later redraws compare each new orientation against it to decide whether the
        // preview must be turned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcshare_sdk_image_screen_activity);
        firstConfigurationChangedState = getResources().getConfiguration().orientation;
        doLayout();
    }

    /**
     * Called from both onCreate and onConfigurationChanged after setContentView. It must look up
     * every view again because setContentView replaces the whole view hierarchy, leaving the old
     * references pointing at detached views.
     */
    private void doLayout() {
        checkboxSy = findViewById(R.id.check_box_sy);
        imageView = findViewById(R.id.image_view);
        qc_swith = findViewById(R.id.qc_swith);

        // Re-read on every layout pass. The intent does not change across configuration changes,
        // so this yields the same path each time.
        imagePath = getIntent().getStringExtra("imagePath");
        mDefaultQrCodeUrl = QRCodeUtil.getDefaultQrcodeUrl();

        // Decoding once up front lets the screen fail fast. If the file cannot be turned into a
        // bitmap, a toast is shown and the activity finishes before any listener is wired or any
        // QR request is sent.
        Bitmap bitmap = BitmapUtil.file2Bitmap(QCShareImageScreenActivity.this, imagePath);
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "获取截屏图片资源失败！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Tapping anywhere on the row flips the checkbox and then redraws with the new state. This
        // row click is the only path by which the checkbox leads to a redraw.
        findViewById(R.id.layout_check_box_sy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxSy.setChecked(!checkboxSy.isChecked());
                onClickCheckBox(checkboxSy.isChecked());
            }
        });
        // Because the checkbox has no change listener, setting it here only changes what it shows.
        // It causes no redraw.
        checkboxSy.setChecked(true);
        // CompoundButton calls this listener only when the checked state actually changes. That
        // includes the programmatic setChecked(true) further down, which is how the first
        // watermarked preview and the QR request are triggered.
        qc_swith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onClickCheckBox(b);
            }
        });

        // getRealMetrics, available from API 17, reports the full panel including system bar
        // areas. The older getMetrics excludes decor areas, so on old devices the preview is sized
        // against a smaller height.
        int x = 0, y = 0;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealMetrics(outMetrics);
        } else {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        x = outMetrics.widthPixels;
        y = outMetrics.heightPixels;

        // The cast requires the image view's parent in the layout to be a LinearLayout. Any other
        // parent would throw ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // Portrait screens give the preview 65 percent of each dimension, landscape screens 60
        // percent. For example, 1080x2340 becomes 702x1521, and 2340x1080 becomes 1404x648.
        if (x < y) {
            layoutParams.width = (int) (x * 0.65);
            layoutParams.height = (int) (y * 0.65);
        } else {
            layoutParams.width = (int) (x * 0.60);
            layoutParams.height = (int) (y * 0.60);
        }
        imageView.setLayoutParams(layoutParams);
        imageView.requestLayout();

        // Set after the listener is attached so that the state change reaches
        // onClickCheckBox(true). If the switch were already checked from the layout, no callback
        // would fire and no redraw would happen here.
        qc_swith.setChecked(true);

        // All eight share slots are hidden first and then revealed per registered channel. A name
        // not listed in the switch leaves its slot hidden, and WX opens two slots, one for friends
        // and one for moments.
        findViewById(R.id.qc_share_layout_1).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_2).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_3).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_4).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_5).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_6).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_7).setVisibility(View.GONE);
        findViewById(R.id.qc_share_layout_8).setVisibility(View.GONE);

        // Iterates the platform's registered implementations by value and keys off each one's
        // channel name, not its map key. With a null list, every slot stays hidden.
        if (QCSharePlatform.getInstance().getImplList() != null) {
            for (ShareInterface implementation : QCSharePlatform.getInstance().getImplList().values()) {
                switch (implementation.getShareChannelName()) {
                    case "WX":
                        findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                        break;
                    case "QQ":
                        findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                        break;
                    case "QZONE":
                        findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                        break;
                    case "WEB":
                        findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                        break;
                    case "DOUYIN":
                        findViewById(R.id.qc_share_layout_6).setVisibility(View.VISIBLE);
                        break;
                    case "KUAISHOU":
                        findViewById(R.id.qc_share_layout_7).setVisibility(View.VISIBLE);
                        break;
                    case "XHS":
                        findViewById(R.id.qc_share_layout_8).setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Redraws immediately with the current state, so the first composed preview uses
     * mDefaultQrCodeUrl if there is one. The server URL is requested only when turning the
     * watermark on while no URL is cached, and a successful reply triggers a second redraw.
     * Turning it off never makes a request.
     */
    public void onClickCheckBox(boolean isChecked) {
        setImageBitmap(isChecked);
        if (isChecked && TextUtils.isEmpty(mQrCodeUrl)) {
            QRCodeUtil.getQrCodeUrl(new HttpUtil.Callback() {
                @Override
                public void onSuccess(String s) {
                    try {
                        Log.i(TAG, "getQrCodeUrl successfully：" + s);
                        JSONObject body = new JSONObject(s);
                        // A missing "code" key throws and ends up in the catch below. For any
                        // non-200 code, mQrCodeUrl stays empty, so the next time the watermark is
                        // enabled the request is sent again.
                        if (200 != body.getInt("code")) {
                            Log.e(TAG, "getQrCodeUrl response error： " + body.getString("message"));
                            return;
                        }

                        // optJSONObject gives null both when "data" is absent and when it is not
                        // an object, and both cases abandon the update.
                        JSONObject jsonData = body.optJSONObject("data");
                        if (jsonData == null) {
                            Log.i(TAG, "getQrCodeUrl json data： null");
                            return;
                        }

                        // When "qrcode_url" is missing, the fallback null is stored, so
                        // TextUtils.isEmpty stays true and later enables will retry the request.
                        mQrCodeUrl = jsonData.optString("qrcode_url", null);

                        // Uses the switch's state at the time of the reply, which may have been
                        // turned off while the request was pending.
                        setImageBitmap(qc_swith.isChecked());
                    } catch (Exception e) {
                        // Any parsing failure, including a reply body that is not JSON, is only
                        // logged. The preview keeps whatever setImageBitmap drew before the
                        // request.
                        e.printStackTrace();
                        Log.e(TAG, "getQrCodeUrl response Exception: " + e.getMessage());
                    }
                }

                @Override
                public void onError(int i, String s, Exception e) {
                    // Transport errors are only logged. mQrCodeUrl stays unset, so the next enable
                    // retries.
                    Log.e(TAG, "getQrCodeUrl onError s: " + s);
                }
            });
        }
    }

    /**
     * Binds one numbered slot to a channel in two steps: the channel name becomes an index, and
     * the index selects the click handler, icon and label. Names without a case, including WX,
     * leave the index at -1, so the slot keeps whatever it had. The name "WEB" is wired to the
     * Weibo handler.
     */
    private void setShareImpListUI(ShareInterface implement, int id, int icon, int text) {
        int index = -1;
        String shareChannelName = implement.getShareChannelName();
        switch (shareChannelName) {
            case "QQ":
                index = 0;
                break;
            case "QZONE":
                index = 1;
                break;
            case "WEB":
                index = 2;
                break;
            case "DOUYIN":
                index = 3;
                break;
            case "KUAISHOU":
                index = 4;
                break;
            case "XHS":
                index = 5;
                break;
        }
        switch (index) {
            case 0:
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickShareQQ(v);
                    }
                });
                ((ImageView) findViewById(icon)).setImageResource(R.drawable.qcshare_icon_qq);
                ((TextView) findViewById(text)).setText("QQ");
                break;
            case 1:
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickShareQzone(v);
                    }
                });
                ((ImageView) findViewById(icon)).setImageResource(R.drawable.qcshare_icon_qzone);
                ((TextView) findViewById(text)).setText("QQ空间");
                break;
            case 2:
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickShareWeibo(v);
                    }
                });
                ((ImageView) findViewById(icon)).setImageResource(R.drawable.qcshare_icon_weibo);
                ((TextView) findViewById(text)).setText("微博");
                break;
            case 3:
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickShareDouyino(v);
                    }
                });
                ((ImageView) findViewById(icon)).setImageResource(R.drawable.qcshare_icon_douyin);
                ((TextView) findViewById(text)).setText("抖音");
                break;
            case 4:
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickShareKuaishou(v);
                    }
                });
                ((ImageView) findViewById(icon)).setImageResource(R.drawable.qcshare_icon_kuaishou);
                ((TextView) findViewById(text)).setText("快手");
                break;
            case 5:
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickShareXhs(v);
                    }
                });
                ((ImageView) findViewById(icon)).setImageResource(R.drawable.qcshare_icon_xhs);
                ((TextView) findViewById(text)).setText("小红书");
                break;
        }
    }

    /**
     * Takes whichever implementation the HashMap iterator yields first, which is not insertion or
     * registration order. It binds that implementation to the given slot and then removes the
     * entry keyed by its channel name, so the next call picks a different one. On an empty map it
     * does nothing.
     */
    private void setShareImpListClick(HashMap<String, ShareInterface> imp, int id, int icon, int text) {
        Iterator<ShareInterface> iterator = imp.values().iterator();
        if (iterator.hasNext()) {
            ShareInterface next = iterator.next();
            setShareImpListUI(next, id, icon, text);
            imp.remove(next.getShareChannelName());
        }
    }

    /**
     * The two WX slots are always bound as a pair: slot 1 shares to friends and slot 2 to moments.
     * Callers therefore reveal slots 1 and 2 together whenever WX is present.
     */
    private void setWxImpClick() {
        findViewById(R.id.qc_share_layout_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 分享到微信好友
                onClickShareWx(v);
            }
        });
        findViewById(R.id.qc_share_layout_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 分享到微信朋友圈
                onClickShareWxCircle(v);
            }
        });
    }

    /**
     * Lays slots out by the number of registered channels. WX, when present, takes slots 1 and 2,
     * and the rest fill from slot 3 onward. Without WX, channels fill from slot 1. For example, WX
     * plus two others shows slots 1 to 4, with the two others in slots 3 and 4. Counts outside 1
     * to 7 reveal nothing.
     */
    private void setShareImpListShow() {
        HashMap<String, ShareInterface> imp = new HashMap<>();
        // Works on a copy so that the removals done while binding slots never alter the platform's
        // own registry.
        imp.putAll(QCSharePlatform.getInstance().getImplList());
        switch (imp.size()) {
            case 1:
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                }
                break;
            case 2:
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                    // WX is removed before the remaining slots are filled. Otherwise
                    // setShareImpListClick could draw WX from the iterator, and setShareImpListUI
                    // would leave that slot without a handler, icon or label.
                    imp.remove("WX");
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                    setShareImpListClick(imp, R.id.qc_share_layout_2, R.id.qc_share_image_2, R.id.qc_share_text_2);
                }
                break;
            case 3:
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                    imp.remove("WX");
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                    setShareImpListClick(imp, R.id.qc_share_layout_2, R.id.qc_share_image_2, R.id.qc_share_text_2);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                }
                break;
            case 4:
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                    imp.remove("WX");
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                    setShareImpListClick(imp, R.id.qc_share_layout_2, R.id.qc_share_image_2, R.id.qc_share_text_2);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                }
                break;
            case 5:
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                    imp.remove("WX");
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_6).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                    setShareImpListClick(imp, R.id.qc_share_layout_6, R.id.qc_share_image_6, R.id.qc_share_text_6);
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                    setShareImpListClick(imp, R.id.qc_share_layout_2, R.id.qc_share_image_2, R.id.qc_share_text_2);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                }
                break;
            case 6:
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                    imp.remove("WX");
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_6).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_7).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                    setShareImpListClick(imp, R.id.qc_share_layout_6, R.id.qc_share_image_6, R.id.qc_share_text_6);
                    setShareImpListClick(imp, R.id.qc_share_layout_7, R.id.qc_share_image_7, R.id.qc_share_text_7);
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_6).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                    setShareImpListClick(imp, R.id.qc_share_layout_2, R.id.qc_share_image_2, R.id.qc_share_text_2);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                    setShareImpListClick(imp, R.id.qc_share_layout_6, R.id.qc_share_image_6, R.id.qc_share_text_6);
                }
                break;
            case 7:
                // With seven channels including WX, the six others fill slots 3 to 8, which uses
                // every slot the layout provides.
                if (imp.containsKey("WX")) {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    setWxImpClick();
                    imp.remove("WX");
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_6).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_7).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_8).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                    setShareImpListClick(imp, R.id.qc_share_layout_6, R.id.qc_share_image_6, R.id.qc_share_text_6);
                    setShareImpListClick(imp, R.id.qc_share_layout_7, R.id.qc_share_image_7, R.id.qc_share_text_7);
                    setShareImpListClick(imp, R.id.qc_share_layout_8, R.id.qc_share_image_8, R.id.qc_share_text_8);
                } else {
                    findViewById(R.id.qc_share_layout_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_4).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_5).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_6).setVisibility(View.VISIBLE);
                    findViewById(R.id.qc_share_layout_7).setVisibility(View.VISIBLE);
                    setShareImpListClick(imp, R.id.qc_share_layout_1, R.id.qc_share_image_1, R.id.qc_share_text_1);
                    setShareImpListClick(imp, R.id.qc_share_layout_2, R.id.qc_share_image_2, R.id.qc_share_text_2);
                    setShareImpListClick(imp, R.id.qc_share_layout_3, R.id.qc_share_image_3, R.id.qc_share_text_3);
                    setShareImpListClick(imp, R.id.qc_share_layout_4, R.id.qc_share_image_4, R.id.qc_share_text_4);
                    setShareImpListClick(imp, R.id.qc_share_layout_5, R.id.qc_share_image_5, R.id.qc_share_text_5);
                    setShareImpListClick(imp, R.id.qc_share_layout_6, R.id.qc_share_image_6, R.id.qc_share_text_6);
                    setShareImpListClick(imp, R.id.qc_share_layout_7, R.id.qc_share_image_7, R.id.qc_share_text_7);
                }
                break;
        }
    }

    /**
     * Builds the preview from the file every time. With a watermark, layers go on in a fixed
     * order: optional logo, bottom bar, share text, avatar, then QR code, so later layers draw
     * over earlier ones. The result is then halved in size, possibly rotated, stored in
     * lastImageBitmap and shown. Without a watermark, only the halving and rotation apply.
     */
    private void setImageBitmap(boolean withWatermark) {
        Bitmap imageBitmap = BitmapUtil.file2Bitmap(QCShareImageScreenActivity.this, imagePath);
        // A decode failure at this point, such as the file having been removed after doLayout
        // checked it, closes the activity just as doLayout does.
        if (imageBitmap == null) {
            Toast.makeText(
                    getApplicationContext(),
                    "获取截屏图片资源失败！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (withWatermark) {
            // The logo layer is skipped entirely when no game logo is set. The background bar,
            // text, avatar and QR steps still run.
            if (QCSharePlatform.getInstance().getQCShareImpl().getGameLogo() != null) {
                // 添加水印图标
                Bitmap waterMask = QCSharePlatform.getInstance().getQCShareImpl().getGameLogo();
                String logoPosition = QCSharePlatform.getInstance().getQCShareImpl().getLogoPosition();
                // An empty position, or any value other than the three recognised names, falls
                // back to the top-left corner. Every corner uses offsets of 15 and the logo size
                // configured on the implementation.
                if (!TextUtils.isEmpty(logoPosition)) {
                    if ("rightTop".equals(logoPosition)) {
                        // 水印-右上
                        imageBitmap = BitmapUtil.createWaterMaskRightTop(
                                QCShareImageScreenActivity.this,
                                imageBitmap,
                                waterMask,
                                15,
                                15,
                                QCSharePlatform.getInstance().getQCShareImpl().getWidthLogo(),
                                QCSharePlatform.getInstance().getQCShareImpl().getHeightLogo()
                        );
                    } else if ("leftBottom".equals(logoPosition)) {
                        // 水印-左下
                        imageBitmap = BitmapUtil.createWaterMaskLeftBottom(
                                QCShareImageScreenActivity.this,
                                imageBitmap,
                                waterMask,
                                15,
                                15,
                                QCSharePlatform.getInstance().getQCShareImpl().getWidthLogo(),
                                QCSharePlatform.getInstance().getQCShareImpl().getHeightLogo()
                        );
                    } else if ("rightBottom".equals(logoPosition)) {
                        // 水印-右下
                        imageBitmap = BitmapUtil.createWaterMaskRightBottom(
                                QCShareImageScreenActivity.this,
                                imageBitmap,
                                waterMask,
                                15,
                                15,
                                QCSharePlatform.getInstance().getQCShareImpl().getWidthLogo(),
                                QCSharePlatform.getInstance().getQCShareImpl().getHeightLogo()
                        );
                    } else {
                        // 水印-左上
                        imageBitmap = BitmapUtil.createWaterMaskLeftTop(
                                QCShareImageScreenActivity.this,
                                imageBitmap,
                                waterMask,
                                15,
                                15,
                                QCSharePlatform.getInstance().getQCShareImpl().getWidthLogo(),
                                QCSharePlatform.getInstance().getQCShareImpl().getHeightLogo()
                        );
                    }
                } else {
                    // 水印-左上
                    imageBitmap = BitmapUtil.createWaterMaskLeftTop(
                            QCShareImageScreenActivity.this,
                            imageBitmap,
                            waterMask,
                            15,
                            15,
                            QCSharePlatform.getInstance().getQCShareImpl().getWidthLogo(),
                            QCSharePlatform.getInstance().getQCShareImpl().getHeightLogo()
                    );
                }
            }
            // 添加背景条
            imageBitmap = BitmapUtil.drawRectToBitmap(
                    imageBitmap,
                    QCSharePlatform.getInstance().getQCShareImpl().getBottomBgColorInt(),
                    CommonUtil.dp2px(QCShareImageScreenActivity.this, 90f));
            // 绘制文字
            String shareContent = QCSharePlatform.getInstance().getQCShareImpl().getShareContent();
            // Text is drawn only when share content is set, and it is drawn after the bar so it
            // sits on top of it.
            if (!TextUtils.isEmpty(shareContent)) {
                // The text starts 50 in from the left, or 100 when an avatar exists, leaving room
                // for the avatar that is drawn next at the bottom-left.
                int leftMargin = 50;
                if (QCSharePlatform.getInstance().getQCShareImpl().getUserAavatar() != null) {
                    leftMargin = 50 + 50;
                }
                // 用于动态缩放，分享文字大小
                float baseTextSize = 22f;
                // Scales the final size by the ratio of 22dp to the configured content size. For
                // example, if dp2px(22) returns 66 and getShareContentTextSize returns 33,
                // textSize is 2.0 and newTextSize becomes 36. A configured size of 0 makes the
                // float division produce Infinity.
                float textSize = CommonUtil.dp2px(QCShareImageScreenActivity.this, baseTextSize) * 1.0f / QCSharePlatform.getInstance().getQCShareImpl().getShareContentTextSize();
                // 文字大小动态改变
                int newTextSize = (int) (textSize * 18);
                imageBitmap = BitmapUtil.drawTextToLeftBottom(
                        QCShareImageScreenActivity.this,
                        imageBitmap,
                        shareContent,
                        QCSharePlatform.getInstance().getQCShareImpl().getShareContentTextSize(),
                        QCSharePlatform.getInstance().getQCShareImpl().getBottomBgColorInt(),
                        QCSharePlatform.getInstance().getQCShareImpl().getTextColorInt(),
                        25, leftMargin, newTextSize
                );
            }
            // 绘制用户头像
            if (QCSharePlatform.getInstance().getQCShareImpl().getUserAavatar() != null) {
                // The avatar is drawn at 50dp square, 15 from the left and 32 from the bottom.
                // Because it comes after the text, it would cover any text drawn under it.
                Bitmap bitmapUserAavatar = QCSharePlatform.getInstance().getQCShareImpl().getUserAavatar();
                // These two values go to the error log on every watermarked redraw that has an
                // avatar.
                Log.e(TAG, "bitmapUserAavatar.getWidth():" + bitmapUserAavatar.getWidth());
                Log.e(TAG, "CommonUtil.dp2px(50):" + CommonUtil.dp2px(QCShareImageScreenActivity.this, 50f));
                imageBitmap = BitmapUtil.createWaterMaskLeftBottomPx(
                        QCShareImageScreenActivity.this,
                        imageBitmap,
                        bitmapUserAavatar,
                        15,
                        32,
                        CommonUtil.dp2px(QCShareImageScreenActivity.this, 50f),
                        CommonUtil.dp2px(QCShareImageScreenActivity.this, 50f)
                );
            }
            // 绘制二维码
            if (!TextUtils.isEmpty(mQrCodeUrl) || !TextUtils.isEmpty(mDefaultQrCodeUrl)) {
                // The fetched URL wins over the default. If both are empty, no QR code is drawn
                // and the image keeps only the earlier layers.
                String qrCodeUrl = "";
                if (!TextUtils.isEmpty(mQrCodeUrl)) {
                    qrCodeUrl = mQrCodeUrl;
                } else if (!TextUtils.isEmpty(mDefaultQrCodeUrl)) {
                    qrCodeUrl = mDefaultQrCodeUrl;
                }

                if (!TextUtils.isEmpty(qrCodeUrl)) {
                    HashMap<String, Object> urlParamsMap = QCSharePlatform.getInstance().getQCShareImpl().getUrlParamsMap();
                    String qrUrl = qrCodeUrl;
                    // When extra parameters exist, they are appended as a query string, formatted
                    // as the base URL, a question mark, then the generated parameters.
                    if (urlParamsMap != null && urlParamsMap.size() > 0) {
                        String params = CommonUtil.generateUrlParams(urlParamsMap);
                        qrUrl = String.format("%s?%s", qrCodeUrl, params);
                    }

                    // The QR code is placed at the bottom-right with offsets of 8, at its own
                    // pixel size, so the size chosen by QRCodeUtil directly sets how much of the
                    // image it covers.
                    Bitmap qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(QCShareImageScreenActivity.this, qrUrl);
                    // 水印-右下
                    imageBitmap = BitmapUtil.createWaterMaskRightBottomPx(
                            QCShareImageScreenActivity.this,
                            imageBitmap,
                            qrCodeBitmap,
                            8,
                            8,
                            qrCodeBitmap.getWidth(),
                            qrCodeBitmap.getHeight()
                    );

                    // 使用后回收
                    if (imageBitmap != null && qrCodeBitmap != null && qrCodeBitmap != imageBitmap) {
                        // The QR bitmap is freed only once it has been merged into a different
                        // result object, so recycling it cannot clear the image that is about to
                        // be shown.
                        qrCodeBitmap.recycle();
                    }
                }
            }
        }

        // 缩放图片
        imageBitmap = BitmapUtil.scaleBitmap(imageBitmap, 0.5f);
        // 调整图片，适应大小尺寸
        if (onConfigurationChangedState == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏-旋转调整
            if (onConfigurationChangedState == firstConfigurationChangedState) {
                // 这次旋转的是第一次改变的屏幕状态，把角度修正到初始状态
                curAngle = 0;
            } else if (0 == curAngle) {
                // Starting in landscape and switching to portrait turns the preview by +90
                // degrees. Because curAngle is then non-zero, later redraws in the same
                // orientation keep 90 instead of adding again. For example, first is landscape and
                // the orientation changes to portrait: 0 becomes 90, and a second toggle keeps 90.
                curAngle += 90;
            }
            // rotaingImage recycles the bitmap it receives, so after this call only
            // lastImageBitmap may be used.
            lastImageBitmap = rotaingImage(curAngle, imageBitmap);
        } else if (onConfigurationChangedState == Configuration.ORIENTATION_LANDSCAPE) {
            if (onConfigurationChangedState == firstConfigurationChangedState) {
                // 这次旋转的是第一次改变的屏幕状态，把角度修正到初始状态
                curAngle = 0;
            } else if (0 == curAngle) {
                // This mirrors the portrait case. Starting in portrait and switching to landscape
                // turns the preview by -90 degrees, and returning to portrait resets the angle to
                // 0 through the equality check above.
                curAngle -= 90;
            }
            // Reached only after at least one configuration change. Until then,
            // onConfigurationChangedState is -1 and the preview is shown unrotated.
            lastImageBitmap = rotaingImage(curAngle, imageBitmap);
        } else {
            // 屏幕方向未改变时不旋转
            lastImageBitmap = imageBitmap;
        }
        // 显示图片
        Glide.with(QCShareImageScreenActivity.this)
                .load(lastImageBitmap)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)))
                .into(imageView);
    }

    @Override
    protected void onResume() {
        // Full-screen mode and cutout handling are applied on every resume rather than once, so
        // they are restored whenever the activity comes back to the foreground.
        super.onResume();
        CommonUtil.fullScreenMode(this);
        CommonUtil.adjustCutout(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedState = newConfig.orientation;
        setContentView(R.layout.qcshare_sdk_image_screen_activity);
        doLayout();
    }

    /***
     * 旋转图片
     * @param angle
     * @param bitmap
     */
    public Bitmap rotaingImage(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Closes the preview and returns to whatever started it.
     */
    public void onClickBackButton(View view) {
        finish();
    }

    // 分享到微信
    public void onClickShareWx(View view) {
        // The same WXShareInfo is used for friends and moments. Only the wxType value differs: 20
        // here and 21 in the moments handler.
        WXShareInfo info = new WXShareInfo();
        info.setWxType(20);
        // With the watermark on, the composed image must be written to a file first, because the
        // share info carries a path rather than a bitmap.
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                // The path is claimed before saving, so taps that arrive while the save is still
                // pending take the else branch and share this path.
                imageSavePath = FilesUtil.getImageSavePath(this);
                // A Handler created without a Looper binds to the calling thread's looper, here
                // the main thread. The save therefore runs on the main thread right after this
                // click returns, and runOnUiThread inside it runs its block at once.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Saves lastImageBitmap exactly as last shown, which is halved and may be
                        // rotated by 90 degrees.
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            // Clearing the path lets the next tap try the save again instead of
                            // sharing a file that was never written.
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // A file saved earlier is reused as is, even if the preview has been redrawn
                // since, for example after the orientation changed.
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            // With the watermark off, the original screenshot is shared straight from its path and
            // nothing is saved.
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到微信朋友圈
    public void onClickShareWxCircle(View view) {
        WXShareInfo info = new WXShareInfo();
        // Moments sharing follows the same save-once flow as the friends handler, differing only
        // in wxType 21.
        info.setWxType(21);
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                imageSavePath = FilesUtil.getImageSavePath(this);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The save writes to the shared imageSavePath, so the first channel used
                        // sets the file that every other channel reuses.
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到QQ
    public void onClickShareQQ(View view) {
        // QQ takes its image as a path, so it follows the same branch: share the composed copy via
        // a saved file, or share the original file.
        QQShareInfo info = new QQShareInfo();
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                imageSavePath = FilesUtil.getImageSavePath(this);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            // The failure toast is shown directly, since this runnable already
                            // runs on the main thread's looper.
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到Qzone
    public void onClickShareQzone(View view) {
        // Qzone uses the same path-based flow and the same single saved file as the other
        // channels.
        QzoneShareInfo info = new QzoneShareInfo();
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                imageSavePath = FilesUtil.getImageSavePath(this);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到Weibo
    public void onClickShareWeibo(View view) {
        // Weibo receives the in-memory bitmap rather than a path. It ignores the watermark switch,
        // always sends whatever preview was last drawn, and never touches imageSavePath.
        WeiboShareInfo info = new WeiboShareInfo();
        info.setmBitmap(lastImageBitmap);
        QCSharePlatform.getInstance().shareSingleImage(this, info);
    }

    // 分享到抖音
    public void onClickShareDouyino(View view) {
        // Douyin shares by path with the same save-once rule. A file saved here is reused by any
        // later WX, QQ, Qzone, Kuaishou or Xhs share.
        DouYinShareInfo info = new DouYinShareInfo();
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                imageSavePath = FilesUtil.getImageSavePath(this);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // The reuse branch shares synchronously on the click, with no posting.
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到快手
    public void onClickShareKuaishou(View view) {
        // Kuaishou follows the identical branch structure: the composed image goes through the
        // shared saved file, and the original goes by its own path.
        KuaishouShareInfo info = new KuaishouShareInfo();
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                imageSavePath = FilesUtil.getImageSavePath(this);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            // Failure here resets the shared path for every channel, not only
                            // Kuaishou.
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到小红书
    public void onClickShareXhs(View view) {
        // Xhs shares by path like the others, with the saved file created at most once per
        // successful save.
        XhsShareInfo info = new XhsShareInfo();
        if (qc_swith.isChecked()) {
            if (TextUtils.isEmpty(imageSavePath)) {
                imageSavePath = FilesUtil.getImageSavePath(this);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FilesUtil.saveImageToGallery(QCShareImageScreenActivity.this, lastImageBitmap, new File(imageSavePath))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    info.setImagePath(imageSavePath);
                                    QCSharePlatform.getInstance().shareSingleImage(QCShareImageScreenActivity.this, info);
                                }
                            });
                        } else {
                            imageSavePath = null;
                            Toast.makeText(QCShareImageScreenActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                info.setImagePath(imageSavePath);
                QCSharePlatform.getInstance().shareSingleImage(this, info);
            }
        } else {
            // The switch is off, so the untouched screenshot from the intent is shared.
            info.setImagePath(imagePath);
            QCSharePlatform.getInstance().shareSingleImage(this, info);
        }
    }

    // 分享到B站
    public void onClickShareBilibil(View view) {

    }
}
