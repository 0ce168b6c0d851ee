/*
 * Stand-in for com.google.android.gms.ads.AdRequest and AdRequest.Builder (Google Mobile Ads SDK,
 * not served here): an empty request; only new Builder().build() is called.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
