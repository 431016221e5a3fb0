/*
 * Drives AdvancedViewActivity, the power-profile editor: a spinner chooses whether the table of
 * power values is loaded from the manufacturer defaults or the custom profile, each table row
 * pairs a label holding the key and the manufacturer value with an EditText, save writes the
 * fields to the custom_power_profile_preferences file and finishes, and cancel finishes without
 * writing. Results are checked by reading BatteryAveragePowerStats back with its stat type set.
 * Rows are found by label prefix, so the helpers depend on labels of the form 'key (value): '.
 */
package com.pellelix.bbm.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdvancedViewActivityTest {

    private static AdvancedViewActivity start() {
        // setup() takes the activity through create, start and resume.
        AdvancedViewActivity activity = Robolectric.buildActivity(AdvancedViewActivity.class).setup().get();
        // Running the main looper's queued work means anything posted during startup has run
        // before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks a spinner entry (0 = manufacturer default, 1 = custom) and returns the screen.on row. */
    private static TableRow showScreenOnRow(AdvancedViewActivity activity, int loadBasedOn) {
        // Robolectric fires the selection from onCreate, before onResume rebuilds the table; picking
        // again here gives the order a device has, where the first selection follows onResume.
        Spinner spinner = activity.findViewById(R.id.profedit_loadbasedon);
        // Selecting the other entry first makes the second call an actual change, so the spinner
        // fires its listener again; selecting the current position again would not.
        spinner.setSelection(1 - loadBasedOn);
        spinner.setSelection(loadBasedOn);
        TableLayout table = activity.findViewById(R.id.edit_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Matching 'screen.on (' with the bracket skips any other key that only starts with
            // screen.on.
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith("screen.on (")) {
                return row;
            }
        }
        // Fails the test when the table has no such row.
        throw new AssertionError("no screen.on row");
    }

    private static String valueText(TableRow row) {
        // The editable value is always the row's second child, the label its first.
        return ((EditText) row.getChildAt(1)).getText().toString();
    }

    private static double screenOn(Context context, BatteryAveragePowerStats.StatType type) {
        // One instance serves both profiles: the stat type set here decides which values
        // getScreenOn returns.
        BatteryAveragePowerStats stats = BatteryAveragePowerStats.getInstance(false, context);
        stats.setStatType(type);
        return stats.getScreenOn();
    }

    @Test
    public void savingWritesCustomProfileAndKeepsManufacturerValues() {
        AdvancedViewActivity activity = start();
        // Default locale with at most two decimals, the form the labels and fields are expected to
        // use.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(2);
        double mfgScreenOn = screenOn(activity, BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        String mfgLabel = "screen.on (" + df.format(mfgScreenOn) + "): ";

        // With the manufacturer entry selected, the field shows the manufacturer value itself.
        assertEquals(df.format(mfgScreenOn), valueText(showScreenOnRow(activity, 0)));
        TableRow row = showScreenOnRow(activity, 1);
        // With the custom entry selected, the label still shows the manufacturer value while the
        // field shows the custom one.
        assertEquals(mfgLabel, ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(df.format(screenOn(activity, BatteryAveragePowerStats.StatType.CUSTOM)), valueText(row));

        ((EditText) row.getChildAt(1)).setText("123.5");
        activity.findViewById(R.id.save_button).performClick();
        // Save ends the activity.
        assertTrue(activity.isFinishing());

        SharedPreferences custom = activity.getSharedPreferences("custom_power_profile_preferences", Context.MODE_PRIVATE);
        // The custom file stores the typed text as a string under the bare key.
        assertEquals("123.5", custom.getString("screen.on", null));
        assertEquals(123.5, screenOn(activity, BatteryAveragePowerStats.StatType.CUSTOM), 0.0);
        // Saving changes only the custom profile; the manufacturer value stays as before.
        assertEquals(mfgScreenOn, screenOn(activity, BatteryAveragePowerStats.StatType.MFG_DEFAULT), 0.0);

        // Reopened, the label keeps the manufacturer value and the field holds the saved one.
        row = showScreenOnRow(start(), 1);
        assertEquals(mfgLabel, ((TextView) row.getChildAt(0)).getText().toString());
        // The reopened editor loads the saved custom value into the field.
        assertEquals("123.5", valueText(row));
    }

    @Test
    public void cancelLeavesProfileFileAlone() {
        AdvancedViewActivity activity = start();
        SharedPreferences custom = activity.getSharedPreferences("custom_power_profile_preferences", Context.MODE_PRIVATE);
        // A text snapshot of every stored key and value; comparing it after cancel shows nothing
        // was added or changed.
        String before = custom.getAll().toString();
        ((EditText) showScreenOnRow(activity, 1).getChildAt(1)).setText("77");
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(before, custom.getAll().toString());
    }

    private static EditText field(AdvancedViewActivity activity, String key) {
        // Unlike showScreenOnRow this leaves the spinner alone and searches the table as it
        // stands.
        TableLayout table = activity.findViewById(R.id.edit_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(key + " (")) {
                return (EditText) row.getChildAt(1);
            }
        }
        throw new AssertionError("no " + key + " row");
    }

    @Test
    public void savingKeepsControllerDspClusterAndGroupedSensorFields() {
        // The light sensor is registered before start so the table gets a row keyed by its name.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("light");
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        AdvancedViewActivity activity = start();
        field(activity, "audio").setText("21");
        field(activity, "video").setText("22");
        field(activity, "bluetooth.controller.idle").setText("23");
        field(activity, "modem.controller.rx").setText("24");
        // List entries carry ' - index' in the key: 'modem.controller.tx - 1' is index 1 and is
        // read back through getModemTx(1).
        field(activity, "modem.controller.tx - 1").setText("25");
        field(activity, "cpu.cluster - 0").setText("26");
        // grouped, as the fields show values from 1000 up
        field(activity, "light").setText("1,234.5");
        activity.findViewById(R.id.save_button).performClick();

        BatteryAveragePowerStats stats = BatteryAveragePowerStats.getInstance(false, activity);
        stats.setStatType(BatteryAveragePowerStats.StatType.CUSTOM);
        // TYPE_LIGHT + 1 has no sensor, so it reads 0.0, showing the saved value reached only the
        // light sensor's type.
        assertEquals("[21.0, 22.0, 23.0, 24.0, 25.0, 26.0, 1234.5, 0.0]", Arrays.toString(new double[] {
                stats.getAudio(), stats.getVideo(), stats.getBluetoothIdle(), stats.getModemRx(), stats.getModemTx(1),
                stats.getCpuClusterPower(0), stats.getSensor(Sensor.TYPE_LIGHT), stats.getSensor(Sensor.TYPE_LIGHT + 1)}));
    }

    @Test
    public void savingUnderADecimalCommaLocaleKeepsListsAligned() {
        Locale before = Locale.getDefault();
        // German formatting uses a decimal comma, so '0,5' must be read as 0.5 and stay at index
        // 0, with 2 at index 1.
        Locale.setDefault(Locale.GERMANY);
        try {
            AdvancedViewActivity activity = start();
            field(activity, "radio.on - 0").setText("0,5");
            field(activity, "radio.on - 1").setText("2");
            activity.findViewById(R.id.save_button).performClick();

            BatteryAveragePowerStats stats = BatteryAveragePowerStats.getInstance(false, activity);
            stats.setStatType(BatteryAveragePowerStats.StatType.CUSTOM);
            assertEquals("[0.5, 2.0]", Arrays.toString(new double[] {stats.getRadioOn(0), stats.getRadioOn(1)}));
        } finally {
            // Restored in finally so later tests run under the original default locale even if
            // this one fails.
            Locale.setDefault(before);
        }
    }
}
