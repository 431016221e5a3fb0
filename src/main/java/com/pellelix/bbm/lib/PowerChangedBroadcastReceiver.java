/*
 * Records the battery level in default shared preferences when power is connected or disconnected.
 * On unplug it also snapshots kernel wakelock statistics to files and to
 * NotifyingService.KWSTAT_REF. Plug and unplug events go to NotifyingService.STAT_TRACKER when it
 * exists. onReceive handles the broadcast itself only while NotifyingService is not running,
 * passing a null stats service; handlePowerChangeEvent is public so others can call it.
 */
package com.pellelix.bbm.lib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.util.HashMap;

public class PowerChangedBroadcastReceiver extends BroadcastReceiver {

    public static void handlePowerChangeEvent(Context context, Intent batteryChangedIntent, boolean isPlugIn, IBatteryStatsService iBatteryStats){
        // A negative value means this source is unavailable, so the percentage is computed from
        // the broadcast instead. For example, level 45 with scale 50 gives 90, which counts as a
        // full plug.
        int currentPercent= Utilities.getMotorolaPercentDrain();
        if (currentPercent < 0) {
            int rawlevel = batteryChangedIntent.getIntExtra("level", 0);
            int scale = batteryChangedIntent.getIntExtra("scale", 100);
            currentPercent = (int) (rawlevel * 100.0 / scale);
        }
        boolean isFullPlug = currentPercent >= 90;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Plug time and level are stored for both events, but the unplug level only on disconnect.
        // commit writes synchronously before the statistics work begins.
        editor.putLong("setting_last_plug_time",SystemClock.elapsedRealtime());
        editor.putInt("setting_last_plug_level", currentPercent);
        if (!isPlugIn) {
            editor.putInt("setting_last_unplug_level", currentPercent);
        }
        editor.commit();

        if (!isPlugIn) {
            HashMap kernelWakelocks = KernelWakelockUtilities.readKernelWakelockStats(iBatteryStats);
            // The service's since-charged statistics are used only when the direct read is empty,
            // a service instance exists and BATTERY_STATS is granted.
            if (kernelWakelocks.isEmpty() && NotifyingService.getInstance() != null && context.getPackageManager().checkPermission(Manifest.permission.BATTERY_STATS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                kernelWakelocks = NotifyingService.getInstance().getStats(NotifyingService.BatteryStatsConstants.STATS_SINCE_CHARGED, false).kernelWakelocks;
            }
            NotifyingService.KWSTAT_REF = kernelWakelocks;
            KernelWakelockUtilities.writeStatsToFile(context, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED, kernelWakelocks);
            // The same map also becomes the full-charge baseline when the level was at least 90.
            if (isFullPlug) {
                KernelWakelockUtilities.writeStatsToFile(context, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE, kernelWakelocks);
            }
            if (null != NotifyingService.STAT_TRACKER) {
                NotifyingService.STAT_TRACKER.noteUnPlug(currentPercent);
            }
        } else if (null != NotifyingService.STAT_TRACKER) {
            NotifyingService.STAT_TRACKER.notePlugIn(currentPercent);
        }
        // The tracker is saved after both plug-in and unplug events.
        if (null != NotifyingService.STAT_TRACKER) {
            NotifyingService.STAT_TRACKER.writeToDisk(context,currentPercent);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(PowerChangedBroadcastReceiver.class.getSimpleName(), "Power connection changed - do we need to handle? "+(!(NotifyingService.IS_RUNNING)) +" : " + intent.toString());
        if (!(NotifyingService.IS_RUNNING)) {
            // Passing a null receiver returns the sticky battery intent without registering
            // anything. Any action other than ACTION_POWER_CONNECTED is handled as an unplug.
            final Intent batteryChangedIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            final boolean isPlugIn = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
            handlePowerChangeEvent(context, batteryChangedIntent, isPlugIn, null);
        }
    }
}
