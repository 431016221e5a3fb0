package com.pellelix.bbm.pro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
