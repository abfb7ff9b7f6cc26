/*
 * Declares a service that refuses binding and overrides nothing else.
 */
package com.example.ABPos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UsbService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
