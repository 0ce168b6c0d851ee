/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Analytics (not served here):
 * EventBuilder, ExceptionBuilder and ScreenViewBuilder, with the members IPCamApp,
 * IPCameraActivity, MjpegSample, MultiViewActivity and MultiViewActivity2 call. Each builds a hit
 * map for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder(String category, String action) {
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Exception hit: description and whether it was fatal. */
    public static class ExceptionBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public ExceptionBuilder() {
            hit.put("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            hit.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** Screen view hit for the tracker's current screen name. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
