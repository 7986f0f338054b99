/*
 * One entry of the pair list: the device found, the text shown for it, and whether it is the live
 * link.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;

public final class BleScanResult  {
    public final String name;
    public final BluetoothDevice device;
    /**
     * ReceiverHandler.showScanResults sets this again on every refresh of the list.
     */
    public boolean connected;
    
    
    /**
     * If the device or its name is null, the name falls back to "Bluetooth - " followed by the
     * list index.
     */
    public BleScanResult(BluetoothDevice device, int index){
        this.device = device;
        // Index 3 with no name shows as "Bluetooth - 3".
        this.name = (device == null || device.getName() == null) ? "Bluetooth - "+index : device.getName();
    }
}
