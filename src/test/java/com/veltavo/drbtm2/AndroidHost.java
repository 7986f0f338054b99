/*
 * Sets up Robolectric's Android as a phone would be before the app starts, without touching the
 * activity. The tests call prepare before starting the activity; setLocation and setBluetooth can
 * later flip either switch alone, and idle drains work posted to the main thread.
 */
package com.veltavo.drbtm2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part of a start, as a device would do it: Bluetooth on, location on, the
 * permissions granted, and BleService bound when the app binds it.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    public static Application app() {
        // Robolectric's application, the one the activity runs in.
        return RuntimeEnvironment.getApplication();
    }

    public static void prepare() {
        // Granted through the application's shadow, so permission checks pass with no dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        setLocation(true);
        setBluetooth(true);
        bindService();
    }

    public static void setLocation(boolean on) {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS and network are switched together, so a check of either provider sees the state
        // given.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static void setBluetooth(boolean on) {
        BluetoothManager manager = (BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE);
        // Enables or disables the adapter that BluetoothManager hands out.
        shadowOf(manager.getAdapter()).setEnabled(on);
    }

    /** The service Android creates for the app's bindService, with the binder it hands back. */
    public static BleService bindService() {
        // create() runs the service's onCreate, as Android would before a bind.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        Intent intent = new Intent(app(), BleService.class);
        // Registers the service's own binder for intents naming BleService, so the app's
        // bindService gets that binder back.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), BleService.class), service.onBind(intent));
        return service;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
