// Replacement for usb-serial-for-android, which no registry serves.
package com.hoho.android.usbserial.util;

public class HexDump {

    /** Lines of 16 bytes, each an offset and the bytes in hex. */
    public static String dumpHexString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < array.length; offset += 16) {
            result.append(String.format("%08X:", offset));
            for (int i = offset; i < Math.min(offset + 16, array.length); i++) {
                result.append(String.format(" %02X", array[i]));
            }
            result.append('\n');
        }
        return result.toString();
    }
}
