// Replacement for usb-serial-for-android, which no registry serves: the port of a USB CDC ACM
// device, set up by SET_LINE_CODING on its communication interface, data on its bulk endpoints.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A class in this stub, whereas the library declares UsbSerialPort as an interface that its
 * drivers implement.
 */
public class UsbSerialPort {
    /** Values as SET_LINE_CODING encodes them. */
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    /**
     * A second open is not refused here, while the library throws an IOException when the port is
     * already open.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        UsbDevice device = driver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = usbInterface;
            }
        }
        if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim the serial interfaces");
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
        }
        this.connection = connection;
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Arguments go into the line coding unchecked, while the library rejects a non-positive baud
     * rate and maps its STOPBITS_1, which is 1 there, to the encoded 0.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                controlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS) < 0) {
            throw new IOException("Setting the line coding failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (written < src.length) {
            throw new IOException("Wrote " + written + " of " + src.length + " bytes");
        }
    }

    /** The number of bytes read, 0 when nothing came within the timeout. */
    public int read(byte[] dest, int timeout) throws IOException {
        return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeout), 0);
    }

    /** Releases the interfaces and closes the connection; the port can be opened again. */
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.releaseInterface(controlInterface);
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
