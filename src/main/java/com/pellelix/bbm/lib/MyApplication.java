/*
 * Applies a user-chosen app language on top of the device locale and keeps a static reference to
 * the running application. At startup it also forces the overflow menu button on LG devices
 * through reflection, and it builds an analytics tracker on demand. The locale field is the shared
 * state: onCreate sets it or clears it, setLocale replaces it, and onConfigurationChanged
 * reapplies it only while it is non-null. getInstance returns null until onCreate has run.
 */
package com.pellelix.bbm.lib;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pellelix.bbm.pro.R;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Field;
import java.util.Locale;

public class MyApplication extends MultiDexApplication  {
 
    /**
     * Assigned in onCreate, so it is null before the application has been created.
     */
    private static MyApplication singleton;

    /**
     * Language override to reapply on configuration changes; null means the device locale is used
     * unchanged.
     */
    private Locale locale = null;

    /**
     * Created lazily by getDefaultTracker while holding the lock on this.
     */
    private Tracker mTracker;
 
    public static MyApplication getInstance(){
        return singleton;
    }
 
    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/pellelix/bbm/lib/MyApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        singleton = this;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(singleton);
        String deviceLangPreference = settings.getString("preferences_override_languages", "default");
        // The preference value is split at the underscore, so "en_US" gives language "en" and
        // country "US", while "fr" gives language "fr" and an empty country.
        String[] parts = deviceLangPreference.split("_");
        locale = new Locale(parts[0],parts.length > 1 ? parts[1] : "");  //We separate language and country
        // Both language and country must match for the override to count as redundant. With device
        // en_US and preference "en", the countries "" and "US" differ, so the override is applied.
        boolean deviceLangEqualsAppLang = Resources.getSystem().getConfiguration().locale.getLanguage().equals(locale.getLanguage());
        deviceLangEqualsAppLang &= Resources.getSystem().getConfiguration().locale.getCountry().equals(locale.getCountry());

        // Clearing locale here means onConfigurationChanged will not reapply anything later.
        if ("default".equals(deviceLangPreference) || "".equals(deviceLangPreference) || deviceLangEqualsAppLang) {
            locale = null;
        } else {
            try {
                // The current resources configuration is changed in place and then pushed back
                // with updateConfiguration. On any failure locale is cleared, so later
                // configuration changes do not retry.
                Locale.setDefault(locale);
                Configuration configuration = singleton.getBaseContext().getResources().getConfiguration();
                configuration.locale = locale;
                configuration.setLayoutDirection(locale);
                singleton.getBaseContext().getResources().updateConfiguration(configuration,singleton.getBaseContext().getResources().getDisplayMetrics());
             }catch (Exception err){
                Log.e(NotifyingService.TAG,"Failed to set locale...", err);
                locale = null;
            }
        }

        // Only manufacturers whose name contains "LGE" are affected, and only when no overflow
        // button is shown. getDeclaredField throws when the field is absent, and that case is
        // caught below.
        if (!Utilities.showsOverflowMenuButton(singleton)) {
            if (Build.MANUFACTURER.contains("LGE")) {
                try {
                    ViewConfiguration config = ViewConfiguration.get(singleton);
                    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                    if (menuKeyField != null) {
                        menuKeyField.setAccessible(true);
                        menuKeyField.setBoolean(config, false);
                    }
                    // The log call that follows re-runs showsOverflowMenuButton, so it reports the
                    // result after the override.
                    Utilities.SHOW_OVERFLOW_ICON_CHECKED = false; //Make it reload...
                    Log.d(NotifyingService.TAG, "Overriding overflow menu button setting..." + Utilities.showsOverflowMenuButton(singleton));

                }catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    public Tracker getDefaultTracker() {
        synchronized (this) {
            // The tracker is built only outside the "com.pellelix.bbm.pro" package. The null check
            // inside the lock ensures that concurrent callers create only one tracker.
            if (!"com.pellelix.bbm.pro".equals(this.getBaseContext().getPackageName()) && mTracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String appUniqueID = prefs.getString("appUniqueId3", "");
                boolean freeSendOnOptIn = prefs.getBoolean("preferences_send_anon_stats", true);
                // A non-free build is always opted out. A free build is opted out only when
                // "preferences_send_anon_stats" is false, and that preference defaults to true.
                analytics.setAppOptOut(!(!Utilities.isFreeVersion(this) ? false : freeSendOnOptIn));
                mTracker = analytics.newTracker(R.xml.global_tracker);
                mTracker.enableAutoActivityTracking(true);
                analytics.enableAutoActivityReports(this);
                mTracker.enableExceptionReporting(true);

                // Custom dimensions 1 to 3 carry the manufacturer, the model and the stored unique
                // id, which is "" when unset.
                mTracker.set("&cd1", Build.MANUFACTURER);
                mTracker.set("&cd2", Build.MODEL);
                mTracker.set("&cd3", appUniqueID);
            }
        }

        // This is null for the "com.pellelix.bbm.pro" package.
        return mTracker;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            // The override is written back into the resources only after super has handled
            // newConfig, and only while locale is non-null. A failure clears it for good.
            if (locale != null) {
                Locale.setDefault(locale);
            }
            super.onConfigurationChanged(newConfig);
            if (locale != null) {
                try {
                    Configuration configuration = getBaseContext().getResources().getConfiguration();
                    configuration.locale = locale;
                    configuration.setLayoutDirection(locale);
                    getBaseContext().getResources().updateConfiguration(configuration,getBaseContext().getResources().getDisplayMetrics());
                }catch (Exception err){
                    Log.e(NotifyingService.TAG,"Failed to set locale...", err);
                    locale = null;
                }
            }
    }

    /**
     * Only stores the value; it takes effect at the next configuration change. Passing null stops
     * reapplying.
     */
    public void setLocale(Locale locale){
        this.locale = locale;
    }


}
