package com.privolor.keyboard.theme.utils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for the empty string; a string of spaces is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * A full package name has a dot; a theme short name such as "neon" has none.
     */
    public static boolean isFullPackageName(String packageName) {
        return packageName != null && packageName.contains(".");
    }
}
