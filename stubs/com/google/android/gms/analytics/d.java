/*
 * Stand-in for com.google.android.gms.analytics.d, the obfuscated HitBuilders of Google Analytics
 * (not served here): the nested builders d.a (event), d.b (exception) and d.d_2 (screen view) with
 * the members IPCamApp, MultiViewActivity and MultiViewActivity2 call. Each builds a hit map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    private d() {
    }

    /** Event hit: new d.a(category, action).c(label).a(), as HitBuilders.EventBuilder builds it. */
    public static class a extends HitBuilders.EventBuilder {
        public a(String category, String action) {
            super(category, action);
        }

        /** Label. */
        public a c(String label) {
            setLabel(label);
            return this;
        }

        public Map<String, String> a() {
            return build();
        }
    }

    /** Exception hit: new d.b().a(description).a(fatal).a(). */
    public static class b {
        private final Map<String, String> hit = new HashMap<String, String>();

        public b() {
            hit.put("&t", "exception");
        }

        /** Description. */
        public b a(String description) {
            hit.put("&exd", description);
            return this;
        }

        /** Fatal. */
        public b a(boolean fatal) {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Screen view hit for the tracker's current screen name: new d.d_2().a(). */
    public static class d_2 {
        public Map<String, String> a() {
            return new HitBuilders.d_2().build();
        }
    }
}
