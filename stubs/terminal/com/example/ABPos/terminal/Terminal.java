// Stand-in for the payment terminal, a device these machines lack. It is a USB CDC ACM device
// for Robolectric's UsbManager, and, as a shadow of UsbDeviceConnection, it plays the terminal at
// the other end: it records the line coding, checks each frame that the app writes and queues a
// framed JSON answer computed from the request.
package com.example.ABPos.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class Terminal {
    private static final int SET_LINE_CODING = 0x20;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte[] HEADER = {STX, 1, 1, 0, 1, 15, 0};
    private static final String[] ECHOED = {"TransType", "TransIndexCode", "TransAmount", "CurrencyCode", "OriTransId"};

    /** The baud rate of the last line coding set, 0 before any. */
    public static int baudRate;
    /** The JSON of each request received, in order. */
    public static final List<String> requests = new ArrayList<>();
    private static final Deque<byte[]> answers = new ArrayDeque<>();
    private static int nextTransId = 1;

    /** Plugs a terminal in that has received nothing yet; without permission when granted is false. */
    public static UsbDevice attach(Context context, boolean granted) {
        baudRate = 0;
        requests.clear();
        answers.clear();
        nextTransId = 1;
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC ACM", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740,
                UsbConstants.USB_CLASS_COMM, 0, 0, "Stand-in", "Payment terminal", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == SET_LINE_CODING) {
            baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
        }
        return length;
    }

    /** OUT: one frame a transfer. IN: the next queued answer, or after the timeout nothing (-1). */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] frame = new byte[length];
            System.arraycopy(buffer, 0, frame, 0, length);
            answers.add(answer(frame));
            return length;
        }
        byte[] answer = answers.poll();
        if (answer == null) {
            Thread.sleep(timeout);
            return -1;
        }
        System.arraycopy(answer, 0, buffer, 0, answer.length);
        return answer.length;
    }

    /** RespCode 001 for a well-formed frame of valid JSON, 999 otherwise. */
    private static byte[] answer(byte[] frame) {
        int jsonLength = frame.length - HEADER.length - 3;
        boolean accepted = jsonLength >= 0 && frame[0] == STX && frame[frame.length - 2] == ETX
                && (frame[HEADER.length] & 0xFF) == (jsonLength & 0xFF)
                && frame[frame.length - 1] == checkSum(frame, frame.length - 1);
        String json = jsonLength >= 0 ? new String(frame, HEADER.length + 1, jsonLength, StandardCharsets.UTF_8) : "";
        requests.add(json);
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (JSONException e) {
            request = new JSONObject();
            accepted = false;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String field : ECHOED) {
            if (request.has(field)) {
                answer.put(field, request.opt(field));
            }
        }
        if (accepted) {
            answer.put("TransId", nextTransId++);
        }
        answer.put("RespCode", accepted ? "001" : "999");
        return frame(new JSONObject(answer).toString());
    }

    private static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(HEADER, 0, HEADER.length);
        frame.write(body.length);
        frame.write(body, 0, body.length);
        frame.write(ETX);
        frame.write(0);
        byte[] bytes = frame.toByteArray();
        bytes[bytes.length - 1] = checkSum(bytes, bytes.length - 1);
        return bytes;
    }

    /** XOR of the bytes after STX, up to end. */
    private static byte checkSum(byte[] frame, int end) {
        byte sum = 0;
        for (int i = 1; i < end; i++) {
            sum ^= frame[i];
        }
        return sum;
    }
}
