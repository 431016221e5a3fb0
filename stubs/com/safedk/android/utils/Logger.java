// Stand-in for SafeDK's instrumentation logger (not served): hands the line on to android.util.Log.
package com.safedk.android.utils;

public class Logger {
    public static void d(String msg) {
        android.util.Log.d("SafeDK", msg);
    }
}
