/*
 * Holds a process-wide queue of generated data and one optional listener. dispatch both queues an
 * item and hands it to the listener, while addAllToQueue only queues. It also schedules and
 * cancels a periodic SendObservationsWorker through WorkManager, found again by its tag.
 */
package net.pelvevik.android.ips;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.modules.GeneratedData;

final class DataDispatcher {

    /**
     * Unbounded, raw-typed deque shared by every caller; getDataQueue returns this same instance.
     */
    private static final BlockingQueue dataQueue = new LinkedBlockingDeque();
    private static DataListener listener;

    private DataDispatcher() {
    }

    static public void dispatch(final GeneratedData data) {
        dataQueue.add(data);
        // When no listener is set, items are only queued. The static field is read without
        // synchronization.
        if (listener != null) {
            listener.onData(data);
        }
    }

    static public void addAllToQueue(final List dataList) {
        dataQueue.addAll(dataList);
    }

    static public void setListener(final DataListener listener) {
        DataDispatcher.listener = listener;
    }

    static public DataListener getListener() {
        return listener;
    }

    static public void scheduleSendWork(final Context context) {
        // 15 minutes is the smallest repeat interval WorkManager accepts for periodic work.
        final WorkRequest sendObservationsWorkRequest
                = new PeriodicWorkRequest.Builder(SendObservationsWorker.class,
                15, TimeUnit.MINUTES)
                .addTag(StringDecoder.decode(""))
                .build();

        // Each call enqueues a new periodic request under the same tag, so cancelSendWork's
        // tag-based cancel removes all of them.
        WorkManager.getInstance(context).enqueue(sendObservationsWorkRequest);
    }

    static public void cancelSendWork(final Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(StringDecoder.decode(""));
    }

    public static BlockingQueue getDataQueue() {
        return dataQueue;
    }
}
