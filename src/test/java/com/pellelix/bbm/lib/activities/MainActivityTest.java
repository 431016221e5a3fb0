/*
 * Covers MainActivity's startup and buttons: starting it launches NotifyingService and enqueues
 * unique work, the screen buttons open their activities, and the device-stat buttons put a
 * StatBean into the StatBeanSharer singleton before opening AppDetailActivity with a mode extra.
 * The stat handed over is NotifyingService's static LATEST_STATS, reduced by STAT_REF when that is
 * set, and the held-awake button also passes the tracker's history. Because these statics and the
 * sharer outlive a test, tearDown clears them together with the WorkManager delegate.
 */
package com.pellelix.bbm.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // A fresh WorkManager on an in-memory database for each test, in place of its provider.
        Configuration configuration = new Configuration.Builder().build();
        // Installed before the activity is built, because starting MainActivity already enqueues
        // the work the first test checks.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // setup() runs the whole startup, so the service start and the queued work exist before
        // any test body runs.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NotifyingService.LATEST_STATS = null;
        NotifyingService.STAT_REF = null;
        StatBeanSharer.getInstance().clearBeans();
        // Removing the delegate lets the next setUp install a fresh one.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void startStartsServiceAndEnqueuesWorker() throws Exception {
        // No click is needed: starting the activity already started the service.
        Intent service = shadowOf(mActivity).getNextStartedService();
        assertEquals(NotifyingService.class.getName(), service.getComponent().getClassName());

        // get() waits on the query; a single ENQUEUED entry under NotifyingServiceRestart shows
        // the work was queued exactly once.
        List<WorkInfo> work = WorkManager.getInstance(mActivity).getWorkInfosForUniqueWork("NotifyingServiceRestart").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void screenButtonsStartTheirActivities() {
        int[] buttons = {R.id.idAppPowerListButton, R.id.idPowerProfileButton, R.id.idWidgetSettingsButton};
        Class[] targets = {ProcSuckMonActivity.class, AdvancedViewActivity.class, PreferencesWidgetSettingsActivity.class};
        for (int i = 0; i < buttons.length; ++i) {
            mActivity.findViewById(buttons[i]).performClick();
            // Each call takes the next started intent off the queue, so every pass sees only the
            // launch its own click caused.
            Intent started = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(targets[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void deviceButtonsHandServiceStatsToAppDetail() {
        // The first level, 80, is in place before the service is created.
        mActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
        // A level change gives the tracker a history record.
        mActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 79).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Runs queued main-looper work so the second broadcast has reached the service before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        StatBean latest = NotifyingService.LATEST_STATS;
        assertNotNull(latest);
        assertFalse(NotifyingService.STAT_TRACKER.getHistoryItems().isEmpty());

        int[] buttons = {R.id.idScreenStatButton, R.id.idWifiStatButton, R.id.idRadioStatButton, R.id.idHeldAwakeStatButton};
        String[] modes = {"is_screen_stat", "is_wifi_stat", "is_radio_stat", "is_held_awake_stat"};
        for (int i = 0; i < buttons.length; ++i) {
            // Cleared on every pass, so assertSame proves this click put the bean there.
            StatBeanSharer.getInstance().clearBeans();
            mActivity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra(modes[i], false));
            // With no STAT_REF set, the bean handed over is LATEST_STATS itself.
            assertSame(latest, StatBeanSharer.getInstance().getStatBean());
        }
        // Held awake also takes the tracker's history.
        assertEquals(NotifyingService.STAT_TRACKER.getHistoryItems(), StatBeanSharer.getInstance().getHistoryItems());
        // Destroying the service ends it before tearDown clears the statics.
        service.destroy();
    }

    @Test
    public void deviceButtonsHandStatsSinceTheReference() {
        // The statics are set directly, with no service: 5000 − 2000 = 3000 ms of screen-on time
        // should be handed over.
        StatBean latest = new StatBean();
        latest.screenOnMs = 5000;
        NotifyingService.LATEST_STATS = latest;
        NotifyingService.STAT_REF = new StatBean();
        NotifyingService.STAT_REF.screenOnMs = 2000;

        mActivity.findViewById(R.id.idScreenStatButton).performClick();
        assertEquals(3000, StatBeanSharer.getInstance().getStatBean().screenOnMs);
    }
}
