// Stand-in for Google Analytics (no served version resolves): it sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    /**
     * Returns a new object on every call; the library keeps one shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void enableAutoActivityReports(Application application) {
    }
}
