/*
 * Runs every 15 minutes under WorkManager to restart NotifyingService when it is not running and
 * the "preferences_startup_service_title" preference, which defaults to true, is on. When that
 * preference is off, the job cancels itself. startWorker and stopWorker share the name and tag
 * "NotifyingServiceRestart".
 */
package com.pellelix.bbm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class NotifyingServiceWorker extends Worker {

    public NotifyingServiceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static public void startWorker(Context context){
        final Constraints constraints = new Constraints.Builder().build();
        // Empty constraints let it run regardless of network or charging state. Fifteen minutes is
        // WorkManager's minimum periodic interval. The REPLACE policy makes a repeat call cancel
        // the existing schedule and enqueue it afresh.
        final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotifyingServiceWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).addTag("NotifyingServiceRestart").build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("NotifyingServiceRestart", ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    static public void stopWorker(Context context){
        // Cancels by the tag that startWorker adds.
        WorkManager.getInstance(context).cancelAllWorkByTag("NotifyingServiceRestart");
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean startOnBootTitleSetting = prefs.getBoolean("preferences_startup_service_title", true);

        // The worker reports success in every case, including the path where it cancels its own
        // schedule.
        if (!NotifyingService.IS_RUNNING && startOnBootTitleSetting) {
            Utilities.restartNotifyingService("RESTART_FROM_WORKER",getApplicationContext());
        }
        if (!startOnBootTitleSetting) {
            Log.d(NotifyingService.TAG,"User asked to not start on boot - so we'll disable the auto-restart worker");
            NotifyingServiceWorker.stopWorker(getApplicationContext());
        }
        return ListenableWorker.Result.success();
    }
}
