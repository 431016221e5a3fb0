/*
 * Collects per-UID network byte counts from the kernel's qtaguid stats file, falling back to
 * per-UID uid_stat files, using hidden android.os.Process parsers reached by reflection.
 * getTrafficStatsForAllUids reads the stats file once into a buffer, skips the header line, parses
 * each line with parseProcLine and sums received and sent bytes per UID into foreground or
 * background totals. If that yields nothing, or only this process's own UID, it lists
 * /proc/uid_stat and reads each UID's tcp_rcv and tcp_snd through readProcLines, storing them as
 * foreground totals. Both reflective methods are looked up once in the static initializer.
 */
package com.pellelix.bbm.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class TrafficStatUtilities {
    private static Method READ_PROC_LINES_METHOD = null;
    private static Method PARSE_PROC_LINE_METHOD = null;

    static {
        // Both lookups share one try, so if readProcLines is missing, parseProcLine is never
        // looked up and stays null as well; callers test only READ_PROC_LINES_METHOD.
        try {
            READ_PROC_LINES_METHOD = android.os.Process.class.getMethod("readProcLines", String.class,
                    String[].class, long[].class);
            PARSE_PROC_LINE_METHOD = android.os.Process.class.getMethod("parseProcLine", byte[].class,
                    int.class, int.class, int[].class, String[].class, long[].class, float[].class);
        } catch (NoSuchMethodException e) {
            Log.e(NotifyingService.TAG, "ERROR:  Unable to obtain readProcLines method!  This is very bad..." + e, e);
        }
    }

    // android.os.Process PROC_* format flags for each column
    private static final int QTAGUID_STATS_FORMAT[] = new int[] {
            288,    // 1    idx
            288,    // 2    iface
            4384,   // 3    acct_tag_hex
            8480,   // 4    uid_tag_int
            8480,   // 5    cnt_set
            8480,   // 6    rx_bytes
            288,    // 7    rx_packets
            8480    // 8    tx_bytes
    };

    /**
     * Returns the first long that readProcLines writes for /proc/uid_stat/<uid>/tcp_snd (sent) or
     * tcp_rcv (received). An unreadable file or a missing method gives 0, and a failed call logs
     * and returns whatever items[0] holds, which is 0 unless it was written.
     */
    private static long getBytes(boolean returnSent, int uid){
        String statFileName;
        if (returnSent) {
            statFileName = "/tcp_snd";
        } else {
            statFileName = "/tcp_rcv";
        }

        String appFilePath = "/proc/uid_stat/" + uid + statFileName;

        final File appFile = new File(appFilePath);
        if (!appFile.canRead() || READ_PROC_LINES_METHOD == null) return 0;

        String[] splitItems = new String[]{""};
        long[] items = new long[]{0};

        try {
            READ_PROC_LINES_METHOD.invoke(null, appFilePath, splitItems, items);
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Unable to read traffic stats: " + e.getMessage(), e);
        }

        return items[0];
    }

    private static long getBytesReceived(int uid){
        return getBytes(false, uid);

    }

    private static long getBytesSent(int uid){
        return getBytes(true, uid);
    }

    /**
     * Gets the network traffic for all known UIDs
     * @return map of UID to its traffic stats
     */
    public static HashMap getTrafficStatsForAllUids() {
        File procFile = new File("/proc/net/xt_qtaguid/stats");
        HashMap<Integer, TrafficStats> traffic = new HashMap<Integer, TrafficStats>();

        if (procFile.canRead() && READ_PROC_LINES_METHOD != null) {
            // Load the full file without breaking up the lines
            byte[] fileContents = new byte[0];
            int numRead = 0;

            FileInputStream str = null;
            try {
                str = new FileInputStream(procFile);
                // Only what a single read of at most 128 KiB returns is parsed. A failed open or
                // read leaves numRead at 0, and a read at end of stream gives -1; in both cases no
                // lines are processed, so the uid_stat fallback runs.
                fileContents = new byte[128*1024];
                numRead = str.read(fileContents);
            } catch (FileNotFoundException e) {
                Log.d(NotifyingService.TAG, "No such file: "
                        + "/proc/net/xt_qtaguid/stats", e);
            } catch (IOException e) {
                Log.d(NotifyingService.TAG, "Error reading stats file: "
                        + "/proc/net/xt_qtaguid/stats", e);
            } catch (OutOfMemoryError e) {
                Log.d(NotifyingService.TAG, "OOM!  Error reading stats file: "
                        + "/proc/net/xt_qtaguid/stats", e);
            } finally {
                try {
                    if (str != null) str.close();
                } catch (IOException ignored) {
                }
            }

            // Mark the end here first
            int len = numRead;
            // Cuts len at the first zero byte so no later step looks past it.
            for (int a=0; a<len; a++) {
                if (fileContents[a] == 0) {
                    len = a;
                    break;
                }
            }

            // Skip the first line
            int start;
            // Skips the header line: start stops on the first newline and parsing begins one byte
            // after it. Example "hdr\nab\n" with len 7: start=3, a=4, end stops at 6 and becomes
            // 7, so bytes 4..7 are parsed; the next a is 7, which ends the loop.
            for (start=0; start<len; start++) {
                if (fileContents[start] == '\n' || fileContents[start] == 0) {
                    break;
                }
            }

            // Now process the file
            int end;
            for (int a=start+1; a<len; a=end) {
                // Find the end of the line
                end = a;
                while (end<len) {
                    if (fileContents[end] == '\n' || fileContents[end] == 0) break;
                    end++;
                }
                // Moves past the terminator. That position becomes the next line's start, and the
                // parsed range a..end includes the terminator. Only a last line without one runs
                // past the data.
                end++;
                if (end > len) return traffic;

                String[] statsUid = new String[5];
                long[] statsData = new long[5];

                // Replace non-ASCII bytes before parsing the line
                for (int c=a; c<end; c++) {
                    // Bytes with the high bit set are overwritten with '?' in the buffer itself,
                    // before parseProcLine sees the line.
                    if ((fileContents[c] & 0x80) != 0) {
                        fileContents[c] = '?';
                    }
                }

                // Don't care whether it is a valid number or not - if it isn't it won't match the uid
                try {
                    PARSE_PROC_LINE_METHOD.invoke(null, fileContents, a, end, QTAGUID_STATS_FORMAT,
                            statsUid, statsData, null);
                } catch (Exception e) {
                    // A parse failure drops every line gathered so far and returns an empty map at
                    // once, without reaching the uid_stat fallback.
                    Log.e(NotifyingService.TAG, "Error parsing network stats", e);
                    return new HashMap<Integer, TrafficStats>();
                }

                // Only lines whose first string output equals "0x0" are counted; longs 1 to 4 are
                // taken as UID, counter set, received bytes and sent bytes. Set 0 goes to the
                // foreground totals and any other value to background, and repeated lines for one
                // UID are summed.
                if ("0x0".equals(statsUid[0])) {
                    int uid = (int)statsData[1];
                    boolean foreground = (statsData[2] == 0);

                    TrafficStats trEntry = traffic.get(uid);
                    if (trEntry == null) {
                        trEntry = new TrafficStats(uid, true);
                        traffic.put(uid, trEntry);
                    }

                    if (foreground) {
                        trEntry.rxBytesForeground += statsData[3];
                        trEntry.txBytesForeground += statsData[4];
                    } else {
                        trEntry.rxBytesBackground += statsData[3];
                        trEntry.txBytesBackground += statsData[4];
                    }
                }
            }
        }

        // Try the other method - uid_stats
        if (traffic.size() == 0 || (traffic.size() == 1 && traffic.containsKey(android.os.Process.myUid()))) {
            Log.d(NotifyingService.TAG, "Obtaining traffic stats failed using "
                    + "/proc/net/xt_qtaguid/stats" + ".  Try the uid_stats way...");
            // The fallback runs when qtaguid gave no UIDs or only this app's own. Each uid_stat
            // entry replaces any existing entry for the same UID, including that own-UID one.
            boolean success = false;
            for (int uid : getUidsWithNetworkTraffic()) {
                success = true;
                TrafficStats stats = new TrafficStats(uid, false);
                stats.rxBytesForeground = getBytesReceived(uid);
                stats.txBytesForeground = getBytesSent(uid);
                traffic.put(uid, stats);
            }

            // success only records whether /proc/uid_stat listed any numeric UID, not whether any
            // bytes were actually read.
            if (!success) {
                // Give up!
                Log.d(NotifyingService.TAG, "Obtaining traffic stats failed.  Giving up...");
            }
        }

        return traffic;
    }

    /**
     * Lists /proc/uid_stat, keeping the entry names that parse as integers and silently skipping
     * the rest; an unreadable directory gives an empty list.
     */
    private static ArrayList<Integer> getUidsWithNetworkTraffic(){
        File uids = new File("/proc/uid_stat/");
        if (uids.canRead()) {
            String[] uidsString = uids.list();
            ArrayList<Integer> uidInts = new ArrayList<Integer>(uidsString.length);
            for (String uid : uidsString) {
                try {
                    uidInts.add(Integer.parseInt(uid));
                } catch (NumberFormatException e) {
                }
            }
            return uidInts;
        } else {
            return new ArrayList<Integer>();
        }
    }

    /**
     * Per-UID byte totals. canDistinguishBackground is true for entries built from the qtaguid
     * file and false for uid_stat entries, whose counts sit entirely in the foreground fields.
     */
    public static class TrafficStats {
        int uid;
        boolean canDistinguishBackground;
        long txBytesForeground = 0;
        long txBytesBackground = 0;
        long rxBytesForeground = 0;
        long rxBytesBackground = 0;

        public TrafficStats(int uid, boolean canDistinguishBackground) {
            this.uid = uid;
            this.canDistinguishBackground = canDistinguishBackground;
        }

        @Override
        public String toString() {
            // The bracket holds sent foreground, sent background, received foreground and received
            // background, in that order.
            return "TrafficStats " + uid
                    + "[" + txBytesForeground + ":"
                    + txBytesBackground + ":"
                    + rxBytesForeground + ":"
                    + rxBytesBackground + "]";
        }
    }

}
