package com.example.ABPos;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class POS {
    private int baudRate;

    private OutputStream outputStream;
    private InputStream inputStream;
    private static String json = "";
    private String fulljson = "";
    private UsbSerialPort serialPort;
    private UsbManager usbManager;
    private Context context;
    private boolean isCancelled = false;
    private final Handler mainHandler;
    // Constructor storing the serial port, baud rate and context

    public POS(int baudRate, UsbSerialPort serialPort, Context context) throws IOException {
        this.baudRate = baudRate;
        this.serialPort = serialPort;
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    public void cancelSendData() {
        isCancelled = true;
    }
    private byte[] createDataToSend(String json) throws UnsupportedEncodingException {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        int jsonLength = jsonBytes.length;
        StringBuilder dataBuilder = new StringBuilder("2!1!1!0!1!15!0!" + jsonLength + "!"); // Prefix + Length
        int checkSum = 0;
        for (byte b : jsonBytes) {
            dataBuilder.append(b & 0xFF).append("!"); // Append each byte as its unsigned value
        }
        dataBuilder.append("3"); // Append ETX (End Text)
        String[] dataArray = dataBuilder.toString().split("!");

        byte[] byteArray = new byte[dataArray.length + 1]; // +1 for checksum

        // Convert the data array to a byte array
        for (int i = 0; i < dataArray.length - 1; i++) { // The trailing ETX is set below
            if (i < 8 ) {
                byteArray[i] = (byte) Integer.parseInt(dataArray[i]);
                continue;
            }
            byteArray[i] = (byte) Integer.parseInt(dataArray[i]);

        }
        byteArray[byteArray.length - 2] = (byte) 0x03;  // Add ETX
        // Calculate the checksum
        for (int i = 1; i < byteArray.length; i++) {
            checkSum ^= byteArray[i];
        }
        byteArray[byteArray.length - 1] = (byte) checkSum;  // Add the checksum byte
        return byteArray;
    }
    public void purchase(String transIndexCode, String transAmount, int currencyCode, int enableReceipt, int skipConfirmProcedure, int timeoutSeconds, PurchaseCallback callback) throws IOException {
        json = new TransActionRequest(1,transIndexCode, transAmount, currencyCode, enableReceipt, skipConfirmProcedure, timeoutSeconds).toJsonString();
        System.out.println("json");
        System.out.println(json);
        byte[] dataToSend = createDataToSend(json);
        sendData(dataToSend, timeoutSeconds, callback);
        final long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < timeoutSeconds) {
            if (fulljson.contains("\u0002") && fulljson.contains("\u0003") && !fulljson.contains("HNSH")) {
                break;
            }
        }
    }
    public void refund(String transType, String oriTransId, int currencyCode, int enableReceipt, int skipConfirmProcedure, int timeoutSeconds, PurchaseCallback callback) throws IOException {
        json = "{\"TransIndexCode\":"+transType+",\"CurrencyCode\":"+currencyCode+",\"OriTransId\":"+oriTransId+",\"TransType\":"+transType+",\"EnableReceipt\":"+enableReceipt+",\"SkipConfirmProcedure\":"+skipConfirmProcedure+",\"TransAmount\":\"\"}";
        System.out.println("json");
        System.out.println(json);
        byte[] dataToSend = createDataToSend(json);
        sendData(dataToSend, timeoutSeconds, callback);
        final long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < timeoutSeconds) {
            if (fulljson.contains("\u0002") && fulljson.contains("\u0003") && !fulljson.contains("HNSH")) {
                break;
            }
        }
    }
    private class TransActionRequest {
        private int TransType;
        private String TransIndexCode;
        private String TransAmount;
        private int CurrencyCode;
        private int EnableReceipt;
        private int SkipConfirmProcedure;
        private String ReqTransDate;
        private String ReqTransTime;

        public TransActionRequest(int transType, String transIndexCode, String transAmount, int currencyCode, int enableReceipt, int skipConfirmProcedure, int timeoutSeconds) {
            this.TransType = transType;
            this.TransIndexCode = transIndexCode;
            this.TransAmount = transAmount;
            this.CurrencyCode = currencyCode;
            this.EnableReceipt = enableReceipt;
            this.SkipConfirmProcedure = skipConfirmProcedure;
            this.ReqTransDate = getCurrentDate();
            this.ReqTransTime = getCurrentTime();
        }

        public String toJsonString() {
            return "{" +
                    "\"TransType\":" + TransType +
                    ",\"CurrencyCode\":" + CurrencyCode +
                    ",\"EnableReceipt\":" + EnableReceipt +
                    ",\"SkipConfirmProcedure\":" + SkipConfirmProcedure +
                    ",\"TransIndexCode\":\"" + TransIndexCode + "\"" +
                    ",\"TransAmount\":\"" + TransAmount + "\"" +
                    ",\"ReqTransDate\":\"" + ReqTransDate + "\"" +
                    ",\"ReqTransTime\":\"" + ReqTransTime + "\"" +
                    "}";
        }
        private String getCurrentDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            return sdf.format(new Date());
        }

        private String getCurrentTime() {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            return sdf.format(new Date());
        }
    }

    public interface PurchaseCallback {
        void onPurchaseResult(boolean success, String message);
    }

    private void sendData(byte[] data, int timeout, PurchaseCallback callback) {
        if (serialPort != null) {
            try {
                serialPort.write(data, data.length);

                byte[] buffer = new byte[2000];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int bytesRead = 0;
                boolean responseComplete = false;
                long startTime = System.currentTimeMillis();

                while (!responseComplete) {
                    bytesRead = serialPort.read(buffer, 2000);
                    if ((System.currentTimeMillis() - startTime) > timeout * 1000) {
                        if (callback != null) {
                            callback.onPurchaseResult(false, "Timeout while waiting for response");
                        }
                        return;
                    }

                    if (bytesRead == -1) {
                        break;
                    }
                    try {
                        outputStream.write(buffer, 0, bytesRead);
                        String currentResponse = outputStream.toString("UTF-8");

                        if (currentResponse.contains("}")) {
                            responseComplete = true;
                        }
                    } catch (Exception e) {
                        Log.e("Error in sendData:", e.getMessage());
                        if (callback != null) {
                            callback.onPurchaseResult(false, "Error in sendData: " + e.getMessage());
                        }
                    }
                }

                String response = outputStream.toString("UTF-8").trim();
                Log.d("Received response:", response);

                boolean isSuccessful = response.contains("\"RespCode\":\"001\"");
                if (callback != null) {

                    callback.onPurchaseResult(isSuccessful, response);
                }
            } catch (IOException e) {
                Log.e("Error in sendData:", e.getMessage());
                if (callback != null) {
                    callback.onPurchaseResult(false, "Error in sendData: " + e.getMessage());
                }
            } finally {
                try {
                    serialPort.close();
                } catch (IOException e) {
                    Log.e("Error closing port:", e.getMessage());
                }
            }
        } else {
            Log.e("POS", "Serial port is not initialized");
        }
    }

    private void sendData2(byte[] data, int timeout, PurchaseCallback callback) {
        if (serialPort != null) {
            try {
                serialPort.write(data, data.length);

                byte[] buffer = new byte[2000];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int bytesRead = 0;
                boolean responseComplete = false;
                long startTime = System.currentTimeMillis();

                while (!responseComplete) {
                    if ((System.currentTimeMillis() - startTime) > timeout * 1000) {
                        Log.e("sendData2", "Timeout while waiting for response");
                        if (callback != null) {
                            callback.onPurchaseResult(false, "Timeout while waiting for response");
                        }
                        return;
                    }

                    bytesRead = serialPort.read(buffer, 2000);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    String currentResponse = outputStream.toString("UTF-8");

                    if (currentResponse.contains("}")) {
                        responseComplete = true;
                    }
                }

                String response = outputStream.toString("UTF-8").trim();
                Log.d("Received response:", response);

                fulljson = response;
                boolean isSuccessful = response.contains("}");
                if (callback != null) {

                    callback.onPurchaseResult(isSuccessful, response);
                }
            } catch (IOException e) {
                Log.e("Error in sendData:", e.getMessage());
                if (callback != null) {
                    callback.onPurchaseResult(false, "Error in sendData: " + e.getMessage());
                }
            } finally {
                try {
                    serialPort.close();
                } catch (IOException e) {
                    Log.e("Error closing serial port:", e.getMessage());
                }
            }
        } else {
            Log.e("POS", "Serial port is not initialized");
        }
    }

    private SpannableStringBuilder receive(byte[] data) {
        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append("receive " + data.length + " bytes\n");
        if (data.length > 0) {
            spn.append(HexDump.dumpHexString(data)).append("\n");
        }
        return spn;
    }
    public  String printLast(String transType,int currencyCode,int printDuplicate, int timeoutSeconds, PurchaseCallback callback) throws IOException {
         json = "{\"TransType\":"+transType+",\"TransIndexCode\":\"\",\"CurrencyCode\":"+currencyCode+",\"ReqTransDate\":\"" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\",\"ReqTransTime\":\"" + new SimpleDateFormat("HHmmss").format(new Date()) + "\",\"EnableReceipt\":"+printDuplicate+"}";
        System.out.println("json");
        System.out.println(json);
        byte[] dataToSend = createDataToSend2(json);
        sendData2(dataToSend, timeoutSeconds, callback);
        return fulljson;
    }


        public String printDTR(String transType,int currencyCode,int printDuplicate, int timeoutSeconds, POS.PurchaseCallback callback) throws IOException {
           json = "{\"TransType\":"+transType+",\"TransIndexCode\":\"\",\"CurrencyCode\":"+currencyCode+",\"ReqTransDate\":\"" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\",\"ReqTransTime\":\"" + new SimpleDateFormat("HHmmss").format(new Date()) + "\",\"EnableReceipt\":"+printDuplicate+"}";
            System.out.println("json");
            System.out.println(json);
            byte[] dataToSend = createDataToSend2(json);
            sendData2(dataToSend, timeoutSeconds, callback);
            return fulljson;
        }

    private byte[] createDataToSend2(String json) throws UnsupportedEncodingException {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        int jsonLength = jsonBytes.length;
        StringBuilder dataBuilder = new StringBuilder("2!1!1!0!1!15!0!" + jsonLength + "!"); // Prefix + Length
        int checkSum = 0;
        for (byte b : jsonBytes) {
            dataBuilder.append(b & 0xFF).append("!"); // Append each byte as its unsigned value
        }
        dataBuilder.append("3"); // Append ETX (End Text)
        String[] dataArray = dataBuilder.toString().split("!");

        byte[] byteArray = new byte[dataArray.length + 1]; // +1 for checksum

        // Convert the data array to a byte array
        for (int i = 0; i < dataArray.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(dataArray[i]);
        }
        // Calculate the checksum
        for (int i = 1; i < byteArray.length; i++) {
            checkSum ^= byteArray[i];
        }
        byteArray[byteArray.length - 1] = (byte) checkSum;  // Add the checksum byte
        return byteArray;
    }
}
