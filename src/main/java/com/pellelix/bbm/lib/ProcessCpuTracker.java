package com.pellelix.bbm.lib;

import android.os.StrictMode;
import android.os.SystemClock;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Reads CPU usage information from /proc and sysfs, using the hidden
 * methods of android.os.Process through reflection.
 */
public class ProcessCpuTracker {
    /**
     * Data structures for obtaining CPU information for each app.
     * The values are android.os.Process PROC_* format flags.
     */
    private static final int PROCESS_STATS_FORMAT[] = new int[]{
            32, /* pid */
            4640, /* comm */
            32, /* state */
            32, /* ppid */
            32, /* pgrp */
            32, /* session */
            32, /* tty_nr */
            32, /* tpgid */
            32, /* flags */
            32, /* minflt */
            32, /* cminflt */
            32, /* majflt */
            32, /* cmajflt */
            8224, /* utime */
            8224, /* stime */
    };

    private static final int CMDLINE_STATS_FORMAT[] = new int[] {
            4096
    };

    private static final int SYSTEM_STATS_FORMAT[] = new int[] {
            288, /* cpu name */
            8224, /* user */
            8224, /* nice */
            8224, /* system */
            8224, /* idle */
            8224, /* iowait */
            8224, /* irq */
            8224}; /* softirq */

    private static final int LOAD_AVERAGE_FORMAT[] = new int[] {
            32, /* 1 min average */
            16416, /* 5 min average */
            32, /* 15 min average */
    };

    /**
     * Reflection methods to obtain CPU information
     */
    private static Method READ_PROC_FILE_METHOD = null;
    private static Method GET_PIDS_METHOD = null;

    static {
        // Obtain CPU tracker methods
        try {
            // If a lookup fails the field stays null and each later invoke throws. Callers catch
            // that: getPids returns an empty array and getSystemCpuTimeCurrent switches to the
            // clock estimate.
            READ_PROC_FILE_METHOD = android.os.Process.class.getMethod("readProcFile", String.class,
                    int[].class, String[].class, long[].class, float[].class);
        } catch (Exception e) {
            Log.e("ProcessCpuTracker", "ERROR:  Unable to obtain readProcFile method!  This is very bad..." + e, e);
        }
        try {
            GET_PIDS_METHOD = android.os.Process.class.getMethod("getPids", String.class,
                    int[].class);
        } catch (Exception e) {
            Log.e("ProcessCpuTracker", "ERROR:  Unable to obtain getPids method!  This is very bad..." + e, e);
        }
    }

    /**
     * Upper bound on speed entries kept. It starts at 60 and is lowered by getCpuSpeedTimesCurrent
     * to the count last read, but never below 5.
     */
    private static int NUM_SPEEDS = 60;

    /**
     * Keep track of errors
     */
    private static boolean FAILED_STAT_FILE = false;
    /**
     * Shared by every error log in getUidForPid, so at most one such error is logged per second
     * across all PIDs.
     */
    private static long lastErrorLogged = 0;

    /**
     * Saves the CPU speed time stat.
     *
     * See /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state
     */
    public static class CpuSpeedTime {
      private long time;
      private long speed;

      public CpuSpeedTime(long speed, long time) {
        this.speed = speed;
        this.time = time;
      }

      public long getSpeed() {
        return speed;
      }

      public long getTime() {
        return time;
      }

      @Override
      public String toString() {
        return "CpuSpeedTime{" +
            "speed=" + speed +
            ", time=" + time +
            '}';
      }
    }

    /**
     * Saves the CPU time stat
     */
    public static class Stat {
        String procName;
        long cpuTime;
        long idleTime;

        public Stat(String procName, long cpuTime, long idleTime) {
            this.procName = procName;
            this.cpuTime = cpuTime;
            this.idleTime = idleTime;
        }

        @Override
        public String toString() {
            return "[Stat: " + procName + "," + cpuTime + "," + idleTime + "]";
        }
    }

    /**
     * Retrieve the time spent at each CPU speed, as reported for cpu0
     * @return an empty array if no data available
     */
    public static CpuSpeedTime[] getCpuSpeedTimesCurrent() {

      // Sized from NUM_SPEEDS as it is now, so a later read with more entries than a lowered
      // NUM_SPEEDS is cut short.
      CpuSpeedTime[] cpuSpeedTimes = new CpuSpeedTime[NUM_SPEEDS];

      String procCpuSpeedFile = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";

      // readFile returns at most 4096 bytes, so entries past that are not seen. A null result
      // (missing, unreadable or empty file) gives an empty array.
      String content = readFile(procCpuSpeedFile, '\0');
      if (content != null) {
        try {
          int idx = 0;

          // Splitting on both newline and space flattens the "speed time" lines into alternating
          // tokens.
          StringTokenizer st = new StringTokenizer(content, "\n ");

          // A last pair cut short (one token left) is dropped.
          while (st.countTokens() > 1) {
            String speedString = st.nextToken();

            try {
              // If the speed token fails to parse, only that token is dropped. If the time token
              // fails, both are dropped, because it was already taken.
              long speed = Long.parseLong(speedString);
              long time = Long.parseLong(st.nextToken());
              cpuSpeedTimes[idx] = new CpuSpeedTime(speed, time);
              idx++;
              if (idx == NUM_SPEEDS) break;
            } catch (NumberFormatException e) {
              Log.e("ProcessCpuTracker", "Unable to parse time_in_state");
            }
          }

          if (idx < NUM_SPEEDS) {
            // Example: 12 pairs read sets NUM_SPEEDS to 12, and 3 pairs sets it to 5. The returned
            // copy holds exactly idx entries.
            NUM_SPEEDS = Math.max(5, idx);
            return Arrays.copyOf(cpuSpeedTimes, idx);
          }

          return cpuSpeedTimes;

        } catch (Exception e) {
          Log.e("ProcessCpuTracker", "Really bad error parsing file - YIKES", e);
        }

        // Reached only on an unexpected error.
        return new CpuSpeedTime[0];

      } else {

        return new CpuSpeedTime[0];
      }
    }


    /**
     * Returns a list of running PIDs
     * @return the PIDs, or an empty array on failure
     */
    static int[] getPids(){
        String path = "/proc";
        try {
            int[] ids = (int[]) GET_PIDS_METHOD.invoke(null, path, new int[0]);

            // Only results on N or later are filtered; earlier results are returned as given.
            if (Utilities.isAndroidNorLater()) {
                // Skip the negative entries, which are not valid PIDs
                ArrayList<Integer> actualIds = new ArrayList<Integer>(ids.length);
                for (int id : ids) {
                    if (id < 0) continue;
                    actualIds.add(id);
                }

                int size = actualIds.size();
                int[] actualIdsArr = new int[size];
                for (int a=0; a<size; a++) {
                    actualIdsArr[a] = actualIds.get(a);
                }

                return actualIdsArr;
            }

            return ids;
        } catch (Exception e) {
            return new int[0];
        }
    }

    /**
     * Obtains the system CPU times - not the times for a specific UID
     * @return the CPU and idle times
     */
    public static Stat getSystemCpuTimeCurrent() {
        // The flag is never cleared, so once /proc/stat fails it is not read again for the life of
        // the process.
        if (FAILED_STAT_FILE) {
            // The stat file can't be read on this device, so estimate from the clocks
            long cpuTime = SystemClock.uptimeMillis();
            long elapsedTime = SystemClock.elapsedRealtime();

            // the time spent asleep is the difference of both
            long idleTime = elapsedTime - cpuTime;

            // Both values are divided by 10 to match the hundredths-of-a-second units of the stat
            // file. Example: uptime 50,000 ms and elapsed 80,000 ms give 5000 and 3000.
            return new Stat("cpu", cpuTime / 10, idleTime / 10);
        }

        // Get system stats
        long[] systemCpuTimes = new long[7];
        try {
            // The seven longs come out in the order of SYSTEM_STATS_FORMAT: user, nice, system,
            // idle, iowait, irq, softirq.
            if ((Boolean) READ_PROC_FILE_METHOD.invoke(null,
                    "/proc/stat", SYSTEM_STATS_FORMAT, null, systemCpuTimes, null)) {
                // Example: user 100, nice 5, system 50, irq 2, softirq 3 give 160; idle 800 plus
                // iowait 20 gives 820.
                long cpuTime =
                        (systemCpuTimes[0]) + (systemCpuTimes[1]) + (systemCpuTimes[2])
                        + (systemCpuTimes[5]) + (systemCpuTimes[6]);
                long idleTime = systemCpuTimes[3] + systemCpuTimes[4];
                return new Stat("cpu", cpuTime, idleTime);
            } else {
                Log.e("ProcessCpuTracker", "Error reading /proc/stat file...");
                // The flag is set before recursing, so the recursive call takes the clock branch
                // and always returns.
                FAILED_STAT_FILE = true;
                return getSystemCpuTimeCurrent();
            }
        } catch (Exception e) {
            Log.e("ProcessCpuTracker", "Error reading /proc/stat file...", e);
            FAILED_STAT_FILE = true;
            return getSystemCpuTimeCurrent();
        }
    }

    private static Method PROC_GETUID_METHOD;

    /**
     * Retrieves the owner of the process.
     * This is the only way we can associate the process with the app.
     */
    public static int getUidForPid(int pid) {
        String path = "/proc/" + pid + "/stat";
        File procFile = new File(path);
        // If the stat entry is gone, the root entry must be readable instead, or the result is -1.
        if (!procFile.exists()) {
            path = "/proc/" + pid + "/root";
            procFile = new File(path);
            if (!procFile.canRead()) {
                if (SystemClock.elapsedRealtime() - lastErrorLogged > 1000) {
                    Log.e("ProcessCpuTracker", "Retrieving the UID for PID " + pid + " didn't work - likely SE Linux is blocking us..."
                            + procFile.exists());
                    lastErrorLogged = SystemClock.elapsedRealtime();
                }
                return -1;
            }
        }

        boolean slowMethod = false;

        // Use the owner of the proc file first
        try {
            int fileUid = Os.stat(path).st_uid;
            // A UID of 0 is not accepted from the file owner and falls through to the reflection
            // lookup.
            if (fileUid > 0) {
                return fileUid;
            }
            if (SystemClock.elapsedRealtime() - lastErrorLogged > 1000) {
                Log.e("ProcessCpuTracker", "Retrieving the UID for PID " + pid + " from the filestat didn't work - got a UID of: " + fileUid);
                lastErrorLogged = SystemClock.elapsedRealtime();
                // Set only when the rate-limited log fires, so the debug message below follows
                // only those calls.
                slowMethod = true;
            }
        } catch (Exception e) {
            if (SystemClock.elapsedRealtime() - lastErrorLogged > 1000) {
                Log.e("ProcessCpuTracker", "Retrieving the UID for PID " + pid + " failed: " + e.getMessage(), e);
                lastErrorLogged = SystemClock.elapsedRealtime();
            }
        }

        // Fall back to the hidden Process.getUidForPid method through reflection
        try {
            // The lookup is cached. A failed lookup leaves it null, is retried next call, and that
            // call returns -1 when invoke throws.
            if (PROC_GETUID_METHOD == null) {
                try {
                    PROC_GETUID_METHOD = android.os.Process.class.getMethod("getUidForPid", int.class);
                } catch (Exception e) {
                    Log.e("ProcessCpuTracker", "ERROR:  Unable to obtain getUidForPid method!  This is very bad..." + e, e);
                }
            }

            Integer newUid = (Integer)PROC_GETUID_METHOD.invoke(null, pid);
            if (slowMethod) {
                Log.d("ProcessCpuTracker", "Resorted to slower method for retrieving the UID for PID " + pid + " got a UID of: " + newUid);
            }
            // A UID of 0 for a PID whose proc entry has disappeared is reported as -1.
            if (newUid == 0 && !procFile.exists()) return -1;
            return newUid;
        } catch (Exception e) {
            Log.e("ProcessCpuTracker", "Unable to get the UID - both methods failed...ick", e);
            return -1;
        }
    }

    private static String readFile(String path, char endChar) {
        // Permit disk reads here, as these files aren't really "on
        // disk" and should be fast.
        byte[] buffer = new byte[4096];
        // Returns the previous policy, which the finally block restores on every path.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            // A single read, so content past 4096 bytes is cut off.
            int len = is.read(buffer);
            is.close();
            // A read of 0 or -1 bytes falls through to return null.
            if (len > 0) {
                int i;
                for (i = 0; i < len; i++) {
                    if (buffer[i] == endChar) {
                        break;
                    }
                }
                // i is the index of the first endChar, or len if there is none.
                return new String(buffer, 0, i);
            }
        } catch (java.io.IOException e) {
            Log.e("ProcessCpuTracker", "Error reading..." + path);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (java.io.IOException e) {
                }
            }
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return null;
    }


    /**
     * Obtains the CPU time (utime + stime, in jiffies) and the name of a process. Never null: a
     * process that can't be read gives a cpuTime of 0.
     */
    public static Stat getCpuTimeForPid(int pid) {
        String statPath = "/proc/" + pid + "/stat";
        // the full name (e.g. the package) is in cmdline; comm holds at most 15 characters
        String procName = readFile("/proc/" + pid + "/cmdline", '\0');
        String[] procStatsString = new String[1];
        long[] procStats = new long[3];
        try {
            // readProcFile keeps one output index for strings and longs alike, so comm lands in
            // strings[0], utime in longs[1] and stime in longs[2].
            if ((Boolean) READ_PROC_FILE_METHOD.invoke(null,
                    statPath, PROCESS_STATS_FORMAT, procStatsString, procStats, null)) {
                if (procName == null || procName.length() == 0) {
                    procName = procStatsString[0];
                }
                return new Stat(procName == null ? "" : procName, procStats[1] + procStats[2], 0);
            }
        } catch (Exception e) {
            // fall through to reading the file directly
        }

        // Parse the stat line ourselves: the fields after the ")" closing comm start at state
        // (field 3), so utime and stime (fields 14 and 15) are tokens 11 and 12.
        String statLine = readFile(statPath, '\n');
        if (statLine != null && statLine.lastIndexOf(')') > 0) {
            try {
                String[] fields = statLine.substring(statLine.lastIndexOf(')') + 2).split(" ");
                if (procName == null || procName.length() == 0) {
                    procName = statLine.substring(statLine.indexOf('(') + 1, statLine.lastIndexOf(')'));
                }
                return new Stat(procName, Long.parseLong(fields[11]) + Long.parseLong(fields[12]), 0);
            } catch (Exception e) {
                Log.e("ProcessCpuTracker", "Unable to parse " + statPath, e);
            }
        }
        return new Stat(procName == null ? "" : procName, 0, 0);
    }
}
