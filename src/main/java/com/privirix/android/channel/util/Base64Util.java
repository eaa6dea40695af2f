package com.privirix.android.channel.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for header values.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Base64 of the UTF-8 bytes of s, on one line (no line breaks, which a header cannot carry).
     */
    public static String stringToBase64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
