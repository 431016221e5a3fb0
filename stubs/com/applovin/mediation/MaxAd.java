// Stand-in for AppLovin MAX's loaded-ad type (the served SDK lacks MaxAdViewConfiguration); no ad is ever loaded.
package com.applovin.mediation;

public interface MaxAd {
}
