/*
 * Handles a tap on a device row's button. It finds the tapped row among the ListView's visible
 * children, reads the BleScanResult from the status view's tag, and stores the position as the
 * adapter's selectedPosition. A connected device gets a dialog asking to confirm the disconnect.
 * For any other device, its name and address are copied into MainActivity's systemData. If
 * confirmNew is true a confirmation dialog opens; otherwise the pairing panel is hidden and the
 * connection starts at once.
 */
package app.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltavo.drbtm2.MainActivity;
import com.veltavo.drbtm2.R;

import java.util.HashMap;

public final class DisconnectClickListener implements View.OnClickListener {
    public final DeviceListAdapter adapter;
    public final int position;
    /**
     * The list that owns the row, cast to ListView on click.
     */
    public final ViewGroup listView;

    public DisconnectClickListener(DeviceListAdapter adapter, int i, ViewGroup viewGroup) {
        this.adapter = adapter;
        this.position = i;
        this.listView = viewGroup;
    }
    
    @Override
    public void onClick(View v) {
        Log.d("SlidingDevicePanel", "convertView: btnDisconnect");
        final int position = this.position;
        final ListView listView = (ListView) this.listView;
        final DeviceListAdapter deviceListAdapter = this.adapter;
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = listView.getLastVisiblePosition();
        
        final int selectedPosition = deviceListAdapter.selectedPosition;
        if (selectedPosition >= 0 && selectedPosition < deviceListAdapter.devices.size()) {
            if (deviceListAdapter.selectedPosition >= firstListItemPosition && deviceListAdapter.selectedPosition <= lastListItemPosition) {
                View selectedView = listView.getChildAt(deviceListAdapter.selectedPosition - firstListItemPosition);
    
                if (selectedView != null) {
                    final ViewHolder holder = (ViewHolder) selectedView.getTag();
                }
            }
        }
        ViewHolder viewHolder = null;
        // getChildAt takes an index among visible children, so the position is shifted by the
        // first visible one. For example, position 7 with row 5 first on screen is child 2. A row
        // scrolled out of view gives null, and the tap then does nothing.
        final View listItem = listView.getChildAt(position - firstListItemPosition);
        if (listItem != null) {
            viewHolder = (ViewHolder) listItem.getTag();
        }
        if (viewHolder != null) {
        
            // Stored first because the connect branch below looks the device up again through
            // selectedPosition.
            deviceListAdapter.selectedPosition = position;
            BleScanResult scanResult = (BleScanResult) viewHolder.statusView.getTag();
            if (scanResult != null) {
                
                SlidingDevicePanel pairView = deviceListAdapter.pairView;
                if (scanResult.connected) {
                    // host must be a MainActivity. The dialog cannot be cancelled, so one of its
                    // two buttons must be pressed.
                    final MainActivity act = (MainActivity) pairView.host;
                    Log.d("MainActivity", "buttonBlepairDisconnet: ");
                    // the number selects the action run by the dialog button
                    new AlertDialog.Builder(act).setMessage(R.string.ConfirmDisconnectDevice).setCancelable(false)
                            .setNegativeButton(R.string.NO, new PermissionDialogListener(act, 6))
                            .setPositiveButton(R.string.YES, new PermissionDialogListener(act, 5)).create().show();
                } else {
                    
                    final SlidingDevicePanel panel = pairView;
                    Log.d("SlidingDevicePanel", "enableConnect: ");
                    final DeviceListAdapter adapter1 = panel.adapter;
                    BleScanResult selectedResult = null;
        
                    // pos is the position stored above. The bounds checks leave selectedResult
                    // null when it is out of range.
                    int pos = adapter1.selectedPosition;
                    if (pos < adapter1.devices.size()) {
                        pos = adapter1.selectedPosition;
            
                        if (pos >= 0) {
                            selectedResult = (BleScanResult) ((HashMap) adapter1.devices.get(pos)).get("scanResult");
                        }
                    }
        
                    BluetoothDevice device = selectedResult.device;
                    final MainActivity act = (MainActivity) panel.host;
         
                    // Reset so that a later disconnectBle shows its toast.
                    act.systemData.manualDisconnect = false;
                    act.systemData.deviceName = device.getName();
                    act.systemData.deviceAddress = device.getAddress();
                    // The == comparison unboxes confirmNew, so it must not be null. disconnectBle
                    // sets it false, so the first connect after a disconnect skips this dialog.
                    if (act.systemData.confirmNew == true) {
                        AlertDialog dialog = new AlertDialog.Builder(act)
                        .setMessage(R.string.ConfirmConnectNewDevice)
                        .setCancelable(false)
                        .setNegativeButton(R.string.NO, new PermissionDialogListener(act, 4))
                        .setPositiveButton(R.string.YES, new PermissionDialogListener(act, 3)).create();
                        dialog.show();
                    } else {
                        // Without confirmation, the pairing panel is hidden and then the
                        // connection starts.
                        act.mainView.blePairView.setVisibility(View.INVISIBLE);
                        act.bleManager.connect(device);
                    }
                }
            }
        }
        
    
    }
}
