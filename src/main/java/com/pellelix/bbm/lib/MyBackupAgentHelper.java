package com.pellelix.bbm.lib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgentHelper extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    private static final String PREFS_BACKUP_KEY = "prefs";

    private static final String CUSTOM_PROFILE_PREFERENCES = "custom_power_profile_preferences";

    /**
     * Appended to the package name, so "com.pellelix.bbm" gives "com.pellelix.bbm_preferences".
     */
    private static final String DEFAULT_SHARED_PREFERENCES = "_preferences";


    @Override
    public void onCreate() {
        Log.d(NotifyingService.class.getName(), "OnCreate LIB BackupAgentHelper");
        // Back up both the custom power profile preferences and the app's default shared preferences
        String defaultSharedPrefsPackageAndName = getPackageName() + DEFAULT_SHARED_PREFERENCES;
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, CUSTOM_PROFILE_PREFERENCES, defaultSharedPrefsPackageAndName);
        // Restored data is matched by this key, so renaming it orphans existing backups.
        addHelper(PREFS_BACKUP_KEY, prefs);
    }

}
