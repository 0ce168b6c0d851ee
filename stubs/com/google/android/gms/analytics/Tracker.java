/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics (not served here): the
 * members IPCamApp, IPCameraActivity, MjpegSample, MultiViewActivity and MultiViewActivity2 call.
 * A hit is the tracker's set fields plus the hit's own map; it is logged with android.util.Log,
 * never sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker() {
    }

    /** Logged only. */
    public void enableExceptionReporting(boolean enabled) {
        // No uncaught-exception handler is installed here, unlike Google Analytics, where enabling
        // this reports crashes as exception hits.
        Log.d(TAG, "stand-in tracker option enableExceptionReporting=" + enabled);
    }

    /** Logged only. */
    public void enableAutoActivityTracking(boolean enabled) {
        // No screen views are sent when activities start in this stub, unlike Google Analytics,
        // which sends one automatically once this is enabled.
        Log.d(TAG, "stand-in tracker option enableAutoActivityTracking=" + enabled);
    }

    /** Logged only. */
    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(TAG, "stand-in tracker option enableAdvertisingIdCollection=" + enabled);
    }

    /** App version ("versionName|versionCode"). */
    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    /** App name. */
    public void setAppName(String appName) {
        set("&an", appName);
    }

    /** Screen name for the following hits ("/tabletGroupView", "AudioOnly", ...). */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Sets a field sent with every following hit ("Device Info", "Ad Removed"). */
    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    /** Sends a hit map built by HitBuilders. Nothing leaves the device: it is logged. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new LinkedHashMap<String, String>(fields);
        if (hit != null) {
            all.putAll(hit);
        }
        Log.d(TAG, "stand-in hit (not sent): " + all);
    }
}
