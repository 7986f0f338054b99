/*
 * Turns Android broadcasts into calls on the screen's objects, choosing its role by kind. As kind
 * 1 it takes every BLE event from the service: it refreshes the pair list, reconnects when a scan
 * finds the remembered address, records and saves a new link and asks the unit for its first
 * answer, drops the link on any of three disconnect actions, and passes received bytes to
 * MainActivity.bleReceivedData. As any other kind it only watches the adapter turn on. Both roles
 * work on the BleApp in MainActivity.systemData.
 */
package receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.veltavo.drbtm2.MainActivity;

import java.util.ArrayList;
import java.util.Vector;

import app.ui.BleApp;
import app.ui.BleControl;
import app.ui.BleScanResult;

/**
 * Joins the service to the screen. Kind 1 (owner a BleControl) takes the service's broadcasts:
 * scan results, link up and down, and received data. Kind 2 (owner a MainActivity) takes the
 * adapter's state changes and starts the search when Bluetooth is turned on.
 */
public final class ReceiverHandler extends BroadcastReceiver {
    public final int kind;
    /**
     * Cast to BleControl for kind 1 and to MainActivity otherwise, so it must match kind or the
     * cast throws ClassCastException.
     */
    public final Object owner;

    public ReceiverHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (kind != 1) {
            MainActivity activity = (MainActivity) owner;
            // Only the change to STATE_ON acts; turning off and the turning states are ignored,
            // and the -1 default never equals STATE_ON.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                Log.d("MainActivity", "bleReceiver: Bluetooth on");
                // A BleControl made while the adapter was off has no service yet: bind it now.
                boolean existed = activity.bleManager != null;
                activity.startBleSearch();
                if (existed) {
                    activity.bleManager.startBleService();
                }
            }
            return;
        }
        BleControl control = (BleControl) owner;
        // The control's activityRef must be the MainActivity; its systemData is the BleApp every
        // branch below updates.
        MainActivity activity = (MainActivity) control.activityRef;
        BleApp data = activity.systemData;
        switch (action) {
            case "com.veltavo.drbtm2.ACTION_updateBleScanResult":
                showScanResults(control);
                // With no live link, the remembered device is connected as soon as it is found.
                if (!data.connection.connected && data.deviceAddress != null) {
                    // Addresses match ignoring case, only the first hit is connected, and
                    // manualDisconnect is already false when connect runs.
                    for (BleScanResult result : control.service.scanResults) {
                        if (data.deviceAddress.equalsIgnoreCase(result.device.getAddress())) {
                            data.manualDisconnect = false;
                            control.connect(result.device);
                            break;
                        }
                    }
                }
                return;
            case "com.veltavo.drbtm2.ACTION_GATT_CONNECTED": {
                BluetoothDevice device = control.service.bluetoothDevice;
                // connected and lastAddress are both set before showScanResults below, which marks
                // a row only when both match.
                data.connection.connected = true;
                data.confirmNew = true;
                data.lastAddress = device.getAddress();
                data.lastName = device.getName();
                data.deviceAddress = data.lastAddress;
                data.deviceName = data.lastName;
                // The current device is saved to SharedPreferences; apply writes in the background
                // and reports no failure.
                SharedPreferences.Editor editor = activity.prefs.edit();
                editor.putString("bleDeviceAddr", data.deviceAddress);
                editor.putString("bleDeviceName", data.deviceName);
                editor.apply();
                activity.mainView.updateConnectIcon(true);
                // Run earlier, before connected and lastAddress were set, this refresh would mark
                // no row.
                showScanResults(control);
                // The answer to command index 1 starts the sync in bleReceivedData.
                activity.sendBleCommand(activity.protocolHandler.audioParaCmd.toBytes());
                return;
            }
            case "com.veltavo.drbtm2.ACTION_GATT_DISCONNECTED":
            case "com.veltavo.drbtm2.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER":
            case "com.veltavo.drbtm2.ACTION_GATT_SERVICES_ERR_DISCONNECTED":
                // connected is cleared before BleControl.disconnectBle runs, so code it reaches
                // already sees the link as down.
                data.connection.connected = false;
                BleControl.disconnectBle(control);
                return;
            case "com.veltavo.drbtm2.ACTION_DATA_AVAILABLE": {
                // The bytes are copied one by one into the Vector<Byte> that bleReceivedData
                // takes; a notification may hold only part of a frame, which FramesTest shows
                // decoded once the rest arrives.
                byte[] bytes = intent.getByteArrayExtra("com.veltavo.drbtm2.EXTRA_DATA");
                Vector<Byte> received = new Vector<>();
                for (byte b : bytes) {
                    received.add(b);
                }
                activity.bleReceivedData(received);
                return;
            }
            default:
                // Any other action is only logged.
                Log.d("MainActivity", "bleReceiveHandler: " + action);
        }
    }

    /**
     * Shows the service's scan results in the pair panel, the live link's row marked connected.
     */
    public static void showScanResults(BleControl control) {
        MainActivity activity = (MainActivity) control.activityRef;
        BleApp data = activity.systemData;
        ArrayList<BleScanResult> results = control.service.scanResults;
        // Each call sets every row again, so when the link drops or moves to another device the
        // old row loses its mark.
        for (BleScanResult result : results) {
            result.connected = data.connection.connected
                    && result.device.getAddress().equalsIgnoreCase(data.lastAddress);
        }
        // The service's own list is handed to the panel.
        activity.mainView.blePairView.updateListItems(results);
    }
}
