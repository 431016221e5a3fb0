package com.pellelix.bbm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Average power values of this device, read through com.android.internal.os.PowerProfile,
 * together with custom values stored in the preferences.
 */
public class BatteryAveragePowerStats {

    /**
     * This is created before CPU_LEVELS_MHZ in static initialization order. The instance field
     * initializers read no static field, so the order does not affect them.
     */
    private static BatteryAveragePowerStats mBattStats = new BatteryAveragePowerStats();

    public static final ArrayList<String> CPU_LEVELS_MHZ = getAvailableScalingFrequencies();
    /**
     * This is fixed at class load. It is used as the speed step count when no per-cluster method
     * exists.
     */
    public static final int NUM_CPU_LEVELS = CPU_LEVELS_MHZ.size();
    /**
     * Set when the first read finishes, whether or not it failed.
     */
    private static boolean msRetrieved = false;

    private Stats mThisDeviceBattStats = new Stats();
    private Stats mCustomDeviceBattStats = new Stats();
    private Stats mOtherDeviceBattStats = new Stats();
    private StatType mStatType = StatType.MFG_DEFAULT;
    private double mCpuActiveAverage = 0.0;

    public enum StatType {
        MFG_DEFAULT,
        CUSTOM,
        SPECIFIC_DEVICE 
    }

    private class Stats { 
        private double mAudio;

        private double mBluetoothActive;
        private double mBluetoothAt;
        private double mBluetoothOn;
        private double mBluetoothIdle;
        private double mBluetoothRx;
        private double mBluetoothTx;

        /**
         * Defaults to one cluster with no steps, so getCpuActive returns 0 before any read.
         */
        private double mCpuActive[][] = new double[1][0];
        private double mCpuActiveBase = 0.0;
        private double mCpuAwake;
        private double mCpuIdle;
        private double mGpsOn;
        private double mModemIdle;
        private double mModemRx;
        private double mModemTx[] = new double[0];
        private double mRadioActive;
        private double mRadioScan;
        private double mScreenFull;
        private double mScreenOn;
        private double mVideo;
        private double mWifiActive;
        private double mWifiScan;
        private double mWifiOn;

        // CPU Clusters
        private int mNumCpuClusters = 1;
        private int mNumSpeedStepsInCpuCluster[] = new int[0];
        private double mCpuClusterPower[] = new double[0];
        private boolean mUsesCpuClusters = false;

        private double[] mRadioOn = new double[0];  // one value per signal strength bin

        // Values before adjustment of badly scaled stock values
        private double mRadioTalk;
        /**
         * toString prints these next to the adjusted values; each stays 0 unless its value was
         * adjusted.
         */
        private double mRadioTalkOrig;
        private double mRadioActiveOrig;
        /**
         * Set whenever a read value was replaced by an estimate or a scaled value.
         */
        private boolean mAdjustedSomeVal = false;
        private double mWifiOnOrig;
        private double mWifiActiveOrig;
        private double mBluetoothOnOrig;
        
        private double mBatteryCapacity;

        // Sensor power, indexed by sensor type
        private double[] mSensor = new double[35];
    }

    private BatteryAveragePowerStats()
    {
    }

    /**
     * Fills mCustomDeviceBattStats from the custom profile preferences. It must run after this
     * device's stats are read, since the cluster layout and every cpu active value without a
     * stored entry come from them.
     */
    private void fillInCustomPowerStatsFromPreferences(Context context) {
        final SharedPreferences customPowerPrefs =
                context.getSharedPreferences("custom_power_profile_preferences", Context.MODE_PRIVATE);

        // Stored profiles always have radio.scan.  If it's not there, 
        // then no custom profile is stored - so use the stock values from this device
        if (customPowerPrefs.getString("radio.scan", "nothing_here").equals("nothing_here")) {
            // Both references now point to the same object, so the custom set returns this
            // device's values.
            mCustomDeviceBattStats = mThisDeviceBattStats;
            return;
        }
        // A separate set, so that filling it never overwrites this device's values
        mCustomDeviceBattStats = new Stats();

        // Use the CPU cluster layout from this device; but every other number from the stored preferences
        try {
            // The presence of the getNumCpuClusters method within the PowerProfile class informs us that the device implements CPU clusters.
            Class.forName("com.android.internal.os.PowerProfile").getMethod("getNumCpuClusters");
            // The custom set shares these arrays with this device's stats. mCpuClusterPower is
            // replaced by a copy further down.
            mCustomDeviceBattStats.mUsesCpuClusters = true;
            mCustomDeviceBattStats.mNumCpuClusters = mBattStats.mThisDeviceBattStats.mNumCpuClusters;
            mCustomDeviceBattStats.mNumSpeedStepsInCpuCluster = mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster;
            mCustomDeviceBattStats.mCpuClusterPower = mBattStats.mThisDeviceBattStats.mCpuClusterPower;
        } catch (Exception e) {
        }

        // radio.on : one comma separated value per signal strength bin
        NumberFormat nf = NumberFormat.getInstance();
        // NumberFormat follows the default locale, so stored numbers are parsed with its
        // separators. Entries of comma separated lists are in US format, so that a decimal comma
        // never splits one. A ParseException stops reading at the failing key; values set before
        // it stay.
        NumberFormat listNf = NumberFormat.getInstance(Locale.US);
        try {
            // -500 marks a missing radio.talk key. Stored profiles without it kept the talk value
            // in radio.active, so that value becomes talk and active is scaled by 3600: 0.2
            // becomes talk 0.2 and active 720.
            mCustomDeviceBattStats.mRadioTalk = nf.parse(customPowerPrefs.getString("radio.talk", "-500")).doubleValue();
            mCustomDeviceBattStats.mRadioActive = nf.parse(customPowerPrefs.getString("radio.active", "0")).doubleValue();
            boolean preEstimatedRadioValues = false;
            if (mCustomDeviceBattStats.mRadioTalk == -500.0) {
                preEstimatedRadioValues = true;
                mCustomDeviceBattStats.mRadioTalk = mCustomDeviceBattStats.mRadioActive;
                mCustomDeviceBattStats.mRadioActive *= 3600.0;
            }

            String radioOnString[] = customPowerPrefs.getString("radio.on", "0").split(",");
            // There is always one entry per signal strength bin, whatever the stored count.
            mCustomDeviceBattStats.mRadioOn = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
            for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                // In old stats, "radio.on" defined the same value for values poor through good; so we use that
                // value for all phone signal strengths
                if (radioOnString.length > i) {
                    // When there are more bins than stored values, the last value fills the rest:
                    // "10,20" gives 10, 20, 20 and so on.
                    mCustomDeviceBattStats.mRadioOn[i] = listNf.parse(radioOnString[i]).doubleValue();
                } else {
                    mCustomDeviceBattStats.mRadioOn[i] = listNf.parse(radioOnString[radioOnString.length - 1]).doubleValue();
                }
            }

            mCustomDeviceBattStats.mRadioScan = nf.parse(customPowerPrefs.getString("radio.scan", "0")).doubleValue();
            mCustomDeviceBattStats.mScreenFull = nf.parse(customPowerPrefs.getString("screen.full", "0")).doubleValue();
            mCustomDeviceBattStats.mScreenOn = nf.parse(customPowerPrefs.getString("screen.on", "0")).doubleValue();
            mCustomDeviceBattStats.mWifiActive = nf.parse(customPowerPrefs.getString("wifi.active", "0")).doubleValue();

            // This uses the same ratio test as for this device: wifi active is scaled only when
            // radio values were pre-estimated.
            if (preEstimatedRadioValues && mCustomDeviceBattStats.mRadioActive / mCustomDeviceBattStats.mWifiActive > 10) {
                mCustomDeviceBattStats.mWifiActive *= 3600.0;
            }
            mCustomDeviceBattStats.mWifiScan = nf.parse(customPowerPrefs.getString("wifi.scan", "0")).doubleValue();
            mCustomDeviceBattStats.mWifiOn = nf.parse(customPowerPrefs.getString("wifi.on", "0")).doubleValue();
            mCustomDeviceBattStats.mCpuIdle = nf.parse(customPowerPrefs.getString("cpu.idle", "0")).doubleValue();
            mCustomDeviceBattStats.mCpuAwake = nf.parse(customPowerPrefs.getString("cpu.awake", "0")).doubleValue();

            mCustomDeviceBattStats.mCpuActiveBase = nf.parse(customPowerPrefs.getString("cpu.activeBase", "0")).doubleValue();
            // The custom values start from a per-cluster copy of this device's values, so edits
            // here leave the device arrays untouched.
            mCustomDeviceBattStats.mCpuActive = new double[mThisDeviceBattStats.mCpuActive.length][];
            for (int cluster = 0; cluster < mCustomDeviceBattStats.mCpuActive.length; cluster++) {
                mCustomDeviceBattStats.mCpuActive[cluster] = Arrays.copyOf(mThisDeviceBattStats.mCpuActive[cluster], mThisDeviceBattStats.mCpuActive[cluster].length);
             }
            // Speed steps without a stored value keep this device's value
            String actives[] = customPowerPrefs.getString("cpu.active", "0").split("\\|");
            // The format separates clusters with '|' and steps with ','. Extra clusters or steps
            // are ignored and missing ones keep the device value. For example, "100,200|300" on a
            // device with two clusters of three steps gives [100, 200, d] and [300, d, d].
            for (int cluster = 0; cluster < actives.length && cluster < mCustomDeviceBattStats.mCpuActive.length; cluster++) {
                String activesClustered[] = actives[cluster].split(",");
                for (int step = 0; step < mCustomDeviceBattStats.mCpuActive[cluster].length; step++) {
                    if (activesClustered.length > step) {
                        mCustomDeviceBattStats.mCpuActive[cluster][step] = listNf.parse(activesClustered[step]).doubleValue();
                    }
                }
            }
            mCustomDeviceBattStats.mCpuClusterPower = new double[mThisDeviceBattStats.mCpuClusterPower.length];
            // This is a copy, so a stored value never changes this device's cluster power. Stored
            // clusters beyond this device's count are ignored.
            mCustomDeviceBattStats.mCpuClusterPower = Arrays.copyOf(mThisDeviceBattStats.mCpuClusterPower, mThisDeviceBattStats.mCpuClusterPower.length);
            String clusters[] = customPowerPrefs.getString("cpu.cluster", "0").split("\\|");
            for (int cluster = 0; cluster < clusters.length && cluster < mCustomDeviceBattStats.mCpuClusterPower.length; cluster++) {
                mCustomDeviceBattStats.mCpuClusterPower[cluster] = nf.parse(clusters[cluster]).doubleValue();
            }

            mCustomDeviceBattStats.mBluetoothAt = nf.parse(customPowerPrefs.getString("bluetooth.at", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothActive = nf.parse(customPowerPrefs.getString("bluetooth.active", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothOn = nf.parse(customPowerPrefs.getString("bluetooth.on", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothIdle = nf.parse(customPowerPrefs.getString("bluetooth.controller.idle", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothRx = nf.parse(customPowerPrefs.getString("bluetooth.controller.rx", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothTx = nf.parse(customPowerPrefs.getString("bluetooth.controller.tx", "0")).doubleValue();

            mCustomDeviceBattStats.mModemIdle = nf.parse(customPowerPrefs.getString("modem.controller.idle", "0")).doubleValue();
            mCustomDeviceBattStats.mModemRx = nf.parse(customPowerPrefs.getString("modem.controller.rx", "0")).doubleValue();
            String modemTxString[] = customPowerPrefs.getString("modem.controller.tx", "0").split(",");
            // The array is sized by the stored count; getModemTx repeats the last level for higher
            // ones.
            mCustomDeviceBattStats.mModemTx = new double[ modemTxString.length ];
            for (int i = 0; i < modemTxString.length; i++) {
                mCustomDeviceBattStats.mModemTx[i] = listNf.parse(modemTxString[i]).doubleValue();
            }

            mCustomDeviceBattStats.mAudio = nf.parse(customPowerPrefs.getString("dsp.audio", "0")).doubleValue();
            mCustomDeviceBattStats.mVideo = nf.parse(customPowerPrefs.getString("dsp.video", "0")).doubleValue();
            mCustomDeviceBattStats.mGpsOn = nf.parse(customPowerPrefs.getString("gps.on", "0")).doubleValue();
            mCustomDeviceBattStats.mBatteryCapacity = nf.parse(customPowerPrefs.getString("battery.capacity", "0")).doubleValue();

            // Sensor values stored as CSV, starting at sensor type 1
            if (customPowerPrefs.contains("sensors")) {
                String sensorValues[] = customPowerPrefs.getString("sensors", "").split(",");
                // Value i goes to sensor type i + 1; values beyond the last array index are
                // dropped.
                for (int i = 0; i < sensorValues.length && i + 1 < mCustomDeviceBattStats.mSensor.length; i++) {
                    mCustomDeviceBattStats.mSensor[i + 1] = listNf.parse(sensorValues[i]).doubleValue();
                }
            }

            // Sensor values in the older per-sensor format - we need to update to the new preference format
            if (customPowerPrefs.contains("sensor.accelerometer")) {
                // Old keys are read after the CSV, so their values win where both exist.
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_ACCELEROMETER] = nf.parse(customPowerPrefs.getString("sensor.accelerometer", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_MAGNETIC_FIELD] = nf.parse(customPowerPrefs.getString("sensor.magneticfield", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_ORIENTATION] = nf.parse(customPowerPrefs.getString("sensor.orientation", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_GYROSCOPE] = nf.parse(customPowerPrefs.getString("sensor.gyroscope", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_LIGHT] = nf.parse(customPowerPrefs.getString("sensor.light", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_PRESSURE] = nf.parse(customPowerPrefs.getString("sensor.pressure", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_AMBIENT_TEMPERATURE] = nf.parse(customPowerPrefs.getString("sensor.temperature", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_PROXIMITY] = nf.parse(customPowerPrefs.getString("sensor.proximity", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_GRAVITY] = nf.parse(customPowerPrefs.getString("sensor.gravity", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_LINEAR_ACCELERATION] = nf.parse(customPowerPrefs.getString("sensor.linearacceleration", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_ROTATION_VECTOR] = nf.parse(customPowerPrefs.getString("sensor.rotationalvector", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_RELATIVE_HUMIDITY] = nf.parse(customPowerPrefs.getString("sensor.relativehumidity", "0")).doubleValue();

                // Remove old sensor values & put in new format with CSV
                customPowerPrefs.edit().remove("sensor.accelerometer").apply();
                // Only sensor.accelerometer is removed; it is the key that triggers this
                // migration, so the migration runs once. The CSV written holds types 1 to 33,
                // comma separated.
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < mCustomDeviceBattStats.mSensor.length - 1; i++) {
                    sb.append(mCustomDeviceBattStats.mSensor[i]);
                    if (i < mCustomDeviceBattStats.mSensor.length - 2) sb.append(",");
                }
                customPowerPrefs.edit().putString("sensors", sb.toString()).apply();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first line of cpu0's scaling_available_frequencies, in kHz, and labels each entry
     * in MHz. On any failure, including a missing file, an empty file or a non-numeric entry,
     * labels "0" to "19" are appended instead.
     */
    private static ArrayList<String> getAvailableScalingFrequencies() {
        ArrayList<String> newCpuLevelsMhz = new ArrayList<String>();
        try {
            final String FilePath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
            final int BufferSize = 512;
            BufferedReader inBuf = new BufferedReader(new FileReader(FilePath), BufferSize);
            String InputLine;
            try {
                InputLine = inBuf.readLine();
            } finally {
                // The reader is closed even when readLine throws.
                inBuf.close();
            }
            String[] FreqArray = InputLine.split(" ");
            for (String freq : FreqArray) {
                // Integer division truncates, so 1209600 kHz becomes "1209 MHz".
                newCpuLevelsMhz.add((Integer.valueOf(freq) / 1000) + " MHz");
            }
            return newCpuLevelsMhz;
        } catch (Exception e) {
            for (int i = 0; i < 20; i++)
                newCpuLevelsMhz.add(String.valueOf(i));
            Log.d(NotifyingService.TAG, "IO Exception when trying to get scaling frequencies - defaulting to 20");
            return newCpuLevelsMhz;
        }
    }

    // Returns the already retrieved stats if msRetrieved is true and forceRefresh is false
    public static BatteryAveragePowerStats getInstance(boolean forceRefresh, Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stat type is taken from the preferences on every call, before the cached object is
        // returned, so a changed preference applies without a refresh. When this preference is
        // true the stock set is selected.
        if (sharedPrefs.getBoolean("preferences_power_profiles_use_stock", false)) {
            mBattStats.setStatType(StatType.MFG_DEFAULT);
        } else {
            mBattStats.setStatType(StatType.CUSTOM);
        }

        // Stats are only read once unless a refresh is forced
        if (msRetrieved && !forceRefresh) {
            return mBattStats;
        }

        try {
            Method getPowerProfileAveragePowerMethod;
            Method getPowerProfileAveragePowerWithParameter;
            Method getNumSpeedStepsInCpuClusterMethod;
            Method getPowerProfileAveragePowerForCpuMethod = null;

            // PowerProfile is a hidden platform class, so it and its methods are reached by
            // reflection. Any lookup or call failure ends reading at that point, and the catch
            // blocks below only print the stack trace.
            Object powerProfileInstance = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(context);

            getPowerProfileAveragePowerMethod = Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", new Class[]{String.class});
            getPowerProfileAveragePowerWithParameter = Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", String.class, int.class);

            try {
                // From P, the per-cluster, per-step values come from getAveragePower(String, int);
                // earlier releases use getAveragePowerForCpu(int, int). If that lookup throws
                // NoSuchMethodException, the method stays null and the single-set path below is
                // used.
                if (Utilities.isAndroidPorLater()) {
                    getPowerProfileAveragePowerForCpuMethod = getPowerProfileAveragePowerWithParameter;
                } else {
                    getPowerProfileAveragePowerForCpuMethod = Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePowerForCpu", int.class, int.class);
                }

                // The presence of the getNumCpuClusters method within the PowerProfile class informs us that the device implements CPU clusters.
                mBattStats.mThisDeviceBattStats.mNumCpuClusters = (Integer) Class.forName("com.android.internal.os.PowerProfile").getMethod("getNumCpuClusters").invoke(powerProfileInstance);
                // Arrays are sized from the reported cluster count. mUsesCpuClusters is set only
                // after every cluster method was found and called.
                mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster = new int[mBattStats.mThisDeviceBattStats.mNumCpuClusters];
                getNumSpeedStepsInCpuClusterMethod = Class.forName("com.android.internal.os.PowerProfile").getMethod("getNumSpeedStepsInCpuCluster", int.class);
                for (int cluster = 0; cluster < mBattStats.mThisDeviceBattStats.mNumCpuClusters; cluster++) {
                    mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster[cluster] = (Integer) getNumSpeedStepsInCpuClusterMethod.invoke(powerProfileInstance, cluster);
                }
                mBattStats.mThisDeviceBattStats.mUsesCpuClusters = true;
            } catch (NoSuchMethodException e) { 
                // Without these methods the device doesn't use CPU clusters
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                // Modem controller values are read only above N. On N and earlier, mModemTx and
                // the modem fields keep whatever they held before.
                mBattStats.mThisDeviceBattStats.mModemIdle = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "modem.controller.idle");
                mBattStats.mThisDeviceBattStats.mModemRx = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "modem.controller.rx");
                mBattStats.mThisDeviceBattStats.mModemTx = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
                for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                    mBattStats.mThisDeviceBattStats.mModemTx[i] = (Double) getPowerProfileAveragePowerWithParameter.invoke(powerProfileInstance, "modem.controller.tx", i);
                }
            }
            mBattStats.mThisDeviceBattStats.mRadioTalk = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "radio.talk");
            mBattStats.mThisDeviceBattStats.mRadioActive = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "radio.active");

            // If talk/active values are missing or badly scaled, derive them from the other radio and modem values
            boolean preEstimatedRadioValues = false;
            if (mBattStats.mThisDeviceBattStats.mRadioTalk == 0.0) {
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
                mBattStats.mThisDeviceBattStats.mRadioTalkOrig = mBattStats.mThisDeviceBattStats.mRadioTalk;
                mBattStats.mThisDeviceBattStats.mRadioActiveOrig = mBattStats.mThisDeviceBattStats.mRadioActive;

                if (mBattStats.mThisDeviceBattStats.mRadioActive == 0.0) {
                    // Active becomes the mean of rx and every tx level. For example, rx 100 with
                    // tx levels 200 and 300 gives 600 / 3 = 200, and talk then becomes 200 / 9.5,
                    // about 21.05. While mModemTx is empty the divisor is 1 and active equals
                    // mModemRx.
                    mBattStats.mThisDeviceBattStats.mRadioActive = mBattStats.mThisDeviceBattStats.mModemRx;
                    for (int i = 0; i < mBattStats.mThisDeviceBattStats.mModemTx.length; i++)
                        mBattStats.mThisDeviceBattStats.mRadioActive += mBattStats.mThisDeviceBattStats.mModemTx[i];
                    mBattStats.mThisDeviceBattStats.mRadioActive /= (mBattStats.mThisDeviceBattStats.mModemTx.length + 1); // all tx levels and rx

                    // Heuristic ratio between active and talk
                    mBattStats.mThisDeviceBattStats.mRadioTalk = mBattStats.mThisDeviceBattStats.mRadioActive / 9.5;
                } else {
                    // Only the active value is there: use it for talk and scale active
                    mBattStats.mThisDeviceBattStats.mRadioTalk = mBattStats.mThisDeviceBattStats.mRadioActive;
                    // For example, an active value of 0.2 becomes talk 0.2 and active 720.
                    mBattStats.mThisDeviceBattStats.mRadioActive *= 3600;
                }
                preEstimatedRadioValues = true;
            } else {
                // If Active is not >Talk * 3600 / 2, the active value is scaled wrongly
                if (mBattStats.mThisDeviceBattStats.mRadioActive < mBattStats.mThisDeviceBattStats.mRadioTalk * 3600.0 / 2) {
                    // For example, with talk 200 the threshold is 360000, so an active value of
                    // 300 is kept in mRadioActiveOrig and becomes 1080000.
                    mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
                    mBattStats.mThisDeviceBattStats.mRadioActiveOrig = mBattStats.mThisDeviceBattStats.mRadioActive;
                    mBattStats.mThisDeviceBattStats.mRadioActive *= 3600.0;
                }
            }

            boolean gotRegularRadioOnValues = false;
            mBattStats.mThisDeviceBattStats.mRadioOn = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
            for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                mBattStats.mThisDeviceBattStats.mRadioOn[i] = (Double) getPowerProfileAveragePowerWithParameter.invoke(powerProfileInstance, "radio.on", i);
                gotRegularRadioOnValues |= (mBattStats.mThisDeviceBattStats.mRadioOn[i] != 0.0);
            }
            // No radio.on values: estimate them from the modem controller idle value
            if (!gotRegularRadioOnValues && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                double modemIdle = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "modem.controller.idle");
                // For example, modem.controller.idle 180 gives 25 for bin 0 and max(1, 180 / 256)
                // = 1 for every other bin. The value is read here because mModemIdle is only
                // filled above N.
                mBattStats.mThisDeviceBattStats.mRadioOn[0] = 25.0 * modemIdle / 180.0;
                for (int i = 1; i < mBattStats.mThisDeviceBattStats.mRadioOn.length; i++) {
                    mBattStats.mThisDeviceBattStats.mRadioOn[i] = Math.max(1.0, modemIdle / 256);
                }
            }
            mBattStats.mThisDeviceBattStats.mRadioScan = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "radio.scanning");
            mBattStats.mThisDeviceBattStats.mScreenFull = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "screen.full");
            mBattStats.mThisDeviceBattStats.mScreenOn = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "screen.on");
            mBattStats.mThisDeviceBattStats.mWifiActive = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "wifi.active");
            mBattStats.mThisDeviceBattStats.mWifiScan = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "wifi.scan");
            mBattStats.mThisDeviceBattStats.mWifiOn = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "wifi.on");

            // Some devices return no wifi values; so we have to estimate them from the wifi controller values
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N &&
                    mBattStats.mThisDeviceBattStats.mWifiActive == 0.0 &&
                    mBattStats.mThisDeviceBattStats.mWifiOn == 0.0) {

                // Controller idle stands in for wifi.on, and the mean of rx and tx stands in for
                // wifi.active. For example, rx 100 and tx 300 give 200.
                mBattStats.mThisDeviceBattStats.mWifiOn = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "wifi.controller.idle");
                mBattStats.mThisDeviceBattStats.mWifiActive = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "wifi.controller.rx");
                mBattStats.mThisDeviceBattStats.mWifiActive += (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "wifi.controller.tx");
                mBattStats.mThisDeviceBattStats.mWifiActive /= 2.0;
            }

            // Scale wifi active like the radio values when it is far below radio active
            if (preEstimatedRadioValues && mBattStats.mThisDeviceBattStats.mRadioActive / mBattStats.mThisDeviceBattStats.mWifiActive > 10) {
                mBattStats.mThisDeviceBattStats.mWifiActiveOrig = mBattStats.mThisDeviceBattStats.mWifiActive;
                mBattStats.mThisDeviceBattStats.mWifiActive *= 3600.0;
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
            }
            // This is a cap. With screen.full 400, a wifi.on above 40 is replaced by 10 and the
            // read value is kept in mWifiOnOrig. A zero screen.full replaces any positive wifi.on
            // with 0.
            if (mBattStats.mThisDeviceBattStats.mWifiOn * 10 > mBattStats.mThisDeviceBattStats.mScreenFull) {
                mBattStats.mThisDeviceBattStats.mWifiOnOrig = mBattStats.mThisDeviceBattStats.mWifiOn;
                mBattStats.mThisDeviceBattStats.mWifiOn = mBattStats.mThisDeviceBattStats.mScreenFull / 40;
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
            }

            mBattStats.mThisDeviceBattStats.mCpuIdle = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "cpu.idle");
            // Before P the awake value is read from cpu.awake; from P it is read from cpu.suspend.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                mBattStats.mThisDeviceBattStats.mCpuAwake = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "cpu.awake");
            } else {
                mBattStats.mThisDeviceBattStats.mCpuAwake = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "cpu.suspend");
            }

            // Without a per-cluster method, use a single set of values per speed step
            if (getPowerProfileAveragePowerForCpuMethod == null) {
                // NUM_CPU_LEVELS is the count of scaling frequencies read at class load, or 20
                // when they could not be read.
                mBattStats.mThisDeviceBattStats.mCpuActive = new double[1][NUM_CPU_LEVELS];
                for (int i = 0; i < NUM_CPU_LEVELS; i++) {
                    mBattStats.mThisDeviceBattStats.mCpuActive[0][i] = (Double) getPowerProfileAveragePowerWithParameter.invoke(powerProfileInstance, "cpu.active", i);
                }
            } else {
                // Support for CPU cluster:
                if (Utilities.isAndroidPorLater()) {
                    mBattStats.mThisDeviceBattStats.mCpuActiveBase = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "cpu.active");
                    mBattStats.mThisDeviceBattStats.mCpuClusterPower = new double[mBattStats.mThisDeviceBattStats.mNumCpuClusters];
                }
                mBattStats.mThisDeviceBattStats.mCpuActive = new double[mBattStats.mThisDeviceBattStats.mNumCpuClusters][];

                for (int cluster = 0; cluster < mBattStats.mThisDeviceBattStats.mNumCpuClusters; cluster++) {
                    double overallAdditionalPower = 0.0;
                    if (Utilities.isAndroidPorLater()) {
                        mBattStats.mThisDeviceBattStats.mCpuClusterPower[cluster] = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "cpu.cluster_power.cluster" + cluster);
                        // This sum is computed once per cluster and added to every speed step of
                        // that cluster. For example, idle 5, awake 10, base 20 and cluster 30 add
                        // 65, so a core power of 100 is stored as 165.
                        overallAdditionalPower = mBattStats.mThisDeviceBattStats.mCpuIdle +
                                mBattStats.mThisDeviceBattStats.mCpuAwake +
                                mBattStats.mThisDeviceBattStats.mCpuActiveBase +
                                mBattStats.mThisDeviceBattStats.mCpuClusterPower[cluster];
                    }

                    mBattStats.mThisDeviceBattStats.mCpuActive[cluster] = new double[mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster[cluster]];
                    for (int i = 0; i < mBattStats.mThisDeviceBattStats.mCpuActive[cluster].length; i++) {
                        if (Utilities.isAndroidPorLater()) {
                            // Core power plus the idle, awake, base and cluster power
                            mBattStats.mThisDeviceBattStats.mCpuActive[cluster][i] =
                                    (Double) getPowerProfileAveragePowerWithParameter.invoke(powerProfileInstance, "cpu.core_power.cluster" + cluster, i) + overallAdditionalPower;
                        } else {
                            mBattStats.mThisDeviceBattStats.mCpuActive[cluster][i] = (Double) getPowerProfileAveragePowerForCpuMethod.invoke(powerProfileInstance, cluster, i);
                        }
                    }
                }
            }

            mBattStats.mThisDeviceBattStats.mBluetoothAt = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "bluetooth.at");
            mBattStats.mThisDeviceBattStats.mBluetoothActive = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "bluetooth.active");
            mBattStats.mThisDeviceBattStats.mBluetoothOn = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "bluetooth.on");

            // Bluetooth on values that are too high compared to the screen are replaced by an estimate
            if (mBattStats.mThisDeviceBattStats.mBluetoothOn * 100 > mBattStats.mThisDeviceBattStats.mScreenFull) {
                // For example, with screen.full 400, a bluetooth.on above 4 becomes 0.8.
                mBattStats.mThisDeviceBattStats.mBluetoothOnOrig = mBattStats.mThisDeviceBattStats.mBluetoothOn;
                mBattStats.mThisDeviceBattStats.mBluetoothOn = mBattStats.mThisDeviceBattStats.mScreenFull / 500;
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
            }

            mBattStats.mThisDeviceBattStats.mBluetoothIdle = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "bluetooth.controller.idle");
            mBattStats.mThisDeviceBattStats.mBluetoothRx = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "bluetooth.controller.rx");
            mBattStats.mThisDeviceBattStats.mBluetoothTx = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "bluetooth.controller.tx");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                mBattStats.mThisDeviceBattStats.mAudio = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "dsp.audio");
                mBattStats.mThisDeviceBattStats.mVideo = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "dsp.video");
            } else {
                mBattStats.mThisDeviceBattStats.mAudio = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "audio");
                mBattStats.mThisDeviceBattStats.mVideo = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "video");
            }

            mBattStats.mThisDeviceBattStats.mGpsOn = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "gps.on");
            // From P, a zero gps.on is replaced by the mean over the signal quality levels. For
            // example, levels 10 and 30 give 20.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mBattStats.mThisDeviceBattStats.mGpsOn == 0) {
                for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_GPS_SIGNAL_QUALITY_LEVELS; i++) {
                    mBattStats.mThisDeviceBattStats.mGpsOn += (Double) getPowerProfileAveragePowerWithParameter.invoke(powerProfileInstance, "gps.signalqualitybased", i);
                }
                mBattStats.mThisDeviceBattStats.mGpsOn /= NotifyingService.BatteryStatsConstants.NUM_GPS_SIGNAL_QUALITY_LEVELS;
            }
            mBattStats.mThisDeviceBattStats.mBatteryCapacity = (Double) getPowerProfileAveragePowerMethod.invoke(powerProfileInstance, "battery.capacity");

            // Sensor power comes from the sensor manager
            SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Index 0 is skipped because sensor types start at 1. Types without a default sensor
            // keep their previous value.
            for (int i = 1; i < mBattStats.mThisDeviceBattStats.mSensor.length; i++) {
                Sensor sensor = mSensorManager.getDefaultSensor(i);
                if (sensor != null)
                    mBattStats.mThisDeviceBattStats.mSensor[i] = sensor.getPower();
            }

            // This must run after this device's stats are complete, because the custom set copies
            // their cluster layout and cpu active values.
            mBattStats.fillInCustomPowerStatsFromPreferences(context);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // This is set even when a reflective call failed. Values read before the failure stay, and
        // later calls return them unless a refresh is forced.
        msRetrieved = true;
        mBattStats.mCpuActiveAverage = 0.0;

        // No usable values on this device: read again if a custom profile could be created and used
        if (mBattStats.mThisDeviceBattStats.mCpuAwake == 0 &&
                mBattStats.mThisDeviceBattStats.mScreenOn == 0) {
            // msRetrieved is already true here. So unless forceRefresh is set, the nested call
            // only reselects the stat type from the preferences and returns the cached object.
            if (Utilities.createAndUseCustomPowerProfile(context)) {
                return getInstance(forceRefresh, context);
            }
        }

        return mBattStats;
    }

    private Stats getStats() {

        // Every getter goes through this method, so setStatType switches all of them at once.
        if (mStatType == StatType.MFG_DEFAULT) {
            return mThisDeviceBattStats;
        }
        else if (mStatType == StatType.CUSTOM) {
            return mCustomDeviceBattStats;
        }
        else {
            return mOtherDeviceBattStats;
        }
    }

    /*
     Returns the power used for audio playback
     */
    public double getAudio() {
        return getStats().mAudio;
    }

    /*
     Returns the device Battery Capacity
     */
    public double getBatteryCapacity() {
        return getStats().mBatteryCapacity;
    }

    /*
     Returns the average active current while transmitted data
     */
    public double getBluetoothActive() {
        return getStats().mBluetoothActive;
    }

    /*
     Returns the average power consumed when executing AT commands
     */
    public double getBluetoothAt() {
        return getStats().mBluetoothAt;
    }

    /*
     Returns the average Bluetooth power when inactive, yet powered on
     */
    public double getBluetoothIdle() {
        return getStats().mBluetoothIdle;
    }

    /*
     Returns the average Bluetooth when on
     */
    public double getBluetoothOn() {
        return getStats().mBluetoothOn;
    }

    /*
     Returns the average power when receiving data
     */
    public double getBluetoothRx() {
        return getStats().mBluetoothRx;
    }

    /*
     Returns the average power when transmitting data
     */
    public double getBluetoothTx() {
        return getStats().mBluetoothTx;
    }

    /*
     Returns the average cpu active power when executing, based on CPU frequency, and CPU Cluster
     Note - index values start at zero.  Steps past the last one return the last step's value.
     */
    public double getCpuActive(int cluster, int step) {
        // The cluster bound is mNumCpuClusters, not the array length. Negative values return 0,
        // and a step past the end returns the last step: with three steps, step 5 returns step 2's
        // value.
        if (step < 0 || cluster < 0 || cluster >= getStats().mNumCpuClusters)
            return 0.0;

        if (step < getStats().mCpuActive[cluster].length)
            return getStats().mCpuActive[cluster][step];
        else if (getStats().mCpuActive[cluster].length == 0)
            return 0.0;
        else
            return getStats().mCpuActive[cluster][getStats().mCpuActive[cluster].length - 1];
    }

    /*
     Average of all cpu active values over all clusters and speed steps; computed once for each read
     and stat type.
    */
    public double getCpuActiveAverage() {
        // The result is cached until the stats are read again or the stat type changes; it is
        // recomputed while it is 0.0. For example, [[100, 200], [300]] gives 600 / 3 = 200.
        if (mCpuActiveAverage == 0.0) {
            int count = 0;
            for (int i = 0; i < getStats().mCpuActive.length; i++) {
                for (double core : getStats().mCpuActive[i]) {
                    mCpuActiveAverage += core;
                    count++;
                }
            }
            mCpuActiveAverage /= Math.max(count, 1);
        }

        return mCpuActiveAverage;
    }

    /*
     Base cpu active power; only read on devices that use CPU clusters on Android P or later
    */

    public double getCpuActiveBase() {
        return getStats().mCpuActiveBase;
    }


    /*
     Average power when CPU is awake (when a wake lock is held).
     */
    public double getCpuAwake() {
        return getStats().mCpuAwake;
    }

    /*
     CPU Cluster power
     */
    public double getCpuClusterPower(int cluster) {
        // There is no bounds check. The cluster must be below the array length, which is 0 unless
        // this device reported clusters on P or later.
        return getStats().mCpuClusterPower[cluster];
    }

    /*
     Average power when CPU is running but all wake locks are released and screen is off.
     */
    public double getCpuIdle() {
        return getStats().mCpuIdle;
    }

    /*
     Power consumption when GPS is on - note: does not differentiate between different signal quality levels
     */
    public double getGpsOn() {
        return getStats().mGpsOn;
    }

    /*
     Power consumption of the modem when idle
     */
    public double getModemIdle() {
        return getStats().mModemIdle;
    }

    /*
     Power consumption of the modem when receiving data
     */
    public double getModemRx() {
        return getStats().mModemRx;
    }

    /*
     Power consumption of the modem when transmitting data, per level
     */
    public double getModemTx(int level) {
        // Same rule as getRadioOn: negative levels give 0, and levels past the end give the last
        // value.
        if (level < 0)
            return 0.0;

        if (level < getStats().mModemTx.length)
            return getStats().mModemTx[level];
        else if (getStats().mModemTx.length == 0)
            return 0.0;
        else
            return getStats().mModemTx[getStats().mModemTx.length - 1];
    }

    public int getNumCpuClusters() { return getStats().mNumCpuClusters; }
    /**
     * Index 0 is never filled, so 35 entries give 34 sensor types.
     */
    public int getNumSensors() { return getStats().mSensor.length - 1; }

    public int getNumSpeedStepsInCpuCluster(int cluster) {
        if (cluster < 0 || cluster >= getStats().mNumSpeedStepsInCpuCluster.length)
            return 0;
        return getStats().mNumSpeedStepsInCpuCluster[cluster];
    }

    /*
     Returns the average current usage while the radio is in RX or TX state.
     */
    public double getRadioActive() {
        return getStats().mRadioActive;
    }

    /*
    Returns the average current usage while the radio is on, per signal strength bin
     */
    public double getRadioOn(int level) {
        if (level < 0)
            return 0.0;

        if (level < getStats().mRadioOn.length)
            return getStats().mRadioOn[level];
        else if (getStats().mRadioOn.length == 0)
            return 0.0;
        else
            return getStats().mRadioOn[getStats().mRadioOn.length - 1];
    }

    /*
    Returns the average current usage while the radio is on and actively scanning for a signal of any strength
     */
    public double getRadioScan() {
        return getStats().mRadioScan;
    }

    /*
    Returns the average current usage while the radio is in a voice call
     */
    public double getRadioTalk() {
        return getStats().mRadioTalk;
    }

    /*
     Returns the current used while the screen is at full brightness.
     */
    public double getScreenFull() {
        return getStats().mScreenFull;
    }

    /*
     Returns the current used while the screen is on
     */
    public double getScreenOn() {
        return getStats().mScreenOn;
    }

    /*
    Returns sensor power/current
    */
    public double getSensor(int sensorType) {
        // Type 0 is in range but always returns 0, since no read fills index 0.
        if (sensorType >= 0 && sensorType < getStats().mSensor.length)
            return getStats().mSensor[sensorType];
        return 0.0;

    }

    public StatType getStatType() {
        return mStatType;
    }

    /*
    Returns the power used for video processing
    */
    public double getVideo() {
        return getStats().mVideo;
    }

    /*
    Returns the current used while actively transmitting or receiving data on wiFi
     */
    public double getWifiActive() {
        return getStats().mWifiActive;
    }

    /*
    Returns the current draw on a device when wiFi enabled
     */
    public double getWifiOn() {
        return getStats().mWifiOn;
    }

    /*
    Returns the current used while scanning for wiFi hotspots or access points
     */
    public double getWifiScan() {
        return getStats().mWifiScan;
    }

    /*
     Selects which set of stats the getters return
     */
    public void setStatType(StatType statType) {
        // getInstance resets this from the preferences on each call.
        if (statType != mStatType) mCpuActiveAverage = 0.0;
        mStatType = statType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[[Average Battery Power Stats]\n");

        builder.append("   radio.talk: ").append(getStats().mRadioTalk).append("\n");
        builder.append("   radio.talkOrig: ").append(getStats().mRadioTalkOrig).append("\n");
        builder.append("   radio.active: ").append(getStats().mRadioActive).append("\n");
        builder.append("   radio.activeOrig: ").append(getStats().mRadioActiveOrig).append("\n");
        for (int i = 0; i < getStats().mRadioOn.length; i++)
            builder.append("   radio.on ").append(i).append(": ").append(getStats().mRadioOn[i]).append("\n");
        builder.append("   radio.scan: ").append(getStats().mRadioScan).append("\n");
        builder.append("   screen.full: ").append(getStats().mScreenFull).append("\n");
        builder.append("   screen.on: ").append(getStats().mScreenOn).append("\n");
        builder.append("   wifi.scan: ").append(getStats().mWifiScan).append("\n");
        builder.append("   wifi.on: ").append(getStats().mWifiOn).append("\n");
        builder.append("   wifi.onOrig: ").append(getStats().mWifiOnOrig).append("\n");
        builder.append("   wifi.active: ").append(getStats().mWifiActive).append("\n");
        builder.append("   wifi.activeOrig: ").append(getStats().mWifiActiveOrig).append("\n");

        // This loops up to mNumCpuClusters, so mCpuActive must have at least that many rows.
        for (int cluster = 0; cluster < getStats().mNumCpuClusters; cluster++)
            for (int i = 0; i < getStats().mCpuActive[cluster].length; i++)
                builder.append("   cpu.active ").append(cluster).append(":").append(i).append(": ").append(getStats().mCpuActive[cluster][i]).append("\n");
        builder.append("   cpu.activeBase: ").append(getStats().mCpuActiveBase).append("\n");
        builder.append("   cpu.idle: ").append(getStats().mCpuIdle).append("\n");
        builder.append("   cpu.awake: ").append(getStats().mCpuAwake).append("\n");
        if (getStats().mCpuClusterPower != null) {
            for (int i = 0; i < getStats().mCpuClusterPower.length; i++)
                builder.append("   cpu.cluster ").append(i).append(": ").append(getStats().mCpuClusterPower[i]).append("\n");
        }

        builder.append("   bluetooth.active: ").append(getStats().mBluetoothActive).append("\n");
        builder.append("   bluetooth.on: ").append(getStats().mBluetoothOn).append("\n");
        builder.append("   bluetooth.onOrig: ").append(getStats().mBluetoothOnOrig).append("\n");
        builder.append("   bluetooth.at: ").append(getStats().mBluetoothAt).append("\n");
        builder.append("   bluetooth.controller.idle: ").append(getStats().mBluetoothIdle).append("\n");
        builder.append("   bluetooth.controller.rx: ").append(getStats().mBluetoothRx).append("\n");
        builder.append("   bluetooth.controller.tx: ").append(getStats().mBluetoothTx).append("\n");

        builder.append("   modem.controller.idle: ").append(getStats().mModemIdle).append("\n");
        builder.append("   modem.controller.rx: ").append(getStats().mModemRx).append("\n");
        for (double tx : getStats().mModemTx)
            builder.append("   modem.controller.tx: ").append(tx).append("\n");
        builder.append("   audio: ").append(getStats().mAudio).append("\n");
        builder.append("   video: ").append(getStats().mVideo).append("\n");
        builder.append("   gps.on: ").append(getStats().mGpsOn).append("\n");
        builder.append("   battery.capacity: ").append(getStats().mBatteryCapacity).append("\n");
        builder.append("   sensors: ").append(Arrays.toString(getStats().mSensor)).append("\n");

        return builder.toString();
    }

    public boolean usesCpuClusters() {
        return getStats().mUsesCpuClusters;
    }
}
