package com.pellelix.bbm.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.pellelix.bbm.lib.widget.ColorPreference;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

// SKELETON (issue 3): signatures only; the owner writes the real behaviour.
public class Utilities {
    public static boolean SHOW_OVERFLOW_ICON_CHECKED = false;

    public static String createTimeString(double seconds, Context ctx) {
        return null;
    }

    public static String createTimeString(double seconds, Context ctx, boolean flag) {
        return null;
    }

    public static String createTimeString(double seconds, Context ctx, boolean flag, boolean flag2) {
        return null;
    }

    public static String createByteString(Context ctx, long bytes) {
        return null;
    }

    public static int getTheme(Activity act, ColorPreference.ColorPreferenceValue value) {
        return 0;
    }

    public static boolean isAndroidMorLater() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isAndroidNorLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isAndroidOorLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isAndroidPorLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isAndroidQorLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static int getMotorolaPercentDrain() {
        return -1;
    }

    public static boolean isFreeVersion(Context ctx) {
        return false;
    }

    public static boolean isKindleFireEdition() {
        return false;
    }

    public static boolean isKindleModel() {
        return false;
    }

    public static boolean isAppFromNookStore() {
        return false;
    }

    public static String getMarketSearchURI(String query) {
        return null;
    }

    public static boolean isLargeScreen(Context ctx) {
        return false;
    }

    public static boolean deviceHasTelephonyCapability(Context ctx) {
        return false;
    }

    public static boolean showsOverflowMenuButton(Context ctx) {
        return true;
    }

    public static void restartNotifyingService(String action, Context ctx) {
    }

    public static void backupDataChanged(Context ctx) {
    }

    public static boolean createAndUseCustomPowerProfile(Context ctx) {
        return false;
    }

    public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        return new TreeSet<Map.Entry<K, V>>();
    }

    public static int generateGradientColor(int fromColor, int toColor, int steps, int step) {
        return fromColor;
    }

    public static Uri getBatteryIconUri(Context ctx, String themeValue, int level) {
        return null;
    }

    public static Drawable getDrawableFromURI(Context ctx, Uri uri) {
        return null;
    }
}
