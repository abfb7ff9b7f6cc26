// Replacement for usb-serial-for-android, which no registry serves: finds USB CDC ACM devices only.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** A new driver for each attached serial device. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /** A driver when the device has a CDC communication and a CDC data interface, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        boolean communication = false;
        boolean data = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            communication |= interfaceClass == UsbConstants.USB_CLASS_COMM;
            data |= interfaceClass == UsbConstants.USB_CLASS_CDC_DATA;
        }
        return communication && data ? new UsbSerialDriver(device) : null;
    }
}
