package com.pellelix.bbm.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SignalStrength;

import com.pellelix.bbm.lib.StatBean.HistoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main class for storing all "statistics" like which
 * apps used which CPU cycles, their network traffic, timers for various
 * devices like Screen, WiFi, GPS, Phone, Bluetooth, Battery Drain, and
 * Current Battery State Changes).
 */
public class StatTrackerBean implements Parcelable {
    /**
     * writeToParcel always writes this version. The parcel constructor rejects anything below 1 or
     * above it, and skips fields that older versions lack. Adding a field therefore means raising
     * this number and guarding the new read in every reader: StatTrackerBean(Parcel),
     * AppStatTracker(Parcel, int) and Timer(Parcel).
     */
    private static int MAGIC_NUMBER = 13; // version of our file format
    /**
     * Holds the version of the parcel currently being read. It is static because the Timer and
     * AppStatTracker creators only receive the Parcel and read this value to choose their field
     * layout. StatTrackerBean(Parcel) sets it before reading any nested object.
     */
    private static int msThisMagicNumber = MAGIC_NUMBER;
    private static final String TAG = StatTrackerBean.class.getSimpleName();
    /**
     * Static, so every tracker instance and every AppStatTracker getter share one plug state. It
     * is saved in the parcel and overwritten when one is read. While true, the getters stop
     * reading live counters and freeze at the snapshots taken at plug-in.
     */
    private static boolean IS_PLUGGED_IN = false;

    static final Parcelable.Creator<StatTrackerBean> CREATOR = new Parcelable.Creator<StatTrackerBean>() {

        // A parcel with an unsupported version makes the constructor throw. In that case an empty
        // tracker is returned instead of null, so callers always get an object.
        public StatTrackerBean createFromParcel(Parcel pcl) {
            try {
                return new StatTrackerBean(pcl);
            } catch (InstantiationException ex) {
                Log.e(TAG, "Error instantiating stat tracker from parcel: " + ex.getMessage(), ex);
                return new StatTrackerBean();
            }
        }

        public StatTrackerBean[] newArray(int len) {
            return new StatTrackerBean[len];
        }
    };

    private static int numCpuStats = 0;
    /**
     * readFromDisk compares this stored value with the current elapsedRealtime. A stored value
     * larger than the clock means the clock restarted after it was written, and that triggers the
     * history purge and counter rebase.
     */
    private long mLastWriteTimeRealtime = SystemClock.elapsedRealtime(); // realtime is reset on reboots - used as a way of cleaning up old history records if need be
    private Timer mPhoneTimer = new Timer(EStatTimerType.PHONE);
    private Timer mPhoneRadioTimer = new Timer(EStatTimerType.PHONE_RADIO);
    private Timer mPhoneRadioDataTimer = new Timer(EStatTimerType.PHONE_RADIO_DATA);
    private Timer mScreenTimer = new Timer(EStatTimerType.SCREEN);
    private Timer mWifiTimer = new Timer(EStatTimerType.WIFI);
    private Timer mWifiConnectedTimer = new Timer(EStatTimerType.WIFI_CONNECTED);
    private Timer mBluetoothTimer = new Timer(EStatTimerType.BLUETOOTH);
    private Timer mBluetoothConnectedTimer = new Timer(EStatTimerType.BLUETOOTH_CONNECTED);
    private Timer mGPSTimer = new Timer(EStatTimerType.GPS);
    private Timer mDeviceIdleTimer = new Timer(EStatTimerType.DEVICE_IDLE);
    private Timer mDeviceIdleLightTimer = new Timer(EStatTimerType.DEVICE_IDLE_LIGHT);

    private int mBattLevelBaseSinceCharge = 0; //battery drain accumulated over the unplugged sessions since the last full charge
    private int mBattLevelAtUnplug = 0; //what the battery was when it was last unplugged
    private int mBattLevelAtPlug = 0; // what the battery level was when it was last plugged in
    public int mBattLevelCurrent = 0; // what the battery level is right now (so we can notify ourselves when it changes)
    private long mRealtimeDuringPlug = 0; //how long the phone was plugged in since the last full charge
    /**
     * Uptime counterpart of mRealtimeDuringPlug. noteUnPlug grows it by the plugged span when the
     * unplug level is 90 or below, and zeroes it above that.
     */
    private long mUptimeDuringPlug = 0;
    private long mRealtimeAtFullCharge = SystemClock.elapsedRealtime(); //these four are tracked so we can make the other numbers relative
    // to the time of the last full charge OR reboot.
    private long mRealtimeAtUnplug = SystemClock.elapsedRealtime();
    private long mRealtimeAtPlug = SystemClock.elapsedRealtime();
    private long mRealtimeCurrent = SystemClock.elapsedRealtime();
    /**
     * After a rebase this holds the realtime accumulated since full charge before the reboot.
     * While it is above zero, getBatteryRealtime subtracts 0 instead of mRealtimeAtFullCharge and
     * adds this total back.
     */
    private long mRealtimeAtReboot = 0; //tracked so that our "RealTime" numbers don't jump when the clock restarts after a phone reboot...
    private long mUptimeAtFullCharge = SystemClock.uptimeMillis(); //these four are tracked so we can make the other numbers relative
    private long mUptimeAtUnplug = SystemClock.uptimeMillis();
    private long mUptimeAtPlug = SystemClock.uptimeMillis();
    private long mUptimeCurrent = SystemClock.uptimeMillis();
    private long mUptimeAtReboot = 0; //tracked so that our "UpTime" numbers don't jump when the clock restarts after a phone reboot...
    private long mMobileBytesSentDuringPlug = 0; //how many mobile bytes we sent while plugged in
    private long mTotalBytesSentDuringPlug = 0; //how many total bytes we sent while plugged in
    private long mMobileBytesReceivedDuringPlug = 0; //how many mobile bytes we received while plugged in
    private long mTotalBytesReceivedDuringPlug = 0; //how many total bytes we received while plugged in
    /**
     * The unplug, plug and full-charge traffic snapshots all start at the counters read when the
     * tracker is constructed. A new tracker therefore reports zero traffic until those counters
     * advance.
     */
    private long mMobileBytesSentAtUnplug = TrafficStats.getMobileTxBytes();
    private long mTotalBytesSentAtUnplug = TrafficStats.getTotalTxBytes();
    private long mMobileBytesReceivedAtUnplug = TrafficStats.getMobileRxBytes();
    private long mTotalBytesReceivedAtUnplug = TrafficStats.getTotalRxBytes();
    private long mMobileBytesSentAtPlug = mMobileBytesSentAtUnplug;
    private long mTotalBytesSentAtPlug = mTotalBytesSentAtUnplug;
    private long mMobileBytesReceivedAtPlug = mMobileBytesReceivedAtUnplug;
    private long mTotalBytesReceivedAtPlug = mTotalBytesReceivedAtUnplug;
    private long mMobileBytesSentAtFullCharge = mMobileBytesSentAtPlug; //these four are tracked so that we can make the other numbers be relative to the last full charge OR reboot
    private long mTotalBytesSentAtFullCharge = mTotalBytesSentAtPlug;
    private long mMobileBytesReceivedAtFullCharge = mMobileBytesReceivedAtPlug;
    private long mTotalBytesReceivedAtFullCharge = mTotalBytesReceivedAtPlug;
    /**
     * The byte getters update these only while unplugged. While plugged they keep the last value
     * read before plug-in.
     */
    private long mMobileBytesSentCurrent = 0; //how many mobile bytes we sent lately...
    private long mTotalBytesSentCurrent = 0; //how many total bytes we sent lately...
    private long mMobileBytesReceivedCurrent = 0; //how many mobile bytes we received lately...
    private long mTotalBytesReceivedCurrent = 0; //how many total bytes we received lately...
    private long mMobileBytesSentAtReboot = 0; //total bytes sent at the last reboot
    private long mTotalBytesSentAtReboot = 0;
    private long mMobileBytesReceivedAtReboot = 0;
    private long mTotalBytesReceivedAtReboot = 0;
    /**
     * Values are created lazily by refreshCpuStats and refreshNetworkStats when a new uid appears.
     * Key -2 holds whole-system CPU time when per-process data is unavailable. getAppStatTrackers
     * returns a live view of these values, and notePlugIn, noteUnPlug and the cleanup loop iterate
     * it.
     */
    private ConcurrentHashMap<Integer, AppStatTracker> mAppUsage; // keyed by Uid
    /**
     * Kept in time order by sortHistoryRecords and the addHistoryRecord truncation. It is thinned
     * by purgeOldHistoryRecords. The methods that add and purge items lock on this instance.
     */
    private ArrayList<StatBean.HistoryItem> mHistItems = new ArrayList<StatBean.HistoryItem>(); //battery history
    /**
     * elapsedRealtime of the last PID cleanup. Starting at 0 means the first cleanup runs as soon
     * as elapsedRealtime is past 30 minutes.
     */
    private long mLastPIDCleanedTime = 0;
    /**
     * Set by noteSignalStrength; addHistoryRecord reads its level through reflection when it
     * builds an item.
     */
    private SignalStrength mCurrSignalStrength = null;
    /**
     * Reflective handle to SignalStrength.getLevel. It is looked up on the first history record
     * and then reused.
     */
    private Method GET_SIGNAL_LEVEL_METHOD = null;
    /**
     * Caches pid-to-uid lookups so refreshCpuStats asks ProcessCpuTracker only for pids it has not
     * seen. cleanUpDefunctPidEntries rebuilds it so it keeps only pids still running.
     */
    private HashMap<Integer, Integer> mPidToUidMap = new HashMap<Integer, Integer>();

    /**
     * Used for brand-new trackers: the field initializers capture the current clocks and traffic
     * counters as every baseline. Only the app map needs explicit creation here.
     */
    private StatTrackerBean() {
        mAppUsage = new ConcurrentHashMap<Integer, AppStatTracker>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field absent from an older
     * version keeps its initializer value. For example, a version 9 parcel supplies the
     * device-idle timer but not the light-idle (>10), Bluetooth-connected (>11) or Wi-Fi-connected
     * (>12) timers.
     */
    public StatTrackerBean(Parcel parcel) throws InstantiationException {
        mAppUsage = new ConcurrentHashMap<Integer, AppStatTracker>();
        int magicNumber = parcel.readInt();
        // This must be set before any Timer is read, because Timer(Parcel) reads its two count
        // fields only when this version is above 9.
        msThisMagicNumber = magicNumber;
        if( magicNumber < 1 || magicNumber > MAGIC_NUMBER) {
            throw new InstantiationException("Parcel magic number doesn't match..." + msThisMagicNumber + ":" + MAGIC_NUMBER);
        } else {
            // Version 1 has no stored write time, so the field keeps the construction-time clock.
            // readFromDisk's later comparison then never treats such a file as coming from before
            // the reboot.
            if( magicNumber > 1 ) {
                mLastWriteTimeRealtime = parcel.readLong();
            }
            mPhoneTimer = Timer.CREATOR.createFromParcel(parcel);
            mPhoneRadioTimer = Timer.CREATOR.createFromParcel(parcel);
            mPhoneRadioDataTimer = Timer.CREATOR.createFromParcel(parcel);
            mScreenTimer = Timer.CREATOR.createFromParcel(parcel);
            mWifiTimer = Timer.CREATOR.createFromParcel(parcel);
            // Each conditional read sits at the same position where writeToParcel writes that
            // timer. Moving any of them shifts every field after it.
            if( msThisMagicNumber > 12 ) {
                mWifiConnectedTimer = Timer.CREATOR.createFromParcel(parcel);
            }
            mBluetoothTimer = Timer.CREATOR.createFromParcel(parcel);
            if( msThisMagicNumber > 11 ) {
                mBluetoothConnectedTimer = Timer.CREATOR.createFromParcel(parcel);
            }
            mGPSTimer = Timer.CREATOR.createFromParcel(parcel);
            if( msThisMagicNumber > 8 ) {
                mDeviceIdleTimer = Timer.CREATOR.createFromParcel(parcel);
            }
            if( msThisMagicNumber > 10 ) {
                mDeviceIdleLightTimer = Timer.CREATOR.createFromParcel(parcel);
            }
            mBattLevelBaseSinceCharge = parcel.readInt();
            mBattLevelAtUnplug = parcel.readInt();
            mBattLevelAtPlug = parcel.readInt();
            if( msThisMagicNumber > 5 ) {
                mBattLevelCurrent = parcel.readInt();
            }
            mRealtimeDuringPlug = parcel.readLong();
            mUptimeDuringPlug = parcel.readLong();
            mRealtimeAtFullCharge = parcel.readLong();
            mRealtimeAtUnplug = parcel.readLong();
            mRealtimeAtPlug = parcel.readLong();
            if( msThisMagicNumber > 4 ) {
                mRealtimeCurrent = parcel.readLong();
                mRealtimeAtReboot = parcel.readLong();
            }
            mUptimeAtFullCharge = parcel.readLong();
            mUptimeAtUnplug = parcel.readLong();
            mUptimeAtPlug = parcel.readLong();
            if( msThisMagicNumber > 4 ) {
                mUptimeCurrent = parcel.readLong();
                mUptimeAtReboot = parcel.readLong();
            }
            // Restores the static plug flag. readFromDisk then compares this flag with the actual
            // plug state to decide which transitions to apply.
            IS_PLUGGED_IN = parcel.readByte() != 0;
            mMobileBytesSentDuringPlug = parcel.readLong();
            mTotalBytesSentDuringPlug = parcel.readLong();
            mMobileBytesReceivedDuringPlug = parcel.readLong();
            mTotalBytesReceivedDuringPlug = parcel.readLong();
            mMobileBytesSentAtUnplug = parcel.readLong();
            mTotalBytesSentAtUnplug = parcel.readLong();
            mMobileBytesReceivedAtUnplug = parcel.readLong();
            mTotalBytesReceivedAtUnplug = parcel.readLong();
            mMobileBytesSentAtPlug = parcel.readLong();
            mTotalBytesSentAtPlug = parcel.readLong();
            mMobileBytesReceivedAtPlug = parcel.readLong();
            mTotalBytesReceivedAtPlug = parcel.readLong();
            mMobileBytesSentAtFullCharge = parcel.readLong();
            mTotalBytesSentAtFullCharge = parcel.readLong();
            mMobileBytesReceivedAtFullCharge = parcel.readLong();
            mTotalBytesReceivedAtFullCharge = parcel.readLong();
            if( msThisMagicNumber > 4 ) {
                mMobileBytesSentCurrent = parcel.readLong();
                mTotalBytesSentCurrent = parcel.readLong();
                mMobileBytesReceivedCurrent = parcel.readLong();
                mTotalBytesReceivedCurrent = parcel.readLong();
                mMobileBytesSentAtReboot = parcel.readLong();
                mTotalBytesSentAtReboot = parcel.readLong();
                mMobileBytesReceivedAtReboot = parcel.readLong();
                mTotalBytesReceivedAtReboot = parcel.readLong();
            }
            // A count followed by uid/tracker pairs. AppStatTracker.CREATOR reads its own uid
            // again inside the tracker and uses msThisMagicNumber for its layout.
            int len = parcel.readInt();
            mAppUsage = new ConcurrentHashMap<Integer, AppStatTracker>(len);
            for( int j = 0; j < len; j++ ) {
                mAppUsage.put(parcel.readInt(), AppStatTracker.CREATOR.createFromParcel(parcel));
            }
            mHistItems = new ArrayList<StatBean.HistoryItem>();
            // These static HistoryItem flags tell the item reader which optional fields the list
            // contains. This code only ever sets them to true, both here and in writeToParcel.
            if( msThisMagicNumber > 2 ) {
                StatBean.HistoryItem.INCLUDES_ORIG_STAT_TIME = true;
            }
            if( msThisMagicNumber > 6 ) {
                StatBean.HistoryItem.INCLUDES_STATE2_2 = true;
            }
            if( msThisMagicNumber > 7 ) {
                StatBean.HistoryItem.INCLUDES_CPU_DATA = true;
            }
            parcel.readTypedList(mHistItems, StatBean.HistoryItem.CREATOR);
        }
    }

    /**
     * Copies the current per-speed CPU times and the system running and idle times into the item,
     * cast to int. A null item returns before any CPU data is read.
     */
    protected static void addCpuInfoForHistoryItem(StatBean.HistoryItem item) {
        long lStartTime = System.currentTimeMillis();
        if (item == null) return;
        ProcessCpuTracker.CpuSpeedTime[] cpuSpeedTimes = ProcessCpuTracker.getCpuSpeedTimesCurrent();
        item.cpuSpeedTimesCs = new int[cpuSpeedTimes.length];
        for (int i = 0; i < cpuSpeedTimes.length; i++) {
            item.cpuSpeedTimesCs[i] = (int) cpuSpeedTimes[i].getTime();
        }
        ProcessCpuTracker.Stat systemCpuStat = ProcessCpuTracker.getSystemCpuTimeCurrent();
        item.cpuTimeRunningCs = (int) systemCpuStat.cpuTime;
        item.cpuTimeIdleCs = (int) systemCpuStat.idleTime;

        if (NotifyingService.DEBUG_PERF) Log.d(TAG, "Get latest CPU stats took: " + (System.currentTimeMillis() - lStartTime));
    }

    /**
     * The caller must pass pidsFromSystem sorted, because membership is checked with binarySearch.
     * Negative keys, including an earlier -1 pool, are always removed and their values re-pooled,
     * so the map's total stays the same. For example, {100:500, 200:300, -1:50} with pids [100]
     * becomes {100:500, -1:350}.
     */
    private void cleanUpDefunctPidEntries(HashMap<Integer, Long> mapToClean, int[] pidsFromSystem) {
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (Map.Entry<Integer, Long> entry:mapToClean.entrySet()) {
            if (entry.getKey() >= 0 && Arrays.binarySearch(pidsFromSystem, entry.getKey()) >= 0) {
                continue;
            } else {
                toRemove.add(entry.getKey());
            }
        }
        long additionalTime = 0;
        for (Integer pidToRemove:toRemove) {
            additionalTime += mapToClean.remove(pidToRemove);
        }
        // If the removed entries sum to 0, no -1 entry is written back, so that pool disappears.
        if (additionalTime > 0) {
            mapToClean.put(-1, additionalTime); //pool the time of the defunct pids under -1
        }
    }

    /**
     * Throttled to once per 30 minutes. It sorts the caller's array in place, then prunes all five
     * CPU maps of each tracker with a non-negative uid. The uid -2 system tracker is skipped.
     * Finally it rebuilds the pid-to-uid cache from live pids only.
     */
    private void cleanUpDefunctPidEntries(int[] pidsFromSystem) {
        long startTime = SystemClock.elapsedRealtime();
        if (startTime - mLastPIDCleanedTime > 30 * 60 * 1000) { //no more than once every 30 minutes...
            Arrays.sort(pidsFromSystem);
            for (AppStatTracker appStats:getAppStatTrackers()) {
                if (appStats.getUid() >= 0) { //only run the clean-up on non-negative uids
                    cleanUpDefunctPidEntries(appStats.mCpuTimeCurrent, pidsFromSystem);
                    cleanUpDefunctPidEntries(appStats.mCpuTimeDuringPlug, pidsFromSystem);
                    cleanUpDefunctPidEntries(appStats.mCpuTimeAtFullCharge, pidsFromSystem);
                    cleanUpDefunctPidEntries(appStats.mCpuTimeAtPlug, pidsFromSystem);
                    cleanUpDefunctPidEntries(appStats.mCpuTimeAtUnplug, pidsFromSystem);
                }
            }
            // The timestamp is taken after the work, so the 30-minute interval runs from when the
            // last cleanup finished.
            mLastPIDCleanedTime = SystemClock.elapsedRealtime();
            //now clean up the pid to uid map
            HashMap<Integer, Integer> pidToUidMap = new HashMap<Integer, Integer>(mPidToUidMap.size());
            for (Map.Entry<Integer, Integer> entry:mPidToUidMap.entrySet()) {
                if (Arrays.binarySearch(pidsFromSystem, entry.getKey()) >= 0) {
                    pidToUidMap.put(entry.getKey(), entry.getValue());
                }
            }
            mPidToUidMap = pidToUidMap;

            if( NotifyingService.DEBUG_PERF ) Log.d(TAG, "Cleaning stat tracker bean of defunct PIDs took: " + (SystemClock.elapsedRealtime() - startTime));
        }
    }

    /**
     *
     * @param context - context to read file
     * @param currentBattLevel - battery level right now
     * @param isPluggedIn - if we're plugged in right now (or not)
     */
    public static StatTrackerBean readFromDisk(Context context, int currentBattLevel, boolean isPluggedIn) {
        // Reads the default stats file in full mode. The inner method is also static synchronized,
        // so both hold the same class lock.
        synchronized (StatTrackerBean.class) {
            return readFromDisk(context, currentBattLevel, isPluggedIn, "latest_stats", false);
        }
    }

    /**
     *
     * @param context The app context to use
     * @param currentBattLevel - current battery level
     * @param isPluggedIn - if we are plugged in or not
     * @param filename - file name for the stat file
     * @param quickAndQuiet - if TRUE we only read the file: plug state and timers are not updated
     *                      and more history records are kept when cleaning up.
     */
    @SuppressLint("NewApi")
    static synchronized StatTrackerBean readFromDisk(Context context, int currentBattLevel, boolean isPluggedIn, String filename, boolean quickAndQuiet) {
        // Steps: load and unmarshall the file; if it predates this boot, purge history and rebase
        // every counter to zero; if nothing usable was loaded, or it was stale, reset the plug
        // preferences and restart the plug session; then match plug state and device timers to the
        // hardware; save if anything changed. In quickAndQuiet mode only the load and purge
        // happen.
        long lStartTime = System.currentTimeMillis();
        StatTrackerBean retval = null;
        FileInputStream fis = null;
        // Starts at 32 KB and doubles whenever it fills, keeping what was read so far. A
        // 40,000-byte file fills 32,768 bytes and grows to 65,536, then the next read returns
        // 7,232 bytes, and pos ends at 40,000.
        int bufSize = 32 * 1024;
        boolean bSave = false;
        File fileFrom = new File(context.getFilesDir(), filename);
        if (fileFrom.canRead()) {
            Parcel pcl = Parcel.obtain();
            int pos = 0;
            byte buf[] = new byte[bufSize]; //this will grow if needed
            try {
                fis = new FileInputStream(fileFrom);
                int numofBytes;
                while ((numofBytes = fis.read(buf, pos, buf.length - pos)) != -1) {
                    pos += numofBytes;
                    if (pos >= bufSize) {
                        bufSize *= 2;
                        buf = Arrays.copyOf(buf, bufSize);
                    }
                }
                // The whole byte array is copied into the parcel, and the position is reset to 0
                // so the constructor reads from the version number onward.
                pcl.unmarshall(buf, 0, pos);
                pcl.setDataPosition(0);
                retval = new StatTrackerBean(pcl);
            } catch (FileNotFoundException fnfex) {
                Log.d(TAG, "Stat File not found - normal on initial startup...");
            } catch( Exception ex ) {
                // Any failure, including a version mismatch, leaves retval null, so a fresh
                // tracker is built below instead.
                Log.e(TAG, "Exception reading StatTracker from a file...", ex);
            } catch( Error ex ) {
                Log.e(TAG, "Error reading StatTracker from a file - recreating...", ex);
            } finally {
                // The parcel is recycled only after the constructor has finished reading from it.
                pcl.recycle();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch( IOException ignored ) {
                        //ignore this
                    }
                }
            }
        }

        boolean bCleanUpExtraHistoryRecords = false;
        if( retval != null ) {
            // Sorting also drops items older than 30 days. The last item must be the newest,
            // because the closing item below is placed one millisecond after it.
            retval.sortHistoryRecords();
            // Example: a file written at elapsedRealtime 5,000,000 and read 120,000 ms after a
            // reboot has a stored time greater than now, so it is treated as stale.
            if( retval.mLastWriteTimeRealtime > SystemClock.elapsedRealtime() ) {
                bCleanUpExtraHistoryRecords = true;
                Log.d(TAG, "StatTracker is reading an old file - one before the current reboot.  We're cleaning up history...");
                // A stale file normally keeps the 750 most recent distinct items unchanged.
                // quickAndQuiet keeps 4,000. Older items are thinned further inside
                // purgeOldHistoryRecords.
                int numHistoryRecordsToKeep = 750;
                if( quickAndQuiet ) {
                    numHistoryRecordsToKeep = 4000;
                }
                try {
                    retval.purgeOldHistoryRecords(numHistoryRecordsToKeep);
                    // Appends an item one millisecond after the last stored one with battery level
                    // 0, as a closing entry for the pre-reboot history. It goes through
                    // addHistoryRecord(rec), which first drops stored items later than the current
                    // wall clock.
                    if( !quickAndQuiet && !retval.mHistItems.isEmpty() ) {
                        // close out the history with an item right after the last one
                        StatBean.HistoryItem recLast = retval.mHistItems.get(retval.mHistItems.size() - 1);
                        StatBean.HistoryItem dummyItem = new StatBean.HistoryItem(recLast.mIsBuiltInHistoryItem); //build out a basic item
                        dummyItem.time = recLast.time + 1;
                        dummyItem.batteryLevel = 0;
                        retval.addHistoryRecord(dummyItem);
                    }

                    // "finish out" each of the timers in here...
                    retval.noteTimerOff(EStatTimerType.BLUETOOTH, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.BLUETOOTH_CONNECTED, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.GPS, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.PHONE, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.PHONE_RADIO, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.PHONE_RADIO_DATA, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.SCREEN, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.WIFI, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.WIFI_CONNECTED, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.DEVICE_IDLE, retval.mBattLevelCurrent, retval.mRealtimeCurrent);
                    retval.noteTimerOff(EStatTimerType.DEVICE_IDLE_LIGHT, retval.mBattLevelCurrent, retval.mRealtimeCurrent);

			        // re-work the numbers to have base at zero again
                    retval.mRealtimeAtReboot = (IS_PLUGGED_IN ? retval.mRealtimeAtPlug : retval.mRealtimeCurrent) - retval.mRealtimeAtFullCharge - retval.mRealtimeDuringPlug+ retval.mRealtimeAtReboot;
                    retval.mRealtimeAtUnplug = 0;
                    retval.mRealtimeAtPlug = 0;
                    retval.mRealtimeAtFullCharge = 0;
                    retval.mRealtimeDuringPlug = 0;
                    retval.mRealtimeCurrent = 0;

                    // Same rebase for uptime: the since-full-charge uptime goes into
                    // mUptimeAtReboot and the other uptime snapshots restart at 0.
                    retval.mUptimeAtReboot = (IS_PLUGGED_IN ? retval.mUptimeAtPlug : retval.mUptimeCurrent) - retval.mUptimeAtFullCharge - retval.mUptimeDuringPlug+ retval.mUptimeAtReboot;
                    retval.mUptimeAtUnplug = 0;
                    retval.mUptimeAtPlug = 0;
                    retval.mUptimeAtFullCharge = 0;
                    retval.mUptimeDuringPlug = 0;
                    retval.mUptimeCurrent = 0;

                    // The traffic counters get the same treatment, so traffic counted after the
                    // reboot adds on top of the pre-reboot totals instead of replacing them.
                    retval.mMobileBytesReceivedAtReboot = (IS_PLUGGED_IN ? retval.mMobileBytesReceivedAtPlug : retval.mMobileBytesReceivedCurrent) - retval.mMobileBytesReceivedAtFullCharge - retval.mMobileBytesReceivedDuringPlug + retval.mMobileBytesReceivedAtReboot;
                    retval.mMobileBytesReceivedAtUnplug = 0;
                    retval.mMobileBytesReceivedAtPlug = 0;
                    retval.mMobileBytesReceivedAtFullCharge = 0;
                    retval.mMobileBytesReceivedDuringPlug = 0;
                    retval.mMobileBytesReceivedCurrent = 0;

                    retval.mMobileBytesSentAtReboot = (IS_PLUGGED_IN ? retval.mMobileBytesSentAtPlug : retval.mMobileBytesSentCurrent) - retval.mMobileBytesSentAtFullCharge - retval.mMobileBytesSentDuringPlug + retval.mMobileBytesSentAtReboot;
                    retval.mMobileBytesSentAtUnplug = 0;
                    retval.mMobileBytesSentAtPlug = 0;
                    retval.mMobileBytesSentAtFullCharge = 0;
                    retval.mMobileBytesSentDuringPlug = 0;
                    retval.mMobileBytesSentCurrent = 0;

                    retval.mTotalBytesReceivedAtReboot = (IS_PLUGGED_IN ? retval.mTotalBytesReceivedAtPlug : retval.mTotalBytesReceivedCurrent) - retval.mTotalBytesReceivedAtFullCharge - retval.mTotalBytesReceivedDuringPlug + retval.mTotalBytesReceivedAtReboot;
                    retval.mTotalBytesReceivedAtUnplug = 0;
                    retval.mTotalBytesReceivedAtPlug = 0;
                    retval.mTotalBytesReceivedAtFullCharge = 0;
                    retval.mTotalBytesReceivedDuringPlug = 0;
                    retval.mTotalBytesReceivedCurrent = 0;

                    retval.mTotalBytesSentAtReboot = (IS_PLUGGED_IN ? retval.mTotalBytesSentAtPlug : retval.mTotalBytesSentCurrent) - retval.mTotalBytesSentAtFullCharge - retval.mTotalBytesSentDuringPlug + retval.mTotalBytesSentAtReboot;
                    retval.mTotalBytesSentAtUnplug = 0;
                    retval.mTotalBytesSentAtPlug = 0;
                    retval.mTotalBytesSentAtFullCharge = 0;
                    retval.mTotalBytesSentDuringPlug = 0;
                    retval.mTotalBytesSentCurrent = 0;

                    // Per uid, CPU time is summed over all pid entries into the scalar
                    // mCpuTimeAtReboot. The pid maps are then cleared, so pids from before the
                    // reboot are not mixed with new ones. Each traffic direction and side is
                    // rebased the same way as the device counters.
                    for (AppStatTracker appStats : retval.getAppStatTrackers()) {
                        //"re-set" cpu time at reboot to zero
                        appStats.mCpuTimeAtReboot =
                                (IS_PLUGGED_IN ? appStats.computeHashValueSum(appStats.mCpuTimeAtPlug) : appStats.computeHashValueSum(appStats.mCpuTimeCurrent))
                                        - appStats.computeHashValueSum(appStats.mCpuTimeAtFullCharge)
                                        - appStats.computeHashValueSum(appStats.mCpuTimeDuringPlug)
                                        + appStats.mCpuTimeAtReboot;
                        appStats.mCpuTimeCurrent.clear();
                        appStats.mCpuTimeDuringPlug.clear();
                        appStats.mCpuTimeAtFullCharge.clear();
                        appStats.mCpuTimeAtPlug.clear();
                        appStats.mCpuTimeAtUnplug.clear();

                        //"re-set" network rx at reboot to zero
                        appStats.mReceivedBytesForegroundAtReboot = (IS_PLUGGED_IN ? appStats.mReceivedBytesForegroundAtPlug : appStats.mReceivedBytesForegroundCurrent) - appStats.mReceivedBytesForegroundAtFullCharge - appStats.mReceivedBytesForegroundDuringPlug + appStats.mReceivedBytesForegroundAtReboot;
                        appStats.mReceivedBytesForegroundAtUnplug = 0;
                        appStats.mReceivedBytesForegroundAtPlug = 0;
                        appStats.mReceivedBytesForegroundAtFullCharge = 0;
                        appStats.mReceivedBytesForegroundDuringPlug = 0;
                        appStats.mReceivedBytesForegroundCurrent = 0;

                        //"re-set" network tx at reboot to zero
                        appStats.mSentBytesForegroundAtReboot = (IS_PLUGGED_IN ? appStats.mSentBytesForegroundAtPlug : appStats.mSentBytesForegroundCurrent) - appStats.mSentBytesForegroundAtFullCharge - appStats.mSentBytesForegroundDuringPlug  + appStats.mSentBytesForegroundAtReboot;
                        appStats.mSentBytesForegroundAtUnplug = 0;
                        appStats.mSentBytesForegroundAtPlug = 0;
                        appStats.mSentBytesForegroundAtFullCharge = 0;
                        appStats.mSentBytesForegroundDuringPlug = 0;
                        appStats.mSentBytesForegroundCurrent = 0;

                        //"re-set" network rx at reboot to zero
                        appStats.mReceivedBytesBackgroundAtReboot = (IS_PLUGGED_IN ? appStats.mReceivedBytesBackgroundAtPlug : appStats.mReceivedBytesBackgroundCurrent) - appStats.mReceivedBytesBackgroundAtFullCharge - appStats.mReceivedBytesBackgroundDuringPlug  + appStats.mReceivedBytesBackgroundAtReboot;
                        appStats.mReceivedBytesBackgroundAtUnplug = 0;
                        appStats.mReceivedBytesBackgroundAtPlug = 0;
                        appStats.mReceivedBytesBackgroundAtFullCharge = 0;
                        appStats.mReceivedBytesBackgroundDuringPlug = 0;
                        appStats.mReceivedBytesBackgroundCurrent = 0;

                        //"re-set" network tx at reboot to zero
                        appStats.mSentBytesBackgroundAtReboot = (IS_PLUGGED_IN ? appStats.mSentBytesBackgroundAtPlug : appStats.mSentBytesBackgroundCurrent) - appStats.mSentBytesBackgroundAtFullCharge - appStats.mSentBytesBackgroundDuringPlug  + appStats.mSentBytesBackgroundAtReboot;
                        appStats.mSentBytesBackgroundAtUnplug = 0;
                        appStats.mSentBytesBackgroundAtPlug = 0;
                        appStats.mSentBytesBackgroundAtFullCharge = 0;
                        appStats.mSentBytesBackgroundDuringPlug = 0;
                        appStats.mSentBytesBackgroundCurrent = 0;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception purging old history items - likely a corrupt file...we'll recreate", e);
                    retval = null; //assume the file is corrupt and re-create
                } catch (Error e) {
                    Log.e(TAG, "Error purging old history items - likely a corrupt file...we'll recreate", e);
                    retval = null; //assume the file is corrupt and re-create
                }
            }
        }

        // A new or rebased tracker starts a new plug session. The current level is stored as both
        // the last unplug and last plug level, with the plug time set to now.
        if (retval == null || bCleanUpExtraHistoryRecords) {
            if( retval == null ) {
                retval = new StatTrackerBean();
            }

            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = mPrefs.edit();

            prefsEditor.putInt("setting_last_unplug_level", currentBattLevel);
            prefsEditor.putInt("setting_last_plug_level", currentBattLevel);
            prefsEditor.putLong("setting_last_plug_time", SystemClock.elapsedRealtime());
            prefsEditor.commit();

            // First the stored session is ended by applying the opposite transition at the stored
            // level, then the actual state is applied at the current level. Each call flips
            // IS_PLUGGED_IN, so afterwards it equals isPluggedIn and the comparison below does
            // nothing.
            if( !quickAndQuiet ) {
                // close out the previously stored plug state...
                if (IS_PLUGGED_IN) {
                    retval.noteUnPlug(retval.mBattLevelCurrent);
                } else {
                    retval.notePlugIn(retval.mBattLevelCurrent);
                }

                // ...and start over with the current one
                if (isPluggedIn) {
                    retval.notePlugIn(currentBattLevel);
                } else {
                    retval.noteUnPlug(currentBattLevel);
                }
            }
            bSave = true;
        }

        if( !quickAndQuiet ) {
            // On the normal path, a file saved in the other plug state gets the matching
            // transition now. The time since the save is then counted under the new state.
            if (IS_PLUGGED_IN != isPluggedIn) {
                // account for the time that has elapsed since...
                if (isPluggedIn) {
                    retval.notePlugIn(currentBattLevel);
                } else {
                    retval.noteUnPlug(currentBattLevel);
                }
            }

            // start various timers
            PowerManager pwrMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pwrMgr != null && pwrMgr.isScreenOn()) {
                if (!retval.mScreenTimer.isActive()) {
                    retval.mScreenTimer.startTime(currentBattLevel);
                    bSave = true;
                }
            } else if (retval.mScreenTimer.isActive()) {
                retval.mScreenTimer.stopTime(currentBattLevel);
                bSave = true;
            }

            BluetoothAdapter btAdp = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (btAdp != null && btAdp.getState() == BluetoothAdapter.STATE_ON) {
                if (!retval.mBluetoothTimer.isActive()) {
                    retval.mBluetoothTimer.startTime(currentBattLevel);
                    bSave = true;
                }
            } else if (retval.mBluetoothTimer.isActive()) {
                retval.mBluetoothTimer.stopTime(currentBattLevel);
                bSave = true;
            }

            // The connected timer starts when A2DP is connected and the timer is idle, or when a
            // GATT or GATT server link is connected. It also starts when a headset, hearing aid,
            // HID device or SAP profile is connected, and otherwise stops. Starting an already
            // active, unplugged timer keeps its original start time, but bSave is still set.
            if (btAdp != null && btAdp.getState() == BluetoothAdapter.STATE_ON) {
                //need at least one profile to be actively connected to consider us "connected"...
                if ((!retval.mBluetoothConnectedTimer.isActive() && (btAdp.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED))
                        || btAdp.getProfileConnectionState(BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
                        || btAdp.getProfileConnectionState(BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED
                        ) {
                    Log.d(NotifyingService.TAG, "Bluetooth connected...so start up.");
                    retval.mBluetoothConnectedTimer.startTime(currentBattLevel);
                    bSave = true;
                } else if (btAdp.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                        || btAdp.getProfileConnectionState(BluetoothProfile.HEARING_AID) == BluetoothProfile.STATE_CONNECTED
                        || btAdp.getProfileConnectionState(BluetoothProfile.HID_DEVICE) == BluetoothProfile.STATE_CONNECTED
                        || btAdp.getProfileConnectionState(BluetoothProfile.SAP) == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(NotifyingService.TAG, "Bluetooth connected...so start up.");
                    retval.mBluetoothConnectedTimer.startTime(currentBattLevel);
                    bSave = true;
                } else if (retval.mBluetoothConnectedTimer.isActive()) {
                    retval.mBluetoothConnectedTimer.stopTime(currentBattLevel);
                    bSave = true;
                }
            } else if (retval.mBluetoothConnectedTimer.isActive()) {
                retval.mBluetoothConnectedTimer.stopTime(currentBattLevel);
                bSave = true;
            }

            // Without ACCESS_WIFI_STATE no WifiManager is obtained, so both Wi-Fi timers are
            // treated as off and stopped if active.
            boolean bCanGetWifiManager = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            WifiManager wifimgr = bCanGetWifiManager ? (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) : null;
            if (wifimgr != null && WifiManager.WIFI_STATE_ENABLED == wifimgr.getWifiState()) {
                if (!retval.mWifiTimer.isActive()) {
                    retval.mWifiTimer.startTime(currentBattLevel);
                    bSave = true;
                }
            } else if (retval.mWifiTimer.isActive()) {
                retval.mWifiTimer.stopTime(currentBattLevel);
                bSave = true;
            }

            // A network id of -1 means no configured network is associated, so the connected timer
            // runs only while one is.
            if (wifimgr != null && wifimgr.getConnectionInfo() != null && wifimgr.getConnectionInfo().getNetworkId() != -1) {
                if (!retval.mWifiConnectedTimer.isActive()) {
                    retval.mWifiConnectedTimer.startTime(currentBattLevel);
                    bSave = true;
                }
            } else if (retval.mWifiConnectedTimer.isActive()) {
                retval.mWifiConnectedTimer.stopTime(currentBattLevel);
                bSave = true;
            }
        }

        // This goes through the public writeToDisk. On a looper thread the write is delayed by up
        // to 5 seconds; on any other thread it happens immediately.
        if( bSave ) {
            retval.writeToDisk(context, currentBattLevel, filename);
        }

        if( NotifyingService.DEBUG_PERF )  Log.d(TAG, "readFromDisk <- Took (ms):" + (System.currentTimeMillis() - lStartTime));

        return retval;
    }

    /**
     * Sorting uses HistoryItem's natural order. If the sort throws, null entries are removed and
     * it is retried; a second failure empties the list. Then items older than 30 days of
     * wall-clock time are dropped. The long literal keeps 30·24·3600·1000 = 2,592,000,000 from
     * overflowing int.
     */
    private void sortHistoryRecords() {
        if( mHistItems != null ) {
            try {
                Collections.sort(mHistItems);
            } catch (Exception e) {
                try {
                    //try removing any null entries
                    mHistItems.removeAll(Collections.singleton(null));
                    Collections.sort(mHistItems);
                } catch( Exception e2 ) {
                    Log.e(TAG, "History item list is corrupted - clearing it out...", e2);
                    mHistItems.clear();
                }
            }

            // now go through the list and ensure none are older than 30 days....otherwise, they are also suspect
            long oldestTime = System.currentTimeMillis() - (30L * 24 * 3600 * 1000);
            Iterator<StatBean.HistoryItem> itemIterator = mHistItems.iterator();
            while (itemIterator.hasNext()) {
                StatBean.HistoryItem item = itemIterator.next();
                if (item.time < oldestTime) {
                    Log.w(TAG, "We found a bad history item - clearing it out as it is too old - " + item.time);
                    itemIterator.remove();
                }
            }
        }
    }

    /**
     * lastWriteToDiskTimeInternal is zeroed so the next public writeToDisk call can schedule
     * again. The write time is stamped before marshalling so the file records it. On any failure
     * the file is deleted, and the next readFromDisk finds no file and builds a new tracker.
     */
    private void writeToDisk(Context context, String filename, String mainOrHistory) {
        synchronized (this) {
            synchronized (this) {
                //reset our next time to write time...as we're writing now...
                lastWriteToDiskTimeInternal = 0;
                //record the write time just before it is written...
                mLastWriteTimeRealtime = SystemClock.elapsedRealtime();
            }
            long lStartTime = System.currentTimeMillis();
            FileOutputStream fos = null;
            try {
                Parcel pcl = Parcel.obtain();
                this.writeToParcel(pcl, 0);
                byte buf[] = pcl.marshall();
                pcl.recycle();
                // MODE_PRIVATE replaces any existing file, so each write holds only the latest
                // marshalled state.
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(buf);
            } catch (Exception ex) {
                Log.e(TAG, "Exception writing StatTracker to a file...", ex);
                context.deleteFile(filename);
            } catch (Error ex) {
                Log.e(TAG, "Error writing StatTracker to a file...", ex);
                context.deleteFile(filename);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                        //ignore this
                    }
                }
            }
            if (NotifyingService.DEBUG_PERF) Log.d(TAG, "writeToDisk <- Took (ms):" + (System.currentTimeMillis() - lStartTime));
        }
    }

    /**
     * Add a BasicHistoryItem
     *
     * @param batteryLevel       Battery level 0 - 100
     * @param batteryTemperature battery temperature
     */
    protected HistoryItem addHistoryRecord(int batteryLevel, int batteryTemperature) {
        // Normal entry point: timer, signal and plug states are recorded along with the level and
        // temperature.
        synchronized (this) {
            return addHistoryRecord(batteryLevel, batteryTemperature, false);
        }
    }

    /**
     * Add a BasicHistoryItem
     *
     * @param batteryLevel       Battery level 0 - 100
     * @param batteryTemperature battery temperature
     * @param bTimeWasReset      just pass in FALSE typically; if TRUE, the timer and signal states are not recorded
     */
    protected HistoryItem addHistoryRecord(int batteryLevel, int batteryTemperature, boolean bTimeWasReset) {
        // The new item is stamped with the wall clock. If the last stored item is later than now,
        // the first item later than now and every item after it are removed. Example: items at
        // 100, 200 and 300 with now 250 gives startIdx 2, so 300 is dropped and the new item
        // follows 200.
        synchronized (this) {
            HistoryItem primary = new HistoryItem(false);
            primary.time = System.currentTimeMillis();
            HistoryItem oldFinalItem = mHistItems.size() > 0 ? mHistItems.get(mHistItems.size() - 1) : null;

            if (oldFinalItem != null && primary.time < oldFinalItem.time) {
                //re-build list without "bad" records that are in the future
                int startIdx = 0;
                for( int i = 0; i < mHistItems.size(); i++ ) {
                    HistoryItem histItem = mHistItems.get(i);
                    if( histItem != null && primary.time < histItem.time ) {
                        startIdx = i;
                        break;
                    }
                }
                // now remove the rest
                List<HistoryItem> clearList = mHistItems.subList(startIdx, mHistItems.size());
                clearList.clear();
            }

            // Level and temperature are narrowed to byte and short; a 0–100 level fits in a byte.
            primary.batteryLevel = (byte) batteryLevel;
            primary.batteryTemperature = (short) batteryTemperature;

            if (!bTimeWasReset) {
                // Every Timer's isPluggedIn is set together in notePlugIn and noteUnPlug, so the
                // Bluetooth timer's flag gives the tracker's plug state: 1 when plugged, 0 when
                // not.
                primary.batteryPlugType = (byte) (mBluetoothTimer.isPluggedIn ? 1 : 0);
                // On Android M and later the in-call bit goes into states2; on older versions it
                // goes into states.
                if (Utilities.isAndroidMorLater()) { //MARSHMALLOW or later
                    primary.states2 |= (mPhoneTimer.isActive() ? HistoryItem.STATE2_PHONE_IN_CALL_FLAG : 0);
                } else {
                    primary.states |= (mPhoneTimer.isActive() ? HistoryItem.STATE_PHONE_IN_CALL_FLAG : 0);
                }
                primary.states |= (mScreenTimer.isActive() ? HistoryItem.STATE_SCREEN_ON_FLAG : 0);
                // The Wi-Fi-on flag and, while the connected timer runs, the associated supplicant
                // state shifted into its field are ORed into states2.
                primary.states2 |= (mWifiTimer.isActive() ? HistoryItem.STATE2_WIFI_ON_FLAG : 0) | (mWifiConnectedTimer.isActive() ? NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_ASSOCIATED << HistoryItem.STATE2_WIFI_SUPPL_STATE_SHIFT : 0);

                primary.states |= (mGPSTimer.isActive() ? HistoryItem.STATE_GPS_ON_FLAG : 0);

                primary.states2 |= (mDeviceIdleTimer.isActive() ? HistoryItem.STATE2_DEVICE_IDLE_FLAG : 0);
                primary.states2 |= (mDeviceIdleLightTimer.isActive() ? 1 << HistoryItem.STATE2_DEVICE_IDLE_SHIFT : 0);

                // Always set. purgeOldHistoryRecords also resets thinned items' states to exactly
                // this flag.
                primary.states |= HistoryItem.STATE_UNUSED_FLAG;

                // If the lookup fails the handle stays null, and the invoke below throws into the
                // catch, so the signal level remains 0.
                if( GET_SIGNAL_LEVEL_METHOD == null ) {
                    try {
                        GET_SIGNAL_LEVEL_METHOD = SignalStrength.class.getMethod("getLevel");
                    } catch( NoSuchMethodException nsme ) {
                        Log.e(TAG, "Can't obtain signal level method - yikes!!!", nsme);
                    }
                }
                int sigLevel = 0;
                try {
                    if( mCurrSignalStrength != null ) {
                        sigLevel = (Integer) GET_SIGNAL_LEVEL_METHOD.invoke(mCurrSignalStrength);
                    }
                } catch( Exception e ) {
                    Log.e(TAG, "Can't obtain signal level - yikes!!!", e);
                }
                // The signal bits are cleared and then replaced. Since << binds tighter than |,
                // the level is shifted into place before it is ORed in.
                primary.states = (primary.states & ~HistoryItem.STATE_SIGNAL_STRENGTH_MASK) | sigLevel << HistoryItem.STATE_SIGNAL_STRENGTH_SHIFT;
            }

            // CPU data is attached even when bTimeWasReset skips the state bits.
            StatTrackerBean.addCpuInfoForHistoryItem(primary);

            mHistItems.add(primary);
            return primary;
        }
    }

    /**
     * Appends a prepared item. The same future-item truncation runs against the current wall
     * clock; rec.time itself is not compared with the items already stored.
     */
    protected void addHistoryRecord(HistoryItem rec) {
        synchronized (this) {
            long time = System.currentTimeMillis();
            HistoryItem oldFinalItem = mHistItems.size() > 0 ? mHistItems.get(mHistItems.size() - 1) : null;
            if( oldFinalItem != null && time < oldFinalItem.time ) {
                //re-build list without "bad" records that are in the future
                int startIdx = 0;
                for( int i = 0; i < mHistItems.size(); i++ ) {
                    HistoryItem histItem = mHistItems.get(i);
                    if( histItem != null && time < histItem.time ) {
                        startIdx = i;
                        break;
                    }
                }
                List<HistoryItem> clearList = mHistItems.subList(startIdx, mHistItems.size());
                clearList.clear();
            }
            mHistItems.add(rec);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field declared on this class through reflection with equals, so Timer and
        // AppStatTracker fields use their own equals. A null field matches only null, and any
        // exception while reading a field makes the result false.
        boolean retval = true;
        StatTrackerBean b = (StatTrackerBean) o;
        Field[] flds = StatTrackerBean.class.getDeclaredFields();
        for (Field fld : flds) {
            try {
                if( fld.get(this) == null ) {
                    //if the local member is null, and the "b" is null, then consider them "equal"
                    retval &= (fld.get(b) == null);
                } else {
                    retval &= fld.get(this).equals(fld.get(b));
                }
            } catch (Exception ex) {
                retval = false;
            }
        }
        return retval;
    }

    public AppStatTracker getAppStatTracker(int uid) {
        // Returns null when the uid has never been seen by a refresh.
        return mAppUsage.get(new Integer(uid));
    }

    public Collection<AppStatTracker> getAppStatTrackers() {
        // A live view of the map values, not a copy. ConcurrentHashMap views can be iterated while
        // refreshes add new uids.
        return mAppUsage.values();
    }

    public int getBattLevelAtPlug() {
        return mBattLevelAtPlug;
    }

    public int getBattLevelBaseSinceCharge() {
        return mBattLevelBaseSinceCharge;
    }


    public long getBatteryRealtime(EStatsSince whichStats) {
        // While unplugged, the live clock is read and stored in mRealtimeCurrent; while plugged,
        // the end point is frozen at mRealtimeAtPlug. UNPLUGGED subtracts the unplug snapshot.
        // FULL_CHARGE example with no reboot: 5,000,000 − 1,000,000 full charge − 200,000 plugged
        // = 3,800,000 ms on battery.
        long localRealtime = IS_PLUGGED_IN ? mRealtimeCurrent : SystemClock.elapsedRealtime();
        mRealtimeCurrent = localRealtime;
        localRealtime = (IS_PLUGGED_IN ? mRealtimeAtPlug : localRealtime);
        if( whichStats == EStatsSince.UNPLUGGED ) {
            return localRealtime - mRealtimeAtUnplug;
        } else {
            return localRealtime - (mRealtimeAtReboot > 0 ? 0 : mRealtimeAtFullCharge) - mRealtimeDuringPlug + mRealtimeAtReboot;
        }
    }

    public long getBatteryUptime(EStatsSince whichStats) {
        // Same derivation as getBatteryRealtime, using uptime and its snapshots. While plugged,
        // UNPLUGGED reports the length of the last unplugged session.
        long localUptime = IS_PLUGGED_IN ? mUptimeCurrent : SystemClock.uptimeMillis();
        mUptimeCurrent = localUptime;
        localUptime = (IS_PLUGGED_IN ? mUptimeAtPlug : localUptime);
        if( whichStats == EStatsSince.UNPLUGGED ) {
            return localUptime - mUptimeAtUnplug;
        } else {
            return localUptime - (mUptimeAtReboot > 0 ? 0 : mUptimeAtFullCharge) - mUptimeDuringPlug + mUptimeAtReboot;
        }
    }

    /**
     * Get a copy of the list of history items
     */
    public ArrayList<HistoryItem> getHistoryItems() {
        // Shallow copy: the list is new but the items are shared, and purgeOldHistoryRecords can
        // still change their fields.
        return new ArrayList<HistoryItem>(mHistItems);
    }

    public long getMobileBytesReceived(EStatsSince whichStats) {
        // Same pattern with TrafficStats mobile receive counts. Example: unplug snapshot 10,000
        // and live counter 25,000 gives UNPLUGGED = 15,000 bytes.
        long localMobileBytesReceived = IS_PLUGGED_IN ? mMobileBytesReceivedCurrent : TrafficStats.getMobileRxBytes();
        mMobileBytesReceivedCurrent = localMobileBytesReceived;
        localMobileBytesReceived = (IS_PLUGGED_IN ? mMobileBytesReceivedAtPlug : localMobileBytesReceived);
        if( whichStats == EStatsSince.UNPLUGGED ) {
            return localMobileBytesReceived - mMobileBytesReceivedAtUnplug;
        } else {
            return localMobileBytesReceived - (mMobileBytesReceivedAtReboot > 0 ? 0 : mMobileBytesReceivedAtFullCharge) - mMobileBytesReceivedDuringPlug + mMobileBytesReceivedAtReboot;
        }
    }

    public long getMobileBytesSent(EStatsSince whichStats) {
        // Mobile transmit counterpart of getMobileBytesReceived: the live counter while unplugged,
        // the plug snapshot while plugged.
        long localMobileBytesSent = IS_PLUGGED_IN ? mMobileBytesSentCurrent : TrafficStats.getMobileTxBytes();
        mMobileBytesSentCurrent = localMobileBytesSent;
        localMobileBytesSent = (IS_PLUGGED_IN ? mMobileBytesSentAtPlug : localMobileBytesSent);
        if( whichStats == EStatsSince.UNPLUGGED ) {
            return localMobileBytesSent - mMobileBytesSentAtUnplug;
        } else {
            return localMobileBytesSent - (mMobileBytesSentAtReboot > 0 ? 0 : mMobileBytesSentAtFullCharge) - mMobileBytesSentDuringPlug + mMobileBytesSentAtReboot;
        }
    }

    public Timer getTimer(EStatTimerType whichTimer) {
        // UNKNOWN has no case, so null is returned for it.
        Timer whichOne = null;
        switch (whichTimer) {
            case BLUETOOTH:
                whichOne = mBluetoothTimer;
                break;
            case BLUETOOTH_CONNECTED:
                whichOne = mBluetoothConnectedTimer;
                break;
            case GPS:
                whichOne = mGPSTimer;
                break;
            case PHONE:
                whichOne = mPhoneTimer;
                break;
            case PHONE_RADIO:
                whichOne = mPhoneRadioTimer;
                break;
            case PHONE_RADIO_DATA:
                whichOne = mPhoneRadioDataTimer;
                break;
            case SCREEN:
                whichOne = mScreenTimer;
                break;
            case WIFI:
                whichOne = mWifiTimer;
                break;
            case WIFI_CONNECTED:
                whichOne = mWifiConnectedTimer;
                break;
            case DEVICE_IDLE:
                whichOne = mDeviceIdleTimer;
                break;
            case DEVICE_IDLE_LIGHT:
                whichOne = mDeviceIdleLightTimer;
                break;

        }
        return whichOne;
    }

    public long getTotalBytesReceived(EStatsSince whichStats) {

        // Total receive counterpart: the live TrafficStats total while unplugged, the plug-time
        // snapshot while plugged, minus the chosen baseline.
        long localTotalBytesReceived = IS_PLUGGED_IN ? mTotalBytesReceivedCurrent : TrafficStats.getTotalRxBytes();
        mTotalBytesReceivedCurrent = localTotalBytesReceived;
        localTotalBytesReceived = (IS_PLUGGED_IN ? mTotalBytesReceivedAtPlug : localTotalBytesReceived);
        if( whichStats == EStatsSince.UNPLUGGED ) {
            return localTotalBytesReceived - mTotalBytesReceivedAtUnplug;
        } else {
            return localTotalBytesReceived - (mTotalBytesReceivedAtReboot > 0 ? 0 : mTotalBytesReceivedAtFullCharge) - mTotalBytesReceivedDuringPlug + mTotalBytesReceivedAtReboot;
        }
    }

    public long getTotalBytesSent(EStatsSince whichStats) {

        // Total transmit counterpart, derived the same way as the other byte getters.
        long localTotalBytesSent = IS_PLUGGED_IN ? mTotalBytesSentCurrent : TrafficStats.getTotalTxBytes();
        mTotalBytesSentCurrent = localTotalBytesSent;
        localTotalBytesSent = (IS_PLUGGED_IN ? mTotalBytesSentAtPlug : localTotalBytesSent);
        if( whichStats == EStatsSince.UNPLUGGED ) {
            return localTotalBytesSent - mTotalBytesSentAtUnplug;
        } else {
            return localTotalBytesSent - (mTotalBytesSentAtReboot > 0 ? 0 : mTotalBytesSentAtFullCharge) - mTotalBytesSentDuringPlug + mTotalBytesSentAtReboot;
        }
    }

    /**
     * Method which should be called when we notice the battery is being plugged in
     *
     * @param battLevel
     */
    public void notePlugIn(int battLevel) {
        // Timers are told first so each folds its running unplugged span at this level. Example of
        // the drain step: unplugged at 95 and plugged at 60 adds 35 to mBattLevelBaseSinceCharge;
        // a level at or above the unplug level adds nothing.
        mPhoneTimer.notePlugIn(battLevel);
        mPhoneRadioTimer.notePlugIn(battLevel);
        mPhoneRadioDataTimer.notePlugIn(battLevel);
        mScreenTimer.notePlugIn(battLevel);
        mWifiTimer.notePlugIn(battLevel);
        mWifiConnectedTimer.notePlugIn(battLevel);
        mBluetoothTimer.notePlugIn(battLevel);
        mBluetoothConnectedTimer.notePlugIn(battLevel);
        mGPSTimer.notePlugIn(battLevel);
        mDeviceIdleTimer.notePlugIn(battLevel);
        mDeviceIdleLightTimer.notePlugIn(battLevel);

        if( battLevel < mBattLevelAtUnplug ) {
            //add the drain of the unplugged session that just ended
            mBattLevelBaseSinceCharge += (mBattLevelAtUnplug - battLevel);
        }
        mBattLevelAtPlug = battLevel;
        mBattLevelCurrent = battLevel;
        mRealtimeAtPlug = SystemClock.elapsedRealtime();
        mUptimeAtPlug = SystemClock.uptimeMillis();
        mMobileBytesReceivedAtPlug = TrafficStats.getMobileRxBytes();
        mTotalBytesReceivedAtPlug = TrafficStats.getTotalRxBytes();
        mMobileBytesSentAtPlug = TrafficStats.getMobileTxBytes();
        mTotalBytesSentAtPlug = TrafficStats.getTotalTxBytes();
        // From here on, refreshCpuStats and refreshNetworkStats do nothing, and every getter
        // freezes at the snapshots just taken.
        IS_PLUGGED_IN = true;

        // do the same logic for all of the UID's tracked here...
        for( AppStatTracker appStat : mAppUsage.values() ) {
            appStat.notePlugIn(battLevel);
        }
    }

    protected void noteSignalStrength(SignalStrength strength) {
        // Only the reference is stored; the level is read from it when the next history item is
        // built.
        mCurrSignalStrength = strength;
    }

    /**
     * Shuts off any timer of the type passed in and returns the time passed in current "unplugged" mode
     *
     * @param whichTimer
     * @param currentBattLevel
     */
    public long noteTimerOff(EStatTimerType whichTimer, int currentBattLevel) {
        // Passing 0 as the realtime makes the timer use the current elapsedRealtime as the end
        // time.
        return noteTimerOff(whichTimer, currentBattLevel, 0);
    }

    /**
     * Shuts off any timer of the type passed in and returns the time passed in current "unplugged" mode
     *
     * @param whichTimer       which one to turn off
     * @param currentBattLevel your current battery level - only used for the phone and screen timers
     * @param realTime         what the realtime is right now - 0 or less means SystemClock.elapsedRealtime() is used
     */
    public long noteTimerOff(EStatTimerType whichTimer, int currentBattLevel, long realTime) {
        // Only PHONE and SCREEN pass a battery level. The others pass 0, and stopTime records
        // drain only when both levels are above 0. The result is the milliseconds of the span just
        // closed, or 0 for an inactive, plugged-in or UNKNOWN timer.
        long ltime = 0l;
        switch (whichTimer) {
            case BLUETOOTH:
                ltime = mBluetoothTimer.stopTime(0, realTime);
                break;
            case BLUETOOTH_CONNECTED:
                ltime = mBluetoothConnectedTimer.stopTime(0, realTime);
                break;
            case GPS:
                ltime = mGPSTimer.stopTime(0, realTime);
                break;
            case PHONE:
                ltime = mPhoneTimer.stopTime(currentBattLevel, realTime);
                break;
            case PHONE_RADIO:
                ltime = mPhoneRadioTimer.stopTime(0, realTime);
                break;
            case PHONE_RADIO_DATA:
                ltime = mPhoneRadioDataTimer.stopTime(0, realTime);
                break;
            case SCREEN:
                ltime = mScreenTimer.stopTime(currentBattLevel, realTime);
                break;
            case WIFI:
                ltime = mWifiTimer.stopTime(0, realTime);
                break;
            case WIFI_CONNECTED:
                ltime = mWifiConnectedTimer.stopTime(0, realTime);
                break;
            case DEVICE_IDLE:
                ltime = mDeviceIdleTimer.stopTime(0, realTime);
                break;
            case DEVICE_IDLE_LIGHT:
                ltime = mDeviceIdleLightTimer.stopTime(0, realTime);
                break;

        }
        return ltime;
    }

    public void noteTimerOn(EStatTimerType whichTimer, int startBattLevel) {
        // Only PHONE and SCREEN record a starting battery level; the other timers start at level
        // 0, so they never accrue drain. UNKNOWN does nothing.
        switch (whichTimer) {
            case BLUETOOTH:
                mBluetoothTimer.startTime();
                break;
            case BLUETOOTH_CONNECTED:
                mBluetoothConnectedTimer.startTime();
                break;
            case GPS:
                mGPSTimer.startTime();
                break;
            case PHONE:
                mPhoneTimer.startTime(startBattLevel);
                break;
            case PHONE_RADIO:
                mPhoneRadioTimer.startTime();
                break;
            case PHONE_RADIO_DATA:
                mPhoneRadioDataTimer.startTime();
                break;
            case SCREEN:
                mScreenTimer.startTime(startBattLevel);
                break;
            case WIFI:
                mWifiTimer.startTime();
                break;
            case WIFI_CONNECTED:
                mWifiConnectedTimer.startTime();
                break;
            case DEVICE_IDLE:
                mDeviceIdleTimer.startTime();
                break;
            case DEVICE_IDLE_LIGHT:
                mDeviceIdleLightTimer.startTime();
                break;
        }
    }


    /**
     * Method which should be called when we notice the battery is no longer plugged in
     *
     * @param battLevel
     */
    public void noteUnPlug(int battLevel) {
        // Timers fold their state first. IS_PLUGGED_IN is cleared before the refresh calls below,
        // which do nothing while plugged, so the apps' current values include activity from the
        // plugged period before they are snapshotted.
        mPhoneTimer.noteUnPlug(battLevel);
        mPhoneRadioTimer.noteUnPlug(battLevel);
        mPhoneRadioDataTimer.noteUnPlug(battLevel);
        mScreenTimer.noteUnPlug(battLevel);
        mWifiTimer.noteUnPlug(battLevel);
        mWifiConnectedTimer.noteUnPlug(battLevel);
        mBluetoothTimer.noteUnPlug(battLevel);
        mBluetoothConnectedTimer.noteUnPlug(battLevel);
        mGPSTimer.noteUnPlug(battLevel);
        mDeviceIdleTimer.noteUnPlug(battLevel);
        mDeviceIdleLightTimer.noteUnPlug(battLevel);

        mBattLevelAtUnplug = battLevel;
        mBattLevelCurrent = battLevel;
        mRealtimeAtUnplug = SystemClock.elapsedRealtime();
        mUptimeAtUnplug = SystemClock.uptimeMillis();
        mMobileBytesReceivedAtUnplug = TrafficStats.getMobileRxBytes();
        mTotalBytesReceivedAtUnplug = TrafficStats.getTotalRxBytes();
        mMobileBytesSentAtUnplug = TrafficStats.getMobileTxBytes();
        mTotalBytesSentAtUnplug = TrafficStats.getTotalTxBytes();

        IS_PLUGGED_IN = false;

        // An unplug above 90 is treated as a full charge. History is thinned, every full-charge
        // baseline restarts at now, and plugged and reboot amounts are zeroed. Otherwise the
        // plugged span is added. Example: plugged at 10,000,000 and unplugged at 13,600,000 adds
        // 3,600,000 ms to mRealtimeDuringPlug.
        if( battLevel > 90 ) {
            synchronized (this) {
                this.purgeOldHistoryRecords(750); //once we're basically "full charged" then cut out useless records
            }
            //always reset after we're "most of the way charged..."
            mRealtimeAtFullCharge = SystemClock.elapsedRealtime(); //reset our time "since most recent full charge" to system levels.
            mRealtimeDuringPlug = 0;
            mRealtimeAtReboot = 0;
            mUptimeAtFullCharge = SystemClock.uptimeMillis();
            mUptimeDuringPlug = 0;
            mUptimeAtReboot = 0;
            mBattLevelBaseSinceCharge = 0; //reset our battery drain held post-charge
            mMobileBytesReceivedDuringPlug = 0;
            mMobileBytesSentDuringPlug = 0;
            mTotalBytesReceivedDuringPlug = 0;
            mTotalBytesSentDuringPlug = 0;
            mMobileBytesReceivedAtFullCharge = TrafficStats.getMobileRxBytes(); //reset our data reference points post-charge
            mMobileBytesSentAtFullCharge = TrafficStats.getMobileTxBytes();
            mTotalBytesReceivedAtFullCharge = TrafficStats.getTotalRxBytes();
            mTotalBytesSentAtFullCharge = TrafficStats.getTotalTxBytes();

            mMobileBytesReceivedAtReboot = 0;
            mMobileBytesSentAtReboot = 0;
            mTotalBytesReceivedAtReboot = 0;
            mTotalBytesSentAtReboot = 0;
        } else {
            // we increase the time we've been plugged in...
            mRealtimeDuringPlug += (mRealtimeAtUnplug - mRealtimeAtPlug);
            mUptimeDuringPlug += (mUptimeAtUnplug - mUptimeAtPlug);
            // ...and the number of bytes received and sent while plugged in
            mMobileBytesReceivedDuringPlug += (mMobileBytesReceivedAtUnplug - mMobileBytesReceivedAtPlug);
            mMobileBytesSentDuringPlug += (mMobileBytesSentAtUnplug - mMobileBytesSentAtPlug);
            mTotalBytesReceivedDuringPlug += (mTotalBytesReceivedAtUnplug - mTotalBytesReceivedAtPlug);
            mTotalBytesSentDuringPlug += (mTotalBytesSentAtUnplug - mTotalBytesSentAtPlug);
        }

        //Replace current system values with known "current" values...
        refreshCpuStats();
        refreshNetworkStats();

        // do the same logic for all of the UID's tracked here...
        // "since last full charge" values are reset in here...
        for( AppStatTracker appStat : mAppUsage.values() ) {
            appStat.noteUnplug(battLevel);
        }
    }

    void purgeOldHistoryRecords(int numOfRecentRecordsToKeep) {
        // Pass one drops each item that same() reports equal to the item just before it. It also
        // records the kept position of the last unplug that followed plugged items above 90. Pass
        // two keeps the newer window unchanged. Older items lose their states and CPU data and are
        // kept only when the level changes, capped at 750. These changes are made on the item
        // objects themselves.
        synchronized (this) {
            HistoryItem oldest = null; //the previous item while iterating
            ArrayList<HistoryItem> newHistItems = new ArrayList<HistoryItem>(mHistItems.size()); //the destination
            int unPlugPos = 0;
            int numOfItems = 0;
            //keep records NOT in a row with the same battery level & basic states...
            for( HistoryItem newest : mHistItems ) {
                if( oldest == null ) {
                    newHistItems.add(newest);
                    numOfItems++;
                } else {
                    //This "same" check removes consecutive items that carry the same information
                    if( !newest.same(oldest) ) {
                        newHistItems.add(newest);
                        numOfItems++;
                        // unPlugPos becomes the one-based kept position of that unplug item, so
                        // numOfItems − unPlugPos counts the kept items after it.
                        if( oldest.batteryLevel > 90 && oldest.batteryPlugType != 0 && newest.batteryPlugType == 0 ) {
                            //remember where we were last unplugged with a (nearly) full battery
                            unPlugPos = numOfItems;
                        }
                    }
                }
                oldest = newest;
            }
            Log.d(TAG, "purgeOldHistoryRecords - de-duped original (" + mHistItems.size() + ") to " + newHistItems.size());

            // Example: 2,000 kept items, 750 requested and the last full unplug at position 1,500
            // gives max(750, 500) = 750. The older 1,250 items are thinned; if 1,000 survive the
            // level filter, the first 250 are dropped, leaving 1,500 items.
            int maxItemToKeep = Math.max(numOfRecentRecordsToKeep, unPlugPos == 0 ? 0 : numOfItems - unPlugPos);
            mHistItems = newHistItems;

            if( mHistItems.size() > maxItemToKeep ) {

                ArrayList<HistoryItem> destinationList = new ArrayList<HistoryItem>(mHistItems.size() - maxItemToKeep);
                int enumLines = mHistItems.size() - maxItemToKeep;
                oldest = null;
                for( int i = 0; i < enumLines; i++ ) {
                    HistoryItem newest = mHistItems.get(i);
                    //shed some of the "fancier" stuff in our basic item here
                    newest.states = HistoryItem.STATE_UNUSED_FLAG;
                    newest.states2 = 0;
                    newest.cpuSpeedTimesCs = new int[0];
                    newest.cpuTimeIdleCs = 0;
                    newest.cpuTimeRunningCs = 0;
                    if( oldest == null ) {
                        destinationList.add(newest);
                    } else {
                        // Compares with the previous older item, whether or not that one was kept,
                        // so a run at one level keeps only its first item.
                        if( newest.batteryLevel != oldest.batteryLevel ) {
                            destinationList.add(newest);
                        }
                    }
                    oldest = newest;
                }

                Log.d(TAG, "purgeOldHistoryRecords - trimmed (removing state)  (" + mHistItems.size() + ") to " + (destinationList.size() + maxItemToKeep));

                // The thinned older part never exceeds 750 items; the oldest are dropped first.
                if( destinationList.size() > 750 ) {
                    Log.d(TAG, "purgeOldHistoryRecords - completely removed first " + (destinationList.size() - 750));
                    //purge all beyond the most recent 750.
                    destinationList.subList(0, destinationList.size() - 750).clear();
                }

                //add the last maxItemToKeep items unchanged...
                destinationList.addAll(mHistItems.subList(mHistItems.size() - maxItemToKeep, mHistItems.size()));
                mHistItems = destinationList;
                Log.d(TAG, "purgeOldHistoryRecords - ended up with " + mHistItems.size());
            }
        }
    }

    public synchronized void refreshCpuStats() {
        // Does nothing while plugged, so the plugged period's CPU shows up at the next unplug
        // refresh. Each pid's uid comes from the cache, or is looked up and cached when
        // non-negative. Pids with no CPU time are skipped. A tracker is created per new uid, and
        // each pid's cumulative time replaces the earlier value.
        if ( !IS_PLUGGED_IN ) {
            long lStartTime = System.currentTimeMillis();
            //not plugged in...so re-read the current CPU time of every process
            int[] pids = ProcessCpuTracker.getPids();
            // With three or fewer visible pids, per-process data is not used. On Android N and
            // later the whole-system CPU time is stored instead under uid -2 with pid key -2.
            if (pids.length > 3) {
                for (int pid:pids) {
                    if( pid >= 0 ) {
                        Integer uid = mPidToUidMap.get(pid);
                        if (uid == null) {
                            uid = ProcessCpuTracker.getUidForPid(pid);
                            if (uid >= 0) {
                                mPidToUidMap.put(pid, uid);
                            }
                        }
                        if( uid >= 0 ) {
                            ProcessCpuTracker.Stat pidStats = ProcessCpuTracker.getCpuTimeForPid(pid);
                            // Example: 1,234 from the stat becomes 12,340 ms.
                            long statCpuTime = pidStats.cpuTime * 10; //change from jiffies to milliseconds
                            if( statCpuTime >= 1 ) {
                                StatTrackerBean.AppStatTracker statTracker = getAppStatTracker(uid);
                                if (statTracker == null) {
                                    statTracker = new StatTrackerBean.AppStatTracker(uid);
                                    mAppUsage.put(uid, statTracker);
                                }
                                if (!statTracker.mProcessNames.contains(pidStats.procName)) {
                                    statTracker.mProcessNames.add(pidStats.procName);
                                }
                                statTracker.setCpuTimeCurrent(pid, statCpuTime);
                            }
                        }
                    }
                }
            } else {

                if (Utilities.isAndroidNorLater()) {
                    //per-process stats aren't readable - track the whole system's CPU time under uid -2
                    long sysCpuTime = ProcessCpuTracker.getSystemCpuTimeCurrent().cpuTime * 10; //change from jiffies to milliseconds
                    if (sysCpuTime > 0) {
                        StatTrackerBean.AppStatTracker statTracker = getAppStatTracker(-2);
                        if (statTracker == null) {
                            statTracker = new StatTrackerBean.AppStatTracker(-2);
                            mAppUsage.put(-2, statTracker);
                        }
                        statTracker.setCpuTimeCurrent(-2, sysCpuTime);
                    }
                }
            }
            if (NotifyingService.DEBUG_PERF)
                Log.d(TAG, "Obtained CPU stats in: " + (System.currentTimeMillis() - lStartTime) + " And there were X processes: " + pids.length);

            // Runs on every refresh but is throttled inside to once per 30 minutes. It sorts the
            // pids array in place.
            cleanUpDefunctPidEntries(pids);
        }
    }

    public void refreshNetworkStats() {
        //replace the current traffic counts of every uid we're tracking (adding new uids as they show up)
        synchronized (this) {
            // Skipped while plugged, like the CPU refresh. Negative uids are ignored. A uid
            // missing from the returned map keeps its previous current values, and a new uid gets
            // a tracker before its four counters are set.
            if( !IS_PLUGGED_IN ) {
                long lStartTime = System.currentTimeMillis();

                HashMap<Integer, TrafficStatUtilities.TrafficStats> trafficStatsMap = TrafficStatUtilities.getTrafficStatsForAllUids();
                for (int uid : trafficStatsMap.keySet()) {
                    if( uid >= 0 ) {
                        AppStatTracker appStats = getAppStatTracker(uid);
                        if (appStats == null) {
                            appStats = new AppStatTracker(uid);
                            mAppUsage.put(uid, appStats);
                        }
                        TrafficStatUtilities.TrafficStats trafficStats = trafficStatsMap.get(uid);
                        if (trafficStats != null) {
                            appStats.mReceivedBytesBackgroundCurrent = trafficStats.rxBytesBackground;
                            appStats.mReceivedBytesForegroundCurrent = trafficStats.rxBytesForeground;
                            appStats.mSentBytesBackgroundCurrent = trafficStats.txBytesBackground;
                            appStats.mSentBytesForegroundCurrent = trafficStats.txBytesForeground;
                        }
                    }
                }

                if (NotifyingService.DEBUG_PERF)
                    Log.d(TAG, "Obtained Network stats in: " + (System.currentTimeMillis() - lStartTime) + " And there were X processes: " + trafficStatsMap.size());
            }
        }
    }

    /**
     * Uptime at which a delayed write was scheduled; 0 means none is pending. The private
     * writeToDisk resets it when the write runs.
     */
    private long lastWriteToDiskTimeInternal = 0;

    /**
     * Records the current battery level and writes the stats to the default stat file.
     *
     * @param context             the context to save the file
     * @param currentBatteryLevel the current battery level
     */
    public void writeToDisk(final Context context, final int currentBatteryLevel) {
        // Writes to the same default file that the public readFromDisk reads.
        writeToDisk(context, currentBatteryLevel, "latest_stats");
    }

    /**
     * Records the current battery level and writes the stats to the given file - delayed by 5 seconds
     * when a looper is available, otherwise right away.
     *
     * @param context             the context to save the file
     * @param currentBatteryLevel the current battery level
     * @param filename            the file name to save out to the file system
     */
    public void writeToDisk(final Context context, final int currentBatteryLevel, final String filename) {
        // The level is stored first so the written file carries it. On a looper thread the Handler
        // runs on that looper and the write captures state as of when it runs, not as of this
        // call.
        mBattLevelCurrent = currentBatteryLevel;
        //when no looper is available, do a synchronous write
        if( Looper.myLooper() != null ) {
            //do the following on a "delayed" message to protect us from reading and writing at the same time...
            Handler writerHandler = new Handler() {
                public void handleMessage(Message msg) {
                    writeToDisk(context, filename, "history_stats");
                }
            };
            //ONLY if we haven't scheduled one to write already.
            long scheduleForThisTime = 5000;
            // With nothing pending, now − 0 exceeds 5,000 once uptime passes 5 seconds, so delay
            // is negative and a write is scheduled in 5,000 ms. If one was scheduled 2,000 ms ago,
            // delay is 3,000, nothing new is scheduled, and the pending write covers this call.
            final long delay = scheduleForThisTime - (SystemClock.uptimeMillis() - lastWriteToDiskTimeInternal);
            scheduleForThisTime = delay >= 0 ? Math.min(delay, scheduleForThisTime) : scheduleForThisTime;
            if( scheduleForThisTime == 5000 ) {
                lastWriteToDiskTimeInternal = SystemClock.uptimeMillis(); //marks that a write is pending
                writerHandler.sendEmptyMessageDelayed(0, scheduleForThisTime);
            }
        } else {
            writeToDisk(context, filename, "history_stats");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel pcl, int arg1) {
        // Always writes the newest layout with every field. The order here must match
        // StatTrackerBean(Parcel) exactly.
        pcl.writeInt(MAGIC_NUMBER); //file format version
        pcl.writeLong(mLastWriteTimeRealtime);
        mPhoneTimer.writeToParcel(pcl, arg1);
        mPhoneRadioTimer.writeToParcel(pcl, arg1);
        mPhoneRadioDataTimer.writeToParcel(pcl, arg1);
        mScreenTimer.writeToParcel(pcl, arg1);
        mWifiTimer.writeToParcel(pcl, arg1);
        mWifiConnectedTimer.writeToParcel(pcl, arg1);
        mBluetoothTimer.writeToParcel(pcl, arg1);
        mBluetoothConnectedTimer.writeToParcel(pcl, arg1);
        mGPSTimer.writeToParcel(pcl, arg1);
        mDeviceIdleTimer.writeToParcel(pcl, arg1);
        mDeviceIdleLightTimer.writeToParcel(pcl, arg1);
        pcl.writeInt(mBattLevelBaseSinceCharge);
        pcl.writeInt(mBattLevelAtUnplug);
        pcl.writeInt(mBattLevelAtPlug);
        pcl.writeInt(mBattLevelCurrent);
        pcl.writeLong(mRealtimeDuringPlug);
        pcl.writeLong(mUptimeDuringPlug);
        pcl.writeLong(mRealtimeAtFullCharge);
        pcl.writeLong(mRealtimeAtUnplug);
        pcl.writeLong(mRealtimeAtPlug);
        pcl.writeLong(mRealtimeCurrent);
        pcl.writeLong(mRealtimeAtReboot);
        pcl.writeLong(mUptimeAtFullCharge);
        pcl.writeLong(mUptimeAtUnplug);
        pcl.writeLong(mUptimeAtPlug);
        pcl.writeLong(mUptimeCurrent);
        pcl.writeLong(mUptimeAtReboot);
        pcl.writeByte((byte) (IS_PLUGGED_IN ? 1 : 0));
        pcl.writeLong(mMobileBytesSentDuringPlug);
        pcl.writeLong(mTotalBytesSentDuringPlug);
        pcl.writeLong(mMobileBytesReceivedDuringPlug);
        pcl.writeLong(mTotalBytesReceivedDuringPlug);
        pcl.writeLong(mMobileBytesSentAtUnplug);
        pcl.writeLong(mTotalBytesSentAtUnplug);
        pcl.writeLong(mMobileBytesReceivedAtUnplug);
        pcl.writeLong(mTotalBytesReceivedAtUnplug);
        pcl.writeLong(mMobileBytesSentAtPlug);
        pcl.writeLong(mTotalBytesSentAtPlug);
        pcl.writeLong(mMobileBytesReceivedAtPlug);
        pcl.writeLong(mTotalBytesReceivedAtPlug);
        pcl.writeLong(mMobileBytesSentAtFullCharge);
        pcl.writeLong(mTotalBytesSentAtFullCharge);
        pcl.writeLong(mMobileBytesReceivedAtFullCharge);
        pcl.writeLong(mTotalBytesReceivedAtFullCharge);
        pcl.writeLong(mMobileBytesSentCurrent);
        pcl.writeLong(mTotalBytesSentCurrent);
        pcl.writeLong(mMobileBytesReceivedCurrent);
        pcl.writeLong(mTotalBytesReceivedCurrent);
        pcl.writeLong(mMobileBytesSentAtReboot);
        pcl.writeLong(mTotalBytesSentAtReboot);
        pcl.writeLong(mMobileBytesReceivedAtReboot);
        pcl.writeLong(mTotalBytesReceivedAtReboot);

        // Each uid is written as the map key and again inside the tracker. The reader consumes
        // both.
        pcl.writeInt(mAppUsage.size());
        for( Entry<Integer, AppStatTracker> entry : mAppUsage.entrySet() ) {
            pcl.writeInt(entry.getKey());
            entry.getValue().writeToParcel(pcl, arg1);
        }
        // Sets the same static flag the reader sets for versions above 2, before the history list
        // is written.
        HistoryItem.INCLUDES_ORIG_STAT_TIME = true;
        pcl.writeTypedList(mHistItems);
    }

    /**
     * Per-uid CPU time, kept as per-pid maps, and foreground and background traffic, kept as the
     * same unplug, plug, full-charge, reboot and plugged-amount snapshots as the outer tracker.
     * Its getters read the outer class's static plug flag. Its plug transitions are driven only by
     * the outer notePlugIn and noteUnPlug.
     */
    public static class AppStatTracker implements Parcelable {
        //keeps track of CPU and network usage of one uid for "before unplug" and "after unplug"
        private int mUid = 0; //the linux user id we represent
        /**
         * Included in equals, so a tracker read from a parcel, which has no names, differs from a
         * live one that has collected names.
         */
        public ArrayList<String> mProcessNames; //names of the processes seen for this uid...not saved to the parcel
        private HashMap<Integer, Long> mCpuTimeDuringPlug; //CPU during the time we're plugged in (in milliseconds) - Keyed by PID.
        private HashMap<Integer, Long> mCpuTimeAtUnplug; //What our CPU time was when we unplugged
        private HashMap<Integer, Long> mCpuTimeAtPlug; //What our CPU time was when we plugged in
        private HashMap<Integer, Long> mCpuTimeAtFullCharge; //What the CPU time was at the last full charge...so "real numbers" can be calculated on the fly.
        /**
         * Scalar sum of CPU time since full charge before a reboot, set by readFromDisk's rebase
         * and zeroed by a full-charge unplug.
         */
        long mCpuTimeAtReboot;
        private HashMap<Integer, Long> mCpuTimeCurrent; //What our CPU time is at this moment - just gets replaced periodically...
        long mSentBytesForegroundDuringPlug; //for those times when we are plugged in...how many bytes we sent
        long mSentBytesBackgroundDuringPlug; //for those times when we are plugged in...how many bytes we sent
        long mSentBytesForegroundAtUnplug; //the value at the time we unplugged
        long mSentBytesBackgroundAtUnplug; //the value at the time we unplugged
        long mSentBytesForegroundAtPlug; //the value at the last plug in, so we can "subtract out" and get a relative number
        long mSentBytesBackgroundAtPlug; //the value at the last plug in, so we can "subtract out" and get a relative number
        long mSentBytesForegroundAtFullCharge; //reference point at the last full charge
        long mSentBytesBackgroundAtFullCharge; //reference point at the last full charge
        long mSentBytesForegroundCurrent; //the latest foreground byte count for this uid
        long mSentBytesBackgroundCurrent; //the latest background byte count for this uid
        long mSentBytesForegroundAtReboot; //snapshot to zero "bytes since reboot" so that we can add now - this number just subtracted.
        long mSentBytesBackgroundAtReboot; //snapshot to zero "bytes since reboot" so that we can add now - this number just subtracted.
        long mReceivedBytesForegroundDuringPlug; //for those times when we are plugged in...how many bytes we received
        long mReceivedBytesBackgroundDuringPlug; //for those times when we are plugged in...how many bytes we received
        long mReceivedBytesForegroundAtUnplug; //the value at the time we unplugged
        long mReceivedBytesBackgroundAtUnplug; //the value at the time we unplugged
        long mReceivedBytesForegroundAtPlug; //the value at the last plug in, so we can "subtract out" and get a relative number
        long mReceivedBytesBackgroundAtPlug; //the value at the last plug in, so we can "subtract out" and get a relative number
        long mReceivedBytesForegroundAtFullCharge; //reference point at the last full charge
        long mReceivedBytesBackgroundAtFullCharge; //reference point at the last full charge
        long mReceivedBytesForegroundCurrent; //the latest foreground byte count for this uid
        long mReceivedBytesBackgroundCurrent; //the latest background byte count for this uid
        long mReceivedBytesForegroundAtReboot; //snapshot to zero "bytes since reboot" so that we can add now - this number just subtracted.
        long mReceivedBytesBackgroundAtReboot; //snapshot to zero "bytes since reboot" so that we can add now - this number just subtracted.

        /**
         * Every counter starts at 0 and every map starts empty, so a new uid reports zero until
         * refreshes fill its current values.
         */
        public AppStatTracker(int uid) {
            mProcessNames = new ArrayList<String>();
            mCpuTimeDuringPlug = new HashMap<Integer, Long>();
            mCpuTimeAtUnplug = new HashMap<Integer, Long>();
            mCpuTimeAtPlug = new HashMap<Integer, Long>();
            mCpuTimeAtFullCharge = new HashMap<Integer, Long>();
            mCpuTimeCurrent = new HashMap<Integer, Long>();
            mCpuTimeAtReboot = 0;
            mSentBytesForegroundDuringPlug = mSentBytesBackgroundDuringPlug = 0;
            mSentBytesForegroundAtUnplug = mSentBytesBackgroundAtUnplug = 0;
            mSentBytesForegroundAtPlug = mSentBytesBackgroundAtPlug = 0;
            mSentBytesForegroundAtFullCharge = mSentBytesBackgroundAtFullCharge = 0;
            mSentBytesForegroundCurrent = mSentBytesBackgroundCurrent = 0;
            mSentBytesForegroundAtReboot = mSentBytesBackgroundAtReboot = 0;

            mReceivedBytesForegroundDuringPlug = mReceivedBytesBackgroundDuringPlug = 0;
            mReceivedBytesForegroundAtUnplug = mReceivedBytesBackgroundAtUnplug = 0;
            mReceivedBytesForegroundAtPlug = mReceivedBytesBackgroundAtPlug = 0;
            mReceivedBytesForegroundAtFullCharge = mReceivedBytesBackgroundAtFullCharge = 0;
            mReceivedBytesForegroundCurrent = mReceivedBytesBackgroundCurrent = 0;
            mReceivedBytesForegroundAtReboot = mReceivedBytesBackgroundAtReboot = 0;

            mUid = uid;
        }

        /**
         * Reads the uid, then five maps, each as a count followed by pid/time pairs. Version
         * gates: above 4 adds reboot values; below 4 carries only foreground traffic without
         * current values. Version exactly 4 reads background and current values but no reboot
         * values.
         */
        public AppStatTracker(Parcel pcl, int magicNumberVersion) {
            mProcessNames = new ArrayList<String>();
            mCpuTimeDuringPlug = new HashMap<Integer, Long>();
            mCpuTimeAtUnplug = new HashMap<Integer, Long>();
            mCpuTimeAtPlug = new HashMap<Integer, Long>();
            mCpuTimeAtFullCharge = new HashMap<Integer, Long>();
            mCpuTimeCurrent = new HashMap<Integer, Long>();
            mCpuTimeAtReboot = 0;
            mSentBytesForegroundDuringPlug = mSentBytesBackgroundDuringPlug = 0;
            mSentBytesForegroundAtUnplug = mSentBytesBackgroundAtUnplug = 0;
            mSentBytesForegroundAtPlug = mSentBytesBackgroundAtPlug = 0;
            mSentBytesForegroundAtFullCharge = mSentBytesBackgroundAtFullCharge = 0;
            mSentBytesForegroundCurrent = mSentBytesBackgroundCurrent = 0;
            mSentBytesForegroundAtReboot = mSentBytesBackgroundAtReboot = 0;
            mReceivedBytesForegroundDuringPlug = mReceivedBytesBackgroundDuringPlug = 0;
            mReceivedBytesForegroundAtUnplug = mReceivedBytesBackgroundAtUnplug = 0;
            mReceivedBytesForegroundAtPlug = mReceivedBytesBackgroundAtPlug = 0;
            mReceivedBytesForegroundAtFullCharge = mReceivedBytesBackgroundAtFullCharge = 0;
            mReceivedBytesForegroundCurrent = mReceivedBytesBackgroundCurrent = 0;
            mReceivedBytesForegroundAtReboot = mReceivedBytesBackgroundAtReboot = 0;
            mUid = pcl.readInt();

            int len = pcl.readInt();
            mCpuTimeDuringPlug = new HashMap<Integer, Long>(len);
            int i = 0;
            for( i = 0; i < len; i++ ) {
                int pid = pcl.readInt();
                mCpuTimeDuringPlug.put(pid, pcl.readLong());
            }

            len = pcl.readInt();
            mCpuTimeAtUnplug = new HashMap<Integer, Long>(len);
            for( i = 0; i < len; i++ ) {
                int pid = pcl.readInt();
                mCpuTimeAtUnplug.put(pid, pcl.readLong());
            }

            len = pcl.readInt();
            mCpuTimeAtPlug = new HashMap<Integer, Long>(len);
            for( i = 0; i < len; i++ ) {
                int pid = pcl.readInt();
                mCpuTimeAtPlug.put(pid, pcl.readLong());
            }

            len = pcl.readInt();
            mCpuTimeAtFullCharge = new HashMap<Integer, Long>(len);
            for( i = 0; i < len; i++ ) {
                int pid = pcl.readInt();
                mCpuTimeAtFullCharge.put(pid, pcl.readLong());
            }

            len = pcl.readInt();
            mCpuTimeCurrent = new HashMap<Integer, Long>(len);
            for( i = 0; i < len; i++ ) {
                mCpuTimeCurrent.put(pcl.readInt(), pcl.readLong());
            }
            if( magicNumberVersion > 4 ) {
                mCpuTimeAtReboot = pcl.readLong();
            }
            if( magicNumberVersion < 4 ) {
                mSentBytesForegroundDuringPlug = pcl.readLong();
                mSentBytesForegroundAtUnplug = pcl.readLong();
                mSentBytesForegroundAtPlug = pcl.readLong();
                mSentBytesForegroundAtFullCharge = pcl.readLong();

                mReceivedBytesForegroundDuringPlug = pcl.readLong();
                mReceivedBytesForegroundAtUnplug = pcl.readLong();
                mReceivedBytesForegroundAtPlug = pcl.readLong();
                mReceivedBytesForegroundAtFullCharge = pcl.readLong();
            } else {
                mSentBytesForegroundDuringPlug = pcl.readLong();
                mSentBytesBackgroundDuringPlug = pcl.readLong();
                mSentBytesForegroundAtUnplug = pcl.readLong();
                mSentBytesBackgroundAtUnplug = pcl.readLong();
                mSentBytesForegroundAtPlug = pcl.readLong();
                mSentBytesBackgroundAtPlug = pcl.readLong();
                mSentBytesForegroundAtFullCharge = pcl.readLong();
                mSentBytesBackgroundAtFullCharge = pcl.readLong();
                mSentBytesForegroundCurrent = pcl.readLong();
                mSentBytesBackgroundCurrent = pcl.readLong();
                if( magicNumberVersion > 4 ) {
                    mSentBytesForegroundAtReboot = pcl.readLong();
                    mSentBytesBackgroundAtReboot = pcl.readLong();
                }

                mReceivedBytesForegroundDuringPlug = pcl.readLong();
                mReceivedBytesBackgroundDuringPlug = pcl.readLong();
                mReceivedBytesForegroundAtUnplug = pcl.readLong();
                mReceivedBytesBackgroundAtUnplug = pcl.readLong();
                mReceivedBytesForegroundAtPlug = pcl.readLong();
                mReceivedBytesBackgroundAtPlug = pcl.readLong();
                mReceivedBytesForegroundAtFullCharge = pcl.readLong();
                mReceivedBytesBackgroundAtFullCharge = pcl.readLong();
                mReceivedBytesForegroundCurrent = pcl.readLong();
                mReceivedBytesBackgroundCurrent = pcl.readLong();
                if( magicNumberVersion > 4 ) {
                    mReceivedBytesForegroundAtReboot = pcl.readLong();
                    mReceivedBytesBackgroundAtReboot = pcl.readLong();
                }
            }
        }

        /**
         * Sum of all values in the map
         */
        private long computeHashValueSum(HashMap<Integer, Long> map) {
            // Example: {10:300, 11:200} sums to 500; an empty map gives 0.
            long retval = 0;
            for( long val : map.values() ) {
                retval += val;
            }
            return retval;
        }

        /**
         * Per-key absolute difference of the two maps (keys missing in the first count as 0)
         */
        private HashMap<Integer, Long> subtractHashMaps(HashMap<Integer, Long> subtractFromMe, HashMap<Integer, Long> toThisOne) {
            // Starts from a copy of the first map; keys found only there keep their values. Keys
            // in the second map get the absolute difference, with a missing first value taken as
            // 0. Example: {1:500, 2:80} against {1:200, 3:50} gives {1:300, 2:80, 3:50}.
            HashMap<Integer, Long> retval = new HashMap<Integer, Long>(subtractFromMe);
            Iterator<Entry<Integer, Long>> iter = toThisOne.entrySet().iterator();
            Entry<Integer, Long> entry;
            Long otherVal;
            while( iter.hasNext() ) {
                entry = iter.next();
                otherVal = retval.get(entry.getKey());
                if( otherVal == null ) otherVal = new Long(0);
                retval.put(entry.getKey(), Math.abs(otherVal - entry.getValue()));
            }
            return retval;
        }

        /**
         * Per-key sum of the two maps
         */
        private HashMap<Integer, Long> sumHashMaps(HashMap<Integer, Long> mainMap, HashMap<Integer, Long> sumFromMe) {
            // Per-key addition over a copy of mainMap, with missing keys taken as 0. Example:
            // {1:100} plus {1:20, 2:5} gives {1:120, 2:5}.
            HashMap<Integer, Long> retval = new HashMap<Integer, Long>(mainMap);
            Iterator<Entry<Integer, Long>> iter = sumFromMe.entrySet().iterator();
            Entry<Integer, Long> entry;
            Long otherVal;
            while( iter.hasNext() ) {
                entry = iter.next();
                otherVal = retval.get(entry.getKey());
                if( otherVal == null ) otherVal = new Long(0);
                retval.put(entry.getKey(), entry.getValue() + otherVal);
            }
            return retval;
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Uses non-short-circuit &, so every comparison is evaluated. It covers all maps,
            // counters, process names and the uid.
            boolean bRetval = true;
            AppStatTracker bean = (AppStatTracker) o;
            bRetval &= this.mCpuTimeAtFullCharge.equals(bean.mCpuTimeAtFullCharge) & this.mCpuTimeAtPlug.equals(bean.mCpuTimeAtPlug) & this.mCpuTimeAtUnplug.equals(bean.mCpuTimeAtUnplug) & this.mCpuTimeCurrent.equals(bean.mCpuTimeCurrent) &
                    this.mCpuTimeDuringPlug.equals(bean.mCpuTimeDuringPlug) & (this.mCpuTimeAtReboot == bean.mCpuTimeAtReboot) & this.mProcessNames.equals(bean.mProcessNames) & this.mReceivedBytesBackgroundCurrent == bean.mReceivedBytesBackgroundCurrent &
                    this.mReceivedBytesForegroundCurrent == bean.mReceivedBytesForegroundCurrent & this.mReceivedBytesBackgroundAtFullCharge == bean.mReceivedBytesBackgroundAtFullCharge &
                    this.mReceivedBytesForegroundAtFullCharge == bean.mReceivedBytesForegroundAtFullCharge & this.mReceivedBytesBackgroundAtPlug == bean.mReceivedBytesBackgroundAtPlug &
                    this.mReceivedBytesForegroundAtPlug == bean.mReceivedBytesForegroundAtPlug & this.mReceivedBytesBackgroundAtUnplug == bean.mReceivedBytesBackgroundAtUnplug &
                    this.mReceivedBytesForegroundAtUnplug == bean.mReceivedBytesForegroundAtUnplug & this.mReceivedBytesBackgroundDuringPlug == bean.mReceivedBytesBackgroundDuringPlug &
                    this.mReceivedBytesForegroundDuringPlug == bean.mReceivedBytesForegroundDuringPlug & this.mReceivedBytesBackgroundAtReboot == bean.mReceivedBytesBackgroundAtReboot &
                    this.mReceivedBytesForegroundAtReboot == bean.mReceivedBytesForegroundAtReboot &
                    this.mSentBytesBackgroundCurrent == bean.mSentBytesBackgroundCurrent & this.mSentBytesForegroundCurrent == bean.mSentBytesForegroundCurrent &
                    this.mSentBytesBackgroundAtFullCharge == bean.mSentBytesBackgroundAtFullCharge & this.mSentBytesForegroundAtFullCharge == bean.mSentBytesForegroundAtFullCharge &
                    this.mSentBytesBackgroundAtPlug == bean.mSentBytesBackgroundAtPlug & this.mSentBytesForegroundAtPlug == bean.mSentBytesForegroundAtPlug &
                    this.mSentBytesBackgroundAtUnplug == bean.mSentBytesBackgroundAtUnplug & this.mSentBytesForegroundAtUnplug == bean.mSentBytesForegroundAtUnplug &
                    this.mSentBytesBackgroundDuringPlug == bean.mSentBytesBackgroundDuringPlug & this.mSentBytesForegroundDuringPlug == bean.mSentBytesForegroundDuringPlug &
                    this.mSentBytesBackgroundAtReboot == bean.mSentBytesBackgroundAtReboot & this.mSentBytesForegroundAtReboot == bean.mSentBytesForegroundAtReboot &
                    (this.mUid == bean.mUid);
            return bRetval;
        }

        public long getCpuTime(EStatsSince whichStats) {
            // While plugged the sum is frozen at the plug snapshot. Example: current 9,000 and
            // unplug snapshot 6,500 gives UNPLUGGED 2,500. FULL_CHARGE with full-charge 1,000 and
            // plugged 500 gives 7,500. After a rebase the full-charge sum is replaced by 0 and
            // mCpuTimeAtReboot is added.
            long curVal = computeHashValueSum(IS_PLUGGED_IN ? this.mCpuTimeAtPlug : this.mCpuTimeCurrent);
            if( whichStats == EStatsSince.UNPLUGGED ) {
                return curVal - computeHashValueSum(this.mCpuTimeAtUnplug);
            } else {
                return curVal - (mCpuTimeAtReboot > 0 ? 0 : computeHashValueSum(this.mCpuTimeAtFullCharge)) - computeHashValueSum(mCpuTimeDuringPlug) + mCpuTimeAtReboot;
            }
        }

        public long getTotalBytesReceived(EStatsSince whichStats) {
            // Sum of the foreground and background getters for the same span.
            return getTotalBytesReceivedForeground(whichStats) + getTotalBytesReceivedBackground(whichStats);
        }

        public long getTotalBytesReceivedBackground(EStatsSince whichStats) {
            // Frozen at the plug snapshot while plugged. FULL_CHARGE subtracts the full-charge
            // baseline, or 0 after a rebase, subtracts plugged traffic and adds the pre-reboot
            // total.
            long localValue = IS_PLUGGED_IN ? this.mReceivedBytesBackgroundAtPlug : this.mReceivedBytesBackgroundCurrent;
            if( whichStats == EStatsSince.UNPLUGGED ) {
                return localValue - this.mReceivedBytesBackgroundAtUnplug;
            } else {
                return localValue - (mReceivedBytesBackgroundAtReboot > 0 ? 0 : mReceivedBytesBackgroundAtFullCharge) - mReceivedBytesBackgroundDuringPlug + mReceivedBytesBackgroundAtReboot;
            }
        }

        public long getTotalBytesReceivedForeground(EStatsSince whichStats) {
            // Foreground counterpart of getTotalBytesReceivedBackground, derived the same way.
            long localValue = IS_PLUGGED_IN ? this.mReceivedBytesForegroundAtPlug : this.mReceivedBytesForegroundCurrent;
            if( whichStats == EStatsSince.UNPLUGGED ) {
                return localValue - this.mReceivedBytesForegroundAtUnplug;
            } else {
                return localValue - (mReceivedBytesForegroundAtReboot > 0 ? 0 : mReceivedBytesForegroundAtFullCharge) - mReceivedBytesForegroundDuringPlug + mReceivedBytesForegroundAtReboot;
            }
        }

        public long getTotalBytesSent(EStatsSince whichStats) {
            // Sum of the foreground and background send getters for the same span.
            return getTotalBytesSentForeground(whichStats) + getTotalBytesSentBackground(whichStats);
        }

        public long getTotalBytesSentBackground(EStatsSince whichStats) {
            // Background send counterpart of the receive getters.
            long localValue = IS_PLUGGED_IN ? this.mSentBytesBackgroundAtPlug : this.mSentBytesBackgroundCurrent;
            if( whichStats == EStatsSince.UNPLUGGED ) {
                return localValue - this.mSentBytesBackgroundAtUnplug;
            } else {
                return localValue - (mSentBytesBackgroundAtReboot > 0 ? 0 : mSentBytesBackgroundAtFullCharge) - mSentBytesBackgroundDuringPlug + mSentBytesBackgroundAtReboot;
            }
        }

        public long getTotalBytesSentForeground(EStatsSince whichStats) {
            // Foreground send counterpart, using the foreground snapshots.
            long localValue = IS_PLUGGED_IN ? this.mSentBytesForegroundAtPlug : this.mSentBytesForegroundCurrent;
            if( whichStats == EStatsSince.UNPLUGGED ) {
                return localValue - this.mSentBytesForegroundAtUnplug;
            } else {
                return localValue - (mSentBytesForegroundAtReboot > 0 ? 0 : mSentBytesForegroundAtFullCharge) - mSentBytesForegroundDuringPlug + mSentBytesForegroundAtReboot;
            }
        }

        public int getUid() {
            return mUid;
        }

        public void notePlugIn(int battLevel) {
            // Snapshots whatever current values the last refresh left. The CPU map is copied so
            // later setCpuTimeCurrent calls do not change the plug snapshot.
            mSentBytesBackgroundAtPlug = this.mSentBytesBackgroundCurrent;
            mSentBytesForegroundAtPlug = this.mSentBytesForegroundCurrent;

            mReceivedBytesBackgroundAtPlug = this.mReceivedBytesBackgroundCurrent;
            mReceivedBytesForegroundAtPlug = this.mReceivedBytesForegroundCurrent;

            mCpuTimeAtPlug = new HashMap<Integer, Long>(mCpuTimeCurrent);
        }

        public void noteUnplug(int battLevel) {
            // Above 90 the plugged amounts are cleared and the full-charge baselines restart at
            // the current values. Otherwise the plugged span is added. Example: plug snapshot
            // 1,000 and unplug snapshot 1,800 adds 800 to the plugged amount. CPU adds the per-pid
            // absolute differences between the unplug and plug maps.
            mSentBytesBackgroundAtUnplug = this.mSentBytesBackgroundCurrent;
            mSentBytesForegroundAtUnplug = this.mSentBytesForegroundCurrent;

            mReceivedBytesBackgroundAtUnplug = this.mReceivedBytesBackgroundCurrent;
            mReceivedBytesForegroundAtUnplug = this.mReceivedBytesForegroundCurrent;

            mCpuTimeAtUnplug = new HashMap<Integer, Long>(mCpuTimeCurrent);

            if( battLevel > 90 ) {
                //reset...
                mSentBytesBackgroundDuringPlug = mSentBytesForegroundDuringPlug = 0;
                mReceivedBytesBackgroundDuringPlug = mReceivedBytesForegroundDuringPlug = 0;
                mCpuTimeDuringPlug.clear();

                mSentBytesBackgroundAtFullCharge = this.mSentBytesBackgroundCurrent;
                mSentBytesForegroundAtFullCharge = this.mSentBytesForegroundCurrent;

                mReceivedBytesBackgroundAtFullCharge = this.mReceivedBytesBackgroundCurrent;
                mReceivedBytesForegroundAtFullCharge = this.mReceivedBytesForegroundCurrent;

                mCpuTimeAtFullCharge = new HashMap<Integer, Long>(mCpuTimeCurrent);

                mCpuTimeAtReboot = 0;
                mSentBytesBackgroundAtReboot = mSentBytesForegroundAtReboot = 0;
                mReceivedBytesBackgroundAtReboot = mReceivedBytesForegroundAtReboot = 0;
            } else {
                //continue adding...
                mSentBytesBackgroundDuringPlug += (mSentBytesBackgroundAtUnplug - mSentBytesBackgroundAtPlug);
                mSentBytesForegroundDuringPlug += (mSentBytesForegroundAtUnplug - mSentBytesForegroundAtPlug);

                mReceivedBytesBackgroundDuringPlug += (mReceivedBytesBackgroundAtUnplug - mReceivedBytesBackgroundAtPlug);
                mReceivedBytesForegroundDuringPlug += (mReceivedBytesForegroundAtUnplug - mReceivedBytesForegroundAtPlug);

                mCpuTimeDuringPlug = sumHashMaps(mCpuTimeDuringPlug, subtractHashMaps(mCpuTimeAtUnplug, mCpuTimeAtPlug));
            }
        }

        public void setCpuTimeCurrent(int pid, long cpuTimeMs) {
            // Replaces the cumulative time stored for this pid rather than adding to it.
            mCpuTimeCurrent.put(pid, cpuTimeMs);
        }

        @Override
        public String toString() {
            // Multi-line dump of every field, one per line, for logging.
            StringBuilder sb = new StringBuilder("[AppStatTracker:");
            sb.append("\n\t").append("mUid=").append(mUid);
            sb.append("\n\t").append("mProcessNames=").append(mProcessNames);
            sb.append("\n\t").append("mCpuTimeDuringPlug=").append(mCpuTimeDuringPlug);
            sb.append("\n\t").append("mCpuTimeAtUnplug=").append(mCpuTimeAtUnplug);
            sb.append("\n\t").append("mCpuTimeAtPlug=").append(mCpuTimeAtPlug);
            sb.append("\n\t").append("mCpuTimeAtFullCharge=").append(mCpuTimeAtFullCharge);
            sb.append("\n\t").append("mCpuTimeCurrent=").append(mCpuTimeCurrent);
            sb.append("\n\t").append("mCpuTimeAtReboot=").append(mCpuTimeAtReboot);
            sb.append("\n\t").append("mSentBytesBackgroundCurrent=").append(mSentBytesBackgroundCurrent);
            sb.append("\n\t").append("mSentBytesForegroundCurrent=").append(mSentBytesForegroundCurrent);
            sb.append("\n\t").append("mSentBytesBackgroundDuringPlug=").append(mSentBytesBackgroundDuringPlug);
            sb.append("\n\t").append("mSentBytesForegroundDuringPlug=").append(mSentBytesForegroundDuringPlug);
            sb.append("\n\t").append("mSentBytesBackgroundAtUnplug=").append(mSentBytesBackgroundAtUnplug);
            sb.append("\n\t").append("mSentBytesForegroundAtUnplug=").append(mSentBytesForegroundAtUnplug);
            sb.append("\n\t").append("mSentBytesBackgroundAtPlug=").append(mSentBytesBackgroundAtPlug);
            sb.append("\n\t").append("mSentBytesForegroundAtPlug=").append(mSentBytesForegroundAtPlug);
            sb.append("\n\t").append("mSentBytesBackgroundAtFullCharge=").append(mSentBytesBackgroundAtFullCharge);
            sb.append("\n\t").append("mSentBytesForegroundAtFullCharge=").append(mSentBytesForegroundAtFullCharge);
            sb.append("\n\t").append("mSentBytesBackgroundAtReboot=").append(mSentBytesBackgroundAtReboot);
            sb.append("\n\t").append("mSentBytesForegroundAtReboote=").append(mSentBytesForegroundAtReboot);
            sb.append("\n\t").append("mReceivedBytesBackgroundCurrent=").append(mReceivedBytesBackgroundCurrent);
            sb.append("\n\t").append("mReceivedBytesForegroundCurrent=").append(mReceivedBytesForegroundCurrent);
            sb.append("\n\t").append("mReceivedBytesBackgroundDuringPlug=").append(mReceivedBytesBackgroundDuringPlug);
            sb.append("\n\t").append("mReceivedBytesForegroundDuringPlug=").append(mReceivedBytesForegroundDuringPlug);
            sb.append("\n\t").append("mReceivedBytesBackgroundAtUnplug=").append(mReceivedBytesBackgroundAtUnplug);
            sb.append("\n\t").append("mReceivedBytesForegroundAtUnplug=").append(mReceivedBytesForegroundAtUnplug);
            sb.append("\n\t").append("mReceivedBytesBackgroundAtPlug=").append(mReceivedBytesBackgroundAtPlug);
            sb.append("\n\t").append("mReceivedBytesForegroundAtPlug=").append(mReceivedBytesForegroundAtPlug);
            sb.append("\n\t").append("mReceivedBytesBackgroundAtFullCharge=").append(mReceivedBytesBackgroundAtFullCharge);
            sb.append("\n\t").append("mReceivedBytesForegroundAtFullCharge=").append(mReceivedBytesForegroundAtFullCharge);
            sb.append("\n\t").append("mReceivedBytesBackgroundAtReboot=").append(mReceivedBytesBackgroundAtReboot);
            sb.append("\n\t").append("mReceivedBytesForegroundAtReboot=").append(mReceivedBytesForegroundAtReboot);
            sb.append("]");
            return sb.toString();
        }

        public void writeToParcel(Parcel pcl, int arg1) {
            // The field order must match AppStatTracker(Parcel, int) for the newest version. Map
            // entries may come out in any order because they are read back into maps.
            Entry<Integer, Long> entry;
            pcl.writeInt(mUid);

            pcl.writeInt(mCpuTimeDuringPlug.size());
            Iterator<Entry<Integer, Long>> iter = mCpuTimeDuringPlug.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                pcl.writeInt(entry.getKey());
                pcl.writeLong(entry.getValue());
            }

            pcl.writeInt(mCpuTimeAtUnplug.size());
            iter = mCpuTimeAtUnplug.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                pcl.writeInt(entry.getKey());
                pcl.writeLong(entry.getValue());
            }

            pcl.writeInt(mCpuTimeAtPlug.size());
            iter = mCpuTimeAtPlug.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                pcl.writeInt(entry.getKey());
                pcl.writeLong(entry.getValue());
            }

            pcl.writeInt(mCpuTimeAtFullCharge.size());
            iter = mCpuTimeAtFullCharge.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                pcl.writeInt(entry.getKey());
                pcl.writeLong(entry.getValue());
            }

            pcl.writeInt(mCpuTimeCurrent.size());
            iter = mCpuTimeCurrent.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                pcl.writeInt(entry.getKey());
                pcl.writeLong(entry.getValue());
            }

            pcl.writeLong(mCpuTimeAtReboot);

            pcl.writeLong(mSentBytesForegroundDuringPlug);
            pcl.writeLong(mSentBytesBackgroundDuringPlug);
            pcl.writeLong(mSentBytesForegroundAtUnplug);
            pcl.writeLong(mSentBytesBackgroundAtUnplug);
            pcl.writeLong(mSentBytesForegroundAtPlug);
            pcl.writeLong(mSentBytesBackgroundAtPlug);
            pcl.writeLong(mSentBytesForegroundAtFullCharge);
            pcl.writeLong(mSentBytesBackgroundAtFullCharge);
            pcl.writeLong(mSentBytesForegroundCurrent);
            pcl.writeLong(mSentBytesBackgroundCurrent);
            pcl.writeLong(mSentBytesForegroundAtReboot);
            pcl.writeLong(mSentBytesBackgroundAtReboot);

            pcl.writeLong(mReceivedBytesForegroundDuringPlug);
            pcl.writeLong(mReceivedBytesBackgroundDuringPlug);
            pcl.writeLong(mReceivedBytesForegroundAtUnplug);
            pcl.writeLong(mReceivedBytesBackgroundAtUnplug);
            pcl.writeLong(mReceivedBytesForegroundAtPlug);
            pcl.writeLong(mReceivedBytesBackgroundAtPlug);
            pcl.writeLong(mReceivedBytesForegroundAtFullCharge);
            pcl.writeLong(mReceivedBytesBackgroundAtFullCharge);
            pcl.writeLong(mReceivedBytesForegroundCurrent);
            pcl.writeLong(mReceivedBytesBackgroundCurrent);
            pcl.writeLong(mReceivedBytesForegroundAtReboot);
            pcl.writeLong(mReceivedBytesBackgroundAtReboot);
        }

        static final Parcelable.Creator<AppStatTracker> CREATOR = new Parcelable.Creator<AppStatTracker>() {

            public AppStatTracker createFromParcel(Parcel pcl) {
                // Uses the static version last set by StatTrackerBean(Parcel), or the current
                // version if none has been read.
                return new AppStatTracker(pcl, msThisMagicNumber);
            }

            public AppStatTracker[] newArray(int len) {
                return new AppStatTracker[len];
            }
        };
    }

    /**
     * Accumulates active time, battery drain and activation count while unplugged. The Unplugged
     * fields cover the current unplugged session; the total fields hold earlier sessions since
     * full charge. Plug transitions fold the running span, and an unplug above 90 clears the
     * totals.
     */
    public static class Timer implements Parcelable {
        private EStatTimerType timerType; //which TYPE of "timer" this is...
        private boolean isActive = false; //whether WE are turned on right now
        private long startTime = 0; //when we were last activated if we're "active"
        private long totalTime = 0; //how much time has been accumulated since the last full charge (zeroed on unplug above 90%)
        private long totalTimeUnplugged = 0; //how much time has been accumulated over the most recent unplugged session
        private int startBatLevel = 0; //what the battery level was when we were started
        private int totalBatLevelWhileActive = 0; //how much battery we have "used" since the last full charge (zeroed on unplug above 90%)
        private int totalBatLevelWhileActiveUnplugged = 0; //how much battery we have "used" during the most recent unplugged state
        private boolean isPluggedIn = false; //are we currently plugged in and charging or not
        private int totalCount = 0; //how many times we have been active since the last full charge (zeroed on unplug above 90%)
        private int totalCountUnplugged = 0; //how many times we have been active, in the most recent unplugged state

        /**
         * Timers are created only by StatTrackerBean, one per type, or read from a parcel.
         */
        private Timer(EStatTimerType whichTimerType) {
            timerType = whichTimerType;
        }

        /**
         * The type is stored by ordinal, so the order of the EStatTimerType constants is part of
         * the stored format. The count fields exist only for versions above 9.
         */
        public Timer(Parcel pcl) {
            isActive = pcl.readByte() != 0;
            startTime = pcl.readLong();
            totalTime = pcl.readLong();
            totalTimeUnplugged = pcl.readLong();
            startBatLevel = pcl.readInt();
            totalBatLevelWhileActive = pcl.readInt();
            totalBatLevelWhileActiveUnplugged = pcl.readInt();
            isPluggedIn = pcl.readByte() != 0;
            int timerTypeIdx = pcl.readInt();
            timerType = EStatTimerType.values()[timerTypeIdx];
            if( msThisMagicNumber > 9 ) {
                totalCount = pcl.readInt();
                totalCountUnplugged = pcl.readInt();
            }
        }

        private void startTime() {
            startTime(0);
        }

        private void startTime(int currentBatLevel) {
            // While plugged the timer is only marked active with no start time, so getTotalTime
            // adds no running span. While unplugged and already active, nothing changes, which
            // keeps the original start time and level.
            if( isPluggedIn ) {
                isActive = true;
            } else if( !isActive ) {
                //set that we are active and the time we were active...so later we can "de-activate" and calculate a "real total"...
                isActive = true;
                startTime = SystemClock.elapsedRealtime();
                //keep track of the battery level when we go in to an active state so we can track drain per state
                startBatLevel = currentBatLevel;
            }
        }

        private long stopTime(int currentBatteryLevel) {
            return stopTime(currentBatteryLevel, 0);
        }

        /**
         * Stops the time ONLY if we have started it.  If we're not active or
         * plugged in we don't track time...
         *
         * @param currentBatteryLevel
         * @return the milliseconds we have been active - will return zero if it was NOT, in-fact, active, or if we are plugged in
         */
        private long stopTime(int currentBatteryLevel, long realtime) {
            // Example: started at 1,000,000 ms at level 80 and stopped at 1,600,000 at level 77
            // adds 600,000 ms, 3 drain points and one count. A plugged or inactive timer only
            // clears its flag and returns 0. The finally block clears the start time and level in
            // all three cases.
            try {
                if( isPluggedIn ) {
                    isActive = false; //if we're plugged in, we stop counting time altogether
                    return 0;
                } else if( !isActive ) {
                    return 0;
                } else {
                    isActive = false;
                    // Drain is counted only when both levels are known (above 0) and the level
                    // actually fell.
                    if( currentBatteryLevel > 0 && startBatLevel > 0 && currentBatteryLevel < startBatLevel ) {
                        //store only positive numbers
                        totalBatLevelWhileActiveUnplugged += (startBatLevel - currentBatteryLevel);
                    }
                    long time = (realtime <= 0 ? SystemClock.elapsedRealtime() : realtime) - startTime;
                    totalTimeUnplugged += time;
                    totalCountUnplugged++;
                    return time;
                }
            } finally {
                startTime = 0;
                //reset battery level when we are turned off
                startBatLevel = 0;
            }
        }


        public int describeContents() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            boolean retval = true;
            Timer thatOne = (Timer) o;
            retval &= isActive == thatOne.isActive &
                    isPluggedIn == thatOne.isPluggedIn &
                    startBatLevel == thatOne.startBatLevel &
                    startTime == thatOne.startTime &
                    timerType.equals(thatOne.timerType) &
                    totalBatLevelWhileActive == thatOne.totalBatLevelWhileActive &
                    totalBatLevelWhileActiveUnplugged == thatOne.totalBatLevelWhileActiveUnplugged &
                    totalTime == thatOne.totalTime &
                    totalTimeUnplugged == thatOne.totalTimeUnplugged &
                    totalCount == thatOne.totalCount &
                    totalCountUnplugged == thatOne.totalCountUnplugged;
            return retval;
        }

        /**
         * Returns the battery drain caused during the "active" slots of time (i.e. between a startTime and a stopTime
         * calls)...excluded is any time that the phone was plugged in during that time or any time AFTER the last "on" call if still ON.
         */
        public int getBatteryDrainWhileActive(EStatsSince whichStats) {
            // Counts only closed spans; drain during a span still running is not included until it
            // stops.
            if( whichStats == EStatsSince.FULL_CHARGE ) {
                return totalBatLevelWhileActive + totalBatLevelWhileActiveUnplugged;
            } else {
                return totalBatLevelWhileActiveUnplugged;
            }
        }

        /**
         * Returns the number of times this was turned on, as long as it was already off;
         * and includes the current time if it is currently on but battery was not plugged in
         */
        public int getCount(EStatsSince whichStats) {
            // Example: 2 completed this session plus 5 earlier, currently active and unplugged,
            // gives FULL_CHARGE 8 and UNPLUGGED 3.
            int retval = totalCountUnplugged;
            if( whichStats == EStatsSince.FULL_CHARGE ) {
                retval += totalCount;
            }
            if( this.isActive && !this.isPluggedIn) {
                retval++;
            }
            return retval;
        }

        /**
         * Gets the total time; and includes the current time if it is currently on
         */
        public long getTotalTime(EStatsSince whichStats) {
            // The running span is added only when a start time is set, which happens only when the
            // timer started while unplugged.
            long retval = totalTimeUnplugged;
            if( whichStats == EStatsSince.FULL_CHARGE ) {
                retval += totalTime;
            }
            if( isActive && startTime > 0 ) {
                retval += SystemClock.elapsedRealtime() - startTime;
            }
            return retval;
        }

        /**
         * Returns TRUE is this Timer is actively timing something
         */
        public boolean isActive() {
            return isActive;
        }

        void notePlugIn(int batLevel) {
            // The plug flag is set first, so the running span is folded here directly: time, drain
            // and count. The stopTime/startTime pair then just clears the start time and marks the
            // timer active again with no running span.
            isPluggedIn = true;
            if( isActive && startTime > 0 ) {
                if( batLevel > 0 && startBatLevel > 0 && batLevel < startBatLevel ) {
                    totalBatLevelWhileActiveUnplugged += (startBatLevel - batLevel);
                }
                long time = SystemClock.elapsedRealtime() - startTime;
                totalTimeUnplugged += time;
                totalCountUnplugged++;
            }

            if( isActive ) {
                stopTime(batLevel);
                startTime(batLevel);
            }
        }

        /**
         * Indicates that you unplugged a plugged in battery
         */
        void noteUnPlug(int batLevel) {
            // stopTime runs while the timer is still marked plugged in, so it only deactivates.
            // The finished session is then folded into the totals, and an active timer restarts
            // with a fresh start time at this level. Above 90 the totals, including the session
            // just folded, are cleared.
            boolean wasActive = isActive;
            if( isActive ) {
                stopTime(batLevel);
            }

            isPluggedIn = false;
            totalTime += totalTimeUnplugged;
            totalCount += totalCountUnplugged;
            totalBatLevelWhileActive += totalBatLevelWhileActiveUnplugged;
            totalTimeUnplugged = 0; //reset to zero
            totalCountUnplugged = 0; //reset to zero
            totalBatLevelWhileActiveUnplugged = 0; //reset

            if( wasActive ) {
                //if we were active before unplug, we become so again.
                startTime(batLevel);
            }

            if( batLevel > 90 ) {
                //reset our "since full charge" values
                totalTime = 0;
                totalCount = 0;
                totalBatLevelWhileActive = 0;
            }
        }

        @Override
        public String toString() {
            // When no span is running the start time is 0, so the sinceStartTime field shows the
            // raw elapsedRealtime.
            StringBuilder sb = new StringBuilder("[").append(timerType.toString()).append(": ").append(this.isActive ? "active:" : "inactive:");
            sb.append("startBattery=").append(startBatLevel);
            sb.append(":pluggedIn=").append(isPluggedIn);
            sb.append(":totalTimeUnplugged=").append(getTotalTime(EStatsSince.UNPLUGGED));
            sb.append(":totalTimeFullCharge=").append(getTotalTime(EStatsSince.FULL_CHARGE));
            sb.append(":totalBattWhileActiveUnplugged=").append(getBatteryDrainWhileActive(EStatsSince.UNPLUGGED));
            sb.append(":totalBattWhileActiveFullCharge=").append(getBatteryDrainWhileActive(EStatsSince.FULL_CHARGE));
            sb.append(":sinceStartTime=").append(Long.toString(SystemClock.elapsedRealtime() - startTime));
            sb.append(":totalCount=").append(this.totalCount);
            sb.append(":totalCountUnplugged=").append(this.totalCountUnplugged);
            sb.append("]");
            return sb.toString();
        }

        public void writeToParcel(Parcel pcl, int arg1) {
            // The field order must match Timer(Parcel); the type is written as its ordinal.
            pcl.writeByte(this.isActive ? (byte) 1 : (byte) 0);
            pcl.writeLong(this.startTime);
            pcl.writeLong(this.totalTime);
            pcl.writeLong(this.totalTimeUnplugged);
            pcl.writeInt(this.startBatLevel);
            pcl.writeInt(this.totalBatLevelWhileActive);
            pcl.writeInt(this.totalBatLevelWhileActiveUnplugged);
            pcl.writeByte(this.isPluggedIn ? (byte) 1 : (byte) 0);
            pcl.writeInt(this.timerType.ordinal());
            pcl.writeInt(this.totalCount);
            pcl.writeInt(this.totalCountUnplugged);
        }

        static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {

            public Timer createFromParcel(Parcel pcl) {
                return new Timer(pcl);
            }

            public Timer[] newArray(int len) {
                return new Timer[len];
            }
        };
    }

    /**
     * Timer parcels store ordinals, so existing constants must keep their positions. UNKNOWN has
     * no Timer field and no case in getTimer, noteTimerOn or noteTimerOff.
     */
    public enum EStatTimerType {
        PHONE, PHONE_RADIO, PHONE_RADIO_DATA, SCREEN, WIFI, WIFI_CONNECTED, BLUETOOTH, BLUETOOTH_CONNECTED, GPS, DEVICE_IDLE, DEVICE_IDLE_LIGHT, UNKNOWN;

        /**
         * Each constant returns its own name; any unlisted constant falls to UNKNOWN.
         */
        public String toString() {
            switch (this) {
                case PHONE:
                    return "PHONE";
                case PHONE_RADIO:
                    return "PHONE_RADIO";
                case PHONE_RADIO_DATA:
                    return "PHONE_RADIO_DATA";
                case SCREEN:
                    return "SCREEN";
                case WIFI:
                    return "WIFI";
                case WIFI_CONNECTED:
                    return "WIFI_CONNECTED";
                case BLUETOOTH:
                    return "BLUETOOTH";
                case BLUETOOTH_CONNECTED:
                    return "BLUETOOTH_CONNECTED";
                case GPS:
                    return "GPS";
                case DEVICE_IDLE:
                    return "DEVICE_IDLE";
                case DEVICE_IDLE_LIGHT:
                    return "DEVICE_IDLE_LIGHT";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * UNPLUGGED covers the current or most recent unplugged session. FULL_CHARGE goes back to the
     * last unplug above 90, plus any pre-reboot totals kept after a rebase.
     */
    public enum EStatsSince {
        UNPLUGGED, FULL_CHARGE;
    }
}
