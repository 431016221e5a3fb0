/*
 * Reads the battery current in milliamps, trying sources in a fixed order and stopping at the
 * first usable value. The order is the BatteryManager average-current property, then the
 * current_avg or current_now extras of the latest battery intent held by NotifyingService, then
 * the BatteryManager current-now property, then sysfs files under /sys/class/power_supply holding
 * either a bare number or key/value text. Static flags remember sources that failed so later calls
 * in the same process skip them, and the sysfs probe runs only once. Long.MIN_VALUE means no
 * current is available.
 */
package com.pellelix.bbm.lib;

import android.content.Intent;
import android.os.BatteryManager;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatteryCurrentUtilities {
    /**
     * Sysfs paths whose first line is the current as a plain number, kept in probe order, which is
     * also the order they are read.
     */
    private static List fileNameContainingValue = new ArrayList();
    /**
     * Text files whose lines pair a key prefix with the current; both paths share the single key
     * list below.
     */
    private static List keyPairFileNameContainingValue = new ArrayList();
    /**
     * Line prefixes searched in the key/value files; for each line the keys are tried in this
     * order and the first with a non-zero value wins.
     */
    private static List keyForValuePair = new ArrayList();
    /**
     * Once set, getCurrentInMA returns Long.MIN_VALUE immediately, skipping even the
     * BatteryManager and intent sources.
     */
    private static boolean cantObtainCurrentDataOnThisDevice = false;
    /**
     * Set only when the current-now property returns Long.MIN_VALUE; a zero does not set it, so
     * the property is tried again on later calls.
     */
    private static boolean cantObtainLollipopBuiltInCurrentOnThisDevice = false;
    /**
     * Once set, battery intent extras are never consulted again in this process, even after a
     * newer intent arrives.
     */
    private static boolean cantObtainCurrentViaBatteryIntent = false;

    private static boolean checkedForFiles = false;

    /**
     * Fills the path and key lists once per process; the flag is set before probing, so files that
     * appear or become readable later are never added.
     */
    private static void checkForFiles() {
        if (!checkedForFiles) {
            checkedForFiles = true; //Do this check only once (this doesn't change).

            File tmpFile;
            tmpFile = new File("/sys/class/power_supply/cn/current_now");
            if (tmpFile.exists() && tmpFile.canRead())
                fileNameContainingValue.add("/sys/class/power_supply/cn/current_now");

            tmpFile = new File("/sys/class/power_supply/battery/current_now");
            if (tmpFile.exists() && tmpFile.canRead())
                fileNameContainingValue.add("/sys/class/power_supply/battery/current_now");

            tmpFile = new File("/sys/class/power_supply/battery/batt_current_now");
            if (tmpFile.exists() && tmpFile.canRead())
                fileNameContainingValue.add("/sys/class/power_supply/battery/batt_current_now");

            tmpFile = new File("/sys/class/power_supply/battery/batt_current_adc");
            if (tmpFile.exists() && tmpFile.canRead())
                fileNameContainingValue.add("/sys/class/power_supply/battery/batt_current_adc");

            tmpFile = new File("/sys/class/power_supply/battery/batt_current");
            if (tmpFile.exists() && tmpFile.canRead())
                fileNameContainingValue.add("/sys/class/power_supply/battery/batt_current");

            tmpFile = new File("/sys/class/power_supply/android-battery/current_now");
            if (tmpFile.exists() && tmpFile.canRead()) {
                fileNameContainingValue.add("/sys/class/power_supply/android-battery/current_now");
            }

            tmpFile = new File("/sys/class/power_supply/battery/batt_attr_text");
            if (tmpFile.exists() && tmpFile.canRead()) {
                keyPairFileNameContainingValue.add("/sys/class/power_supply/battery/batt_attr_text");
                keyForValuePair.add("I_MBAT:");
                keyForValuePair.add("IBAT(uA):");
                keyForValuePair.add("batt_current:");
                keyForValuePair.add("batt_discharge_current:");
            }

            tmpFile = new File("/sys/class/power_supply/battery/smem_text");
            if (tmpFile.exists() && tmpFile.canRead()) {
                keyPairFileNameContainingValue.add("/sys/class/power_supply/battery/smem_text");
                // Keeps the four keys from being added twice when both key/value files exist.
                if (keyForValuePair.size() < 1) {
                    keyForValuePair.add("I_MBAT:");
                    keyForValuePair.add("IBAT(uA):");
                    keyForValuePair.add("batt_current:");
                    keyForValuePair.add("batt_discharge_current:");
                }
            }
        }
    }

    public static long getCurrentInMA(BatteryManager batteryManager, final IBatteryStatsService batteryStatsService) {
        if (cantObtainCurrentDataOnThisDevice) return Long.MIN_VALUE;

        //Try Lollipop way first
        long returnVal = Long.MIN_VALUE;
        long nowVal = Long.MIN_VALUE;
        if (!cantObtainLollipopBuiltInCurrentOnThisDevice && batteryManager != null) {
            // Long.MIN_VALUE is BatteryManager's answer for an unsupported property, and zero is
            // also treated as invalid, so either falls through to the next source.
            returnVal = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            if (isBatteryCurrentValid(returnVal)) {
                long massaged = massageCurrent(returnVal);
                Log.d(NotifyingService.TAG, "Current (avg) retrieved from built-in property: " + massaged + "(" + returnVal + ")");
                return massaged;
            }
            //Try 'now' variant (since 'average' didn't work)
            nowVal = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // nowVal is only read here and used after the intent check, so the intent's extras
            // take priority over the built-in now property.
            if (nowVal == Long.MIN_VALUE) {
                cantObtainLollipopBuiltInCurrentOnThisDevice = true;
            }
        }

        if (!cantObtainCurrentViaBatteryIntent && NotifyingService.LATEST_BATTERY_INTENT != null) {
            returnVal = NotifyingService.LATEST_BATTERY_INTENT.getLongExtra("current_avg", Long.MIN_VALUE);
            String attribute = "current_avg";
            long intentNowVal = Long.MIN_VALUE;

            // The now extra is read only when the average is invalid, and the attribute name is
            // switched so the log names the extra actually used.
            if (!isBatteryCurrentValid(returnVal)) {
                intentNowVal = NotifyingService.LATEST_BATTERY_INTENT.getLongExtra("current_now", Long.MIN_VALUE);
                attribute = "current_now";
            }

            if (isBatteryCurrentValid(returnVal) || isBatteryCurrentValid(intentNowVal)) {
                long rawVal = isBatteryCurrentValid(returnVal) ? returnVal : intentNowVal;
                long massaged = massageCurrent(rawVal);
                Log.d(NotifyingService.TAG, "Current retrieved from " + attribute + " in battery intent: " + massaged + "(" + rawVal + ")");
                return massaged;
            }
            // Reached when neither extra held a valid value.
            cantObtainCurrentViaBatteryIntent = true;
        }


        //Try the built-in 'now' property second
        if (isBatteryCurrentValid(nowVal)) {
            long massaged = massageCurrent(nowVal);
            Log.d(NotifyingService.TAG, "Current (now) retrieved from built-in property: " + massaged + "(" + nowVal + ")");
            return massaged;
        }


        //Nope - try the old way
        checkForFiles();

        //If no files, then indicate unable to get current.
        if (fileNameContainingValue.size() < 1 && keyPairFileNameContainingValue.size() < 1) {
            // Reached only after every earlier source failed and no sysfs file exists; caching
            // this makes all later calls return at once.
            cantObtainCurrentDataOnThisDevice = true;
            return Long.MIN_VALUE;
        }

        //OK, try and iterate over the array one by one.
        Iterator it = fileNameContainingValue.iterator();
        while (it.hasNext()) {
            String currentFileName = (String) it.next();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(currentFileName));
                String line;
                try {
                    line = reader.readLine();
                } finally {
                    // The reader is closed before parsing, so a bad value cannot leave the file
                    // open.
                    reader.close();
                }

                // An empty file gives a null line and parseLong then throws; the catch below logs
                // it and the next path is tried.
                long valueRead = Long.parseLong(line);
                // A zero reading counts as no data and the next path is tried.
                if (valueRead == 0) continue;

                long massaged = massageCurrent(valueRead);
                Log.d(NotifyingService.TAG, "Current retrieved from: " + currentFileName + ": " + massaged + "(" + valueRead + ")");
                return massaged;
            } catch (Exception e) {
                Log.d(NotifyingService.TAG, "Exception reading: " + fileNameContainingValue, e);
            }
        }

        //Handling of key/value text files that contain current
        //Iterate over possible files
        boolean foundValue = false;
        // Reached when no plain file gave a non-zero number; each file is scanned line by line,
        // and each line is checked against every key in order.
        Iterator fileIterator = keyPairFileNameContainingValue.iterator();
        while (fileIterator.hasNext()) {
            BufferedReader reader = null;
            String currentFileName = "";
            try {
                reader = new BufferedReader(new FileReader((currentFileName = (String) fileIterator.next())));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    Iterator checkIterator = keyForValuePair.iterator();
                    //Seek proper line
                    while (checkIterator.hasNext()) {
                        String currentKey = (String) checkIterator.next();
                        try {
                            if (line.startsWith(currentKey)) {
                                // For the line 'IBAT(uA): 1234;' the key 'IBAT(uA):' leaves
                                // '1234;', the trailing semicolon is removed, and the value 1234
                                // becomes 1 mA by integer division; a value that is only ';' is
                                // kept, fails to parse, and the catch absorbs it.
                                String valueFromLine = line.substring(currentKey.length()).trim();
                                if (valueFromLine.length() > 1 && valueFromLine.endsWith(";"))
                                    valueFromLine = valueFromLine.substring(0, valueFromLine.length() - 1);
                                returnVal = Long.parseLong(valueFromLine);
                                if (Math.abs(returnVal) > 0) {
                                    // Key/value files use a 1000 threshold rather than
                                    // massageCurrent's 5000, so 1500 here becomes 1 while the same
                                    // reading from a plain file stays 1500.
                                    if (Math.abs(returnVal) > 1000) returnVal /= 1000; //Convert from uAmps to mAmps
                                    Log.d(NotifyingService.TAG, "Current retrieved from: " + currentFileName + " with key " + currentKey + ": " + returnVal);
                                    foundValue = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.d(NotifyingService.TAG, "Exception reading: " + fileNameContainingValue, e);
                        }
                    }

                    if (foundValue) break;
                }

                // Breaking inside the try still runs the finally, so the reader is closed before
                // leaving the loop.
                if (foundValue) break;
            } catch (Exception e) {
                Log.d(NotifyingService.TAG, "Exception reading: " + fileNameContainingValue, e);
            } finally {
                if (reader != null) try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    Log.e(NotifyingService.TAG, "Exception closing buffer", e);
                }
            }

            if (foundValue) break;
        }

        // Overwrites leftovers from earlier sources or parsed zeros, so when files exist but none
        // yields a non-zero value the result is 0 rather than Long.MIN_VALUE.
        if (!foundValue) returnVal = 0;

        return returnVal;
    }

    /**
     * Long.MIN_VALUE marks an unsupported or missing value and zero counts as no reading; negative
     * and positive currents are both accepted.
     */
    public static boolean isBatteryCurrentValid(long batteryCurrent) {
        return (batteryCurrent != Long.MIN_VALUE && batteryCurrent != 0);
    }

    /**
     * Any magnitude above 5000 is taken as microamps and divided by 1000 with the sign kept, so
     * -350000 becomes -350 while 4800 is returned unchanged as milliamps.
     */
    private static long massageCurrent(long currRetrieved) {
        long currToUse = currRetrieved;
        if (Math.abs(currToUse) > 5000) currToUse /= 1000; //Going to switch to mAmps for these...
        return currToUse;
    }
}
