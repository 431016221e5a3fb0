/*
 * Reads per-wakelock counts and times from kernel text tables, and stores snapshots so later
 * readings can be made relative to them. readKernelWakelockStats tries one table and falls back to
 * a second; both are parsed by readWakelockFile, which locates columns by the names in the header
 * line, converts times to milliseconds and sums rows that share a name. writeStatsToFile and
 * readStatsFromFile wrap the map in a StatBean and persist it under a file name chosen by
 * EWakelockSince, so a snapshot is only read back for the same reference.
 */
package com.pellelix.bbm.lib;

import android.content.Context;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads the kernel's wakelock stats and keeps the reference copies taken at unplug and at full
 * charge.
 */
public class KernelWakelockUtilities {
    private static final String TAG = "KernelWakelockUtilities";

    /**
     * Which reference file the stats go to
     */
    public enum EWakelockSince {
        KERNEL_WAKELOCK_LAST_UNPLUGGED,
        KERNEL_WAKELOCK_LAST_FULL_CHARGE
    }

    /**
     * Returns the kernel wakelocks since boot, keyed by name, with times in milliseconds. The
     * companion has no call for them, so they come from /proc/wakelocks (times in ns) or, failing
     * that, /sys/kernel/debug/wakeup_sources (times in ms). An unreadable source gives an empty
     * map, never null.
     */
    public static HashMap<String, StatBean.KernelLockBean> readKernelWakelockStats(IBatteryStatsService batteryStats) {
        // The divisor of 1000000 turns nanoseconds into milliseconds: a total_time of 2500000000
        // becomes 2500 ms.
        HashMap<String, StatBean.KernelLockBean> stats = readWakelockFile("/proc/wakelocks", "count", "sleep_time", 1000000L);
        // Any empty result triggers the fallback: an unreadable file, an unknown header, or a
        // readable file with no usable rows.
        if (stats.isEmpty()) {
            stats = readWakelockFile("/sys/kernel/debug/wakeup_sources", "active_count", "prevent_suspend_time", 1L);
        }
        return stats;
    }

    /**
     * Reads a tab separated table whose first line names the columns. Entries with the same name
     * are summed.
     */
    private static HashMap<String, StatBean.KernelLockBean> readWakelockFile(String path, String countColumn, String sleepColumn, long unitsPerMs) {
        HashMap<String, StatBean.KernelLockBean> stats = new HashMap<String, StatBean.KernelLockBean>();
        File file = new File(path);
        if (!file.canRead()) {
            return stats;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line == null) {
                return stats;
            }
            // Header token 0 names the wakelock column. A column at header index i is therefore
            // values[i - 1] in each row, because the name is split off before the values.
            String[] header = line.trim().split("\\s+");
            int countIdx = Arrays.asList(header).indexOf(countColumn);
            int totalIdx = Arrays.asList(header).indexOf("total_time");
            int sleepIdx = Arrays.asList(header).indexOf(sleepColumn);
            // The count and total_time columns are required, while the sleep column is optional
            // and read as 0 when it is absent.
            if (countIdx < 0 || totalIdx < 0) {
                Log.w(TAG, "Unknown wakelock table header in " + path + ": " + line);
                return stats;
            }
            while ((line = reader.readLine()) != null) {
                // /proc/wakelocks quotes the name, which may hold spaces
                String name;
                String rest;
                // A quoted name runs up to the second quote and the values follow it. For example,
                // "a b" 3 ... gives the name a b, with rest starting after the closing quote.
                if (line.startsWith("\"") && line.indexOf('"', 1) > 0) {
                    name = line.substring(1, line.indexOf('"', 1));
                    rest = line.substring(line.indexOf('"', 1) + 1);
                } else {
                    // Limit 2 splits off only the first token, so the remaining columns stay
                    // together in rest.
                    String[] split = line.trim().split("\\s+", 2);
                    name = split[0];
                    rest = split.length > 1 ? split[1] : "";
                }
                String[] values = rest.trim().split("\\s+");
                // Rows with fewer values than the header's non-name columns are skipped. This also
                // keeps countIdx - 1, totalIdx - 1 and sleepIdx - 1 within the array.
                if (name.length() == 0 || values.length < header.length - 1) {
                    continue;
                }
                try {
                    // A non-numeric field drops only this row through the NumberFormatException
                    // handler below.
                    int count = Integer.parseInt(values[countIdx - 1]);
                    long totalMs = Long.parseLong(values[totalIdx - 1]) / unitsPerMs;
                    // The test is sleepIdx > 0, not >= 0, because index 0 is the name column and
                    // has no entry in values.
                    long sleepMs = sleepIdx > 0 ? Long.parseLong(values[sleepIdx - 1]) / unitsPerMs : 0;
                    // Duplicate names are summed: rows for x with counts 2 and 3 give a single
                    // entry with count 5, and their times are added the same way.
                    StatBean.KernelLockBean previous = stats.get(name);
                    if (previous != null) {
                        count += previous.m_wakelockCount;
                        totalMs += previous.m_wakelockTotalTime;
                        sleepMs += previous.m_wakelockSleepTime;
                    }
                    stats.put(name, new StatBean.KernelLockBean(name, totalMs, sleepMs, count));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Skipping unreadable wakelock line: " + line);
                }
            }
        } catch (Exception e) {
            // Any other failure stops the read, but the rows parsed so far are still returned at
            // the end.
            Log.e(TAG, "Error reading " + path, e);
        } finally {
            // The reader is closed on every path, including the early returns inside the try.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    //ignore this
                }
            }
        }
        return stats;
    }

    /**
     * Only KERNEL_WAKELOCK_LAST_FULL_CHARGE selects the first name; every other value uses the
     * unplugged file.
     */
    private static String getFileName(EWakelockSince since) {
        return since == EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE ? "kwstat_ref_lastfullcharge" : "kwstat_ref_lastunplugged";
    }

    /**
     * Saves the stats in the kernel wakelocks of an otherwise empty StatBean, through
     * StatBean.writeToFile.
     */
    public static void writeStatsToFile(Context context, EWakelockSince since, HashMap<String, StatBean.KernelLockBean> stats) {
        // Only kernelWakelocks is filled; all other fields of the bean keep their defaults.
        StatBean bean = new StatBean();
        bean.kernelWakelocks.putAll(stats);
        bean.writeToFile(context, getFileName(since));
    }

    /**
     * Reads back what writeStatsToFile saved; a missing or unreadable file gives an empty map.
     */
    public static HashMap<String, StatBean.KernelLockBean> readStatsFromFile(Context context, EWakelockSince since) {
        StatBean bean = StatBean.readFromFile(context, getFileName(since));
        // A null bean becomes a new empty map, so callers never receive null. Otherwise the bean's
        // own map is returned as it is.
        return bean == null ? new HashMap<String, StatBean.KernelLockBean>() : bean.kernelWakelocks;
    }
}
