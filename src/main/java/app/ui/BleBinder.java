/*
 * Hands the BleService to whoever receives this binder.
 */
package app.ui;

import android.os.Binder;

import com.veltavo.drbtm2.BleService;

public final class BleBinder extends Binder {

   public final BleService service;

   public BleBinder(BleService service) {
      this.service = service;
   }
}
