// Stand-in for Google Analytics' tracker (no served version resolves): it keeps its fields and sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mFields = new HashMap<>();

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }
}
