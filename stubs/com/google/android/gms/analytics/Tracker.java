// Stand-in for Google Analytics' tracker (no served version resolves): it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    /**
     * Stores nothing, unlike the library's tracker.
     */
    public void set(String key, String value) {
    }
}
