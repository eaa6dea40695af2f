/*
 * Fetches the QR link used on screenshot share images from the server and draws any link as a QR
 * bitmap. getQrCodeUrl sends a GET to QRCODE_URL and reads a reply of code 200 with a non-empty
 * data.qrcode_url. It stores that link in the volatile sQrcodeUrl, where getDefaultQrcodeUrl can
 * read it later, and then hands the raw reply to the caller. createQRCodeBitmap does not depend on
 * the request and encodes whatever content it is given into a square black-on-white bitmap.
 */
package com.privirix.qcsdk.share.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privirix.android.channel.util.HttpUtil;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 截屏分享图上的二维码：向服务端获取二维码链接，并把链接生成二维码图片
 */
public class QRCodeUtil {

    private static final String TAG = "QRCodeUtil";

    // 与 SDK 的 ServerUrls.baseUrl 相同：设置了系统属性 qcsdk.host 时使用它
    private static final String BASE_URL = System.getProperty("qcsdk.host", "https://sdk.gamesdk.example");
    /**
     * Built once when the class loads, so setting qcsdk.host after that point does not change the
     * address used here.
     */
    private static final String QRCODE_URL = BASE_URL + "/v3/game/qrcode-url";

    // 二维码边长（dp），放在截屏分享图 90dp 高的底部背景条内
    private static final int QRCODE_SIZE_DP = 74;

    // 本进程最近一次从服务端取到的二维码链接
    private static volatile String sQrcodeUrl;

    /**
     * 已知的二维码链接（本进程内上一次请求成功取到的），还没有时为 null
     */
    public static String getDefaultQrcodeUrl() {
        return sQrcodeUrl;
    }

    /**
     * 请求 /v3/game/qrcode-url。回复原样交给 callback（主线程），
     * 其中 {code:200, data:{qrcode_url}} 的链接同时记为 getDefaultQrcodeUrl 的值。
     */
    public static void getQrCodeUrl(final HttpUtil.Callback callback) {
        HttpUtil.sendHttpRequest(QRCODE_URL, null, null, HttpUtil.Method.GET, null, null, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject body = new JSONObject(response);
                    JSONObject data = body.optJSONObject("data");
                    if (body.optInt("code") == 200 && data != null) {
                        // The isNull check keeps an explicit JSON null from being stored as text.
                        // A missing key gives an empty string from optString, which the next check
                        // rejects.
                        String url = data.isNull("qrcode_url") ? null : data.optString("qrcode_url");
                        if (url != null && !url.isEmpty()) {
                            // Only a non-empty link replaces the cached one, so a failed or
                            // malformed reply keeps the previous link.
                            sQrcodeUrl = url;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getQrCodeUrl parse error: " + e.getMessage());
                }
                // The caller gets the reply even when parsing failed or code is not 200, so it
                // must check the code itself.
                callback.onSuccess(response);
            }

            @Override
            public void onError(int httpCode, String errMsg, Exception ex) {
                callback.onError(httpCode, errMsg, ex);
            }
        });
    }

    /**
     * 生成二维码图片（黑码白底），边长 74dp
     */
    public static Bitmap createQRCodeBitmap(Context context, String content) {
        // The side length is in pixels: at density 3 this is about 222 px.
        int size = CommonUtil.dp2px(context, QRCODE_SIZE_DP);
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A one-module quiet zone lets the code fill more of the small square.
        hints.put(EncodeHintType.MARGIN, 1);
        int[] pixels = new int[size * size];
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // BitMatrix.get takes column then row, while pixels is row-major. For example,
                    // x=5, y=2 with size 222 lands at index 449.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
        } catch (WriterException e) {
            // 内容过长等无法编码时返回白色方块，截屏分享图照常合成
            Log.e(TAG, "createQRCodeBitmap failed: " + e.getMessage());
            Arrays.fill(pixels, Color.WHITE);
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
