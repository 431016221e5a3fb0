/*
 * Checks two pieces of MyApplication wiring without launching any activity. The backup agent named
 * in the manifest, set up as the system does it, must register a shared-preferences helper for two
 * preference files. The language preference must override the device locale at onCreate and keep
 * it through a configuration change. The locale test changes the JVM default locale, so tearDown
 * puts back the value captured when the test instance was made.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgent;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Captured at construction, which JUnit does once per test, so each test restores the locale
     * it started with.
     */
    private final Locale originalDefault = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(originalDefault);
    }

    @Test
    public void manifestBackupAgentBacksUpPowerProfileAndDefaultPreferences() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // What Android does to run a backup: the manifest's agent class, attached, then onCreate.
        BackupAgentHelper agent = (BackupAgentHelper) Class.forName(app.getApplicationInfo().backupAgentName).newInstance();
        // attach is hidden, so it is called by reflection; it gives the agent its context before
        // onCreate adds its helpers.
        ReflectionHelpers.callInstanceMethod(BackupAgent.class, agent, "attach", ClassParameter.from(Context.class, app));
        agent.onCreate();

        // The dispatcher and its mHelpers map are BackupAgentHelper internals, read by reflection;
        // "prefs" is the key the helper is looked up under.
        Map<String, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        SharedPreferencesBackupHelper prefsHelper = (SharedPreferencesBackupHelper) helpers.get("prefs");
        // assertArrayEquals compares element by element, so the custom power profile file must
        // come first and the default preferences file second.
        assertArrayEquals(new String[]{"custom_power_profile_preferences", PreferenceManager.getDefaultSharedPreferencesName(app)},
                ReflectionHelpers.getField(prefsHelper, "mPrefGroups"));
    }

    /**
     * Mimics a device locale change in the order the system applies it: the JVM default, then
     * resources, then the application callback, which gets the chance to put its override back.
     */
    private static void systemChangesLocale(MyApplication app, Locale locale) {
        Resources resources = app.getResources();
        Configuration changed = new Configuration(resources.getConfiguration());
        changed.setLocale(locale);
        Locale.setDefault(locale);
        resources.updateConfiguration(changed, resources.getDisplayMetrics());
        app.onConfigurationChanged(changed);
    }

    @Test
    public void languageOverrideIsAppliedAtStartAndAfterConfigurationChanges() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Locale canadianFrench = new Locale("fr", "CA");
        // commit rather than apply, so the value is written before onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_override_languages", "fr_CA").commit();

        app.onCreate();
        assertEquals(canadianFrench, app.getResources().getConfiguration().locale);
        assertEquals(canadianFrench, Locale.getDefault());

        systemChangesLocale(app, Locale.GERMANY);
        assertEquals(canadianFrench, app.getResources().getConfiguration().locale);
        assertEquals(canadianFrench, Locale.getDefault());

        // "default" follows the device.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_override_languages", "default").commit();
        // onCreate runs again so the app reads the new setting; the German locale from the
        // following device change should then stand.
        app.onCreate();
        systemChangesLocale(app, Locale.GERMANY);
        assertEquals(Locale.GERMANY, app.getResources().getConfiguration().locale);
    }
}
