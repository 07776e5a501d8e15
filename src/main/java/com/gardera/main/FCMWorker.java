/*
 * A background job that FCMPushService enqueues for data messages. WorkManager calls doWork off
 * the main thread; this one only logs and reports success, so it is not retried.
 */
package com.gardera.main;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FCMWorker extends Worker {
    

    public FCMWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {

        Log.d("SimEmpire", "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
}
