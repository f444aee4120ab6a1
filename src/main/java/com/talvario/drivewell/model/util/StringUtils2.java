/*
 * String helpers that cut strings to a maximum length, name the default locale and format a map
 * for logging.
 */
package com.talvario.drivewell.model.util;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class StringUtils2 {

    /**
     * Shortcut for a limit of 8: "abcdefghij" becomes "abcdefgh", while null and shorter strings
     * come back unchanged.
     */
    public static String truncate(String value) {
        if(value != null && !value.isEmpty() && value.length() > 8) {
            value = value.substring(0, 8);
        }
        return value;
    }

    /**
     * When the string is longer than maxLength, maxLength must not be negative, since substring
     * would then throw.
     */
    public static String truncate(String value, int maxLength) {
        if(value != null && !value.isEmpty() && value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        return value;
    }

    public static String getLocale() {
        Locale l = Locale.getDefault();
        // Yields names like "en_US" from Locale.toString.
        return l != null?l.toString():"";
    }

    /**
     * Entries come out as key=[value] joined by ", ", so {a=1, b=null} gives "a=[1], b=[null]".
     * Keys must be non-null, and the order follows the map's iteration.
     */
    public static <K, V> String mapToString(Map<K, V> map) {
        if(map == null) {
            return "null";
        } else if(map.size() == 0) {
            return "[]";
        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<K, V> entry = iterator.next();
                builder.append(entry.getKey().toString());
                builder.append('=').append('[');
                V value = entry.getValue();
                builder.append(value != null?value.toString():"null");
                builder.append(']');
                if(iterator.hasNext()) {
                    builder.append(',').append(' ');
                }
            }

            return builder.toString();
        }
    }
}
