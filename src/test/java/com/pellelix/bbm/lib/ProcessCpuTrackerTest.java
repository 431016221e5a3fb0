/*
 * Checks that ProcessCpuTracker.getCpuTimeForPid reports about the same CPU time for the running
 * process as the JVM's own counter, and zero CPU time for a pid with no process.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;

@RunWith(RobolectricTestRunner.class)
public class ProcessCpuTrackerTest {

    @Test
    public void cpuTimeForThisProcessMatchesTheJvmsOwnCount() {
        // getProcessCpuTime is in nanoseconds, so dividing by 1000000 gives milliseconds to
        // compare with the tracker's jiffies.
        long jvmCpuMs = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / 1000000L;

        ProcessCpuTracker.Stat stat = ProcessCpuTracker.getCpuTimeForPid((int) ProcessHandle.current().pid());

        // jiffies of 10 ms each
        assertEquals(jvmCpuMs, stat.cpuTime * 10, 100 + jvmCpuMs / 10.0);
        assertFalse(stat.procName.isEmpty());

        // No process has pid Integer.MAX_VALUE, so this covers the path for a process that cannot
        // be read.
        ProcessCpuTracker.Stat gone = ProcessCpuTracker.getCpuTimeForPid(Integer.MAX_VALUE);
        assertEquals(0, gone.cpuTime);
    }
}
