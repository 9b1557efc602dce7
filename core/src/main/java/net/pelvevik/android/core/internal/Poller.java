/*
 * Schedules two repeating background jobs through WorkManager: a settings poll that runs
 * SettingsPollWorker and an observation send that runs SendDataWorker. Intervals under 15 minutes,
 * WorkManager's minimum for periodic work, are driven by one shared single-thread scheduled
 * executor whose ticks enqueue one-time requests; longer intervals use unique periodic work that
 * replaces any earlier schedule. start launches both jobs once and sets started, which
 * setPollIntervalMins checks before rescheduling, and stopAll cancels both and clears it.
 */
package net.pelvevik.android.core.internal;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.GeoZone;

final class Poller {

    private final Context context;

    /**
     * Created on demand by either start method and shut down by stopWorkers, or by
     * stopSettingsPoll once neither future is active.
     */
    private ScheduledExecutorService executor;

    /**
     * Shared by both jobs; values of 0 or below make scheduleAtFixedRate throw
     * IllegalArgumentException on the executor path.
     */
    private int pollIntervalMins = 15;

    private ScheduledFuture<?> settingsPollFuture;

    private ScheduledFuture<?> sendPollFuture;

    private boolean started;

    public Poller(Context context) {
        this.started = false;
        this.context = context;
    }

    public void setPollIntervalMins(int pollIntervalMins) {
        // Only a change while running restarts anything, and only the settings poll, since the
        // send poll keeps its old schedule. The restart waits one full new interval: switching to
        // 5 minutes gives a first tick after 5 minutes, then one every 5.
        if (pollIntervalMins != this.pollIntervalMins && started) {
            this.pollIntervalMins = pollIntervalMins;

            stopSettingsPoll();
            startSettingsPoll(false);

            android.util.Log.i(Beacon.decode(""), GeoZone.decode("") + pollIntervalMins);
        } else {
            this.pollIntervalMins = pollIntervalMins;
            android.util.Log.i(Beacon.decode(""), GeoZone.decode("") + pollIntervalMins);
        }
    }

    void start() {
        android.util.Log.i(Beacon.decode(""), GeoZone.decode(""));
        // Repeated calls only log because of the started guard; the settings poll starts with zero
        // initial delay while the send poll waits one interval.
        if (!started) {
            startSettingsPoll(true);
            startSendObservationsPoll();
            started = true;
        }
    }

    public void stopAll() {
        stopSettingsPoll();
        stopWorkers();
        started = false;
    }

    // Send observations
    public void startSendObservationsPoll() {
        android.util.Log.i(GeoZone.decode(""), Beacon.decode(""));

        // Intervals below 15 minutes are driven by an executor, longer ones by periodic work
        if (pollIntervalMins < 15) {
            // The executor is reused while alive so both jobs share its single thread.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }

            // Cancelling the previous future keeps a second call from leaving two send schedules
            // ticking.
            if (sendPollFuture != null && !sendPollFuture.isCancelled()) {
                sendPollFuture.cancel(false);
            }

            Runnable runnable = () -> {
                try {
                    OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(SendDataWorker.class)
                            .addTag(Beacon.decode(""))
                            .build();

                    WorkManager.getInstance(context).enqueue(worker);
                } catch (Exception e) {
                    android.util.Log.e(GeoZone.decode(""), Beacon.decode(""), e);
                }
            };

            // The first enqueue happens one interval after scheduling, for example 10 minutes for
            // a 10-minute setting.
            sendPollFuture = executor.scheduleAtFixedRate(runnable, pollIntervalMins, pollIntervalMins, TimeUnit.MINUTES);
        } else {
            // This branch ignores pollIntervalMins and always uses 15 minutes, both as the period
            // and as the initial delay.
            PeriodicWorkRequest worker = new PeriodicWorkRequest.Builder(SendDataWorker.class, 15L, TimeUnit.MINUTES)
                    .addTag(Beacon.decode(""))
                    .setInitialDelay(15L, TimeUnit.MINUTES)
                    .build();
            // REPLACE cancels any existing work under the same unique name before enqueuing this
            // one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(GeoZone.decode(""), ExistingPeriodicWorkPolicy.REPLACE, worker);
        }
    }

    // Settings poll
    private void startSettingsPoll(boolean sendImmediate) {
        int initialDelay;

        android.util.Log.i(GeoZone.decode(""), Beacon.decode(""));

        if (sendImmediate) {
            initialDelay = 0;
        } else {
            initialDelay = pollIntervalMins;
        }

        if (pollIntervalMins < 15) {
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }

            if (settingsPollFuture != null && !settingsPollFuture.isCancelled()) {
                settingsPollFuture.cancel(false);
            }

            Runnable runnable = () -> {
                try {
                    OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(SettingsPollWorker.class)
                            .addTag(GeoZone.decode(""))
                            .build();

                    WorkManager.getInstance(context).enqueue(worker);
                } catch (Exception e) {
                    android.util.Log.e(Beacon.decode(""), GeoZone.decode(""), e);
                }
            };

            settingsPollFuture = executor.scheduleAtFixedRate(runnable, initialDelay, pollIntervalMins, TimeUnit.MINUTES);
        } else {
            // Here the requested interval is used as the period, so a 30-minute setting gives a
            // 30-minute cycle.
            PeriodicWorkRequest worker = new PeriodicWorkRequest.Builder(SettingsPollWorker.class, pollIntervalMins, TimeUnit.MINUTES)
                    .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                    .addTag(Beacon.decode(""))
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(GeoZone.decode(""), ExistingPeriodicWorkPolicy.REPLACE, worker);
        }
    }

    private void stopSettingsPoll() {
        android.util.Log.i(Beacon.decode(""), GeoZone.decode(""));

        try {
            WorkManager.getInstance(context).cancelAllWorkByTag(Beacon.decode(""));
        } catch (Exception e) {
            android.util.Log.w(GeoZone.decode(""), Beacon.decode(""), e);
        }

        if (settingsPollFuture != null && !settingsPollFuture.isCancelled()) {
            // cancel(false) lets a tick already running finish; the field is nulled so the
            // shutdown check below sees no settings schedule.
            settingsPollFuture.cancel(false);
            settingsPollFuture = null;
        }

        // The executor is shut down only when the send future is also inactive, since both jobs
        // share it.
        if ((sendPollFuture == null || sendPollFuture.isCancelled()) && (settingsPollFuture == null || settingsPollFuture != null && settingsPollFuture.isCancelled())) {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    private void stopWorkers() {
        android.util.Log.i(GeoZone.decode(""), Beacon.decode(""));

        try {
            WorkManager.getInstance(context).cancelAllWorkByTag(GeoZone.decode(""));
        } catch (Exception e) {
            android.util.Log.w(Beacon.decode(""), GeoZone.decode(""), e);
        }

        if (sendPollFuture != null && !sendPollFuture.isCancelled()) {
            sendPollFuture.cancel(false);
            sendPollFuture = null;
        }

        // This shutdown does not check the settings future, so after stopWorkers an
        // executor-driven settings poll stops ticking too until it is started again.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
