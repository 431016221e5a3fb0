/*
 * Backup agent that logs its creation and then lets the library agent register the
 * shared-preference backup helpers.
 */
package com.pellelix.bbm;

import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;

public class MyBackupAgentHelper extends com.pellelix.bbm.lib.MyBackupAgentHelper {

    @Override
    public void onCreate() {
        Log.d(NotifyingService.class.getName(), "OnCreate ORIGINAL BackupAgentHelper");
        // Without this call the preference helper is never added, so nothing is backed up.
        super.onCreate();
    }
}
