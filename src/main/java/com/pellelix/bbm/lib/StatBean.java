/*
 * Holds one snapshot of battery statistics: device-wide counters, per-uid app usage in AppStatBean
 * records (each with a list of WakelockStatBean), kernel wakelocks keyed by name, and battery
 * level and time-left values. StatBean.writeToParcel and StatBean(Parcel) share one field order,
 * checked by MAGIC_NUMBER, and hand each nested bean its own record to write or read in turn.
 * writeToFile marshalls that parcel into a private app file, and readFromFile unmarshalls it back
 * through the same constructor. The static diffBean subtracts a reference snapshot from a current
 * one, passing each app and kernel wakelock to that bean's own diffBean, to give usage over an
 * interval. HistoryItem is a separate parcelable point of battery history whose reader depends on
 * static flags that must be set before a list is read.
 */
package com.pellelix.bbm.lib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bean that holds all of our battery app data.
 *
 * NOTE: The parcel format is versioned by MAGIC_NUMBER.  StatBean(Parcel) reads older versions
 * and throws an InstantiationException for versions newer than MAGIC_NUMBER.
 */

public class StatBean  implements Serializable, Parcelable
    {
    /**
     * Written first by writeToParcel. StatBean(Parcel) accepts any value up to this one, and its
     * only branch on the value is the apps flag read for versions above 5. A new layout needs this
     * raised and a matching branch in the reader for older files still on disk.
     */
    private static int MAGIC_NUMBER = 6;    // parcel format version

    // -----------------------------------------------------------------------------------------------------
    // start of app usage fields
    // -----------------------------------------------------------------------------------------------------

    // Sort criteria for AppStatBeans
    public static enum AppStatCompareTo { POWER, POWER_MINUS_CPU_FOREGROUND, CPU, CPU_MINUS_FOREGROUND, 
            TOTAL_BYTES, OTHER_SENSORS, WAKE_LOCK, NUM_WAKEUPS, GPS, WIFI_ON }  
    
    public static class AppStatBean implements Comparable<AppStatBean>,Serializable,Parcelable
        {
        /**
         * compareTo reads only the receiving bean's value and ignores the argument's. Before
         * sorting a list, every bean in it must carry the same criterion, or the order depends on
         * which element happens to be the receiver. diffBean copies it to the new bean.
         */
        public AppStatCompareTo compareToValue = AppStatCompareTo.POWER;
        /**
         * Used by getAppPower, which multiplies it by bytesSent plus bytesReceived and adds the
         * result to appPower. It is the first field after the version in the parcel record.
         */
        public double averageCostPerByte = 0;

        /**
         * One named wakelock of an app, with its held time and acquire count. Instances are
         * parceled inside AppStatBean records and subtracted pairwise by name in
         * AppStatBean.diffBean. That method clones each one before changing it, so the current
         * bean's list keeps its values.
         */
        public static class WakelockStatBean implements Comparable<WakelockStatBean>,Cloneable,Serializable,Parcelable
            {
            public WakelockStatBean(String wakelockName, long wakelockTime,int wakelockNum)
                {
                this.wakelockName = wakelockName;
                this.wakelockTime = wakelockTime;
                this.wakelockNum = wakelockNum;
                }

            /**
             * Reads name, time and count in exactly the order writeToParcel writes them. Changing
             * one side without the other shifts every later field of the enclosing AppStatBean
             * record.
             */
            public WakelockStatBean(Parcel in)
                {
                wakelockName = in.readString();
                wakelockTime = in.readLong();
                wakelockNum = in.readInt();
                }

            /**
             * The arguments are swapped so larger times sort first. With times 500 and 200, the
             * 500 bean gets Long.compare(200, 500) = -1 and is placed ahead. The count is not
             * considered, so equal times compare as 0.
             */
            @Override
            public int compareTo(WakelockStatBean another)
                {
                return Long.compare(another.wakelockTime, this.wakelockTime);
                }

            @Override
            public int describeContents()
                {
                return 0;
                }

            @Override
            public String toString()
                {
                return "Wakelock Name: " + wakelockName + " : Number " + wakelockNum + " : Time " + wakelockTime;
                }

            @Override
            public void writeToParcel(Parcel out, int flags)
                {
                out.writeString(wakelockName);
                out.writeLong(wakelockTime);
                out.writeInt(wakelockNum);
                }

            /**
             * Makes a shallow field-by-field copy through Object.clone. AppStatBean.diffBean then
             * edits the copy so the source bean keeps its counts. On CloneNotSupportedException it
             * logs and returns null.
             */
            @Override
            public Object clone() {
                try {
                    return super.clone();
                }
                catch (CloneNotSupportedException e)  {
                    Log.e(NotifyingService.TAG,"Oops - clone isn't supported - WTF",e);
                    return null;
                }
            }                    
            /**
             * AppStatBean(Parcel) calls this creator directly for each list entry.
             * createFromParcel only delegates to the Parcel constructor, so a format change
             * touches just that constructor and writeToParcel.
             */
            static final Parcelable.Creator CREATOR = new Parcelable.Creator()
                {
                @Override
                public WakelockStatBean createFromParcel(Parcel source)
                    {
                    return new WakelockStatBean(source);
                    }

                @Override
                public WakelockStatBean[] newArray(int size)
                    {
                    return new WakelockStatBean[size];
                    }
                };
            /**
             * The match key in AppStatBean.diffBean: entries with equal names in two snapshots are
             * treated as the same wakelock.
             */
            public String wakelockName = null;
            public long wakelockTime = 0;
            public int wakelockNum = 0;
            }
        
        /**
         * StatBean writes its map key in front of each record, and the record writes this field
         * again. StatBean(Parcel) keys the map by the outer value and fills this field from the
         * record.
         */
        public int appUid = 0;
        /**
         * The process names seen for this uid.
         */
        public ArrayList<String> appProcNames = new ArrayList<String>();
        /**
         * cpuUsageForegroundMs is the foreground share of this total. diffBean raises the total
         * when the foreground difference would exceed it, so in a diff the foreground time is
         * never larger.
         */
        public double cpuUsageMs = 0;
        public double cpuUsageForegroundMs = 0;
        public double partialWakeLockMs = 0;
        public double partialWakeLockCount = 0;
        public int numWakeups = 0;
        
        public long wifiOnMs = 0;
        /**
         * bytesSent and bytesReceived drive both the TOTAL_BYTES sort and the data power that
         * getAppPower adds. The wifi and mobile splits are only carried, parceled, printed and
         * diffed.
         */
        public double bytesSent = 0; 
        public double bytesReceived = 0; 
        public double wifiBytesSent = 0;
        public double wifiBytesReceived = 0;
        public double mobileBytesSent = 0;
        public double mobileBytesReceived = 0;
                        
        public long audioOnMs = 0;
        public long videoOnMs = 0;

        /**
         * Parallel arrays indexed by sensor slot, with time in sensors and count in sensorsCount.
         * Their lengths are not fixed: 35 by default, 14 from a legacy record, and whatever was
         * stored for a version 2 record. Code that indexes them must check the length, as diffBean
         * does.
         */
        public int[] sensorsCount;
        public double[] sensors;
        public double sensorGpsMs = 0;
        
        // calculated fields
        public double appPower = 0;
        /**
         * The foreground-CPU part of appPower. The POWER_MINUS_CPU_FOREGROUND sort subtracts it
         * from getAppPower.
         */
        public double appPowerCpuForeground = 0;

        // individual wakelocks
        public ArrayList wakelockStats  = new ArrayList<WakelockStatBean>();

        /**
         * Gives 35 zeroed sensor slots and no process names or wakelocks. AppStatBean.CREATOR also
         * returns this bean in place of a record that has a newer version.
         */
        public AppStatBean()
            {
            sensors = new double[35];
            sensorsCount = new int[35];
            }

        /**
         * A multi-line debug dump with each field on its own tab-indented line. Process names each
         * end with a comma, including the last one. Wakelocks go through String.valueOf, so a null
         * entry prints as "null" instead of throwing.
         */
        @Override
        public String toString()
            {
            StringBuilder builder = new StringBuilder("AppStatBean[\n");
            builder.append("\t\t\t").append("appUid: ").append(this.appUid).append("\n");
            builder.append("\t\t\t").append("appProcNames: ");
            for (String appProcName : this.appProcNames)
                {
                builder.append(appProcName).append(",");
                }
            builder.append("\n");

            builder.append("\t\t\t").append("compareToValue: ").append(this.compareToValue).append("\n");
            builder.append("\t\t\t").append("cpuUsageMs: ").append(this.cpuUsageMs).append("\n");
            builder.append("\t\t\t").append("cpuUsageForegroundMs: ").append(this.cpuUsageForegroundMs).append("\n");
            builder.append("\t\t\t").append("partialWakeLockMs: ").append(this.partialWakeLockMs).append("\n");
            builder.append("\t\t\t").append("partialWakeLockCount: ").append(this.partialWakeLockCount).append("\n");
            builder.append("\t\t\t").append("numWakeups: ").append(this.numWakeups).append("\n");
            builder.append("\t\t\t").append("wifiOnMs: ").append(this.wifiOnMs).append("\n");
            builder.append("\t\t\t").append("bytesSent: ").append(this.bytesSent).append("\n");
            builder.append("\t\t\t").append("bytesReceived: ").append(this.bytesReceived).append("\n");
            builder.append("\t\t\t").append("wifiBytesReceived: ").append(this.wifiBytesReceived).append("\n");
            builder.append("\t\t\t").append("wifiBytesSent: ").append(this.wifiBytesSent).append("\n");
            builder.append("\t\t\t").append("mobileBytesReceived: ").append(this.mobileBytesReceived).append("\n");
            builder.append("\t\t\t").append("mobileBytesSent: ").append(this.mobileBytesSent).append("\n");
            builder.append("\t\t\t").append("audioOnMs: ").append(this.audioOnMs).append("\n");
            builder.append("\t\t\t").append("videoOnMs: ").append(this.videoOnMs).append("\n");
            builder.append("\t\t\t").append("sensorGpsMs: ").append(this.sensorGpsMs).append("\n");
            builder.append("\t\t\t").append("sensors: ").append(Arrays.toString(this.sensors)).append("\n");
            builder.append("\t\t\t").append("sensorsCount: ").append(Arrays.toString(this.sensorsCount)).append("\n");
            builder.append("\t\t\t").append("averageCostPerByte: ").append(this.averageCostPerByte).append("\n");
            builder.append("\t\t\t").append("appPower: ").append(this.appPower).append("\n");
            builder.append("\t\t\t").append("appPowerCpuForeground: ").append(this.appPowerCpuForeground).append("\n");
            builder.append("\t\t\t").append("wakelockStats: ").append("[\n");
            for (Object wakelockStat : wakelockStats)
                {
                builder.append("\t\t\t\t").append(String.valueOf(wakelockStat)).append("\n");
                }
            builder.append("\t\t\t").append("]\n");
                    
            return builder.toString();
            }

        /**
         * Catches the newer-version InstantiationException and returns a default bean, so callers
         * of this creator never see the exception. StatBean(Parcel) calls the constructor
         * directly, and there the exception propagates.
         */
        static final Parcelable.Creator CREATOR = new Parcelable.Creator()
            {
            @Override
            public AppStatBean createFromParcel(Parcel source)
                {
                AppStatBean bean = null;
                try
                    {
                    bean = new AppStatBean(source);
                    }
                catch (InstantiationException e)
                    {
                    Log.e(AppStatBean.class.getSimpleName(),"Error instantiating AppStatBean from parcel: " + e.getMessage(),e);
                    bean = new AppStatBean();
                    }
                return bean;
                }

            @Override
            public AppStatBean[] newArray(int size)
                {
                return new AppStatBean[size];
                }
            };

        // Sum over all sensor values
        public double totalOtherSensorsUsed()
            {
            // Adds every slot, whatever the array's length: {1.5, 0, 2.0} gives 3.5, and an empty
            // array gives 0. It is the OTHER_SENSORS sort key.
            double total = 0;
            for (double value : sensors)
                total += value;
            return total;
            }


        /**
         * Reads one record written by writeToParcel. The record carries its own version, 2, which
         * is checked separately from StatBean's MAGIC_NUMBER. Anything newer throws before any
         * field is consumed.
         */
        public AppStatBean(Parcel in)  throws InstantiationException
            {
            final int MAGIC_VERSION = 2;

            int magic_version = in.readInt();
            if (magic_version > MAGIC_VERSION)
                {
                throw new InstantiationException("Parcel magic number doesn't match..." + magic_version + ":" + MAGIC_VERSION);
                }

            averageCostPerByte = in.readDouble();
            appUid = in.readInt();
            // The stored count is used as read: the list is presized to it and that many strings
            // are consumed.
            int numProcNames = in.readInt();
            appProcNames = new ArrayList<String>(numProcNames);
            for (int i = 0;i < numProcNames;i++)
                {
                appProcNames.add(in.readString());
                }
            cpuUsageMs = in.readDouble();
            cpuUsageForegroundMs = in.readDouble();
            partialWakeLockMs = in.readDouble();
            partialWakeLockCount = in.readDouble();
            numWakeups = in.readInt();
            wifiOnMs = in.readLong();
            bytesSent = in.readDouble();
            bytesReceived = in.readDouble();
            wifiBytesSent = in.readDouble();
            wifiBytesReceived = in.readDouble();
            mobileBytesSent = in.readDouble();
            mobileBytesReceived = in.readDouble();
            audioOnMs = in.readLong();
            videoOnMs = in.readLong();
            sensorGpsMs = in.readDouble();
            // Version 2 stores each sensor array as a length followed by its elements, the layout
            // Parcel.writeDoubleArray and writeIntArray produce, so the arrays come back at the
            // size that was written. Version 1 stores no lengths and is handled by the fixed slots
            // below.
            if (magic_version != 1)
                {
                int size = in.readInt();
                sensors = new double[size];
                for (int i = 0;i < sensors.length;i++)
                    sensors[i] = in.readDouble();
                size = in.readInt();
                sensorsCount = new int[size];
                for (int i = 0;i < sensorsCount.length;i++)
                    sensorsCount[i] = in.readInt();
                }
            else    // handle legacy reading of file
                {
                // The seventh legacy value goes to slot 13, so the array needs 14 slots
                this.sensors = new double[14];
                this.sensorsCount = new int[14];
                sensors[1] = in.readDouble(); // legacy format stores the sensor values in a fixed order
                sensors[2] = in.readDouble();
                sensors[3] = in.readDouble();
                sensors[4] = in.readDouble();
                sensors[5] = in.readDouble();
                sensors[6] = in.readDouble();
                sensors[13] = in.readDouble();
                sensors[8] = in.readDouble();
                sensors[9] = in.readDouble();
                sensors[10] = in.readDouble();
                sensors[11] = in.readDouble();
                sensors[12] = in.readDouble();
                }

            // These reads sit at the same position for both versions. The legacy branch must
            // therefore consume exactly twelve doubles, as it does, or every value from here on is
            // taken from the wrong bytes.
            appPower = in.readDouble();
            appPowerCpuForeground = in.readDouble();
            // Each wakelock is read through WakelockStatBean.CREATOR, which consumes the name,
            // time and count in turn.
            int numWakelocks = in.readInt();
            wakelockStats = new ArrayList<WakelockStatBean>(numWakelocks);
            for (int i = 0;i < numWakelocks;i++)
                {           
                wakelockStats.add((WakelockStatBean) WakelockStatBean.CREATOR.createFromParcel(in));
                }
            }

        /**
         * Returns this minus previousBean as a new bean and changes neither input. Counters
         * subtract directly, and CPU foreground time is spread as below. Sensor arrays keep the
         * current length, and wakelocks are matched by name. compareToValue, averageCostPerByte
         * and uid come from this bean.
         */
        public AppStatBean diffBean(AppStatBean previousBean)
            {
            AppStatBean diffStatBean = new AppStatBean();

            diffStatBean.cpuUsageMs = (cpuUsageMs - previousBean.cpuUsageMs);
            diffStatBean.cpuUsageForegroundMs = (cpuUsageForegroundMs - previousBean.cpuUsageForegroundMs);
            
            // The foreground cpu time can increase beyond the total cpu usage time.
            // When this happens, the total is raised to the foreground time and the
            // foreground power is scaled down by the same ratio.
            final boolean spreadForegroundTime = (diffStatBean.cpuUsageMs < diffStatBean.cpuUsageForegroundMs);
            // Example: a total difference of 80 ms against a foreground difference of 100 ms gives
            // a ratio of 0.8. The total becomes 100 ms, and the foreground power difference is
            // later multiplied by 0.8. Without spreading, the ratio stays 1 and is not used.
            double ratioOfTotalTimeToForegroundTime = 1;
            if (spreadForegroundTime)
                {
                ratioOfTotalTimeToForegroundTime = diffStatBean.cpuUsageMs / diffStatBean.cpuUsageForegroundMs;
                diffStatBean.cpuUsageMs =  diffStatBean.cpuUsageForegroundMs;
                }                   
            
            diffStatBean.partialWakeLockMs = (partialWakeLockMs - previousBean.partialWakeLockMs);
            diffStatBean.partialWakeLockCount = (partialWakeLockCount - previousBean.partialWakeLockCount);
            diffStatBean.numWakeups = (numWakeups - previousBean.numWakeups);
            diffStatBean.wifiOnMs = (wifiOnMs - previousBean.wifiOnMs);
            diffStatBean.bytesSent = (bytesSent - previousBean.bytesSent);
            diffStatBean.bytesReceived = (bytesReceived - previousBean.bytesReceived);
            diffStatBean.wifiBytesReceived = (wifiBytesReceived - previousBean.wifiBytesReceived);
            diffStatBean.wifiBytesSent = (wifiBytesSent - previousBean.wifiBytesSent);
            diffStatBean.mobileBytesReceived = (mobileBytesReceived - previousBean.mobileBytesReceived);
            diffStatBean.mobileBytesSent = (mobileBytesSent - previousBean.mobileBytesSent);
            diffStatBean.audioOnMs = (audioOnMs - previousBean.audioOnMs);
            diffStatBean.videoOnMs = (videoOnMs - previousBean.videoOnMs);
            diffStatBean.sensorGpsMs = (sensorGpsMs - previousBean.sensorGpsMs);
            
            // The result keeps the current array's length. Slots past the end of the previous
            // array keep their current values, and slots only in the previous array are dropped.
            // Example: current {4, 6, 8} minus previous {1, 2} gives {3, 4, 8}. The count array
            // follows the same rule.
            int minLength = Math.min(sensors.length,previousBean.sensors.length);
            diffStatBean.sensors = Arrays.copyOf(sensors,sensors.length);                   
            for (int i = 0;i < minLength;i++)
                {
                diffStatBean.sensors[i] -= previousBean.sensors[i];
                }
            minLength = Math.min(sensorsCount.length,previousBean.sensorsCount.length);
            diffStatBean.sensorsCount = Arrays.copyOf(sensorsCount,sensorsCount.length);                    
            for (int i = 0;i < minLength;i++)
                diffStatBean.sensorsCount[i] -= previousBean.sensorsCount[i];
            
            // Example: an appPower difference of 5 with a foreground difference of 6 and a ratio
            // of 0.8 gives 4.8, which is kept. With a ratio of 1, a foreground difference of 5.2
            // is capped to 5 by the check below.
            diffStatBean.appPower = (appPower - previousBean.appPower);
            diffStatBean.appPowerCpuForeground = appPowerCpuForeground - previousBean.appPowerCpuForeground;
            if (spreadForegroundTime)                   
                diffStatBean.appPowerCpuForeground *= ratioOfTotalTimeToForegroundTime; // slightly lower foreground time to match total time

            // this handles small numerical errors
            if (diffStatBean.appPowerCpuForeground > diffStatBean.appPower)
                diffStatBean.appPowerCpuForeground = diffStatBean.appPower;
            

            // wakelockStats
            diffStatBean.wakelockStats = new ArrayList<WakelockStatBean>();
            // Each current wakelock is cloned, and then the first previous entry with an equal
            // name is subtracted from the clone. Example: current (sync, 900 ms, 5) minus previous
            // (sync, 600 ms, 5) gives (300 ms, 0). A wakelock with no previous match keeps its
            // full totals, and one found only in previousBean is not carried over.
            for (Object o : wakelockStats)
                {
                WakelockStatBean wsb = (WakelockStatBean) o;
                WakelockStatBean dwsb = (WakelockStatBean) wsb.clone();
                if (previousBean.wakelockStats != null)
                    {
                    for (Object o1 : previousBean.wakelockStats)
                        {
                        WakelockStatBean wsb1 = (WakelockStatBean) o1;
                        if (wsb.wakelockName.equals(wsb1.wakelockName))
                            {
                            // this can go <0 and it is ignored
                            dwsb.wakelockNum = dwsb.wakelockNum
                                - wsb1.wakelockNum;
                            dwsb.wakelockTime = dwsb.wakelockTime
                                - wsb1.wakelockTime;
                            break;
                            }
                        }
                    }
                // Keeps an entry when either value rose. Time 0 with count 0 drops it, while count
                // -1 with time 50 keeps it, negative count included.
                if (dwsb.wakelockNum > 0 || dwsb.wakelockTime > 0)
                    {
                    diffStatBean.wakelockStats.add(dwsb);
                    }
                }

            diffStatBean.compareToValue = this.compareToValue;
            diffStatBean.averageCostPerByte = this.averageCostPerByte;
            diffStatBean.appUid = this.appUid;

            // A new list holding the same String elements, so adding names to the diff leaves this
            // bean's list as it was.
            diffStatBean.appProcNames = (ArrayList) appProcNames.clone();
    
         return diffStatBean;
         }
    
        /**
         * Ascending by the key that this bean's compareToValue selects. Int and long keys are
         * widened and compared through Double.compare. Equal keys give 0, so a stable sort such as
         * Collections.sort keeps their input order.
         */
        @Override
        public int compareTo(AppStatBean appStatBean)
            {
            switch (this.compareToValue)
                {
                case POWER:
                    // getAppPower includes network data cost, so with a positive per-byte cost, of
                    // two apps with equal appPower the one with more bytes sorts later.
                    return Double.compare(this.getAppPower(),appStatBean.getAppPower());
                case POWER_MINUS_CPU_FOREGROUND:
                    double bootTimePower1 = this.getAppPower() - this.appPowerCpuForeground;
                    double bootTimePower2 = appStatBean.getAppPower() - appStatBean.appPowerCpuForeground;
                    return Double.compare(bootTimePower1, bootTimePower2);
                case CPU:
                    return Double.compare(this.cpuUsageMs,appStatBean.cpuUsageMs);
                case CPU_MINUS_FOREGROUND:
                    double bootTimeCpu1 = this.cpuUsageMs - this.cpuUsageForegroundMs;
                    double bootTimeCpu2 = appStatBean.cpuUsageMs - appStatBean.cpuUsageForegroundMs;
                    return Double.compare(bootTimeCpu1,bootTimeCpu2);
                case TOTAL_BYTES:
                    return Double.compare((this.bytesSent + this.bytesReceived),(appStatBean.bytesSent + appStatBean.bytesReceived));                    
                case OTHER_SENSORS:
                    return Double.compare(this.totalOtherSensorsUsed(),appStatBean.totalOtherSensorsUsed());
                case WAKE_LOCK:
                    return Double.compare(this.partialWakeLockMs, appStatBean.partialWakeLockMs);
                case NUM_WAKEUPS:
                    return Double.compare(this.numWakeups, appStatBean.numWakeups);
                case GPS:
                    return Double.compare(this.sensorGpsMs, appStatBean.sensorGpsMs);
                case WIFI_ON:
                    return Double.compare(this.wifiOnMs,appStatBean.wifiOnMs);
                default: // just return 0
                }
            return 0;
            }

        /**
         * Prices data with this bean's own averageCostPerByte, so two beans carrying different
         * costs are weighed differently in the POWER sorts.
         */
        public double getAppPower()
            {
            return getAppPower(this.averageCostPerByte);
            }

        private double getAppPower(double costPerByte)
            {
            // Example: appPower 10, with 1000 bytes received and 500 sent at a cost of 0.002,
            // gives 10 + 3 = 13. With a cost of 0 the result equals appPower.
            double calculatedAppPower = this.appPower;
            // add the power of the data sent and received
            final double dataPower = (bytesReceived + bytesSent) * costPerByte;
            calculatedAppPower += dataPower;
            return calculatedAppPower;
            }

        @Override
        public int describeContents()
            {
            return 0;
            }

        @Override
        public void writeToParcel(Parcel out, int flags)
            {
            // Always writes record version 2 with both sensor arrays length-prefixed, so the
            // reader's version 1 branch is reached only by records this method did not produce.
            // The field order must mirror AppStatBean(Parcel) step for step.
            final int MAGIC_VERSION = 2;

            out.writeInt(MAGIC_VERSION);
            out.writeDouble(averageCostPerByte);
            out.writeInt(appUid);
            out.writeInt(appProcNames.size());
            for (int i = 0;i < appProcNames.size();i++)
                {
                out.writeString(appProcNames.get(i));
                }
            out.writeDouble(cpuUsageMs);
            out.writeDouble(cpuUsageForegroundMs);
            out.writeDouble(partialWakeLockMs);
            out.writeDouble(partialWakeLockCount);
            out.writeInt(numWakeups);
            out.writeLong(wifiOnMs);
            out.writeDouble(bytesSent);
            out.writeDouble(bytesReceived);
            out.writeDouble(wifiBytesSent);
            out.writeDouble(wifiBytesReceived);
            out.writeDouble(mobileBytesSent);
            out.writeDouble(mobileBytesReceived);
            out.writeLong(audioOnMs);
            out.writeLong(videoOnMs);
            out.writeDouble(sensorGpsMs);
            out.writeDoubleArray(sensors);
            out.writeIntArray(sensorsCount);

            out.writeDouble(appPower);
            out.writeDouble(appPowerCpuForeground);
            out.writeInt(wakelockStats.size());
            for (int i = 0;i < wakelockStats.size();i++)
                {                                
                // The list is raw, so each entry is cast here. An entry of any other type fails
                // with ClassCastException here and in diffBean.
                WakelockStatBean wakelockStat = (WakelockStatBean) wakelockStats.get(i);
                wakelockStat.writeToParcel(out,flags);                  
                }
            }
        }
    // -----------------------------------------------------------------------------------------------------
    // end of app usage fields
    // -----------------------------------------------------------------------------------------------------
    
    // Kernel wakelock stat container class
    public static class KernelLockBean implements Comparable<KernelLockBean>,Serializable,Parcelable
        {
        /**
         * The name is also the key under which StatBean.kernelWakelocks stores the bean and writes
         * it to the parcel.
         */
        public String m_wakelockName = null;
        public long m_wakelockTotalTime = 0;
        public long m_wakelockSleepTime = 0;
        public int m_wakelockCount = 0;           
        
        /**
         * The arguments come in the order name, total time, sleep time, count, which diffBean
         * relies on when it builds its result.
         */
        public KernelLockBean(String wakelockName, long wakelockTotalTime, long wakelockSleepTime, int count)
            {
            m_wakelockCount = count;
            m_wakelockName = wakelockName;
            m_wakelockTotalTime = wakelockTotalTime;
            m_wakelockSleepTime = wakelockSleepTime;
            }

        /**
         * Reads in writeToParcel's order: name, total time, sleep time, count.
         */
        public KernelLockBean(Parcel in)
            {
            m_wakelockName = in.readString();
            m_wakelockTotalTime = in.readLong();
            m_wakelockSleepTime = in.readLong();
            m_wakelockCount = in.readInt();
            }

        /**
         * Builds a new bean of this minus prevBean for each counter, with the name taken from this
         * bean. Nothing is clamped: a total of 5000 against 3000 gives 2000, and a larger previous
         * value gives a negative result.
         */
        public KernelLockBean diffBean(KernelLockBean prevBean)
            {
            return new KernelLockBean(m_wakelockName,m_wakelockTotalTime - prevBean.m_wakelockTotalTime,
                    m_wakelockSleepTime - prevBean.m_wakelockSleepTime,m_wakelockCount - prevBean.m_wakelockCount);
            }
            
        /**
         * Ascending by the criterion in the static sKernelLockCompareToValue, which every
         * KernelLockBean shares. Changing it changes the order of every later sort, not only one
         * list. The count is widened and compared through Double.compare.
         */
        @Override
        public int compareTo(KernelLockBean kernelLockBean)
            {
            switch (sKernelLockCompareToValue)
                {
                case TOTAL_TIME_LOCKED:
                    return Double.compare(this.m_wakelockTotalTime,kernelLockBean.m_wakelockTotalTime);
                case SLEEP_TIME_LOCKED:
                    return Double.compare(this.m_wakelockSleepTime,kernelLockBean.m_wakelockSleepTime);
                case LOCK_COUNT:
                    return Double.compare(this.m_wakelockCount,kernelLockBean.m_wakelockCount);
                default: // just return 0
                    return 0;
                }
            }

        @Override
        public int describeContents()
            {
            return 0;
            }

        @Override
        public void writeToParcel(Parcel out, int flags)
            {
            out.writeString(m_wakelockName);
            out.writeLong(m_wakelockTotalTime);
            out.writeLong(m_wakelockSleepTime);
            out.writeInt(m_wakelockCount);
            }

        static final Parcelable.Creator CREATOR = new Parcelable.Creator()
            {
            @Override
            public KernelLockBean createFromParcel(Parcel source)
                {
                return new KernelLockBean(source);
                }

            @Override
            public KernelLockBean[] newArray(int size)
                {
                return new KernelLockBean[size];
                }
            };
        @Override
        public String toString()
            {
            return "KernelLockBean[Name: " + m_wakelockName + ", TotalTime: " + m_wakelockTotalTime +
                    ", SleepTime: " + m_wakelockSleepTime + ", Count: " + m_wakelockCount + "]";
            }
        }
    /**
     * Sort criteria for KernelLockBean, selected through the static sKernelLockCompareToValue
     * below.
     */
    public static enum KernelLockCompareTo { TOTAL_TIME_LOCKED, SLEEP_TIME_LOCKED, LOCK_COUNT }
    
    // When comparing KernelLockBeans, the value set on this class decides how to compare them
    public static KernelLockCompareTo sKernelLockCompareToValue = KernelLockCompareTo.SLEEP_TIME_LOCKED;


    /**
     * SystemClock.elapsedRealtime counts milliseconds since boot, including deep sleep. The parcel
     * reader overwrites this value, and diffBean copies the current bean's value.
     */
    public long createTimeMs = SystemClock.elapsedRealtime();
    
    /**
     * diffBean copies these flags from the current bean. The apps flag comes from the parcel only
     * for versions above 5, and otherwise keeps this default.
     */
    public boolean isBasedOnAndroidStats = true;
    public boolean isBasedOnAndroidStatsForApps = true;
    public boolean isEmpty = false;

    // power used since the stats were reset
    public double powerSince = 0;
    
    // power used since we've been unplugged
    public double powerSinceUnplugged = 0;  

    /**
     * Both real-time counters are subtracted in diffBean like the other counters.
     */
    public long batRealtimeSinceMs = 0;
    public long batRealtimeSinceUnpluggedMs = 0;

    public long phoneOnMs = 0;
    public double phoneOnPower = 0;
    /**
     * Sized from NotifyingService constants. StatBean(Parcel) reads into these existing arrays
     * with readLongArray and readDoubleArray, which require the stored length to equal the array's
     * length. Changing a bin count makes files saved with the old count fail to load, and
     * readFromFile then returns null.
     */
    public long[] phoneRadioOnMs = new long[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
    public double[] phoneRadioOnPower = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
    public long phoneRadioScanningMs = 0;
    public double phoneRadioScanningPower = 0;

    // Screen power information
    public long screenOnMs = 0;
    public long screenOnUnpluggedMs = 0;
    /**
     * The same length rule applies to both brightness arrays, which the reader fills in place.
     */
    public long[]screenOnBrightnessMs  = new long[NotifyingService.BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS];
    public long screenDozeMs = 0;
    public long screenDozeUnpluggedMs = 0;
    public double screenOnPower = 0;
    public double[] screenOnPowerBrightnessMs = new double[NotifyingService.BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS];

    // if screen is on - what was the discharge during this period
    public int dischargeScreenOn = 0;
    // if screen is off - what was the discharge during this period
    public int dischargeScreenOff = 0; 
    // if screen is on doze mode - what was the discharge during this period
    public int dischargeScreenDoze = 0;
    
    // light doze times
    public long dozeTimeLightMs = 0;
    public long dozeTimeLightUnpluggedMs =0;
    public int dozeCountLight = 0;

    public long dozeTimeLightIncludingMaintenanceMs = 0;
    public long dozeTimeLightIncludingMaintenanceUnpluggedMs = 0;
    public int dozeCountLightIncludingMaintenance = 0;

    // deep doze times
    public long dozeTimeMs = 0;
    public long dozeTimeUnpluggedMs =0;
    public int dozeCount = 0;

    public long dozeTimeIncludingMaintenanceMs = 0;
    public long dozeTimeIncludingMaintenanceUnpluggedMs = 0;
    public int dozeCountIncludingMaintenance = 0;


    /**
     * Device-wide wifi counters, diffed in the static diffBean. Like every counter here, they are
     * subtracted without clamping.
     */
    public long wifiOnMs = 0;
    public double wifiOnPower =0;
    // total bytes sent and received over each network
    public long wifiBytesSent = 0;
    public long wifiBytesReceived = 0;
    public long mobileBytesSent = 0;
    public long mobileBytesReceived = 0;
    // bytes not attributed to any app - their power is split between wifi and mobile by their byte ratio
    public long nonAppBytes = 0;
    public long phoneRadioDataOnMs = 0;
    public double phoneRadioDataOnPower = 0;

    /**
     * The held-awake time and power are subtracted in diffBean like the other counters.
     */
    public long heldAwakeTimeMs = 0;
    public long heldAwakeTimeUnpluggedMs = 0;
    public double heldAwakeTimePower =0;

    public long bluetoothOnMs = 0;
    public long bluetoothOnPower = 0;

    // reported as bluetooth connected time when not based on Android stats
    public long bluetoothPingMs = 0;
    public double bluetoothPingPower = 0;

    // Fields related to applications - how much power they are estimated to have used
    public double appUsagePower = 0;     
    public double appUsagePowerCpuForeground =0;     
    
    /**
     * Keyed by uid. The static diffBean pairs apps across snapshots by this key, and the parcel
     * writes each key in front of its record.
     */
    public HashMap<Integer,AppStatBean> appStats = new HashMap<Integer,AppStatBean>(); // accumulates app activity
    
    /**
     * Keyed by wakelock name, which the parcel writes before each record and diffBean uses to pair
     * entries.
     */
    public HashMap<String,KernelLockBean> kernelWakelocks =  new HashMap<String,KernelLockBean>();  // accumulates kernel wakelock info

    /**
     * Copied from the current bean by diffBean rather than subtracted.
     */
    public double averageCostPerByte = 0;
    
    /** Battery status and level */
    public boolean onBattery = false;
    /**
     * Level values are state, not counters: diffBean copies them from the current bean.
     */
    public long batLevel = 0;
    public long batStartLevel = 0;
    public long currBatLevel = 0;

    public long batLevelSinceCharged = 0;

    /** These values are linked to the remaining time (at current usage). */
    public long estTimeLeftMs = 0;
    /**
     * The time-left estimates are also copied as is in a diff.
     */
    public long estTimeLeftRollingMs = 0;
    public long estTimeLeftRollingCalcTimeMs = 0;
    public long estTimeLeftActiveMs = 0;
    public long estTimeLeftTalkMs = 0;

    /** Current in mA. */
    public long currentInMA = Long.MIN_VALUE;

    /**
     * Leaves every default: arrays sized from the constants, empty maps, and createTimeMs set to
     * now. StatBean.CREATOR returns such a bean when a parcel is too new.
     */
    public StatBean()
        {
        }

    /**
     * A version above MAGIC_NUMBER throws before any field is read. Accepted versions differ only
     * by the apps flag byte, so every other read must stay in step with writeToParcel.
     */
    public StatBean(Parcel in) throws InstantiationException
        {
        int magic_version = in.readInt();
        if (magic_version > MAGIC_NUMBER)
            {
            throw new InstantiationException("Parcel magic number doesn't match..." + magic_version + ":" + MAGIC_NUMBER);
            }
        createTimeMs = in.readLong();
        isBasedOnAndroidStats = in.readByte() != 0;
        // Parcels of version 5 or lower carry no byte for this flag, so it keeps its default of
        // true.
        if (magic_version > 5)
            isBasedOnAndroidStatsForApps = in.readByte() != 0;
        isEmpty = in.readByte() != 0;
        powerSince = in.readDouble();
        powerSinceUnplugged = in.readDouble();
        batRealtimeSinceMs = in.readLong();
        batRealtimeSinceUnpluggedMs = in.readLong();
        phoneOnMs = in.readLong();
        phoneOnPower = in.readDouble();
        in.readLongArray(phoneRadioOnMs);
        in.readDoubleArray(phoneRadioOnPower);
        phoneRadioScanningMs = in.readLong();
        phoneRadioScanningPower = in.readDouble();

        screenOnMs = in.readLong();
        screenOnUnpluggedMs = in.readLong();
        in.readLongArray(screenOnBrightnessMs);
        screenDozeMs = in.readLong();
        screenDozeUnpluggedMs = in.readLong();
        screenOnPower = in.readDouble();
        in.readDoubleArray(screenOnPowerBrightnessMs);
        dischargeScreenOn = in.readInt();
        dischargeScreenOff = in.readInt();
        dischargeScreenDoze = in.readInt();
        dozeTimeLightMs = in.readLong();
        dozeTimeLightUnpluggedMs = in.readLong();
        dozeCountLight = in.readInt();
        dozeTimeLightIncludingMaintenanceMs = in.readLong();
        dozeTimeLightIncludingMaintenanceUnpluggedMs = in.readLong();
        dozeCountLightIncludingMaintenance = in.readInt();
        dozeTimeMs = in.readLong();
        dozeTimeUnpluggedMs = in.readLong();
        dozeCount = in.readInt();
        dozeTimeIncludingMaintenanceMs = in.readLong();
        dozeTimeIncludingMaintenanceUnpluggedMs = in.readLong();
        dozeCountIncludingMaintenance = in.readInt();
        wifiOnMs = in.readLong();
        wifiOnPower = in.readDouble();
        wifiBytesSent = in.readLong();
        wifiBytesReceived = in.readLong();
        mobileBytesSent = in.readLong();
        mobileBytesReceived = in.readLong();
        nonAppBytes = in.readLong();
        phoneRadioDataOnMs = in.readLong();
        phoneRadioDataOnPower = in.readDouble();
        heldAwakeTimeMs = in.readLong();
        heldAwakeTimeUnpluggedMs = in.readLong();
        heldAwakeTimePower = in.readDouble();
        bluetoothOnMs = in.readLong();
        bluetoothOnPower = in.readLong();
        bluetoothPingMs = in.readLong();
        bluetoothPingPower = in.readDouble();
        appUsagePower = in.readDouble();
        appUsagePowerCpuForeground = in.readDouble();
        // Each app and kernel wakelock follows its key, in the bean's own parcel format. A count
        // past the end of the data (a damaged file) stops at the end. An app record from a newer
        // format throws, since the rest of it could not be skipped.
        int numAppStats = in.readInt();
        for (int i = 0;i < numAppStats && in.dataAvail() > 0;i++)
            {
            int appUid = in.readInt();
            appStats.put(appUid,new AppStatBean(in));
            }
        int numKernelWakelocks = in.readInt();
        for (int i = 0;i < numKernelWakelocks && in.dataAvail() > 0;i++)
            {
            String wakelockName = in.readString();
            kernelWakelocks.put(wakelockName,(KernelLockBean) KernelLockBean.CREATOR.createFromParcel(in));
            }
        // The fields after the two maps are read in writeToParcel's order.
        averageCostPerByte = in.readDouble();
        onBattery = in.readByte() != 0;
        batLevel = in.readLong();
        batStartLevel = in.readLong();
        currBatLevel = in.readLong();
        batLevelSinceCharged = in.readLong();
        estTimeLeftMs = in.readLong();
        estTimeLeftRollingMs = in.readLong();
        estTimeLeftRollingCalcTimeMs = in.readLong();
        estTimeLeftActiveMs = in.readLong();
        estTimeLeftTalkMs = in.readLong();
        currentInMA = in.readLong();
        }
    
    /**
     * Field order must match StatBean(Parcel) exactly.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
        {
        // Always writes the current MAGIC_NUMBER and the apps flag byte, so any parcel produced
        // here goes through the reader's version-above-5 branch.
        out.writeInt(MAGIC_NUMBER);
        out.writeLong(createTimeMs);
        out.writeByte((byte) (isBasedOnAndroidStats ? 1 : 0));
        out.writeByte((byte) (isBasedOnAndroidStatsForApps ? 1 : 0));
        out.writeByte((byte) (isEmpty ? 1 : 0));
        out.writeDouble(powerSince);
        out.writeDouble(powerSinceUnplugged);
        out.writeLong(batRealtimeSinceMs);
        out.writeLong(batRealtimeSinceUnpluggedMs);
        out.writeLong(phoneOnMs);
        out.writeDouble(phoneOnPower);
        out.writeLongArray(phoneRadioOnMs);
        out.writeDoubleArray(phoneRadioOnPower);
        out.writeLong(phoneRadioScanningMs);
        out.writeDouble(phoneRadioScanningPower);
        out.writeLong(screenOnMs);
        out.writeLong(screenOnUnpluggedMs);
        out.writeLongArray(screenOnBrightnessMs);
        out.writeLong(screenDozeMs);
        out.writeLong(screenDozeUnpluggedMs);
        out.writeDouble(screenOnPower);
        out.writeDoubleArray(screenOnPowerBrightnessMs);
        out.writeInt(dischargeScreenOn);
        out.writeInt(dischargeScreenOff);
        out.writeInt(dischargeScreenDoze);
        out.writeLong(dozeTimeLightMs);
        out.writeLong(dozeTimeLightUnpluggedMs);
        out.writeInt(dozeCountLight);
        out.writeLong(dozeTimeLightIncludingMaintenanceMs);
        out.writeLong(dozeTimeLightIncludingMaintenanceUnpluggedMs);
        out.writeInt(dozeCountLightIncludingMaintenance);
        out.writeLong(dozeTimeMs);
        out.writeLong(dozeTimeUnpluggedMs);
        out.writeInt(dozeCount);
        out.writeLong(dozeTimeIncludingMaintenanceMs);
        out.writeLong(dozeTimeIncludingMaintenanceUnpluggedMs);
        out.writeInt(dozeCountIncludingMaintenance);
        out.writeLong(wifiOnMs);
        out.writeDouble(wifiOnPower);
        out.writeLong(wifiBytesSent);
        out.writeLong(wifiBytesReceived);
        out.writeLong(mobileBytesSent);
        out.writeLong(mobileBytesReceived);
        out.writeLong(nonAppBytes);
        out.writeLong(phoneRadioDataOnMs);
        out.writeDouble(phoneRadioDataOnPower);
        out.writeLong(heldAwakeTimeMs);
        out.writeLong(heldAwakeTimeUnpluggedMs);
        out.writeDouble(heldAwakeTimePower);
        out.writeLong(bluetoothOnMs);
        out.writeLong(bluetoothOnPower);
        out.writeLong(bluetoothPingMs);
        out.writeDouble(bluetoothPingPower);
        out.writeDouble(appUsagePower);
        out.writeDouble(appUsagePowerCpuForeground);
        // Each map is written as its size followed by key and record pairs in HashMap iteration
        // order, which can differ between writes. The reader puts each pair back by key, so that
        // order does not matter.
        out.writeInt(appStats.size());
        for (Map.Entry<Integer,AppStatBean> entry : appStats.entrySet())
            {
            out.writeInt(entry.getKey());
            entry.getValue().writeToParcel(out,flags);
            }
        out.writeInt(kernelWakelocks.size());
        for (Map.Entry<String,KernelLockBean> entry : kernelWakelocks.entrySet())
            {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out,flags);
            }
        out.writeDouble(averageCostPerByte);
        out.writeByte((byte) (onBattery ? 1 : 0));
        out.writeLong(batLevel);
        out.writeLong(batStartLevel);
        out.writeLong(currBatLevel);
        out.writeLong(batLevelSinceCharged);
        out.writeLong(estTimeLeftMs);
        out.writeLong(estTimeLeftRollingMs);
        out.writeLong(estTimeLeftRollingCalcTimeMs);
        out.writeLong(estTimeLeftActiveMs);
        out.writeLong(estTimeLeftTalkMs);
        out.writeLong(currentInMA);
        }

    @Override
    public int describeContents()
        {
        return 0;
        }

    public static final Parcelable.Creator<StatBean> CREATOR = new Parcelable.Creator<StatBean>()
        {
        @Override
        public StatBean createFromParcel(Parcel source)
            {
            // A parcel from a newer format becomes an empty default bean; the error is only logged.
            StatBean bean = null;
            try
                {
                bean = new StatBean(source);
                }
            catch (InstantiationException e)
                {
                Log.e(StatBean.class.getSimpleName(),"Error instantiating StatBean from parcel: " + e.getMessage(),e);
                bean = new StatBean();
                }
            return bean;
            }

        @Override
        public StatBean[] newArray(int size)
            {
            return new StatBean[size];
            }
        };

    /**
     * Saves this bean as a marshalled Parcel in the app's files dir. A failed write deletes the
     * file, so a partly written one is never read back.
     */
    public void writeToFile(Context context, String filename)
        {
        FileOutputStream fos = null;
        try
            {
            // Builds and marshalls the whole parcel before the file is opened. The Parcel goes
            // back to the pool right after marshall has produced its byte array.
            Parcel pcl = Parcel.obtain();
            writeToParcel(pcl,0);
            byte buf[] = pcl.marshall();
            pcl.recycle();
            // Without MODE_APPEND, openFileOutput replaces any existing file of that name.
            // MODE_PRIVATE leaves the file readable by this app only.
            fos = context.openFileOutput(filename,Context.MODE_PRIVATE);
            fos.write(buf);
            }
        catch (Exception ex)
            {
            Log.e(NotifyingService.TAG,"Exception writing StatBean to file " + filename,ex);
            // This deletion also runs when building the parcel throws before the file is opened,
            // so a file from an earlier save under that name is removed as well.
            context.deleteFile(filename);
            }
        catch (Error ex)
            {
            Log.e(NotifyingService.TAG,"Error writing StatBean to file " + filename,ex);
            context.deleteFile(filename);
            }
        finally
            {
            // The stream is closed in finally. A failure while closing is ignored, so in that case
            // the file is kept and nothing is logged.
            if (fos != null)
                {
                try
                    {
                    fos.close();
                    }
                catch (IOException ignored)
                    {
                    }
                }
            }
        }

    /**
     * Reads a bean saved by writeToFile from the app's files dir; a missing or unreadable file
     * gives null.
     */
    public static StatBean readFromFile(Context context, String filename)
        {
        StatBean retval = null;
        FileInputStream fis = null;
        // Obtained outside the try so that finally can recycle it on every path.
        Parcel pcl = Parcel.obtain();
        try
            {
            fis = new FileInputStream(new File(context.getFilesDir(),filename));
            int pos = 0;
            byte buf[] = new byte[16 * 1024];   // grows when full
            int numofBytes;
            while ((numofBytes = fis.read(buf,pos,buf.length - pos)) != -1)
                {
                pos += numofBytes;
                // The buffer must grow as soon as it fills, because a read asking for 0 bytes
                // returns 0 rather than -1 and the loop would never end. Example: a 40000-byte
                // file fills 16384 bytes and grows to 32768, fills again and grows to 65536, then
                // reads the last 7232 bytes and gets -1.
                if (pos >= buf.length)
                    buf = Arrays.copyOf(buf,buf.length * 2);
                }
            pcl.unmarshall(buf,0,pos);
            // After unmarshall the read position sits at the end of the data, so it must be reset
            // before the fields are read.
            pcl.setDataPosition(0);
            // Calls the constructor directly rather than CREATOR. A file with a newer version
            // therefore throws InstantiationException, which the generic catch below turns into
            // null instead of an empty bean.
            retval = new StatBean(pcl);
            }
        catch (FileNotFoundException fnfex)
            {
            // An absent file is expected, so it is logged at debug level only and the result stays
            // null.
            Log.d(NotifyingService.TAG,"StatBean file not found: " + filename);
            }
        catch (Exception ex)
            {
            Log.e(NotifyingService.TAG,"Exception reading StatBean from file " + filename,ex);
            }
        catch (Error ex)
            {
            Log.e(NotifyingService.TAG,"Error reading StatBean from file " + filename,ex);
            }
        finally
            {
            pcl.recycle();
            if (fis != null)
                {
                try
                    {
                    fis.close();
                    }
                catch (IOException ignored)
                    {
                    }
                }
            }
        return retval;
        }

    /**
     * Returns a new bean holding current minus reference for every counter, app and kernel
     * wakelock, and modifies neither input. Apps and wakelocks found only in current keep their
     * totals; the state fields (levels, flags, estimates, current) come from current.
     */
    public static StatBean diffBean(StatBean current, StatBean reference)
        {
        // Starts from a default bean, so anything not assigned below keeps its default. The two
        // maps start empty and are filled from the current bean's keys.
        StatBean diff = new StatBean();

        diff.createTimeMs = current.createTimeMs;
        diff.isBasedOnAndroidStats = current.isBasedOnAndroidStats;
        diff.isBasedOnAndroidStatsForApps = current.isBasedOnAndroidStatsForApps;
        diff.isEmpty = current.isEmpty;
        // Counters subtract without clamping. A screen-on time of 900000 ms against 300000 ms
        // gives 600000 ms, and a larger reference gives a negative value.
        diff.powerSince = current.powerSince - reference.powerSince;
        diff.powerSinceUnplugged = current.powerSinceUnplugged - reference.powerSinceUnplugged;
        diff.batRealtimeSinceMs = current.batRealtimeSinceMs - reference.batRealtimeSinceMs;
        diff.batRealtimeSinceUnpluggedMs = current.batRealtimeSinceUnpluggedMs - reference.batRealtimeSinceUnpluggedMs;
        diff.phoneOnMs = current.phoneOnMs - reference.phoneOnMs;
        diff.phoneOnPower = current.phoneOnPower - reference.phoneOnPower;
        // The arrays go through diffArray, which keeps the current array's length.
        diff.phoneRadioOnMs = diffArray(current.phoneRadioOnMs,reference.phoneRadioOnMs);
        diff.phoneRadioOnPower = diffArray(current.phoneRadioOnPower,reference.phoneRadioOnPower);
        diff.phoneRadioScanningMs = current.phoneRadioScanningMs - reference.phoneRadioScanningMs;
        diff.phoneRadioScanningPower = current.phoneRadioScanningPower - reference.phoneRadioScanningPower;
        diff.screenOnMs = current.screenOnMs - reference.screenOnMs;
        diff.screenOnUnpluggedMs = current.screenOnUnpluggedMs - reference.screenOnUnpluggedMs;
        diff.screenOnBrightnessMs = diffArray(current.screenOnBrightnessMs,reference.screenOnBrightnessMs);
        diff.screenDozeMs = current.screenDozeMs - reference.screenDozeMs;
        diff.screenDozeUnpluggedMs = current.screenDozeUnpluggedMs - reference.screenDozeUnpluggedMs;
        diff.screenOnPower = current.screenOnPower - reference.screenOnPower;
        diff.screenOnPowerBrightnessMs = diffArray(current.screenOnPowerBrightnessMs,reference.screenOnPowerBrightnessMs);
        diff.dischargeScreenOn = current.dischargeScreenOn - reference.dischargeScreenOn;
        diff.dischargeScreenOff = current.dischargeScreenOff - reference.dischargeScreenOff;
        diff.dischargeScreenDoze = current.dischargeScreenDoze - reference.dischargeScreenDoze;
        diff.dozeTimeLightMs = current.dozeTimeLightMs - reference.dozeTimeLightMs;
        diff.dozeTimeLightUnpluggedMs = current.dozeTimeLightUnpluggedMs - reference.dozeTimeLightUnpluggedMs;
        diff.dozeCountLight = current.dozeCountLight - reference.dozeCountLight;
        diff.dozeTimeLightIncludingMaintenanceMs = current.dozeTimeLightIncludingMaintenanceMs - reference.dozeTimeLightIncludingMaintenanceMs;
        diff.dozeTimeLightIncludingMaintenanceUnpluggedMs = current.dozeTimeLightIncludingMaintenanceUnpluggedMs - reference.dozeTimeLightIncludingMaintenanceUnpluggedMs;
        diff.dozeCountLightIncludingMaintenance = current.dozeCountLightIncludingMaintenance - reference.dozeCountLightIncludingMaintenance;
        diff.dozeTimeMs = current.dozeTimeMs - reference.dozeTimeMs;
        diff.dozeTimeUnpluggedMs = current.dozeTimeUnpluggedMs - reference.dozeTimeUnpluggedMs;
        diff.dozeCount = current.dozeCount - reference.dozeCount;
        diff.dozeTimeIncludingMaintenanceMs = current.dozeTimeIncludingMaintenanceMs - reference.dozeTimeIncludingMaintenanceMs;
        diff.dozeTimeIncludingMaintenanceUnpluggedMs = current.dozeTimeIncludingMaintenanceUnpluggedMs - reference.dozeTimeIncludingMaintenanceUnpluggedMs;
        diff.dozeCountIncludingMaintenance = current.dozeCountIncludingMaintenance - reference.dozeCountIncludingMaintenance;
        diff.wifiOnMs = current.wifiOnMs - reference.wifiOnMs;
        diff.wifiOnPower = current.wifiOnPower - reference.wifiOnPower;
        diff.wifiBytesSent = current.wifiBytesSent - reference.wifiBytesSent;
        diff.wifiBytesReceived = current.wifiBytesReceived - reference.wifiBytesReceived;
        diff.mobileBytesSent = current.mobileBytesSent - reference.mobileBytesSent;
        diff.mobileBytesReceived = current.mobileBytesReceived - reference.mobileBytesReceived;
        diff.nonAppBytes = current.nonAppBytes - reference.nonAppBytes;
        diff.phoneRadioDataOnMs = current.phoneRadioDataOnMs - reference.phoneRadioDataOnMs;
        diff.phoneRadioDataOnPower = current.phoneRadioDataOnPower - reference.phoneRadioDataOnPower;
        diff.heldAwakeTimeMs = current.heldAwakeTimeMs - reference.heldAwakeTimeMs;
        diff.heldAwakeTimeUnpluggedMs = current.heldAwakeTimeUnpluggedMs - reference.heldAwakeTimeUnpluggedMs;
        diff.heldAwakeTimePower = current.heldAwakeTimePower - reference.heldAwakeTimePower;
        diff.bluetoothOnMs = current.bluetoothOnMs - reference.bluetoothOnMs;
        diff.bluetoothOnPower = current.bluetoothOnPower - reference.bluetoothOnPower;
        diff.bluetoothPingMs = current.bluetoothPingMs - reference.bluetoothPingMs;
        diff.bluetoothPingPower = current.bluetoothPingPower - reference.bluetoothPingPower;
        diff.appUsagePower = current.appUsagePower - reference.appUsagePower;
        diff.appUsagePowerCpuForeground = current.appUsagePowerCpuForeground - reference.appUsagePowerCpuForeground;

        // Only the current bean's keys are visited, so an app found only in the reference is
        // absent from the result. An app with no reference entry is stored as the very object
        // current holds, so editing it through the diff also changes current.
        for (Map.Entry<Integer,AppStatBean> entry : current.appStats.entrySet())
            {
            AppStatBean referenceApp = reference.appStats.get(entry.getKey());
            diff.appStats.put(entry.getKey(),referenceApp == null ? entry.getValue() : entry.getValue().diffBean(referenceApp));
            }
        // Kernel wakelocks are paired by name the same way. One with no reference entry is the
        // same object as in current.
        for (Map.Entry<String,KernelLockBean> entry : current.kernelWakelocks.entrySet())
            {
            KernelLockBean referenceLock = reference.kernelWakelocks.get(entry.getKey());
            diff.kernelWakelocks.put(entry.getKey(),referenceLock == null ? entry.getValue() : entry.getValue().diffBean(referenceLock));
            }

        // From here on, values are state copied from the current bean rather than differences.
        diff.averageCostPerByte = current.averageCostPerByte;
        diff.onBattery = current.onBattery;
        diff.batLevel = current.batLevel;
        diff.batStartLevel = current.batStartLevel;
        diff.currBatLevel = current.currBatLevel;
        diff.batLevelSinceCharged = current.batLevelSinceCharged;
        diff.estTimeLeftMs = current.estTimeLeftMs;
        diff.estTimeLeftRollingMs = current.estTimeLeftRollingMs;
        diff.estTimeLeftRollingCalcTimeMs = current.estTimeLeftRollingCalcTimeMs;
        diff.estTimeLeftActiveMs = current.estTimeLeftActiveMs;
        diff.estTimeLeftTalkMs = current.estTimeLeftTalkMs;
        diff.currentInMA = current.currentInMA;
        return diff;
        }

    /**
     * Example: current {5, 7, 9} minus reference {2, 3} gives {3, 4, 9}. Elements past the end of
     * the reference keep their current values, and reference elements past the end of current are
     * ignored.
     */
    private static long[] diffArray(long[] current, long[] reference)
        {
        long[] diff = Arrays.copyOf(current,current.length);
        for (int i = 0;i < Math.min(current.length,reference.length);i++)
            diff[i] -= reference[i];
        return diff;
        }

    /**
     * The same rule for doubles: the result has the current array's length, and only the
     * overlapping slots are subtracted.
     */
    private static double[] diffArray(double[] current, double[] reference)
        {
        double[] diff = Arrays.copyOf(current,current.length);
        for (int i = 0;i < Math.min(current.length,reference.length);i++)
            diff[i] -= reference[i];
        return diff;
        }

    /**
     * One point of the battery history: the app's own items and the ones taken from Android's
     * history share this class. The state bits use Android's BatteryStats layout.
     */
    public static class HistoryItem implements Parcelable, Comparable<HistoryItem>
        {
        /**
         * Which optional blocks the parcel being read carries; StatTrackerBean sets them from its
         * file version before reading the list. Items are always written with every block.
         */
        public static boolean INCLUDES_ORIG_STAT_TIME = false;
        /**
         * These flags are static, so they apply to every HistoryItem read in the process until
         * changed. Reading this class's own output needs all three true, since writeToParcel
         * writes every block. With one of them false, its bytes are taken by the next field read.
         */
        public static boolean INCLUDES_STATE2_2 = false;
        public static boolean INCLUDES_CPU_DATA = false;

        /**
         * A field is extracted as (states & MASK) >> SHIFT. The mask here is 0x38, so a states
         * value of 0x28 gives 5.
         */
        public static final int STATE_SIGNAL_STRENGTH_SHIFT = 3;
        public static final int STATE_SIGNAL_STRENGTH_MASK = 0x7 << STATE_SIGNAL_STRENGTH_SHIFT;
        /**
         * A three-bit field at bit 6, masked by 0x1C0 and extracted the same way.
         */
        public static final int STATE_PHONE_STATE_SHIFT = 6;
        public static final int STATE_PHONE_STATE_MASK = 0x7 << STATE_PHONE_STATE_SHIFT;
        // app-specific bits, free in Android's layout
        public static final int STATE_UNUSED_FLAG = 1 << 14;
        /**
         * Bits 14 and 15 are set and tested by the app itself.
         */
        public static final int STATE_CPU_INFO_ONLY_FLAG = 1 << 15;
        // The charts test the in-call bit with this constant in states2 as well, so it equals
        // STATE2_PHONE_IN_CALL_FLAG.
        public static final int STATE_PHONE_IN_CALL_FLAG = 1 << 23;
        /**
         * Single-bit flags are tested with (states & FLAG) != 0.
         */
        public static final int STATE_SCREEN_DOZE_FLAG = 1 << 18;
        public static final int STATE_SCREEN_ON_FLAG = 1 << 20;
        public static final int STATE_GPS_ON_FLAG = 1 << 29;
        public static final int STATE_WAKE_LOCK_FLAG = 1 << 30;
        /**
         * The wifi supplicant state occupies the low four bits of states2.
         */
        public static final int STATE2_WIFI_SUPPL_STATE_SHIFT = 0;
        public static final int STATE2_WIFI_SUPPL_STATE_MASK = 0xF << STATE2_WIFI_SUPPL_STATE_SHIFT;
        public static final int STATE2_PHONE_IN_CALL_FLAG = 1 << 23;
        public static final int STATE2_DEVICE_IDLE_SHIFT = 25;
        public static final int STATE2_DEVICE_IDLE_MASK = 0x3 << STATE2_DEVICE_IDLE_SHIFT;
        /**
         * The value 2 placed in the two-bit device-idle field. (states2 & STATE2_DEVICE_IDLE_MASK)
         * == STATE2_DEVICE_IDLE_FLAG tests for exactly that value, while a bare & with this flag
         * also matches a field value of 3.
         */
        public static final int STATE2_DEVICE_IDLE_FLAG = 2 << STATE2_DEVICE_IDLE_SHIFT;
        public static final int STATE2_WIFI_ON_FLAG = 1 << 28;

        public long time = 0;                   // wall clock, ms
        public byte batteryLevel = 0;           // percent, 0 means no battery data
        public byte batteryPlugType = 0;        // 0 means on battery
        public short batteryTemperature = 0;    // tenths of a degree C
        /**
         * Bit sets laid out by the constants above. same() compares both of them.
         */
        public int states = 0;
        public int states2 = 0;
        public int[] cpuSpeedTimesCs = new int[0];  // time at each cpu0 speed, in time_in_state order
        public int cpuTimeRunningCs = 0;
        public int cpuTimeIdleCs = 0;
        public boolean mIsBuiltInHistoryItem = false;

        /**
         * Only the built-in flag is set. cpuSpeedTimesCs starts as an empty array, not null, so
         * its length can be read without a null check.
         */
        public HistoryItem(boolean isBuiltIn)
            {
            mIsBuiltInHistoryItem = isBuiltIn;
            }

        /**
         * Copies every field. The CPU speed array is cloned so that the copy and the source can
         * change their arrays independently.
         */
        public HistoryItem(HistoryItem src)
            {
            time = src.time;
            batteryLevel = src.batteryLevel;
            batteryPlugType = src.batteryPlugType;
            batteryTemperature = src.batteryTemperature;
            states = src.states;
            states2 = src.states2;
            cpuSpeedTimesCs = src.cpuSpeedTimesCs.clone();
            cpuTimeRunningCs = src.cpuTimeRunningCs;
            cpuTimeIdleCs = src.cpuTimeIdleCs;
            mIsBuiltInHistoryItem = src.mIsBuiltInHistoryItem;
            }

        /**
         * Field order must match writeToParcel; each optional block is read only when its flag is
         * set.
         */
        public HistoryItem(Parcel in)
            {
            batteryLevel = in.readByte();
            batteryPlugType = in.readByte();
            // The temperature is written as an int and narrowed back to short here. A value of
            // 315, meaning 31.5 °C in this field's unit, comes back unchanged.
            batteryTemperature = (short) in.readInt();
            states = in.readInt();
            mIsBuiltInHistoryItem = in.readByte() != 0;
            if (INCLUDES_ORIG_STAT_TIME)
                time = in.readLong();
            if (INCLUDES_STATE2_2)
                states2 = in.readInt();
            if (INCLUDES_CPU_DATA)
                {
                // createIntArray returns null for a stored length of -1, which is what
                // writeIntArray writes for a null array. It is mapped to an empty array so the
                // field stays non-null.
                int[] cpuTimes = in.createIntArray();
                cpuSpeedTimesCs = cpuTimes == null ? new int[0] : cpuTimes;
                cpuTimeRunningCs = in.readInt();
                cpuTimeIdleCs = in.readInt();
                }
            }

        /**
         * True when the battery data and the states match; time and CPU data are not compared.
         */
        public boolean same(HistoryItem o)
            {
            // A null argument gives false. Two items with equal level, plug type, temperature and
            // both state words count as the same even when their times or CPU data differ.
            return o != null && batteryLevel == o.batteryLevel && batteryPlugType == o.batteryPlugType
                    && batteryTemperature == o.batteryTemperature && states == o.states && states2 == o.states2;
            }

        @Override
        public int compareTo(HistoryItem o)
            {
            // Ascending by wall-clock time. Items stamped in the same millisecond compare equal
            // whatever their states.
            return Long.compare(time,o.time);
            }

        @Override
        public int describeContents()
            {
            return 0;
            }

        @Override
        public void writeToParcel(Parcel out, int flags)
            {
            // Writes every optional block, after the five fixed fields, in the order the reader
            // checks them: time, states2, the CPU array, then running and idle times.
            out.writeByte(batteryLevel);
            out.writeByte(batteryPlugType);
            out.writeInt(batteryTemperature);
            out.writeInt(states);
            out.writeByte((byte) (mIsBuiltInHistoryItem ? 1 : 0));
            out.writeLong(time);
            out.writeInt(states2);
            // writeIntArray writes the length and then the elements, the layout createIntArray
            // expects on the reading side.
            out.writeIntArray(cpuSpeedTimesCs);
            out.writeInt(cpuTimeRunningCs);
            out.writeInt(cpuTimeIdleCs);
            }

        public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>()
            {
            @Override
            public HistoryItem createFromParcel(Parcel source)
                {
                return new HistoryItem(source);
                }

            @Override
            public HistoryItem[] newArray(int size)
                {
                return new HistoryItem[size];
                }
            };

        @Override
        public String toString()
            {
            // The state words are printed in hex so that the bit layout above can be read off
            // directly.
            return "HistoryItem[time: " + time + ", level: " + batteryLevel + ", plug: " + batteryPlugType
                    + ", temp: " + batteryTemperature + ", states: " + Integer.toHexString(states)
                    + ", states2: " + Integer.toHexString(states2) + ", cpuSpeedTimesCs: " + Arrays.toString(cpuSpeedTimesCs)
                    + ", cpuRunning: " + cpuTimeRunningCs + ", cpuIdle: " + cpuTimeIdleCs
                    + ", builtIn: " + mIsBuiltInHistoryItem + "]";
            }
        }
}
