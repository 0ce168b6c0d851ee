/*
 * Stand-in for com.google.android.gms.analytics.g, the obfuscated Tracker of Google Analytics (not
 * served here): the members IPCamApp, IPCameraActivity, MjpegSample, MultiViewActivity and
 * MultiViewActivity2 call. A hit is the tracker's set fields plus the hit's own map; it is logged
 * with android.util.Log, never sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class g {
    private static final String TAG = "Analytics";

    private final Map<String, String> fields = new HashMap<String, String>();

    g() {
    }

    /** Boolean tracker option (IPCamApp: a(true)); logged only. */
    public void a(boolean enabled) {
        Log.d(TAG, "stand-in tracker option a=" + enabled);
    }

    /** Boolean tracker option (IPCamApp: b(true)); logged only. */
    public void b(boolean enabled) {
        Log.d(TAG, "stand-in tracker option b=" + enabled);
    }

    /** Boolean tracker option (IPCamApp: c(true)); logged only. */
    public void c(boolean enabled) {
        Log.d(TAG, "stand-in tracker option c=" + enabled);
    }

    /** App version ("versionName|versionCode"). */
    public void c(String appVersion) {
        a("&av", appVersion);
    }

    /** App name. */
    public void b(String appName) {
        a("&an", appName);
    }

    /** Screen name for the following hits ("/tabletGroupView", "AudioOnly", ...). */
    public void a(String screenName) {
        a("&cd", screenName);
    }

    /** Sets a field sent with every following hit ("Device Info", "Ad Removed"). */
    public synchronized void a(String key, String value) {
        fields.put(key, value);
    }

    /** Sends a hit map built by d.a, d.b, d.d_2. */
    public void a(Map<String, String> hit) {
        send(hit);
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
