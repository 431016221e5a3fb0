/*
 * Shows a detail screen for one battery-usage entry: an app's UID, Wi‑Fi, the phone radio, the
 * screen, a kernel wakelock, or time held awake. Boolean extras on the launching Intent choose the
 * entry. onCreate takes a StatBean snapshot and a history list from the StatBeanSharer singleton
 * and then empties the sharer. It resolves the entry, sets the header icon, name and subtitle, and
 * calls createEditFields, which fills the summary table and the wakelock, package and process
 * cards for that kind from rows built by createBlankRow. The export menu reads the filled views
 * back as HTML. onPause returns the snapshot to the sharer, and onResume reloads it only when this
 * instance holds none.
 */
package com.pellelix.bbm.lib.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.PinkiePie;
import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AdViewWrapper;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.pro.R;
import com.safedk.android.utils.Logger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * onCreate reads the kind flags below once. createEditFields tests them in the order app, Wi‑Fi or
 * radio, screen, wakelock, held awake, so only the first true flag decides the layout;
 * onClickDetailsButton uses its own order.
 */
public class AppDetailActivity extends AppCompatActivity {
    /**
     * Snapshot of battery statistics received through StatBeanSharer. If it is null when onCreate
     * runs, the activity finishes before any view is filled.
     */
    private StatBean mStatBean = null;
    private boolean mIsAppStat = false;
    private boolean mIsWakelockStat = false;
    private boolean mIsWifiStat = false;
    private boolean mIsRadioStat = false;
    private boolean mIsScreenStat = false;
    private boolean mIsHeldAwakeStat = false;

    /**
     * Set only for app entries, by looking up the uid extra in mStatBean.appStats.
     * createEditFields reads it without a null check, so the uid must be present in the snapshot.
     */
    private StatBean.AppStatBean mAppStatBean = null;
    /**
     * Per-uid details from ProcSuckMonActivity. packageNames maps each package key to a display
     * name, and that name may be null.
     */
    private ProcSuckMonActivity.UidToDetail mUidToDetail = null;
    /**
     * Kernel wakelock entry looked up by the wakelock_name extra when is_wakelock_stat is set. The
     * header and the wakelock rows both read its fields.
     */
    private StatBean.KernelLockBean mWakelockBean = null;
    private final StatBean.KernelLockBean mWakelockBeanRef = null;
    /**
     * Raw list of StatBean.HistoryItem, used only by the held-awake view. Its two loops treat the
     * list as ordered by ascending time.
     */
    private ArrayList mHistoryItems= null;

    /**
     * End padding for label cells, in pixels. onCreate replaces the default 8 with 8 dp converted
     * through the display metrics, e.g. 16 px at density 2.0.
     */
    private int mEightDp = 8;

    /**
     * Paused, resumed and destroyed together with the activity's own lifecycle callbacks.
     */
    private final AdViewWrapper mAdView = new AdViewWrapper();


    /**
     * Builds HTML from what the views currently display, so it reflects createEditFields only
     * after that has run. Each section is a heading taken from a label TextView followed by the
     * flattened text of its table. The current date and time goes under the entry name. Cards
     * hidden with GONE are still read, so their tables come out empty or as last filled.
     */
    private String buildExportStringForEditFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("<H1>").append(getText(R.string.detail_menu_export_subject)).append("</H1>\n\n");

        sb.append("<H2>").append(getStringFromTextObject(R.id.procName)).append("</H2>");
        // The default-locale date-time format, in medium style, stamps the moment of export rather
        // than the time of the statistics.
        sb.append(DateFormat.getDateTimeInstance().format(new Date())).append("\n");

        sb.append("<H3>").append(getStringFromTextObject(R.id.appUsageDetailLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailTable)).append("<P>\n\n");

        sb.append("<H3>").append(getStringFromTextObject(R.id.appDetailWakelocksLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailWakelocksTable)).append("<P>\n\n");

        sb.append("<H3>").append(getStringFromTextObject(R.id.appDetailIncludedPackagesLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailPackages)).append("<P>\n\n");

        sb.append("<H3>").append(getStringFromTextObject(R.id.appDetailIncludedProcessesLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailProcesses)).append("<P>\n\n");

        return sb.toString();
    }

    /**
     * Single-value row: the label cell plus one value cell that spans one column.
     */
    private TableRow createBlankRow(){
        return createBlankRow(1, new int[] {1});
    }
    /**
     * Row with colCount value cells, each spanning one column. For example, createBlankRow(2)
     * yields child 0 (label) and value children 1 and 2.
     */
    private TableRow createBlankRow(int colCount){
        int[] wm = new int[colCount];
        Arrays.fill(wm, 1);
        return createBlankRow(colCount, wm);
    }
    /**
     * Child 0 is always a bold, vertically centred label with mEightDp of end padding. Children 1
     * to colCount are value cells, and cell i+1 spans widthMultiple[i] table columns.
     * widthMultiple needs at least colCount entries, or the loop throws
     * ArrayIndexOutOfBoundsException. Passing {2} for a single value lets it stretch across both
     * value columns of a three-column table, so it lines up under rows built by createBlankRow(2).
     */
    private TableRow createBlankRow(int colCount, int[] widthMultiple){
        TableRow row = new TableRow(this);

        // The style resource is passed to the constructor and also applied through
        // setTextAppearance, so the text size and colour come from bbmQuiteSmallText.
        TextView tv1 = new TextView(this, null, R.style.bbmQuiteSmallText);
        tv1.setTextAppearance(this, R.style.bbmQuiteSmallText);
        tv1.setPaddingRelative(0, 0, mEightDp, 0);
        row.addView(tv1);
        tv1.setGravity(Gravity.CENTER_VERTICAL);
        tv1.setTypeface(null, Typeface.BOLD);

        for (int i=0;i < colCount; ++i) {
            TextView tv = new TextView(this, null, R.style.bbmQuiteSmallText);
            tv.setTextAppearance(this, R.style.bbmQuiteSmallText);
            // The view is added before getLayoutParams is read. TableRow assigns a
            // TableRow.LayoutParams during addView, and a fresh view has null layout params, so
            // the cast and the span assignment would fail if the order were swapped.
            row.addView(tv);
            TableRow.LayoutParams trParams = (TableRow.LayoutParams) tv.getLayoutParams();
            trParams.span = widthMultiple[i];
            tv.setLayoutParams(trParams);

            // Multi-value rows right-align each value and leave 10 px before the next column.
            // Single-value rows keep the default alignment.
            if (colCount > 1) {
                tv.setGravity(Gravity.END);
                tv.setPaddingRelative(0, 0, 10, 0);        //Padding between the columns
            }
        }

        return row;
    }
    /**
     * Fills appDetailTable for the current kind and reuses the wakelock, packages and processes
     * cards, hiding those that don't apply. Each branch clears the tables it writes, so a second
     * call rebuilds the rows instead of appending to them. The packages card is relabelled and
     * given other content for Wi‑Fi, screen and held-awake entries. The app branch returns early,
     * after hiding the processes card, when there are no process names.
     */
    private void createEditFields() {
        //DOMAIN SPECIFIC CODE!! Refactor

        final TableLayout ll = (TableLayout) this.findViewById(R.id.appDetailTable);
        ll.removeAllViews();

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(2);

        // Length in characters of the longest label among the metric rows added so far. The sensor
        // rows use it to shorten long sensor names.
        int maxWidth = 0;
        if (mIsAppStat) {
            TableRow row;

            // Each metric gets a row only when its value is positive, so zero or negative values
            // leave no row. The millisecond value is cast to int and then divided by 1000 in
            // integer arithmetic, e.g. 125,400 ms becomes 125 s.
            if (mAppStatBean.cpuUsageMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_cpu));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double cpuMs = mAppStatBean.cpuUsageMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) cpuMs/ 1000, this));
                ll.addView(row);
            }

            // Background CPU is total CPU minus foreground CPU, shown only when the app figures
            // come from Android's own stats. For example, 90,000 ms total and 30,000 ms foreground
            // show 60 s.
            if (mAppStatBean.cpuUsageMs > 0 && mStatBean.isBasedOnAndroidStatsForApps) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_cpu_backgroundonly));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double backgroundCpuMs = mAppStatBean.cpuUsageMs - mAppStatBean.cpuUsageForegroundMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) backgroundCpuMs/ 1000, this));
                ll.addView(row);
            }

            if (mAppStatBean.partialWakeLockMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_keepawake));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double awakeMs = mAppStatBean.partialWakeLockMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) awakeMs/ 1000, this));
                ll.addView(row);
            }

            // The count is stored as a double and shown as a whole number.
            if (mAppStatBean.partialWakeLockCount > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_wakelocks));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double wakeCount = mAppStatBean.partialWakeLockCount;
                ((TextView)row.getChildAt(1)).setText(Integer.toString((int) wakeCount));
                ll.addView(row);
            }

            if (mAppStatBean.numWakeups > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_numwakes));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                int wakeCount = mAppStatBean.numWakeups;
                ((TextView)row.getChildAt(1)).setText(Integer.toString(wakeCount));
                ll.addView(row);
            }

            if (mAppStatBean.wifiOnMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_wifion));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double wifiOnMs = mAppStatBean.wifiOnMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) wifiOnMs/ 1000, this));
                ll.addView(row);
            }

            // Byte counts are truncated to long and formatted by Utilities.createByteString;
            // received bytes below follow the same rule.
            if (mAppStatBean.bytesSent > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_bytessent));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double bytesSent = mAppStatBean.bytesSent;
                ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, (long) bytesSent));
                ll.addView(row);
            }

            if (mAppStatBean.bytesReceived > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_bytesrec));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double bytesReceived = mAppStatBean.bytesReceived;
                ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, (long) bytesReceived));
                ll.addView(row);
            }

            if (mAppStatBean.audioOnMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_audio));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double audioOnMs = mAppStatBean.audioOnMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) audioOnMs/ 1000, this));
                ll.addView(row);
            }

            if (mAppStatBean.videoOnMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_video));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double videoOnMs = mAppStatBean.videoOnMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) videoOnMs/ 1000, this));
                ll.addView(row);
            }

            // GPS time gets its own row here; the generic sensor loop that follows covers other
            // sensor types by index.
            if (mAppStatBean.sensorGpsMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_gps));
                maxWidth = Math.max(maxWidth, ((TextView)row.getChildAt(0)).getText().length());
                double gpsMs = mAppStatBean.sensorGpsMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) gpsMs/ 1000, this));
                ll.addView(row);
            }

            //SENSORS
            SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // The sensor arrays are indexed by Android sensor type, and the loop starts at
            // Sensor.TYPE_ACCELEROMETER, which is 1, so index 0 is never shown. sensorsCount must
            // be at least as long as sensors, because the same index is used for both.
            for (int i=Sensor.TYPE_ACCELEROMETER; i < mAppStatBean.sensors.length; ++i) {
                if (mAppStatBean.sensors[i] > 0) {
                    // When a type has no default sensor, the first sensor of that type is used
                    // instead. If the device has no sensor of that type at all, the type gets no
                    // row even though time was recorded for it.
                    Sensor sensor = sm.getDefaultSensor(i);
                    if (sensor == null) {
                        //Try get an alternate sensor with the same type
                        List<Sensor> sL = sm.getSensorList(i);
                        if (sL != null && !sL.isEmpty()) sensor = sL.get(0);
                    }
                    if (sensor != null) {
                        row = createBlankRow();
                        String sensorName = sensor.getName() + ":";
                        // A name longer than the widest label keeps maxWidth/2 characters at each
                        // end, joined by an ellipsis. For example, with maxWidth 10, a
                        // 21-character name keeps its first 5 and last 5 characters. If no metric
                        // row came before, maxWidth is 0 and any name shrinks to the ellipsis
                        // alone.
                        if (sensorName.length() > maxWidth) {
                            int chop = maxWidth / 2;
                            sensorName = sensorName.substring(0, chop) + "\u2026" + sensorName.substring(sensorName.length()-chop);
                        }
                        ((TextView)row.getChildAt(0)).setText(sensorName);

                        // The value cell shows the sensor time in whole seconds, followed by the
                        // recorded count for that sensor type in parentheses.
                        double sensorMs = mAppStatBean.sensors[i];
                        String s = Utilities.createTimeString((int) sensorMs/ 1000, this);
                        ((TextView)row.getChildAt(1)).setText(String.format("%s (%s)",s, mAppStatBean.sensorsCount[i]));
                        ll.addView(row);
                    }
                }
            }


            //-2 marks the estimated system (unaccounted) entry
            if (mAppStatBean.appUid != -2) {
                // The UID row is skipped for the -2 entry, which has no real UID.
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_appuid));
                ((TextView)row.getChildAt(1)).setText(String.valueOf(mAppStatBean.appUid));
                ll.addView(row);
            }

            //NOW THE ADDITIONAL TABLES

            //WAKELOCK TABLE
            if ((mAppStatBean.wakelockStats == null) || (mAppStatBean.wakelockStats.size() <= 0)) {
                // With no wakelock list, or an empty one, the whole wakelock card is hidden.
                this.findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);
            } else {
                TableLayout wakeLockTable = (TableLayout) this.findViewById(R.id.appDetailWakelocksTable);
                wakeLockTable.removeAllViews();
                // Sorts the bean's own list in place by WakelockStatBean's natural ordering, so
                // the order in the shared snapshot changes as well.
                Collections.sort(mAppStatBean.wakelockStats);
                for (Object o : mAppStatBean.wakelockStats) {
                    StatBean.AppStatBean.WakelockStatBean wakelockStatBean = (StatBean.AppStatBean.WakelockStatBean) o;

                    //Column layout
                    row = createBlankRow(2);
                    // Three cells per wakelock: the time in the bold label column, then the count
                    // in parentheses, then the name. The last two are start-aligned so they read
                    // as text columns.
                    long ms = wakelockStatBean.wakelockTime;
                    ((TextView) row.getChildAt(0)).setText(Utilities.createTimeString(ms / 1000.0, this, true));
                    ((TextView) row.getChildAt(1)).setText("(" + wakelockStatBean.wakelockNum + ")");
                    ((TextView) row.getChildAt(1)).setGravity(Gravity.START);
                    ((TextView) row.getChildAt(2)).setText(wakelockStatBean.wakelockName);
                    ((TextView) row.getChildAt(2)).setGravity(Gravity.START);

                    wakeLockTable.addView(row);
                }
            }

            //PACKAGES TABLE
            TableLayout ptl = (TableLayout) this.findViewById(R.id.appDetailPackages);
            // Each package entry is shown by its display name when one is set, and by its package
            // key otherwise.
            ptl.removeAllViews();
            boolean hasPackages = false;
            if (mUidToDetail != null) {
                for (Map.Entry<String,String> e : mUidToDetail.packageNames.entrySet()){
                    String key = e.getKey();
                    if (e.getValue() != null) key = e.getValue();       //Get real name
                    TableRow trp = new TableRow(this);
                    TextView tv = new TextView(this,null, R.style.bbmQuiteSmallText);
                    tv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                    tv.setText(key);
                    trp.addView(tv);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    ptl.addView(trp);
                    hasPackages = true;
                }
            }

            // The packages card is hidden when the uid has no packages, except for the -2 entry,
            // which always shows the card with explanatory text instead.
            if (!hasPackages && (mAppStatBean.appUid != -2)) {
                this.findViewById(R.id.card_view_packages).setVisibility(View.GONE);
            }

            // For the -2 entry, any package rows are cleared and replaced by HTML text whose links
            // LinkMovementMethod makes clickable. The TextView goes into the table directly, not
            // inside a TableRow.
            if (mAppStatBean.appUid == -2) {
                this.findViewById(R.id.card_view_packages).setVisibility(View.VISIBLE);
                ptl = (TableLayout) this.findViewById(R.id.appDetailPackages);
                ptl.removeAllViews();
                TextView labelTV = (TextView) this.findViewById(R.id.appDetailIncludedPackagesLabel);
                labelTV.setText(R.string.procsuckmon_unacounted_cpu_title);
                TextView tv = new TextView(this,null, R.style.bbmQuiteSmallText);
                tv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                tv.setText(Html.fromHtml(getString(R.string.procsuckmon_unacounted_cpu_text)));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                ptl.addView(tv);
            }

            //PROCESS TABLE
            if (mAppStatBean.appProcNames.size() <= 0) {
                // With no process names the card is hidden and the method returns, because this is
                // the last step of the app branch.
                this.findViewById(R.id.card_view_processes).setVisibility(View.GONE);
                return;
            }
            TableLayout pctl = (TableLayout) this.findViewById(R.id.appDetailProcesses);
            pctl.removeAllViews();
            for (String procName : mAppStatBean.appProcNames) {
                TableRow trp = new TableRow(this);
                TextView tv = new TextView(this,null, R.style.bbmQuiteSmallText);
                tv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                tv.setText(procName);
                trp.addView(tv);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                pctl.addView(trp);
            }
        } else if (mIsWifiStat || mIsRadioStat) {
            // Wi‑Fi and radio entries have no per-wakelock list, so that card is hidden.
            this.findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);
            // The power-profile instance is used here only to decide whether per-signal power
            // columns can be shown.
            BatteryAveragePowerStats baps = BatteryAveragePowerStats.getInstance(false, this);

            TableRow row;

            // True only when getRadioOn returns different values for arguments 1 and 3. The radio
            // branch further requires recorded radio-on time and Android-based stats before it
            // shows power columns.
            boolean radioPowerAvailable = baps.getRadioOn(1) != baps.getRadioOn(3);

            if (mIsWifiStat) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_wifiactive));
                // Wi‑Fi active time comes from the snapshot as a whole, not from any single app.
                double wifiOnMs = mStatBean.wifiOnMs;
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) wifiOnMs/ 1000, this));
                ll.addView(row);
            } else if (mIsRadioStat) {
                double totalRadioOnMs = 0;
                // Total radio-on time is the sum over all signal-strength bins, and it is the
                // denominator for the per-bin time percentages.
                for (long l : mStatBean.phoneRadioOnMs) totalRadioOnMs += l;

                double scanningMs = mStatBean.phoneRadioScanningMs;
                double dataMs = mStatBean.phoneRadioDataOnMs;
                double dataPower = mStatBean.phoneRadioDataOnPower;

                radioPowerAvailable &= totalRadioOnMs > 0 && mStatBean.isBasedOnAndroidStats;
                // When power is shown, single-value rows span two columns so they line up with the
                // three-column signal table below.
                row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_phoneon));
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) (totalRadioOnMs/1000.), this));
                ll.addView(row);

                if (scanningMs > 0) {
                    row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_scanning));
                    ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) (scanningMs/1000.), this));
                    ll.addView(row);
                }

                if (dataMs > 0) {
                    row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_data_enabled));
                    ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) (dataMs/1000.), this));
                    ll.addView(row);
                }

                // Despite the name, this is a power total: data power plus scanning power plus
                // each bin's on-power. It is the denominator for the data share and the per-bin
                // power percentages.
                double totalRadioPowerOnMs = mStatBean.phoneRadioDataOnPower + mStatBean.phoneRadioScanningPower;
                for (double p : mStatBean.phoneRadioOnPower) totalRadioPowerOnMs += p;


                // Data share of radio power, rounded to a whole percent. For example, a data power
                // of 30 against a total of 120 shows 25%.
                if (dataPower > 0) {
                    row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_pwr_sysdata));
                    ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(dataPower/totalRadioPowerOnMs)));
                    ll.addView(row);
                }

                //Now percentages/power for signals
                if ((totalRadioOnMs > 0) && mStatBean.isBasedOnAndroidStats) {
                    // Header row: the label plus the percent-time and percent-power headings when
                    // power is available, otherwise the label alone.
                    row = createBlankRow((radioPowerAvailable ? 2 : 1));
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_signal_stregth));
                    if (radioPowerAvailable) {
                        ((TextView)row.getChildAt(1)).setText(getResources().getString(R.string.appdetail_pct_time));
                        ((TextView)row.getChildAt(2)).setText(getResources().getString(R.string.appdetail_pct_power));
                    }
                    ll.addView(row);

                    // Index of the middle bin. For example, with 5 bins it is 2, so bins 0, 2 and
                    // 4 get the low, medium and high labels, and the other bins show only their
                    // index.
                    int medSignal = (NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS-1)/2;
                    for (int i=0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; ++i) {
                        row = createBlankRow((radioPowerAvailable ? 2 : 1));
                        if (i == 0) {
                            ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_low));
                        } else if (i == medSignal) {
                            ((TextView)row.getChildAt(0)).setText(String.format(getResources().getString(R.string.appdetail_med), i));
                        } else  if (i == (NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS-1)) {
                            ((TextView)row.getChildAt(0)).setText(String.format(getResources().getString(R.string.appdetail_high), i));
                        } else {
                            ((TextView)row.getChildAt(0)).setText(i + ":");
                        }
                        ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                        // Each bin's share of total radio-on time. A long divided by a double
                        // gives a fractional result, e.g. 1,800,000 ms of 7,200,000 ms shows 25%.
                        long signalMs = mStatBean.phoneRadioOnMs[i];
                        ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(signalMs/totalRadioOnMs)));
                        // The power column is filled only when the header row above also carries
                        // the percent-power heading.
                        if (radioPowerAvailable) {
                            double signalPower = mStatBean.phoneRadioOnPower[i];
                            ((TextView)row.getChildAt(2)).setText(String.format("%1$.0f%%", 100*(signalPower/totalRadioPowerOnMs)));
                        }
                        ll.addView(row);
                    }
                }
                //Blank row between this and next
                row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
                // Empty spacer row between the radio breakdown and the traffic rows.
                ll.addView(row);
            }

            // Traffic rows use the same span rule as the radio rows above, so all rows line up.
            // Wi‑Fi entries use plain single-column rows.
            if (mIsRadioStat) {
                row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
            } else {
                row = createBlankRow();
            }

            double totalBytes = 0;
            boolean haveData = false;
            // With telephony, Wi‑Fi and mobile counts are shown separately as "wifi / mobile".
            // Without telephony they are added into one figure. A negative count is treated as
            // missing, so the row appears only when at least one count, or the sum, is
            // non-negative.
            if (Utilities.deviceHasTelephonyCapability(this)) {
                double dWifi = mStatBean.wifiBytesSent;
                double dPhone = mStatBean.mobileBytesSent;
                if ((dWifi >= 0) || (dPhone >= 0)) {
                    haveData = true;
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_sent_wifimobile));
                    ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, (long) dWifi) + " / " + Utilities.createByteString(this, (long) dPhone));
                    // totalBytes collects sent and received bytes across both networks, for the
                    // unaccounted figure further down.
                    totalBytes += (dWifi + dPhone);
                }
            } else {
                //Wifi only - just sum up
                double b = mStatBean.wifiBytesSent + mStatBean.mobileBytesSent;
                if (b >= 0) {
                    haveData = true;
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_sent));
                    ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, (long) b));
                    totalBytes += b;
                }

            }
            // The row is added only when a value was written into it.
            if (haveData) ll.addView(row);


            if (mIsRadioStat) {
                row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
            } else {
                row = createBlankRow();
            }
            haveData = false;
            if (Utilities.deviceHasTelephonyCapability(this)) {
                double dWifi = mStatBean.wifiBytesReceived;
                double dPhone = mStatBean.mobileBytesReceived;
                if ((dWifi >= 0) || (dPhone >= 0)) {
                    haveData = true;
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_received_wifimobile));
                    ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, (long) dWifi) + " / " + Utilities.createByteString(this, (long) dPhone));
                    totalBytes += (dWifi + dPhone);
                }
            } else {
                //Wifi only - just sum up
                double b = mStatBean.wifiBytesReceived + mStatBean.mobileBytesReceived;
                if (b >= 0) {
                    haveData = true;
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_received));
                    ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, (long) b));
                    totalBytes += b;
                }

            }
            // The received row follows the same rule; totalBytes now holds sent plus received.
            if (haveData) ll.addView(row);


            if (mIsRadioStat) {
                row = createBlankRow(1, new int[] {(radioPowerAvailable ? 2 : 1)});
            } else {
                row = createBlankRow();
            }

            ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_total_appssystem));
            // Adds up every app's sent and received bytes, truncating to long at each addition.
            long totalApp = 0;
            for (StatBean.AppStatBean sb : mStatBean.appStats.values()) {
                totalApp = (long) (totalApp + sb.bytesSent);
                totalApp = (long) (totalApp + sb.bytesReceived);
            }
            // Traffic not attributed to any app, clamped at zero. For example, 10 MB in total
            // against 7 MB from apps shows 3 MB.
            double unaccounted = totalBytes - totalApp;
            if (unaccounted <= 0) unaccounted = 0;
            ((TextView)row.getChildAt(1)).setText(Utilities.createByteString(this, totalApp) + " / " + Utilities.createByteString(this, (long) unaccounted));
            ll.addView(row);

            // Wi‑Fi entries reuse the packages card for advice text and show the manage button,
            // relabelled, which onClickDetailsButton uses to open Wi‑Fi settings. Radio entries
            // hide the card.
            if (mIsWifiStat) {
                TableLayout ptl = (TableLayout) this.findViewById(R.id.appDetailPackages);
                ptl.removeAllViews();
                TextView labelTV = (TextView) this.findViewById(R.id.appDetailIncludedPackagesLabel);
                labelTV.setText(R.string.appdetail_details_adjustpower);
                TextView tv = new TextView(this, null, R.style.bbmQuiteSmallText);
                tv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                tv.setText(R.string.appdetail_details_adjust_wifi);
                ptl.addView(tv);
                Button b = (Button) this.findViewById(R.id.idManageButton);
                b.setVisibility(View.VISIBLE);
                b.setText(R.string.appdetail_details_adjust_wifi_button);
            } else {
                this.findViewById(R.id.card_view_packages).setVisibility(View.GONE);
            }
            this.findViewById(R.id.card_view_processes).setVisibility(View.GONE);
        } else if (mIsScreenStat) {
            TableRow row;
            // Screen entries have no wakelock list, so that card is hidden.
            this.findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            row = createBlankRow();
            ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_screenon));
            // Kept as a double so the brightness-bin times divide fractionally below.
            double screenOnMs = mStatBean.screenOnMs;
            ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) (screenOnMs/1000.), this));
            ll.addView(row);

            if (mStatBean.screenDozeMs > 0) {
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_screendoze));
                String amt = Utilities.createTimeString((int) (mStatBean.screenDozeMs/1000), this);
                // Doze time as a share of screen-off time, which is realtime minus screen-on time,
                // truncated. For example, 30 minutes of doze in 4 hours screen-off gives 12.
                long pct = (long) ((double)mStatBean.screenDozeMs / (double)(mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs) * 100);
                ((TextView)row.getChildAt(1)).setText(String.format("%1$s (%2$d%%)", amt, pct));
                ll.addView(row);
            }

            //Discharge...
            if ((mStatBean.dischargeScreenOn >= 0) || (mStatBean.dischargeScreenOff >= 0)) {
                // The discharge row appears when either value is non-negative, and shows "on% /
                // off%".
                int onDis = mStatBean.dischargeScreenOn;
                int offDis = mStatBean.dischargeScreenOff;
                row = createBlankRow();
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_discharge_whileonoff));
                ((TextView)row.getChildAt(1)).setText(String.format("%1$d%% / %2$d%%", onDis, offDis));
                ll.addView(row);
            }

            // Sum of the brightness-bin power values, used as the denominator for the power
            // column.
            double totalScreen = 0;
            // The brightness breakdown appears only when the screen was on and the stats come from
            // Android. It uses five fixed bins, 0 to 4 (dark, dim, medium, light, bright). Each
            // bin shows its share of screen-on time and of screen power.
            if ((screenOnMs > 0) && (mStatBean.isBasedOnAndroidStats)) {
                row = createBlankRow(2);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_screen_brightness));
                ((TextView)row.getChildAt(1)).setText(getResources().getString(R.string.appdetail_pct_time));
                ((TextView)row.getChildAt(1)).setGravity(Gravity.START);
                ((TextView)row.getChildAt(1)).setTypeface(null, Typeface.BOLD);
                ((TextView)row.getChildAt(2)).setText(getResources().getString(R.string.appdetail_pct_power_nospace));
                ((TextView)row.getChildAt(2)).setGravity(Gravity.START);
                ((TextView)row.getChildAt(2)).setTypeface(null, Typeface.BOLD);
                ll.addView(row);

                for (double s : mStatBean.screenOnPowerBrightnessMs) totalScreen += s;

                row = createBlankRow(2);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_dark));
                ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                // For example, 900,000 ms in bin 0 out of 3,600,000 ms of screen-on time shows
                // 25%.
                long k = mStatBean.screenOnBrightnessMs[0];
                ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(k / screenOnMs)));
                double e = mStatBean.screenOnPowerBrightnessMs[0];
                ((TextView)row.getChildAt(2)).setText(String.format("%1$.0f%%", 100*(e / totalScreen)));
                ll.addView(row);


                row = createBlankRow(2);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_dim));
                ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                k = mStatBean.screenOnBrightnessMs[1];
                ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(k / screenOnMs)));
                e = mStatBean.screenOnPowerBrightnessMs[1];
                ((TextView)row.getChildAt(2)).setText(String.format("%1$.0f%%", 100*(e / totalScreen)));
                ll.addView(row);


                row = createBlankRow(2);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_medium));
                ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                k = mStatBean.screenOnBrightnessMs[2];
                ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(k / screenOnMs)));
                e = mStatBean.screenOnPowerBrightnessMs[2];
                ((TextView)row.getChildAt(2)).setText(String.format("%1$.0f%%", 100*(e / totalScreen)));
                ll.addView(row);


                row = createBlankRow(2);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_light));
                ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                k = mStatBean.screenOnBrightnessMs[3];
                ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(k / screenOnMs)));
                e = mStatBean.screenOnPowerBrightnessMs[3];
                ((TextView)row.getChildAt(2)).setText(String.format("%1$.0f%%", 100*(e / totalScreen)));
                ll.addView(row);


                row = createBlankRow(2);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_bright));
                ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                k = mStatBean.screenOnBrightnessMs[4];
                ((TextView)row.getChildAt(1)).setText(String.format("%1$.0f%%", 100*(k / screenOnMs)));
                e = mStatBean.screenOnPowerBrightnessMs[4];
                ((TextView)row.getChildAt(2)).setText(String.format("%1$.0f%%", 100*(e / totalScreen)));
                ll.addView(row);


            }

            // A spacer row follows. The packages card then carries screen advice, and the manage
            // button is relabelled to open display settings.
            row = createBlankRow();
            ll.addView(row);
            TableLayout ptl = (TableLayout) this.findViewById(R.id.appDetailPackages);
            ptl.removeAllViews();
            TextView labelTV = (TextView) this.findViewById(R.id.appDetailIncludedPackagesLabel);
            labelTV.setText(R.string.appdetail_details_adjustpower);
            TextView tv = new TextView(this, null, R.style.bbmQuiteSmallText);
            tv.setTextAppearance(this, R.style.bbmQuiteSmallText);
            tv.setText(R.string.appdetail_details_adjust_screen);
            ptl.addView(tv);
            Button b = (Button) this.findViewById(R.id.idManageButton);
            b.setVisibility(View.VISIBLE);
            b.setText(R.string.appdetail_details_adjust_screen_button);

            this.findViewById(R.id.card_view_processes).setVisibility(View.GONE);
        } else if (mIsWakelockStat) {
            // Wakelock entries describe a single lock, so the per-wakelock card is hidden.
            this.findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            // A row is built before each check, and it is added only when its value is positive,
            // so a zero value leaves no row.
            TableRow row = createBlankRow();
            if (mWakelockBean.m_wakelockSleepTime > 0) {
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_keepawake));
                double total;
                if (mWakelockBeanRef == null) {
                    total = mWakelockBean.m_wakelockSleepTime;
                } else {
                    total = mWakelockBean.m_wakelockSleepTime-mWakelockBeanRef.m_wakelockSleepTime;
                }
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) total/ 1000, this));
                ll.addView(row);
            }

            row = createBlankRow();
            if (mWakelockBean.m_wakelockCount > 0) {
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_wakelocks));
                double total;
                if (mWakelockBeanRef == null) {
                    total = mWakelockBean.m_wakelockCount;
                } else {
                    total = mWakelockBean.m_wakelockCount - mWakelockBeanRef.m_wakelockCount;
                }
                ((TextView)row.getChildAt(1)).setText(Integer.toString((int) total));
                ll.addView(row);
            }

            row = createBlankRow();
            if (mWakelockBean.m_wakelockTotalTime > 0) {
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_totaltime));
                double total;
                if (mWakelockBeanRef == null) {
                    total = mWakelockBean.m_wakelockTotalTime;
                } else {
                    total = mWakelockBean.m_wakelockTotalTime - mWakelockBeanRef.m_wakelockTotalTime;
                }
                ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) total/ 1000, this));
                ll.addView(row);
            }
            // The button is relabelled, and onClickDetailsButton turns a click into a web search
            // for the wakelock name.
            Button b = (Button) this.findViewById(R.id.idManageButton);
            b.setVisibility(View.VISIBLE);
            b.setText(R.string.appdetail_details_button_wakelocks);

            this.findViewById(R.id.card_view_processes).setVisibility(View.GONE);
            this.findViewById(R.id.card_view_packages).setVisibility(View.GONE);
        } else if (mIsHeldAwakeStat) {
            this.findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);     //not shown

            // On Android N or later the table gets two stretchable value columns, one for light
            // doze and one for deep doze. Earlier versions get one value column.
            boolean doAndroidN = Utilities.isAndroidNorLater();
            if (doAndroidN) {
                ll.setColumnStretchable(1, true);
                ll.setColumnStretchable(2, true);
            }

            TableRow row;
            // Held-awake time itself, spanning both value columns on N.
            row = createBlankRow(1, new int[] {(doAndroidN ? 2 : 1)});
            ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.main_idle_label));
            long ms = mStatBean.heldAwakeTimeMs;
            ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) (ms/1000.), this));
            ll.addView(row);

            //Walk back through history to find where the current time on battery starts
            long lastTimeMs = 0;
            // Running sum of the gaps between consecutive on-battery history items, walking back
            // from the newest item.
            long onBatTimeMs = 0;
            // Oldest on-battery item reached before the walk stops. It stays the freshly built
            // item if no on-battery item is visited.
            StatBean.HistoryItem onBatHistory = new StatBean.HistoryItem(false);

            // True when the item visited just before, which is newer in time, was on battery.
            boolean wasDischarging = false;
            // The walk stops once the summed on-battery time reaches batRealtimeSinceMs. It also
            // stops at a plugged item that directly precedes a discharging stretch, when the sum
            // is within 5 s of batRealtimeSinceMs or that item shows more than 90%. Example:
            // on-battery items at 10,000 and 7,000 ms and a plugged item at 4,000 ms at 95%, with
            // batRealtimeSinceMs 10,000. The sum reaches 3,000, the plugged item passes the 90%
            // test, and the start is the 7,000 ms item.
            for (int i=mHistoryItems.size()-1; i >=0; --i) {
                StatBean.HistoryItem h = (StatBean.HistoryItem)mHistoryItems.get(i);
                boolean onBat = (h.batteryPlugType == 0);
                if (onBat) {
                    if (lastTimeMs == 0) {
                        lastTimeMs = h.time;
                    } else {
                        onBatTimeMs += (lastTimeMs - h.time);
                        lastTimeMs = h.time;
                    }
                } else {
                    // A plugged item only resets the reference time, so the interval between it
                    // and the newer on-battery item is not added.
                    lastTimeMs = h.time;
                }
                if ((onBatTimeMs >= mStatBean.batRealtimeSinceMs) || (!onBat && wasDischarging && (onBatTimeMs + 5000L >= mStatBean.batRealtimeSinceMs || h.batteryLevel > 90))) {
                    break;
                }
                // onBatHistory is updated after the break test, so the item that stops the walk
                // never becomes the start.
                if (onBat) onBatHistory = h;
                wasDischarging = onBat;
            }

            //Now start of first on battery
            Log.d(NotifyingService.TAG, "Starting history at: " + new Date(onBatHistory.time));

            // Battery-level drops, in percentage points, from the start item onward. totalDrain
            // counts drops at screen-off items. dozeDrain and lightDozeDrain count drops at items
            // in deep or light doze, whatever the screen state.
            int totalDrain = 0;
            int dozeDrain = 0;
            int lightDozeDrain = 0;
            StatBean.HistoryItem prev = null;
            for (Object otemp : mHistoryItems) {
                StatBean.HistoryItem h = (StatBean.HistoryItem) otemp;
                // Only items at or after the start time count. prev is the last non-CPU-info item
                // seen from the start onward.
                if (h.time >= onBatHistory.time) {
                    boolean onBat = (h.batteryPlugType == 0);
                    // CPU-info-only items are skipped both for counting and as the previous
                    // reference, so battery levels are compared only between consecutive full
                    // items.
                    boolean isCpuInfo = (h.states & StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG) == StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG;
                    if ((prev != null) && !isCpuInfo && (onBat)) {
                        //Discharge is not charging, and screen off
                        if (h.batteryLevel != prev.batteryLevel) {
                            // Positive for a drop. For example, prev at 80% and this item at 79%,
                            // with the screen off and doze state 2, adds 1 to totalDrain and to
                            // dozeDrain. A rise gives a negative value, which subtracts.
                            int dis = prev.batteryLevel - h.batteryLevel;
                            if ((h.states & StatBean.HistoryItem.STATE_SCREEN_ON_FLAG) == 0) totalDrain += dis;
                            if (Utilities.isAndroidNorLater()) {
                                // The idle field is extracted from states2 with the mask and the
                                // shift, then compared as a number.
                                double dozeState = (h.states2 & StatBean.HistoryItem.STATE2_DEVICE_IDLE_MASK) >> StatBean.HistoryItem.STATE2_DEVICE_IDLE_SHIFT;
                                //2 and above is deep doze, 1 is light doze
                                if (dozeState >= 2) {
                                    dozeDrain += dis;
                                } else if (dozeState == 1) {
                                    lightDozeDrain += dis;
                                }
                            } else {
                                // Before N a single idle flag is used, and all idle drain counts
                                // as doze drain.
                                if ((h.states2 & StatBean.HistoryItem.STATE2_DEVICE_IDLE_FLAG) != 0) dozeDrain += dis;
                            }
                        }
                    }
                    if (!isCpuInfo) prev = h;
                }
            }

            row = createBlankRow(1, new int[] {(doAndroidN ? 2 : 1)});
            ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_deep_sleep_label));
            {
                // Deep sleep is realtime on battery minus screen-on time and held-awake time,
                // floored at 0. For example, 10 h on battery, 2 h screen on and 1 h held awake
                // give 7 h, or 70%.
                double deepSleepMs = Math.max(0, (mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs - mStatBean.heldAwakeTimeMs));
                String s1 =   Utilities.createTimeString((int) (deepSleepMs/1000.), this);
                double pct = (deepSleepMs / (double) mStatBean.batRealtimeSinceMs)*100.0;
                String s2 = String.format("%s (%.0f%%)", s1, pct);

                ((TextView)row.getChildAt(1)).setText(s2);
            }
            ll.addView(row);

            // Empty spacer row before the doze section.
            row = createBlankRow(1, new int[] {(doAndroidN ? 2 : 1)});
            ll.addView(row);
            // The doze section is shown only on M or later.
            if (Utilities.isAndroidMorLater()) {
                //Light Doze...
                row = createBlankRow(doAndroidN ? 2 : 1);
                ((TextView)row.getChildAt(1)).setText(getResources().getString(doAndroidN ? R.string.appdetail_light_doze_header : R.string.chart_idle));
                ((TextView)row.getChildAt(1)).setGravity(Gravity.START);
                ((TextView)row.getChildAt(1)).setTypeface(null, Typeface.BOLD);
                // On N, column 1 holds light doze and column 2 holds deep doze. Before N the
                // single value column 1 carries the idle figures under the idle heading.
                if (doAndroidN) {
                    ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER_HORIZONTAL);

                    ((TextView) row.getChildAt(2)).setText(getResources().getString(R.string.appdetail_deep_doze_header));
                    ((TextView) row.getChildAt(2)).setGravity(Gravity.CENTER_HORIZONTAL);
                    ((TextView) row.getChildAt(2)).setTypeface(null, Typeface.BOLD);
                }
                ll.addView(row);

                row = createBlankRow(doAndroidN ? 2 : 1);
                ((TextView)row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_avg_doze_label));
                ((TextView)row.getChildAt(0)).setGravity(Gravity.END);
                // Deep-doze time (idle time before N) goes in column 2 on N and in column 1
                // otherwise. Light doze always goes in column 1.
                String s1 =   Utilities.createTimeString((int) (mStatBean.dozeTimeMs/1000), this);
                ((TextView)row.getChildAt(doAndroidN ? 2 : 1)).setText(s1);
                if (doAndroidN) {
                    String s2 =   Utilities.createTimeString((int) (mStatBean.dozeTimeLightMs/1000), this);
                    ((TextView)row.getChildAt(1)).setText(s2);
                    ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER_HORIZONTAL);
                    ((TextView) row.getChildAt(2)).setGravity(Gravity.CENTER_HORIZONTAL);
                }
                ll.addView(row);

                // Screen-off share is doze time over realtime minus screen-on time, with the
                // divisor floored at 1 ms. For example, 3 h of doze in 6 h screen-off shows 50%.
                if ((mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs) > 0) {
                    row = createBlankRow(doAndroidN ? 2 : 1);
                    ((TextView) row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_screen_off_label));
                    ((TextView) row.getChildAt(0)).setGravity(Gravity.END);
                    s1 = String.format("%.0f%%", (double) mStatBean.dozeTimeMs / (Math.max(1, mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs)) * 100.0);
                    ((TextView) row.getChildAt(doAndroidN ? 2 : 1)).setText(s1);
                    if (doAndroidN) {
                        s1 = String.format("%.0f%%", (double) mStatBean.dozeTimeLightMs / (Math.max(1, mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs)) * 100.0);
                        ((TextView) row.getChildAt(1)).setText(s1);
                        ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER_HORIZONTAL);
                        ((TextView) row.getChildAt(2)).setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    ll.addView(row);
                }

                if (mStatBean.dozeCount > 0) {
                    row = createBlankRow(doAndroidN ? 2 : 1);
                    ((TextView) row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_doze_num_label));
                    ((TextView) row.getChildAt(0)).setGravity(Gravity.END);
                    // Shows the maintenance-inclusive count when it is set, otherwise the plain
                    // count, plus the difference between the two. For example, dozeCount 12 and an
                    // inclusive count of 8 pass 8 and 4 to the format string. With an inclusive
                    // count of 0, the difference equals the plain count.
                    int num = mStatBean.dozeCountIncludingMaintenance > 0 ? mStatBean.dozeCountIncludingMaintenance : mStatBean.dozeCount;
                    int otherNum = mStatBean.dozeCount - mStatBean.dozeCountIncludingMaintenance;
                    s1 =  getResources().getString(R.string.appdetail_doze_count_value, num, otherNum);
                    ((TextView) row.getChildAt(doAndroidN ? 2 : 1)).setText(s1);
                    if (doAndroidN) {
                        num = mStatBean.dozeCountLightIncludingMaintenance > 0 ? mStatBean.dozeCountLightIncludingMaintenance : mStatBean.dozeCountLight;
                        otherNum = mStatBean.dozeCountLight - mStatBean.dozeCountLightIncludingMaintenance;
                        s1 =  getResources().getString(R.string.appdetail_doze_count_value, num, otherNum);
                        ((TextView) row.getChildAt(1)).setText(s1);
                        ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER_HORIZONTAL);
                        ((TextView) row.getChildAt(2)).setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    ll.addView(row);
                }

                if (mStatBean.dozeTimeIncludingMaintenanceMs > 0) {
                    row = createBlankRow(doAndroidN ? 2 : 1);
                    ((TextView) row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_doze_maint_label));
                    ((TextView) row.getChildAt(0)).setGravity(Gravity.END);
                    // Maintenance time is the maintenance-inclusive time minus the plain doze
                    // time, shown in whole seconds.
                    long timeMs = mStatBean.dozeTimeIncludingMaintenanceMs - mStatBean.dozeTimeMs;
                    ((TextView)row.getChildAt(doAndroidN ? 2 : 1)).setText(Utilities.createTimeString((int) (timeMs/1000), this));
                    if (doAndroidN) {
                        timeMs = mStatBean.dozeTimeLightIncludingMaintenanceMs - mStatBean.dozeTimeLightMs;
                        ((TextView)row.getChildAt(1)).setText(Utilities.createTimeString((int) (timeMs/1000), this));
                        ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER_HORIZONTAL);
                        ((TextView) row.getChildAt(2)).setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    ll.addView(row);
                }

                //Battery...
                row = createBlankRow(doAndroidN ? 2 : 1);
                ((TextView) row.getChildAt(0)).setText(getResources().getString(R.string.appdetail_discharge_screen_off_label));
                ((TextView) row.getChildAt(0)).setGravity(Gravity.END);
                // Drain totals from the history walk, shown as "doze% / screen-off%". Deep doze
                // goes in the deep column, and on N light doze goes in column 1.
                s1 =  String.format("%d%% / %d%%",dozeDrain, totalDrain);
                ((TextView) row.getChildAt(doAndroidN ? 2 : 1)).setText(s1);
                if (doAndroidN) {
                    s1 =  String.format("%d%% / %d%%",lightDozeDrain, totalDrain);
                    ((TextView) row.getChildAt(1)).setText(s1);
                    ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER_HORIZONTAL);
                    ((TextView) row.getChildAt(2)).setGravity(Gravity.CENTER_HORIZONTAL);
                }
                ll.addView(row);
            }

            // The packages card is shown only on M or later, relabelled as averages.
            this.findViewById(R.id.card_view_packages).setVisibility(Utilities.isAndroidMorLater() ? View.VISIBLE : View.GONE);

            //Packages
            TextView labelTV = (TextView) this.findViewById(R.id.appDetailIncludedPackagesLabel);
            labelTV.setText(R.string.averages_header);
            TableLayout ptl = (TableLayout) this.findViewById(R.id.appDetailPackages);
            ptl.removeAllViews();
            if (Utilities.isAndroidMorLater()) {
                for (int iD = 0; iD < (doAndroidN ? 2 : 1); ++iD) {
                    // On N there are two rows: iD 0 reads light doze from
                    // preferences_doze_time_light and iD 1 reads deep doze from
                    // preferences_doze_time. Before N a single row reads preferences_doze_time.
                    String key = ((doAndroidN && iD == 0) ? "preferences_doze_time_light" : "preferences_doze_time");
                    int strId = (doAndroidN ?
                            (iD == 0 ? R.string.appdetail_avg_doze_light_label : R.string.appdetail_avg_doze_deep_label) :
                            R.string.appdetail_avg_doze_label);
                    String b = getText(R.string.main_avg_screenon_text).toString();
                    {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The stored value is expected as three comma-separated longs. The default
                        // "0" splits into one part, so the row shows the calculating text.
                        String value = prefs.getString(key, "0");

                        String[] ns = value.split(",");
                        if (ns.length == 3) {
                            // If any part fails to parse, b stays as the unformatted template
                            // text.
                            try {
                                long total1 = Long.parseLong(ns[0]);
                                long total2 = Long.parseLong(ns[1]);
                                long time1S = Long.parseLong(ns[2]);

                                // ratio is total1 divided by total2 times 100, or 0 when total2 is
                                // 0; e.g. 300 and 1,200 give 25. The ratio and time1S are each
                                // passed through createTimeString and substituted into the
                                // template.
                                double ratio = total2 != 0 ? (double) total1 / total2 * 100L : 0;

                                b = String.format(b, Utilities.createTimeString(ratio, this, true, false), Utilities.createTimeString(time1S, this, true, false));
                            } catch (NumberFormatException e) {
                                //Do nothing
                            }
                        } else {
                            b = getText(R.string.main_calculating).toString();
                        }
                    }

                    // Each average becomes a row in the packages table, with the label from strId
                    // and the text b.
                    row = createBlankRow();
                    ((TextView)row.getChildAt(0)).setText(getResources().getString(strId));
                    ((TextView)row.getChildAt(1)).setText(b);
                    ptl.addView(row);
                }
            }

            // Processes only apply to app entries, so the card is hidden here too.
            this.findViewById(R.id.card_view_processes).setVisibility(View.GONE);
        }
    }

    /**
     * Joins each row's cell texts with no separator and ends every row with "<BR>\n". Each child
     * must be a TableRow of TextViews. A child of another type, such as the bare TextView placed
     * in the packages table, throws inside the try, and so does a missing view. The error is
     * logged and the text gathered so far is returned.
     */
    private String getStringFromTableObject(int id) {
        StringBuilder sb = new StringBuilder();
        try {
            TableLayout ll = (TableLayout) this.findViewById(id);
            for (int i = 0; i < ll.getChildCount(); ++i) {
                TableRow tr = (TableRow) ll.getChildAt(i);
                for (int j = 0; j < tr.getChildCount(); ++j) {
                    TextView tv = (TextView) tr.getChildAt(j);
                    sb.append(tv.getText().toString());
                }
                sb.append("<BR>\n");
            }
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Failed", e);
        }

        return sb.toString();
    }

    /**
     * Returns the view's text. If the view is missing or is not a TextView, the error is logged
     * and an empty string is returned.
     */
    private String getStringFromTextObject(int id) {
        String msg = "";
        try {
            TextView tv = (TextView) this.findViewById(id);
            msg = tv.getText().toString();
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Failed",e);
        }
        return msg;
    }

    /**
     * Opens the system app-details settings page for the package through a "package:" URI. If no
     * activity handles it, the error is only logged.
     */
    private void launchManageIntent(String packageName) {
        try {
            Uri uri = Uri.parse("package:" + packageName);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this,
                    new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
        } catch (ActivityNotFoundException e) {
            Log.e(NotifyingService.TAG, "Unable to launch activity - perhaps it was uninstalled...", e);
        }

    }

    /**
     * Logs a fixed debug line, returns without action for a null intent, and otherwise calls
     * context.startActivity. An ActivityNotFoundException from startActivity propagates to the
     * caller.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Up navigation returns to ProcSuckMonActivity from an app entry and to MainActivity from
     * every other kind.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (mIsAppStat) {
            return new Intent().setClass(this, ProcSuckMonActivity.class);
        }
        return new Intent().setClass(this,MainActivity.class);
    }

    /**
     * Empties StatBeanSharer, then lets the default handling finish the activity.
     */
    @Override
    public void onBackPressed() {
        StatBeanSharer.getInstance().clearBeans();
        super.onBackPressed();
    }

    /**
     * Acts by kind, checked in the order screen, Wi‑Fi, wakelock, then app. Radio and held-awake
     * entries reach the app branch and return, because mUidToDetail is null for them.
     */
    public void onClickDetailsButton(View v) {
        if (mIsScreenStat) {
            Intent i = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
            // When Utilities.isAppFromNookStore() is true, the "android.settings.QUICK" action
            // replaces the display settings action. If no activity handles the intent, a toast is
            // shown instead.
            if (Utilities.isAppFromNookStore()) i = new Intent("android.settings.QUICK");
            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getText(R.string.appdetail_details_adjust_screen_failedintent), Toast.LENGTH_SHORT).show();
            }

        } else if (mIsWifiStat) {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (Utilities.isAppFromNookStore()) i = new Intent("android.settings.QUICK");
            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getText(R.string.appdetail_details_adjust_wifi_failedintent), Toast.LENGTH_SHORT).show();
            }
        } else if (mIsWakelockStat) {
            // Builds a search URL from the wakelock name followed by " wakelock" and opens it with
            // ACTION_VIEW.
            String url = "http://www.google.com/search?q=" + mWakelockBean.m_wakelockName + " wakelock";
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        } else if ((mUidToDetail == null) || (mUidToDetail.packageName == null)) {
            return;
        } else {
            // With more than one package, a single-choice dialog lists the display names. The
            // chosen name is mapped back to its package key by comparing values, falling back to
            // packageName if no entry matches.
            if ((mUidToDetail.packageNames != null) && (mUidToDetail.packageNames.size() > 1)) {
                //Write list and select name one of  them
                final String[] packageNames = mUidToDetail.packageNames.values().toArray(new String[]{});
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.appdetail_select_package);
                builder.setSingleChoiceItems(packageNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Get key
                        String keyPackage = null;
                        for (Map.Entry<String, String> e : mUidToDetail.packageNames.entrySet()) {
                            if (e.getValue().equals(packageNames[which])) {
                                keyPackage = e.getKey();
                                break;
                            }
                        }
                        if (keyPackage == null) keyPackage = mUidToDetail.packageName;
                        launchManageIntent(keyPackage);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
            } else {
                launchManageIntent(mUidToDetail.packageName);
            }

        }
    }

    /**
     * Runs in a fixed order: theme, layout, snapshot handover, the kind flags, the entry lookup,
     * the header, and finally createEditFields, which depends on everything set before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set theme first
        {
            // The theme must be set before super.onCreate and setContentView so that the inflated
            // views pick up its attributes. An empty string is passed when no theme preference is
            // stored.
            ColorPreference.ColorPreferenceValue v = new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme",""));
            setTheme(Utilities.getTheme(this, v));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Converts 8 dp to pixels for the label padding used by createBlankRow.
        mEightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        //Load stats from central bean
        mStatBean = StatBeanSharer.getInstance().getStatBean();
        // Takes ownership of the snapshot: the sharer is emptied right after reading, and onPause
        // stores the snapshot back.
        mHistoryItems = StatBeanSharer.getInstance().getHistoryItems();
        StatBeanSharer.getInstance().clearBeans();

        // getExtras() is dereferenced directly, so the launching Intent must carry extras. Each
        // flag defaults to false when absent.
        mIsAppStat = this.getIntent().getExtras().getBoolean("is_app_stat", false);
        mIsWakelockStat = this.getIntent().getExtras().getBoolean("is_wakelock_stat", false);
        mIsWifiStat = this.getIntent().getExtras().getBoolean("is_wifi_stat", false);
        mIsRadioStat = this.getIntent().getExtras().getBoolean("is_radio_stat", false);
        mIsScreenStat = this.getIntent().getExtras().getBoolean("is_screen_stat", false);
        mIsHeldAwakeStat = this.getIntent().getExtras().getBoolean("is_held_awake_stat", false);

        // Without a snapshot nothing can be shown, so the activity finishes before any lookup uses
        // mStatBean.
        if (mStatBean == null) {
            finish();
            return;
        }

        if (mIsAppStat) {
            // getInt returns 0 when the uid extra is absent.
            int uid = this.getIntent().getExtras().getInt("uid");

            //Must be able to find Uid in bean
            mAppStatBean = mStatBean.appStats.get(new Integer(uid));
            // The returned detail is used without a null check, and a missing name falls back to
            // the first process name.
            mUidToDetail = ProcSuckMonActivity.getAndCacheUidDetail(uid, this);
            if (mUidToDetail.name == null) {
                //No name known - fall back to the first process name
                if (mAppStatBean.appProcNames.size() > 0) {
                    mUidToDetail.name = mAppStatBean.appProcNames.get(0);
                }
            }

            //Hide/show the manage button
            if (!Utilities.isAppFromNookStore()) {
                // The manage button stays visible only for app entries that have a non-empty
                // package name, and never when Utilities.isAppFromNookStore() is true.
                if ((mUidToDetail.packageName == null) || (mUidToDetail.packageName.length() == 0)) {
                    this.findViewById(R.id.idManageButton).setVisibility(View.GONE);
                }
            } else this.findViewById(R.id.idManageButton).setVisibility(View.GONE);

        } else {
            this.findViewById(R.id.idManageButton).setVisibility(View.GONE);
        }

        if (mIsWakelockStat) {
            String wakelockName = this.getIntent().getExtras().getString("wakelock_name");

            // Looked up by name in the snapshot. The header and createEditFields read its fields,
            // so the name must exist in kernelWakelocks.
            mWakelockBean = mStatBean.kernelWakelocks.get(wakelockName);
        }


        //Ads
        PinkiePie.DianePie();

        final ImageView v = (ImageView) this.findViewById(R.id.uidIcon);
        final TextView tv = (TextView) this.findViewById(R.id.procName);

        //Icons
        TypedValue value = new TypedValue();
        // Stays null when no kind flag is set, which leaves the action bar title null.
        String actionBarTitle = null;

        if (mIsAppStat) {
            mUidToDetail.loadIcon(v, true);
            tv.setText(mUidToDetail.name);
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_app).toString();
        } else if (mIsWifiStat) {
            // Non-app kinds resolve a themed attribute to a drawable resource, so the icon follows
            // the active theme.
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_wifi, value, true);
            v.setImageDrawable(getResources().getDrawable(value.resourceId));
            tv.setText(getResources().getText(R.string.main_wifi_active_label));
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_wifi).toString();
        } else if (mIsWakelockStat) {
            //Icon
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle, value, true);
            v.setImageDrawable(getResources().getDrawable(value.resourceId));
            //Name
            final String name = mWakelockBean.m_wakelockName;
            // The two PowerManagerService lock names are shown with the string for user apps; any
            // other name is shown as it is.
            tv.setText(("PowerManagerService".equals(name)  || "PowerManagerService.WakeLocks".equals(name)) ? getResources().getString(R.string.procsuckmon_wakelock_user_apps) : name);
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_wakelock).toString();
        } else if (mIsRadioStat) {
              //Icon
              getTheme().resolveAttribute(R.attr.bbm_ic_settings_cell_standby, value, true);
              v.setImageDrawable(getResources().getDrawable(value.resourceId));
              //Name
              tv.setText(getResources().getText(R.string.main_phone_radio_on_label));
              actionBarTitle = getText(R.string.process_suck_mon_title_prefix_radio).toString();
        } else if (mIsScreenStat) {
              //Icon
              getTheme().resolveAttribute(R.attr.bbm_ic_settings_screen, value, true);
              v.setImageDrawable(getResources().getDrawable(value.resourceId));
              //Name
              tv.setText(getResources().getText(R.string.main_screen_on_label));
              actionBarTitle = getText(R.string.process_suck_mon_title_prefix_screen).toString();
        } else if (mIsHeldAwakeStat) {
            //Icon
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle, value, true);
            v.setImageDrawable(getResources().getDrawable(value.resourceId));
            //Name
            tv.setText(getResources().getText(R.string.appdetail_heldawake_title));
            actionBarTitle = getText(R.string.appdetail_heldawake_title).toString();

        }

        //Title
        long batRealtimeSinceMs = mStatBean.batRealtimeSinceMs;
        // Reads which reference point the statistics are counted from, defaulting to the unplugged
        // reference.
        final String since = PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_stats_since_title", "stats_since_unplugged");
        boolean isSinceCharged = "stats_since_full_charge".equals(since);      //otherwise unplugged
        boolean isSinceScreenOff = false;
        if (!isSinceCharged) {
            isSinceScreenOff = "stats_since_screen_off".equals(since);
        }

        // Subtitle precedence: screen-off first, then a custom reference when
        // NotifyingService.STAT_REF is set, then full charge, and otherwise unplugged.
        int resId = R.string.stats_since_unplugged;
        if (isSinceScreenOff) {
            resId = R.string.stats_since_screen_off;
        } else if (NotifyingService.STAT_REF != null) {
            resId = R.string.stats_since_custom;
        } else if  (isSinceCharged) {
            resId = R.string.stats_since_charged;
        }

        // Milliseconds to whole seconds before the cast, so spans past 24.8 days don't wrap.
        String sinceTitle =  Utilities.createTimeString((int) (batRealtimeSinceMs / 1000), this, false);
        // The subtitle combines the elapsed time on battery with the chosen reference text through
        // the suffix template.
        String title = String.format(getText(R.string.process_suck_mon_title_suffix).toString(), sinceTitle, getText(resId).toString());
        getSupportActionBar().setTitle(actionBarTitle);
        getSupportActionBar().setSubtitle(title);

        // Runs last, once the entry, the header and every field it reads have been set.
        createEditFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        // Returning true makes the export item from detail_menu appear.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The ad view is released before the activity's own teardown.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than export is reported as unhandled, so the framework can process it,
        // including Up navigation.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.menuExport:
                // Shares the export through a chooser. Html.fromHtml turns the headings and <BR>
                // tags into styled text for EXTRA_TEXT, and the MIME type is text/html.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.detail_menu_export_subject));
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buildExportStringForEditFields()));
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, Intent.createChooser(intent, getText(R.string.detail_menu_export_dlg_title)));
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();

        //Save stats
        StatBeanSharer.getInstance().setStatBean(mStatBean);
        // Hands the snapshot and the history back so that onResume or another screen can pick them
        // up; this instance keeps its own references as well.
        StatBeanSharer.getInstance().setHistoryItems(mHistoryItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();

        // Reloads from the sharer only when this instance has no snapshot, and then empties the
        // sharer again.
        if (mStatBean == null) {
            //Load stats from central bean
            mStatBean = StatBeanSharer.getInstance().getStatBean();
            mHistoryItems = StatBeanSharer.getInstance().getHistoryItems();
            StatBeanSharer.getInstance().clearBeans();
        }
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
