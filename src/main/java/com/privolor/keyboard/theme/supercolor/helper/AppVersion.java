package com.privolor.keyboard.theme.supercolor.helper;

/**
 * A dotted version name such as "1.62.6", compared part by part as numbers. Missing parts count as
 * 0, and only the leading digits of a part count, so "1.62.6-beta" reads as 1.62.6.
 */
public class AppVersion {

    private final int[] parts;

    public AppVersion(String versionName) {
        String[] names = versionName.trim().split("\\.");
        parts = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            parts[i] = leadingNumber(names[i]);
        }
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    public boolean isAtLeast(AppVersion other) {
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            if (part(i) != other.part(i)) {
                return part(i) > other.part(i);
            }
        }
        return true;
    }
}
