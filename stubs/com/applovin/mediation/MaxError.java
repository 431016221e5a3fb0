// Stand-in for AppLovin MAX's error type (the served SDK lacks MaxAdViewConfiguration).
package com.applovin.mediation;

public interface MaxError {
}
