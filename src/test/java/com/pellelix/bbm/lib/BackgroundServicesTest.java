/*
 * Drives the app's background pieces the way the system would. A WorkManager worker restarts the
 * notifying service or cancels itself, an alarm-started service hands its check to a bound
 * NotifyingService, and a DashClock extension publishes the service's latest data. setUp gives
 * each test a fresh WorkManager by clearing its statics before running the initializer provider.
 * tearDown resets NotifyingService's statics so one test's state does not reach the next. Work on
 * background threads is awaited by polling with waitFor.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.pellelix.bbm.lib.widget.AlarmPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        resetWorkManager();
        // The statics are cleared first, so this initializer builds an instance for this test's
        // application.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.pellelix.bbm.pro.workmanager-init");
    }

    @After
    public void tearDown() {
        // The service's statics outlive a test; clearing the running flag and cached data keeps
        // the next test from reading them.
        NotifyingService.IS_RUNNING = false;
        NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA = null;
        NotifyingService.LATEST_BATTERY_INTENT = null;
        resetWorkManager();
    }

    /** WorkManager keeps its instance in statics that outlive each test's application. */
    private static void resetWorkManager() {
        // Both the delegated and the default instance are cleared, so neither one can be returned
        // for the next application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /** Runs the main looper until the condition holds; the work itself runs on other threads. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 3000 tries 20 ms apart, about 60 seconds of sleeping in all, before the test
        // fails.
        for (int i = 0; i < 3000; i++) {
            // Idling first delivers main-thread callbacks that the background work posted, then
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the worker that startWorker scheduled, as the job scheduler does when its period comes round. */
    private WorkInfo runScheduledWorker(final Callable<Boolean> done) throws Exception {
        // startWorker enqueues the unique work; its first WorkInfo is then started directly
        // instead of waiting for the period.
        NotifyingServiceWorker.startWorker(app);
        final WorkManager workManager = WorkManager.getInstance(app);
        final WorkInfo scheduled = workManager.getWorkInfosForUniqueWork("NotifyingServiceRestart").get().get(0);
        ((WorkManagerImpl) workManager).startWork(scheduled.getId().toString());
        waitFor(done);
        return workManager.getWorkInfoById(scheduled.getId()).get();
    }

    @Test
    public void workerRestartsStoppedService() throws Exception {
        // peek rather than get, so the polled condition leaves the request queued for the
        // assertion below.
        runScheduledWorker(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifyingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void workerCancelsItselfWhenStartupIsOff() throws Exception {
        // With the startup preference off, the worker must cancel its own unique work and start
        // nothing.
        prefs.edit().putBoolean("preferences_startup_service_title", false).commit();
        final WorkManager workManager = WorkManager.getInstance(app);
        runScheduledWorker(() -> workManager.getWorkInfosForUniqueWork("NotifyingServiceRestart").get().get(0).getState() == WorkInfo.State.CANCELLED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmIntentServiceHandsTheAlarmCheckToTheService() throws Exception {
        AlarmPreference.AlarmPreferenceSetting alarm = new AlarmPreference.AlarmPreferenceSetting();
        // Type DISCHARGING at 50: the battery state below reports 45 % and unplugged, so the
        // condition is met.
        alarm.setConditionType(AlarmPreference.ConditionType.DISCHARGING);
        alarm.setConditionValue(50);
        prefs.edit().putString("preferences_alarm_set", alarm.toString()).commit();
        NotifyingService service = Robolectric.buildService(NotifyingService.class).create().get();
        // Supplies the battery state the alarm check reads, without sending a broadcast.
        NotifyingService.LATEST_BATTERY_INTENT = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Registered so the bindService call made from AlarmIntentService's worker thread gets
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotifyingService.class), service.onBind(new Intent()));

        // The alarm manager starts it; it binds the service from its worker thread.
        Robolectric.buildService(AlarmIntentService.class, new Intent(app, AlarmIntentService.class))
                .create().startCommand(0, 1);

        // The channel id is the alarm id in hexadecimal; for example, id 42 gives "2a", as in
        // NotifyingServiceTest.
        final String channel = Long.toHexString(alarm.getID());
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check runs on a worker thread and may post after startCommand returns, so all
        // notifications are scanned on each poll.
        waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (channel.equals(n.getChannelId())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void dashClockGetsTheServiceDataAndSettingsChangesRefreshTheNotification() throws Exception {
        // DashClock's part: its package, with its signature, calls the extension's binder.
        int dashClockUid = 10099;
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = "net.nurik.roman.dashclock";
        // The signature is read from DashClockExtension's own static field, so the installed
        // package carries the one the extension library compares against.
        dashClock.signatures = new Signature[]{ReflectionHelpers.getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE")};
        shadowOf(app.getPackageManager()).installPackage(dashClock);
        shadowOf(app.getPackageManager()).setPackagesForUid(dashClockUid, dashClock.packageName);
        ShadowBinder.setCallingUid(dashClockUid);

        // A copy-on-write list, because publishUpdate may run on the extension's thread while the
        // test polls its size.
        final List<ExtensionData> published = new CopyOnWriteArrayList<>();
        IExtensionHost host = new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(ExtensionData data) {
                // Null is replaced with an empty ExtensionData so every call still adds one entry
                // to the count.
                published.add(data == null ? new ExtensionData() : data);
            }

            @Override
            public void addWatchContentUris(String[] uris) {
            }

            @Override
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
            }

            @Override
            public void removeAllWatchContentUris() {
            }
        };
        // Goes through asInterface on the service's binder, as a client would, instead of calling
        // the service directly.
        IExtension extension = IExtension.Stub.asInterface(Robolectric.buildService(MyDashClockExtension.class)
                .create().get().onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
        extension.onInitialize(host, false);
        assertTrue(MyDashClockExtension.IS_INITIALIZED);

        ExtensionData data = new ExtensionData().visible(true).status("45%");
        // The extension is expected to publish this exact object, which assertSame checks.
        NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA = data;
        extension.onUpdate(DashClockExtension.UPDATE_REASON_PERIODIC);
        waitFor(() -> published.size() == 1);
        assertSame(data, published.get(0));
        // A periodic update must send no broadcast; only the settings-changed update below asks
        // the service to rebuild.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        extension.onUpdate(DashClockExtension.UPDATE_REASON_SETTINGS_CHANGED);
        waitFor(() -> published.size() == 2);
        // getBroadcastIntents keeps every broadcast sent; given the empty check above, index 0 is
        // the one sent after the settings change.
        assertEquals("com.pellelix.bbm.NotifyingService.ACTION_UPDATE_NOTIFICATION",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
