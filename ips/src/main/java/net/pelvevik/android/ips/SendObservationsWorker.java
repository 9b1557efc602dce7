/*
 * Background work that drains every queued DataModel from DataDispatcher and hands the batch to
 * its observation dispatcher.
 */
package net.pelvevik.android.ips;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

public final class SendObservationsWorker extends Worker {

    public SendObservationsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * When the queue is null, an empty list is still sent. Either null part is only logged, and
     * success is returned in every case, so WorkManager does not retry.
     */
    @NonNull
    @Override
    public Result doWork() {
        ArrayList<DataModel> observationList = new ArrayList<>();

        if (DataDispatcher.getDataQueue() == null) {
            Log.w(Constants.decode(""), Constants.decode(""));
        } else {
            DataDispatcher.getDataQueue().drainTo(observationList);
        }

        if (DataDispatcher.getObservationDispatcher() == null) {
            Log.w(Constants.decode(""), Constants.decode(""));
        } else {
            DataDispatcher.getObservationDispatcher().send(observationList);
        }

        return Result.success();
    }
}
