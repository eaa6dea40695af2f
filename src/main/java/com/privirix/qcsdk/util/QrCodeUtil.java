/*
 * Static helpers for a companion plugin app and for web payment. PackageManager lookups report
 * whether a package is installed, how new it is, and whether any of its signers has a given MD5.
 * extractAsset copies a bundled file into cache/qcsdk_plugin, and installApk turns that path into
 * a FileProvider content URI for the system installer, so the directory and the provider authority
 * must match the manifest's paths file. createQrCodeBitmap renders text with ZXing. loginWithToken
 * and startWebPay each show the loading dialog and then post JSON through HttpRequest with headers
 * built by headers(). The only mutable static state is qrCodeUrl, written by setQrCodeUrl.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKBrowserActivity;
import com.privirix.qcsdk.misc.UserSession;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 插件 APK 检查与安装、签名摘要、二维码图片、网页支付、插件 token 登录。
 */
public class QrCodeUtil {
    /**
     * Log tag for every QCLog error in this class and for printHttpError in the payment callback.
     */
    private static final String TAG = "QrCodeUtil";
    /** Authority suffix of misc.QCSdkPluginFileProvider in the manifest (the share module's too). */
    private static final String PLUGIN_PROVIDER_SUFFIX = ".privirix.fileprovider";
    /** Directory under the cache dir, which the provider's paths file shares. */
    private static final String PLUGIN_DIR = "qcsdk_plugin";

    private static String qrCodeUrl;

    /**
     * True when the package is installed and its signing certificate's MD5 equals expectedMd5
     * (lowercase hex).
     */
    public static boolean checkSignature(Context ctx, String packageName, String expectedMd5) {
        try {
            Signature[] signatures;
            PackageManager pm = ctx.getPackageManager();
            // From API 28, GET_SIGNATURES is deprecated, so signing info is read through
            // GET_SIGNING_CERTIFICATES instead; getApkContentsSigners lists the APK's current
            // signers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                // signingInfo can be null, and the null check below turns that into false instead
                // of an exception.
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null) {
                return false;
            }
            // One matching signer is enough: the loop returns true on the first certificate whose
            // 32-character MD5 hex equals expectedMd5, so the comparison is case-sensitive.
            for (Signature signature : signatures) {
                if (TextUtils.equals(expectedMd5, hexDigest(signature.toByteArray(), "MD5"))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    public static boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * False when the package is missing or older than minVersionCode.
     */
    public static boolean isVersionAtLeast(Context ctx, String packageName, int minVersionCode) {
        try {
            // On API 28 and later the compared value includes versionCodeMajor in the high 32 bits
            // (see versionCode).
            return versionCode(ctx.getPackageManager().getPackageInfo(packageName, 0)) >= minVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This app's versionCode, or 0 when unknown.
     */
    public static int getVersionCode(Context ctx) {
        try {
            // The cast to int keeps only the low 32 bits, which is the plain versionCode; any
            // versionCodeMajor is dropped.
            return (int) versionCode(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        // getLongVersionCode returns versionCodeMajor shifted left 32 bits, OR-ed with
        // versionCode; older platforms only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Lowercase hex digest without separators, or null for an unknown algorithm.
     */
    public static String hexDigest(byte[] data, String algorithm) {
        try {
            // An unknown algorithm name makes getInstance throw NoSuchAlgorithmException, which
            // the catch turns into null.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask makes the byte unsigned before formatting, so byte -1 prints as "ff"
                // and byte 10 as "0a". That gives two characters per byte, for example 32 for a
                // 16-byte MD5.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            QCLog.e(TAG, "hexDigest: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies a bundled asset into the shared plugin directory; returns its path, or null.
     */
    public static String extractAsset(Context ctx, String assetName) {
        File dir = new File(ctx.getCacheDir(), PLUGIN_DIR);
        // Returns null only when the directory is absent and cannot be created; an existing
        // directory is reused.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The file is named after the asset and is overwritten on every call.
        File target = new File(dir, assetName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getAssets().open(assetName);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop. Each chunk holds at
            // most 8192 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            QCLog.e(TAG, "extractAsset " + assetName + ": " + e.getMessage());
            return null;
        } finally {
            // Both streams are closed here on success and on failure.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Hands the APK to the system installer; its result is seen when the game resumes.
     */
    public static void installApk(Context ctx, String apkPath) {
        try {
            // getUriForFile throws when the file lies outside the provider's configured paths or
            // the authority is unknown. The catch below then only logs it, and no installer opens.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + PLUGIN_PROVIDER_SUFFIX, new File(apkPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI. NEW_TASK allows starting it
            // from a non-Activity context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            QCLog.e(TAG, "installApk: " + e.getMessage());
        }
    }

    /**
     * Black-on-white QR code of content, or null when it cannot be encoded.
     */
    public static Bitmap createQrCodeBitmap(String content, int width, int height) {
        // Null or empty content returns null before any encoding.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The margin is the quiet zone in QR modules around the code; here it is one module.
            hints.put(EncodeHintType.MARGIN, 1);
            // ZXing scales the code to the requested size. Bad dimensions or content too long for
            // a QR code throw, and the catch returns null.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are row-major: with width 300, pixel (x=5, y=2) sits at index 2*300+5
                    // = 605.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width, which matches the row-major layout filled above.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            QCLog.e(TAG, "createQrCodeBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the config's qrcode_url (may be null).
     */
    public static void setQrCodeUrl(String url) {
        qrCodeUrl = url;
    }

    private static Map<String, String> headers(boolean withToken) {
        Map<String, String> headers = new HashMap<>();
        String devId = DeviceInfo.getInstance().getDevId();
        // The device id header is added only when DeviceInfo has one.
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }
        if (withToken) {
            // Only payment requests carry the session's bearer token; the login request passes
            // false.
            headers.put("Authorization", UserSession.getInstance().getBearerToken());
        }
        return headers;
    }

    /**
     * 插件 token 登录：显示加载框后请求，callback 负责关闭加载框。
     */
    public static void loginWithToken(Activity activity, String token, HttpUtil.Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            // If kGameId does not parse as an int, the exception is only printed and the request
            // is still sent, with just the token in the body.
            body.put("game_id", Integer.parseInt(GameConfig.getValue("kGameId")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog opens before the request is sent. The caller's callback must close it,
        // because nothing in this method does.
        QCPlatformEx.getInstance().showLoadingDialog(activity);
        String[] urls = {
                ServerUrls.jodoLoginUrl,
                ServerUrls.thirdBaseUrl + "/v3/login/jodo",
                ServerUrls.fourthBaseUrl + "/v3/login/jodo",
        };
        // HttpRequest gets the configured login URL plus the same path under two other base URLs,
        // as one array.
        new HttpRequest().request(urls, headers(false), body.toString(), HttpUtil.Method.POST, callback, true);
    }

    /**
     * 插件网页支付：用支付参数下单，成功后在 SDK 浏览器中打开返回的支付页面；失败时提示并回调 4, -2。
     */
    public static void startWebPay(final Activity activity, final JSONObject payParams) {
        // Both onSuccess and onError below dismiss this dialog before doing anything else.
        QCPlatformEx.getInstance().showLoadingDialog(activity);
        String[] urls = {
                ServerUrls.jodoPrechargeUrl,
                ServerUrls.thirdBaseUrl + "/v3/pay/precharge/jodo",
                ServerUrls.fourthBaseUrl + "/v3/pay/precharge/jodo",
        };
        // The body is the caller's pay parameters sent as they are, with the bearer token
        // attached.
        new HttpRequest().request(urls, headers(true), payParams.toString(), HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                String message = null;
                try {
                    JSONObject json = new JSONObject(response);
                    // Only a response code of 200 opens the pay page. Any other code, or a parse
                    // error such as a missing data.url, falls through to payFailed.
                    if (json.getInt("code") == 200) {
                        // If the given activity is null or finishing, the browser is opened from
                        // the current foreground activity instead.
                        Activity target = activity != null && !activity.isFinishing() ? activity : ActivityUtil.getCurrentActivity();
                        SDKBrowserActivity.startBrowser(target, "", json.getJSONObject("data").getString("url"), -1);
                        return;
                    }
                    // The server's message is kept only for a non-200 code. After a parse
                    // exception, message stays null and the generic text is shown.
                    message = json.optString("message", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                payFailed(message);
            }

            @Override
            public void onError(int code, String message, Exception e) {
                QCSdkToolkit.printHttpError(TAG, code, message, e);
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                // Network errors always show the generic pay-failure text.
                payFailed(null);
            }

            private void payFailed(String message) {
                Activity target = activity != null && !activity.isFinishing() ? activity : ActivityUtil.getCurrentActivity();
                // The server message wins. Without one, the string resource is used, or an empty
                // text when no activity is available to resolve it.
                DialogUtil.show(target, !TextUtils.isEmpty(message) ? message
                        : target != null ? target.getString(R.string.qc_sdk_errcode_pay_fail) : "");
                try {
                    // Parsing the toString output makes a copy, so status is added without
                    // changing the caller's payParams.
                    JSONObject result = new JSONObject(payParams.toString());
                    result.put("status", "0");
                    // Reports the failure through QCPlatformEx.callback as type 4, code -2, with
                    // the pay parameters plus status "0".
                    QCPlatformEx.getInstance().callback(4, -2, result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }
}
