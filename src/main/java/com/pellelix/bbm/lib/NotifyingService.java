/*
 * Runs as a started and bound service that turns system broadcasts and phone-state callbacks into
 * timer and history events in the shared STAT_TRACKER. After each event it writes the tracker to
 * disk, and refresh() rebuilds a StatBean through getStats and republishes it as the notification,
 * the DashClock data and the widget, then checks the alarms. onCreate loads the tracker and the
 * references from disk before it registers any listener, because every handler dereferences
 * STAT_TRACKER; onDestroy writes the tracker back and clears the statics. State is shared through
 * public static fields such as STAT_TRACKER, LATEST_BATTERY_INTENT and the reference beans, which
 * the handlers, getStats and refresh all read.
 */
package com.pellelix.bbm.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.pellelix.bbm.lib.StatTrackerBean.EStatTimerType;
import com.pellelix.bbm.lib.StatTrackerBean.EStatsSince;
import com.pellelix.bbm.lib.activities.MainActivity;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The app's foreground service. It keeps StatTrackerBean up to date from the battery, screen,
 * radio and idle broadcasts and the phone's state, builds the stats from that tracking, and refreshes the notification,
 * the home-screen widget, the DashClock data and the battery alarms on each change.
 */
public class NotifyingService extends Service {
    public static final String TAG = "NotifyingService";
    public static final boolean DEBUG_PERF = false;
    public static final String ACTION_UPDATE_NOTIFICATION = "com.pellelix.bbm.NotifyingService.ACTION_UPDATE_NOTIFICATION";

    /**
     * Volatile so that other threads see the flag at once; it is set in onCreate and cleared in
     * onDestroy.
     */
    public static volatile boolean IS_RUNNING = false;
    /**
     * Loaded from disk in onCreate and set to null in onDestroy; getStats returns an empty bean
     * while it is null.
     */
    public static StatTrackerBean STAT_TRACKER;
    /**
     * Screen-off reference: it is loaded in onCreate only in the stats_since_screen_off mode and
     * replaced at each screen-off in that mode.
     */
    public static StatBean STAT_REF;
    public static StatBean LATEST_STATS;
    /**
     * Since-charged snapshot taken at each unplug and persisted; it is only read and written from
     * Android Q on.
     */
    public static StatBean LATEST_STATS_UNPLUGGED_REF;
    /**
     * Kernel wakelocks at the last unplug, read once in onCreate; getStats subtracts them when
     * counting since unplugged.
     */
    public static HashMap<String, StatBean.KernelLockBean> KWSTAT_REF;
    /**
     * The sticky battery intent, replaced on each ACTION_BATTERY_CHANGED. It may be null, so
     * readers either check it or go through getBatteryLevel, which accepts null.
     */
    public static Intent LATEST_BATTERY_INTENT;
    public static ExtensionData LATEST_DASH_CLOCK_EXTENSION_DATA;

    private static NotifyingService sInstance;

    private static final String CHANNEL_ID = "battery_status";
    private static final int NOTIFICATION_ID = 1;
    /**
     * FLAG_IMMUTABLE is added only from Android M; before that no extra flag is set.
     */
    private static final int PENDING_INTENT_FLAGS = Utilities.isAndroidMorLater() ? PendingIntent.FLAG_IMMUTABLE : 0;

    /**
     * Android's BatteryStats values that the stats beans and the history bits are laid out by.
     */
    public static class BatteryStatsConstants {
        /**
         * In getStats any value other than STATS_SINCE_CHARGED counts as since unplugged.
         */
        public static final int STATS_SINCE_CHARGED = 0;
        public static final int STATS_SINCE_UNPLUGGED = 2;
        public static final int NUM_SIGNAL_STRENGTH_BINS = 5;
        public static final int NUM_SCREEN_BRIGHTNESS_BINS = 5;
        public static final int NUM_GPS_SIGNAL_QUALITY_LEVELS = 2;
        public static final int WIFI_SUPPL_STATE_INVALID = 0;
        public static final int WIFI_SUPPL_STATE_DISCONNECTED = 1;
        public static final int WIFI_SUPPL_STATE_INTERFACE_DISABLED = 2;
        public static final int WIFI_SUPPL_STATE_INACTIVE = 3;
        public static final int WIFI_SUPPL_STATE_ASSOCIATED = 7;
        public static final int WIFI_SUPPL_STATE_DORMANT = 11;
        public static final int WIFI_SUPPL_STATE_UNINITIALIZED = 12;
    }

    /**
     * Local binder that gives bound clients the running instance directly.
     */
    public class NotifyingServiceBinder extends Binder {
        public NotifyingService getService() {
            return NotifyingService.this;
        }
    }

    private final IBinder mBinder = new NotifyingServiceBinder();

    // ids of the alarms whose condition held at the last check; an alarm fires only when it enters this set
    private final HashSet<Long> mMetAlarms = new HashSet<Long>();
    /**
     * The plug state last passed to notePlugChange. Both the battery and the power broadcasts
     * compare against it, so a change reported by both is handled once.
     */
    private boolean mPluggedIn;
    /**
     * Level of the last history record; a battery broadcast adds a record only when the level
     * differs from this.
     */
    private int mLastLevel;
    /**
     * Kept so that onDestroy can cancel the same repeating alarm.
     */
    private PendingIntent mAlarmCheckIntent;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // The radio counts as on in every service state except powered off.
            noteTimer(EStatTimerType.PHONE_RADIO, serviceState.getState() != ServiceState.STATE_POWER_OFF, getBatteryLevel(LATEST_BATTERY_INTENT));
            writeAndRefresh();
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            // Only DATA_CONNECTED counts as on; connecting or suspended count as off.
            noteTimer(EStatTimerType.PHONE_RADIO_DATA, state == TelephonyManager.DATA_CONNECTED, getBatteryLevel(LATEST_BATTERY_INTENT));
            writeAndRefresh();
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only off-hook counts as a call; ringing counts as off.
            noteTimer(EStatTimerType.PHONE, state == TelephonyManager.CALL_STATE_OFFHOOK, getBatteryLevel(LATEST_BATTERY_INTENT));
            writeAndRefresh();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            STAT_TRACKER.noteSignalStrength(signalStrength);
            writeAndRefresh();
        }
    };

    public static NotifyingService getInstance() {
        return sInstance;
    }

    /**
     * Percent from the battery intent: the Motorola reading when there is one, else level / scale
     * truncated, as the receivers do.
     */
    static int getBatteryLevel(Intent batteryIntent) {
        // A reading of 0 or more takes priority. With no reading and no intent, the result is
        // clamped to 0.
        int motorolaPercent = Utilities.getMotorolaPercentDrain();
        if (motorolaPercent >= 0 || batteryIntent == null) {
            return Math.max(motorolaPercent, 0);
        }
        // Integer division truncates: level 37 with scale 50 gives 3700 / 50 = 74, and level 1
        // with scale 3 gives 33. Missing extras give 0 * 100 / 100 = 0.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static boolean isPluggedIn(Intent batteryIntent) {
        // Any nonzero plug type counts as plugged in; a null intent counts as unplugged.
        return batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance already returns this service during the rest of setup.
        sInstance = this;
        IS_RUNNING = true;
        if (Utilities.isAndroidOorLater()) {
            // Low importance, so the ongoing status notification shows without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Registering a null receiver only returns the current sticky battery intent, which may be
        // null.
        LATEST_BATTERY_INTENT = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mLastLevel = getBatteryLevel(LATEST_BATTERY_INTENT);
        mPluggedIn = isPluggedIn(LATEST_BATTERY_INTENT);
        // The tracker is created from disk with the current level and plug state, before any
        // listener can reach STAT_TRACKER.
        STAT_TRACKER = StatTrackerBean.readFromDisk(this, mLastLevel, mPluggedIn);

        // The unplug wakelock reference is read into memory once; the full-charge reference is
        // read from disk on each getStats call instead.
        KWSTAT_REF = KernelWakelockUtilities.readStatsFromFile(this, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED);
        if (Utilities.isAndroidQorLater()) {
            LATEST_STATS_UNPLUGGED_REF = StatBean.readFromFile(this, "stat_ref_since_unplugged.bin");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen-off reference is loaded only when that mode is selected, with since unplugged
        // as the default mode.
        if ("stats_since_screen_off".equals(prefs.getString("preferences_stats_since_title", "stats_since_unplugged"))) {
            STAT_REF = StatBean.readFromFile(this, "stat_ref_screen_off.bin");
        }
        BatteryAveragePowerStats.getInstance(false, this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(ACTION_UPDATE_NOTIFICATION);
        if (Utilities.isAndroidMorLater()) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }
        // Light idle exists only from Android 13, and there the receiver is registered not
        // exported, so broadcasts from other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            filter.addAction(PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED);
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 the receiver is registered without an export flag.
            registerReceiver(mReceiver, filter);
        }
        // from Android 12 the call state needs READ_PHONE_STATE, which the user may not have granted
        boolean mayReadCalls = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | (mayReadCalls ? PhoneStateListener.LISTEN_CALL_STATE : 0));

        // the alarm checks run through AlarmIntentService, which binds back here and calls handleAlarmEvent
        mAlarmCheckIntent = PendingIntent.getService(this, 0, new Intent(this, AlarmIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT | PENDING_INTENT_FLAGS);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, mAlarmCheckIntent);

        // Defaults to true, so the worker is started unless the preference is turned off.
        if (prefs.getBoolean("preferences_startup_service_title", true)) {
            NotifyingServiceWorker.startWorker(this);
        }
        // Refreshing at the end of setup posts the foreground notification and publishes the first
        // stats.
        refresh();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command republishes the notification and stats; START_STICKY asks the system
        // to recreate the service if it is killed.
        refresh();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so that no broadcast reaches the handlers while the tracker is being
        // written and then set to null.
        unregisterReceiver(mReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mAlarmCheckIntent);
        // A local copy, so the writer thread still has the tracker after STAT_TRACKER is set to
        // null below.
        final StatTrackerBean tracker = STAT_TRACKER;
        if (tracker != null) {
            // a thread without a Looper makes writeToDisk write at once instead of 5 s later
            Thread writer = new Thread() {
                @Override
                public void run() {
                    tracker.writeToDisk(NotifyingService.this, getBatteryLevel(LATEST_BATTERY_INTENT));
                }
            };
            writer.start();
            try {
                // join blocks until the write finishes, so the fields are cleared only after the
                // tracker is on disk.
                writer.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted writing the stat tracker", e);
            }
        }
        // true also removes the status notification.
        stopForeground(true);
        STAT_TRACKER = null;
        LATEST_STATS = null;
        LATEST_DASH_CLOCK_EXTENSION_DATA = null;
        IS_RUNNING = false;
        sInstance = null;
        super.onDestroy();
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        StatTrackerBean tracker = STAT_TRACKER;
        // Non-battery broadcasts use the level from the previous battery intent.
        int level = getBatteryLevel(LATEST_BATTERY_INTENT);
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // The new intent is stored first, because notePlugChange and addHistoryRecord read
            // LATEST_BATTERY_INTENT.
            LATEST_BATTERY_INTENT = intent;
            level = getBatteryLevel(intent);
            // Example: with mPluggedIn false and the intent reporting a power source,
            // notePlugChange(true) runs. If ACTION_POWER_CONNECTED already handled it, mPluggedIn
            // is already true and nothing repeats.
            if (isPluggedIn(intent) != mPluggedIn) {
                notePlugChange(!mPluggedIn);
            }
            // This runs after the plug check, because notePlugChange already adds a record and
            // sets mLastLevel; the same level then adds no second record.
            if (level != mLastLevel) {
                addHistoryRecord();
            }
            // The CPU and network counters are re-read here on every battery broadcast; otherwise
            // they are re-read only by a forceFresh getStats.
            tracker.refreshCpuStats();
            tracker.refreshNetworkStats();
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            // CONNECTED maps to true and DISCONNECTED to false, and a change is noted only when
            // this differs from mPluggedIn.
            if (Intent.ACTION_POWER_CONNECTED.equals(action) != mPluggedIn) {
                notePlugChange(!mPluggedIn);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            tracker.noteTimerOn(EStatTimerType.SCREEN, level);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            tracker.noteTimerOff(EStatTimerType.SCREEN, level);
            // In screen-off mode each screen-off takes a new reference and persists it, so that it
            // survives a restart of the service.
            if ("stats_since_screen_off".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_stats_since_title", "stats_since_unplugged"))) {
                STAT_REF = getStats(getStatsSinceMode(), true, false);
                STAT_REF.writeToFile(this, "stat_ref_screen_off.bin");
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Only WIFI_STATE_ENABLED counts as on; the enabling, disabling and unknown states
            // count as off.
            noteTimer(EStatTimerType.WIFI, intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED, level);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo counts as disconnected.
            noteTimer(EStatTimerType.WIFI_CONNECTED, networkInfo != null && networkInfo.isConnected(), level);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            noteTimer(EStatTimerType.BLUETOOTH, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON, level);
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            noteTimer(EStatTimerType.BLUETOOTH_CONNECTED, intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED) == BluetoothAdapter.STATE_CONNECTED, level);
        } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
            // The state is queried from PowerManager, because the idle-mode broadcast carries no
            // extra with it.
            noteTimer(EStatTimerType.DEVICE_IDLE, ((PowerManager) getSystemService(POWER_SERVICE)).isDeviceIdleMode(), level);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED.equals(action)) {
            noteTimer(EStatTimerType.DEVICE_IDLE_LIGHT, ((PowerManager) getSystemService(POWER_SERVICE)).isDeviceLightIdleMode(), level);
        }
        // Every broadcast ends here, including ACTION_UPDATE_NOTIFICATION, which matches no branch
        // and so only writes and refreshes.
        writeAndRefresh();
    }

    private void writeAndRefresh() {
        // The tracker is saved with the current level before the refresh rebuilds the stats from
        // it.
        STAT_TRACKER.writeToDisk(this, getBatteryLevel(LATEST_BATTERY_INTENT));
        refresh();
    }

    private void noteTimer(EStatTimerType timer, boolean on, int level) {
        if (on) {
            STAT_TRACKER.noteTimerOn(timer, level);
        } else {
            STAT_TRACKER.noteTimerOff(timer, level);
        }
    }

    private void addHistoryRecord() {
        // Updating mLastLevel here is what stops the next battery broadcast at the same level from
        // adding a duplicate record.
        mLastLevel = getBatteryLevel(LATEST_BATTERY_INTENT);
        // The temperature is passed as the intent gives it, in tenths of a degree Celsius.
        STAT_TRACKER.addHistoryRecord(mLastLevel, LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
    }

    /**
     * Called once per real plug change, whichever of the power or battery broadcasts tells of it
     * first, so the tracker never sees two plug-ins in a row.
     */
    private void notePlugChange(boolean pluggedIn) {
        // Set first, so that the battery or power broadcast which reports the same change
        // afterwards compares equal and is ignored.
        mPluggedIn = pluggedIn;
        PowerChangedBroadcastReceiver.handlePowerChangeEvent(this, LATEST_BATTERY_INTENT, pluggedIn, null);
        // a record on the new side of the plug, which the history's drain count starts from
        addHistoryRecord();
        if (!pluggedIn && Utilities.isAndroidQorLater()) {
            // At unplug, from Android Q on, the since-charged stats are snapshotted without
            // references and with freshly read counters, then persisted.
            LATEST_STATS_UNPLUGGED_REF = getStats(BatteryStatsConstants.STATS_SINCE_CHARGED, false, true);
            LATEST_STATS_UNPLUGGED_REF.writeToFile(this, "stat_ref_since_unplugged.bin");
        }
    }

    /**
     * The "since" mode of preferences_stats_since_title; the custom and screen-off modes count
     * from the mode chosen before them.
     */
    private int getStatsSinceMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String since = prefs.getString("preferences_stats_since_title", "stats_since_unplugged");
        // The custom and screen-off modes fall back to preferences_stats_since_before_custom,
        // which defaults to since unplugged.
        if ("stats_since_custom_ref".equals(since) || "stats_since_screen_off".equals(since)) {
            since = prefs.getString("preferences_stats_since_before_custom", "stats_since_unplugged");
        }
        // Any string other than stats_since_full_charge maps to since unplugged.
        return "stats_since_full_charge".equals(since) ? BatteryStatsConstants.STATS_SINCE_CHARGED : BatteryStatsConstants.STATS_SINCE_UNPLUGGED;
    }

    /**
     * The stats for the chosen mode with the references applied; also published as LATEST_STATS.
     */
    public StatBean getStats() {
        // References are applied, but the CPU and network counters are not re-read.
        StatBean stats = getStats(getStatsSinceMode(), true, false);
        LATEST_STATS = stats;
        return stats;
    }

    public StatBean getStats(int which, boolean applyReferences) {
        return getStats(which, applyReferences, false);
    }

    /**
     * Builds a new StatBean from the app's own tracking.
     *
     * @param which           STATS_SINCE_CHARGED, or else since unplugged
     * @param applyReferences whether the kernel wakelocks are made relative to the last unplug or full charge
     * @param forceFresh      whether the CPU and network counts are re-read first
     */
    public StatBean getStats(int which, boolean applyReferences, boolean forceFresh) {
        StatBean stats = new StatBean();
        // Marked as built from the app's own tracking rather than from Android's stats.
        stats.isBasedOnAndroidStats = false;
        stats.isBasedOnAndroidStatsForApps = false;
        StatTrackerBean tracker = STAT_TRACKER;
        // Before onCreate or after onDestroy there is no tracker, so an empty bean flagged isEmpty
        // is returned.
        if (tracker == null) {
            stats.isEmpty = true;
            return stats;
        }
        if (forceFresh) {
            tracker.refreshCpuStats();
            tracker.refreshNetworkStats();
        }
        EStatsSince since = which == BatteryStatsConstants.STATS_SINCE_CHARGED ? EStatsSince.FULL_CHARGE : EStatsSince.UNPLUGGED;
        BatteryAveragePowerStats power = BatteryAveragePowerStats.getInstance(false, this);

        // The unplugged variants are always filled as well, whichever mode was asked for.
        stats.batRealtimeSinceMs = tracker.getBatteryRealtime(since);
        stats.batRealtimeSinceUnpluggedMs = tracker.getBatteryRealtime(EStatsSince.UNPLUGGED);
        StatTrackerBean.Timer screen = tracker.getTimer(EStatTimerType.SCREEN);
        stats.screenOnMs = screen.getTotalTime(since);
        stats.screenOnUnpluggedMs = screen.getTotalTime(EStatsSince.UNPLUGGED);
        // Held-awake time is uptime minus screen-on time, clamped at 0: 90 min of uptime with 30
        // min of screen gives 60 min.
        stats.heldAwakeTimeMs = Math.max(0, tracker.getBatteryUptime(since) - stats.screenOnMs);
        stats.heldAwakeTimeUnpluggedMs = Math.max(0, tracker.getBatteryUptime(EStatsSince.UNPLUGGED) - stats.screenOnUnpluggedMs);
        stats.phoneOnMs = tracker.getTimer(EStatTimerType.PHONE).getTotalTime(since);
        // own tracking has no signal bins, so the radio time goes in the first one
        stats.phoneRadioOnMs[0] = tracker.getTimer(EStatTimerType.PHONE_RADIO).getTotalTime(since);
        stats.phoneRadioDataOnMs = tracker.getTimer(EStatTimerType.PHONE_RADIO_DATA).getTotalTime(since);
        stats.wifiOnMs = tracker.getTimer(EStatTimerType.WIFI).getTotalTime(since);
        stats.bluetoothOnMs = tracker.getTimer(EStatTimerType.BLUETOOTH).getTotalTime(since);
        stats.bluetoothPingMs = tracker.getTimer(EStatTimerType.BLUETOOTH_CONNECTED).getTotalTime(since);
        StatTrackerBean.Timer doze = tracker.getTimer(EStatTimerType.DEVICE_IDLE);
        stats.dozeTimeMs = doze.getTotalTime(since);
        stats.dozeTimeUnpluggedMs = doze.getTotalTime(EStatsSince.UNPLUGGED);
        stats.dozeCount = doze.getCount(since);
        StatTrackerBean.Timer dozeLight = tracker.getTimer(EStatTimerType.DEVICE_IDLE_LIGHT);
        stats.dozeTimeLightMs = dozeLight.getTotalTime(since);
        stats.dozeTimeLightUnpluggedMs = dozeLight.getTotalTime(EStatsSince.UNPLUGGED);
        stats.dozeCountLight = dozeLight.getCount(since);

        // Each time is priced at the power profile's current: 30 min of screen at 200 mA gives
        // 1800000 * 200 / 3600000 = 100 mAh.
        stats.screenOnPower = milliampHours(stats.screenOnMs, power.getScreenOn());
        stats.heldAwakeTimePower = milliampHours(stats.heldAwakeTimeMs, power.getCpuAwake());
        stats.phoneOnPower = milliampHours(stats.phoneOnMs, power.getRadioTalk());
        stats.phoneRadioOnPower[0] = milliampHours(stats.phoneRadioOnMs[0], power.getRadioOn(0));
        stats.phoneRadioDataOnPower = milliampHours(stats.phoneRadioDataOnMs, power.getRadioActive());
        stats.wifiOnPower = milliampHours(stats.wifiOnMs, power.getWifiOn());
        // The cast drops the fraction, so this value holds whole mAh.
        stats.bluetoothOnPower = (long) milliampHours(stats.bluetoothOnMs, power.getBluetoothOn());
        stats.bluetoothPingPower = milliampHours(stats.bluetoothPingMs, power.getBluetoothActive());

        long totalBytesSent = tracker.getTotalBytesSent(since);
        long totalBytesReceived = tracker.getTotalBytesReceived(since);
        stats.mobileBytesSent = tracker.getMobileBytesSent(since);
        stats.mobileBytesReceived = tracker.getMobileBytesReceived(since);
        // All traffic that is not mobile is counted as Wi-Fi: 10 MB sent in total with 4 MB on
        // mobile gives 6 MB on Wi-Fi.
        stats.wifiBytesSent = totalBytesSent - stats.mobileBytesSent;
        stats.wifiBytesReceived = totalBytesReceived - stats.mobileBytesReceived;
        // the data radio's power spread over the bytes it moved
        stats.averageCostPerByte = totalBytesSent + totalBytesReceived > 0 ? stats.phoneRadioDataOnPower / (totalBytesSent + totalBytesReceived) : 0;

        long appBytes = 0;
        // Each tracked app is priced as its CPU time at the average active CPU current, and each
        // app gets the same per-byte cost as the whole device.
        for (StatTrackerBean.AppStatTracker appTracker : tracker.getAppStatTrackers()) {
            StatBean.AppStatBean app = new StatBean.AppStatBean();
            app.appUid = appTracker.getUid();
            app.appProcNames = new ArrayList<String>(appTracker.mProcessNames);
            app.cpuUsageMs = appTracker.getCpuTime(since);
            app.bytesSent = appTracker.getTotalBytesSent(since);
            app.bytesReceived = appTracker.getTotalBytesReceived(since);
            app.averageCostPerByte = stats.averageCostPerByte;
            app.appPower = milliampHours((long) app.cpuUsageMs, power.getCpuActiveAverage());
            // The app bytes are summed so that the traffic not attributed to any app can be
            // derived below.
            appBytes += (long) (app.bytesSent + app.bytesReceived);
            stats.appUsagePower += app.getAppPower();
            stats.appStats.put(app.appUid, app);
        }
        // Clamped at 0 in case the app counters add up to more than the device totals.
        stats.nonAppBytes = Math.max(0, totalBytesSent + totalBytesReceived - appBytes);
        // The total is the sum of the component powers and the app power.
        stats.powerSince = stats.screenOnPower + stats.heldAwakeTimePower + stats.phoneOnPower + stats.phoneRadioOnPower[0]
                + stats.phoneRadioDataOnPower + stats.wifiOnPower + stats.bluetoothOnPower + stats.bluetoothPingPower + stats.appUsagePower;
        // Only set in unplugged mode; in full-charge mode it keeps the bean's default.
        if (since == EStatsSince.UNPLUGGED) {
            stats.powerSinceUnplugged = stats.powerSince;
        }

        // Without references there is nothing to subtract. Since unplugged uses KWSTAT_REF from
        // memory, and since full charge reads its reference from disk on each call.
        HashMap<String, StatBean.KernelLockBean> wakelockRef = !applyReferences ? null
                : since == EStatsSince.UNPLUGGED ? KWSTAT_REF
                : KernelWakelockUtilities.readStatsFromFile(this, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE);
        // Each current wakelock is diffed against the reference of the same name. A wakelock with
        // no reference keeps its since-boot values.
        for (Map.Entry<String, StatBean.KernelLockBean> wakelock : KernelWakelockUtilities.readKernelWakelockStats(null).entrySet()) {
            StatBean.KernelLockBean reference = wakelockRef == null ? null : wakelockRef.get(wakelock.getKey());
            stats.kernelWakelocks.put(wakelock.getKey(), reference == null ? wakelock.getValue() : wakelock.getValue().diffBean(reference));
        }

        stats.currentInMA = BatteryCurrentUtilities.getCurrentInMA((BatteryManager) getSystemService(BATTERY_SERVICE), null);
        int level = getBatteryLevel(LATEST_BATTERY_INTENT);
        boolean pluggedIn = isPluggedIn(LATEST_BATTERY_INTENT);
        // The default is the current level, so with no stored unplug level the drain while
        // unplugged is 0.
        int unplugLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt("setting_last_unplug_level", level);
        // While plugged in, the drain runs to the level at plug time. Unplugged at 90 and now at
        // 72 gives 18; unplugged at 90 and plugged in at 60 gives 30. Negative results become 0.
        int drainUnplugged = Math.max(0, unplugLevel - (pluggedIn ? tracker.getBattLevelAtPlug() : level));
        stats.batLevel = level;
        stats.currBatLevel = level;
        stats.onBattery = !pluggedIn;
        stats.batStartLevel = unplugLevel;
        // The current unplugged drain is added to the tracker's since-charge base only while on
        // battery.
        stats.batLevelSinceCharged = tracker.getBattLevelBaseSinceCharge() + (pluggedIn ? 0 : drainUnplugged);
        int drain = since == EStatsSince.UNPLUGGED ? drainUnplugged : (int) stats.batLevelSinceCharged;
        stats.dischargeScreenOn = screen.getBatteryDrainWhileActive(since);
        // Screen-off drain is what remains of the total after the screen-on drain, clamped at 0.
        stats.dischargeScreenOff = Math.max(0, drain - stats.dischargeScreenOn);
        if (!pluggedIn && drain > 0) {
            // Remaining level at the average rate so far: 72 % left, 3 h elapsed and 18 % drained
            // give 72 * 3 h / 18 = 12 h. The estimate is set only on battery with a positive
            // drain.
            stats.estTimeLeftMs = level * stats.batRealtimeSinceMs / drain;
        }
        return stats;
    }

    private static double milliampHours(long ms, double milliamps) {
        // 3600000 is the number of milliseconds in an hour, so ms * mA / 3600000 gives mAh.
        return ms * milliamps / 3600000.0;
    }

    /**
     * Republishes the stats, the notification, the DashClock data and the widget from the latest
     * battery intent, then checks the alarms.
     */
    private void refresh() {
        // getStats() also publishes the result as LATEST_STATS.
        StatBean stats = getStats();
        // With no battery intent yet, an empty Intent stands in, so every extra below reads as its
        // default.
        Intent battery = LATEST_BATTERY_INTENT != null ? LATEST_BATTERY_INTENT : new Intent();
        int level = getBatteryLevel(battery);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // The charging icon is used only for the CHARGING status; every other status gets the
        // per-percent icon.
        int icon = status == BatteryManager.BATTERY_STATUS_CHARGING ? R.drawable.batt_theme3_charging : MyDashClockExtension.getIconForPercent(level);
        // FULL is tested before the plug state, so a full battery on the charger shows as full.
        String state = getString(status == BatteryManager.BATTERY_STATUS_FULL ? R.string.notification_state_full
                : isPluggedIn(battery) ? R.string.notification_state_charging : R.string.notification_state_discharging);
        // Tenths of a degree become degrees and millivolts become volts: 312 gives 31.2 and 4150
        // gives 4.15.
        String details = state + " \u00B7 " + formatTemperature(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
                + " \u00B7 " + getString(R.string.notification_voltage, battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0);
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PENDING_INTENT_FLAGS);

        // Ongoing and alerting only once, so that frequent refreshes update the notification
        // silently.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.notification_level, level))
                .setContentText(details)
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        try {
            // The fixed NOTIFICATION_ID makes each refresh replace the same notification.
            startForeground(NOTIFICATION_ID, notification);
        } catch (IllegalStateException e) {
            // Android 12+ refuses a foreground start from the background (e.g. only bound by
            // AlarmIntentService); the notification is still shown
            Log.d(TAG, "Can't go to the foreground now", e);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }

        LATEST_DASH_CLOCK_EXTENSION_DATA = new ExtensionData()
                .visible(true)
                .icon(icon)
                .status(level + "%")
                .expandedTitle(getString(R.string.notification_level, level))
                .expandedBody(details)
                .clickIntent(new Intent(this, MainActivity.class));

        updateWidgets(battery, level, stats);
        // The alarms are checked on every refresh, as well as by the periodic check started in
        // onCreate.
        handleAlarmEvent();
    }

    private String formatTemperature(double celsius) {
        // Celsius is the default. Otherwise the value is converted to Fahrenheit: 31.2 gives
        // 88.16.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_temperature", true)) {
            return getString(R.string.notification_temperature_celsius, celsius);
        }
        return getString(R.string.notification_temperature_fahrenheit, celsius * 9.0 / 5.0 + 32.0);
    }

    /**
     * Draws every AppWidgetProviderBigCircle widget with the preferences_widget_* settings.
     */
    private void updateWidgets(Intent battery, int level, StatBean stats) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // A null manager is treated as having no widgets, and with no widgets nothing is drawn.
        int[] widgetIds = appWidgetManager == null ? new int[0] : appWidgetManager.getAppWidgetIds(new ComponentName(this, AppWidgetProviderBigCircle.class));
        if (widgetIds.length == 0) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int fullColor = prefs.getInt("preferences_widget_color_full", 0xFF8BC34A);
        int middleColor = prefs.getInt("preferences_widget_color_middle", 0xFFEF6C00);
        int emptyColor = prefs.getInt("preferences_widget_color_empty", 0xFFE65100);
        // the same scale as the settings' preview: full to middle above 50 %, middle to empty below
        int color = level > 50 ? Utilities.generateGradientColor(fullColor, middleColor, 50, 100 - level)
                : Utilities.generateGradientColor(middleColor, emptyColor, 50, 50 - level);
        // The gradient's low 24 bits are kept and the preference's alpha goes into the top byte:
        // an alpha of 128 gives 0x80 there, while 255 keeps the color opaque.
        color = (color & 0x00FFFFFF) | (prefs.getInt("preferences_widget_color_alpha", 255) << 24);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_battery);
        // The background is either transparent or a mostly opaque black.
        views.setInt(R.id.widget_root, "setBackgroundColor", prefs.getBoolean("preferences_widget_background_transparent", false) ? Color.TRANSPARENT : 0xCC000000);
        views.setImageViewResource(R.id.widget_level_image, MyDashClockExtension.getIconForPercent(level));
        views.setInt(R.id.widget_level_image, "setColorFilter", color);
        views.setTextViewText(R.id.widget_level, level + "%");
        views.setTextViewText(R.id.widget_temperature, formatTemperature(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0));
        views.setViewVisibility(R.id.widget_temperature, prefs.getBoolean("preferences_widget_show_temp", false) ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_voltage, getString(R.string.notification_voltage, battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0));
        views.setViewVisibility(R.id.widget_voltage, prefs.getBoolean("preferences_widget_show_voltage", false) ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_time_left, getString(R.string.notification_time_left, Utilities.createTimeString(stats.estTimeLeftMs / 1000.0, this)));
        // The time left is shown only when the preference is on and there is a positive estimate.
        views.setViewVisibility(R.id.widget_time_left, prefs.getBoolean("preferences_widget_show_timeleft", false) && stats.estTimeLeftMs > 0 ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PENDING_INTENT_FLAGS));
        appWidgetManager.updateAppWidget(widgetIds, views);
    }

    /**
     * Checks each enabled alarm of preferences_alarm_set against the latest battery intent and
     * notifies when its condition has just become true. Called on AlarmIntentService's thread too.
     */
    public void handleAlarmEvent() {
        // A local copy, because this also runs on AlarmIntentService's thread while the main
        // thread may replace the field.
        Intent battery = LATEST_BATTERY_INTENT;
        String alarmSet = PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_alarm_set", "");
        // With no battery intent or no alarms set, nothing is checked and the set of met alarms
        // stays unchanged.
        if (battery == null || alarmSet.length() == 0) {
            return;
        }
        int level = getBatteryLevel(battery);
        double temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
        int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        for (AlarmPreference.AlarmPreferenceSetting alarm : AlarmPreference.getAlarmsFromPreferences(alarmSet)) {
            // A disabled alarm counts as not met, so it leaves the set and can fire again once it
            // is re-enabled and its condition holds.
            boolean met = alarm.isEnabled() && isAlarmMet(alarm, level, isPluggedIn(battery), temperature, health);
            // Synchronized because two threads can run this at once. add returning false means the
            // alarm was already met, so it does not repeat: a discharge alarm at 20 fires at 15,
            // stays silent at 14, and fires again only after the level has risen above 20.
            synchronized (mMetAlarms) {
                if (!met) {
                    mMetAlarms.remove(alarm.getID());
                    continue;
                }
                if (!mMetAlarms.add(alarm.getID())) {
                    continue;
                }
            }
            String text;
            // The default branch covers OVERVOLTAGE, the only remaining type that isAlarmMet can
            // report as met.
            switch (alarm.getConditionType()) {
                case CHARGING:
                    text = getString(R.string.notification_alarm_charging, level);
                    break;
                case DISCHARGING:
                    text = getString(R.string.notification_alarm_discharging, level);
                    break;
                case TEMPERATURE:
                    text = getString(R.string.notification_alarm_temperature, formatTemperature(temperature));
                    break;
                case OVERHEATED:
                    text = getString(R.string.notification_alarm_overheated);
                    break;
                default:
                    text = getString(R.string.notification_alarm_overvoltage);
                    break;
            }
            postAlarmNotification(alarm, text);
        }
    }

    static boolean isAlarmMet(AlarmPreference.AlarmPreferenceSetting alarm, int level, boolean pluggedIn, double temperature, int health) {
        switch (alarm.getConditionType()) {
            case CHARGING:
                // A charging alarm set to 80 fires at 80 or above while plugged in, and not at 79.
                return pluggedIn && level >= alarm.getConditionValue();
            case DISCHARGING:
                // A discharging alarm is met at or below its value, and only while on battery.
                return !pluggedIn && level <= alarm.getConditionValue();
            case TEMPERATURE:
                // the value is kept in degrees Celsius whatever unit the settings show
                return temperature >= alarm.getConditionValue();
            case OVERHEATED:
                return health == BatteryManager.BATTERY_HEALTH_OVERHEAT;
            case OVERVOLTAGE:
                return health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE;
        }
        // Any other condition type is never met.
        return false;
    }

    /**
     * Posts on the alarm's own channel, whose id AlarmPreference opens in the system settings.
     */
    private void postAlarmNotification(AlarmPreference.AlarmPreferenceSetting alarm, String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The alarm id in hex names the channel, so each alarm has its own channel and its own
        // sound.
        String channelId = Long.toHexString(alarm.getID());
        String tone = alarm.getAlertTone();
        // The channel is created only if it does not exist yet; an existing channel keeps the
        // sound it was created with.
        if (Utilities.isAndroidOorLater() && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notification_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH);
            // An empty tone leaves the channel with its default sound.
            if (tone.length() > 0) {
                channel.setSound(Uri.parse(tone), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(MyDashClockExtension.getIconForPercent(getBatteryLevel(LATEST_BATTERY_INTENT)))
                .setContentTitle(getString(R.string.notification_alarm_channel_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PENDING_INTENT_FLAGS))
                .setAutoCancel(true);
        // Before Android O there are no channels, so the sound is set on the notification itself.
        if (!Utilities.isAndroidOorLater() && tone != null) {
            builder.setSound(Uri.parse(tone));
        }
        // The channel id serves as the tag, which keeps each alarm notification apart from the
        // status notification and from other alarms' notifications, even though they share
        // NOTIFICATION_ID.
        notificationManager.notify(channelId, NOTIFICATION_ID, builder.build());
    }
}
