/*
 * Keeps the chosen USB serial driver, port, device connection and UsbManager in static fields, so
 * they last as long as the process and are shared by every caller. Nothing here opens, checks or
 * closes them; each setter only replaces the reference, and passing null clears it.
 */
package com.example.ABPos;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

/**
 * Holds the selected USB serial port for the whole process, so that a new FirstFragment picks it
 * up again.
 */
public class UsbPortCache {
    /**
     * All four fields start as null and are set independently, so a reader may find a port without
     * a connection or the reverse.
     */
    private static UsbSerialDriver selectedDriver;
    private static UsbSerialPort selectedPort;
    private static UsbDeviceConnection connection;
    private static UsbManager usbManager;

    public static UsbSerialDriver getSelectedDriver() {
        return selectedDriver;
    }

    public static void setSelectedDriver(UsbSerialDriver driver) {
        selectedDriver = driver;
    }

    public static UsbSerialPort getSelectedPort() {
        return selectedPort;
    }

    public static void setSelectedPort(UsbSerialPort port) {
        selectedPort = port;
    }

    public static UsbDeviceConnection getConnection() {
        return connection;
    }

    public static void setConnection(UsbDeviceConnection usbConnection) {
        connection = usbConnection;
    }

    public static UsbManager getUsbManager() {
        return usbManager;
    }

    public static void setUsbManager(UsbManager manager) {
        usbManager = manager;
    }
}
