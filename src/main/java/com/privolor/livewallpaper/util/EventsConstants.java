package com.privolor.livewallpaper.util;

public class EventsConstants {

    /**
     * Where a screen was opened from; sent as an intent extra and as the "location" analytics
     * parameter.
     */
    public enum OpenLocation {
        NONE("none"),
        AFTER_CALL("after_call");

        private final String value;

        OpenLocation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * NONE carries no location.
         */
        public boolean isValid() {
            return this != NONE;
        }
    }
}
