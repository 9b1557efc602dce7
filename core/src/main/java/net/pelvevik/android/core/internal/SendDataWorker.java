package net.pelvevik.android.core.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.modules.GeoZone;

/**
 * A simple worker designed to send the queued observations, aliases and monitoring info.
 */
public final class SendDataWorker extends Worker {

    /**
     * Standard constructor for creating the worker
     * @param context The context in which the worker is running.
     * @param workerParams Input parameters for running the worker.
     */
    public SendDataWorker(@NonNull Context context,
                          @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Sends the queued data through the core.
     *
     * @return Failure if the SDK or its core is not available, otherwise success
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.i(GeoZone.decode(""), ForegroundServiceConfig.decode(""));

        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            Log.i(GeoZone.decode(""), ForegroundServiceConfig.decode(""));
            return Result.failure();
        }
        CoreImpl core = (CoreImpl) pelveVik.getCore();
        if (core == null) {
            Log.i(GeoZone.decode(""), ForegroundServiceConfig.decode(""));
            return Result.failure();
        }

        core.sendObservations();
        core.sendStoredAliases();
        core.sendMonitoringInfo();

        return Result.success();
    }
}
