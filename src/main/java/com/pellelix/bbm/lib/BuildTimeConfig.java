/*
 * Holds one public compile-time string constant for an analytics key.
 */
package com.pellelix.bbm.lib;

public class BuildTimeConfig {
    public static final String BUILD_TIME_FLURRY_ID = "YOUR_FLURRY_API_KEY";
}
