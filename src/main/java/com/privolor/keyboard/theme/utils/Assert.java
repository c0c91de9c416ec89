package com.privolor.keyboard.theme.utils;

public class Assert {

    private Assert() {
    }

    /**
     * Throws an IllegalStateException carrying the message when the condition does not hold.
     */
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
