package com.pellelix.bbm.lib.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewWrapperTest {

    @Test
    public void loadAdAddsBannerOnlyWhenAdsAreOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        AdViewWrapper wrapper = new AdViewWrapper();

        wrapper.loadAd(layout, activity);
        assertEquals(0, layout.getChildCount());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preferences_show_ads", true).commit();
        wrapper.loadAd(layout, activity);
        assertEquals(1, layout.getChildCount());
        assertEquals(MaxAdView.class, layout.getChildAt(0).getClass());

        wrapper.destroy();
    }
}
