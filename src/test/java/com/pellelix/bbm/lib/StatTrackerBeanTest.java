/*
 * Exercises StatTrackerBean under Robolectric: history records and timer totals are written to the
 * app's private storage and read back, running timers are charged when power is connected, and a
 * saved file whose stored write time lies past the current clock is loaded. Tests share the static
 * NotifyingService.STAT_TRACKER, which the plug receiver acts on and tearDown clears, so one
 * test's tracker never carries into the next. Battery level reaches the code through a sticky
 * ACTION_BATTERY_CHANGED broadcast that plugEvent sends before calling
 * PowerChangedBroadcastReceiver directly.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StatTrackerBeanTest {

    /**
     * Robolectric's application context, used for the sticky broadcasts, the stats file and every
     * read and write of the tracker.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The plug test installs its tracker here for the receiver to update; leaving it set would
        // carry its timers into later tests.
        NotifyingService.STAT_TRACKER = null;
    }

    /** A thread without a Looper makes writeToDisk write at once. */
    private void writeNow(final StatTrackerBean tracker) throws InterruptedException {
        Thread writer = new Thread(() -> tracker.writeToDisk(context, 60));
        // Joining blocks until the write has finished, so a readFromDisk right after always finds
        // the file.
        writer.start();
        writer.join();
    }

    private void plugEvent(String action, int level) {
        // With scale 100 the level is the percentage itself, so the receiver reads, for example,
        // 75 as 75 %.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        // onReceive is called directly instead of through the broadcast system, so it runs at once
        // and the assertions after plugEvent already see its effects.
        new PowerChangedBroadcastReceiver().onReceive(context, new Intent(action));
    }

    @Test
    public void historyItemsSurviveWriteToDiskAndReadFromDisk() throws Exception {
        // Fresh Robolectric storage holds no stats file yet, so this tracker starts with an empty
        // history.
        StatTrackerBean tracker = StatTrackerBean.readFromDisk(context, 60, false);
        // Every field is set by hand, including states2 and the CPU data, so a round trip that
        // loses any of them shows up as a toString mismatch.
        StatBean.HistoryItem builtIn = new StatBean.HistoryItem(true);
        builtIn.time = System.currentTimeMillis() - 60000;
        builtIn.batteryLevel = 61;
        builtIn.batteryPlugType = 2;
        builtIn.batteryTemperature = 315;
        // Signal strength 3 is shifted into its own bit field of states, next to the doze flag.
        builtIn.states = StatBean.HistoryItem.STATE_SCREEN_DOZE_FLAG | (3 << StatBean.HistoryItem.STATE_SIGNAL_STRENGTH_SHIFT);
        builtIn.states2 = StatBean.HistoryItem.STATE2_DEVICE_IDLE_FLAG | StatBean.HistoryItem.STATE2_PHONE_IN_CALL_FLAG;
        builtIn.cpuSpeedTimesCs = new int[]{120, 0, 7};
        builtIn.cpuTimeRunningCs = 4400;
        builtIn.cpuTimeIdleCs = 9100;
        tracker.addHistoryRecord(builtIn);
        // This record comes from the tracker's own builder; after reading it is expected to carry
        // STATE_UNUSED_FLAG.
        StatBean.HistoryItem own = tracker.addHistoryRecord(60, 298);
        writeNow(tracker);

        // a fresh process starts with no optional blocks; the file version switches them on
        StatBean.HistoryItem.INCLUDES_ORIG_STAT_TIME = false;
        StatBean.HistoryItem.INCLUDES_STATE2_2 = false;
        StatBean.HistoryItem.INCLUDES_CPU_DATA = false;
        // If reading did not switch these flags back on from the file, the optional blocks would
        // go unread and the toString comparisons below would fail.
        ArrayList<StatBean.HistoryItem> read = StatTrackerBean.readFromDisk(context, 60, false).getHistoryItems();

        assertEquals(2, read.size());
        // Records come back in the order they were added, and toString compares all their fields
        // at once.
        assertEquals(builtIn.toString(), read.get(0).toString());
        assertEquals(own.toString(), read.get(1).toString());
        assertTrue((read.get(1).states & StatBean.HistoryItem.STATE_UNUSED_FLAG) != 0);
    }

    @Test
    public void plugInCountsTheDrainAndTimeOfARunningTimerOnce() {
        // Stored in the static field because the plug receiver updates that tracker, not a local
        // one.
        NotifyingService.STAT_TRACKER = StatTrackerBean.readFromDisk(context, 80, false);
        // The phone timer starts at level 80; after ten simulated minutes the plug-in at 75
        // charges it 80 − 75 = 5 levels and 10 × 60000 = 600000 ms.
        NotifyingService.STAT_TRACKER.noteTimerOn(StatTrackerBean.EStatTimerType.PHONE, 80);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        plugEvent(Intent.ACTION_POWER_CONNECTED, 75);
        StatTrackerBean.Timer phone = NotifyingService.STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE);
        assertEquals(5, phone.getBatteryDrainWhileActive(StatTrackerBean.EStatsSince.UNPLUGGED));
        assertEquals(10 * 60000L, phone.getTotalTime(StatTrackerBean.EStatsSince.UNPLUGGED));

        // a second plug-in without an unplug adds nothing
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        plugEvent(Intent.ACTION_POWER_CONNECTED, 79);

        // Still 5 levels and 10 minutes although the level moved to 79 and ten more minutes
        // passed; a count of 1 shows the timer was not started again.
        assertEquals(5, phone.getBatteryDrainWhileActive(StatTrackerBean.EStatsSince.UNPLUGGED));
        assertEquals(10 * 60000L, phone.getTotalTime(StatTrackerBean.EStatsSince.UNPLUGGED));
        assertEquals(1, phone.getCount(StatTrackerBean.EStatsSince.UNPLUGGED));
    }

    @Test
    public void fileFromBeforeRebootWithEmptyHistoryKeepsItsTotalsAndStopsItsTimers() throws Exception {
        // Both timers start at 80; GPS is stopped at 70 after one hour, so it holds exactly
        // 3600000 ms, while DEVICE_IDLE is still running when the tracker is saved.
        StatTrackerBean tracker = StatTrackerBean.readFromDisk(context, 80, false);
        tracker.noteTimerOn(StatTrackerBean.EStatTimerType.GPS, 80);
        tracker.noteTimerOn(StatTrackerBean.EStatTimerType.DEVICE_IDLE, 80);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        tracker.noteTimerOff(StatTrackerBean.EStatTimerType.GPS, 70);
        // the stored write time lies beyond the clock now, as in a file from before a reboot
        Parcel p = Parcel.obtain();
        // The tracker is serialised by hand instead of through writeToDisk, so its bytes can be
        // patched before they are saved.
        tracker.writeToParcel(p, 0);
        // Position 4, just past the leading int, is where the write time is stored; Long.MAX_VALUE
        // / 2 puts it far beyond any clock reading.
        p.setDataPosition(4);
        p.writeLong(Long.MAX_VALUE / 2);
        // The patched bytes go to latest_stats, the file readFromDisk loads; mode 0 is
        // MODE_PRIVATE.
        FileOutputStream out = context.openFileOutput("latest_stats", 0);
        out.write(p.marshall());
        out.close();
        p.recycle();

        // On load GPS must keep its finished hour in the full-charge totals, and DEVICE_IDLE must
        // be stopped instead of running across the gap.
        StatTrackerBean read = StatTrackerBean.readFromDisk(context, 70, false);

        assertEquals(3600000L, read.getTimer(StatTrackerBean.EStatTimerType.GPS).getTotalTime(StatTrackerBean.EStatsSince.FULL_CHARGE));
        assertFalse(read.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE).isActive());
    }

    @Test
    public void wifiThatIsOnButNotConnectedRunsOnlyTheWifiTimer() {
        // Nothing is set up here, so the result depends on Robolectric's default wifi state, which
        // the test takes as on but not connected.
        StatTrackerBean read = StatTrackerBean.readFromDisk(context, 80, false);

        assertTrue(read.getTimer(StatTrackerBean.EStatTimerType.WIFI).isActive());
        assertFalse(read.getTimer(StatTrackerBean.EStatTimerType.WIFI_CONNECTED).isActive());
    }
}
