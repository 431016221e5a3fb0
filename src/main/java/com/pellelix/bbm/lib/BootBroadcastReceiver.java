package com.pellelix.bbm.lib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Handles boot and any other broadcast it receives. It resets cached stat references and starts
 * NotifyingService unless the user disabled that.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Determines if the boot count changed since we last checked.  If it has, then we are in a "different" boot
     * than the last time we started this up (or the boot count is unavailable) and returns true.
     *
     * @return boolean indicating a reboot has occurred and/or service should be started.
     */
    public static boolean didBootIdChange(final Context context) {
        // The stored count is 0 before the first boot has been recorded.
        long lastCount = context.getSharedPreferences("boot", Context.MODE_PRIVATE).getLong("last_boot_count", 0);

        long bootCount = getBootCount(context);

        // When the boot count is unavailable, nothing is stored, so every call reports a new boot.
        if (bootCount == -1) return true;
        boolean newBootFound = (bootCount != lastCount);

        //Boot complete - write indicator that we processed this BootCount.
        context.getSharedPreferences("boot", Context.MODE_PRIVATE).edit().putLong("last_boot_count", bootCount).apply();

        return newBootFound;
    }

    /**
     * Returns -1 when Settings.Global has no boot count.
     */
    private static long getBootCount(final Context context) {
        long bootCount = -1;
        try {
            bootCount = Settings.Global.getLong(
                    context.getContentResolver(),
                    Settings.Global.BOOT_COUNT);
        } catch (Settings.SettingNotFoundException e) {
            //Nothing we can do - return -1.
        }
        return bootCount;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootBroadcastReceiver", "Starting service after boot: " + NotifyingService.IS_RUNNING + " :" + intent);
        // Duplicate boot broadcasts are filtered only on Android N and later.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Utilities.isAndroidNorLater()) {
            //Ignore the intent if this boot was already processed
            if (!didBootIdChange(context)) {
                Log.d("BootBroadcastReceiver", "Boot ID didn't change - ignoring intent as we've already processed it");
                return;
            }
        }

        //Clear cached stats on reboot
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The kwstat reference files are kept only on N or later when BATTERY_STATS is
            // granted. Otherwise they are deleted.
            if ((Utilities.isAndroidNorLater() && context.getPackageManager().checkPermission(Manifest.permission.BATTERY_STATS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) || !Utilities.isAndroidNorLater()) {
                context.deleteFile("kwstat_ref_lastfullcharge");
                context.deleteFile("kwstat_ref_lastunplugged");
            }
        }

        //See if we should start on boot
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean serviceShouldStartOnBoot = preferences.getBoolean("preferences_startup_service_title", true);

        //Get stats since title - if on stats since custom ref or screen off, revert to the setting used before that
        String title = preferences.getString("preferences_stats_since_title", "stats_since_unplugged");
        // Custom-reference and screen-off modes do not survive a reboot. The earlier setting is
        // restored, and it is limited to unplugged or full charge.
        if ("stats_since_custom_ref".equals(title) || "stats_since_screen_off".equals(title)) {
            String beforeSS = preferences.getString("preferences_stats_since_before_custom", "stats_since_unplugged");
            if (!"stats_since_unplugged".equals(beforeSS) && !"stats_since_full_charge".equals(beforeSS)) {
                beforeSS = "stats_since_unplugged";
            }
            // commit() writes synchronously, so the restored setting is stored before the service
            // is started below.
            preferences.edit().putString("preferences_stats_since_title", beforeSS).commit();
            NotifyingService.STAT_REF = null;
        }

        //Clear screen off and stats cache
        context.deleteFile("stat_ref_cache.bin");
        context.deleteFile("stat_ref_screen_off.bin");

        // On Q and later, a running service captures stats since charged as the new unplugged
        // reference. Without the service, the old reference file is deleted so it is not reused.
        if (Utilities.isAndroidQorLater() && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (NotifyingService.IS_RUNNING && NotifyingService.getInstance() != null) {
                Log.d(NotifyingService.TAG, "System rebooted - gathering new unplugged reference");
                StatBean statsForReference = NotifyingService.getInstance().getStats(NotifyingService.BatteryStatsConstants.STATS_SINCE_CHARGED, false, true);
                if (!statsForReference.isEmpty) {
                    //Save
                    statsForReference.writeToFile(MyApplication.getInstance().getApplicationContext(), "stat_ref_since_unplugged.bin");
                    NotifyingService.LATEST_STATS_UNPLUGGED_REF = statsForReference;
                } else {
                    Log.e(NotifyingService.TAG, "Yikes - we didn't get any stats for unplugged reference - that is bad!!!!  From bootbroadcast");
                }
            } else
                context.deleteFile("stat_ref_since_unplugged.bin"); //delete the last unplugged reference in case service isn't running
        }

        //Record plug date and level
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
            int motorolaBatteryPct = Utilities.getMotorolaPercentDrain();
            // The Motorola percentage is used when it is 0 or more. Otherwise level/scale*100 is
            // used; for example, level 90 with scale 200 gives 45.
            int currPlugLevel = motorolaBatteryPct < 0 ? (int) (batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0 / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) : motorolaBatteryPct;
            SharedPreferences.Editor editor = preferences.edit();
            // elapsedRealtime restarts at boot, so the plug time is measured from this boot.
            editor.putLong("setting_last_plug_time", SystemClock.elapsedRealtime());
            editor.putInt("setting_last_plug_level", currPlugLevel);
            editor.commit();
        }

        //Not running and shouldn't start - get out!
        if (!serviceShouldStartOnBoot && !NotifyingService.IS_RUNNING) return;

        Intent svc = new Intent(context, NotifyingService.class);
        if (Utilities.isAndroidOorLater()) {
            context.startForegroundService(svc);
        } else
            context.startService(svc);
    }
}
