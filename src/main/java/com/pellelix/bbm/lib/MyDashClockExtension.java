/*
 * Serves as a DashClock extension that republishes battery data cached in the static
 * NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA. It also maps a battery percentage to one of
 * the theme 3 icon resources. IS_INITIALIZED is set on the first onInitialize and is never reset
 * here. Each update publishes whatever the service has cached at that moment.
 */
package com.pellelix.bbm.lib;

import android.content.Intent;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.pellelix.bbm.pro.R;

public class MyDashClockExtension extends DashClockExtension {
    /**
     * Static flag for other code to check; it becomes true in onInitialize and this class never
     * sets it back to false.
     */
    public static boolean IS_INITIALIZED;

    /**
     * The table has 101 entries for 0 to 100, so the index equals the percentage: 42 returns
     * batt_theme3_42 and 100 returns batt_theme3_100. The array is rebuilt on every call.
     */
    static int getIconForPercent(int percent) {
        int bbmWHITEDRAINICONS[] = { R.drawable.batt_theme3_00, R.drawable.batt_theme3_01,
                R.drawable.batt_theme3_02, R.drawable.batt_theme3_03, R.drawable.batt_theme3_04,
                R.drawable.batt_theme3_05, R.drawable.batt_theme3_06, R.drawable.batt_theme3_07,
                R.drawable.batt_theme3_08, R.drawable.batt_theme3_09, R.drawable.batt_theme3_10,
                R.drawable.batt_theme3_11, R.drawable.batt_theme3_12, R.drawable.batt_theme3_13,
                R.drawable.batt_theme3_14, R.drawable.batt_theme3_15, R.drawable.batt_theme3_16,
                R.drawable.batt_theme3_17, R.drawable.batt_theme3_18, R.drawable.batt_theme3_19,
                R.drawable.batt_theme3_20, R.drawable.batt_theme3_21, R.drawable.batt_theme3_22,
                R.drawable.batt_theme3_23, R.drawable.batt_theme3_24, R.drawable.batt_theme3_25,
                R.drawable.batt_theme3_26, R.drawable.batt_theme3_27, R.drawable.batt_theme3_28,
                R.drawable.batt_theme3_29, R.drawable.batt_theme3_30, R.drawable.batt_theme3_31,
                R.drawable.batt_theme3_32, R.drawable.batt_theme3_33, R.drawable.batt_theme3_34,
                R.drawable.batt_theme3_35, R.drawable.batt_theme3_36, R.drawable.batt_theme3_37,
                R.drawable.batt_theme3_38, R.drawable.batt_theme3_39, R.drawable.batt_theme3_40,
                R.drawable.batt_theme3_41, R.drawable.batt_theme3_42, R.drawable.batt_theme3_43,
                R.drawable.batt_theme3_44, R.drawable.batt_theme3_45, R.drawable.batt_theme3_46,
                R.drawable.batt_theme3_47, R.drawable.batt_theme3_48, R.drawable.batt_theme3_49,
                R.drawable.batt_theme3_50, R.drawable.batt_theme3_51, R.drawable.batt_theme3_52,
                R.drawable.batt_theme3_53, R.drawable.batt_theme3_54, R.drawable.batt_theme3_55,
                R.drawable.batt_theme3_56, R.drawable.batt_theme3_57, R.drawable.batt_theme3_58,
                R.drawable.batt_theme3_59, R.drawable.batt_theme3_60, R.drawable.batt_theme3_61,
                R.drawable.batt_theme3_62, R.drawable.batt_theme3_63, R.drawable.batt_theme3_64,
                R.drawable.batt_theme3_65, R.drawable.batt_theme3_66, R.drawable.batt_theme3_67,
                R.drawable.batt_theme3_68, R.drawable.batt_theme3_69, R.drawable.batt_theme3_70,
                R.drawable.batt_theme3_71, R.drawable.batt_theme3_72, R.drawable.batt_theme3_73,
                R.drawable.batt_theme3_74, R.drawable.batt_theme3_75, R.drawable.batt_theme3_76,
                R.drawable.batt_theme3_77, R.drawable.batt_theme3_78, R.drawable.batt_theme3_79,
                R.drawable.batt_theme3_80, R.drawable.batt_theme3_81, R.drawable.batt_theme3_82,
                R.drawable.batt_theme3_83, R.drawable.batt_theme3_84, R.drawable.batt_theme3_85,
                R.drawable.batt_theme3_86, R.drawable.batt_theme3_87, R.drawable.batt_theme3_88,
                R.drawable.batt_theme3_89, R.drawable.batt_theme3_90, R.drawable.batt_theme3_91,
                R.drawable.batt_theme3_92, R.drawable.batt_theme3_93, R.drawable.batt_theme3_94,
                R.drawable.batt_theme3_95, R.drawable.batt_theme3_96, R.drawable.batt_theme3_97,
                R.drawable.batt_theme3_98, R.drawable.batt_theme3_99, R.drawable.batt_theme3_100
        };

        // Out-of-range values get the charging icon
        if (percent < 0  || percent > 100) {
            return R.drawable.batt_theme3_charging;
        }

        // Safe to index here because the range check above limits percent to 0 through 100.
        return bbmWHITEDRAINICONS[percent];
    }

    @Override
    protected void onInitialize(boolean isReconnect) {
        // The flag is set before the superclass initialization runs.
        IS_INITIALIZED = true;
        super.onInitialize(isReconnect);
    }

    @Override
    protected void onUpdateData(int reason) {
        // For UPDATE_REASON_SETTINGS_CHANGED, NotifyingService is asked to refresh its notification.
        // The broadcast is asynchronous, so the publish below still uses the data cached before
        // that refresh.
        if (reason == UPDATE_REASON_SETTINGS_CHANGED) {
            sendBroadcast(new Intent(NotifyingService.ACTION_UPDATE_NOTIFICATION));
        }
        // Both branches publish the current cached value, which is null when the service has
        // produced no data yet.
        if (null != NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA) {
            publishUpdate(NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA);
        } else {
            publishUpdate(null);
        }
    }
}
