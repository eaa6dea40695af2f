package com.privirix.android.channel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Signing-certificate fingerprints.
 */
public final class CryptoUtil {

    private static final String TAG = "CryptoUtil";

    private CryptoUtil() {
    }

    /**
     * Digest (e.g. "MD5", "SHA-1") of the first signing certificate of packageName, as lowercase
     * hex without separators; empty when the package or its certificate cannot be read.
     */
    public static String getCertificateFingerprint(Context ctx, String packageName, String algorithm) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "getCertificateFingerprint " + packageName + ": " + e);
            return "";
        }
    }

    /**
     * MD5 fingerprint of this app's own signing certificate, in the same format.
     */
    public static String getPackageJksFpMd5(Context ctx) {
        return getCertificateFingerprint(ctx, ctx.getPackageName(), "MD5");
    }
}
