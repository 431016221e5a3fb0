// Stand-in for AppLovin MAX's banner view (an ad service, not rebuilt): an empty View that loads no ad.
package com.applovin.mediation.ads;

import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;

public class MaxAdView extends View {
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(android.app.ActivityThread.currentApplication());
    }

    /**
     * The listener is dropped, so no callback ever fires, unlike MAX.
     */
    public void setListener(MaxAdViewAdListener listener) {
    }

    public void setExtraParameter(String key, String value) {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
    }
}
