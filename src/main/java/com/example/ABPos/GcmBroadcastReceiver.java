package com.example.ABPos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Forwards every broadcast it receives to MyForegroundService as an explicit intent, holding a
 * wake lock while the service starts.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that MyForegroundService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                MyForegroundService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
