/*
 * Worker that the push service enqueues when a message carries a data payload. doWork only writes
 * a debug log and returns success, so WorkManager treats the job as done and does not retry it.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FCMWorker extends Worker {

    private static final String TAG = "FCMWorker";

    public FCMWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public androidx.work.ListenableWorker.Result doWork() {
        Log.d("SimEmpire", "Performing long running task in scheduled job");
        return androidx.work.ListenableWorker.Result.success();
    }
}
