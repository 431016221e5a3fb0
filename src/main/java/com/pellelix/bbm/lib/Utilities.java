/*
 * Static helpers used across the app: text for durations and byte sizes, the app theme for a
 * colour preference, API-level and device or edition checks, a Motorola battery reading,
 * restarting NotifyingService, seeding a custom power profile, value-sorted map entries, ARGB
 * gradients, and battery icon Uris with the Drawables behind them. getBatteryIconUri builds
 * android.resource Uris ending in a numeric resource id, which getDrawableFromURI reads back
 * through its one-segment branch. The only mutable state is the overflow-button cache in two
 * static fields, filled on the first call to showsOverflowMenuButton.
 * createAndUseCustomPowerProfile writes preferences and then calls backupDataChanged.
 */
package com.pellelix.bbm.lib;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.ViewConfiguration;

import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.pro.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Helpers shared by the activities, services and receivers.
 */
public final class Utilities {
    /**
     * False until showsOverflowMenuButton has read the device's menu key; set it back to false to
     * make the next call read it again.
     */
    public static boolean SHOW_OVERFLOW_ICON_CHECKED = false;
    /**
     * Cached answer of showsOverflowMenuButton; its initial true is never returned, because the
     * method overwrites it before the first return.
     */
    private static boolean sShowsOverflowMenuButton = true;

    // Edition of this build: the Play store edition
    private static final boolean KINDLE_FIRE_EDITION = false;
    private static final boolean NOOK_STORE_EDITION = false;

    // Motorola devices report the battery level in 1% steps here
    private static final String MOTOROLA_BATTERY_FILE = "/sys/class/power_supply/battery/charge_counter";

    /**
     * Name of the private SharedPreferences file holding the custom profile's keys, such as
     * radio.scan and battery.capacity.
     */
    private static final String CUSTOM_POWER_PROFILE_PREFERENCES = "custom_power_profile_preferences";

    /**
     * No instances; every member is static.
     */
    private Utilities() {
    }

    /**
     * Duration text for a number of seconds, with every unit down to seconds, e.g. "1h 2m 3s".
     */
    public static String createTimeString(double seconds, Context ctx) {
        return createTimeString(seconds, ctx, true, true);
    }

    /**
     * Duration text for a number of seconds with every unit down to minutes; showSeconds keeps
     * the seconds too (under one minute they are always shown).
     */
    public static String createTimeString(double seconds, Context ctx, boolean showSeconds) {
        // Delegates with allUnits true, so every non-zero unit is kept.
        return createTimeString(seconds, ctx, showSeconds, true);
    }

    /**
     * Duration text for a number of seconds, rounded to whole seconds. Zero units are left out.
     * With allUnits false only the two largest units are shown ("1d 2h" for 1d 2h 3m 4s).
     */
    public static String createTimeString(double seconds, Context ctx, boolean showSeconds, boolean allUnits) {
        // The units are worked out on a non-negative whole count, and the sign is put back at the
        // end; for example -3723.4 becomes 3723.
        long total = Math.round(Math.abs(seconds));
        // Days, hours, minutes and seconds; 3723 gives {0, 1, 2, 3}: 3723/3600 = 1 hour, 3723/60 =
        // 62 and 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds.
        long[] values = { total / 86400, (total / 3600) % 24, (total / 60) % 60, total % 60 };
        // Each unit string takes the count as its format argument in getString below.
        int[] units = { R.string.time_unit_days, R.string.time_unit_hours,
                R.string.time_unit_minutes, R.string.time_unit_seconds };
        // The smallest unit shown: seconds, or minutes from one minute on
        int last = (showSeconds || total < 60) ? 3 : 2;

        StringBuilder sb = new StringBuilder();
        int shown = 0;
        // With allUnits false the loop ends once two units are counted; 1d 0h 5m gives "1d",
        // because the zero hours count as the second unit.
        for (int i = 0; i <= last && (allUnits || shown < 2); i++) {
            // A zero unit is skipped unless it is the smallest unit and nothing has been shown
            // yet, so 0 seconds gives the seconds string with 0 rather than empty text.
            if (values[i] == 0 && !(i == last && shown == 0)) {
                // A zero unit after the largest one still counts towards the two units
                if (shown > 0) shown++;
                continue;
            }
            if (sb.length() > 0) sb.append(' ');
            sb.append(ctx.getString(units[i], values[i]));
            shown++;
        }
        // The minus sign is added only when the rounded value is non-zero, so -0.4 gives the same
        // text as 0.
        if (seconds < 0 && total > 0) sb.insert(0, '-');
        return sb.toString();
    }

    /**
     * Size text such as "1.2 MB"; a negative count keeps its sign.
     */
    public static String createByteString(Context ctx, long bytes) {
        if (bytes < 0) {
            // Formatter gets the positive size and the sign is put in front of its text.
            return "-" + Formatter.formatFileSize(ctx, -bytes);
        }
        return Formatter.formatFileSize(ctx, bytes);
    }

    /**
     * The app theme for the preference's dark/light choice and colour key; an unknown key gives
     * the theme of the first key. The split action bar choice has no theme of its own.
     */
    public static int getTheme(Activity act, ColorPreference.ColorPreferenceValue value) {
        // The dark flag picks the Dark or the Light style of the same colour.
        boolean dark = value.isDarkAppTheme();
        switch (value.getColorPrimaryKey()) {
            case "pink_500":
                return dark ? R.style.AppTheme_Dark_pink_500 : R.style.AppTheme_Light_pink_500;
            case "purple_500":
                return dark ? R.style.AppTheme_Dark_purple_500 : R.style.AppTheme_Light_purple_500;
            case "indigo_500":
                return dark ? R.style.AppTheme_Dark_indigo_500 : R.style.AppTheme_Light_indigo_500;
            case "blue_500":
                return dark ? R.style.AppTheme_Dark_blue_500 : R.style.AppTheme_Light_blue_500;
            case "teal_500":
                return dark ? R.style.AppTheme_Dark_teal_500 : R.style.AppTheme_Light_teal_500;
            case "green_500":
                return dark ? R.style.AppTheme_Dark_green_500 : R.style.AppTheme_Light_green_500;
            case "orange_500":
                return dark ? R.style.AppTheme_Dark_orange_500 : R.style.AppTheme_Light_orange_500;
            case "brown_500":
                return dark ? R.style.AppTheme_Dark_brown_500 : R.style.AppTheme_Light_brown_500;
            case "blue_grey_500":
                return dark ? R.style.AppTheme_Dark_blue_grey_500 : R.style.AppTheme_Light_blue_grey_500;
            case "red_500":
            default:
                return dark ? R.style.AppTheme_Dark_red_500 : R.style.AppTheme_Light_red_500;
        }
    }

    /**
     * Each of these version checks compares the running SDK_INT with the named version code, so it
     * is true on that release and every later one.
     */
    public static boolean isAndroidMorLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidNorLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroidOorLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidPorLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAndroidQorLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Battery level in percent from Motorola's battery file, or -1 when there is no such reading
     * (another maker, no file, or a value outside 0..100).
     */
    public static int getMotorolaPercentDrain() {
        // Devices from other makers return -1 without touching the file.
        if (Build.MANUFACTURER == null || !Build.MANUFACTURER.toLowerCase().contains("motorola")) {
            return -1;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(MOTOROLA_BATTERY_FILE), 64);
            try {
                // Only the first line is read. At end of file readLine returns null and trim
                // throws, and text that is not a number throws NumberFormatException; both end in
                // the catch below.
                int percent = Integer.parseInt(reader.readLine().trim());
                return (percent >= 0 && percent <= 100) ? percent : -1;
            } finally {
                // Closes the reader on both return paths and when parsing throws.
                reader.close();
            }
        } catch (Exception e) {
            // A missing file, a read error or a parse error all give -1.
            return -1;
        }
    }

    public static boolean isFreeVersion(Context ctx) {
        // Only an exact match with this package name counts as the free edition; any other package
        // name gives false.
        return "com.pellelix.bbm".equals(ctx.getPackageName());
    }

    public static boolean isKindleFireEdition() {
        // Compile-time false in this build, so code branching on it never takes the Kindle Fire
        // path.
        return KINDLE_FIRE_EDITION;
    }

    public static boolean isKindleModel() {
        // A null manufacturer gives false, since equalsIgnoreCase(null) is false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAppFromNookStore() {
        return NOOK_STORE_EDITION;
    }

    public static String getMarketSearchURI(String query) {
        // Uri.encode escapes spaces and reserved characters so the query stays one parameter.
        return "market://search?q=" + Uri.encode(query);
    }

    public static boolean isLargeScreen(Context ctx) {
        // Masks out the size bits; the large and extra-large size constants are both at or above
        // SCREENLAYOUT_SIZE_LARGE, so both count.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean deviceHasTelephonyCapability(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean showsOverflowMenuButton(Context ctx) {
        // Only the first call asks ViewConfiguration; later calls return the cached value until
        // SHOW_OVERFLOW_ICON_CHECKED is set back to false. The button is shown when there is no
        // permanent menu key.
        if (!SHOW_OVERFLOW_ICON_CHECKED) {
            sShowsOverflowMenuButton = !ViewConfiguration.get(ctx).hasPermanentMenuKey();
            SHOW_OVERFLOW_ICON_CHECKED = true;
        }
        return sShowsOverflowMenuButton;
    }

    /**
     * Stops NotifyingService and starts it again (as a foreground service from O), with the
     * action when one is given. Failures are only logged.
     */
    public static void restartNotifyingService(String action, Context ctx) {
        try {
            Intent svc = new Intent(ctx, NotifyingService.class);
            if (action != null) {
                svc.setAction(action);
            }
            // The same intent stops and then starts the service, so the action only takes effect
            // on the new start.
            ctx.stopService(svc);
            if (isAndroidOorLater()) {
                // From Android O a background start must use startForegroundService, and the
                // service then has to call startForeground within the system's time limit.
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception e) {
            Log.d(NotifyingService.TAG, "Restart of the service failed", e);
        }
    }

    public static void backupDataChanged(Context ctx) {
        // Tells the Android backup service that app data changed so that a backup gets scheduled.
        new BackupManager(ctx).dataChanged();
    }

    /**
     * Stores a generic power profile in custom_power_profile_preferences when none is stored, and
     * selects the custom profile. Returns true only when it changed one of the two.
     */
    public static boolean createAndUseCustomPowerProfile(Context ctx) {
        // Two stores are used: the profile's own file for the values and the default preferences
        // for the selection flag.
        SharedPreferences customPowerPrefs = ctx.getSharedPreferences(CUSTOM_POWER_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean changed = false;

        // BatteryAveragePowerStats takes radio.scan as the sign of a stored profile
        if (!customPowerPrefs.contains("radio.scan")) {
            // Whole numbers in the default locale, as BatteryAveragePowerStats parses them
            NumberFormat nf = NumberFormat.getInstance();
            // Without grouping, 3000 is written as one plain number with no separator.
            nf.setGroupingUsed(false);

            StringBuilder radioOn = new StringBuilder();
            // One value per signal-strength bin, each 4, joined by commas; with five bins the text
            // would be "4,4,4,4,4".
            for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                if (i > 0) radioOn.append(",");
                radioOn.append(nf.format(4));
            }
            // Speed steps from 50 to 300 mA
            StringBuilder cpuActive = new StringBuilder();
            int levels = BatteryAveragePowerStats.NUM_CPU_LEVELS;
            for (int i = 0; i < levels; i++) {
                if (i > 0) cpuActive.append(",");
                // Integer steps spread evenly from 50 to 300; with 3 levels they are 50, 175 (50 +
                // 250/2) and 300. A single level gives 100 and avoids dividing by zero.
                cpuActive.append(nf.format(levels > 1 ? 50 + 250 * i / (levels - 1) : 100));
            }

            // commit writes synchronously, so the profile is stored before backupDataChanged runs
            // below.
            customPowerPrefs.edit()
                    .putString("radio.talk", nf.format(200))
                    .putString("radio.active", nf.format(180))
                    .putString("radio.scan", nf.format(80))
                    .putString("radio.on", radioOn.toString())
                    .putString("screen.on", nf.format(100))
                    .putString("screen.full", nf.format(300))
                    .putString("wifi.on", nf.format(3))
                    .putString("wifi.active", nf.format(120))
                    .putString("wifi.scan", nf.format(100))
                    .putString("cpu.idle", nf.format(4))
                    .putString("cpu.awake", nf.format(40))
                    .putString("cpu.active", cpuActive.toString())
                    .putString("bluetooth.active", nf.format(100))
                    .putString("bluetooth.on", nf.format(1))
                    .putString("bluetooth.at", nf.format(2))
                    .putString("gps.on", nf.format(50))
                    .putString("dsp.audio", nf.format(20))
                    .putString("dsp.video", nf.format(100))
                    .putString("battery.capacity", nf.format(3000))
                    .commit();
            changed = true;
        }

        // The custom profile is selected while this preference is false
        if (prefs.getBoolean("preferences_power_profiles_use_stock", false)) {
            // Written only while it is true, so once the custom profile is selected a repeated
            // call leaves it alone and reports no change from it.
            prefs.edit().putBoolean("preferences_power_profiles_use_stock", false).commit();
            changed = true;
        }

        if (changed) {
            backupDataChanged(ctx);
        }
        // False when the profile already existed and the custom profile was already selected.
        return changed;
    }

    /**
     * A snapshot of the map's entries, largest value first. Entries with equal values are all
     * kept, in no set order.
     */
    public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(
                new Comparator<Map.Entry<K, V>>() {
                    @Override
                    public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                        // e2 is compared to e1, which puts larger values first; a null value
                        // throws NullPointerException here.
                        int res = e2.getValue().compareTo(e1.getValue());
                        // Never 0, or an entry with the same value as another would be dropped
                        return res != 0 ? res : 1;
                    }
                });
        // The set keeps its own references to the entries, so keys added to or removed from the
        // map later don't change it.
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * The colour at step of steps on the way from fromColor to toColor, each ARGB channel
     * linearly. Step is held within 0..steps.
     */
    public static int generateGradientColor(int fromColor, int toColor, int steps, int step) {
        if (steps <= 0) {
            // steps of zero or less returns the end colour directly, which also avoids dividing by
            // zero.
            return toColor;
        }
        // Clamps step, so step 15 of 10 gives toColor and -2 gives fromColor.
        step = Math.max(0, Math.min(steps, step));
        int color = 0;
        // Shifts 24, 16, 8 and 0 select alpha, red, green and blue in turn.
        for (int shift = 24; shift >= 0; shift -= 8) {
            // The unsigned shift and the mask keep each channel in 0..255 even when alpha's top
            // bit is set.
            int from = (fromColor >>> shift) & 0xFF;
            int to = (toColor >>> shift) & 0xFF;
            // Integer division truncates: from 0 to 255 at step 1 of 4 gives 63, and from 255 to 0
            // gives 255 - 63 = 192. Each result stays in 0..255, so the channels never overlap.
            color |= (from + (to - from) * step / steps) << shift;
        }
        return color;
    }

    /**
     * The icon Uri of an icon theme value: a full Uri is used as it is, a name is a drawable of
     * this app (name_NN for themes with one drawable per percent). Null when nothing matches.
     */
    public static Uri getBatteryIconUri(Context ctx, String themeValue, int level) {
        // A null theme value gives a null Uri.
        if (themeValue == null) {
            return null;
        }
        // Drops everything from ":SUPPORT_OVERLAY" and then from ":CFG:" on, so "name:CFG:x"
        // leaves "name".
        String value = themeValue.split(":SUPPORT_OVERLAY")[0].split(":CFG:")[0];
        // Any value containing a scheme separator is parsed as a Uri and returned without being
        // checked.
        if (value.contains("://")) {
            return Uri.parse(value);
        }
        Resources res = ctx.getResources();
        // Takes the package that actually holds this app's resources from a known drawable, since
        // it may differ from getPackageName.
        String resPackage = res.getResourcePackageName(R.drawable.ic_launcher);
        // The level is zero-padded to two digits, so level 7 looks up "name_07" and level 100
        // looks up "name_100".
        int id = res.getIdentifier(value + "_" + String.format("%02d", level), "drawable", resPackage);
        if (id == 0) {
            // Falls back to a single drawable for themes that don't have one drawable per level.
            id = res.getIdentifier(value, "drawable", resPackage);
        }
        if (id == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + id);
    }

    /**
     * A new Drawable for an android.resource (…/id or …/type/name), content or file Uri; null
     * when it cannot be loaded.
     */
    public static Drawable getDrawableFromURI(Context ctx, Uri uri) {
        try {
            // A null uri throws here and the catch turns it into null.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
                String pkg = uri.getAuthority();
                // Another app's resources come from PackageManager; an unknown package throws, and
                // null is returned.
                Resources res = pkg.equals(ctx.getPackageName()) ? ctx.getResources()
                        : ctx.getPackageManager().getResourcesForApplication(pkg);
                List<String> path = uri.getPathSegments();
                int id;
                if (path.size() == 1) {
                    // One segment must be a numeric resource id; anything else throws and null is
                    // returned.
                    id = Integer.parseInt(path.get(0));
                } else if (path.size() == 2) {
                    // Two segments are read as type/name and looked up in the authority's package.
                    id = res.getIdentifier(path.get(1), path.get(0), pkg);
                } else {
                    return null;
                }
                if (id == 0) {
                    return null;
                }
                // mutate gives the caller a drawable whose state changes, such as alpha or tint,
                // don't spread to other users of the same resource.
                return res.getDrawable(id).mutate();
            }
            // content and file Uris are opened through the ContentResolver.
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return Drawable.createFromStream(in, uri.toString());
            } finally {
                // Closes the stream whether decoding succeeds or throws.
                in.close();
            }
        } catch (Exception e) {
            // Every failure, whether a missing resource, a bad Uri or an I/O error, ends in null.
            return null;
        }
    }
}
