package com.example.ABPos;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Always reports success after about 3 seconds, even when interrupted; the interrupt is only
     * printed.
     */
    @Override
    public Result doWork() {
        try {
            // Simulate some background work
            Thread.sleep(3000); // Sleep for 3 seconds
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Indicate that the work finished successfully
        return Result.success();
    }
}
