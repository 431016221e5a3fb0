/*
 * Shows an editable table of power profile values, one row per component reading, and stores the
 * edited values as a custom profile in a private SharedPreferences file. The
 * BatteryAveragePowerStats singleton is the shared state. A spinner switches its stat type between
 * manufacturer defaults and custom values. createEditFields reads the singleton to fill each row:
 * the label carries the default value and the field is prefilled with the value of the selected
 * type. mValueHash links each row key to its EditText, so saveValues can read the fields back by
 * the same keys before the save button calls getInstance with true and closes the activity.
 */
package com.pellelix.bbm.lib.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.pro.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;

/**
 * createEditFields looks up R.id.edit_table, so it depends on setContentView having run in
 * onCreate. That holds for the call from onResume and for every call from the spinner listener.
 */
public class AdvancedViewActivity extends AppCompatActivity
{
    /**
     * Constants are compared by ordinal with the spinner position, so the entries of
     * R.array.pwer_profiles_text must stay in this order: position 0 selects MFG_DEFAULT and
     * position 1 selects CUSTOM.
     */
    enum LoadBasedOnValues {
        MFG_DEFAULT, CUSTOM
    }

    /**
     * Last mode the spinner applied; a new selection is compared against it to decide whether the
     * table needs rebuilding.
     */
    private LoadBasedOnValues mLoadBasedOn = LoadBasedOnValues.MFG_DEFAULT;

    /**
     * Maps each row key, such as "radio.talk", "cpu.active - 0 - 2" or "sensor_3", to the EditText
     * of that row; a rebuild overwrites entries by key.
     */
    private final Hashtable mValueHash = new Hashtable();

    /**
     * Keeps the stat type of the shared stats object in step with the spinner and redraws the rows
     * only when the choice differs from the last one applied.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView parent, View view, int pos, long id) {
            boolean changed = false;

            final Context context = getApplicationContext();

            // Fetched with false here, while the null path of createEditFields passes true; the
            // rebuild below uses this same instance.
            final BatteryAveragePowerStats mStats = BatteryAveragePowerStats.getInstance(
                    false, context);

            if (pos == LoadBasedOnValues.MFG_DEFAULT.ordinal() ) {
                if (mLoadBasedOn != LoadBasedOnValues.MFG_DEFAULT)
                    changed = true;
                mLoadBasedOn = LoadBasedOnValues.MFG_DEFAULT;
                mStats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            } else if (pos == LoadBasedOnValues.CUSTOM.ordinal() ) {
                if (mLoadBasedOn != LoadBasedOnValues.CUSTOM)
                    changed = true;
                mLoadBasedOn = LoadBasedOnValues.CUSTOM;
                mStats.setStatType(BatteryAveragePowerStats.StatType.CUSTOM);
            }
            // createEditFields reads the type back from mStats as the one to restore after each
            // label, so setStatType must run before this call or the fields would show the
            // previous type's values.
            if (changed) {
                createEditFields(mStats);
            }
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }
    }

    /**
     * Builds a row with the label at child index 0 and the numeric field at index 1;
     * createEditFields fetches both with getChildAt(0) and getChildAt(1), so the add order here
     * must not change.
     */
    private TableRow createBlankRow() {
        final TableRow tableRow = new TableRow(this);

        final TextView stateName = new TextView(this);
        final EditText stateValue = new EditText(this);

        tableRow.addView(stateName);
        tableRow.addView(stateValue);

        stateName.setGravity(Gravity.CENTER_VERTICAL);

        // The number class with the decimal flag gives a keyboard for digits and a decimal point;
        // the signed flag is not set.
        stateValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        return tableRow;
    }

    /**
     * Rebuilds every row from the given stats. For each value it switches the stats to MFG_DEFAULT
     * to read the default for the label, then restores the incoming stat type before reading the
     * value that fills the field, so the stats end with the type they started with. Optional rows
     * depend on the cluster count, the Android version and which sensor types the device reports.
     */
    private void createEditFields(BatteryAveragePowerStats stats) {
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.edit_table);

        // Clearing first keeps a rebuild from appending a second copy of every row below the
        // first.
        tableLayout.removeAllViews();

        // A null argument, as onResume passes, fetches the instance with true; the spinner
        // listener passes the instance it has just set the type on.
        if (stats == null)
            stats = BatteryAveragePowerStats.getInstance(true, this);

        // Saved once so each block below can put it back after borrowing MFG_DEFAULT for its
        // label.
        final BatteryAveragePowerStats.StatType currentStatType = stats.getStatType();

        // Formats with the default locale and at most two fraction digits, so in a US locale
        // 123.456 shows as "123.46" and 1234.5 as "1,234.5" with grouping. saveValues parses list
        // entries with the same locale to undo this.
        final DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(2);

        TableRow tableRow;
        TextView stateName;
        EditText stateValue;

        //radio.talk
        tableRow = createBlankRow();
        // Every block below repeats this pattern: switch to MFG_DEFAULT, read the getter for the
        // label, restore the type, then read the same getter for the field.
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("radio.talk"   + " (" + df.format(stats.getRadioTalk()) + "): ");
        // Restoring here, before the field value is read, is what makes the field show the
        // selected type. Without it the field would show the default as well, and the stats would
        // be left in MFG_DEFAULT when the method returns.
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getRadioTalk())));
        // saveValues reads this field back by the same literal key, so renaming it here means
        // renaming it there.
        mValueHash.put("radio.talk", stateValue);
        tableLayout.addView(tableRow);

        //radio.active
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("radio.active" + " (" + df.format(stats.getRadioActive()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getRadioActive())));
        mValueHash.put("radio.active", stateValue);
        tableLayout.addView(tableRow);

        //radio.scan
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("radio.scan"   + " (" + df.format(stats.getRadioScan()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getRadioScan())));
        mValueHash.put("radio.scan", stateValue);
        tableLayout.addView(tableRow);

        // One row per signal strength bin, keyed "radio.on - 0", "radio.on - 1" and so on;
        // saveValues reads them over the same index range and joins them into one list.
        for (int i=0; i< NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
            tableRow = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            final String key = "radio.on" + " - " + i;
            stateName = (TextView) tableRow.getChildAt(0);
            stateName.setText(key + " (" + df.format(stats.getRadioOn(i)) + "): ");
            stats.setStatType(currentStatType);
            stateValue = (EditText) tableRow.getChildAt(1);
            stateValue.setText(String.valueOf(df.format(stats.getRadioOn(i))));
            mValueHash.put(key, stateValue);
            tableLayout.addView(tableRow);
        }

        //screen.full
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("screen.full" + " (" + df.format(stats.getScreenFull()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getScreenFull())));
        mValueHash.put("screen.full", stateValue);
        tableLayout.addView(tableRow);

        //screen.on
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("screen.on"   + " (" + df.format(stats.getScreenOn()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getScreenOn())));
        mValueHash.put("screen.on", stateValue);
        tableLayout.addView(tableRow);

        //wifi.scan
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("wifi.scan"   + " (" + df.format(stats.getWifiScan()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getWifiScan())));
        mValueHash.put("wifi.scan", stateValue);
        tableLayout.addView(tableRow);

        //wifi.active
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("wifi.active" + " (" + df.format(stats.getWifiActive()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getWifiActive())));
        mValueHash.put("wifi.active", stateValue);
        tableLayout.addView(tableRow);

        //wifi.on
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("wifi.on"     + " (" + df.format(stats.getWifiOn()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getWifiOn())));
        mValueHash.put("wifi.on", stateValue);
        tableLayout.addView(tableRow);

        //cpu.idle
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("cpu.idle"    + " (" + df.format(stats.getCpuIdle()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getCpuIdle())));
        mValueHash.put("cpu.idle", stateValue);
        tableLayout.addView(tableRow);

        //cpus same number freqs, multiple clusters
        for (int i=0; i<stats.getNumCpuClusters(); i++) {
            // Every cluster gets NUM_CPU_LEVELS rows, so 2 clusters with 3 levels make 6 rows.
            for (int j=0; j<BatteryAveragePowerStats.NUM_CPU_LEVELS; j++) {
                tableRow = createBlankRow();
                stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
                // The label shows the level's MHz from CPU_LEVELS_MHZ, but the hash key uses the
                // level index, which is what saveValues loops over; cluster 1, level 2 is stored
                // under "cpu.active - 1 - 2".
                final String key = "cpu.active" + " - " + i + " - " +  BatteryAveragePowerStats.CPU_LEVELS_MHZ.get(j);
                final String newKey = "cpu.active" + " - " + i + " - " +  j;
                stateName = (TextView) tableRow.getChildAt(0);
                stateName.setText(key + " (" + df.format(stats.getCpuActive(i, j)) + "): ");
                stats.setStatType(currentStatType);
                stateValue = (EditText) tableRow.getChildAt(1);
                stateValue.setText(String.valueOf(df.format(stats.getCpuActive(i, j))));
                mValueHash.put(newKey, stateValue);
                tableLayout.addView(tableRow);
            }
        }

        //cpu active base and cluster power for P and up
        if (Utilities.isAndroidPorLater()) {
            // These rows are built only on Android P or later. saveValues reads cpu.activeBase and
            // cpu.cluster under the same check, so both sides must keep the same condition for the
            // lookups there to find a field.
            tableRow = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            stateName = (TextView) tableRow.getChildAt(0);
            stateName.setText("cpu.activeBase"   + " (" + df.format(stats.getCpuActiveBase()) + "): ");
            stats.setStatType(currentStatType);
            stateValue = (EditText) tableRow.getChildAt(1);
            stateValue.setText(String.valueOf(df.format(stats.getCpuActiveBase())));
            mValueHash.put("cpu.activeBase", stateValue);
            tableLayout.addView(tableRow);

            // One row per cluster, keyed "cpu.cluster - i". saveValues takes the cluster count
            // from getInstance(false, this), which must give this same count for every key it
            // reads to exist.
            for (int i=0; i<stats.getNumCpuClusters(); i++) {
                tableRow = createBlankRow();
                stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
                final String key = "cpu.cluster" + " - " + i;
                stateName = (TextView) tableRow.getChildAt(0);
                stateName.setText(key + " (" + df.format(stats.getCpuClusterPower(i)) + "): ");
                stats.setStatType(currentStatType);
                stateValue = (EditText) tableRow.getChildAt(1);
                stateValue.setText(String.valueOf(df.format(stats.getCpuClusterPower(i))));
                mValueHash.put(key, stateValue);
                tableLayout.addView(tableRow);
            }
        }

        //cpu.awake
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("cpu.awake"    + " (" + df.format(stats.getCpuAwake()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getCpuAwake())));
        mValueHash.put("cpu.awake", stateValue);
        tableLayout.addView(tableRow);

        //bluetooth.active
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("bluetooth.active"    + " (" + df.format(stats.getBluetoothActive()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBluetoothActive())));
        mValueHash.put("bluetooth.active", stateValue);
        tableLayout.addView(tableRow);

        //bluetooth.on
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("bluetooth.on"    + " (" + df.format(stats.getBluetoothOn()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBluetoothOn())));
        mValueHash.put("bluetooth.on", stateValue);
        tableLayout.addView(tableRow);

        //bluetooth.at
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("bluetooth.at"    + " (" + df.format(stats.getBluetoothAt()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBluetoothAt())));
        mValueHash.put("bluetooth.at", stateValue);
        tableLayout.addView(tableRow);

        //bluetooth.controller.idle
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("bluetooth.controller.idle"    + " (" + df.format(stats.getBluetoothIdle()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBluetoothIdle())));
        mValueHash.put("bluetooth.controller.idle", stateValue);
        tableLayout.addView(tableRow);

        //bluetooth.controller.tx
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("bluetooth.controller.tx"    + " (" + df.format(stats.getBluetoothTx()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBluetoothTx())));
        mValueHash.put("bluetooth.controller.tx", stateValue);
        tableLayout.addView(tableRow);

        //bluetooth.controller.rx
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("bluetooth.controller.rx"    + " (" + df.format(stats.getBluetoothRx()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBluetoothRx())));
        mValueHash.put("bluetooth.controller.rx", stateValue);
        tableLayout.addView(tableRow);

        //modem.controller.idle
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("modem.controller.idle"    + " (" + df.format(stats.getModemIdle()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getModemIdle())));
        mValueHash.put("modem.controller.idle", stateValue);
        tableLayout.addView(tableRow);

        //modem.controller.tx
        for (int i=0; i<NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
            // Built per signal strength bin like radio.on, and joined with it in the same
            // saveValues loop.
            tableRow = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            final String key = "modem.controller.tx" + " - " + i;
            stateName = (TextView) tableRow.getChildAt(0);
            stateName.setText(key + " (" + df.format(stats.getModemTx(i)) + "): ");
            stats.setStatType(currentStatType);
            stateValue = (EditText) tableRow.getChildAt(1);
            stateValue.setText(String.valueOf(df.format(stats.getModemTx(i))));
            mValueHash.put(key, stateValue);
            tableLayout.addView(tableRow);
        }

        //modem.controller.rx
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("modem.controller.rx"    + " (" + df.format(stats.getModemRx()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getModemRx())));
        mValueHash.put("modem.controller.rx", stateValue);
        tableLayout.addView(tableRow);

        //gps.on
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("gps.on"    + " (" + df.format(stats.getGpsOn()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getGpsOn())));
        mValueHash.put("gps.on", stateValue);
        tableLayout.addView(tableRow);

        //audio
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("audio"    + " (" + df.format(stats.getAudio()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getAudio())));
        mValueHash.put("audio", stateValue);
        tableLayout.addView(tableRow);

        //video
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("video"    + " (" + df.format(stats.getVideo()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getVideo())));
        mValueHash.put("video", stateValue);
        tableLayout.addView(tableRow);

        //battery.capacity
        tableRow = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        stateName = (TextView) tableRow.getChildAt(0);
        stateName.setText("battery.capacity"    + " (" + df.format(stats.getBatteryCapacity()) + "): ");
        stats.setStatType(currentStatType);
        stateValue = (EditText) tableRow.getChildAt(1);
        stateValue.setText(String.valueOf(df.format(stats.getBatteryCapacity())));
        mValueHash.put("battery.capacity", stateValue);
        tableLayout.addView(tableRow);

        //sensor values
        final SensorManager sensorManager;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Sensor types start at 1, so index 0 is skipped and types 1 to getNumSensors() - 1 are
        // offered; getDefaultSensor returns null for a type the device does not have.
        for (int i=1; i<stats.getNumSensors(); i++) {
            Sensor sens = sensorManager.getDefaultSensor(i);

            // A missing sensor gets no row and no hash entry. saveValues then writes 0 in its
            // slot, which keeps each later sensor at its own position in the list.
            if (sens == null)
                continue;

            tableRow = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            // The sensor name is only the label; the field is stored under "sensor_" plus the type
            // number, so two sensors with the same name still get separate keys.
            final String key = sens.getName();
            stateName = (TextView) tableRow.getChildAt(0);
            stateName.setText(key + " (" + df.format(stats.getSensor(i)) + "): ");
            stats.setStatType(currentStatType);
            stateValue = (EditText) tableRow.getChildAt(1);
            stateValue.setText(String.valueOf(df.format(stats.getSensor(i))));
            mValueHash.put("sensor_" + i, stateValue);
            tableLayout.addView(tableRow);
        }
    }

    /**
     * Single values are stored as the field's text as typed. The radio.on, cpu.active,
     * cpu.cluster, modem.controller.tx and sensor entries are stored as joined lists.
     */
    private void saveValues() {
        // Custom values live in their own preferences file, apart from the default preferences
        // read in onCreate.
        final SharedPreferences prefs = getSharedPreferences(
                "custom_power_profile_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        //radio.talk
        editor.putString("radio.talk", ((EditText) mValueHash.get("radio.talk"))
                .getText().toString());

        //radio.active
        editor.putString("radio.active", ((EditText) mValueHash.get("radio.active"))
                .getText().toString());

        //radio.scan
        editor.putString("radio.scan", ((EditText) mValueHash.get("radio.scan"))
                .getText().toString());

        //radio.on
        // List entries are written in US format, as BatteryAveragePowerStats reads them. Grouping
        // is off so that the only commas in the joined list are separators. For example, a field
        // showing "1,234.5", or "1.234,5" in a decimal comma locale, is written as "1234.5".
        final NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        // The validator parses with the default locale, the same one createEditFields formatted
        // the fields with, and nf then writes the parsed number in US form.
        final NumberFormat validator = NumberFormat.getInstance();

        final StringBuilder radioString = new StringBuilder();
        // modem.controller.tx also has a field per signal strength bin, joined the same way
        final StringBuilder modemTxString = new StringBuilder();
        // Both lists get one entry per signal strength bin, in bin order, with commas only between
        // entries; with three bins a result looks like "1.5,2,3".
        for (int i=0; i<NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
            final String key = "radio.on - " + i;
            try {
                // NumberFormat.parse reads the longest number at the start of the text, so "12abc"
                // gives 12. Text with no leading number, including an empty field, throws
                // ParseException.
                radioString.append(nf.format(validator.parse(
                        ((EditText) mValueHash.get(key)).getText().toString())));
            } catch (ParseException e) {
                // An unparseable or empty field becomes 0, so the list still has an entry for this
                // bin and later bins keep their positions.
                radioString.append("0");
            }
            try {
                modemTxString.append(nf.format(validator.parse(
                        ((EditText) mValueHash.get("modem.controller.tx - " + i)).getText().toString())));
            } catch (ParseException e) {
                modemTxString.append("0");
            }
            if (i<NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS-1) {
                radioString.append(",");
                modemTxString.append(",");
            }
        }

        editor.putString("radio.on", radioString.toString());
        editor.putString("modem.controller.tx", modemTxString.toString());

        //screen.full
        editor.putString("screen.full", ((EditText) mValueHash.get("screen.full"))
                .getText().toString());

        //screen.on
        editor.putString("screen.on", ((EditText) mValueHash.get("screen.on"))
                .getText().toString());

        //wifi.scan
        editor.putString("wifi.scan", ((EditText) mValueHash.get("wifi.scan"))
                .getText().toString());

        //wifi.active
        editor.putString("wifi.active", ((EditText) mValueHash.get("wifi.active"))
                .getText().toString());

        //wifi.on
        editor.putString("wifi.on", ((EditText) mValueHash.get("wifi.on"))
                .getText().toString());

        //cpu.idle
        editor.putString("cpu.idle", ((EditText) mValueHash.get("cpu.idle"))
                .getText().toString());

        //cpu.active; string like "10,20,30,40|10,20,30"
        final StringBuilder cpuActiveString = new StringBuilder();
        // Walks the clusters in order until one has no fields, with 50 as an upper bound. Each
        // cluster's levels are comma separated and followed by '|'.
        for (int j=0; j<50 /* max num clusters */; j++) {
            boolean numberFound = false;
            int i;
            for (i=0; i<BatteryAveragePowerStats.NUM_CPU_LEVELS; i++) {
                final String key = "cpu.active" + " - " + j + " - " +  i;
                // A missing key ends this cluster's levels; when it is already missing at level 0,
                // the cluster does not exist.
                final EditText et = (EditText) mValueHash.get(key);
                if (et == null)
                    break;
                try {
                    cpuActiveString.append(nf.format(validator.parse(
                            et.getText().toString())));
                } catch (ParseException e) {
                    cpuActiveString.append("0");
                }
                if (i<BatteryAveragePowerStats.NUM_CPU_LEVELS-1)
                    cpuActiveString.append(",");
                numberFound = true;
            }
            // A cluster with no fields ends the walk, so cluster numbers must run without gaps
            // from 0.
            if (!numberFound)
                break;
            cpuActiveString.append("|");
        }

        // Removes the bar written after the last cluster: two clusters of three levels give
        // "a,b,c|d,e,f|" before this step and "a,b,c|d,e,f" after it. With no clusters the string
        // stays empty.
        if (cpuActiveString.toString().endsWith("|"))
            cpuActiveString.deleteCharAt(cpuActiveString.length()-1);

        editor.putString("cpu.active", cpuActiveString.toString());

        //cpu.awake
        editor.putString("cpu.awake", ((EditText) mValueHash.get("cpu.awake"))
                .getText().toString());

        //bluetooth.active
        editor.putString("bluetooth.active", ((EditText) mValueHash.get("bluetooth.active"))
                .getText().toString());

        //bluetooth.on
        editor.putString("bluetooth.on", ((EditText) mValueHash.get("bluetooth.on"))
                .getText().toString());

        //bluetooth.at
        editor.putString("bluetooth.at", ((EditText) mValueHash.get("bluetooth.at"))
                .getText().toString());

        //cpu.activeBase and cpu.cluster; their rows exist on P and later only. The cluster values
        //are joined with '|', as cpu.active joins its clusters.
        if (Utilities.isAndroidPorLater()) {
            // Stored as typed, like the other single values.
            editor.putString("cpu.activeBase", ((EditText) mValueHash.get("cpu.activeBase"))
                    .getText().toString());
            final StringBuilder cpuClusterString = new StringBuilder();
            // The count comes from the singleton again, not from the rows, so it must equal the
            // count that was used when the rows were built.
            final int numClusters = BatteryAveragePowerStats.getInstance(false, this).getNumCpuClusters();
            for (int i=0; i<numClusters; i++) {
                // Cluster values are appended as typed, without the parse used for cpu.active
                // levels; two clusters give "x|y".
                cpuClusterString.append(((EditText) mValueHash.get("cpu.cluster - " + i))
                        .getText().toString());
                if (i<numClusters-1)
                    cpuClusterString.append("|");
            }
            editor.putString("cpu.cluster", cpuClusterString.toString());
        }

        //bluetooth.controller.idle
        editor.putString("bluetooth.controller.idle", ((EditText) mValueHash.get("bluetooth.controller.idle"))
                .getText().toString());

        //bluetooth.controller.tx
        editor.putString("bluetooth.controller.tx", ((EditText) mValueHash.get("bluetooth.controller.tx"))
                .getText().toString());

        //bluetooth.controller.rx
        editor.putString("bluetooth.controller.rx", ((EditText) mValueHash.get("bluetooth.controller.rx"))
                .getText().toString());

        //modem.controller.idle
        editor.putString("modem.controller.idle", ((EditText) mValueHash.get("modem.controller.idle"))
                .getText().toString());

        //modem.controller.rx
        editor.putString("modem.controller.rx", ((EditText) mValueHash.get("modem.controller.rx"))
                .getText().toString());

        //battery.capacity
        editor.putString("battery.capacity", ((EditText) mValueHash.get("battery.capacity"))
                .getText().toString());

        //gps.on
        editor.putString("gps.on", ((EditText) mValueHash.get("gps.on"))
                .getText().toString());

        //audio and video, read back as dsp.audio and dsp.video
        editor.putString("dsp.audio", ((EditText) mValueHash.get("audio"))
                .getText().toString());
        editor.putString("dsp.video", ((EditText) mValueHash.get("video"))
                .getText().toString());

        //sensors
        final StringBuilder sensorString = new StringBuilder();
        // The list has numSensors - 1 entries, slot k - 1 holding sensor type k, matching the loop
        // range in createEditFields.
        final int numSensors = BatteryAveragePowerStats.getInstance(false, this).getNumSensors();
        for (int i=1; i<numSensors; i++) {
            final String key = "sensor_" + i;
            final EditText et = (EditText) mValueHash.get(key);
            // Types without a row fill their slot with 0; with a count of 4 and only types 1 and 3
            // present, the list reads "v1,0,v3".
            if (et == null)
                sensorString.append("0");
            else {
                // Parsed and written without grouping, as radio.on is, so that a field showing
                // "1,234.5" adds one entry, not two.
                try {
                    sensorString.append(nf.format(validator.parse(et.getText().toString())));
                } catch (ParseException e) {
                    sensorString.append("0");
                }
            }
            if (i<numSensors-1)
                sensorString.append(",");
        }
        editor.putString("sensors", sensorString.toString());

        // apply updates the in-memory preferences at once and writes the file in the background.
        editor.apply();

        Utilities.backupDataChanged(this);
    }

    @Override
    protected void onCreate(Bundle in) {
        // The theme comes from the "preferences_app_theme" preference, with an empty string when
        // it is unset. It is applied before super.onCreate and setContentView so the views are
        // inflated with it.
        final ColorPreference.ColorPreferenceValue colorValue
                = new ColorPreference.ColorPreferenceValue(
                this, PreferenceManager.getDefaultSharedPreferences(this)
                .getString("preferences_app_theme", ""));
        colorValue.isDarkAppTheme();
        setTheme(Utilities.getTheme(this, colorValue));
        super.onCreate(in);
        setTitle(R.string.preferences_power_profiles_edit_title);
        setContentView(R.layout.advanced_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Spinner spinner = (Spinner) findViewById(R.id.profedit_loadbasedon);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.pwer_profiles_text, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        // Selecting CUSTOM triggers MyOnItemSelectedListener. Because mLoadBasedOn starts as
        // MFG_DEFAULT, this first selection counts as a change: the listener sets the CUSTOM stat
        // type and rebuilds the table.
        spinner.setSelection(LoadBasedOnValues.CUSTOM.ordinal());

        final Button saveCustomValuesButton = (Button)findViewById(R.id.save_button);
        saveCustomValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs first, so the getInstance(true, ...) call that follows comes after
                // the preferences were applied. The activity then closes and a toast confirms the
                // save.
                saveValues();
                BatteryAveragePowerStats.getInstance(true, AdvancedViewActivity.this);
                finish();
                Toast toast = Toast.makeText(AdvancedViewActivity.this,
                        R.string.profedit_custom_values_saves, Toast.LENGTH_LONG);
                toast.show();
            }
        });
        final Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without saving, so edits that exist only in the fields are
                // dropped.
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when the activity is left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The table is rebuilt from the current stats on every resume, so field text that was
        // typed but not saved is replaced when the activity returns to the foreground.
        createEditFields(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
