/*
 * Schedules two WorkManager periodic jobs: a settings poll every pollIntervalMins (15 by default)
 * and a data send every 15 minutes. Both are unique work with REPLACE, so enqueueing again swaps
 * the job instead of adding another one. started exists only in memory; it makes start act once
 * per instance and lets setPollIntervalMins reschedule the settings job only while polling runs.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.internal.SendDataWorker;
import net.pelvevik.android.core.internal.SettingsPollWorker;

class Poller {
    private final Context applicationContext;
    private int pollIntervalMins = 15;
    private boolean started = false;

    public Poller(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setPollIntervalMins(int pollIntervalMins) {
        // Changing the interval while started replaces the settings job, with its first run one
        // interval away; e.g. changing 15 to 30 puts the next run 30 minutes out. Before start the
        // value is only kept.
        if (pollIntervalMins != this.pollIntervalMins && started) {
            this.pollIntervalMins = pollIntervalMins;
            stopSettingsPoll();
            startSettingsPoll(false);
            Log.i("CORE_POLLER", "Stopped and started poller with new interval " + this.pollIntervalMins);
        } else {
            this.pollIntervalMins = pollIntervalMins;
            Log.i("CORE_POLLER", "Set poll interval to " + this.pollIntervalMins);
        }
    }

    void start() {
        Log.i("CORE_POLLER", "Starting poller");

        if (!started) {
            // The settings poll runs at once; the send poll first waits 15 minutes.
            startSettingsPoll(true);
            startSendObservationsPoll();
            started = true;
        }
    }

    public void stopAll() {
        stopSettingsPoll();
        stopSendObservationsPoll();
        started = false;
    }
    private void stopSettingsPoll() {
        Log.i("CORE_POLLER", "Stopping all config polling");
        // Cancels by tag, which here equals the unique work name.
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("PelveVik_Core_SETTINGS");
    }

    private void startSettingsPoll(boolean now) {
        Log.i("CORE_POLLER", "Starting settings poll");
        // Without "now" the first run waits one full interval
        final PeriodicWorkRequest getSettingsRequest = new PeriodicWorkRequest.Builder(SettingsPollWorker.class, pollIntervalMins, TimeUnit.MINUTES)
                .addTag("PelveVik_Core_SETTINGS")
                .setInitialDelay(now ? 0 : pollIntervalMins, TimeUnit.MINUTES)
                .build();

        // WorkManager raises periodic intervals below 15 minutes to 15.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("PelveVik_Core_SETTINGS", ExistingPeriodicWorkPolicy.REPLACE, getSettingsRequest);
    }

    public void startSendObservationsPoll() {
        Log.i("CORE_POLLER", "Starting send observations poll");

        final PeriodicWorkRequest sendDataWorkRequest = new PeriodicWorkRequest.Builder(SendDataWorker.class,
                15,
                TimeUnit.MINUTES)
                .addTag("PelveVik_Core_OBS")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("PelveVik_Core_OBS", ExistingPeriodicWorkPolicy.REPLACE, sendDataWorkRequest);
    }

    private void stopSendObservationsPoll() {
        Log.i("CORE_POLLER", "Stopping send observations poll");
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("PelveVik_Core_OBS");
    }
}
