/*
 * Stand-in for com.google.android.gms.ads.AdRequest and AdRequest.Builder (Google Mobile Ads SDK,
 * not served here): an empty request, made only by new Builder().build(), and the no-fill error
 * code that RewardedVideoAd reports.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code the SDK gives when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
