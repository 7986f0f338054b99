package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.veltavo.drbtm2.MainActivity;

import receiver.ReceiverHandler;

/**
 * Helpers for registering receivers with flags and setting the configuration color mode.
 */
public abstract class ReceiverCompat {

    /**
     * Registers a receiver as exported.
     */
    public static void registerReceiver(Context c, BroadcastReceiver br, IntentFilter filter){
        // Exported, so broadcasts from other apps can reach this receiver. The flags overload
        // needs API 26 or higher.
        c.registerReceiver(br, filter, Context.RECEIVER_EXPORTED);
    }

    public static void setColorMode(Configuration c, int colorMode){
        c.colorMode = colorMode;
    }

    public static void registerActivityReceiver(MainActivity c, final ReceiverHandler rh, IntentFilter filter) {
        // Not exported, so other apps cannot deliver broadcasts to this receiver.
        c.registerReceiver(rh, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
