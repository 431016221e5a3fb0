/*
 * Tests StatBean's file persistence and its diff. filledBean uses reflection to give each instance
 * field a value tied to a seed, and assertSameFields compares two beans field by field through
 * their string forms. With these two helpers the tests check a write and read round trip through
 * the app's files, that missing, empty or unknown-version files read as null, and that a
 * hand-built legacy app record reads correctly and can be written again in the current format.
 * They also check that diffBean subtracts reference counters from current ones while taking state
 * from the current bean.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatBeanTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Gives every instance field of the bean a distinct value that differs from its default. */
    private static StatBean filledBean(int seed) throws Exception {
        StatBean bean = new StatBean();
        // n starts at the seed and goes up by one per field, so the fields get distinct values.
        // Beans made with seeds 100 and 0 then differ by 100 in every int, double and array
        // element, and by 100000 in every long (n*1000).
        int n = seed;
        for (Field f : StatBean.class.getDeclaredFields()) {
            // Static fields belong to the class rather than the bean, so they are left alone.
            if (Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            n++;
            if (t == long.class) f.setLong(bean, n * 1000L);
            else if (t == int.class) f.setInt(bean, n);
            else if (t == double.class) f.setDouble(bean, n + 0.5);
            else if (t == boolean.class) f.setBoolean(bean, !f.getBoolean(bean));
            else if (t == long[].class) f.set(bean, new long[]{n, n + 1, n + 2, n + 3, n + 4});
            else if (t == double[].class) f.set(bean, new double[]{n, n + 0.25, n + 0.5, n + 0.75, n + 1});
        }
        StatBean.AppStatBean app = new StatBean.AppStatBean();
        app.appUid = 10001;
        app.appProcNames.add("com.example.app");
        app.cpuUsageMs = 5000 + seed;
        app.appPower = 12.5 + seed;
        app.bytesSent = 400;
        app.wakelockStats.add(new StatBean.AppStatBean.WakelockStatBean("sync", 3000, 4));
        bean.appStats.put(app.appUid, app);
        bean.kernelWakelocks.put("PowerManagerService", new StatBean.KernelLockBean("PowerManagerService", 9000 + seed, 700, 12));
        return bean;
    }

    private static void assertSameFields(StatBean expected, StatBean actual) throws Exception {
        for (Field f : StatBean.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Object e = f.get(expected);
            Object a = f.get(actual);
            // Arrays compare by identity, so they are compared through Arrays.toString. Everything
            // else goes through String.valueOf, which also handles null and lets the maps compare
            // by their printed contents.
            if (e instanceof long[]) assertEquals(f.getName(), Arrays.toString((long[]) e), Arrays.toString((long[]) a));
            else if (e instanceof double[]) assertEquals(f.getName(), Arrays.toString((double[]) e), Arrays.toString((double[]) a));
            else assertEquals(f.getName(), String.valueOf(e), String.valueOf(a));
        }
    }

    @Test
    public void fileRoundTripKeepsEveryField() throws Exception {
        StatBean bean = filledBean(0);
        bean.writeToFile(context, "stat_ref_since_unplugged.bin");

        StatBean read = StatBean.readFromFile(context, "stat_ref_since_unplugged.bin");

        assertNotNull(read);
        assertSameFields(bean, read);
        // The nested wakelock list is checked directly, because the field comparison only sees
        // appStats through its string form.
        assertEquals(1, read.appStats.get(10001).wakelockStats.size());
    }

    @Test
    public void missingEmptyOrNewerFileReadsAsNull() throws Exception {
        // A fresh test starts with no such file, so this covers the missing case.
        assertNull(StatBean.readFromFile(context, "stat_ref_cache.bin"));

        // Opening and closing the stream leaves a zero-length file.
        new FileOutputStream(context.getFileStreamPath("stat_ref_cache.bin")).close();
        assertNull(StatBean.readFromFile(context, "stat_ref_cache.bin"));

        Parcel p = Parcel.obtain();
        new StatBean().writeToParcel(p, 0);
        p.setDataPosition(0);
        // After rewinding, this overwrites the first int of the marshalled bean, which is where
        // readFromFile finds the version.
        p.writeInt(7); // a version this code does not know
        FileOutputStream out = context.openFileOutput("stat_ref_cache.bin", Context.MODE_PRIVATE);
        out.write(p.marshall());
        out.close();
        p.recycle();
        assertNull(StatBean.readFromFile(context, "stat_ref_cache.bin"));
    }

    @Test
    public void legacyAppRecordIsReadAndWrittenInTheCurrentFormat() throws Exception {
        Parcel p = Parcel.obtain();
        // This builds an app record by hand in the older layout. The constructor has to read
        // exactly this sequence, including the twelve sensor values written as 1 to 12 and 7.5 as
        // app power.
        p.writeInt(1);
        p.writeDouble(0);
        p.writeInt(10001);
        p.writeInt(1);
        p.writeString("com.example.old");
        for (int i = 0; i < 4; i++) p.writeDouble(0); // cpu, foreground cpu, wakelock time and count
        p.writeInt(0);
        p.writeLong(0);
        for (int i = 0; i < 6; i++) p.writeDouble(0); // bytes
        p.writeLong(0);
        p.writeLong(0);
        p.writeDouble(0);
        for (int i = 1; i <= 12; i++) p.writeDouble(i); // the sensors in their fixed order
        p.writeDouble(7.5);
        p.writeDouble(0);
        p.writeInt(0);
        p.setDataPosition(0);

        StatBean.AppStatBean old = new StatBean.AppStatBean(p);

        // Only 1 to 12 and 7.5 were written, so sensors[13] being 7.0 shows the legacy reader
        // fills it in rather than copying it from the stream.
        assertEquals(7.0, old.sensors[13], 0.0);
        assertEquals(7.5, old.appPower, 0.0);
        // Rewinding and overwriting the same parcel writes the record in the current format, and
        // the read-back must give the same sensor array.
        p.setDataPosition(0);
        old.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(Arrays.toString(old.sensors), Arrays.toString(new StatBean.AppStatBean(p).sensors));
        p.recycle();
    }

    @Test
    public void diffBeanSubtractsCountersAndKeepsCurrentState() throws Exception {
        StatBean current = filledBean(100);
        StatBean reference = filledBean(0);
        StatBean.AppStatBean newApp = new StatBean.AppStatBean();
        newApp.appUid = 10002;
        newApp.cpuUsageMs = 800;
        current.appStats.put(10002, newApp);
        current.kernelWakelocks.put("alarm", new StatBean.KernelLockBean("alarm", 50, 5, 1));
        // A string snapshot taken before the diff shows afterwards whether diffBean changed the
        // current bean.
        String currentBefore = current.appStats.toString() + current.screenOnMs;

        StatBean diff = StatBean.diffBean(current, reference);

        assertEquals(100 * 1000L, diff.batRealtimeSinceMs);
        assertEquals(100.0, diff.powerSince, 0.0);
        assertEquals(100 * 1000L, diff.screenOnMs);
        assertEquals("[100, 100, 100, 100, 100]", Arrays.toString(diff.screenOnBrightnessMs));
        assertEquals("[100.0, 100.0, 100.0, 100.0, 100.0]", Arrays.toString(diff.phoneRadioOnPower));
        assertEquals(100, diff.dozeCount);
        assertEquals(100 * 1000L, diff.mobileBytesReceived);
        assertEquals(100 * 1000L, diff.bluetoothOnPower);
        assertEquals(100.0, diff.appUsagePower, 0.0);
        // state fields come from the current bean
        assertEquals(current.batLevel, diff.batLevel);
        assertEquals(current.estTimeLeftMs, diff.estTimeLeftMs);
        assertEquals(current.currentInMA, diff.currentInMA);
        assertEquals(current.averageCostPerByte, diff.averageCostPerByte, 0.0);
        assertEquals(current.isBasedOnAndroidStatsForApps, diff.isBasedOnAndroidStatsForApps);
        // apps and kernel wakelocks go through their own diffBean; new ones keep their totals
        assertEquals(100.0, diff.appStats.get(10001).cpuUsageMs, 0.0);
        assertEquals(100.0, diff.appStats.get(10001).appPower, 0.0);
        // Both beans hold the same "sync" wakelock, 3000 and 4, so nothing is left of it in the
        // diff.
        assertFalse(diff.appStats.get(10001).wakelockStats.size() > 0);
        // An app that only exists in the current bean is put into the diff as the same object,
        // with its totals unchanged.
        assertSame(newApp, diff.appStats.get(10002));
        // 9100 - 9000 gives 100 for the total time, and 12 - 12 gives a count of 0.
        assertEquals(100L, diff.kernelWakelocks.get("PowerManagerService").m_wakelockTotalTime);
        assertEquals(0, diff.kernelWakelocks.get("PowerManagerService").m_wakelockCount);
        assertEquals(50L, diff.kernelWakelocks.get("alarm").m_wakelockTotalTime);
        // neither input changes
        assertEquals(currentBefore, current.appStats.toString() + current.screenOnMs);
        // Comparing the reference with a freshly built seed-0 bean shows that diffBean left it
        // unchanged.
        assertSameFields(filledBean(0), reference);
    }
}
