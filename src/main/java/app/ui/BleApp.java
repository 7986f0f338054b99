package app.ui;

import android.app.Application;
import android.util.Log;

/**
 * Application-wide BLE connection state. The Boolean fields start out null, so unboxing one before
 * it is assigned throws NullPointerException.
 */
public final class BleApp extends Application {
    public     BleConnection connection;
    public     String lastAddress;
    public     String lastName;
    public     SettingsHolder bleState;
    public     String deviceName;
    public     String deviceAddress;
public     Boolean autoConnect;
    public     Boolean scanning;
    public     Boolean gattReady;
    public     Boolean disconnected;
    public     Boolean confirmNew;
    public     Boolean manualDisconnect;
    public     Boolean stateFlag;
    public     Boolean modeFlag;
    public     Boolean optionFlag;
    public     String pendingName;

    @Override
    public void onCreate() {
        
        Log.d("g0", "onCreate: ");
        super.onCreate();
        
    }

}
