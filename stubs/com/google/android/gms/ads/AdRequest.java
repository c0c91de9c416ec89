// Plain stand-in for the Google Mobile Ads SDK (not the real SDK).
package com.google.android.gms.ads;

import java.util.List;

public class AdRequest {
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public Builder setContentUrl(String contentUrl) {
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> neighboringContentUrls) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
