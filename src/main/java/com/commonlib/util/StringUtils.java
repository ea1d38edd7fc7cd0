/*
 * Turns null into the empty string and passes every other string through unchanged.
 */
package com.commonlib.util;

public class StringUtils {

    public static String safeString(String text) {
        return text == null ? "" : text;
    }
}
