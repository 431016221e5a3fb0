// Stand-in for AppLovin MAX's ad formats (the served SDK lacks MaxAdViewConfiguration): a banner is 50 dp high.
package com.applovin.mediation;

import android.content.Context;
import android.util.Size;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(320, 50);

    private final Size mSize;

    private MaxAdFormat(int widthDp, int heightDp) {
        mSize = new Size(widthDp, heightDp);
    }

    /**
     * The size is fixed and the context is ignored; MAX's adaptive banner size follows the screen
     * width.
     */
    public Size getAdaptiveSize(Context context) {
        return mSize;
    }
}
