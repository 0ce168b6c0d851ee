/*
 * Stand-in for com.google.android.gms.analytics.c, the obfuscated GoogleAnalytics entry point of
 * Google Analytics (not served here): the three members IPCamApp calls. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class c {
    private static c instance;

    private c() {
    }

    /** The analytics instance of the application (IPCamApp: c.a(this)). */
    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Dispatch period in seconds (IPCamApp: b(1800)); nothing is ever dispatched. */
    public void b(int seconds) {
        Log.d("Analytics", "stand-in dispatch period " + seconds + " s (nothing is sent)");
    }

    /** A tracker configured by an XML resource (IPCamApp: a(R.xml.analytics_global_config)). */
    public g a(int configResId) {
        return new g();
    }
}
