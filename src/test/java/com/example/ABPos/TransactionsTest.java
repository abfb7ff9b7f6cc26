/*
 * Robolectric tests of payment requests end to end. Before each test the port cache is cleared, a
 * Terminal device is attached with permission and a receiver starts collecting ACTION_USB_RESPONSE
 * answers; the test then starts MainActivity, usually picks port 0, and drives a request by typing
 * and tapping or by broadcasting JSON on FirstFragment.ACTION_JSON_MESSAGE. Assertions read the
 * JSON that Terminal recorded from each frame, the result text, toasts and the collected answers.
 */
package com.example.ABPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ABPos.terminal.Terminal;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The transaction jobs, from a tap or a JSON broadcast to the terminal stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * transIndexCode 1 selects a purchase; the tests expect it to reach the terminal as TransType
     * 1 with TransAmount 30.00 and CurrencyCode 978, and one test removes timeoutSeconds from it
     * to check validation.
     */
    private static final String PURCHASE = "{\"transIndexCode\":\"1\",\"transAmount\":\"30.00\",\"currencyCode\":\"978\","
            + "\"baudRate\":9600,\"timeoutSeconds\":30,\"skipConfirmProcedure\":0,\"enableReceipt\":1}";
    private Application app;
    private UsbDevice terminal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every response string broadcast back, in arrival order; lastAnswer reads the newest.
     */
    private final List<String> answers = new ArrayList<>();

    /** The port that the process keeps, forgotten as in a new process. */
    static void forgetPort() {
        // All four cached values are nulled so that the next MainActivity cannot reuse a port
        // opened by an earlier test.
        UsbPortCache.setSelectedDriver(null);
        UsbPortCache.setSelectedPort(null);
        UsbPortCache.setConnection(null);
        UsbPortCache.setUsbManager(null);
    }

    @Before
    public void attachTerminal() {
        // The cache is cleared before Terminal.attach, which also resets the recorded baud rate
        // and requests, so no test sees an earlier test's port or traffic.
        forgetPort();
        app = RuntimeEnvironment.getApplication();
        // Registered before any activity starts, so even the answer to the first request is
        // caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("response"));
            }
        }, new IntentFilter(FirstFragment.ACTION_USB_RESPONSE));
        terminal = Terminal.attach(app, true);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void startAndPickPort() {
        start();
        // The port dialog lists the attached terminal as item 0; clicking it chooses and opens
        // that port.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    private void idle() {
        // Broadcast delivery and work posted to the main looper only run when it is idled, so each
        // helper that starts work calls this before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void broadcast(String json) {
        app.sendBroadcast(new Intent(FirstFragment.ACTION_JSON_MESSAGE).putExtra("json", json));
        idle();
    }

    private String resultText() {
        return ((TextView) activity.findViewById(R.id.textviewFirst)).getText().toString();
    }

    private JSONObject lastRequest() throws Exception {
        // Terminal.requests holds the JSON body of each frame written, oldest first; this parses
        // the newest and throws if nothing was sent.
        return new JSONObject(Terminal.requests.get(Terminal.requests.size() - 1));
    }

    private String lastAnswer() {
        return answers.get(answers.size() - 1);
    }

    @Test
    public void portChoiceSavesPositionOpensAtChosenBaudRateAndIsReopenedOnNextStart() throws Exception {
        start();
        assertEquals("MainActivity opens port 0 at 9600", 9600, Terminal.baudRate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select USB Port", shadowOf(dialog).getTitle().toString());
        assertEquals(terminal.getDeviceName(), dialog.getListView().getAdapter().getItem(0));

        ((Spinner) activity.findViewById(R.id.spinnerBaudRate)).setSelection(1);
        // Index 1 of the baud-rate spinner is expected to be 19200, which this port choice should
        // pass on as the line coding that Terminal records.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals(19200, Terminal.baudRate);
        // The default of -1 tells an unsaved position apart from a saved position 0.
        assertEquals(0, app.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getInt("position", -1));

        // Clearing the cache and the last dialog imitates a new process, so a null dialog
        // afterwards shows the saved position was reopened without asking, and the 147 request
        // shows that port works.
        forgetPort();
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(R.id.printLastTrButton);
        assertEquals(147, lastRequest().getInt("TransType"));
    }

    @Test
    public void purchaseButtonSendsAmountAndCurrencyOr376() throws Exception {
        startAndPickPort();
        type(R.id.editTextTransAmount, "12.50");
        tap(R.id.purchaseButton);
        JSONObject request = lastRequest();
        assertEquals(1, request.getInt("TransType"));
        assertEquals("12.50", request.getString("TransAmount"));
        // With the currency field left empty, the request is expected to carry 376.
        assertEquals(376, request.getInt("CurrencyCode"));
        assertTrue(resultText(), resultText().startsWith("Purchase successful. Response: "));
        assertEquals("1", new JSONObject(lastAnswer()).getString("TransIndexCode"));

        type(R.id.editTextCurrencyCode, "978");
        tap(R.id.purchaseButton);
        assertEquals(978, lastRequest().getInt("CurrencyCode"));
    }

    @Test
    public void purchaseButtonWithoutAmountSendsNothing() {
        startAndPickPort();
        type(R.id.editTextCurrencyCode, "978");
        // Only the currency is typed, so the empty amount should stop the request before anything
        // reaches the port.
        tap(R.id.purchaseButton);
        assertEquals("Transaction amount or currency code cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(Terminal.requests.isEmpty());
    }

    @Test
    public void refundButtonNeedsTransactionId() throws Exception {
        startAndPickPort();
        tap(R.id.refund);
        assertEquals("transId must not empty", ShadowToast.getTextOfLatestToast());
        assertTrue(Terminal.requests.isEmpty());

        type(R.id.transId, "42");
        tap(R.id.refund);
        assertEquals(102, lastRequest().getInt("TransType"));
        assertEquals(42, lastRequest().getInt("OriTransId"));
        // A refund carries the typed id as OriTransId 42 and an empty TransAmount.
        assertEquals("", lastRequest().getString("TransAmount"));
        assertTrue(resultText(), resultText().startsWith("Refund successful. Response: "));
    }

    @Test
    public void printLastTransactionButtonNeedsConfiguredPort() throws Exception {
        start();
        // Before a port is picked, print-last is expected to toast and send nothing.
        tap(R.id.printLastTrButton);
        assertEquals("USB device not properly configured.", ShadowToast.getTextOfLatestToast());
        assertTrue(Terminal.requests.isEmpty());

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        tap(R.id.printLastTrButton);
        assertEquals(147, lastRequest().getInt("TransType"));
        assertTrue(resultText(), resultText().contains("\"RespCode\":\"001\""));

        // Opens port 0 through the library's default prober and calls POS.printLast directly,
        // outside the fragment, expecting the terminal's RespCode 001 in the returned text.
        UsbSerialPort port = UsbSerialProber.getDefaultProber().probeDevice(terminal).getPorts().get(0);
        port.open(((UsbManager) app.getSystemService(Context.USB_SERVICE)).openDevice(terminal));
        assertTrue(new POS(9600, port, app).printLast("147", 400, 1, 5, null).contains("\"RespCode\":\"001\""));
    }

    @Test
    public void closeBatchButtonSends21() throws Exception {
        startAndPickPort();
        tap(R.id.closeBatch);
        assertEquals(21, lastRequest().getInt("TransType"));
        assertTrue(resultText(), resultText().contains("\"RespCode\":\"001\""));
    }

    @Test
    public void jsonRequestsReachTerminalAndAreAnswered() throws Exception {
        startAndPickPort();
        // Fields shared by the non-purchase requests; enableReceipt 0 lets the test check that it
        // reaches the terminal as EnableReceipt 0.
        String common = "\"baudRate\":9600,\"timeoutSeconds\":30,\"skipConfirmProcedure\":0,\"enableReceipt\":0,\"currencyCode\":\"978\"";
        String[] requests = {PURCHASE,
                "{\"transIndexCode\":\"102\",\"transactionId\":\"7\"," + common + "}",
                "{\"transIndexCode\":\"147\"," + common + "}",
                "{\"transIndexCode\":\"153\"," + common + "}",
                "{\"transIndexCode\":\"21\"," + common + "}"};
        // Each expected TransType equals the request's transIndexCode, so the code should pass
        // through as a number.
        int[] transTypes = {1, 102, 147, 153, 21};
        for (int i = 0; i < requests.length; i++) {
            broadcast(requests[i]);
            JSONObject request = lastRequest();
            assertEquals(transTypes[i], request.getInt("TransType"));
            assertEquals(978, request.getInt("CurrencyCode"));
            JSONObject answer = new JSONObject(lastAnswer());
            assertEquals(transTypes[i], answer.getInt("TransType"));
            assertEquals("001", answer.getString("RespCode"));
        }
        // Exactly one answer per request, none repeated or lost.
        assertEquals(5, answers.size());
        assertEquals("30.00", new JSONObject(Terminal.requests.get(0)).getString("TransAmount"));
        assertEquals(7, new JSONObject(Terminal.requests.get(1)).getInt("OriTransId"));
        assertEquals(0, new JSONObject(Terminal.requests.get(3)).getInt("EnableReceipt"));
    }

    @Test
    public void unknownOrIncompleteJsonRequestsSendNothing() {
        startAndPickPort();
        // transIndexCode 7 matches no known type, so only a toast is expected.
        broadcast("{\"transIndexCode\":\"7\",\"baudRate\":9600}");
        assertEquals("Unknown action received", ShadowToast.getTextOfLatestToast());

        broadcast(PURCHASE.replace("\"timeoutSeconds\":30,", ""));
        // Without timeoutSeconds the JSON lookup fails, and org.json's message is expected back as
        // the answer, with neither request reaching the port.
        assertEquals("Error occurred: No value for timeoutSeconds", lastAnswer());
        assertTrue(Terminal.requests.isEmpty());
    }

    @Test
    public void lostPermissionIsAskedForAgain() throws Exception {
        startAndPickPort();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Revoking permission after the port is open should make the next purchase fail before any
        // write, with the same retry text on screen and in the broadcast answer.
        shadowOf(usbManager).revokePermission(terminal, app.getPackageName());
        type(R.id.editTextTransAmount, "5");
        tap(R.id.purchaseButton);
        String askAgain = "please re open AB Pos and select usb port OR re-try transaction";
        assertEquals(askAgain, resultText());
        assertEquals(askAgain, lastAnswer());
        assertTrue(Terminal.requests.isEmpty());

        // The system's permission dialog pauses the screen, then answers through the request's intent.
        controller.pause();
        // Zeroing the recorded baud rate lets the assertion after the grant prove that the port
        // was opened again at 9600.
        Terminal.baudRate = 0;
        // FLAG_NO_CREATE looks up the PendingIntent the app registered for this action instead of
        // making one, and gives null if there is none.
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent("com.example.ABPos.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, terminal);
        // send fills the device and the grant flag into the app's intent, as the system's
        // permission answer would.
        request.send(app, 0, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(9600, Terminal.baudRate);
        // The same Intent is sent again with its grant extra overwritten to false.
        request.send(app, 0, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals("USB permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbAttachedWhileHiddenReloadsFragmentOnCachedPort() throws Exception {
        startAndPickPort();
        FirstFragment hidden = activity.getFirstFragment();
        // commitNow hides the fragment synchronously, so the attach broadcast finds it hidden.
        activity.getSupportFragmentManager().beginTransaction().hide(hidden).commitNow();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        // A new fragment instance is expected, and the close batch that follows shows it reuses
        // the cached port.
        assertNotSame(hidden, activity.getFirstFragment());
        tap(R.id.closeBatch);
        assertEquals(21, lastRequest().getInt("TransType"));

        int before = answers.size();
        broadcast(PURCHASE);
        assertEquals("only the new fragment answers", before + 1, answers.size());
        assertEquals("001", new JSONObject(lastAnswer()).getString("RespCode"));
    }

    @Test
    public void savedPositionThatCannotBeOpenedShowsPortDialog() {
        SharedPreferences preferences = app.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        // commit rather than apply writes synchronously, before start reads the position; position
        // 1 has no port because only one terminal is attached.
        preferences.edit().putInt("position", 1).commit();
        start();
        assertNotNull("no port at position 1", ShadowAlertDialog.getLatestAlertDialog());

        forgetPort();
        ShadowAlertDialog.reset();
        preferences.edit().putInt("position", 0).commit();
        // Re-attaching with granted false replaces the device without permission and resets
        // Terminal's records.
        Terminal.attach(app, false);
        start();
        assertNotNull("no permission for position 0", ShadowAlertDialog.getLatestAlertDialog());
    }
}
