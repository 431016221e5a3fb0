package com.pellelix.bbm.lib;

import android.content.Context;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.util.HashMap;

// SKELETON (issue 4): signatures only; the owner writes the real behaviour.
public class KernelWakelockUtilities {

    public enum EWakelockSince {
        KERNEL_WAKELOCK_LAST_UNPLUGGED,
        KERNEL_WAKELOCK_LAST_FULL_CHARGE
    }

    public static HashMap<String, StatBean.KernelLockBean> readKernelWakelockStats(IBatteryStatsService batteryStats) {
        return new HashMap<String, StatBean.KernelLockBean>();
    }

    public static void writeStatsToFile(Context context, EWakelockSince since, HashMap<String, StatBean.KernelLockBean> stats) {
    }

    public static HashMap<String, StatBean.KernelLockBean> readStatsFromFile(Context context, EWakelockSince since) {
        return null;
    }
}
