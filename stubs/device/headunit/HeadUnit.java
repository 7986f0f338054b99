/*
 * Stand-in for the car head unit, a Bluetooth LE device this machine lacks, for the app running
 * under Robolectric. It advertises under its name in the scan, accepts the GATT link (service
 * 0000A040 with the write characteristic A040, A041 and the notify characteristic A042 with its
 * descriptor, MTU) and answers each frame the app writes with a frame of the same command, built
 * from the state it holds; the set commands change that state first. Robolectric's shadows make
 * the GATT calls; this unit takes their callbacks and hands them on to the app later on the main
 * looper, as the Bluetooth stack would, so that a write is acknowledged after it returns.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class HeadUnit extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final UUID SERVICE = UUID.fromString("0000a040-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("0000a041-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000a042-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String name;

    // Limits, reported for command 0x0101.
    public int maxVolume = 40;
    public int defaultVolume = 20;
    public int maxAux = 40;
    public int maxSubwoofer = 20;
    public int maxTone = 14;
    public int maxBalance = 14;
    public int maxExtra = 20;
    /** Bit 0: zone 1, bit 1: zone 2. */
    public int zones = 3;
    /** Bit 0: USB, bit 1: SD card, bit 4: Bluetooth. */
    public int links = 0x11;
    /**
     * Audio state in the media volume layout: mute, volume, extra, EQ, bass, treble, balance,
     * fader, beep, loud, subwoofer control, zone 1, subwoofer and aux volumes, zone 1, zone 2.
     */
    public final byte[] audio = {0, 25, 10, 1, 9, 5, 7, 7, 0, 1, 0, 20, 15, 10, 1, 0};
    public final byte[] leds = {0, 1, 1};
    public int mode = 1;
    public boolean playing;
    public int track = 1;
    public int tracks = 12;
    /** While false, writes are taken but neither acknowledged nor answered. */
    public boolean acknowledging = true;
    /** While false, the unit refuses the MTU request. */
    public boolean acceptsMtu = true;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifier;
    private boolean notifying;

    public HeadUnit(String address, String name) {
        this.name = name;
        this.device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Starts advertising: the scans running now and every later one find the unit.
     */
    public void powerOn() {
        // The RSSI here is always -60, where a real scan reports the signal strength measured for
        // each advertisement.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        // Here every registered callback gets the result at once, on the calling thread, with no
        // ScanFilter or ScanSettings applied; Android's scanner matches results against each
        // scan's filters and delivers them asynchronously.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the service UUID and the complete local name. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x40, (byte) 0xa0}, 0, 7);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** The link is lost, as when the car is switched off. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    public boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SERVICE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        notifier = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        notifying = false;
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        main.post(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        int result = acceptsMtu ? status : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        main.post(() -> app.onMtuChanged(g, mtu, result));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        main.post(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        main.post(() -> app.onDescriptorWrite(g, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] frame = characteristic.getValue().clone();
        received.add(frame);
        if (!acknowledging) {
            return;
        }
        main.post(() -> app.onCharacteristicWrite(g, characteristic, status));
        byte[] answer = answer(frame);
        if (answer != null && notifying) {
            main.post(() -> {
                notifier.setValue(answer);
                app.onCharacteristicChanged(g, notifier);
            });
        }
    }

    /**
     * The answer to one frame, or null for a frame that is malformed or of a command this unit
     * does not know.
     */
    public byte[] answer(byte[] frame) {
        if (frame.length < 6 || frame[0] != 0x55 || frame[1] != (byte) 0xaa
                || frame.length != (frame[2] & 0xff) + 6) {
            return null;
        }
        int sum = 0;
        for (int i = 2; i < frame.length; i++) {
            sum += frame[i];
        }
        if ((sum & 0xff) != 0) {
            return null;
        }
        int code = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
        byte[] payload = Arrays.copyOfRange(frame, 5, frame.length - 1);
        switch (code) {
            case 0x0101:
                return frame(code, new byte[] {1, 0, 0, 0, 0, 0, 0, (byte) zones, (byte) maxVolume,
                        (byte) defaultVolume, (byte) maxAux, (byte) maxSubwoofer, (byte) maxTone,
                        (byte) maxBalance, (byte) maxExtra});
            case 0x0601:
                return frame(code, name.getBytes(StandardCharsets.US_ASCII));
            case 0x0104:
                return frame(code, new byte[] {(byte) links});
            case 0x0102:
                if (payload.length == 1) {
                    mode = payload[0] & 0xff;
                }
                return frame(code, new byte[] {(byte) mode});
            case 0x030F:
                return frame(code, new byte[] {(byte) mode, (byte) (playing ? 1 : 0), 0,
                        (byte) (track >> 8), (byte) track, (byte) (tracks >> 8), (byte) tracks, 0, 0, 0, 0});
            case 0x0407:
                return frame(code, audio.clone());
            case 0x0408:
                if (payload.length == audio.length) {
                    System.arraycopy(payload, 0, audio, 0, audio.length);
                }
                return frame(code, audio.clone());
            case 0x0803:
                return frame(code, leds.clone());
            case 0x0804:
                if (payload.length == leds.length) {
                    System.arraycopy(payload, 0, leds, 0, leds.length);
                }
                return frame(code, leds.clone());
            case 0x0301:
                playing = !playing;
                return frame(playing ? 0x0301 : 0x0302, new byte[0]);
            case 0x0302:
                playing = false;
                return frame(code, new byte[0]);
            case 0x0304:
                track = track % tracks + 1;
                return frame(code, new byte[] {(byte) (track >> 8), (byte) track});
            case 0x0305:
                track = track == 1 ? tracks : track - 1;
                return frame(code, new byte[] {(byte) (track >> 8), (byte) track});
            default:
                return null;
        }
    }

    /** 0x55 0xAA, payload length, command high and low byte, payload, checksum. */
    public static byte[] frame(int code, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x55;
        frame[1] = (byte) 0xaa;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (code >> 8);
        frame[4] = (byte) code;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }
}
