/*
 * Runs a bound Android service that scans for Bluetooth LE devices, holds one GATT connection and
 * writes queued byte commands to a characteristic. Clients reach it through the binder returned
 * from onBind. The scan callback, GATT callback, binder and write task are each constructed with
 * this service instance, and its public fields hold the scanner, GATT handle, connection state,
 * pending characteristic and write queue. processWriteQueue writes the head of writeQueue and
 * posts writeRunnable on a main-looper Handler 500 ms later, so writes are paced by that timer.
 * Events leave the service as broadcasts restricted to the app's own package.
 */
package com.veltavo.drbtm2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;


import java.util.ArrayList;
import java.util.Vector;

import app.ui.BleBinder;
import app.ui.BleScanResult;
import app.ui.DeferredTask;
import app.ui.GattCallback;
import app.ui.ScanResultCallback;

public class BleService extends Service {
    public BluetoothManager bluetoothManager = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt bluetoothGatt;
    public BluetoothLeScanner bluetoothLeScanner = null;

    /**
     * Target of processWriteQueue; while it is null the queue is not drained, which is how
     * clearWriteQueue halts further writes.
     */
    public BluetoothGattCharacteristic pendingCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public String deviceAddress;

    /**
     * A BluetoothProfile state; writes go out only while it is STATE_CONNECTED.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Each element is itself a Vector whose items must be Byte objects; processWriteQueue unboxes
     * them into a byte[], and any item that is not a Byte throws ClassCastException.
     */
    public Vector writeQueue;
    public Vector deviceList;
    /**
     * Set once a command has been handed to the GATT or skipped, and reset at the start of the
     * next processWriteQueue call.
     */
    public boolean writing = false;
    public int retryCount = 0;
    /**
     * Replaced on every processWriteQueue call, after the old handler's pending writeRunnable is
     * removed.
     */
    public Handler handler = null;

    public ArrayList<BleScanResult> scanResults;

    public final GattCallback gattCallback = new GattCallback(this);


    /**
     * The value is cloned so the broadcast carries the bytes as they are now, unaffected by later
     * setValue calls on the same characteristic; setPackage keeps delivery inside this app.
     */
    public static void broadcastCharacteristic(BleService service, final String action, final BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.setPackage(service.getPackageName());
        intent.putExtra("com.veltavo.drbtm2.EXTRA_DATA", characteristic.getValue().clone());
        service.sendBroadcast(intent);
    }

    public final BleBinder binder = new BleBinder(this);

    /**
     * Sends an intent with no extras, also limited to this app's package, for example to tell
     * receivers that scan results changed.
     */
    public final void broadcastAction(final String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Only asks the GATT to disconnect; the client stays open and is closed in onUnbind. If no
     * scan has set the adapter or no GATT exists, it just logs and returns.
     */
    public final void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("BleService", "BluetoothAdapter not initialized");
            return;
        }
        Log.d("BleService", "disconnect: " + connectionState);
        bluetoothGatt.disconnect();
    }

    /**
     * Nulling pendingCharacteristic makes an already-posted processWriteQueue run return early.
     * writeQueue must already exist, since removeAllElements is called on it without a null check.
     */
    public final void clearWriteQueue() {
        pendingCharacteristic = null;
        notifyCharacteristic = null;
        writing = false;
        writeQueue.removeAllElements();
    }

    public boolean scanning = false;
    // Device scan callback.
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);

    /**
     * The manager and adapter are looked up on every call, while the scanner is cached once found;
     * if any of them is missing, the call returns without changing scan state.
     */
    public final void scanLeDevice(final boolean enable) {
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if(bluetoothManager == null) return;

        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null) return;

        if(bluetoothLeScanner == null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if(bluetoothLeScanner == null) return;

        Log.d("BleService",
                "scanLeDevice: enable = " + enable +
                        ", mScanning = " + scanning +
                        ", mBluetoothLeScanner = " + bluetoothLeScanner
        );

        if (enable) {
            scanning = true;
            // Each start begins with a fresh list, so results from an earlier scan are dropped.
            scanResults = new ArrayList();
            bluetoothLeScanner.startScan(scanCallback);
            Log.d("BleService", "mBluetoothLeScanner.startScan(mScanCallback);");
        } else {
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
            // scanResults must have been created by an earlier start; after clearing, the
            // broadcast lets receivers show the now empty list.
            scanResults.clear();
            broadcastAction("com.veltavo.drbtm2.ACTION_updateBleScanResult");
        }
    }

    /**
     * Writes the first queued command and schedules the next cycle after 500 ms.
     */
    public final void processWriteQueue() {
        // Cleared first so that any early return below leaves writing false.
        writing = false;
        if(pendingCharacteristic == null) return;
        if(writeQueue == null) return;
        if(writeQueue.size() <= 0) return;
        // Only the head of the queue is read here; the loop turns, for example, a Vector holding
        // the Bytes 1 and 2 into the two-byte array {1, 2}.
        Vector cmd = (Vector)writeQueue.get(0);
        byte[] cmdBytes = new byte[cmd.size()];
        for (int i = 0; i < cmd.size(); i++) {

            byte b = (byte) cmd.get(i);

            cmdBytes[i] = b;
        }
        pendingCharacteristic.setValue(cmdBytes);
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("BleService", "BluetoothAdapter not initialized");
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            // Only write while connected
            bluetoothGatt.writeCharacteristic(pendingCharacteristic);
        }

        // Set even when the write was skipped because the GATT was missing or the state was not
        // connected.
        writing = true;
        if(handler != null) handler.removeCallbacks(writeRunnable);
        handler = null;


        // A new main-looper Handler is made each cycle; with the old callback removed above, only
        // this post of writeRunnable remains pending from the service's handler.
        handler = new Handler(getMainLooper());
        handler.postDelayed(writeRunnable, 500L);


    }

    public final DeferredTask writeRunnable = new DeferredTask(7, this);

    @Override
    public final boolean onUnbind(Intent intent) {
        // Release the GATT client when the service is unbound.
        Log.d("BleService", "onUnbind: ");
        // Closing releases the client. Resetting the state stops further queued writes from being
        // sent.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
        return super.onUnbind(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {

        Log.d("BleService", "onBind: ");

        // The same binder instance is returned to every client.
        return binder;
    }
}
