/*
 * Checks how ColorPreference and AlarmPreference turn stored preference strings into values and
 * back, using Robolectric's default SharedPreferences. setUp builds a PreferenceScreen from a
 * PreferenceManager created by reflection, because that constructor is not part of the public SDK.
 * Alarm rows are attached to that screen, and the tests read the stored alarm set back through
 * getAlarmsFromPreferences to see what the rows wrote. The colour test works from the app's own
 * key and value arrays, so it holds for whatever colours those arrays list.
 */
package com.pellelix.bbm.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pellelix.bbm.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreferenceValuesTest {
    private Application app;
    private SharedPreferences prefs;
    private PreferenceScreen screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The settings screen's manager, on the default preferences.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class, ClassParameter.from(android.content.Context.class, app));
        screen = manager.createPreferenceScreen(app);
    }

    @Test
    public void appThemeValueParsesDarkColourAndSplit() {
        Resources res = app.getResources();
        // The two arrays are index-aligned: keys[i] names the colour in colours[i].
        String[] keys = res.getStringArray(R.array.primary_color_choice_keys);
        int[] colours = res.getIntArray(R.array.primary_color_choice_values);

        // The stored form is dark|colourKey|split, with the booleans written as text, and toString
        // rebuilds exactly the same string.
        ColorPreference.ColorPreferenceValue value = ColorPreference.parsePreferenceValue(app, "true|" + keys[1] + "|false");
        assertTrue(value.isDarkAppTheme());
        assertEquals(keys[1], value.getColorPrimaryKey());
        assertEquals(colours[1], value.colorPrimary);
        assertFalse(value.isSplitActionBar());
        assertEquals("true|" + keys[1] + "|false", value.toString());

        // An unknown colour falls back to the first; without a split field a phone splits.
        value = ColorPreference.parsePreferenceValue(app, "false|no_such_colour");
        assertFalse(value.isDarkAppTheme());
        assertEquals(keys[0], value.getColorPrimaryKey());
        assertEquals(colours[0], value.colorPrimary);
        assertTrue(value.isSplitActionBar());

        // setColorPrimary accepts a colour found in the values array and stores its key, so
        // parsing the new string gives keys[2]; the test expects 0x00123456 to be rejected and
        // false returned.
        assertTrue(value.setColorPrimary(app, colours[2]));
        assertEquals(keys[2], ColorPreference.parsePreferenceValue(app, value.toString()).getColorPrimaryKey());
        assertFalse(value.setColorPrimary(app, 0x00123456));
    }

    private static AlarmPreference.AlarmPreferenceSetting alarm(AlarmPreference.ConditionType type, double value) {
        AlarmPreference.AlarmPreferenceSetting setting = new AlarmPreference.AlarmPreferenceSetting();
        setting.setConditionType(type);
        setting.setConditionValue(value);
        return setting;
    }

    private ArrayList<AlarmPreference.AlarmPreferenceSetting> storedAlarms() {
        // Reads the stored alarm set; when no set has been written the key reads as an empty
        // string.
        return AlarmPreference.getAlarmsFromPreferences(prefs.getString("preferences_alarm_set", ""));
    }

    @Test
    public void alarmsAreWrittenToAndReadFromAlarmSet() {
        AlarmPreference.AlarmPreferenceSetting charged = alarm(AlarmPreference.ConditionType.CHARGING, 90);
        AlarmPreference.AlarmPreferenceSetting hot = alarm(AlarmPreference.ConditionType.TEMPERATURE, 45);
        AlarmPreference chargedRow = new AlarmPreference(app);
        chargedRow.setSetting(charged);
        // Adding each row to the screen is what writes its setting to preferences_alarm_set, and
        // the entries are read back in creation order: charged first, then hot.
        chargedRow.createPreference(screen);
        AlarmPreference hotRow = new AlarmPreference(app);
        hotRow.setSetting(hot);
        hotRow.createPreference(screen);

        ArrayList<AlarmPreference.AlarmPreferenceSetting> stored = storedAlarms();
        assertEquals(2, stored.size());
        assertEquals(charged.getID(), stored.get(0).getID());
        assertEquals(AlarmPreference.ConditionType.CHARGING, stored.get(0).getConditionType());
        assertEquals(90, stored.get(0).getConditionValue(), 0);
        assertEquals(AlarmPreference.ConditionType.TEMPERATURE, stored.get(1).getConditionType());
        assertTrue(stored.get(1).isEnabled());

        // The row shows the value; its switch turns the alarm off in place.
        View row = chargedRow.getView(null, new LinearLayout(app));
        assertEquals("90 %", ((TextView) row.findViewById(R.id.idConditionValue)).getText().toString());
        CompoundButton enable = row.findViewById(R.id.idEnableButton);
        assertTrue(enable instanceof Switch);
        // Unchecking the switch writes back at once: the same ID stays first, now disabled, and
        // the count stays 2, so the entry is replaced in place rather than appended.
        enable.setChecked(false);
        stored = storedAlarms();
        assertEquals(charged.getID(), stored.get(0).getID());
        assertFalse(stored.get(0).isEnabled());
        assertEquals(2, stored.size());

        // A row the list recycles for the other alarm shows that alarm, in the unit set.
        hotRow.getView(row, new LinearLayout(app));
        assertEquals("45 \u00B0C", ((TextView) row.findViewById(R.id.idConditionValue)).getText().toString());

        // A damaged entry is skipped; deleting removes only that alarm.
        prefs.edit().putString("preferences_alarm_set", prefs.getString("preferences_alarm_set", "") + ";;7::x").commit();
        assertEquals(2, storedAlarms().size());
        // Checking the remaining ID, and not only the count, shows that the damaged text was not
        // read back as an alarm and that hot is the entry that stays.
        chargedRow.deletePreference();
        stored = storedAlarms();
        assertEquals(1, stored.size());
        assertEquals(hot.getID(), stored.get(0).getID());
    }

    @Test
    public void alarmRowDeselectsUnderThemeWithoutRippleSelector() {
        // Theme_Holo is used for a theme with no ripple selector; the row must still end up
        // unselected after it is selected and then deselected.
        Context holo = new ContextThemeWrapper(app, android.R.style.Theme_Holo);
        AlarmPreference row = new AlarmPreference(holo);
        screen.addPreference(row);
        row.getView(null, new LinearLayout(holo));
        row.setSelected(true);
        row.setSelected(false);
        assertFalse(row.isSelected());
    }
}
