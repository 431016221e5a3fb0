// Stand-in for SafeDK's instrumentation bridge (not served): the application's start hook does nothing.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
