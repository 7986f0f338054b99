/*
 * Application subclass whose public fields hold state shared across the app. onCreate only logs
 * and defers to the superclass.
 */
package app.ui;

import android.app.Application;
import android.util.Log;

public final class BleApp extends Application {
    public     BleConnection connection;
    public     String lastAddress;
    public     String lastName;
    public     SettingsHolder bleState;
    public     String deviceName;
    public     String deviceAddress;
/**
 * The Boolean fields are boxed and start as null. Testing one with if or ! before it is assigned
 * throws NullPointerException.
 */
public     Boolean autoConnect;
    public     Boolean scanning;
    public     Boolean gattReady;
    public     Boolean disconnected;
    public     Boolean confirmNew;
    public     Boolean manualDisconnect;
    public     Boolean led1;
    public     Boolean led2;
    public     Boolean led3;
    public     String pendingName;
    public     Boolean usbExist;
    public     Boolean sdCardExist;
    public     Boolean bluetoothExist;
    public     Boolean syncDeviceLink;
    /**
     * This is the only field given a value at construction; every other field starts as null.
     */
    public     final SystemParams sysParams = new SystemParams();

    @Override
    public void onCreate() {
        
        Log.d("BleApp", "onCreate: ");
        super.onCreate();
        
    }

}
