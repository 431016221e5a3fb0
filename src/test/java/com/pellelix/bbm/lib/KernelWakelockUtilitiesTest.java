/*
 * Round-trips kernel wakelock statistics through the app's files: one map for each reference point
 * is written, then read back. Each map must come back unchanged and separate from the other. The
 * comparison uses toString on both maps, so matching entry order and each bean's toString carry
 * the check.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pellelix.bbm.lib.KernelWakelockUtilities.EWakelockSince;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class KernelWakelockUtilitiesTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void statsFileRoundTripPerReference() {
        HashMap<String, StatBean.KernelLockBean> unplugged = new HashMap<String, StatBean.KernelLockBean>();
        // The three numbers after the name only need to survive the round trip.
        unplugged.put("PowerManagerService.WakeLocks", new StatBean.KernelLockBean("PowerManagerService.WakeLocks", 123456, 789, 42));
        unplugged.put("alarm", new StatBean.KernelLockBean("alarm", 5000, 0, 3));
        HashMap<String, StatBean.KernelLockBean> full = new HashMap<String, StatBean.KernelLockBean>();
        full.put("radio-interface", new StatBean.KernelLockBean("radio-interface", 77, 1, 1));
        // Checked before any write: with no file, the read gives an empty map rather than null or
        // an exception.
        assertTrue(KernelWakelockUtilities.readStatsFromFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED).isEmpty());

        KernelWakelockUtilities.writeStatsToFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED, unplugged);
        // Writing the second reference must not overwrite the first, which the two reads below
        // confirm.
        KernelWakelockUtilities.writeStatsToFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE, full);

        assertEquals(unplugged.toString(), KernelWakelockUtilities.readStatsFromFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED).toString());
        assertEquals(full.toString(), KernelWakelockUtilities.readStatsFromFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE).toString());
    }
}
