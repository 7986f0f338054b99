/*
 * Manages the link to BleService and opens GATT connections through it. The constructor binds the
 * service and registers bleReceiveHandler for the GATT actions, but only when a Bluetooth adapter
 * exists and is enabled. The service field is never assigned here and stays null until it is set
 * from outside. While it is null, connect only starts binding and returns, so a caller must retry
 * once the service is set. destroy undoes the binding and registration only when started is set,
 * and disconnectBle resets MainActivity's connection state.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.veltavo.drbtm2.BleService;
import com.veltavo.drbtm2.MainActivity;
import com.veltavo.drbtm2.R;

import compat.ReceiverCompat;
import receiver.ReceiverHandler;

public final class BleControl {

    public final Context context;
    /**
     * disconnectBle casts this to MainActivity, so it must be one when that method runs.
     */
    public final ActivityRef activityRef;
    /**
     * connect and startBleService branch on whether this is null.
     */
    public BleService service = null;
    /** Set once startBleService has bound the service and registered the receiver. */
    public boolean started = false;
    
    public BleControl(Context context, ActivityRef actRef) {
        Log.d("BleControl", "BleControl: init");
        this.context = context;
        this.activityRef = actRef;
        // A missing BluetoothManager is handled like a missing adapter: a toast is shown and no
        // service is bound.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            String msgLog = "mBluetoothAdapter == null";
            Toast.makeText(context, R.string.error_ble_not_supported, Toast.LENGTH_SHORT).show();
            Log.d("BleControl", msgLog);
        } else if (mBluetoothAdapter.isEnabled()) {
            String msgLog = "mBluetoothAdapter is Enabled";
            Log.d("BleControl", msgLog);
            startBleService();
        } else {
            // With the adapter off, nothing is bound or registered, and started stays false until
            // startBleService is called later.
            String msgLog = "mBluetoothAdapter is Disabled";
            Log.d("BleControl", msgLog);
        }
    
    }
    
    public void destroy() {
        final Context context = this.context;
        Log.d("BleControl", "destroy: ");
        if (service != null) service.disconnect();
        // Clearing service means a later startBleService binds again instead of only restarting
        // the scan.
        service = null;
        // A BleControl made while the adapter was off has neither to undo.
        if (context == null || !started) return;
        context.unregisterReceiver(bleReceiveHandler);
        context.unbindService(mServiceConnection);
    }
    
    /**
     * When the service is already bound, this call only restarts scanning. Binding is
     * asynchronous, and this method never assigns service itself.
     */
    public void startBleService() {
        // Only service is checked here, not started. A second call before binding completes binds
        // and registers once more.
        if (service != null) {
            service.scanLeDevice(true);
            return;
        }
        final Context context = this.context;
        Intent gattServiceIntent = new Intent(context, BleService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later on
        // the main thread.
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerReceiver(context, bleReceiveHandler, createGattFilter());
        } else {
            context.registerReceiver(bleReceiveHandler, createGattFilter());
        }
        started = true;
        Log.d("BleControl", "startBleService: ");
        
    }
    
    /**
     * The same instance is passed to bindService and to unbindService, which Android requires for
     * the unbind to match.
     */
    public final BleServiceConnection mServiceConnection = new BleServiceConnection(this);
    
    /**
     * Resets MainActivity's state after a disconnect: the last device is cleared, the connection
     * flags and confirmNew are set false, disconnected is set true, and the connect icon is turned
     * off. A toast appears only while manualDisconnect is false, and that boxed field must not be
     * null here.
     */
    public static void disconnectBle(BleControl act0) {
        MainActivity act = (MainActivity)act0.activityRef;
        act.systemData.confirmNew = false;
        act.mainView.updateConnectIcon(false);
        Log.d("MainActivity", "bleDisconnect: ");
        if (!act.systemData.manualDisconnect) {
            String log = act.getResources().getString(R.string.BleDisconnect);
            Toast.makeText(act, log, Toast.LENGTH_LONG).show();
        }
        act.systemData.lastAddress = null;
        act.systemData.lastName = null;
        act.systemData.scanning = false;
        act.systemData.gattReady = false;
        act.systemData.autoConnect = false;
        act.systemData.confirmNew = false;
        act.systemData.disconnected = true;
        act.systemData.bleState.getClass();
    }
    
    /**
     * A broadcast reaches bleReceiveHandler only if its action matches one of these strings
     * exactly.
     */
    public static IntentFilter createGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_GATT_SERVICES_ERR_DISCONNECTED");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_DATA_READ_SUCCESS");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_DATA_READ_FAILURE");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_DATA_WRITE_SUCCESS");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_DATA_WRITE_FAILURE");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_updateBleScanResult");
        intentFilter.addAction("com.veltavo.drbtm2.ACTION_ERROR_BLE_DEVICE");
        return intentFilter;
    }
    
    /**
     * Registered in startBleService and unregistered in destroy; both calls use this one instance.
     */
    public final ReceiverHandler bleReceiveHandler = new ReceiverHandler(1, this);
 
    /**
     * A null device or address ends the call without effect. An unbound service starts binding
     * instead of connecting, so the caller must call connect again after service is set.
     */
    public void connect(BluetoothDevice device) {
        if (device == null) return;
        final String deviceAddr = device.getAddress();
        if (deviceAddr == null) return;
        BleService mBleService = this.service;
        if (mBleService == null) {
            Log.d("BleControl", "connect: mBleService == null");
            startBleService();
            return;
        }
        int s = mBleService.connectionState;
        // Only a disconnected service goes on. After a connect attempt starts, the state is
        // STATE_CONNECTING.
        if (s != BluetoothProfile.STATE_DISCONNECTED) return;
        final String address = device.getAddress();
        if (mBleService.bluetoothAdapter == null || address == null) {
            Log.d("BleService", "BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        s = mBleService.connectionState;
        if (s == BluetoothProfile.STATE_CONNECTED || s == BluetoothProfile.STATE_CONNECTING) return;
        // The existing BluetoothGatt is reused only for the address it was opened for. For
        // example, a second connect to the last device calls connect() on that object instead of
        // opening a new one.
        boolean isStartConnect = ( address.equals(mBleService.deviceAddress) && mBleService.bluetoothGatt != null);
        if (isStartConnect) {
            Log.d("BleService", "Trying to use an existing mBluetoothGatt for connection.");
            // If connect() returns false, the code falls through and opens a new GATT connection.
            if (mBleService.bluetoothGatt.connect()) {
                mBleService.connectionState = BluetoothProfile.STATE_CONNECTING;
                return;
            }
        }
        final BluetoothDevice device2 = mBleService.bluetoothAdapter.getRemoteDevice(address);
        if (device2 == null) {
            Log.d("BleService", "Device not found.  Unable to connect.");
            return;
        }
        // With autoConnect true, the platform connects once the device becomes available.
        // Callbacks go to the service's gattCallback.
        mBleService.bluetoothGatt = device2.connectGatt(mBleService, true, mBleService.gattCallback);
        Log.d("BleService", "Trying to create a new connection.");
        // Storing the address lets the next connect to this device reuse this GATT.
        mBleService.deviceAddress = address;
        mBleService.connectionState = BluetoothProfile.STATE_CONNECTING;
    }
}
