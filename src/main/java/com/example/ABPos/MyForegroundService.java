/*
 * Runs as a started service that puts itself in the foreground with an ongoing low-importance
 * notification, releases any wake lock held for the starting intent, and enqueues a one-time
 * MyWorker request with WorkManager. Every onStartCommand call repeats all three steps, so each
 * further start queues another MyWorker run.
 */
package com.example.ABPos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Keeps the app running in the foreground with an ongoing notification, and hands MyWorker to
 * WorkManager on each start.
 */
public class MyForegroundService extends Service {
    private static final String CHANNEL_ID = "abpos_service";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0 (API 26); creating the same ID again
        // on a later start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_text))
                .setOngoing(true)
                .build());
        // Releases the wake lock that GcmBroadcastReceiver took for this intent, if it did.
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(MyWorker.class));
        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which the null check above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
