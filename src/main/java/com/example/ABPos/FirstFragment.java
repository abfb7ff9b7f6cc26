package com.example.ABPos;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.ABPos.databinding.FragmentFirstBinding;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstFragment extends Fragment {

    /**
     * Non-null only from onCreateView until onDestroyView sets it to null; the result callbacks
     * and the handle* methods write to binding.textviewFirst, so they rely on the view still
     * existing when they run.
     */
    private FragmentFirstBinding binding;
    /**
     * Action of incoming request broadcasts; jsonReceiver filters on it in onViewCreated, and
     * broadcastReceiver also lists it in onResume, so one request reaches both receivers.
     */
    static final String ACTION_JSON_MESSAGE = "com.example.ABPos.ACTION_JSON_MESSAGE";
    /**
     * Action wrapped in the PendingIntent handed to UsbManager.requestPermission by every
     * permission-request branch in this class.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.ABPos.USB_PERMISSION";

    /**
     * Action of every outgoing reply, success or error; the payload is the "response" string extra
     * after extractJsonString has trimmed it.
     */
    static final String ACTION_USB_RESPONSE = "com.example.ABPos.ACTION_JSON_RESULT";
    /**
     * Driver passed to each operation; written by the port dialog, by handleUsbDevice after a
     * successful open, by onViewCreated from the cache, and by the permission-failure branches
     * from UsbPortCache.
     */
    UsbSerialDriver selectedDriver;
    /**
     * Set only after UsbManager.openDevice succeeds in handleUsbDevice, or copied from
     * UsbPortCache; the print-last button refuses to run while this, globalConnection or
     * selectedDriver is null.
     */
    UsbManager globalManager;
    /**
     * The port that every handleUsbDevice* method opens and configures; it has to be non-null
     * before any of them runs, because they call isOpen on it without a null check.
     */
    UsbSerialPort globalSelectedPort;

    UsbDeviceConnection globalConnection;
    /**
     * Kept as strings because every baud-rate read from the spinner goes through Integer.parseInt
     * on the selected item.
     */
    private static final String[] BAUD_RATE_OPTIONS = {"9600", "19200", "38400", "57600", "115200"};

    /**
     * Keys used: "position", an index into the port list flattened across all drivers, and
     * "selected_port", a USB device name.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Flattened ports of all drivers in probe order; the port spinner's rows are built from this
     * list in the same order, so a spinner position is also an index here.
     */
    private List<UsbSerialPort> usbPorts = new ArrayList<>();// Define a list of USB serial ports
    /**
     * Choice from the port spinner or from restoreSelectedPort; onViewCreated and the
     * permission-failure branches prefer it over the port in UsbPortCache.
     */
    private UsbSerialPort selectedUsbPort; // Currently selected USB serial port

    /**
     * Handles request broadcasts: while the fragment is attached it parses the "json" extra, and
     * while detached it replies with a fixed prompt, because processReceivedJson calls
     * requireContext, which throws once the fragment is detached.
     */
    private final BroadcastReceiver jsonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                // Checks the action even though the filter only admits ACTION_JSON_MESSAGE; a null
                // intent or null action is ignored without any reply.
                if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_JSON_MESSAGE)) {
                    try {
                        String jsonString = intent.getStringExtra("json");
                        if (jsonString != null) {
                            // processReceivedJson catches its own failures and broadcasts them, so
                            // this catch is reached only for errors outside that handler, and
                            // those are shown as a toast rather than broadcast.
                            processReceivedJson(context, jsonString);
                        } else {
                            showToast(context, "Received JSON data is null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(context, "Error processing JSON: " + e.getMessage());
                    }
                }
            } else {
                // The fragment is detached, so send through the receiver's context
                Intent responseIntent = new Intent(ACTION_USB_RESPONSE);
                // The prompt contains no braces, so extractJsonString returns it unchanged and the
                // reply carries the plain text.
                responseIntent.putExtra("response", extractJsonString("run AP Pos app"));
                context.sendBroadcast(responseIntent);
            }


        }
    };

    // Reloads the fragment on USB attach/detach or JSON broadcasts while it is not visible
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any received action reaches the visibility check below; attach and detach leave the
            // switch without doing anything else.
            String action = intent.getAction();
            Log.e("action", action);
            if (action != null) {
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        break;
                }
            }
            // When the fragment is not visible it is replaced by a fresh instance, whose
            // onCreateView and onViewCreated run again and so re-probe the drivers and re-read the
            // saved port.
            if (!isVisible()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new FirstFragment()).commit();
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Loaded before inflating because onViewCreated reads the saved "position" and
        // "selected_port" right away.
        sharedPreferences = requireContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        binding = FragmentFirstBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Register the broadcast receiver to handle JSON messages
        IntentFilter filter = new IntentFilter(ACTION_JSON_MESSAGE);
        // Registered on the activity and unregistered in onDestroyView, so requests are handled as
        // long as the view exists, not only while resumed.
        requireActivity().registerReceiver(jsonReceiver, filter);
        // This probe also refills usbPorts as a side effect, which initPortSelectionSpinner and
        // restoreSelectedPort below rely on; the returned list is what the port dialog walks.
        List<UsbSerialDriver> drivers = findAllUsbSerialDrivers(requireContext());
        // Find available USB serial drivers
        findAllUsbSerialDrivers(requireContext());

        // Call to initialize the port selection spinner
        initPortSelectionSpinner();

        // Has to run after the spinner is initialised because it calls setSelection on it, and
        // after the probe because it searches usbPorts.
        restoreSelectedPort();
// Retrieve the driver, connection, and USB manager from the cache
        UsbSerialDriver driver = UsbPortCache.getSelectedDriver();
        // Read after restoreSelectedPort, so a port restored from preferences has already written
        // its driver into the cache.
        UsbDeviceConnection connection = UsbPortCache.getConnection();
        UsbManager manager = UsbPortCache.getUsbManager();

// If a port is selected, create a driver from it and cache it
        if (selectedUsbPort != null) {
            // A restored spinner choice wins over the cached port; its driver is also stored in
            // the cache.
            globalSelectedPort = selectedUsbPort;
            selectedDriver = globalSelectedPort.getDriver();
            UsbPortCache.setSelectedDriver(selectedUsbPort.getDriver());
        } else {
            // If none selected, fallback to cached selected port
            globalSelectedPort = UsbPortCache.getSelectedPort();
        }

// Store cached values
        globalManager = manager;
        // Connection and manager come only from the cache here; they stay null until
        // handleUsbDevice has once opened a device successfully.
        globalConnection = connection;
        // Replaces the driver assigned in the branch above with the one read from the cache
        // earlier; when a port was restored, both are that port's driver.
        selectedDriver = driver;
        // Stays null unless a saved position exists; showPortSelectionDialog opens a saved port
        // without asking only when this is non-null.
        Integer initialSelection = null;

        if (driver != null) {
            // With a cached driver the device is reopened directly and no dialog is shown; without
            // permission, handleUsbDevice shows the dialog itself.
            handleUsbDevice(requireContext(), driver, null);
        } else {
            if (!drivers.isEmpty()) {
                // Retrieve the stored position value (-1 if none)
                int savedPosition = sharedPreferences.getInt("position", -1);

// Check if a saved position exists
                if (savedPosition > -1) {
                    // Example: saved position 2 with drivers A (two ports) and B (one port) makes
                    // the dialog pick B's only port and open it without showing the list.
                    initialSelection = savedPosition;
                }

// Pass the initialSelection to the dialog
                showPortSelectionDialog(requireContext(), drivers, initialSelection);

            } else {
                // No drivers means no port is chosen here, so the global fields stay as the cache
                // left them.
                showToast(requireContext(), "No USB serial drivers found");

            }
        }


        // Set up after the driver handling above, so a handleUsbDevice call made from there finds
        // no selected baud item and falls back to 9600.
        ArrayAdapter<String> baudRateAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, BAUD_RATE_OPTIONS);
        baudRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinnerBaudRate.setAdapter(baudRateAdapter);

        // Set the default selected value to 9600
        int defaultPosition = baudRateAdapter.getPosition("9600");
        // "9600" is the first option, so the default position is 0.
        binding.spinnerBaudRate.setSelection(defaultPosition);


        // Passes null data, so the purchase takes its amount, currency and baud rate from the
        // form; JSONException can only come from JSON input and is rethrown unchecked.
        binding.purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    executeUsbConnectionLogicPurchase(requireContext().getApplicationContext(), null, globalManager, globalConnection, selectedDriver);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        });


        binding.printLastTrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Unlike the other buttons, print-last checks that the driver, manager and
                    // connection are all set before running, and otherwise only shows a toast.
                    if (selectedDriver != null && globalManager != null && globalConnection != null) {
                        executeUsbConnectionLogicLTR(requireContext().getApplicationContext(), null, globalManager, globalConnection, selectedDriver);
                    } else {
                        showToast(requireContext(), "USB device not properly configured.");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });


        binding.refund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The typed transaction id is passed as is; an empty id with null data stops
                    // in executeUsbConnectionLogicRefund with a toast.
                    executeUsbConnectionLogicRefund(requireContext().getApplicationContext(), binding.transId.getText().toString(), null, globalManager, globalConnection, selectedDriver);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        });

        binding.closeBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Close batch takes its baud rate from the spinner because data is null.
                    executeUsbConnectionLogicCloseBatch(requireContext().getApplicationContext(), null, globalManager, globalConnection, selectedDriver);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });


    }

    // Register the BroadcastReceiver
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Including the request action means a JSON broadcast also triggers the reload check in
        // broadcastReceiver while jsonReceiver processes it.
        filter.addAction(ACTION_JSON_MESSAGE);
        requireContext().registerReceiver(broadcastReceiver, filter);
    }

    // Unregister the BroadcastReceiver
    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume; the two calls must stay paired or the receiver
        // is registered twice or unregistered while absent.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Probes the USB manager, rebuilds usbPorts from every driver's ports in order, and returns
     * the result of a second probe; example: drivers A with two ports and B with one give usbPorts
     * [A0, A1, B0] at positions 0 to 2.
     */
    private List<UsbSerialDriver> findAllUsbSerialDrivers(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        // Cleared so that repeated probes, such as the one in handleUsbDevice, do not append
        // duplicate ports.
        usbPorts.clear(); // Clear the existing list before adding new ports
        for (UsbSerialDriver driver : availableDrivers) {
            List<UsbSerialPort> ports = driver.getPorts();
            usbPorts.addAll(ports); // Add all detected ports to the global list
        }
        // The dialog counts positions over this returned list, so its positions match usbPorts
        // when both probes find the same devices in the same order.
        return UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
    }


    private void initPortSelectionSpinner() {
        // Each row shows the driver's device name, so a device with several ports appears once per
        // port under the same name.
        List<String> portNames = new ArrayList<>();
        for (UsbSerialPort port : usbPorts) {
            portNames.add(port.getDriver().getDevice().getDeviceName()); // Add port name to the list
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, portNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinnerPort.setAdapter(adapter); // Set the adapter on the spinner

        // Handle port selection changes
        binding.spinnerPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter rows were built from usbPorts in order, so the spinner position
                // indexes it directly.
                selectedUsbPort = usbPorts.get(position); // Update selected port based on spinner position
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Cleared on no selection, which makes onViewCreated and the permission-failure
                // branches fall back to the cached port.
                selectedUsbPort = null; // Clear selection if no port is selected
            }
        });


    }

    private void saveSelectedPort() {
        // Only the device name is stored under "selected_port"; nothing happens while no port is
        // selected.
        if (selectedUsbPort != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("selected_port", selectedUsbPort.getDriver().getDevice().getDeviceName());
            editor.apply();
        }
    }

    private void restoreSelectedPort() {
        // Retrieve the saved selected port name and position
        String savedSelectedPort = sharedPreferences.getString("selected_port", null);
        // The saved position only gates the search here; the match itself is by device name.
        int savedPosition = sharedPreferences.getInt("position", -1);

        // Check if a port name is saved and use position to find it in the usbPorts list
        if (savedSelectedPort != null && savedPosition >= 0) {
            for (UsbSerialPort port : usbPorts) {
                // Compare by device name
                if (port.getDriver().getDevice().getDeviceName().equals(savedSelectedPort)) {
                    // The first port whose device name matches wins, so on a device with several
                    // ports its first port is restored.
                    selectedUsbPort = port; // Set the global port
                    globalSelectedPort = port; // Update any other global references
                    // Keeps the spinner in step; its listener then sets selectedUsbPort to the
                    // same port.
                    binding.spinnerPort.setSelection(usbPorts.indexOf(port));
                    UsbPortCache.setSelectedDriver(port.getDriver());
                    break;
                }
            }
        }
    }


    /**
     * Without permission it re-probes and shows the dialog with no preselection; with permission
     * it opens the device, stores the manager and connection in the fields and UsbPortCache, opens
     * globalSelectedPort if needed, and sets the baud rate: JSON "baudRate" first, then the
     * spinner, then 9600.
     */
    private void handleUsbDevice(Context context, UsbSerialDriver newDriver, JSONObject data) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(newDriver.getDevice())) {
            List<UsbSerialDriver> drivers = findAllUsbSerialDrivers(requireContext());
            // A null oldPosition makes showPortSelectionDialog always show the list, and a choice
            // there calls this method again.
            showPortSelectionDialog(requireContext(), drivers, null);
            return;
        }

        UsbDeviceConnection connection = usbManager.openDevice(newDriver.getDevice());
        // When openDevice returns null, nothing is stored and nothing is reported.
        if (connection != null) {
            try {
                selectedDriver = newDriver;
                globalConnection = connection;
                globalManager = usbManager;

                UsbPortCache.setConnection(globalConnection);
                UsbPortCache.setUsbManager(globalManager);
                // onViewCreated and the permission-failure branches read these cached values back.
                UsbPortCache.setSelectedPort(globalSelectedPort);
                // Skipped when the port is already open, so an open port keeps its existing
                // connection.
                if (!globalSelectedPort.isOpen()) {
                    globalSelectedPort.open(globalConnection);
                }

                int newBaudRate;
                if (data != null && data.has("baudRate")) {
                    newBaudRate = data.getInt("baudRate");
                } else {
                    if (binding.spinnerBaudRate.getSelectedItem() != null) {
                        newBaudRate = Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
                    } else {
                        newBaudRate = 9600; // default
                    }
                }

                // Only the baud rate varies; every operation uses 8 data bits, one stop bit and no
                // parity.
                globalSelectedPort.setParameters(newBaudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } catch (Exception e) {
                e.printStackTrace();
                broadcastResponse("Error opening USB port: " + e.getMessage());
            }
        }
    }

    private void showPortSelectionDialog(Context context, List<UsbSerialDriver> drivers,
                                         Integer oldPosition) {
        // Either opens the saved port straight away or shows a single-choice list; both count
        // positions over ports flattened across drivers, the same order as usbPorts.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select USB Port");

        // Create a list of available ports for display
        List<String> portNames = new ArrayList<>();
        for (UsbSerialDriver driver : drivers) {
            List<UsbSerialPort> ports = driver.getPorts();
            for (UsbSerialPort port : ports) {
                portNames.add(port.getDriver().getDevice().getDeviceName());
            }
        }

        // If no ports are available, display a message and return
        if (portNames.isEmpty()) {
            // With no ports the method returns before building the dialog, so no selection
            // changes.
            showToast(context, "No USB serial ports found");
            return;
        }

        // The saved position, not oldPosition, chooses the port; oldPosition only enables this
        // shortcut.
        int savedPosition = sharedPreferences.getInt("position", -1);

        // Example: saved position 1 with drivers A (two ports) and B (one port): count 0 is A's
        // first port and count 1 matches A's second port, which is opened without a dialog.
        if (savedPosition > -1 && oldPosition != null) {
            Log.e("entered in position", String.valueOf(savedPosition));
            UsbSerialPort savedPort = null;
            int portCount = 0;

            // Iterate through drivers and ports to find the saved port position
            outerLoop:
            for (UsbSerialDriver driver : drivers) {
                for (UsbSerialPort port : driver.getPorts()) {
                    if (portCount == savedPosition) {
                        savedPort = port;
                        Log.e("entered in position", String.valueOf(port));

                        // Set global references
                        globalSelectedPort = port;
                        selectedDriver = driver;

                        // Update SharedPreferences for position persistence
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Rewrites the same position, keeping the preference in step with what was
                        // opened.
                        editor.putInt("position", portCount);
                        editor.apply();

                        UsbPortCache.setSelectedDriver(driver);

                        // The labelled break leaves both loops once the port is found.
                        break outerLoop;
                    }
                    portCount++;
                }
            }

            // If the saved port was found, open it; no dialog is needed then
            if (savedPort != null) {
                globalSelectedPort = savedPort;
                handleUsbDevice(context, globalSelectedPort.getDriver(), null);
                return;
            }
        }

        // Set up the dialog's list of ports with a pre-selected position, if any
        int initialSelection = (oldPosition != null) ? oldPosition : -1;
        // The initial selection is oldPosition or -1, meaning no preselected row; which is the
        // clicked row, and it equals a flattened port index because portNames was built in the
        // same order.
        builder.setSingleChoiceItems(portNames.toArray(new String[0]), initialSelection, (dialog, which) -> {
            UsbSerialPort selectedPort = null;
            int portCount = 0;

            outerLoop:
            for (UsbSerialDriver driver : drivers) {
                for (UsbSerialPort port : driver.getPorts()) {

                    // The click is matched by re-walking the drivers instead of indexing usbPorts,
                    // so it uses the dialog's own driver list.
                    if (portCount == which) {
                        selectedPort = port;
                        // Set global references
                        globalSelectedPort = port;
                        selectedDriver = driver;

                        // Update SharedPreferences for position persistence
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores the clicked index so onViewCreated can offer the same port next
                        // time.
                        editor.putInt("position", portCount);
                        editor.apply();

                        UsbPortCache.setSelectedDriver(driver);

                        break outerLoop;
                    }
                    portCount++;
                }
            }

            // If a valid port was selected, handle the connection
            if (selectedPort != null) {
                globalSelectedPort = selectedPort;
                handleUsbDevice(context, globalSelectedPort.getDriver(), null);
            }

            // The dialog closes after any click, whether or not a port matched.
            dialog.dismiss();
        });

        builder.show();
    }


    public void processReceivedJson(Context context, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Reading with getString throws when "transIndexCode" is absent; the catch below then
            // broadcasts the exception message.
            String action = jsonObject.getString("transIndexCode");


            if (action != null) {
                switch (action) {
                    // Passes an empty id with non-null data, which makes
                    // executeUsbConnectionLogicRefund take the id from the JSON "transactionId".
                    case "102":
                        // Refund action
                        executeUsbConnectionLogicRefund(requireContext()
                                        .getApplicationContext(),
                                "",
                                jsonObject,
                                globalManager,
                                globalConnection,
                                selectedDriver);
                        break;
                    // Each case forwards the whole JSON object, so the perform* methods read their
                    // options from it instead of from the form.
                    case "147": {
                        // LTR action
                        executeUsbConnectionLogicLTR(requireContext()
                                        .getApplicationContext(),
                                jsonObject,
                                globalManager,
                                globalConnection,
                                selectedDriver);
                        break;
                    }
                    case "1": {
                        // Purchase action
                        executeUsbConnectionLogicPurchase(requireContext()
                                        .getApplicationContext(),
                                jsonObject,
                                globalManager,
                                globalConnection,
                                selectedDriver);
                        break;
                    }

                    // The DTR path computes its baud rate inside handleUsbDeviceDTR rather than in
                    // its execute method.
                    case "153": {
                        // DTR action
                        executeUsbConnectionLogicDTR(requireContext()
                                        .getApplicationContext(),
                                jsonObject,
                                globalManager,
                                globalConnection,
                                selectedDriver);
                        break;
                    }

                    // Close batch reads "baudRate" in executeUsbConnectionLogicCloseBatch and then
                    // again in performCloseBatchAsync.
                    case "21":
                        // Close batch action
                        executeUsbConnectionLogicCloseBatch(requireContext()
                                        .getApplicationContext(),
                                jsonObject,
                                globalManager,
                                globalConnection,
                                selectedDriver);
                        break;

                    case "1000":
                        // Cancel action

                        POS posCancel = new POS(9600, globalSelectedPort, requireContext().getApplicationContext());
                        posCancel.cancelSendData();
                        break;


                    default:
                        // Show unknown action toast
                        showToast(requireContext(), "Unknown action received");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse or dispatch failures go back to the sender as the exception message, trimmed
            // by extractJsonString.
            broadcastResponse(e.getMessage());
        }
    }

    private void handleUsbDevicePurchase(Context context, UsbManager usbManager, UsbSerialDriver driver, UsbDeviceConnection connection, String transAmount, int currencyCode, int baudRate, JSONObject data) {
        try {
            // Uses the shared port rather than one from the driver argument; a null driver falls
            // back to the cached one.
            UsbSerialPort port = globalSelectedPort;
            if (driver == null) {
                driver = UsbPortCache.getSelectedDriver();
            }
            // Without permission it requests it, tells both the screen and the sender to retry,
            // reloads the port and connection fields from the spinner and cache, and returns
            // without sending anything, so the caller has to repeat the request.
            if (!usbManager.hasPermission(driver.getDevice())) {
                // Request permission
                PendingIntent permissionIntent;
                // Android 12 and later require a mutability flag on PendingIntents; mutable lets
                // the system add its result extras to the permission broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                }
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                binding.textviewFirst.setText("please re open AB Pos and select usb port OR re-try transaction");
                broadcastResponse("please re open AB Pos and select usb port OR re-try transaction");
                // Refreshes the port and driver fields so that a retry after the user grants
                // permission finds them set.
                restoreSelectedPort();
// Prefer the selected port, else fall back to the cached one
                if (selectedUsbPort != null) {
                    globalSelectedPort = selectedUsbPort;
                } else {
                    globalSelectedPort = UsbPortCache.getSelectedPort();
                }

// Store cached values
                globalManager = UsbPortCache.getUsbManager();
                globalConnection = UsbPortCache.getConnection();
                selectedDriver = UsbPortCache.getSelectedDriver();
                return;
            }

            if (!port.isOpen()) {
                // A closed port is opened with a fresh connection from openDevice rather than the
                // stored globalConnection.
                port.open(usbManager.openDevice(driver.getDevice()));
            }
            Log.e("baudRate: ", String.valueOf(baudRate));
            // The baud rate arrives already resolved by executeUsbConnectionLogicPurchase from the
            // JSON or the spinner.
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            // The screen and broadcast updates for the result come from the POS callback inside
            // performPurchaseAsync.
            performPurchaseAsync(port, transAmount, currencyCode, new PurchaseCallback() {
                @Override
                public void onPurchaseComplete(String result) {
                    Log.d("Purchase Result", result);
                    binding.textviewFirst.setText("Purchase Result: " + result);
                }

                @Override
                public void onPurchaseError(String error) {
                    binding.textviewFirst.setText("Errasdor occurred: " + error);
                }


            }, baudRate, data);

        } catch (Exception e) {
            // Any failure, including JSON and IO errors from performPurchaseAsync, is shown and
            // broadcast here.
            binding.textviewFirst.setText("Error occurred: " + e.getMessage());
            broadcastResponse("Error occurred: " + e.getMessage());
        }
    }
    private void handleUsbDeviceDTR(Context context, UsbManager usbManager, UsbSerialDriver driver, UsbDeviceConnection connection, JSONObject data) {
        try {

            // Same permission, retry and open sequence as the purchase path, but the baud rate is
            // resolved here.
            UsbSerialPort port = globalSelectedPort;
            if (driver == null) {
                driver = UsbPortCache.getSelectedDriver();
            }
            if (!usbManager.hasPermission(driver.getDevice())) {
                // Request permission
                PendingIntent permissionIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                }
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                binding.textviewFirst.setText("please re open AB Pos and select usb port OR re-try transaction");
                broadcastResponse("please re open AB Pos and select usb port OR re-try transaction");
                restoreSelectedPort();
// Prefer the selected port, else fall back to the cached one
                if (selectedUsbPort != null) {
                    globalSelectedPort = selectedUsbPort;
                } else {
                    globalSelectedPort = UsbPortCache.getSelectedPort();
                }

// Store cached values
                globalManager = UsbPortCache.getUsbManager();
                globalConnection = UsbPortCache.getConnection();
                selectedDriver = UsbPortCache.getSelectedDriver();
                return;
            }

            if (!port.isOpen()) {
                port.open(usbManager.openDevice(driver.getDevice()));
            }

            // With data present, "baudRate" is mandatory and a missing key lands in the catch
            // below; example: {"baudRate":19200} sets the port to 19200, and performDTRAsync
            // builds its POS with the same value.
            int baudRate= (data != null) ? data.getInt("baudRate") : Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            performDTRAsync(port, new PurchaseCallback() {
                @Override
                public void onPurchaseComplete(String result) {
                    Log.d(" Result", result);
                    binding.textviewFirst.setText(" Result: " + result);
                }

                @Override
                public void onPurchaseError(String error) {
                    binding.textviewFirst.setText("Error occurred: " + error);
                }


            }, data);

        } catch (Exception e) {
            binding.textviewFirst.setText("Error occurred: " + e.getMessage());
            broadcastResponse("Error occurred: " + e.getMessage());
        }
    }


    private void handleUsbDeviceCloseBatch(Context context, UsbManager usbManager, UsbSerialDriver driver, UsbDeviceConnection connection,
                                           int baudRate, JSONObject data) {
        try {
            // Same sequence as the purchase path; the baud rate was resolved by
            // executeUsbConnectionLogicCloseBatch.
            UsbSerialPort port = globalSelectedPort;
            if (driver == null) {
                driver = UsbPortCache.getSelectedDriver();
            }
            if (!usbManager.hasPermission(driver.getDevice())) {
                // Request permission
                PendingIntent permissionIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                }
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                binding.textviewFirst.setText("please re open AB Pos and select usb port OR re-try transaction");
                broadcastResponse("please re open AB Pos and select usb port OR re-try transaction");
                restoreSelectedPort();
// Prefer the selected port, else fall back to the cached one
                if (selectedUsbPort != null) {
                    globalSelectedPort = selectedUsbPort;
                } else {
                    globalSelectedPort = UsbPortCache.getSelectedPort();
                }

// Store cached values
                globalManager = UsbPortCache.getUsbManager();
                globalConnection = UsbPortCache.getConnection();
                selectedDriver = UsbPortCache.getSelectedDriver();
                return;
            }

            if (!port.isOpen()) {
                port.open(usbManager.openDevice(driver.getDevice()));
            }

            // performCloseBatchAsync may replace this baud rate with the JSON value when it builds
            // its POS.
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            performCloseBatchAsync(port, new PurchaseCallback() {
                @Override
                public void onPurchaseComplete(String result) {
                    Log.d(" Result", result);
                    binding.textviewFirst.setText(" Result: " + result);
                }

                @Override
                public void onPurchaseError(String error) {
                    binding.textviewFirst.setText("Error occurred: " + error);
                }


            }, baudRate, data);

        } catch (Exception e) {
            binding.textviewFirst.setText("Error occurred: " + e.getMessage());
            broadcastResponse("Error occurred: " + e.getMessage());
        }
    }

    private void handleUsbDeviceLTR(Context context, UsbManager usbManager, UsbSerialDriver driver, UsbDeviceConnection connection,
                                    int baudRate, JSONObject data) {
        try {

            // Same sequence as the purchase path, with the baud rate already resolved by
            // executeUsbConnectionLogicLTR.
            UsbSerialPort port = globalSelectedPort;
            if (driver == null) {
                driver = UsbPortCache.getSelectedDriver();
            }
            if (!usbManager.hasPermission(driver.getDevice())) {
                // Request permission
                PendingIntent permissionIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

                }
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                binding.textviewFirst.setText("please re open AB Pos and select usb port OR re-try transaction");
                broadcastResponse("please re open AB Pos and select usb port OR re-try transaction");
                restoreSelectedPort();
// Prefer the selected port, else fall back to the cached one
                if (selectedUsbPort != null) {
                    globalSelectedPort = selectedUsbPort;
                } else {
                    globalSelectedPort = UsbPortCache.getSelectedPort();
                }

// Store cached values
                globalManager = UsbPortCache.getUsbManager();
                globalConnection = UsbPortCache.getConnection();
                selectedDriver = UsbPortCache.getSelectedDriver();
                return;
            }

            if (!port.isOpen()) {
                port.open(usbManager.openDevice(driver.getDevice()));
            }

            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // Result reporting happens in the POS callback inside performLTRAsync.
            performLTRAsync(port, new PurchaseCallback() {
                @Override
                public void onPurchaseComplete(String result) {
                    Log.d(" Result", result);
                    binding.textviewFirst.setText(" Result: " + result);
                }

                @Override
                public void onPurchaseError(String error) {
                    binding.textviewFirst.setText("Error occurred: " + error);
                }

            }, baudRate, data);

        } catch (Exception e) {
            binding.textviewFirst.setText("Error occurred: " + e.getMessage());
            broadcastResponse("Error occurred: " + e.getMessage());
        }
    }

    private void handleUsbDeviceRefund(Context context, UsbManager usbManager, UsbSerialDriver driver, UsbDeviceConnection connection, String transactionId, JSONObject data) {
        try {
            // Same sequence as the purchase path; the transaction id was already chosen by
            // executeUsbConnectionLogicRefund.
            UsbSerialPort port = globalSelectedPort;
            if (driver == null) {
                driver = UsbPortCache.getSelectedDriver();
            }
            if (!usbManager.hasPermission(driver.getDevice())) {
                // Request permission
                PendingIntent permissionIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                }
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                binding.textviewFirst.setText("please re open AB Pos and select usb port OR re-try transaction");
                broadcastResponse("please re open AB Pos and select usb port OR re-try transaction");
                restoreSelectedPort();
// Prefer the selected port, else fall back to the cached one
                if (selectedUsbPort != null) {
                    globalSelectedPort = selectedUsbPort;
                } else {
                    globalSelectedPort = UsbPortCache.getSelectedPort();
                }

// Store cached values
                globalManager = UsbPortCache.getUsbManager();
                globalConnection = UsbPortCache.getConnection();
                selectedDriver = UsbPortCache.getSelectedDriver();
                return;
            }

            if (!port.isOpen()) {
                port.open(usbManager.openDevice(driver.getDevice()));
            }

            // Resolved the same way as in the DTR path, and performRefundAsync resolves it again
            // when it builds its POS.
            int baudRate = (data != null) ? data.getInt("baudRate") : Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            performRefundAsync(port, new PurchaseCallback() {
                @Override
                public void onPurchaseComplete(String result) {
                    Log.d("Purchase Result", result);
                    binding.textviewFirst.setText("Refund Result: " + result);
                }

                @Override
                public void onPurchaseError(String error) {
                    binding.textviewFirst.setText("Refund occurred: " + error);
                }


            }, transactionId, data);

        } catch (Exception e) {
            binding.textviewFirst.setText("Error occurred: " + e.getMessage());
            broadcastResponse("Error occurred: " + e.getMessage());
        }
    }

    // Helpers shared by the buttons and the JSON receiver
    private void executeUsbConnectionLogicPurchase(Context context, JSONObject data, UsbManager usbManager,
                                                   UsbDeviceConnection connection, UsbSerialDriver driver) throws JSONException {
        // The form fields are read even for JSON requests, where their values are then
        // overwritten.
        EditText editTextTransactionAmount = requireView().findViewById(R.id.editTextTransAmount);
        EditText editTextCurrencyCode = requireView().findViewById(R.id.editTextCurrencyCode);

        String transAmount = editTextTransactionAmount.getText().toString();
        String baudrate = "";
        // Used when the currency field is left empty on the form.
        int currencyCode = 376;

        // JSON requests must carry "transAmount", "currencyCode" and "baudRate"; the currency is
        // read as a string and parsed.
        if (data != null) {
            transAmount = data.getString("transAmount");
            currencyCode = Integer.parseInt(data.getString("currencyCode"));
            baudrate = String.valueOf(data.getInt("baudRate"));
        } else {
            baudrate = (String) binding.spinnerBaudRate.getSelectedItem();
        }
        // Only the manual path takes the currency from the form; a non-numeric entry makes
        // parseInt throw, and that exception is not caught here.
        if (data == null && !editTextCurrencyCode.getText().toString().isEmpty()) {
            currencyCode = Integer.parseInt(editTextCurrencyCode.getText().toString());
        }

        // Validation applies only to the form path; example: an empty amount, or currency "0",
        // shows the toast and sends nothing, while JSON requests always go ahead.
        if ((transAmount.equals("") || currencyCode == 0) && (data == null)) {
            showToast(context, "Transaction amount or currency code cannot be empty");
        } else {

            // The baud string comes from the spinner or from the JSON integer, so it always parses
            // as a number.
            handleUsbDevicePurchase(context, usbManager, driver, connection, transAmount, currencyCode, Integer.parseInt(baudrate), data);
        }
    }

    private void executeUsbConnectionLogicRefund(Context context, String transactionId, JSONObject data, UsbManager usbManager,
                                                 UsbDeviceConnection connection, UsbSerialDriver driver) throws JSONException {
        // Cases: form with an empty id shows the toast; form with an id refunds that id; any JSON
        // request refunds its "transactionId", since the data check picks the JSON value whenever
        // data is present.
        if (transactionId == null || transactionId.isEmpty()) {
            if (data == null) {
                showToast(context, "transId must not empty");
            } else {
                handleUsbDeviceRefund(context, usbManager, driver, connection, data != null ? data.getString("transactionId") : transactionId, data);

            }
        } else {
            handleUsbDeviceRefund(context, usbManager, driver, connection, data != null ? data.getString("transactionId") : transactionId, data);
        }
    }

    private void executeUsbConnectionLogicCloseBatch(Context context, JSONObject data, UsbManager usbManager,
                                                     UsbDeviceConnection connection, UsbSerialDriver driver) throws JSONException {
        // The spinner is used only when no JSON is given; with JSON, "baudRate" is mandatory.
        int newBaudRate = (data != null) ? data.getInt("baudRate") : Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
        handleUsbDeviceCloseBatch(context, usbManager, driver, connection, newBaudRate, data);
    }

    private void executeUsbConnectionLogicDTR(Context context, JSONObject data, UsbManager usbManager,
                                              UsbDeviceConnection connection, UsbSerialDriver driver) {
        // No baud rate is resolved here because handleUsbDeviceDTR does it itself.
        handleUsbDeviceDTR(context, usbManager, driver, connection, data);
    }

    private void executeUsbConnectionLogicLTR(Context context, JSONObject data, UsbManager usbManager,
                                              UsbDeviceConnection connection, UsbSerialDriver driver) throws JSONException {
        // Same baud rule as close batch: JSON "baudRate" when data is present, otherwise the
        // spinner value.
        int newBaudRate = (data != null) ? data.getInt("baudRate") : Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
        handleUsbDeviceLTR(context, usbManager, driver, connection, newBaudRate, data);
    }

    // Methods that perform the POS transactions
    private void performPurchaseAsync(UsbSerialPort usbPort, String transAmount, int currencyCode,
                                      PurchaseCallback callback, int baudRate, JSONObject data) throws IOException, JSONException {
        // Defaults for a manual purchase; with JSON, every one of "transIndexCode", "transAmount",
        // "timeoutSeconds", "skipConfirmProcedure", "enableReceipt" and "currencyCode" is
        // required, and a missing key throws up to handleUsbDevicePurchase.
        String transIndexCode = "1";
        int skipConfirmPage = 0;
        int printReceipt = 1;
        int timeoutSeconds = 120;

        if (data != null) {
            transIndexCode = data.getString("transIndexCode");
            transAmount = data.getString("transAmount");
            timeoutSeconds = data.getInt("timeoutSeconds");
            skipConfirmPage = data.getInt("skipConfirmProcedure");
            printReceipt = data.getInt("enableReceipt");
            currencyCode = Integer.parseInt(data.getString("currencyCode"));
        }


        // A new POS is made for each request around the port that the caller has already opened
        // and configured.
        POS pos = new POS(baudRate, usbPort, requireContext().getApplicationContext());
        pos.purchase(transIndexCode, transAmount, currencyCode, printReceipt, skipConfirmPage, timeoutSeconds, new POS.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean success, String result) {
                // Success and failure are both broadcast; only the screen text differs.
                if (success) {
                    binding.textviewFirst.setText("Purchase successful. Response: " + result);
                    broadcastResponse(result);
                } else {
                    binding.textviewFirst.setText("Error occurred: " + result);
                    broadcastResponse(result);
                }
            }
        });

    }

    private void performRefundAsync(UsbSerialPort usbPort, PurchaseCallback callback,
                                    String transactionId, JSONObject data) throws IOException, JSONException {
        // Refund defaults; with JSON, "baudRate", "currencyCode", "timeoutSeconds",
        // "skipConfirmProcedure", "enableReceipt" and "transIndexCode" all override them and must
        // be present.
        int currencyCode = 376;
        int timeoutSeconds = 60;
        int skipConfirmPage = 0;
        int printReceipt = 1;

        String transIndexCode = "102"; // Refund transaction index code

        int baudRate;
        if (data != null) {
            baudRate = data.getInt("baudRate");
            currencyCode = data.getInt("currencyCode");
            timeoutSeconds = data.getInt("timeoutSeconds");
            skipConfirmPage = data.getInt("skipConfirmProcedure");
            printReceipt = data.getInt("enableReceipt");
            transIndexCode = data.getString("transIndexCode");
        } else {
            baudRate = Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
        }

        // The POS gets the baud rate resolved here, which matches the one the caller set on the
        // port because both come from the same source.
        POS pos = new POS(baudRate, usbPort, requireContext().getApplicationContext());
        pos.refund(transIndexCode, transactionId, currencyCode, printReceipt, skipConfirmPage, timeoutSeconds, new POS.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean success, String result) {
                if (success) {
                    binding.textviewFirst.setText("Refund successful. Response: " + result);
                    broadcastResponse(result);
                } else {
                    binding.textviewFirst.setText("Error occurred: " + result);
                    broadcastResponse(result);
                }
            }
        });


    }

    private void performLTRAsync(UsbSerialPort usbPort, PurchaseCallback callback,
                                 int baudRate, JSONObject data) throws IOException, JSONException {
        // The POS is built first with the caller's baud rate, since this path does not read
        // "baudRate" from the JSON.
        POS pos = new POS(baudRate, usbPort, requireContext().getApplicationContext());
        String transIndexCode = "147";
        int currencyCode = 400;
        int printReceipt = 1;
        int timeoutSeconds = 60;

        // JSON overrides the code, timeout, currency and receipt flag; print-last has no
        // skip-confirm option.
        if (data != null) {
            transIndexCode = data.getString("transIndexCode");
            timeoutSeconds = data.getInt("timeoutSeconds");
            currencyCode = data.getInt("currencyCode");
            printReceipt = data.getInt("enableReceipt");
        }

        pos.printLast(transIndexCode, currencyCode, printReceipt, timeoutSeconds, new POS.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean success, String result) {
                if (success) {
                    binding.textviewFirst.setText(" successful. Response: " + result);
                    broadcastResponse(result);
                } else {
                    binding.textviewFirst.setText("Error occurred: " + result);
                    broadcastResponse(result);
                }
            }
        });

    }
    private void performDTRAsync(UsbSerialPort usbPort, PurchaseCallback callback, JSONObject data) throws IOException, JSONException {
        // DTR defaults; with JSON, "baudRate", "timeoutSeconds", "currencyCode", "enableReceipt"
        // and "transIndexCode" are all required.
        String transIndexCode = "153";
        int timeoutSeconds = 60;
        int currencyCode = 400;
        int printReceipt = 1;
         int baudRate;
        if (data != null) {
            transIndexCode = data.getString("transIndexCode");
            baudRate = data.getInt("baudRate");
            timeoutSeconds = data.getInt("timeoutSeconds");
            currencyCode = data.getInt("currencyCode");
            printReceipt = data.getInt("enableReceipt");
        }      else {
            baudRate = Integer.parseInt((String) binding.spinnerBaudRate.getSelectedItem());
        }

        // The baud rate here is resolved the same way as in handleUsbDeviceDTR, so the POS matches
        // the port settings.
        POS pos = new POS(baudRate, usbPort, requireContext().getApplicationContext());
        pos.printDTR(transIndexCode, currencyCode, printReceipt, timeoutSeconds, new POS.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean success, String result) {
                if (success) {
                    binding.textviewFirst.setText(" successful. Response: " + result);
                    broadcastResponse(result);
                } else {
                    binding.textviewFirst.setText("Error occurred: " + result);
                    broadcastResponse(result);
                }
            }
        });
    }
    private void performCloseBatchAsync(UsbSerialPort usbPort, PurchaseCallback callback,
                                        int baudRate, JSONObject data) throws IOException, JSONException {
        // Close-batch defaults; JSON also overrides the baud parameter before the POS is created.
        String transIndexCode = "21";
        int timeoutSeconds = 60;
        int currencyCode = 400;
        int printReceipt = 1;

        if (data != null) {
            transIndexCode = data.getString("transIndexCode");
            baudRate = data.getInt("baudRate");
            timeoutSeconds = data.getInt("timeoutSeconds");
            currencyCode = data.getInt("currencyCode");
            printReceipt = data.getInt("enableReceipt");
        }


        POS pos = new POS(baudRate, usbPort, requireContext().getApplicationContext());
        // Sent through POS.printDTR, the same call the DTR path makes, with code "21" by default
        // instead of "153".
        pos.printDTR(transIndexCode, currencyCode, printReceipt, timeoutSeconds, new POS.PurchaseCallback() {
            @Override
            public void onPurchaseResult(boolean success, String result) {
                if (success) {
                    binding.textviewFirst.setText(" Successful. Response: " + result);
                    broadcastResponse(result);
                } else {
                    binding.textviewFirst.setText("Error occurred: " + result);
                    broadcastResponse(result);
                }
            }
        });

    }
    // Helper methods for showing messages
    private void showToast(Context context, String message) {
        // Long duration; callers pass either the fragment context or the receiver's context.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private void attemptToOpenDevice(UsbDevice device) {
        // Without permission it requests it, reports the retry message and starts MainActivity;
        // with permission it only checks that openDevice succeeds and logs a failure.
        UsbManager usbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            if (!usbManager.hasPermission(device)) {
                PendingIntent permissionIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(requireContext(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(requireContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                }
                usbManager.requestPermission(device, permissionIntent);
                binding.textviewFirst.setText("please re open AB Pos and select usb port OR re-try transaction");
                broadcastResponse("please re open AB Pos and select usb port OR re-try transaction");
                Intent intent = new Intent(requireContext(), MainActivity.class);
                startActivity(intent);
                requireContext().startActivity(intent); // Start MainActivity

            } else if (usbManager.openDevice(device) == null) {
                Log.e("FragmentManager", "Failed to open USB device: " + device.getDeviceName());
            }
        } else {
            Log.e("FragmentManager", "UsbManager is null");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated; after this, request broadcasts get no
        // handling from this instance.
        requireActivity().unregisterReceiver(jsonReceiver);
        // Cleared so the destroyed view hierarchy is not held; code that runs later must not touch
        // binding.
        binding = null;

    }

    private void broadcastResponse(String responseMessage) {
        Intent responseIntent = new Intent(ACTION_USB_RESPONSE);
        responseIntent.putExtra("response", extractJsonString(responseMessage));
        // Needs the fragment to be attached because of requireContext; the detached branch of
        // jsonReceiver sends through its own context instead.
        requireContext().sendBroadcast(responseIntent);
    }

    private String extractJsonString(String input) {
        // Returns the text from the first '{' to the last '}' inclusive; example: "ok {\"a\":1}
        // done" yields "{\"a\":1}", while text without braces or with '}' before '{' is returned
        // unchanged.
        int start = input.indexOf('{');
        int end = input.lastIndexOf('}');
        if (start != -1 && end != -1 && start < end) {
            return input.substring(start, end + 1);
        }
        return input; // Fallback
    }

}
