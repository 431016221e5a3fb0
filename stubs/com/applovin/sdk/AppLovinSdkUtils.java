// Stand-in for AppLovin's SDK utilities (the served SDK lacks MaxAdViewConfiguration): dp to pixels.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
