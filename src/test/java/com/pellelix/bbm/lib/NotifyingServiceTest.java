/*
 * Runs NotifyingService under Robolectric and checks what it produces from battery broadcasts,
 * screen and power events, phone state and saved alarms. Those outputs are its foreground
 * notification, the stat tracker and StatBean figures, files under filesDir, widget views,
 * DashClock data and alarm notifications. Tests send sticky ACTION_BATTERY_CHANGED broadcasts
 * through sendBattery and idle the main looper, so the service's receivers run before each
 * assertion. start() creates and starts the service through mController. tearDown destroys the
 * service if it is still running, then clears WorkManager's static instance and
 * NotifyingService.STAT_REF.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.pellelix.bbm.ProcFsShadowProcess;
import com.pellelix.bbm.lib.activities.AppDetailActivity;
import com.pellelix.bbm.lib.activities.MainActivity;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotifyingServiceTest {

    private Application mApp;
    /**
     * Set by start() or directly by a test. tearDown destroys through it only while IS_RUNNING, so
     * a service that a test already destroyed is not destroyed again.
     */
    private ServiceController<NotifyingService> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // plays the host's part: the Android build merges this provider in and the system starts it
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.pellelix.bbm.pro.workmanager-init");
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null && NotifyingService.IS_RUNNING) {
            mController.destroy();
        }
        // WorkManager keeps its instance in statics that outlive each test's application
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        // STAT_REF is static, so a reference set by one test, such as the screen-off mode test,
        // would otherwise be seen by the next.
        NotifyingService.STAT_REF = null;
    }

    private void sendBattery(int level, int plugged, int status, int health) {
        // Sticky, so a service started afterwards still gets this state when it registers.
        // Temperature 305 is in tenths of a degree Celsius (30.5 °C) and voltage 4100 is in
        // millivolts, which the widget shows as "4.10 V".
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // Idling delivers the broadcast to the registered receivers now, so the caller can assert
        // straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendDischarging(int level) {
        // Unplugged (plug 0), discharging and healthy: the usual state for the tests that only
        // vary the level.
        sendBattery(level, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    private void send(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's fake clock, running everything that falls due; the service's
     * timers measure this fake time.
     */
    private static void idleMinutes(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /** Clicks a launcher button and opens the AppDetailActivity it starts: its table, cells joined by '|'. */
    private static String detailTable(int buttonId) {
        // Builds a fresh MainActivity each call. The button click queues an AppDetailActivity
        // intent, which is then built with that intent's extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TableLayout table = detail.findViewById(R.id.appDetailTable);
        StringBuilder sb = new StringBuilder();
        // Every child of the table adds a newline, whether it is a row or not, and each cell is
        // followed by '|', so a row with cells A, B, C reads "A|B|C|". Every cell must be a
        // TextView.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) table.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    sb.append(((TextView) row.getChildAt(j)).getText()).append('|');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private NotifyingService start() {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as a first
        // startService would.
        mController = Robolectric.buildService(NotifyingService.class, new Intent(mApp, NotifyingService.class)).create().startCommand(0, 1);
        return mController.get();
    }

    @Test
    public void startPostsForegroundNotificationWithLevelAndStopsCleanly() throws Exception {
        // Sent before start; because it is sticky, the service sees it on registering, so the
        // first notification already shows 57 %.
        sendDischarging(57);
        NotifyingService service = start();

        assertTrue(NotifyingService.IS_RUNNING);
        assertSame(service, NotifyingService.getInstance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Battery 57%", notification.extras.getString(Notification.EXTRA_TITLE));
        // With the default settings the small icon is the theme-3 icon for the exact percent,
        // batt_theme3_57 here, and a charging icon once plugged.
        assertEquals(R.drawable.batt_theme3_57, notification.getSmallIcon().getResId());
        // The channel named by the notification must have been created in the notification
        // manager.
        assertNotNull(((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));

        sendBattery(58, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Battery 58%", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.batt_theme3_charging, notification.getSmallIcon().getResId());

        // the watchdog worker is scheduled because preferences_startup_service_title defaults to on
        assertEquals(1, WorkManager.getInstance(mApp).getWorkInfosForUniqueWork("NotifyingServiceRestart").get().size());

        File trackerFile = new File(mApp.getFilesDir(), "latest_stats");
        // Deleted first, so its existence after destroy shows the service writes the tracker file
        // while shutting down.
        trackerFile.delete();
        mController.destroy();
        assertFalse(NotifyingService.IS_RUNNING);
        assertNull(NotifyingService.getInstance());
        // Destroy clears the static tracker as well as the instance and the running flag.
        assertNull(NotifyingService.STAT_TRACKER);
        assertTrue(trackerFile.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noWatchdogWhenStartupServiceIsOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("preferences_startup_service_title", false).commit();
        sendDischarging(50);
        start();
        // Unlike the first test, no NotifyingServiceRestart work is enqueued at all.
        assertEquals(0, WorkManager.getInstance(mApp).getWorkInfosForUniqueWork("NotifyingServiceRestart").get().size());
    }

    @Test
    public void plugAndUnplugReachTrackerOnceAndTheFiles() {
        // writeToDisk only schedules its delayed write once uptime is past 5 s, as on a device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        sendDischarging(80);
        start();

        // both the power broadcast and the battery intent tell of the plug; it must count once
        sendDischarging(70);
        // Sent between the discharging reading and the charging one, so both plug signals arrive
        // for the same level of 70 %.
        send(Intent.ACTION_POWER_CONNECTED);
        sendBattery(70, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // The plug level is 70, and the base since charge is the drop from the starting 80 to 70,
        // which is 10.
        assertEquals(70, NotifyingService.STAT_TRACKER.getBattLevelAtPlug());
        assertEquals(10, NotifyingService.STAT_TRACKER.getBattLevelBaseSinceCharge());
        assertFalse(NotifyingService.LATEST_STATS.onBattery);

        // Unplugged again at 75 %: the level is stored as the last unplug level, and a new
        // unplugged reference is kept in memory and written to both reference files.
        sendDischarging(75);
        assertEquals(75, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("setting_last_unplug_level", 0));
        assertTrue(NotifyingService.LATEST_STATS.onBattery);
        assertNotNull(NotifyingService.LATEST_STATS_UNPLUGGED_REF);
        assertTrue(new File(mApp.getFilesDir(), "stat_ref_since_unplugged.bin").exists());
        assertTrue(new File(mApp.getFilesDir(), "kwstat_ref_lastunplugged").exists());

        File trackerFile = new File(mApp.getFilesDir(), "latest_stats");
        trackerFile.delete();
        // Six seconds covers the 5 s write delay after the unplug; the file was deleted after the
        // unplug, so it can only reappear through the delayed write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(trackerFile.exists());
    }

    @Test
    public void getStatsComesFromTheTracking() {
        sendDischarging(90);
        NotifyingService service = start();
        // Robolectric's screen is on, so the tracker starts the screen timer at 90 %
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        sendDischarging(86);
        // The screen goes off only after the drop from 90 to 86, so all 4 % and the full 10
        // minutes count as screen-on, and none as screen-off.
        send(Intent.ACTION_SCREEN_OFF);

        StatBean stats = service.getStats();
        assertSame(stats, NotifyingService.LATEST_STATS);
        assertFalse(stats.isEmpty);
        // The figures come from the service's own tracking, not from Android's battery stats.
        assertFalse(stats.isBasedOnAndroidStats);
        assertEquals(Duration.ofMinutes(10).toMillis(), stats.screenOnMs);
        assertEquals(4, stats.dischargeScreenOn);
        assertEquals(0, stats.dischargeScreenOff);
        assertEquals(86, stats.currBatLevel);
        assertEquals(90, stats.batStartLevel);
        assertTrue(stats.batRealtimeSinceMs >= stats.screenOnMs);
        // 4 % in the time so far leaves 86 % for 21.5 times that
        assertEquals(stats.batRealtimeSinceMs * 86 / 4, stats.estTimeLeftMs);
        BatteryAveragePowerStats power = BatteryAveragePowerStats.getInstance(false, service);
        // Power is milliseconds times the profile's screen-on average divided by 3,600,000 ms per
        // hour; for example, 600,000 ms at an average of 300 gives 50.
        assertEquals(stats.screenOnMs * power.getScreenOn() / 3600000.0, stats.screenOnPower, 1e-9);
        for (StatTrackerBean.AppStatTracker app : NotifyingService.STAT_TRACKER.getAppStatTrackers()) {
            double cpuMs = app.getCpuTime(StatTrackerBean.EStatsSince.UNPLUGGED);
            // Each tracked app's CPU time since unplug must match its StatBean entry exactly, and
            // its power is that time times the CPU-active average per hour.
            assertEquals(cpuMs, stats.appStats.get(app.getUid()).cpuUsageMs, 0);
            assertEquals(cpuMs * power.getCpuActiveAverage() / 3600000.0, stats.appStats.get(app.getUid()).appPower, 1e-9);
        }

        // a screen-off while the timer is off adds nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The since-charged figures still show 10 minutes of screen-on after 5 more minutes with
        // the screen off.
        assertEquals(Duration.ofMinutes(10).toMillis(), service.getStats(NotifyingService.BatteryStatsConstants.STATS_SINCE_CHARGED, false).screenOnMs);
    }

    @Test
    public void phoneStateDrivesRadioDataAndCallTimers() {
        // Granted before start, since the listener this test drives is the one the service
        // registers.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        sendDischarging(90);
        NotifyingService service = start();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        PhoneStateListener listener = telephony.getListener();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        ServiceState powerOff = new ServiceState();
        powerOff.setState(ServiceState.STATE_POWER_OFF);

        // The timeline runs: 10 min out of service, 2 min in a call, 4 min in service, 4 min with
        // data connected, then 10 min powered off.
        idleMinutes(10);
        telephony.setServiceState(inService);
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idleMinutes(2);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleMinutes(4);
        // Android tells the data state through both callbacks
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        idleMinutes(4);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
        telephony.setServiceState(powerOff);
        idleMinutes(10);

        // Only the 2-minute off-hook span counts as phone on.
        assertEquals(Duration.ofMinutes(2).toMillis(), service.getStats().phoneOnMs);
        String table = detailTable(R.id.idRadioStatButton);
        // Phone-on in the radio table is 600 s, the 2 + 4 + 4 minutes in service. Data enabled is
        // 240 s, the 4 minutes connected, even though each data state arrived through two
        // callbacks.
        assertTrue(table, table.contains(mApp.getString(R.string.appdetail_phoneon) + "|" + Utilities.createTimeString(600, mApp) + "|"));
        assertTrue(table, table.contains(mApp.getString(R.string.appdetail_data_enabled) + "|" + Utilities.createTimeString(240, mApp) + "|"));

        // unregistered on destroy: a later change no longer reaches the service, whose tracker is gone
        mController.destroy();
        telephony.setServiceState(inService);
    }

    @Test
    public void heldAwakeDrainCountsTheFirstDropAfterUnplug() {
        // Full and on AC at start, then unplugged at 100 % with the screen off, so both drops, to
        // 99 and to 98, happen with the screen off.
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD);
        start();
        sendDischarging(100);
        send(Intent.ACTION_SCREEN_OFF);
        idleMinutes(10);
        sendDischarging(99);
        idleMinutes(10);
        sendDischarging(98);
        idleMinutes(5);

        String table = detailTable(R.id.idHeldAwakeStatButton);
        // The label is followed by two cells reading "0% / 2%". The 2 % includes the first drop
        // after unplug, from 100 to 99, which the test name says must be counted.
        assertTrue(table, table.contains(mApp.getString(R.string.appdetail_discharge_screen_off_label) + "|0% / 2%|0% / 2%|"));
    }

    @Test
    @Config(shadows = ProcFsShadowProcess.class)
    public void appStatsComeFromThisMachinesProcesses() throws Exception {
        sendDischarging(80);
        start();
        // this JVM burns 200 ms of CPU after the unplug reading, which /proc counts in 10 ms ticks
        long spinUntilNs = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() + 200000000L;
        // 200,000,000 ns is 200 ms of this thread's CPU time, about 20 ticks at 10 ms each in
        // /proc; the assert below accepts 180 ms or more to allow for tick rounding.
        while (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() < spinUntilNs) {
            Thread.onSpinWait();
        }
        // The next battery reading makes the service build LATEST_STATS, including CPU time per
        // uid since the reading at 80 %.
        sendDischarging(79);

        // The owner of /proc/self is this JVM's uid, the key under which its process must appear.
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        StatBean.AppStatBean app = NotifyingService.LATEST_STATS.appStats.get(uid);
        assertNotNull(NotifyingService.LATEST_STATS.appStats.keySet().toString(), app);
        // One of the uid's process names must contain "java", the name this JVM's process shows in
        // /proc.
        assertTrue(app.appProcNames.toString(), app.appProcNames.toString().contains("java"));
        assertTrue(String.valueOf(app.cpuUsageMs), app.cpuUsageMs >= 180);
    }

    @Test
    public void screenOffModeKeepsItsReferenceAcrossRestarts() {
        // stats_since_screen_off makes the last screen-off, instead of the unplug, the reference
        // point.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("preferences_stats_since_title", "stats_since_screen_off").commit();
        sendDischarging(60);
        start();
        // No reference exists until the first screen-off.
        assertNull(NotifyingService.STAT_REF);
        send(Intent.ACTION_SCREEN_OFF);
        assertNotNull(NotifyingService.STAT_REF);
        assertTrue(new File(mApp.getFilesDir(), "stat_ref_screen_off.bin").exists());

        mController.destroy();
        // The static is cleared as a new process would start without it, so the restarted service
        // must load the reference back from stat_ref_screen_off.bin.
        NotifyingService.STAT_REF = null;
        start();
        assertNotNull(NotifyingService.STAT_REF);
    }

    @Test
    public void getStatsIsEmptyWithoutTracking() {
        NotifyingService service = start();
        // Clearing the static tracker after start leaves the service running with nothing tracked.
        NotifyingService.STAT_TRACKER = null;
        // The three-argument form must return a non-null StatBean flagged isEmpty, not null.
        StatBean stats = service.getStats(NotifyingService.BatteryStatsConstants.STATS_SINCE_CHARGED, false, true);
        assertNotNull(stats);
        assertTrue(stats.isEmpty);
    }

    @Test
    public void bindingFromAnActivityHandsOutTheServiceInTheForeground() {
        sendDischarging(44);
        // Created and bound but never started, so the foreground notification checked below comes
        // from the binding path alone.
        mController = Robolectric.buildService(NotifyingService.class).create().bind();
        NotifyingService service = mController.get();
        IBinder binder = service.onBind(new Intent(mApp, NotifyingService.class));
        // Robolectric hands this binder to any bindService for the component; it is the service's
        // own binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, NotifyingService.class), binder);

        final NotifyingService[] bound = new NotifyingService[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.bindService(new Intent(activity, NotifyingService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is the in-process NotifyingServiceBinder, so it is cast directly
                // instead of going through an AIDL interface.
                bound[0] = ((NotifyingService.NotifyingServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so bound[0] is set only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(service, bound[0]);
        assertEquals("Battery 44%", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void widgetGetsRemoteViewsAfterOnUpdate() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("preferences_widget_show_voltage", true)
                .putBoolean("preferences_widget_background_transparent", true).commit();
        sendDischarging(63);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        // Creating the widget runs the provider's onUpdate, which only asks for the service; the
        // views are filled once the service runs.
        int widgetId = widgets.createWidget(AppWidgetProviderBigCircle.class, R.layout.widget_battery);

        // onUpdate asks for the service; start what it asked for
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(NotifyingService.class.getName(), started.getComponent().getClassName());
        mController = Robolectric.buildService(NotifyingService.class, started).create().startCommand(0, 1);

        View view = widgets.getViewFor(widgetId);
        assertEquals("63%", ((TextView) view.findViewById(R.id.widget_level)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_voltage).getVisibility());
        // The 4100 mV from sendBattery is shown in volts with two decimals.
        assertEquals("4.10 V", ((TextView) view.findViewById(R.id.widget_voltage)).getText().toString());
        // The temperature preference is left unset, and its view is expected to be GONE.
        assertEquals(View.GONE, view.findViewById(R.id.widget_temperature).getVisibility());
        // The transparent-background preference paints the root view with a ColorDrawable of
        // Color.TRANSPARENT.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void dashClockDataFollowsTheLevel() {
        sendDischarging(40);
        start();
        // The status is the percent text, and the icon is the theme-3 icon for the same level.
        assertEquals("40%", NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA.status());
        assertEquals(R.drawable.batt_theme3_40, NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA.icon());

        sendDischarging(39);
        assertEquals("39%", NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA.status());

        // the extension's settings-changed update asks for a rebuild
        NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA = null;
        // The action makes the service rebuild the cleared data from its last battery state, 39 %,
        // without waiting for a new broadcast.
        send(NotifyingService.ACTION_UPDATE_NOTIFICATION);
        assertEquals(R.drawable.batt_theme3_39, NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA.icon());
    }

    @Test
    public void savedAlarmFiresWhenMetAndNotBeforeOrTwice() {
        // Setting fields are separated by "::" and saved settings are joined with ";;". The first
        // is type 1 at 25.0 with id 42, channel "2a". The second differs in its fifth field, has
        // id 43 (channel "2b"), and must never fire.
        AlarmPreference.AlarmPreferenceSetting alarm = new AlarmPreference.AlarmPreferenceSetting("1::25.0::null::true::true::42");
        AlarmPreference.AlarmPreferenceSetting disabled = new AlarmPreference.AlarmPreferenceSetting("1::50.0::null::true::false::43");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("preferences_alarm_set",
                alarm + ";;" + disabled).commit();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        sendDischarging(26);
        start();
        // Type 1 at 25.0 is not met at 26 %, so nothing is posted under tag "2a" with id 1.
        assertNull(notifications.getNotification("2a", 1));

        sendDischarging(25);
        Notification fired = notifications.getNotification("2a", 1);
        assertEquals("Battery down to 25%", fired.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("2a", fired.getChannelId());
        assertNull(notifications.getNotification("2b", 1));

        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("2a", 1);
        // After the notification is cancelled, a further drop to 24 % must not post it again,
        // because the alarm fires once each time its condition becomes met.
        sendDischarging(24);
        assertNull(notifications.getNotification("2a", 1));

        // it re-arms once the condition clears
        sendBattery(30, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // The charging reading at 30 % cleared the condition, so this unplugged 25 % fires the
        // alarm again.
        sendDischarging(25);
        assertNotNull(notifications.getNotification("2a", 1));

        // AlarmManager runs the checks through AlarmIntentService
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The scheduled alarm's PendingIntent targets AlarmIntentService, which does the checks
        // when the alarm goes off.
        assertEquals(AlarmIntentService.class.getName(), shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmConditionEdges() {
        // The cases fix each type's edges. Type 0 is met at 80 % plugged, but not at 79, and not
        // unplugged at 90. Type 1 is met at 25 unplugged, but not at 26, and not when plugged.
        // Type 2 is met at 37.0 but not at 36.9. Type 3 follows overheat health whatever the
        // temperature, and type 4 follows over-voltage.
        assertFalse(met("0::80.0", 79, true, 30, BatteryManager.BATTERY_HEALTH_GOOD));
        assertTrue(met("0::80.0", 80, true, 30, BatteryManager.BATTERY_HEALTH_GOOD));
        assertFalse(met("0::80.0", 90, false, 30, BatteryManager.BATTERY_HEALTH_GOOD));
        assertFalse(met("1::25.0", 26, false, 30, BatteryManager.BATTERY_HEALTH_GOOD));
        assertTrue(met("1::25.0", 25, false, 30, BatteryManager.BATTERY_HEALTH_GOOD));
        assertFalse(met("1::25.0", 10, true, 30, BatteryManager.BATTERY_HEALTH_GOOD));
        assertFalse(met("2::37.0", 50, false, 36.9, BatteryManager.BATTERY_HEALTH_GOOD));
        assertTrue(met("2::37.0", 50, true, 37.0, BatteryManager.BATTERY_HEALTH_GOOD));
        assertFalse(met("3::0.0", 50, false, 60, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE));
        assertTrue(met("3::0.0", 50, false, 30, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertFalse(met("4::0.0", 50, false, 30, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertTrue(met("4::0.0", 50, false, 30, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE));
    }

    private static boolean met(String condition, int level, boolean pluggedIn, double temperature, int health) {
        // Appends fixed trailing fields, so each case gives only type and value; the alarm id is 1
        // in every case.
        return NotifyingService.isAlarmMet(new AlarmPreference.AlarmPreferenceSetting(condition + "::null::true::true::1"), level, pluggedIn, temperature, health);
    }
}
