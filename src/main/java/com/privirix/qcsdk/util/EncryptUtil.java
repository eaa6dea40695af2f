package com.privirix.qcsdk.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密。
 */
public class EncryptUtil {

    /**
     * DES/ECB/PKCS5Padding with the first 8 bytes of key; the result as Base64 text, or null on
     * failure.
     */
    public static String desEncrypt(String plainText, String key) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            QCLog.e("EncryptUtil", "desEncrypt: " + e.getMessage());
            return null;
        }
    }
}
