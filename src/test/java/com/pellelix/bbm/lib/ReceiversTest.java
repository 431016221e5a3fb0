/*
 * Drives the app's broadcast receivers through Robolectric: boot completion, power connect and
 * disconnect, and widget update and resize. Each test sets up state in default shared preferences,
 * in files under the app's files dir, or in NotifyingService's static fields. It then sends a
 * broadcast and checks which files were deleted or written, which preferences changed and whether
 * NotifyingService was started. A sticky ACTION_BATTERY_CHANGED set before every test gives the
 * receivers a battery level to record. The static fields are cleared after each test.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Level 57 of scale 100, which level/scale*100 in floating point would record as 56 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        // NotifyingService keeps this state in static fields, which would otherwise carry one
        // test's running flag, tracker or references into the next.
        NotifyingService.IS_RUNNING = false;
        NotifyingService.STAT_TRACKER = null;
        NotifyingService.STAT_REF = null;
        NotifyingService.KWSTAT_REF = null;
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the delivery on the main looper. Idling the looper runs the
        // receivers before the caller asserts anything.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(String... names) throws Exception {
        for (String name : names) {
            // createNewFile returns false for a file that already exists, so a leftover file from
            // an earlier step fails here instead of going unnoticed.
            assertTrue(new File(app.getFilesDir(), name).createNewFile());
        }
    }

    private boolean exists(String name) {
        return new File(app.getFilesDir(), name).exists();
    }

    /** Robolectric grants every permission the app requests, so a denied one is taken off the list. */
    private void denyBatteryStats() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app's manifest must request BATTERY_STATS; otherwise indexOf returns -1 and the
        // write throws. The entry is overwritten in place, and the assertion confirms the
        // permission now reads as denied.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.BATTERY_STATS)] = "";
        assertEquals(PackageManager.PERMISSION_DENIED, app.getPackageManager().checkPermission(Manifest.permission.BATTERY_STATS, app.getPackageName()));
    }

    private static void assertStarted(Intent started) {
        assertNotNull(started);
        assertEquals(NotifyingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootResetsReferencesRecordsPlugAndStartsService() throws Exception {
        // The boot count set here is expected back as last_boot_count, and the second broadcast
        // below is ignored because of it.
        Settings.Global.putLong(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        // Without BATTERY_STATS the kernel wakelock reference files are deleted on boot as well.
        // The next test, which keeps the permission, sees kwstat_ref_lastunplugged survive.
        denyBatteryStats();
        touch("kwstat_ref_lastfullcharge", "kwstat_ref_lastunplugged", "stat_ref_cache.bin",
                "stat_ref_screen_off.bin", "stat_ref_since_unplugged.bin");
        // With the custom reference selected, boot restores the mode that was saved before it,
        // here full charge.
        prefs.edit().putString("preferences_stats_since_title", "stats_since_custom_ref")
                .putString("preferences_stats_since_before_custom", "stats_since_full_charge").commit();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        for (String name : new String[]{"kwstat_ref_lastfullcharge", "kwstat_ref_lastunplugged",
                "stat_ref_cache.bin", "stat_ref_screen_off.bin", "stat_ref_since_unplugged.bin"}) {
            assertFalse(name, exists(name));
        }
        assertEquals("stats_since_full_charge", prefs.getString("preferences_stats_since_title", null));
        // 57 is the sticky battery broadcast from setUp, level 57 of scale 100.
        assertEquals(57, prefs.getInt("setting_last_plug_level", -1));
        assertTrue(prefs.contains("setting_last_plug_time"));
        assertEquals(7, app.getSharedPreferences("boot", Context.MODE_PRIVATE).getLong("last_boot_count", 0));
        assertStarted(shadowOf(app).getNextStartedService());

        // The same boot delivered again is ignored.
        touch("stat_ref_cache.bin");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(exists("stat_ref_cache.bin"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootKeepsKernelReferencesWithBatteryStatsAndHonoursStartupSetting() throws Exception {
        touch("kwstat_ref_lastunplugged");
        // A stats-since mode from before the custom one that is neither unplugged nor full charge
        // falls back to unplugged.
        prefs.edit().putBoolean("preferences_startup_service_title", false)
                .putString("preferences_stats_since_title", "stats_since_screen_off")
                .putString("preferences_stats_since_before_custom", "stats_since_screen_off").commit();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(exists("kwstat_ref_lastunplugged"));
        assertEquals("stats_since_unplugged", prefs.getString("preferences_stats_since_title", null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootWithRunningServiceTakesNewUnpluggedReferenceAndKeepsItRunning() {
        prefs.edit().putBoolean("preferences_startup_service_title", false).commit();
        // Creating the service stands for one that is already running at boot. Clearing the
        // unplugged reference and deleting its file lets the assertions show that boot wrote a
        // fresh one.
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
        NotifyingService.LATEST_STATS_UNPLUGGED_REF = null;
        app.deleteFile("stat_ref_since_unplugged.bin");

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(exists("stat_ref_since_unplugged.bin"));
        assertNotNull(NotifyingService.LATEST_STATS_UNPLUGGED_REF);
        assertStarted(shadowOf(app).getNextStartedService());
        // Destroying the service keeps it from outliving this test.
        service.destroy();
    }

    @Test
    public void powerChangesAreRecordedOnlyWhileServiceIsStopped() {
        // The tracker plans its disk writes from the uptime, which a device has had for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        StatTrackerBean tracker = StatTrackerBean.readFromDisk(app, 57, false);
        NotifyingService.STAT_TRACKER = tracker;
        // Clearing the preferences means every contains check below only sees what the broadcasts
        // write.
        prefs.edit().clear().commit();

        // Plugging in records the plug level in the preferences and in the tracker. It writes no
        // unplug level and no kernel reference.
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(57, prefs.getInt("setting_last_plug_level", -1));
        assertFalse(prefs.contains("setting_last_unplug_level"));
        assertEquals(57, tracker.getBattLevelAtPlug());
        assertFalse(exists("kwstat_ref_lastunplugged"));

        // At 57 %, below the 90 % threshold, unplugging writes only the since-unplugged kernel
        // reference and not the full-charge one.
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(57, prefs.getInt("setting_last_unplug_level", -1));
        assertTrue(exists("kwstat_ref_lastunplugged"));
        assertFalse(exists("kwstat_ref_lastfullcharge"));
        // The tracker is written to disk a little later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(exists("latest_stats"));

        // Unplugged at 90 % or more: also the reference since the last full charge.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 180).putExtra(BatteryManager.EXTRA_SCALE, 200));
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(exists("kwstat_ref_lastfullcharge"));

        prefs.edit().clear().commit();
        // With the service flagged as running, the receiver leaves recording to the service, so
        // the cleared preferences stay empty.
        NotifyingService.IS_RUNNING = true;
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertFalse(prefs.contains("setting_last_unplug_level"));
    }

    @Test
    public void widgetUpdateAndResizeStartTheService() {
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{3}));
        assertStarted(shadowOf(app).getNextStartedService());

        // Options changes reach the provider as an explicit broadcast.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        // Calling onReceive directly delivers the options-changed intent to this provider for
        // widget 3 with a 200 minimum width, and a service start is still expected.
        new AppWidgetProviderBigCircle().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, AppWidgetProviderBigCircle.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        assertStarted(shadowOf(app).getNextStartedService());
    }
}
