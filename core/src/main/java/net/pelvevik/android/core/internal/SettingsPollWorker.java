package net.pelvevik.android.core.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.ErrorCode;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * A simple worker designed to poll for settings and start or stop the modules accordingly.
 */
public final class SettingsPollWorker extends Worker {

    /**
     * Standard constructor for creating the worker
     *
     * @param context The context from which the worker in running within.
     * @param workerParams Input parameters for running the worker.
     */
    public SettingsPollWorker(@NonNull Context context,
                          @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * This method is run in a worker thread to request the settings. This method will
     * cause the modules to be stopped if the settings are not active.
     *
     * @return Failure if the SDK, its core or the settings are not available, otherwise success
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));

        PelveVikImpl pelveVik = (PelveVikImpl) PelveVik.getInstance();
        if (pelveVik == null) {
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));
            return Result.failure();
        }

        CoreImpl core = (CoreImpl) pelveVik.getCore();
        if (core == null) {
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));
            return Result.failure();
        }

        SDKConfiguration config = core.getApi().fetchConfiguration();
        if (config == null) {
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));

            // Without new settings, report the failure and stop once the stored ones no longer apply
            if (!pelveVik.isSettingsWithinRange()) {
                pelveVik.reportFailure(ErrorCode.FAILED_TO_LOAD_SETTINGS);
                core.stopModules();
            }

            return Result.failure();
        }

        // Apply the newly fetched settings
        core.transferConfig(config);

        // Store them for use next time
        core.save(config);

        // Notify the client that the poll has taken place
        core.getEventManager().eventTrigger(EventType.POLL);

        if (!config.getSettings().getActive()) {
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));
            core.stopModules();

            return Result.success();
        }

        // Check that we should be running - if foreground this should take precedence over BG
        if (core.isForeground()) {
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));
            core.startModules();
        } else {
            // In the background, stop the modules depending on which are enabled and on
            // when a beacon was last seen or whether the device is in a geo zone
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));
            Log.i(Configuration.decode(""), BeaconLastSeen.decode(""));
            if (core.hasModule(Configuration.decode("")) &&
                    !core.hasModule(BeaconLastSeen.decode(""))) {
                long timeLastSeen = pelveVik.getCore().getBTLastSeen();

                final long TWO_HOURS_MS = 2 * 60 * 60 * 1000;
                if (timeLastSeen != 0L && System.currentTimeMillis() - timeLastSeen > TWO_HOURS_MS) {
                    Log.i(Configuration.decode(""), BeaconLastSeen.decode("") + TWO_HOURS_MS + Configuration.decode(""));
                    core.stopModules();
                }
            } else if (!core.hasModule(BeaconLastSeen.decode("")) &&
                    core.hasModule(Configuration.decode(""))){
                if (!core.inGeoZone()) {
                    Log.i(BeaconLastSeen.decode(""), Configuration.decode(""));
                    core.stopModules();
                }
            } else if (core.hasModule(BeaconLastSeen.decode("")) &&
                    core.hasModule(Configuration.decode(""))){
                long timeLastSeen = pelveVik.getCore().getBTLastSeen();

                final long TEN_MINUTES_MS = 10 * 60 * 1000;
                if (System.currentTimeMillis() - timeLastSeen > TEN_MINUTES_MS &&
                        !core.inGeoZone()) {
                    Log.i(BeaconLastSeen.decode(""), Configuration.decode("") + TEN_MINUTES_MS + BeaconLastSeen.decode(""));
                    core.stopModules();
                }
            }
        }

        return Result.success();
    }
}
