/*
 * Collects scan results into the service's scanResults list, one entry per device address, and
 * broadcasts ACTION_updateBleScanResult only when a new device is added.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.veltavo.drbtm2.BleService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class ScanResultCallback extends ScanCallback {
   public final BleService service;

   public ScanResultCallback(BleService service) {
      this.service = service;
   }

   @Override
   public void onScanResult(int type, ScanResult result) {
      BluetoothDevice device = result.getDevice();
      int rssi = result.getRssi();
      // A result without a scan record throws here; the record's bytes are only logged.
      ScanRecord record = Objects.requireNonNull(result.getScanRecord());

      byte[] scanRecord = record.getBytes();

      // Devices that report no name are skipped entirely.
      if (device.getName() != null) {
         Log.d("BleService", "scanResult: name=" + device.getName() + ", addr=" + device.getAddress() + ", UUID=" + Arrays.toString(device.getUuids()) + ", rssi=" + rssi + ", scanRecord=" + Arrays.toString(scanRecord));
         boolean isNew = true;

         for (BleScanResult scrEnum : this.service.scanResults) {

            // Addresses compare case-insensitively; for a repeat the first RSSI seen is kept.
            if (scrEnum.device.getAddress().equalsIgnoreCase(device.getAddress())) {
               isNew = false;
               break;
            }
         }
         if (isNew) {
            BleScanResult scr = new BleScanResult(device, rssi);
            this.service.scanResults.add(scr);
         }

         if (isNew) {
            this.service.broadcastAction("com.veltavo.drbtm2.ACTION_updateBleScanResult");
         }
      }
   }

   /**
    * Batch results and scan failures are only logged, not passed on.
    */
   @Override
   public void onBatchScanResults(List list) {
      Log.d("BleService", "mScanCallback - onBatchScanResults: ");
      super.onBatchScanResults(list);
   }

   @Override
   public void onScanFailed(int state) {
      Log.d("BleService", "mScanCallback - onScanFailed: ");
      super.onScanFailed(state);
   }
}
