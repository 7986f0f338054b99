/*
 * Wires the client to the BLE service once Android binds it. On connect it takes the service from
 * the binder, stores it on the client, gives the service a fresh device list and write queue, then
 * gets the Bluetooth manager and adapter and starts scanning only when both are present. On
 * disconnect it clears the client's service reference. Each path ends with a log line.
 */
package app.ui;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.veltavo.drbtm2.BleService;

import java.util.Vector;

public final class BleServiceConnection implements ServiceConnection {

    public final BleControl client;

    public BleServiceConnection(BleControl client) {
        this.client = client;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        BleBinder binder = (BleBinder) iBinder;
        Log.d("BleService", "getService: ");
        // The client gets the service before any setup, so it holds it even when Bluetooth setup
        // then fails.
        client.service = binder.service;
        BleService service = client.service;
        Log.d("BleService", "initialize: ");
        // Each connection replaces the device list and the write queue, dropping what came before.
        service.deviceList = new Vector<>();
        service.writeQueue = new Vector<>();
        String stateText = "onServiceConnected: ";
        // Because of the short-circuit, getSystemService runs only when the manager is still null;
        // a manager kept from an earlier connection is reused.
        if (service.bluetoothManager == null
                && (service.bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            Log.d("BleService", "Unable to initialize BluetoothManager.");
            stateText += "Unable to initialize Bluetooth";
        } else if ((service.bluetoothAdapter = service.bluetoothManager.getAdapter()) != null) {
            // start scanning for devices once Bluetooth is initialized
            service.scanLeDevice(true);
            stateText += "successful";
        } else {
            Log.d("BleService", "Unable to initialize obtain a BluetoothAdapter.");
            stateText += "Unable to initialize Bluetooth";
        }


        Log.d("BleControl", stateText);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // After this, client.service is null until the next connect, so code using it must check
        // first.
        client.service = null;

        Log.d("BleControl", "onServiceDisconnected: ");
    }
}
