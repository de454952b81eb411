/*
 * Null-safe emptiness tests and equality for strings.
 */
package com.norvazo.utils;

/**
 * Null-safe string checks. Whitespace counts as content; nothing is trimmed.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Example: null and "" are empty, but " " is not.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean equals(String a, String b) {
        // Example: (null, null) gives true, and (null, "") gives false.
        return a == null ? b == null : a.equals(b);
    }
}
