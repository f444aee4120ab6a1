/*
 * Small static string helpers: truncation to a prefix for display, and a SHA-1 digest of a string
 * rendered through convertHexToString.
 */
package com.talvario.drivewell.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    private static final String TAG = "StringUtils";

    public static String getShortenedString(String s) {
        return getShortenedString(s, 8);
    }

    /**
     * Returns null, empty or short input unchanged; otherwise keeps the first shorten characters,
     * e.g. "abcdefghij" with 8 gives "abcdefgh".
     */
    public static String getShortenedString(String s, int shorten) {
        if (s != null && !s.isEmpty()
                && s.length() > shorten)
            s = s.substring(0, shorten);
        return s;
    }

    /**
     * Returns the markers "null" or "empty" instead of digesting, and "no_alg" if the platform
     * lacks SHA-1.
     */
    public static String hash(String value) {
        if (value == null)
            return "null";
        if (value.isEmpty())
            return "empty";
        String output = "no_alg";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(value.getBytes());
            output = convertHexToString(hash);
        } catch (NoSuchAlgorithmException e) {
        }
        return output;
    }

    static public String convertHexToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString(bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
