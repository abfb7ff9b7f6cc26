/*
 * Hosts FirstFragment, starts UsbService and, when it isn't already running, MyForegroundService,
 * then looks for the first USB serial driver and opens its first port, asking the user for
 * permission when the device can't be opened yet. Permission results come back as
 * ACTION_USB_PERMISSION broadcasts to usbReceiver. On a grant it opens the device; on a denial it
 * sets usbPermissionDenied so that onResume asks again. The latest instance is kept in a static
 * field for getInstance. Destroying the activity schedules a relaunch by alarm and then ends the
 * process.
 */
package com.example.ABPos;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String ACTION_USB_PERMISSION = "com.example.ABPos.USB_PERMISSION";
    /**
     * Assigned in onCreate and never cleared, so it holds the most recently created activity, or
     * null before the first onCreate.
     */
    private static MainActivity instance;

    /**
     * Set only by usbReceiver on a denied grant; onResume clears it once it has re-sent a request.
     */
    private boolean usbPermissionDenied = false; // Tracks USB permission denial

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new FirstFragment())
                    .commit();
        }

        // Start the UsbService
        startService(new Intent(this, UsbService.class));

        // foregroundServiceRunning matches running services by class name, so a second start is
        // skipped when the service is already listed.
        if (!foregroundServiceRunning()) {
            startService(new Intent(this, MyForegroundService.class));
        }
        // Registered until onDestroy, so the grant result also arrives while the system's permission
        // dialog pauses this activity.
        registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        // Initialize USB permission request
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        // With no serial device attached, a toast is shown and onCreate returns before any open or
        // permission request.
        if (availableDrivers.isEmpty()) {
            showToast("No USB serial drivers found");
            return;
        }

        // Only the first detected driver is used; any further devices are ignored here and in
        // every other lookup in this class.
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        // openDevice returns null when the app lacks permission for the device, so a request is
        // sent and the result arrives later at usbReceiver.
        if (connection == null) {
            // FLAG_MUTABLE lets the system fill in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED on
            // the broadcast that usbReceiver reads.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(driver.getDevice(), permissionIntent);
        } else {
            handleUsbDevice(usbManager, driver, connection);
        }
    }


    public static MainActivity getInstance() {
        return instance;
    }
    /**
     * Opens the driver's first port on the given connection at 9600 baud, 8 data bits, 1 stop bit,
     * no parity. An IOException is shown as a toast and logged, not rethrown.
     */
    private void handleUsbDevice(UsbManager usbManager, UsbSerialDriver driver, UsbDeviceConnection connection) {
        try {
            UsbSerialPort port = driver.getPorts().get(0);
            port.open(connection);
            port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            showToast("Error opening USB device: " + e.getMessage());
            Log.e("Error", "Error opening USB device: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!foregroundServiceRunning()) {
            startService(new Intent(this, MyForegroundService.class));
        }
        // Request USB permission again if previously denied
        if (usbPermissionDenied) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            // The flag is cleared only inside this branch, so with no device attached it stays set
            // and the request is retried on later resumes.
            if (!availableDrivers.isEmpty()) {
                UsbSerialDriver driver = availableDrivers.get(0);
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                usbPermissionDenied = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(usbReceiver);

        // Restart the entire application
        restartApp();
    }
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // BroadcastReceiver for USB permission request
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous class, this is the receiver, so the lock is on the receiver
                // object.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.e("action",action);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Permission granted, open the device
                        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        // Probes the device named in the broadcast instead of reusing the driver
                        // from onCreate. A null result means no driver matches it.
                        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
                        if (driver != null) {
                            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
                            if (connection != null) {
                                handleUsbDevice(usbManager, driver, connection);
                            } else {
                                showToast("Failed to open USB device");
                            }
                        } else {
                            showToast("No USB serial driver found for the device");
                        }
                    } else {
                        showToast("USB permission denied");
                        // Set the flag to indicate permission denial
                        usbPermissionDenied = true;
                    }
                }
            }
        }
    };
    /**
     * Returns whatever fragment sits in fragment_container, cast to FirstFragment, or null if none
     * has been added yet.
     */
    public FirstFragment getFirstFragment() {
        return (FirstFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
    public boolean foregroundServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service entry, so a match is not missed because
        // of a cap.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyForegroundService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * The alarm is set before System.exit, so the PendingIntent outlives the process and launches
     * MainActivity about 100 ms later in RTC wall-clock time. The permission request is sent just
     * before the exit.
     */
    public void restartApp() {
        PendingIntent restartIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),  PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // Restart the activity after 100 milliseconds
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);

        // Restart the USB permission request
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (!availableDrivers.isEmpty()) {
            UsbSerialDriver driver = availableDrivers.get(0);
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(driver.getDevice(), permissionIntent);
        }

        // Exit the application
        System.exit(0);
    }
}
