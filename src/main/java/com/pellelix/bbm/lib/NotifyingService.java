package com.pellelix.bbm.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.apps.dashclock.api.ExtensionData;

import java.util.HashMap;

// SKELETON (issue 5): the statics and signatures callers use; the owner writes the real service.
public class NotifyingService extends Service {
    public static final String TAG = "NotifyingService";
    public static final boolean DEBUG_PERF = false;

    public static volatile boolean IS_RUNNING = false;
    public static StatTrackerBean STAT_TRACKER;
    public static StatBean STAT_REF;
    public static StatBean LATEST_STATS;
    public static StatBean LATEST_STATS_UNPLUGGED_REF;
    public static HashMap<String, StatBean.KernelLockBean> KWSTAT_REF;
    public static Intent LATEST_BATTERY_INTENT;
    public static ExtensionData LATEST_DASH_CLOCK_EXTENSION_DATA;

    private static NotifyingService sInstance;

    /**
     * Android's BatteryStats values that the stats beans and the history bits are laid out by.
     */
    public static class BatteryStatsConstants {
        public static final int STATS_SINCE_CHARGED = 0;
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

    public class NotifyingServiceBinder extends Binder {
        public NotifyingService getService() {
            return NotifyingService.this;
        }
    }

    private final IBinder mBinder = new NotifyingServiceBinder();

    public static NotifyingService getInstance() {
        return sInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public StatBean getStats() {
        return null;
    }

    public StatBean getStats(int which, boolean applyReferences) {
        return null;
    }

    public StatBean getStats(int which, boolean applyReferences, boolean forceFresh) {
        return null;
    }

    public void handleAlarmEvent() {
    }
}
