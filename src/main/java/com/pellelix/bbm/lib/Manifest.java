/*
 * Declares the custom battery-stats permission string as a constant inside a nested permission
 * class.
 */
package com.pellelix.bbm.lib;

public final class Manifest {

    public static final class permission {
        public static final String BATTERY_STATS = "com.pellelix.permission.BATTERY_STATS";
    }
}
