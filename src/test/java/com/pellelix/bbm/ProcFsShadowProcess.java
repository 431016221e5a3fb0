/*
 * Lets code running under Robolectric list this machine's real processes and find who owns each
 * one. Both methods are static and keep no state, and they read /proc again on every call. They
 * take effect only where a test names the class in @Config(shadows = ...).
 */
package com.pellelix.bbm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Plays the host's part for two natives of android.os.Process that Robolectric leaves empty, from
 * this machine's /proc: getPids lists the numeric entries of the directory given, getUidForPid
 * reads the real uid from the Uid: line of /proc/&lt;pid&gt;/status. The rest is Robolectric's own
 * ShadowProcess.
 */
@Implements(android.os.Process.class)
public class ProcFsShadowProcess extends ShadowProcess {

    @Implementation
    protected static int[] getPids(String path, int[] lastArray) {
        String[] names = new File(path).list();
        // A missing or unreadable directory gives null rather than an empty array, so callers see
        // two different "nothing" results.
        if (names == null) {
            return null;
        }
        int[] pids = new int[names.length];
        int count = 0;
        for (String name : names) {
            // Only all-digit names are process ids; entries such as self or meminfo are skipped.
            if (name.matches("\\d+")) {
                pids[count++] = Integer.parseInt(name);
            }
        }
        // The array is cut to the ids found: a listing of 300 entries with 120 numeric names
        // returns 120 ints. lastArray is never reused.
        return Arrays.copyOf(pids, count);
    }

    @Implementation
    protected static int getUidForPid(int pid) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc", String.valueOf(pid), "status"), StandardCharsets.UTF_8)) {
                if (line.startsWith("Uid:")) {
                    // The text after the four-character label is trimmed and split on whitespace,
                    // and field 0 is taken, so "Uid:\t1000\t1000\t1000\t1000" gives 1000.
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException e) {
            // the process has ended
        }
        // Also reached when the status file has no Uid: line at all.
        return -1;
    }
}
