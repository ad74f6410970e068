// Stand-in for org.strongswan.android.utils.SignUtils, a native library in the real app that cannot run on
// the JVM. It decodes nothing and hides nothing: getEData and getDData are plain pass-throughs that give their
// input back unchanged, and getSign is the lowercase hex SHA-256 of the text's UTF-8 bytes, so a backend
// stand-in can check a signature by computing the same digest of the signed text.
package org.strongswan.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignUtils {
    private SignUtils() {
    }

    /** Lowercase hex SHA-256 of text (UTF-8); null for null. */
    public static String getSign(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** Pass-through: gives data back unchanged. */
    public static String getEData(String data) {
        return data;
    }

    /** Pass-through: gives data back unchanged. */
    public static String getDData(String data) {
        return data;
    }
}
