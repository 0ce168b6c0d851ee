/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Analytics (not served
 * here): the three members IPCamApp calls. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** The analytics instance of the application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Dispatch period in seconds (IPCamApp: 1800); nothing is ever dispatched. */
    public void setLocalDispatchPeriod(int seconds) {
        Log.d("Analytics", "stand-in dispatch period " + seconds + " s (nothing is sent)");
    }

    /** A tracker configured by an XML resource (IPCamApp: R.xml.analytics_global_config). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
