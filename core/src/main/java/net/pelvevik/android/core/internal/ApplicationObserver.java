/*
 * Reacts to an app lifecycle owner. onStart marks the core foreground, records the start time and
 * queues a task that restarts the modules when the settings are within range and the core is
 * active. onStop marks the core background and decides whether to stop the modules. That choice
 * depends on the tracking mode and on which of two modules is present: foreground-only mode queues
 * a stop, while otherwise a module keeps running if BT was seen after the last start or the device
 * is in a geo zone. Starts and stops share one single-thread executor, so they run in the order
 * queued.
 */
package net.pelvevik.android.core.internal;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.LocationTrackingMode;
import net.pelvevik.android.core.modules.Beacon;

import org.jetbrains.annotations.NotNull;

final class ApplicationObserver implements DefaultLifecycleObserver {

    private final CoreImpl core;
    /**
     * One worker thread means a stop queued in onStop runs after any start queued by an earlier
     * onStart.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written in onStart and read in onStop and in the queued tasks to tell whether BT was seen
     * since this start.
     */
    private long lastStartMillis;

    ApplicationObserver(CoreImpl core) {
        this.core = core;
    }

    @Override
    public void onStop(@NonNull @NotNull LifecycleOwner owner) {
        android.util.Log.i(Beacon.decode(""), Beacon.decode(""));
        core.setForeground(false);
        // This is the foreground only mode, so stop the library, after any start that onStart queued
        if (core.getLocationTrackingMode().equals(LocationTrackingMode.FOREGROUND)) {
            android.util.Log.i(Beacon.decode(""),
                    Beacon.decode(""));
            this.executor.execute(core::stopModules);
        }

        // else continue in the mode specified:
        else if (core.isActive()) {

            // only the first module: keep going if BT was seen since the last start
            if (core.hasModule(Beacon.decode(""))
                    && !core.hasModule(Beacon.decode(""))) {

                // Example: start at 1000 ms and BT seen at 1500 ms gives 1500 > 1000, so the
                // modules stay running.
                if (core.getBTLastSeen() > lastStartMillis) {
                    android.util.Log.i(Beacon.decode(""),
                            Beacon.decode(""));
                } else {
                    this.executor.execute(this::stopAndLog);
                }

            }

            // only the second module: keep going while inside a geo zone
            else if (!core.hasModule(Beacon.decode(""))
                    && core.hasModule(Beacon.decode(""))) {

                this.executor.execute(() -> {
                    if (core.inGeoZone()) {
                        android.util.Log.i(Beacon.decode(""),
                                Beacon.decode(""));
                    } else {
                        stopAndLog();
                    }
                });

            }

            // both modules: if either triggered we're still going
            else if (core.hasModule(Beacon.decode("")) && core.hasModule(Beacon.decode(""))) {
                this.executor.execute(() -> {
                    if (core.getBTLastSeen() > lastStartMillis ||
                            core.inGeoZone()) {
                        android.util.Log.i(Beacon.decode(""),
                                Beacon.decode(""));
                    } else {
                        stopAndLog();
                    }
                });
            }

        }

        // CC is not active, so make sure that it's stopped
        else {
            // Unlike the other branches, this stop runs at once on the calling thread, not on the
            // executor.
            stopAndLog();
        }
    }

    @Override
    public void onStart(@NonNull @NotNull LifecycleOwner owner) {
        android.util.Log.i(Beacon.decode(""), Beacon.decode(""));
        core.setForeground(true);
        // Stamped before the start task is queued, so onStop compares against this start even if
        // the task has not run.
        lastStartMillis = System.currentTimeMillis();

        // check the settings and restart the modules if active
        executor.execute(() -> {
            // A null instance means the library is not set up, so the start is skipped with an
            // error log.
            PelveVikImpl cc = (PelveVikImpl) PelveVik.getInstance();
            if (cc == null) {
                android.util.Log.e(Beacon.decode(""), Beacon.decode(""));
                return;
            }

            try {
                boolean settingsWithinRange = cc.isSettingsWithinRange();
                if (settingsWithinRange) {
                    if (core.isActive()) {
                        core.startModules();
                    } else {
                        android.util.Log.i(Beacon.decode(""),
                                Beacon.decode(""));
                    }

                } else {
                    android.util.Log.i(Beacon.decode(""),
                            Beacon.decode(""));
                }

            } catch (Exception e) {
                android.util.Log.e(Beacon.decode(""),
                        Beacon.decode(""), e);
            }
        });
    }

    private void stopAndLog() {
        android.util.Log.i(Beacon.decode(""),
                Beacon.decode(""));
        this.core.stopModules();
    }
}
