/*
 * Turns a list of battery history items into a time chart: a left 0–100 axis carries battery
 * level, charging level and a projected future level, and a right axis carries one chosen second
 * series (temperature, signal, rate of change, CPU, or a stack of on/off state rows). The
 * constructor reads device features and preferences and fixes the height of each state row.
 * getChartView then runs fillInHistoryLists once, which feeds samples through plotMe into the full
 * lists and, for forced samples, through plotMeSparse into the sparse lists. updateChart rebuilds
 * the renderer and data set from those lists for the current SecondSeries, and the radio buttons
 * and tab callbacks switch series through setSecondSeriesAndRefresh, which keeps the user's
 * visible time range. Within each group the lists grow in lockstep, so index i of every y list
 * belongs to the same x value.
 */
package com.pellelix.bbm.lib.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.ProcessCpuTracker;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartWidget {

    /**
     * Length of the default visible window: 1000 * 60 * 60 * 24 = 86,400,000 ms; setChartSettings
     * starts the first view this far before the end of the recorded history.
     */
    private static long ONE_DAY_MS = 1000 * 60 * 60 * 24;

    private Activity mParentActivity = null;
    /**
     * Created on the first getChartView call and replaced whenever the small/full version changes;
     * while it is null, series changes are only stored.
     */
    private GraphicalView mChartView = null;
    /**
     * Must contain the chart radio group and the signal-strength button, which the constructor and
     * setButtonBinders look up.
     */
    private View mParentView = null;
    
    /**
     * Set by getChartView; it changes label counts, text sizes, zoom button size and the CPU-mode
     * bottom margin.
     */
    private boolean mIsSmallVersion = false;
    
    /**
     * Chooses what shares the chart with the battery lines: the right-axis data, the colour set,
     * and whether series 0–3 come from the full or the sparse lists.
     */
    private enum SecondSeries {RADIO, TEMP, OTHER, RATE, CPU};
    private SecondSeries mSecondSeries = SecondSeries.TEMP;

        /**
         * Kept across updateChart calls: series are replaced by index rather than rebuilt, so the
         * chart view built on these objects can simply be repainted.
         */
        XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
        /**
         * Two scales: scale 0 is the left 0–100 percent axis, scale 1 the right axis configured by
         * setSecondYAxis.
         */
        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);

        /**
         * Raw list of StatBean.HistoryItem, cast on every read; fillInHistoryLists needs it
         * non-null, and null entries inside it are skipped.
         */
        ArrayList mHistItems = null;
        /**
         * Estimated milliseconds until charge completes or the battery empties; above zero, a
         * projected level line is added after the last sample.
         */
        private long mEstimatedTimeComplete = 0;
        /**
         * Reflects only the last processed item: true when its charge value is not NULL_VAL. It
         * decides whether the projection climbs to 100 or falls to 0, and which of the two
         * projection series shows it.
         */
        private boolean mIsCharging = false;
        /**
         * These three start true and are cleared by the constructor when the device lacks the
         * feature; a cleared flag gives the row an empty label and swaps its series for nullList.
         */
        boolean mHasWifi = true;
        boolean mHasPhone = true;
        boolean mHasGPS = true;
        boolean mShowTempCelcius = false;
        boolean mUseDarkTheme = false;
        /**
         * Cleared when the first history item is not a built-in one; the awake series is then
         * blanked and every row above it moves down by one.
         */
        boolean mShowAwake = true;
        /**
         * Set from the system's always-on doze setting, then kept only for built-in history.
         */
        boolean mShowScreenDoze = false;
        /**
         * Double.MIN_VALUE and Double.MAX_VALUE serve as not-yet-set markers: setChartSettings
         * fills in defaults only while a field still equals its marker, and
         * setSecondSeriesAndRefresh overwrites both with the renderer's current range so a series
         * switch keeps the user's pan and zoom.
         */
        double mXAxisMinRemembered = Double.MIN_VALUE;
        double mXAxisMaxRemembered = Double.MAX_VALUE;


    /**
     * Base height of the on/off state rows on the right axis; each row is drawn as a horizontal
     * line at its own value, one unit apart, with NULL_VAL where the state is off. With every row
     * shown on Android M or later they run from 11001 (idle) to 11007 (GPS); the constructor
     * lowers rows above any hidden row.
     */
    private double IDLE_VAL = 11001;
    private double AWAKE_VAL = IDLE_VAL + 1;
    private double SCREEN_DOZE_VAL = IDLE_VAL + 2;
    private double SCREEN_ON_VAL = IDLE_VAL + 3;
    private double WIFI_ON_VAL = IDLE_VAL + 4;
    private double IN_CALL_VAL = IDLE_VAL + 5;
    private double GPS_ON_VAL = IDLE_VAL + 6;
    /**
     * Signal strength bins are plotted as this value plus the bin number, giving them a band on
     * the right axis that setChartSettings labels and the RADIO mode uses as its range.
     */
    private double BASE_SIGNAL_STRENGTH_VAL = 100000;
    /**
     * Every gap test in this class compares against this constant with ==, which holds because gap
     * values are assigned the constant directly.
     */
    private static double NULL_VAL = Double.MAX_VALUE;  // use Max Double for chart null


        /**
         * X values (milliseconds as double) of the full lists, which get a sample on every state
         * change and feed the OTHER view.
         */
        ArrayList dateList = new ArrayList();
        /**
         * X values of the sparse lists, which get only forced samples and feed every view except
         * OTHER.
         */
        ArrayList dateListSparse = new ArrayList();

        /**
         * normalizeBatteryList rewrites its lists in place, so these flags keep each pair from
         * being normalized a second time on later updateChart calls.
         */
        boolean pctBatteryListNormalized = false;
        boolean pctBatteryListSparseNormalized = false;

        /**
         * Full-list y values, each appended by plotMeHelper together with dateList.
         */
        ArrayList pctChargeList = new ArrayList();
        ArrayList pctBatteryList = new ArrayList();
        ArrayList pctBatteryFutureList = new ArrayList();
        /**
         * Sparse-list y values, each appended by plotMeSparse together with dateListSparse.
         */
        ArrayList pctChargeListSparse = new ArrayList();
        ArrayList pctBatteryListSparse = new ArrayList();
        ArrayList pctBatteryFutureListSparse = new ArrayList();
        /**
         * State rows hold the row height while the state is on and NULL_VAL otherwise, so a bar is
         * drawn only where the state holds.
         */
        ArrayList screenList = new ArrayList();
        ArrayList screenDozeList = new ArrayList();
        ArrayList wifiList = new ArrayList();
        ArrayList gpsList = new ArrayList();
        ArrayList inCallList = new ArrayList();
        ArrayList awakeList = new ArrayList();
        ArrayList idleList = new ArrayList();
        ArrayList idleLightList = new ArrayList();

        /**
         * The min/max pairs below are gathered in fillInHistoryLists and set the right-axis range
         * in updateChart. minTemp, minCpuMHzAvg and minCpuPct treat 0 as unset and take the first
         * non-zero value, while the rate bounds start at 0 so their range always contains 0.
         */
        ArrayList tempListSparse = new ArrayList();
        double minTemp = 0;
        double maxTemp = 0;

        ArrayList signalStrengthListSparse = new ArrayList();
        double previousSignal = NULL_VAL;
        double maxSignal = 0;

        ArrayList rateOfChangeListSparse = new ArrayList();
        double minRateOfChange = 0;
        double maxRateOfChange = 0;

        ArrayList cpuMHzAvgListSparse = new ArrayList();
        double minCpuMHzAvg = 0;
        double maxCpuMHzAvg = 0;

        ArrayList cpuPctListSparse = new ArrayList();
        double minCpuPct = 0;
        double maxCpuPct = 0;

        /**
         * Every entry is NULL_VAL and the list grows with its x list, so it can replace any series
         * that should not show while the series count and indices stay fixed.
         */
        ArrayList nullList = new ArrayList();
        ArrayList nullListSparse = new ArrayList();

        /**
         * Time of the latest sample that was unplugged at a level of 95 or more right after a
         * plugged sample; setChartSettings moves the default window start to 10 minutes before it
         * unless the default start already lies after it.
         */
        private long mTimeWhenLastFullDischargeStarted = 0;

        // the last two points handed to plotMe
        private MyDataPlot mPlotMinus1 = null;
        /**
         * plotMe moves both along after each call, so they describe the latest points in the full
         * lists, including any extra point it inserted.
         */
        private MyDataPlot mPlotMinus2 = null;


        /**
         * One chart sample. Doubles default to NULL_VAL so a value not computed for a sample draws
         * as a gap; the Extend flags are filled in by plotMe and only affect the full lists.
         */
        private class MyDataPlot implements Cloneable  {
            long time = 0;
            double pctBattery = NULL_VAL;
            double pctBatteryFuture = NULL_VAL;
            double pctCharge = NULL_VAL;

            boolean screenPlot = false;
            boolean screenPlotExtend = false;

            boolean screenDozePlot = false;
            boolean screenDozePlotExtend = false;

            boolean wifiPlot = false;
            boolean wifiPlotExtend = false;

            boolean gpsPlot = false;
            boolean gpsPlotExtend = false;

            boolean inCallPlot = false;
            boolean inCallPlotExtend = false;

            boolean awakePlot = false;
            boolean awakePlotExtend = false;

            boolean deviceIdleLightPlot = false;
            boolean deviceIdleLightPlotExtend = false;

            boolean deviceIdlePlot = false;
            boolean deviceIdlePlotExtend = false;

            double temp = NULL_VAL;
            double signalStrength = NULL_VAL;

            double rateOfChange = NULL_VAL;
            double cpuMHzAvg = NULL_VAL;
            double cpuPct = NULL_VAL;

            /**
             * A field-by-field copy; every field is primitive, so the copy is independent of the
             * original. The class is Cloneable, so Object.clone does not throw here and the null
             * branch is not reached.
             */
            @Override
            protected MyDataPlot clone() {
                try {
                    return (MyDataPlot)super.clone();
                } catch (CloneNotSupportedException e) {
                    return null;
                }
            }

            /**
             * True when every on/off state except awake matches b; fillInHistoryLists uses it to
             * spot a thinned sample whose only possible difference is the awake state. The
             * non-short-circuit & evaluates every comparison, with the same result as &&.
             */
            public boolean equalsOtherPlotsExceptAwake(MyDataPlot b) {
                return   (this.screenPlot == b.screenPlot &
                        this.screenDozePlot == b.screenDozePlot &
                        this.wifiPlot == b.wifiPlot &
                        this.gpsPlot == b.gpsPlot &
                        this.inCallPlot == b.inCallPlot &
                        this.deviceIdlePlot == b.deviceIdlePlot &
                        this.deviceIdleLightPlot == b.deviceIdleLightPlot);
            }

            /**
             * Debug text listing every value; the hh pattern gives a 12-hour clock with no AM/PM
             * marker.
             */
            @Override
            public String toString() {
                return "[time=" + new SimpleDateFormat("hh:mm:ss.SS").format(new Date(this.time)) +
                        ",pctBattery=" + this.pctBattery +
                        ",pctBatteryFuture=" + this.pctBatteryFuture +
                        ",pctCharge=" + this.pctCharge +
                        ",screenPlot=" + this.screenPlot +
                        ",screenDozePlot=" + this.screenDozePlot +
                        ",wifiPlot=" + this.wifiPlot +
                        ",gpsPlot=" + this.gpsPlot +
                        ",inCallPlot=" + this.inCallPlot +
                        ",awakePlot=" + this.awakePlot +
                        ",deviceIdlePlot=" + this.deviceIdlePlot +
                        ",deviceIdleLightPlot=" + this.deviceIdleLightPlot +
                        ",temp=" + this.temp +
                        ",signalStrength=" + this.signalStrength +
                        ",rateOfChange=" + this.rateOfChange +
                        ",cpuMHzAvg=" + this.cpuMHzAvg +
                        ",cpuPct=" + this.cpuPct +
                        "]";
            }

        }
            

    /**
     * Stores the inputs, binds the chart buttons, then decides which state rows appear and at what
     * height; no chart is built until getChartView. setButtonBinders reads mParentView, so the
     * assignments have to come before it.
     */
    public ChartWidget (Activity activity, View myView, ArrayList<StatBean.HistoryItem> historyItems, long estimatedTimeToFullCharge) {
        mParentActivity = activity;
        mParentView = myView;
        mHistItems = historyItems;
        mEstimatedTimeComplete = estimatedTimeToFullCharge;
        setButtonBinders();
        // Without the Wi-Fi feature the Wi-Fi row gets an empty label and nullList, and Wi-Fi
        // state is not decoded.
        if (!mParentActivity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_WIFI))
        {
            mHasWifi = false;
        }

        // Without telephony the in-call row is blanked and the signal-strength button is removed
        // from the view.
        if (!Utilities.deviceHasTelephonyCapability(mParentActivity))
        {
            mHasPhone = false;
            mParentView.findViewById(R.id.idIncludeRadioButton).setVisibility(View.GONE);
        }
        if (!mParentActivity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
        {
            mHasGPS = false;
        }

        // Read once here; the row-shift rules below drop a row on releases before M.
        boolean isAndroidMarshmallow = Utilities.isAndroidMorLater();
            // A setting that is absent yields the default 0, which keeps the screen-doze row
            // hidden.
            int dozeAlwaysOn = Settings.Secure.getInt(activity.getContentResolver(),
                        "doze_always_on", 0);

            mShowScreenDoze = dozeAlwaysOn == 1;
            if (mHistItems != null && mHistItems.size()>0) {
                // Only the first item is checked: its built-in flag decides whether the awake and
                // screen-doze rows appear for the whole chart.
                boolean isNormalBatteryStats = ((StatBean.HistoryItem) mHistItems.get(0)).mIsBuiltInHistoryItem;
                mShowAwake = isNormalBatteryStats;

                // screen doze is only shown for the built-in history
                mShowScreenDoze = isNormalBatteryStats ? mShowScreenDoze : false;

            }

            // On Android O or later, non-built-in history also hides the GPS row.
            if (!mShowAwake && Utilities.isAndroidOorLater()) {
                mHasGPS = false;
            }


        // move the state rows down for every row that is not shown
            if (!mHasPhone) {
                // Each hidden row lowers every row above it by one. GPS is the only row above
                // in-call, so a missing phone moves only GPS.
                GPS_ON_VAL--;
            }
            // Example with everything shown except Wi-Fi on Android M or later: in-call drops from
            // 11006 to 11005 and GPS from 11007 to 11006, while idle through screen keep
            // 11001–11004.
            if (!mHasWifi) {
                GPS_ON_VAL--;
                IN_CALL_VAL--;
            }
            // Screen doze sits below screen, Wi-Fi, in-call and GPS, so all four move down.
            if (!mShowScreenDoze) {
                GPS_ON_VAL--;
                IN_CALL_VAL--;
                WIFI_ON_VAL--;
                SCREEN_ON_VAL--;
            }
            // Awake sits below every row except idle, so five rows move down.
            if (!mShowAwake) {
                GPS_ON_VAL--;
                IN_CALL_VAL--;
                WIFI_ON_VAL--;
                SCREEN_ON_VAL--;
                SCREEN_DOZE_VAL--;
            }
            // Before Android M every row from awake upward drops by one, which puts the awake row
            // at IDLE_VAL's height.
            if (!isAndroidMarshmallow) {
                GPS_ON_VAL--;
                IN_CALL_VAL--;
                WIFI_ON_VAL--;
                SCREEN_ON_VAL--;
                SCREEN_DOZE_VAL--;
                AWAKE_VAL--;
            }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // False by default, in which case temperatures are converted to Fahrenheit.
        mShowTempCelcius = prefs.getBoolean("preferences_temperature", false);

        // Only the dark/light answer is kept; it selects the fill colours in updateChart.
        mUseDarkTheme = new ColorPreference.ColorPreferenceValue(activity, PreferenceManager.getDefaultSharedPreferences(activity).getString("preferences_app_theme", "")).isDarkAppTheme();
    }

    /**
     * Walks mHistItems in order and turns each item into a MyDataPlot, carrying state between
     * iterations: previous item, last sample, rate window and CPU baseline. Each sample goes to
     * the full lists when anything changed and to the sparse lists only when forced; afterwards
     * the last sample is repeated at the present time and an optional projection follows. It
     * appends without clearing, so it must run once per instance, which getChartView ensures by
     * calling it only while mChartView is null.
     */
    private void fillInHistoryLists() {
            StatBean.HistoryItem prevHistoryItem = null;

        boolean isBuiltInItem = mHistItems.size()>0 ? ((StatBean.HistoryItem)mHistItems.get(0)).mIsBuiltInHistoryItem : false;

        // -1 never equals a real charge value or NULL_VAL, so the first item always counts as a
        // change.
        double minPctChargeToPlot = -1;
        // last plot, so we can see if it is the same as the current plot data
            MyDataPlot lastPlot = null;

        // Index of the oldest item in the rate-of-change window; -1 means the window restarts at
        // the current item.
        int minIndexIntoMHistoryItems = -1;

            // Time of the last sample with computed CPU values; starting at 0 lets the first item
            // carrying CPU times force a sample.
            long timeWhenCpuUpdated = 0;
            // The current per-speed table supplies the speed that weights each per-speed time; an
            // item is used only when its speed array has the same length.
            ProcessCpuTracker.CpuSpeedTime[] speedTimesNow = ProcessCpuTracker.getCpuSpeedTimesCurrent();
            for (int ii = 0; ii < speedTimesNow.length; ii++) {
                speedTimesNow[ii].getSpeed();
            }
            // Index of the item used as the CPU baseline; -1 means none, and the next forced item
            // with per-speed times becomes it.
            int checkIndex = -1;
            double previousPctChargeValue = minPctChargeToPlot;
            double prevPctBatteryValue = -1;

            // awake state and time of the last point plotted
            boolean lastPlottedAwakeState = false;
            // Together with the awake state above, this lets a thinned sample be plotted when only
            // the awake state changed.
            long lastPlottedTime = 0;

            // Samples newer than this many minutes before now are always plotted to both lists, so
            // the recent end of the chart is not thinned.
            double minimumSameValueMinutesToPlot = 30;

            double signal = 0;


            for (int ii = 0; ii < mHistItems.size(); ii++) {
                StatBean.HistoryItem hi = (StatBean.HistoryItem) mHistItems.get(ii);

                // Null entries are skipped and do not become the previous item.
                if (hi == null) {
                    continue;
                }

                // no battery can be shown if these are not set
                boolean noBatteryData = (hi.batteryLevel == 0
                        || (hi.states == 0 && hi.states2 == 0));

                // a CPU only item has no battery info, so take it from the previous item
                if ((hi.states & StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG ) == StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG) {
                    // The copy keeps the previous item's battery fields but takes this item's time
                    // and CPU counters; the flag is set on the copy so it stays marked as
                    // CPU-only.
                    if (prevHistoryItem!= null) {
                        StatBean.HistoryItem tmpHi = new StatBean.HistoryItem(prevHistoryItem);
                        tmpHi.time = hi.time;
                        tmpHi.cpuSpeedTimesCs = hi.cpuSpeedTimesCs;
                        tmpHi.cpuTimeRunningCs = hi.cpuTimeRunningCs;
                        tmpHi.cpuTimeIdleCs = hi.cpuTimeIdleCs;
                        hi = tmpHi;

                        hi.states |= StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG;
                    } else {
                        continue;   // no previous item to take the battery info from, so skip it
                    }
                }

                if (prevHistoryItem != null && prevHistoryItem.time >= hi.time) {
                    // if our timestamp is the same as the last timestamp, bump by 1 ms since X values must be unique
                    hi = new StatBean.HistoryItem(hi);
                    // Example: previous time 5000 and this time 4990 or 5000 both give 5001. The
                    // item is copied first, so the entry in mHistItems keeps its own time.
                    hi.time = prevHistoryItem.time + 1;
                }


                MyDataPlot plot = new MyDataPlot();
                plot.time = hi.time;
                // Plug type 0 counts as unplugged; the charge line gets a value only while plugged
                // in, so it draws only over charging stretches.
                boolean isPluggedOut = hi.batteryPlugType == 0;

                if (noBatteryData) {
                    plot.pctBattery = NULL_VAL;
                }
                else {
                    plot.pctBattery = hi.batteryLevel;
                }

                plot.pctCharge = isPluggedOut ? NULL_VAL : hi.batteryLevel;


                // Each state is a single bit of states; GPS is also gated on the device having
                // GPS.
                plot.screenPlot = (hi.states & StatBean.HistoryItem.STATE_SCREEN_ON_FLAG) != 0;
                plot.screenDozePlot = (hi.states & StatBean.HistoryItem.STATE_SCREEN_DOZE_FLAG) != 0;
                plot.gpsPlot = (mHasGPS && (hi.states & StatBean.HistoryItem.STATE_GPS_ON_FLAG) != 0) ;



                // Wifi Awake calculations
                int wifiFlags = hi.states2;
                if (mHasWifi) {
                    // The supplicant state is a field of states2 taken with its mask and shift;
                    // Wi-Fi counts as on for every value other than the six listed.
                    double suppIndex2 = (wifiFlags & StatBean.HistoryItem.STATE2_WIFI_SUPPL_STATE_MASK) >> StatBean.HistoryItem.STATE2_WIFI_SUPPL_STATE_SHIFT;
                    boolean wifiSupplNotAwake = (suppIndex2 == NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_DISCONNECTED
                            ||
                            suppIndex2 == NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_DORMANT
                            ||
                            suppIndex2 == NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_INACTIVE
                            ||
                            suppIndex2 == NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_INTERFACE_DISABLED
                            ||
                            suppIndex2 == NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_INVALID
                            ||
                            suppIndex2 == NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_UNINITIALIZED);

                    plot.wifiPlot = !wifiSupplNotAwake;
                }

            // InCall calculations

                int statesMHAndPrior = hi.states;
                int states2MHAndLater = hi.states2;
                // The in-call bit is read from states2 on Android M or later and from states
                // before that; the choice follows the running device, not the item.
                int phoneState = mHasPhone
                        ? ((Utilities.isAndroidMorLater()
                                ? (states2MHAndLater & StatBean.HistoryItem.STATE_PHONE_IN_CALL_FLAG)
                                : (statesMHAndPrior & StatBean.HistoryItem.STATE_PHONE_IN_CALL_FLAG)))
                                : 0;
                boolean isPhoneInCall = (phoneState != 0 && mHasPhone);

                // The awake flag set next counts a wake lock, the screen or a call.
                plot.inCallPlot = isPhoneInCall;

            // Awake Calculations

                plot.awakePlot = ((hi.states & (StatBean.HistoryItem.STATE_WAKE_LOCK_FLAG | StatBean.HistoryItem.STATE_SCREEN_ON_FLAG)) != 0  || isPhoneInCall);

                // From Android N the idle field in states2 separates light from deep idle, and
                // each gets its own series; earlier releases have a single idle flag, shown as
                // deep idle.
                if (Utilities.isAndroidNorLater()){
                    double deviceIdleMode = (hi.states2 & StatBean.HistoryItem.STATE2_DEVICE_IDLE_MASK) >> StatBean.HistoryItem.STATE2_DEVICE_IDLE_SHIFT;
                    // 0 is off, 1 is light, 2 and above is deep
                    plot.deviceIdleLightPlot = deviceIdleMode == 1;
                    plot.deviceIdlePlot = deviceIdleMode >= 2;

                } else {
                    plot.deviceIdlePlot = (hi.states2 & StatBean.HistoryItem.STATE2_DEVICE_IDLE_FLAG) != 0;
                }

                // batteryTemperature is in tenths of a degree Celsius: 325 becomes 32.5, which is
                // clamped to -20..100 and, in Fahrenheit, becomes 32.5 / 5 * 9 + 32 = 90.5.
                double temp = hi.batteryTemperature/10d;

                if (temp < -20) {
                    temp = -20;
                }
                if (temp > 100) {
                    temp = 100;
                }
                // A reading of exactly 0 stays 0 in either unit and is turned into a gap below.
                if (!mShowTempCelcius) {
                    if (temp == 0) {
                        temp = 0;
                    } else {
                        temp = (temp / 5 * 9) + 32;
                    }
                }
                // minTemp uses 0 as unset: the first reading seeds it, and later zero readings
                // never lower it.
                if (minTemp == 0) {
                    minTemp = temp;
                }
                minTemp = (minTemp >= temp && temp != 0) ? temp : minTemp;
                maxTemp = maxTemp < temp ? temp : maxTemp;


            // null out value of this sparse point if 0
                plot.temp = (temp == 0 ? NULL_VAL : temp);


                // signal strength: no value when out of service or without battery data
                double phoneSignalStrength = (hi.states & StatBean.HistoryItem.STATE_SIGNAL_STRENGTH_MASK) >> StatBean.HistoryItem.STATE_SIGNAL_STRENGTH_SHIFT;
                // The bin is a field of states; the signal becomes a gap when the phone-state
                // field is 3 or more or the item has no battery data.
                maxSignal = maxSignal < phoneSignalStrength ? phoneSignalStrength : maxSignal;
                signal = phoneSignalStrength >= 0 ? phoneSignalStrength : NULL_VAL;
                double phoneStateCode = (hi.states & StatBean.HistoryItem.STATE_PHONE_STATE_MASK) >> StatBean.HistoryItem.STATE_PHONE_STATE_SHIFT;
                signal = phoneStateCode >= 3 ? NULL_VAL : signal;
                signal = noBatteryData ? NULL_VAL : signal;
                if (signal != previousSignal && (signal != NULL_VAL || previousSignal != NULL_VAL)) {
                    plot.signalStrength = BASE_SIGNAL_STRENGTH_VAL + signal;
                    previousSignal = signal;
                } else {
                    plot.signalStrength = BASE_SIGNAL_STRENGTH_VAL + signal;
                    previousSignal = signal;
                }

            // item to measure the rate of change from, restarted when the plug type changes
                byte currentPlugType = hi.batteryPlugType;
                // The first item has no previous item, so it counts as having the same plug type.
                byte previousPlugType = (prevHistoryItem != null) ? prevHistoryItem.batteryPlugType: currentPlugType;

                // The window restarts at this item when it is unset or the plug type changed, so a
                // rate never spans plugging or unplugging; an item without battery data clears it,
                // leaving this item without a delta and the next item starting fresh.
                if (minIndexIntoMHistoryItems == -1 || currentPlugType != previousPlugType) {
                    minIndexIntoMHistoryItems = ii;
                }
                else if (noBatteryData) {
                    minIndexIntoMHistoryItems = -1;
                }

                long timeChargedDelta = 0;
                double batteryLevelDelta = 0;

                // take the first item that is at most 15 mins older than the current one
                if (minIndexIntoMHistoryItems >= 0) {
                    // The window start slides forward until it is within 15 minutes (900,000 ms)
                    // of this item, never past it. Example: items at minutes 0, 5, 10 and 20 with
                    // this one at 20: the start moves from 0 to 5, where the gap is exactly 15
                    // minutes, and stops there. A null item ends the slide and the last non-null
                    // start is used.
                    StatBean.HistoryItem minItem = (StatBean.HistoryItem) mHistItems.get(minIndexIntoMHistoryItems);

                    if (minItem != null) {
                        while (minIndexIntoMHistoryItems < ii
                                &&
                                (Math.abs(minItem.time - hi.time) > 1000 * 60 * 15)) {
                            minIndexIntoMHistoryItems++;
                            StatBean.HistoryItem nextItem = (StatBean.HistoryItem) mHistItems.get(minIndexIntoMHistoryItems);
                            if (nextItem == null) {
                                break;
                            }
                            minItem = nextItem;
                        }
                        // Deltas are signed, so the rate is negative while discharging.
                        batteryLevelDelta = (double) hi.batteryLevel - (double) minItem.batteryLevel;
                        timeChargedDelta = (hi.time - minItem.time);
                    }
                }

                // percent per hour, 0 if the interval is too short or nothing changed
                double rateOfChange;
                // The rate is 0 for windows under 2 minutes, for windows under 10 minutes that
                // changed by less than 2 points, and at 100 percent. Otherwise it is points per
                // hour: +3 over 15 minutes gives 3 / (900000 / 1000 / 3600) = 3 / 0.25 = 12.
                if ((timeChargedDelta < 1000 * 60 * 10 && Math.abs(batteryLevelDelta) < 2)
                        || timeChargedDelta < 1000 * 60 * 2
                        || hi.batteryLevel == 100) {
                    rateOfChange = 0;
                } else {
                    rateOfChange = batteryLevelDelta / (timeChargedDelta / 1000F / 3600D);
                }
                    // Level 0 counts as no battery data, so the rate becomes a gap; otherwise it
                    // is clamped to ±100 and widens the running range.
                    if (hi.batteryLevel == 0) {
                        rateOfChange = NULL_VAL;
                    }
                    else {
                        rateOfChange = rateOfChange > 100 ? 100 : rateOfChange;
                        rateOfChange = rateOfChange < -100 ? -100 : rateOfChange;
                        maxRateOfChange = maxRateOfChange < rateOfChange ? rateOfChange : maxRateOfChange;
                        minRateOfChange = minRateOfChange > rateOfChange ? rateOfChange : minRateOfChange;

                    }

                plot.rateOfChange = rateOfChange;

        // decide whether to plot, so that charts dont get too big: throw out unnecessary points
            // always plot the last point and points without battery data
            // always plot if level or charge has changed
                boolean forcePlot = true;
                // if no change in state, we can throw out this data point once it is older than 30 minutes
                if (plot.pctBattery != prevPctBatteryValue
                        ||
                        plot.pctCharge != previousPctChargeValue
                        ||
                        (ii == mHistItems.size() - 1)
                        ||
                        (noBatteryData)
                        ||
                        (System.currentTimeMillis() - plot.time < (1000 * 60 * minimumSameValueMinutesToPlot))
                        ) {
                    forcePlot = true;
                } else {
                    forcePlot = false;
                }
                // plot cpu data every 5 mins
                long minutesForSplotPlot = 5;
                // lastCpuSpeedUpdateDeltaTime is either 300,000 or 0: non-zero once more than 5
                // minutes have passed since the last CPU sample and this item carries per-speed
                // times, which forces the sample.
                long cpuTimeDelta = 1000 * 60 * minutesForSplotPlot;
                long lastCpuSpeedUpdateDeltaTime = (plot.time - timeWhenCpuUpdated > cpuTimeDelta
                        && hi.cpuSpeedTimesCs.length > 0
                        ? (1000 * 60 * minutesForSplotPlot)
                        : 0);
                if (lastCpuSpeedUpdateDeltaTime > 0) {
                    forcePlot = true;
                }
                boolean plotCpuSpeed = false;


                if (forcePlot) {
                    // The CPU baseline is picked, dropped or used only for forced samples: the
                    // first with per-speed times becomes the baseline, one without battery data
                    // clears it, and any other is measured against it.
                    if (checkIndex == -1 && hi.cpuSpeedTimesCs.length > 0) {
                        checkIndex = ii;
                    }
                    else if (noBatteryData) {
                        checkIndex = -1;
                    }
                    else if (checkIndex > -1) {

                        StatBean.HistoryItem prevSpeedHi = (StatBean.HistoryItem) mHistItems.get(checkIndex);

                        // All three arrays must be the same length so that index yy names the same
                        // speed in each; otherwise this sample gets no new CPU values.
                        if (hi.cpuSpeedTimesCs.length == speedTimesNow.length && prevSpeedHi != null && hi.cpuSpeedTimesCs.length == prevSpeedHi.cpuSpeedTimesCs.length) {
                            // centiseconds spent at each cpu speed since the previous cpu item
                            int[] speedTime = new int[hi.cpuSpeedTimesCs.length];
                            long totalSpeedTime = 0;
                            for (int yy = 0; yy < hi.cpuSpeedTimesCs.length; yy++) {
                                speedTime[yy] = hi.cpuSpeedTimesCs[yy] - prevSpeedHi.cpuSpeedTimesCs[yy];
                                totalSpeedTime += speedTime[yy];
                            }
                            // A total that is not positive leaves the baseline unchanged and
                            // computes nothing.
                            if (totalSpeedTime > 0) {
                                long deltaTime = hi.time - prevSpeedHi.time;

                                // avgfreq = sum of (time at speed / interval * speed)
                                long lastValue = 0;
                                // Each speed adds (centiseconds * 10 / interval ms) * speed, the
                                // share of the interval spent at that speed times the speed.
                                // Example: a 60,000 ms interval with 3000 cs at speed 1,000,000
                                // and 3000 cs at 2,000,000 gives 500,000 + 1,000,000 = 1,500,000,
                                // plotted as 1.5 after dividing by 1,000,000. The running sum is
                                // cut to a long after each step.
                                for (int cpiIndex = 0; cpiIndex < speedTime.length; cpiIndex++) {
                                    lastValue = (long) (lastValue + (double) (speedTime[cpiIndex] * 10) / deltaTime * speedTimesNow[cpiIndex].getSpeed());
                                }

                                float plotMagnitude = 1000000;
                                float magnified = (float) lastValue / plotMagnitude;
                                speedTimesNow[speedTimesNow.length - 1].getSpeed();
                                // An average of 0 draws a gap and leaves the range alone;
                                // minCpuMHzAvg is seeded by the first non-zero value.
                                plot.cpuMHzAvg = magnified == 0 ? NULL_VAL : magnified;
                                if (magnified != 0) {
                                    minCpuMHzAvg = minCpuMHzAvg == 0 ? magnified : Math.min(minCpuMHzAvg, magnified);
                                    maxCpuMHzAvg = Math.max(maxCpuMHzAvg, magnified);
                                }

                                timeWhenCpuUpdated = hi.time;
                                // Busy share of the combined running and idle time since the
                                // baseline: running delta 200 cs and idle delta 800 cs give (1000
                                // - 800) / 1000 * 100 = 20.
                                int totalCpuTime = hi.cpuTimeRunningCs + hi.cpuTimeIdleCs - (prevSpeedHi.cpuTimeRunningCs + prevSpeedHi.cpuTimeIdleCs);
                                double cpuPct = (double) (totalCpuTime - (hi.cpuTimeIdleCs - prevSpeedHi.cpuTimeIdleCs)) / totalCpuTime * 100;
                                plot.cpuPct = cpuPct;
                                // An idle counter below the baseline's turns the percentage into a
                                // gap, and this item's counters are overwritten with the
                                // baseline's; hi is the list's own entry unless it was copied
                                // above, so the overwrite lands in that entry.
                                if (hi.cpuTimeIdleCs < prevSpeedHi.cpuTimeIdleCs) {
                                    Log.d("ChartWidget", "ALERT!!! CpuTimeIdle is bad - using the previous last known good value. ITEM: " + hi + " PREV_ITEM: " + prevSpeedHi);
                                    plot.cpuPct = NULL_VAL;
                                    // fix it - use previous IDLE value
                                    hi.cpuTimeRunningCs = prevSpeedHi.cpuTimeRunningCs;
                                    hi.cpuTimeIdleCs = prevSpeedHi.cpuTimeIdleCs;
                                } else if (cpuPct > 0) {
                                    minCpuPct = minCpuPct != 0 ? Math.min(minCpuPct, cpuPct) : cpuPct;
                                    maxCpuPct = Math.max(maxCpuPct, plot.cpuPct);
                                }
                                // This item becomes the new baseline, so each CPU value covers the
                                // span since the previous CPU sample.
                                plotCpuSpeed = true;
                                checkIndex = ii;
                            }
                        }
                    }
                }

                if (!plotCpuSpeed && lastPlot != null) {
                    // no new cpu values for this point, so keep the previous ones
                    plot.cpuMHzAvg = noBatteryData ? NULL_VAL : lastPlot.cpuMHzAvg;
                    plot.cpuPct = noBatteryData ? NULL_VAL : lastPlot.cpuPct;
                }


                // A forced sample goes to both the full and the sparse lists.
                if (forcePlot) {
                    // plot the previous point again before a charge change or a point without battery data,
                    // unless it was the last one plotted
                    if (lastPlot != null && plot.pctCharge != lastPlot.pctCharge) {
                        // If the previous sample was thinned it is added now at its own time, so
                        // the line holds its old value up to that time and then changes, rather
                        // than sloping from an older point; the check on the last x keeps an x
                        // from being added twice.
                        if (dateList.size() > 0 && ((Double) dateList.get(dateList.size() - 1)).doubleValue() != (double) lastPlot.time) {
                            plotMe(lastPlot);
                        }
                        if (dateListSparse.size() > 0 && ((Double) dateListSparse.get(dateListSparse.size() - 1)).doubleValue() != (double) lastPlot.time) {
                            plotMeSparse(lastPlot);
                        }
                    }
                    // The same happens before a sample with neither battery nor charge value, so
                    // the line runs to the last known point before the gap.
                    if (lastPlot != null
                            && (plot.pctBattery == NULL_VAL && plot.pctCharge == NULL_VAL)) {
                        if (dateList.size() > 0 && ((Double) dateList.get(dateList.size() - 1)).doubleValue() != (double) lastPlot.time) {
                            plotMe(lastPlot);
                        }
                        if (dateListSparse.size() > 0 && ((Double) dateListSparse.get(dateListSparse.size() - 1)).doubleValue() != (double) lastPlot.time) {
                            plotMeSparse(lastPlot);
                        }
                    }
                    plotMeSparse(plot);
                    plotMe(plot);
                    // These track the last sample in the full lists for the awake-only rule below.
                    lastPlottedTime = plot.time;
                    lastPlottedAwakeState = plot.awakePlot;
                }
                else if (lastPlot != null && lastPlot.equalsOtherPlotsExceptAwake(plot)) {
                    // only the awake state may differ: plot it if it changed and 10 seconds have passed
                    if (lastPlottedAwakeState != plot.awakePlot && plot.time - lastPlottedTime >= 1000 * 10) {
                        // An awake-only change reaches the full lists only, and only when at least
                        // 10 seconds (10,000 ms) have passed since the last plotted sample;
                        // otherwise the sample is dropped but still becomes lastPlot.
                        plotMe(plot);
                        lastPlottedTime = plot.time;
                        lastPlottedAwakeState = plot.awakePlot;
                    }
                }
                else {
                    // if it changed, save it
                    plotMe(plot);
                    // A thinned sample with any other state change was added to the full lists
                    // only, so the sparse charts skip it.
                    lastPlottedTime = plot.time;
                    lastPlottedAwakeState = plot.awakePlot;
                }

                if (lastPlot != null) {
                    // check if full cycle started, record time
                    if (plot.pctCharge == NULL_VAL
                            && plot.pctBattery >= 95
                            && lastPlot.pctCharge != NULL_VAL) {

                        // Going from plugged to unplugged at 95 percent or more marks the start of
                        // a full discharge; the latest such time is kept.
                        mTimeWhenLastFullDischargeStarted = plot.time;

                    }
                }

                prevPctBatteryValue = plot.pctBattery;
                previousPctChargeValue = plot.pctCharge;
                // After the loop this holds the last item's state, which the projection and the
                // projection series use.
                mIsCharging = previousPctChargeValue != NULL_VAL;

                lastPlot = plot;
                // prevHistoryItem is the possibly adjusted copy, so time bumps and CPU counter
                // replacements carry over to the next item.
                prevHistoryItem = hi;
            }

        if (lastPlot != null) {
            // The last sample is repeated one millisecond after now, or after its own time if that
            // lies ahead, so every line reaches the present and x values keep increasing.
            if (lastPlot.time < System.currentTimeMillis()) {
                lastPlot.time = System.currentTimeMillis() + 1;
            }
            else {
                lastPlot.time = lastPlot.time + 1;
            }
            plotMe(lastPlot);
            plotMeSparse(lastPlot);

            // plot the estimated future battery level, one point per percent
            if (mEstimatedTimeComplete > 0) {
                // The projection starts 1 ms later at the last level and adds one point per
                // percent until 100 when charging or 0 otherwise, spaced evenly over the estimate.
                // Example: discharging at 40 with 14,400,000 ms left gives 40 steps of 360,000 ms.
                // A last level that is a gap adds no projection.
                MyDataPlot plot = new MyDataPlot();
                plot.time = lastPlot.time + 1;
                plot.pctBatteryFuture = lastPlot.pctBattery;
                if (plot.pctBatteryFuture != NULL_VAL) {
                    plotMe(plot);
                    plotMeSparse(plot);
                    double totalPercentChange = mIsCharging ? 100D - plot.pctBatteryFuture : plot.pctBatteryFuture;
                    double totalTime = mEstimatedTimeComplete;
                    double timeInterval = totalTime / totalPercentChange;
                    for (int ii = 0; ii < totalPercentChange; ii++) {
                        // Each pass moves the time by the interval, cut to a long, and the level
                        // by one point.
                        plot.time = (long) (plot.time + timeInterval);
                        plot.pctBatteryFuture += mIsCharging ? 1 : -1;
                        plotMe(plot);
                        plotMeSparse(plot);
                    }
                }

            }
        }

            Log.d("ChartWidget", "Data Points Sparse: " + dateListSparse.size() + ": Data Points Total: " + dateList.size() + ": History List Size: " + mHistItems.size());

        }

    /**
     * Replaces each flat run followed by a step with a straight ramp from the start of the run to
     * the step, so whole-percent steps draw as slopes. Example: 50, 50, 50, 49 at indices 0–3
     * become 50, 49.67, 49.33, 49. Where the charge list has a value at a rewritten index it takes
     * the ramped battery value, keeping the two lines together. A NULL_VAL entry ends a run, so
     * ramps never cross gaps; both lists change in place and must have the same length.
     */
    private void normalizeBatteryList(ArrayList plotBatteryList, ArrayList plotChargeList) {
        double previousValue = NULL_VAL;
        int previousIndex = 0;
        for (int ii = 0; ii < plotBatteryList.size(); ii++) {
            double currentValue = ((Double)plotBatteryList.get(ii)).doubleValue();
            if (previousValue != NULL_VAL && currentValue != NULL_VAL) {
                if (currentValue == previousValue) {
                    // a run of equal values ramps from its first point
                    continue;
                }
                int increment = 1;
                for (int jj = previousIndex+1; jj<=ii; jj+=increment) {
                    double currentCharge = ((Double)plotChargeList.get(jj)).doubleValue();
                    double changeValue = Math.abs(previousValue - currentValue);
                    // The step is split evenly over the indices since the run start, and each
                    // index gets its share times its distance from that start.
                    double deltaValue = changeValue / (double) (ii - previousIndex);
                    if (previousValue > currentValue) {
                        plotBatteryList.set(jj, previousValue - (deltaValue * (double)(jj - previousIndex)));
                    } else {
                        plotBatteryList.set(jj, deltaValue * (double)(jj - previousIndex) + previousValue);
                    }
                    if (currentCharge != NULL_VAL) {
                        plotChargeList.set(jj, plotBatteryList.get(jj));
                    }
                }
            }
            previousIndex = ii;
            previousValue = currentValue;
        }
    }

    /**
     * Appends a sample to the full lists after reconciling its on/off flags with the two samples
     * before it, then moves that two-sample history along. Because it sets flags on the passed
     * object, the caller's sample carries the extend flags afterwards.
     */
    private void plotMe(MyDataPlot plot) {
        // a state that just ended is extended up to this point
        if (mPlotMinus1 != null) {
            plot.gpsPlotExtend = plot.gpsPlot == false && mPlotMinus1.gpsPlot == true;
            plot.screenPlotExtend = plot.screenPlot == false && mPlotMinus1.screenPlot == true;
            plot.screenDozePlotExtend = plot.screenDozePlot == false && mPlotMinus1.screenDozePlot == true;
            plot.wifiPlotExtend = plot.wifiPlot == false && mPlotMinus1.wifiPlot == true;
            plot.inCallPlotExtend = plot.inCallPlot == false && mPlotMinus1.inCallPlot == true;
            plot.awakePlotExtend = plot.awakePlot == false && mPlotMinus1.awakePlot == true;
            plot.deviceIdlePlotExtend = plot.deviceIdlePlot == false && mPlotMinus1.deviceIdlePlot == true;
            plot.deviceIdleLightPlotExtend = plot.deviceIdleLightPlot == false && mPlotMinus1.deviceIdleLightPlot == true;
        }


        // A copy of the previous sample, used only if an extra point is needed; on the very first
        // call it is a blank sample.
        MyDataPlot plotMinus1 = mPlotMinus1 != null ? mPlotMinus1.clone() : new MyDataPlot();
        boolean hasChange = false;
        // a state that was on, then off and is on again gets an extra point just before this one
        if (mPlotMinus1 != null && mPlotMinus2 != null) {
            // Once a reappearing state is found, hasChange stays true, so the copy's extend flag
            // is cleared for that state and for every state checked after it in this order.
            hasChange |= hasChange 
                    |= (mPlotMinus1.gpsPlot == false && mPlotMinus2.gpsPlot == true && plot.gpsPlot == true);
            plotMinus1.gpsPlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.screenPlot == false && mPlotMinus2.screenPlot == true && plot.screenPlot == true);
            plotMinus1.screenPlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.screenDozePlot == false && mPlotMinus2.screenDozePlot == true && plot.screenDozePlot == true);
            plotMinus1.screenDozePlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.wifiPlot == false && mPlotMinus2.wifiPlot == true && plot.wifiPlot == true);
            plotMinus1.wifiPlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.inCallPlot == false && mPlotMinus2.inCallPlot == true && plot.inCallPlot == true);
            plotMinus1.inCallPlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.awakePlot == false && mPlotMinus2.awakePlot == true && plot.awakePlot == true);
            plotMinus1.awakePlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.deviceIdlePlot == false && mPlotMinus2.deviceIdlePlot == true && plot.deviceIdlePlot == true);
            plotMinus1.deviceIdlePlotExtend &= !hasChange;
            hasChange |= hasChange
                    |= (mPlotMinus1.deviceIdleLightPlot == false && mPlotMinus2.deviceIdleLightPlot == true && plot.deviceIdleLightPlot == true);
            plotMinus1.deviceIdleLightPlotExtend &= !hasChange;
        }
        // The extra point goes 1 ms before this sample, since the copy's time becomes plot.time -
        // 1. Example: screen on at 1000, off at 2000 and on again at 5000 adds the 2000 sample's
        // values again at 4999, so the off gap shows up to 4999 instead of the bar bridging it.
        // Samples 1 ms apart give a delta of 0 and no extra point.
        long timeActualDelta = (mPlotMinus1 != null ? plot.time - mPlotMinus1.time - 1 : 0);
        if (hasChange && timeActualDelta > 0) {
            plotMinus1.time += timeActualDelta;
            plotMeHelper(plotMinus1);
            // The extra point becomes the older neighbour, so the next call compares against what
            // was actually plotted.
            mPlotMinus2 = plotMinus1;
            mPlotMinus1 = plot;
        }
        else {
            mPlotMinus2 = mPlotMinus1;
            mPlotMinus1 = plot;
        }
        plotMeHelper(plot);
    }

    /**
     * Appends one value to every full list at data.time. A state row gets its height when the
     * state or its extend flag is set, otherwise NULL_VAL; light and deep idle both use IDLE_VAL
     * and are told apart only by being separate series.
     */
    private void plotMeHelper(MyDataPlot data) {
        // the full plot holds the battery and the on/off states like wifi and screen
        dateList.add((double) data.time);
        pctBatteryList.add(data.pctBattery);
        pctBatteryFutureList.add(data.pctBatteryFuture);
        pctChargeList.add(data.pctCharge);
        screenList.add(data.screenPlot || data.screenPlotExtend ? SCREEN_ON_VAL : NULL_VAL);
        screenDozeList.add(data.screenDozePlot || data.screenDozePlotExtend ? SCREEN_DOZE_VAL : NULL_VAL);
        wifiList.add(data.wifiPlot || data.wifiPlotExtend ? WIFI_ON_VAL : NULL_VAL);
        gpsList.add(data.gpsPlot || data.gpsPlotExtend ? GPS_ON_VAL : NULL_VAL);
        inCallList.add(data.inCallPlot || data.inCallPlotExtend ? IN_CALL_VAL : NULL_VAL);
        awakeList.add(data.awakePlot || data.awakePlotExtend ? AWAKE_VAL : NULL_VAL);
        idleList.add(data.deviceIdlePlot || data.deviceIdlePlotExtend ? IDLE_VAL : NULL_VAL);
        idleLightList.add(data.deviceIdleLightPlot || data.deviceIdleLightPlotExtend ? IDLE_VAL : NULL_VAL);
        nullList.add(NULL_VAL);
    }

    /**
     * Appends one value to every sparse list; these lists carry the battery lines and the
     * single-value second series, but no state rows or extend flags.
     */
    private void plotMeSparse(MyDataPlot data) {
        dateListSparse.add((double) data.time);
        pctBatteryListSparse.add(data.pctBattery);
        pctBatteryFutureListSparse.add(data.pctBatteryFuture);
        pctChargeListSparse.add(data.pctCharge);

        tempListSparse.add(data.temp);
        signalStrengthListSparse.add(data.signalStrength);
        rateOfChangeListSparse.add(data.rateOfChange);
        cpuMHzAvgListSparse.add(data.cpuMHzAvg);
        cpuPctListSparse.add(data.cpuPct);
        nullListSparse.add(NULL_VAL);
    }

    /**
     * Maps each chart radio button to a SecondSeries and sets the starting series from the checked
     * button. It runs from the constructor before any chart exists, so a listener call made now,
     * such as the one triggered by rg.check, only stores the series.
     */
    private void setButtonBinders() {
        // switch the second series when a chart button is checked
        RadioGroup rg = (RadioGroup) mParentView.findViewById(R.id.idChartButtonGroup);

        rg.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.idIncludeOtherButton) {
                            setSecondSeriesAndRefresh(SecondSeries.OTHER);
                        }
                        else if (checkedId == R.id.idIncludeTempButton) {
                            setSecondSeriesAndRefresh(SecondSeries.TEMP);
                        }
                        else if (checkedId == R.id.idIncludeRadioButton) {
                            setSecondSeriesAndRefresh(SecondSeries.RADIO);
                        }
                        else if (checkedId == R.id.idIncludeRateButton) {
                            setSecondSeriesAndRefresh(SecondSeries.RATE);
                        }
                        else if (checkedId == R.id.idIncludeCPUButton) {
                            setSecondSeriesAndRefresh(SecondSeries.CPU);
                        }
                    }
                }
        );

        // start with the series of the checked button, temperature if none is checked
        int buttonId = rg.getCheckedRadioButtonId();
        if (buttonId == -1 || buttonId == R.id.idIncludeTempButton) {
            if (buttonId == -1)
                rg.check(R.id.idIncludeTempButton);
            mSecondSeries = SecondSeries.TEMP;
        }
        else if (buttonId == R.id.idIncludeRadioButton) {
            mSecondSeries = SecondSeries.RADIO;
        }
        else if (buttonId == R.id.idIncludeOtherButton) {
            mSecondSeries = SecondSeries.OTHER;
        }
        else if (buttonId == R.id.idIncludeRateButton) {
            mSecondSeries = SecondSeries.RATE;
        }
        else if (buttonId == R.id.idIncludeCPUButton) {
            mSecondSeries = SecondSeries.CPU;
        }
    }

    /**
     * Rebuilds the renderers and series for mSecondSeries from the lists filled by
     * fillInHistoryLists. Series 0–3 are battery level, charge and the two projection lines on
     * scale 0; series 4 onward hold the second series. Each colour array has one entry per series
     * the mode adds (12 for OTHER, 6 for CPU, 5 otherwise), because setRenderer makes one renderer
     * per colour and later code reaches renderers by series index.
     */
    private void updateChart() {
        int [] renderColors;
        PointStyle [] pointStyles;
        if (mSecondSeries == SecondSeries.OTHER) {
            int gpsColor = 0xFFFF8800;
            if (Utilities.isAndroidNorLater()) {
                gpsColor = 0xFFC66A00;
            }
            renderColors = mUseDarkTheme
                    ? new int[]{0xFF33B5E5,
                    0xFFB6DB49,
                    0xFF33B5E5,
                    0xFFB6DB49,
                    0xFFFF8800,
                    gpsColor ,
                    0xFFFF8800,
                    0xFFFF8800,
                    0xFFFF8800,
                    0xFFFF8800,
                    0xFFFF8800,
                    0xFFFF8800 }
                    : new int[]{0xFF33B5E5,
                            0xFFB6DB49,
                            0xFF33B5E5,
                            0xFFB6DB49,
                            0xFFFF8800,
                            gpsColor ,
                            0xFFFF8800,
                            0xFFFF8800,
                            0xFFFF8800,
                            0xFFFF8800,
                            0xFFFF8800,
                            0xFFFF8800 };
            // One style per colour; setRenderer reads both arrays at the same index, so they must
            // be the same length.
            pointStyles = new PointStyle[]{PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.SQUARE, PointStyle.SQUARE, PointStyle.SQUARE, PointStyle.SQUARE, PointStyle.SQUARE, PointStyle.SQUARE, PointStyle.SQUARE, PointStyle.SQUARE};
        }
        else if (mSecondSeries == SecondSeries.CPU) {
            renderColors= mUseDarkTheme
                    ? new int[]{0xFF33B5E5,
                    0xFFB6DB49,
                    0xFF33B5E5,
                    0xFFB6DB49,
                    0xFF00CC03,
                    0xFFFF8800 }
                    : new int[]{0xFF33B5E5,
                    0xFFB6DB49,
                    0xFF33B5E5,
                    0xFFB6DB49,
                            0xFF00CC03,
                            0xFFFF8800 };
            pointStyles = new PointStyle[]{PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.SQUARE, PointStyle.SQUARE};
        }
        else {
            renderColors= mUseDarkTheme
                    ? new int[]{0xFF33B5E5,
                    0xFFB6DB49,
                    0xFF33B5E5,
                    0xFFB6DB49,
                    0xFFFF8800 }
                    : new int[]{0xFF33B5E5,
                            0xFFB6DB49,
                            0xFF33B5E5,
                            0xFFB6DB49,
                            0xFFFF8800 };
            pointStyles = new PointStyle[]{PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.SQUARE };
        }
        // setRenderer discards all earlier series renderers, so the fills and line widths below
        // are added again on every call.
        setRenderer(mRenderer, renderColors, pointStyles);

        // Gradient fill for the battery line (series 0); the second fill object is shared by both
        // projection series.
        XYSeriesRenderer.FillOutsideLine fillBelow = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillBelow.setColor(mUseDarkTheme
                ? 0x110099CC
                : 0x1133B5E5);
        fillBelow.setColorStop(mUseDarkTheme
                ? 0xAA0099CC
                : 0xAA33B5E5
        );
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(0)).addFillOutsideLine(fillBelow);

        XYSeriesRenderer.FillOutsideLine futureFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        futureFill.setColor(mUseDarkTheme
                ? 0x110099CC
                : 0x1133B5E5);
        futureFill.setColorStop(mUseDarkTheme
                ? 0x440099CC
                : 0x2233B5E5);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(2)).addFillOutsideLine(futureFill);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(3)).addFillOutsideLine(futureFill);


        String chartTitleText = "";
        // last date before the future estimate, or the last date if there is none
        long lastDateBeforeFuture;
        // The title shows the span from the first x value to the last sample before the
        // projection. With a projection, the search walks back to the newest index whose
        // projection value is a gap; if none is found above index 0, the third-last x value is
        // used. Example: a history spanning 3 hours gives 10,800,000 ms, passed to
        // createTimeString as 10,800 s.
        if (mEstimatedTimeComplete > 0) {
            lastDateBeforeFuture = -1;
            for (int ii = pctBatteryFutureList.size() - 1; ii > 0; ii--) {
                double val = ((Double)pctBatteryFutureList.get(ii)).doubleValue();
                if (val == NULL_VAL) {
                    lastDateBeforeFuture = ((Double) this.dateList.get(ii)).longValue();
                    break;
                }
            }

            if (lastDateBeforeFuture == -1) {
                double minDateValue = this.dateList.size() > 2 ? ((Double) this.dateList.get(dateList.size() - 3)).doubleValue() : 0;
                lastDateBeforeFuture = (long) minDateValue;
            }
        }
        else {
            double maxDateValue = this.dateList.size() > 0 ? ((Double) this.dateList.get(dateList.size() - 1)).doubleValue() : 0;
            lastDateBeforeFuture = (long) maxDateValue;
        }
        // An end of 0 gives a span of 0 without reading dateList, which may then be empty.
        double totalDate = lastDateBeforeFuture != 0 ? lastDateBeforeFuture - ((Double) this.dateList.get(0)).doubleValue() : 0;
        long historicTotalDate = (long) totalDate;

        chartTitleText = String.format(mParentActivity.getResources().getString(R.string.chart_batt_history), Utilities.createTimeString(historicTotalDate / 1000, mParentActivity.getApplicationContext(), true));


        // text color from the theme
        TypedValue colorTypedValue = new TypedValue();
        // The theme attribute resolves to a colour resource, used for both the axes and the
        // labels.
        mParentActivity.getTheme().resolveAttribute(R.attr.bbm_primary_text_color, colorTypedValue, true);
        int textColor =  ContextCompat.getColor(mParentActivity, colorTypedValue.resourceId);


        // The left axis is fixed at 0–100 percent; the x bounds are the first and last x values of
        // the full list.
        setChartSettings(mRenderer, chartTitleText, "",
                mParentActivity.getResources().getString(R.string.chart_batt_percent),
                (this.dateList.size() > 0 ? ((Double) this.dateList.get(0)).doubleValue() : 0),
                mTimeWhenLastFullDischargeStarted, (this.dateList.size() > 0 ? ((Double) (this.dateList.get(dateList.size() - 1))).doubleValue() : 0),
                lastDateBeforeFuture,
                0, 100,
                textColor, textColor);
    
        // OTHER takes series 0–3 from the full lists, matching the x values of its state rows;
        // every other mode takes them from the sparse lists.
        if (mSecondSeries == SecondSeries.OTHER) {
            // Each list pair is normalized on its first use only.
            if (!pctBatteryListNormalized) {
                normalizeBatteryList(pctBatteryList, pctChargeList);
                pctBatteryListNormalized = true;
            }
            addXYSeries(mDataset,
                        mParentActivity.getResources().getString(R.string.chart_batt_percent),
                        dateList,
                        pctBatteryList, 0, 0);
        }
        else {
            if (!pctBatteryListSparseNormalized) {
                normalizeBatteryList(pctBatteryListSparse, pctChargeListSparse);
                pctBatteryListSparseNormalized = true;
            }
            // sparse % battery graph
            addXYSeries(mDataset,
                        mParentActivity.getResources().getString(R.string.chart_batt_percent),
                        dateListSparse,
                        pctBatteryListSparse, 0, 0);
        }


        // charge
        if (mSecondSeries == SecondSeries.OTHER) {
            addXYSeries(mDataset,
                    mParentActivity.getResources().getString(R.string.chart_charging),
                    dateList,
                    pctChargeList, 0, 1);
        }
        else {
            addXYSeries(mDataset,
                    mParentActivity.getResources().getString(R.string.chart_charging),
                    dateListSparse,
                    pctChargeListSparse, 0, 1);
        }

        // future estimate, as a discharging line and as a charging line
        if (mSecondSeries == SecondSeries.OTHER) {
            // Series 2 and 3 both carry the projection, but one of them is always nullList: series
            // 2 shows it while discharging and series 3 while charging.
            addXYSeries(mDataset,
                        mParentActivity.getResources().getString(R.string.chart_charging),
                        dateList,
                        mIsCharging ? nullList : pctBatteryFutureList, 0, 2);
        }
        else {
            addXYSeries(mDataset,
                        mParentActivity.getResources().getString(R.string.chart_charging),
                        dateListSparse,
                        mIsCharging ? nullListSparse : pctBatteryFutureListSparse, 0, 2);
        }
        if (mSecondSeries == SecondSeries.OTHER) {
            addXYSeries(mDataset,
                        mParentActivity.getResources().getString(R.string.chart_charging),
                        dateList,
                        mIsCharging ? pctBatteryFutureList : nullList, 0, 3);
        }
        else {
            addXYSeries(mDataset,
                        mParentActivity.getResources().getString(R.string.chart_charging),
                        dateListSparse,
                        mIsCharging ? pctBatteryFutureListSparse : nullListSparse, 0, 3);
        }



        // Line widths of 1, 2 and 5 dp, converted to pixels for this display.
        int extraLineThicknessValue = 1;
        int thickerLineThicknessValue = 2;
        int disabledStateLineThicknessValue = 5;
        float mLineThicknessLightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraLineThicknessValue, mParentActivity.getResources().getDisplayMetrics());
        float mLineThicknessMediumPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thickerLineThicknessValue, mParentActivity.getResources().getDisplayMetrics());
        float mLineThicknessThickPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, disabledStateLineThicknessValue, mParentActivity.getResources().getDisplayMetrics());

        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(0)).setLineWidth(mLineThicknessMediumPixels);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(1)).setLineWidth(mLineThicknessMediumPixels);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(2)).setLineWidth(mLineThicknessLightPixels);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(3)).setLineWidth(mLineThicknessLightPixels);
        // Projection lines are dashed and thinner than the history lines.
        mRenderer.getSeriesRendererAt(2).setStroke(BasicStroke.DASHED);
        mRenderer.getSeriesRendererAt(3).setStroke(BasicStroke.DASHED);
        mRenderer.setYLabelsVerticalPadding(mLineThicknessMediumPixels);


// add variable data series
        PointStyle variableChartPointStyle = PointStyle.POINT;
        switch (mSecondSeries) {
            // Each single-value mode adds one series at index 4 on scale 1 and trims anything left
            // over from a wider mode, such as the twelve series of OTHER.
            case RADIO:
                addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_signal), dateListSparse, signalStrengthListSparse, 1, 4);
                while (mDataset.getSeriesCount() > 5) {
                    mDataset.removeSeries(5);
                }
                // The right axis spans the signal band, from BASE_SIGNAL_STRENGTH_VAL up to that
                // plus the bin count.
                setSecondYAxis(
                        mRenderer,
                        mParentActivity.getResources().getString(R.string.chart_signal),
                        BASE_SIGNAL_STRENGTH_VAL,
                        BASE_SIGNAL_STRENGTH_VAL + NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS);

                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(mLineThicknessMediumPixels);
                break;
            case RATE:
                String chartTitleRate = mParentActivity.getResources().getString(R.string.chart_rateofchange);
                addXYSeries(mDataset, chartTitleRate, dateListSparse, rateOfChangeListSparse, 1, 4);
                while (mDataset.getSeriesCount() > 5) {
                    mDataset.removeSeries(5);
                }
                // Two points per hour of padding on each side; temperature below gets ten degrees.
                setSecondYAxis(
                        mRenderer,
                        chartTitleRate,
                        minRateOfChange - 2D,
                        maxRateOfChange + 2D);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(mLineThicknessMediumPixels);
                break;
            case TEMP:
                String chartTitleTemp = mShowTempCelcius ? mParentActivity.getResources().getString(R.string.chart_tempc) : mParentActivity.getResources().getString(R.string.chart_tempf);
                addXYSeries(mDataset, chartTitleTemp, dateListSparse, tempListSparse, 1, 4);
                while (mDataset.getSeriesCount() > 5) {
                    mDataset.removeSeries(5);
                }
                setSecondYAxis(
                        mRenderer,
                        chartTitleTemp,
                        minTemp - 10D,
                        maxTemp + 10D);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(mLineThicknessMediumPixels);
                break;
            // Eight state series at indices 4–11 on scale 1, in the same order as their colours.
            // Rows that are not shown use nullList so indices stay fixed, and nothing is trimmed
            // because this is the widest mode.
            case OTHER:
            // make fancy chart for all stats together
                addXYSeries(mDataset, "", dateList, idleLightList, 1, 4);
                addXYSeries(mDataset, "", dateList, idleList, 1, 5);
                addXYSeries(mDataset, "", dateList, mShowAwake ? awakeList : nullList, 1, 6);
                addXYSeries(mDataset, "", dateList, mShowScreenDoze ? screenDozeList : nullList, 1, 7);
                addXYSeries(mDataset, "", dateList, screenList, 1, 8);
                addXYSeries(mDataset, "", dateList, mHasWifi ? wifiList : nullList, 1, 9);
                addXYSeries(mDataset, "", dateList, mHasPhone ? inCallList : nullList, 1, 10);
                addXYSeries(mDataset, "", dateList, mHasGPS ? gpsList : nullList, 1, 11);

                // The range IDLE_VAL - 1 to IDLE_VAL + 10 leaves room below the idle row and above
                // the highest row, which sits at most at IDLE_VAL + 6.
                setSecondYAxis(mRenderer, "", IDLE_VAL-1D, IDLE_VAL+10D);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(5)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(6)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(7)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(8)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(9)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(10)).setLineWidth(mLineThicknessThickPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(11)).setLineWidth(mLineThicknessThickPixels);
                break;
            case CPU:
                String chartTitleCpu = mParentActivity.getResources().getString(R.string.chart_cpu_util);
                // CPU percent shares the left 0–100 axis (scale 0) and takes over its title; the
                // averaged speed goes on the right axis, whose lower bound is kept at or above 0.
                mRenderer.setYTitle(chartTitleCpu);
                addXYSeries(mDataset, chartTitleCpu, dateListSparse, cpuPctListSparse, 0, 4);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(mLineThicknessMediumPixels);
                // cpu MHz on the right axis
                String cpuTitle = mParentActivity.getResources().getString(R.string.chart_cpu_mhz);
                addXYSeries(mDataset, cpuTitle, dateListSparse, cpuMHzAvgListSparse, 1, 5);
                setSecondYAxis(mRenderer, cpuTitle,  Math.max(0,minCpuMHzAvg-.1), maxCpuMHzAvg+.1);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(5)).setLineWidth(mLineThicknessMediumPixels);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(5)).setShowLegendItem(true);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setShowLegendItem(true);
                // Margins are top, left, bottom, right: the bottom margin grows by the legend text
                // size and, for the full version, also by the 5 dp width. setRenderer resets the
                // margins on each call, so they do not pile up across refreshes.
                mRenderer.setMargins(new int[]{mRenderer.getMargins()[0], mRenderer.getMargins()[1], (int)(mRenderer.getMargins()[2] + mRenderer.getLegendTextSize()), mRenderer.getMargins()[3]});
                mRenderer.setMargins(new int[]{mRenderer.getMargins()[0], mRenderer.getMargins()[1], (int)(mIsSmallVersion ? mRenderer.getMargins()[2] : mRenderer.getMargins()[2] + mLineThicknessThickPixels), mRenderer.getMargins()[3]});

                while (mDataset.getSeriesCount() > 6) {
                    mDataset.removeSeries(6);
                }
                break;
            default:
                while (mDataset.getSeriesCount() > 4) {
                    mDataset.removeSeries(4);
                }
                break;
        }

        // Every second-series renderer gets plain unfilled points, replacing the SQUARE styles set
        // in setRenderer.
        for (int i = 4; i < mRenderer.getSeriesRendererCount(); i++) {
            ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(i)).setPointStyle(variableChartPointStyle);
            ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(i)).setFillPoints(false);
        }
    }

    /**
     * Builds an XY series from the given values and puts it at the given index of the data set.
     *
     * @param dataset data set to put the series into
     * @param title      the series title
     * @param xValues the x values
     * @param yValues the y values
     * @param scaleNumber the scale number to use for series (0, 1).
     * @param seriesIndex the index of the series in the data set
     */
    public void addXYSeries(XYMultipleSeriesDataset dataset, String title, List xValues, List yValues, int scaleNumber, int seriesIndex) {

        // xValues and yValues come from lockstep list pairs, so every x index has a y value; both
        // hold Double values.
        XYSeries series = new XYSeries(title, scaleNumber);
        int count = xValues.size();
        for (int i = 0; i < count; i++) {
            series.add((Double) xValues.get(i), (Double) yValues.get(i));
        }
        // An existing slot is replaced in place; otherwise the series is appended at the end, so
        // callers must fill missing indices in ascending order for seriesIndex to match, as
        // updateChart does.
        if (dataset.getSeriesCount() > seriesIndex)
        {
            dataset.removeSeries(seriesIndex);
            dataset.addSeries(seriesIndex, series);
        } else {
            dataset.addSeries(series);
        }
    }


    public GraphicalView getChartView() {
        // The full-size chart.
        return getChartView(false);
    }

    /**
     * The lists are filled once, as they do not depend on the version. The chart is built once,
     * and again only when the small or full version changes.
     */
    public GraphicalView getChartView(boolean isSmallWidgetVersion) {
        if (mChartView == null || isSmallWidgetVersion != mIsSmallVersion) {
            mIsSmallVersion = isSmallWidgetVersion;
            // Lists are filled only for the first view, since fillInHistoryLists appends to them.
            if (mChartView == null) fillInHistoryLists();
            updateChart();
            // Each rebuild creates a new GraphicalView over the same data set and renderer, so
            // callers must use the returned view.
            mChartView = ChartFactory.getTimeChartView(mParentActivity, mDataset, mRenderer, mParentActivity.getResources().getString(R.string.chart_timeformat), 0.3f);
            mChartView.setPadding(0,0,5,0);
        }
        return mChartView;
    }


    /**
     * 0 when no history list was given.
     */
    public int getNumHistoryItems() {
        if (mHistItems != null) {
            return mHistItems.size();
        }
        return 0;
    }

    /**
     * Tab positions map to series differently for the two versions; positions outside 0–4 change
     * nothing.
     */
    public void onTabSelected(int position) {
        if (mIsSmallVersion) {
            onTabSelectedSmall(position);
        }
        else {
            onTabSelectedNormal(position);
        }
    }

    /**
     * Full version order: OTHER, TEMP, RADIO, RATE, CPU.
     */
    public void onTabSelectedNormal(int position) {
        if (position == 0) {
            setSecondSeriesAndRefresh(SecondSeries.OTHER);
        }
        else if (position == 1) {
            setSecondSeriesAndRefresh(SecondSeries.TEMP);
        }
        else if (position == 2) {
            setSecondSeriesAndRefresh(SecondSeries.RADIO);
        }
        else if (position == 3) {
            setSecondSeriesAndRefresh(SecondSeries.RATE);
        }
        else if (position == 4) {
            setSecondSeriesAndRefresh(SecondSeries.CPU);
        }
    }

    /**
     * Small version order: TEMP, RADIO, RATE, OTHER, CPU.
     */
    public void onTabSelectedSmall(int position) {
        if (position == 0) {
            setSecondSeriesAndRefresh(SecondSeries.TEMP);
        }
        else if (position == 1) {
            setSecondSeriesAndRefresh(SecondSeries.RADIO);
        }
        else if (position == 2) {
            setSecondSeriesAndRefresh(SecondSeries.RATE);
        }
        else if (position == 3) {
            setSecondSeriesAndRefresh(SecondSeries.OTHER);
        }
        else if (position == 4) {
            setSecondSeriesAndRefresh(SecondSeries.CPU);
        }
    }

    /**
     * Sets the chart settings.
     *
     * @param renderer the renderer
     * @param title the chart title
     * @param xTitle the x axis title
     * @param yTitle the y axis title
     * @param xMin the minimum value on the x axis
     * @param timeWhenLastFullDischargeStarted the time the last discharge from a full battery started
     * @param xMax the maximum value on the x axis
     * @param xFutureMax the last date before the future estimate
     * @param yMin the minimum value on the y axis
     * @param yMax the maximum value on the y axis
     * @param axesColor the axes color
     * @param labelsColor the labels color
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                       String yTitle, double xMin, long timeWhenLastFullDischargeStarted, double xMax, double xFutureMax, double yMin, double yMax, int axesColor,
                                       int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);

        // Labels on every scale share one colour.
        for (int ii = 0; ii<renderer.getScalesCount(); ii++) {
            renderer.setYLabelsColor(ii, labelsColor);
        }
        renderer.setXLabelsColor(labelsColor);
        renderer.setXLabels(5);
        // The small version gets 5 y labels, the full one 10.
        renderer.setYLabels(mIsSmallVersion ? 5 : 10);
        renderer.setShowGrid(false);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.CENTER);
        renderer.setZoomButtonsVisible(true);
        // Pan and zoom act on the x axis only.
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);

        // show the last day, but not before the start of the history or 10 minutes before the last full discharge
        if (mXAxisMinRemembered == Double.MIN_VALUE) {
            // Example: with history ending 30 h after it starts, the start falls at 6 h; if the
            // last full discharge began at 20 h, the start moves to 19 h 50 min. With no full
            // discharge that time is 0, the start lies after it and stays.
            mXAxisMinRemembered = xFutureMax - ONE_DAY_MS;

            mXAxisMinRemembered = mXAxisMinRemembered > xMin ? mXAxisMinRemembered : xMin;
            mXAxisMinRemembered = (mXAxisMinRemembered > timeWhenLastFullDischargeStarted) ? mXAxisMinRemembered : timeWhenLastFullDischargeStarted - 10 * 60 * 1000;
        }

        if (mXAxisMaxRemembered == Double.MAX_VALUE) {
            // The default end is one hour (3,600,000 ms) past the last sample before the
            // projection, so the first part of the projection is in view.
            mXAxisMaxRemembered = xFutureMax + 1000 * 60 * 60 * 1;
        }

        // The remembered range sets the visible window, overriding the xMin and xMax set above.
        renderer.setRange(new double[] { mXAxisMinRemembered, mXAxisMaxRemembered, yMin, yMax});

        // add custom Y labels for the additional yAxis
        renderer.addYTextLabel(IDLE_VAL - 1D, "", 1);
        // State-row labels on scale 1 sit at the row heights fixed by the constructor; rows hidden
        // for a missing feature get an empty label, and empty labels fill the heights from
        // GPS_ON_VAL + 1 to GPS_ON_VAL + 9.
        renderer.addYTextLabel(IDLE_VAL, mParentActivity.getResources().getString(R.string.chart_idle), 1);
        renderer.addYTextLabel(AWAKE_VAL, mParentActivity.getResources().getString(R.string.chart_active), 1);
        renderer.addYTextLabel(SCREEN_DOZE_VAL, mParentActivity.getResources().getString(R.string.chart_screen_doze), 1);
        renderer.addYTextLabel(SCREEN_ON_VAL, mParentActivity.getResources().getString(R.string.chart_screen), 1);
        renderer.addYTextLabel(WIFI_ON_VAL, mHasWifi ? mParentActivity.getResources().getString(R.string.chart_wifi) : "", 1);
        renderer.addYTextLabel(IN_CALL_VAL, mHasPhone ? mParentActivity.getResources().getString(R.string.chart_incall) : "", 1);
        renderer.addYTextLabel(GPS_ON_VAL, mHasGPS ? mParentActivity.getResources().getString(R.string.chart_gps) : "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+1, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+2, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+3, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+4, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+5, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+6, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+7, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+8, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL+9, "", 1);

        renderer.addYTextLabel(10000D, "", 1);
        renderer.addYTextLabel(10000.5, mParentActivity.getResources().getString(R.string.chart_unknown), 1);
        renderer.addYTextLabel(10001D,  mParentActivity.getResources().getString(R.string.chart_dim), 1);
        renderer.addYTextLabel(10001.5, "", 1);
        renderer.addYTextLabel(10002D, mParentActivity.getResources().getString(R.string.chart_med), 1);
        renderer.addYTextLabel(10002.5, "", 1);
        renderer.addYTextLabel(10003D, mParentActivity.getResources().getString(R.string.chart_high), 1);
        renderer.addYTextLabel(10003.5, "", 1);
        renderer.addYTextLabel(10004D, mParentActivity.getResources().getString(R.string.chart_max), 1);
        renderer.addYTextLabel(10004.5, "", 1);
        renderer.addYTextLabel(10005D, "", 1);

        // Signal labels on scale 1 name the lowest bin, the middle bin (integer half of bins - 1)
        // and the top bin; every other bin and half-bin gets an empty label. For example, with 5
        // bins the names sit at BASE_SIGNAL_STRENGTH_VAL + 0, + 2 and + 4.
        int numSignalBins = NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS;
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL, mParentActivity.getResources().getString(R.string.chart_low), 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + .5, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + ((numSignalBins-1)/2), mParentActivity.getResources().getString(R.string.chart_med), 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + ((numSignalBins-1)/2) + .5, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + numSignalBins - 1, mParentActivity.getResources().getString(R.string.chart_high), 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + numSignalBins - .5, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + numSignalBins, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + numSignalBins + .5, "", 1);
        for (int ii = 1; ii < numSignalBins - 1; ii++) {
            if (ii != ((numSignalBins - 1) / 2)) {
                renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + ii, "", 1);
                renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + ii + .5, "", 1);
            }
        }
    }

    /**
     * Sets fonts, margins and one series renderer per colour, removing any earlier renderers;
     * colors and styles are read at the same index and must match in length. The small version
     * uses 13 sp for labels, legend and axis titles, while the chart title keeps 16 sp.
     */
    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
// fonts/margins
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, mParentActivity.getResources().getDisplayMetrics());
        int titleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mParentActivity.getResources().getDisplayMetrics());
        int axisTitleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, mParentActivity.getResources().getDisplayMetrics());
        int chartLabelsTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, mParentActivity.getResources().getDisplayMetrics());
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mParentActivity.getResources().getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mParentActivity.getResources().getDisplayMetrics());
        int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, mParentActivity.getResources().getDisplayMetrics());
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mParentActivity.getResources().getDisplayMetrics());

// size
        float mPointThicknessDataPlotInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, mParentActivity.getResources().getDisplayMetrics());
        float mLineThicknessPixelsDensityRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mParentActivity.getResources().getDisplayMetrics());

        int chartTitleTextSize = axisTitleTextSize;
        if (mIsSmallVersion) {
            // use one size fits all
            chartLabelsTextSize = textSize;
            axisTitleTextSize = textSize;

        }
        renderer.setAxisTitleTextSize(axisTitleTextSize);
        renderer.setChartTitleTextSize(chartTitleTextSize);
        renderer.setLabelsTextSize(chartLabelsTextSize);
        renderer.setLegendTextSize(chartLabelsTextSize);
        if (mIsSmallVersion) {
            renderer.setZoomButtonWidth(31.5f);
            renderer.setZoomButtonHeight(30);
        }
        renderer.setPointSize(mPointThicknessDataPlotInPixels);
        // Order is top, left, bottom, right; the bottom margin is the right margin negated.
        renderer.setMargins(new int[] {topMargin, leftMargin, rightMargin * -1, rightMargin});
        renderer.setMarginsColor(0x00FFFFFF); // transparent margins

        renderer.setBarSpacing(-.1);
        renderer.setFitLegend(true);
        renderer.setShowLegend(true);

        int length = colors.length;
        renderer.removeAllRenderers();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setLineWidth(mLineThicknessPixelsDensityRatio);
            // Legend entries start hidden; the CPU mode turns two of them back on.
            r.setShowLegendItem(false);
            renderer.addSeriesRenderer(r);
        }
    }


    /**
     * Stores the series and, once a chart exists, redraws the same view. Before redrawing, the
     * renderer's current x range, which reflects the user's pan and zoom, is saved into the
     * remembered bounds so setChartSettings reuses it instead of the defaults.
     */
    public void setSecondSeriesAndRefresh(SecondSeries seriesType) {
        mSecondSeries =  seriesType;
        if (mChartView != null) {
            if (mRenderer != null) {
                if (mRenderer.getXAxisMax() != NULL_VAL ) {
                    mXAxisMaxRemembered = mRenderer.getXAxisMax();
                }
                if (mRenderer.getXAxisMin() != NULL_VAL) {
                    mXAxisMinRemembered = mRenderer.getXAxisMin();
                }
            }
            this.updateChart();
            mChartView.repaint();
        }
    }

    /**
     * Puts scale 1 on the right side; the range keeps the x bounds already on the renderer and
     * sets only the y bounds, so in updateChart it has to run after setChartSettings.
     */
    protected void setSecondYAxis(XYMultipleSeriesRenderer renderer, String axisTitle, double min, double max) {
        renderer.setYTitle(axisTitle, 1);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.CENTER, 1);
        renderer.setRange(new double[] {
                renderer.getXAxisMin(), renderer.getXAxisMax(), 
                min, max}, 1);

    }
}
