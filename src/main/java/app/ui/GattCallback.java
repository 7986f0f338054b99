/*
 * Receives GATT client events for one BleService and writes what they yield straight into that
 * service's public fields: connection state, device, gatt handle, the stored characteristics and
 * the write-queue state. Each outcome reaches the rest of the app as a broadcast action sent
 * through the service. A disconnect, or a device that lacks the expected characteristics, clears
 * the write queue and restarts scanning, while a failed discovery status only disconnects.
 * Confirmed characteristic writes move the service's write queue on to its next entry.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.veltavo.drbtm2.BleService;

import java.util.Iterator;
import java.util.List;

/**
 * Connection sequence: link up -> request MTU -> on its answer store gatt and discover services
 * -> find the three characteristics and enable notifications -> broadcast ACTION_GATT_CONNECTED on
 * a successful descriptor write.
 */
public final class GattCallback extends BluetoothGattCallback {

   /**
    * All state this callback changes lives on this service object.
    */
   public final BleService service;

   public GattCallback(BleService service) {
      this.service = service;
   }

   /**
    * A successful connect returns early; a clean disconnect or an error on the current gatt falls
    * through to clearing the write queue and rescanning, even when the disconnect was already
    * reported. Other successful states, such as connecting, are ignored.
    */
   @Override
   public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.i("BleService", "onConnectionStateChange status = " + status + ", newState = " + newState);
      if (status == BluetoothGatt.GATT_SUCCESS) {
         if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Service discovery starts only from onMtuChanged, whether the MTU request succeeds
            // or fails.
            service.connectionState = BluetoothProfile.STATE_CONNECTED;
            // 256 is only the size asked for; onMtuChanged receives what the peer granted.
            gatt.requestMtu(256);
            return;

         } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("BleService", "Disconnected from GATT server.");
            // STATE_DISCONNECTED means the disconnect was already reported, so it is broadcast
            // only once.
            if (service.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
               service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
               service.broadcastAction("com.veltavo.drbtm2.ACTION_GATT_DISCONNECTED");
            }
         } else {
            return;
         }
      } else {
         Log.d("BleService", "Error: Disconnected from GATT server.");
         // Errors from a gatt other than the current service.bluetoothGatt are ignored, so they
         // cannot reset the live connection.
         if (gatt != service.bluetoothGatt) {
            return;
         }
         // The action differs from the clean-disconnect one, so receivers can tell the error case
         // apart.
         if (service.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
            service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            service.broadcastAction("com.veltavo.drbtm2.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER");
         }
      }

      // Pending writes are dropped and scanning resumes after either kind of disconnect.
      service.clearWriteQueue();
      service.scanLeDevice(true);
   }

   /**
    * The device is accepted only if all three characteristics sit inside the service whose UUID
    * string equals the first characteristic's. Each match is stored as soon as it is found, so
    * pendingCharacteristic and notifyCharacteristic are set even when the check later fails, and a
    * later match in the same service replaces an earlier one.
    */
   @Override
   public void onServicesDiscovered(BluetoothGatt gatt, int status) {

      Boolean success;
      Log.d("BleService", "onServicesDiscovered: ");
      if (status == BluetoothGatt.GATT_SUCCESS) {
         // Sent before the characteristic check, so receivers see it even when the device is then
         // rejected with ACTION_ERROR_BLE_DEVICE.
         service.broadcastAction("com.veltavo.drbtm2.ACTION_GATT_SERVICES_DISCOVERED");

         List gattServices = gatt.getServices();

         // Each flag turns true when its UUID is seen; the A041 characteristic is only checked for
         // presence and is not stored.
         Boolean pendReadChar = false;
         Boolean readChar = false;
         Boolean notifyChar = false;

         Log.d("BleService", "GetGattServices: " + gattServices);
         // A null service list counts as a device error and takes the disconnect-and-rescan path
         // below.
         if (gattServices == null) {
            success = false;
         } else {
            for (Iterator serviceIterator = gattServices.iterator(); serviceIterator.hasNext(); ) {
               BluetoothGattService gattService = (BluetoothGattService) serviceIterator.next();
               String serviceUUID = gattService.getUuid().toString();


               // Characteristics under any other service are not examined.
               if (serviceUUID.equalsIgnoreCase("0000A040-0000-1000-8000-00805f9b34fb")) {

                  List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                  for (Iterator it = gattCharacteristics.iterator(); it.hasNext(); ) {
                     BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) it.next();
                     String characteristicUUID = gattCharacteristic.getUuid().toString();


                     if (characteristicUUID.equalsIgnoreCase("0000A040-0000-1000-8000-00805f9b34fb")) {
                        service.pendingCharacteristic = gattCharacteristic;
                        pendReadChar = true;
                     }
                     if (characteristicUUID.equalsIgnoreCase("0000A041-0000-1000-8000-00805f9b34fb")) {
                        readChar = true;
                     }
                     if (characteristicUUID.equalsIgnoreCase("0000A042-0000-1000-8000-00805f9b34fb")) {
                        service.notifyCharacteristic = gattCharacteristic;
                        notifyChar = true;
                     }
                     // debugging
                     List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                     for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                        Log.d("BleService", "-------->desc uuid:" + gattDescriptor.getUuid());

                        byte[] desvalue = gattDescriptor.getValue();
                        if ((desvalue != null) && (desvalue.length > 0)) {
                           Log.d("BleService", "-------->desc value:" + new String(desvalue));
                        }
                     }
                  }
               }
            }
            // Example: the pending and notify characteristics found but A041 absent gives false,
            // and the device is dropped.
            success = (pendReadChar && readChar && notifyChar);

            if (success) {
               BluetoothGattCharacteristic characteristic = service.notifyCharacteristic;

               // The characteristic came from the gatt passed in, but notifications are enabled
               // through the stored service.bluetoothGatt, which onMtuChanged set to that same
               // object.
               if ((service.bluetoothAdapter == null) || (service.bluetoothGatt == null)) {
                  Log.w("BleService", "BluetoothAdapter not initialized");

               } else {
                  Log.d("BleService", "setCharacteristicNotification: " + characteristic.getUuid().toString());
                  // This call only registers locally for notification callbacks; the descriptor
                  // write below asks the device itself to send them.
                  boolean isSuccess = service.bluetoothGatt.setCharacteristicNotification(characteristic, true);
                  Log.d("BleService", "setCharacteristicNotification: " + isSuccess);
                  if (isSuccess) {
                     List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

                     if ((descriptors != null) && (descriptors.size() > 0)) {
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                           // Only the client configuration descriptor turns notifications on, and
                           // the stack takes one descriptor write at a time.
                           if (!descriptor.getUuid().toString().equalsIgnoreCase("00002902-0000-1000-8000-00805f9b34fb")) {
                              continue;
                           }
                           descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                           service.bluetoothGatt.writeDescriptor(descriptor);
                           Log.d("BleService", "setCharacteristicNotification: writeDescriptor");
                        }
                     }
                  }
                  // A refused enable takes the error path below; a missing adapter or gatt does
                  // not.
                  success = isSuccess;
               }
            } else {
               // Missing characteristics: the !success block below reports ACTION_ERROR_BLE_DEVICE,
               // disconnects and rescans.
               Log.d("BleService", "getGattServices: Device error");
               success = false;
            }
         }
         // Order: drop the link, discard queued writes, resume scanning, then tell receivers.
         if (!success) {
            service.disconnect();
            service.clearWriteQueue();
            service.scanLeDevice(true);

            service.broadcastAction("com.veltavo.drbtm2.ACTION_ERROR_BLE_DEVICE");
         }

      } else {
         Log.d("BleService", "onServicesDiscovered received Err: " + status);
         // With the state already DISCONNECTED, a disconnect callback that follows for this link
         // skips its broadcast, though it still clears the write queue and rescans.
         service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
         service.broadcastAction("com.veltavo.drbtm2.ACTION_GATT_SERVICES_ERR_DISCONNECTED");
         service.disconnect();
      }
   }

   /**
    * Any successful descriptor write counts as setup done, whichever descriptor it was; a failed
    * write is only logged, so the link stays up with neither a connected nor an error broadcast.
    */
   @Override
   public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      super.onDescriptorWrite(gatt, descriptor, status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
         Log.d("BleService", "onDescriptorWrite Success ");
         service.broadcastAction("com.veltavo.drbtm2.ACTION_GATT_CONNECTED");
      } else {
         Log.d("BleService", "onDescriptorWrite failure");
      }
   }

   @Override
   public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.i("BleService", "onDescriptorRead");
      super.onDescriptorRead(gatt, descriptor, status);
   }

   /**
    * Both outcomes forward the characteristic, under separate success and failure actions.
    */
   @Override
   public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      Log.d("BleService", "onCharacteristicRead: ");
      if (status == BluetoothGatt.GATT_SUCCESS) {
         BleService.broadcastCharacteristic(service, "com.veltavo.drbtm2.ACTION_DATA_READ_SUCCESS", characteristic);
      } else {
         BleService.broadcastCharacteristic(service, "com.veltavo.drbtm2.ACTION_DATA_READ_FAILURE", characteristic);
      }
   }

   /**
    * On success the entry at index 0 of writeQueue is taken as the write just confirmed: the
    * writing flag and retry count reset, the pending writeRunnable is cancelled and the handler
    * dropped, the head is removed and processWriteQueue starts the next one. On failure only the
    * failure action is sent; queue head, writing flag and handler stay as they were.
    */
   @Override
   public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
         BleService.broadcastCharacteristic(service, "com.veltavo.drbtm2.ACTION_DATA_WRITE_SUCCESS", characteristic);
         service.writing = false;
         service.retryCount = 0;

         if (service.handler != null) {
            service.handler.removeCallbacks(service.writeRunnable);
         }
         service.handler = null;

         if (service.writeQueue != null) {
            if (service.writeQueue.size() > 0) {
               service.writeQueue.remove(0);
            }
            service.processWriteQueue();
         }
      } else {
         BleService.broadcastCharacteristic(service, "com.veltavo.drbtm2.ACTION_DATA_WRITE_FAILURE", characteristic);
      }
   }

   /**
    * Every incoming notification is forwarded as ACTION_DATA_AVAILABLE together with its
    * characteristic.
    */
   @Override
   public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

      BleService.broadcastCharacteristic(service, "com.veltavo.drbtm2.ACTION_DATA_AVAILABLE", characteristic);
   }

   /**
    * Only defers to the base class; RSSI readings are not passed on.
    */
   @Override
   public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
      super.onReadRemoteRssi(gatt, rssi, status);
   }

   @Override
   public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
      Log.i("BleService", "onReliableWriteCompleted");
      super.onReliableWriteCompleted(gatt, status);
   }

   @Override
   public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      super.onMtuChanged(gatt, mtu, status);
      // Device and gatt are stored, and discovery started, once the MTU request is answered.
      if (status == BluetoothGatt.GATT_SUCCESS) {
         Log.d("BleService", "onMtuChanged: MTU = " + mtu);

         // Both branches store the same device and gatt and start discovery; only the log line
         // differs.
         BluetoothDevice bleDevice = gatt.getDevice();
         service.bluetoothDevice = bleDevice;

         Log.d("BleService", "Connected to GATT server.");
         service.bluetoothGatt = gatt;
         gatt.discoverServices();
      } else {
         Log.d("BleService", "onMtuChanged: fail");
         // The link still works at the default MTU, so setup goes on without the larger one.
         service.bluetoothDevice = gatt.getDevice();
         service.bluetoothGatt = gatt;
         gatt.discoverServices();
      }
   }
}
