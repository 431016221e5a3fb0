/*
 * Checks helpers in Utilities and BatteryAveragePowerStats under Robolectric: theme choice from
 * the app-theme preference, time and byte text, value-sorted map entries, colour gradients, the
 * Motorola drain reading and creation of a custom power profile. Theme checks write the
 * preference, launch AppDetailActivity and inspect the attributes its theme resolves. The
 * power-profile check switches between the custom and stock profiles by writing a preference and
 * calling getInstance again. Preferences are written with commit so they are stored before the
 * code under test reads them.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.pellelix.bbm.lib.activities.AppDetailActivity;
import com.pellelix.bbm.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Robolectric's application, used both to write preferences and to format text with the app's
     * resources.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * As the two cases below show, the first '|' field picks light (false) or dark (true) and the
     * second names the colour key.
     */
    private AppDetailActivity startUnderTheme(String themePreference) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("preferences_app_theme", themePreference).commit();
        // No shared stats: the activity sets its theme and action bar, then finishes
        Intent intent = new Intent(ctx, AppDetailActivity.class).putExtra("is_app_stat", true);
        // Only create() is run, since onCreate is where the theme and action bar are applied.
        return Robolectric.buildActivity(AppDetailActivity.class, intent).create().get();
    }

    private static TypedValue resolve(AppDetailActivity activity, int attr) {
        TypedValue value = new TypedValue();
        // Asserting the resolve result makes a missing attribute fail here, instead of comparing
        // against an empty TypedValue.
        assertTrue(activity.getTheme().resolveAttribute(attr, value, true));
        return value;
    }

    @Test
    public void activitiesGetTheLightOrDarkThemeOfTheirColourKey() {
        AppDetailActivity light = startUnderTheme("false|teal_500|true");
        assertNotNull(light.getSupportActionBar());
        // colorPrimary is compared by its resolved colour in data, the remaining attributes by the
        // resource they point to.
        assertEquals(ctx.getColor(R.color.teal_500), resolve(light, R.attr.colorPrimary).data);
        assertEquals(R.color.teal_700, resolve(light, R.attr.colorPrimaryDark).resourceId);
        assertEquals(R.color.teal_accent, resolve(light, R.attr.colorAccent).resourceId);
        assertEquals(R.drawable.ic_settings_wifi_light, resolve(light, R.attr.bbm_ic_settings_wifi).resourceId);
        assertEquals(R.color.bbm_primary_text_light_theme, resolve(light, R.attr.bbm_primary_text_color).resourceId);

        // An unknown key falls back to the first key, red_500
        AppDetailActivity dark = startUnderTheme("true|no_such_key");
        assertNotNull(dark.getSupportActionBar());
        assertEquals(ctx.getColor(R.color.red_500), resolve(dark, R.attr.colorPrimary).data);
        assertEquals(R.color.red_700, resolve(dark, R.attr.colorPrimaryDark).resourceId);
        assertEquals(R.drawable.ic_settings_screen_dark, resolve(dark, R.attr.bbm_ic_settings_screen).resourceId);
        assertEquals(R.color.bbm_primary_text_dark_theme, resolve(dark, R.attr.bbm_primary_text_color).resourceId);
    }

    @Test
    public void timeAndByteText() {
        // 3723 s is 1 h, 2 m and 3 s; zero still prints a seconds unit.
        assertEquals("1h 2m 3s", Utilities.createTimeString(3723, ctx));
        assertEquals("0s", Utilities.createTimeString(0, ctx));
        // The sign is kept and the fraction dropped: -65.2 s becomes minus 1 minute 5 seconds.
        assertEquals("-1m 5s", Utilities.createTimeString(-65.2, ctx));
        // Without seconds: dropped from one minute on, kept below
        assertEquals("1d 1h 1m", Utilities.createTimeString(90061, ctx, false));
        assertEquals("45s", Utilities.createTimeString(45, ctx, false));
        // Only the two largest units
        assertEquals("1d 1h", Utilities.createTimeString(90061L, ctx, true, false));
        // 7205 s is 2 h 0 m 5 s, yet only 2h prints: the zero minutes still fill the second slot.
        assertEquals("2h", Utilities.createTimeString(7205L, ctx, true, false));

        assertEquals("0 B", Utilities.createByteString(ctx, 0));
        // 1500000 bytes is 1.50 MB in units of 1000 with two decimals; negatives keep their sign.
        assertEquals("1.50 MB", Utilities.createByteString(ctx, 1500000L));
        assertEquals("-1.50 MB", Utilities.createByteString(ctx, -1500000L));
    }

    @Test
    public void entriesSortedLargestFirstKeepingTies() {
        // A HashMap gives no order, so the order checked below can only come from the sort.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("a", 5);
        map.put("b", 9);
        map.put("c", 5);
        map.put("d", 1);
        List<Integer> values = new ArrayList<Integer>();
        for (Map.Entry<String, Integer> e : Utilities.entriesSortedByValues(map)) {
            values.add(e.getValue());
        }
        // Both entries with value 5 remain, so equal values are not dropped.
        assertEquals(java.util.Arrays.asList(9, 5, 5, 1), values);
    }

    @Test
    public void gradientPerChannelAndClamped() {
        int from = 0xFF00FF00;
        int to = 0x00FF0000;
        assertEquals(from, Utilities.generateGradientColor(from, to, 50, 0));
        // Each channel is interpolated on its own: at step 25 of 50 alpha goes from 0xFF to 0x80,
        // red from 0x00 to 0x7F, green from 0xFF to 0x80 and blue stays 0.
        assertEquals(0x807F8000, Utilities.generateGradientColor(from, to, 50, 25));
        assertEquals(to, Utilities.generateGradientColor(from, to, 50, 50));
        // Steps outside 0 to 50 are clamped: 70 gives the end colour and -5 the start colour.
        assertEquals(to, Utilities.generateGradientColor(from, to, 50, 70));
        assertEquals(from, Utilities.generateGradientColor(from, to, 50, -5));
    }

    @Test
    public void motorolaPercentFallsBackWithoutReading() {
        // -1 stands for no reading; the Robolectric build here is not a Motorola one.
        assertEquals(-1, Utilities.getMotorolaPercentDrain());
        // A Motorola without the battery file has no reading either
        ShadowBuild.setManufacturer("motorola");
        assertEquals(-1, Utilities.getMotorolaPercentDrain());
    }

    @Test
    public void customPowerProfileIsCreatedOnceWhenTheDeviceHasNone() {
        // The device profile gives no cpu.awake or screen.on, so the custom profile is used
        BatteryAveragePowerStats stats = BatteryAveragePowerStats.getInstance(true, ctx);
        assertEquals(BatteryAveragePowerStats.StatType.CUSTOM, stats.getStatType());
        assertTrue(stats.getScreenOn() > 0);
        assertTrue(stats.getCpuAwake() > 0);
        assertEquals(50.0, stats.getCpuActiveAverage(), 0.0);

        // False because getInstance above already created the custom profile, so this call creates
        // nothing.
        assertFalse(Utilities.createAndUseCustomPowerProfile(ctx));

        // Turning on the stock profile selects this device's values, average included
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("preferences_power_profiles_use_stock", true).commit();
        // getInstance is called again so the newly written preference is read.
        stats = BatteryAveragePowerStats.getInstance(false, ctx);
        assertEquals(BatteryAveragePowerStats.StatType.MFG_DEFAULT, stats.getStatType());
        // This device's stock profile has a screen.on of 0 and a CPU active average of 0.2, unlike
        // the custom profile's 50.
        assertEquals(0.0, stats.getScreenOn(), 0.0);
        assertEquals(0.2, stats.getCpuActiveAverage(), 1e-9);
    }
}
