/*
 * Runs a Bluetooth LE controller screen for an audio device. onCreate fills systemData with
 * default settings and limits, and lays out every screen rectangle by scaling a 2160 by 3840
 * design canvas. onStart checks location, permissions and the adapter, then startBleSearch creates
 * the BleControl. Incoming bytes reach bleReceivedData, which buffers them in the ProtocolCodec
 * queue, cuts out one 0x55 0xAA frame, verifies its checksum, maps its two-byte command to an
 * index and dispatches on it to update systemData and refresh mainView. Outgoing requests are
 * FramePacket bytes passed to sendBleCommand, which queues them on the BleService and drops them
 * while bleManager is still null. protocolHandler, systemData and mainView are all created in
 * onCreate, so the receive path and the send helpers must run after it.
 */
package com.veltavo.drbtm2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import base.BaseActivity;
import base.ContextAvailableListener;
import base.RectHolder;
import base.SavedStateProvider;

import widget.RectGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import util.CommandIndex;

import compat.ReceiverCompat;

import receiver.ReceiverHandler;

import eq.EqBand;
import eq.EqPresetBands;

import app.ui.ActivityRef;
import app.ui.AppContext;
import app.ui.AudioMode;
import app.ui.BleApp;
import app.ui.BleConnection;
import app.ui.BleControl;
import app.ui.CommandCodes;
import app.ui.ControlHost;
import app.ui.EqPreset;
import app.ui.FramePacket;
import app.ui.ItemLayout;
import app.ui.LayoutMetrics;
import app.ui.PermissionDialogListener;
import app.ui.ProtocolCodec;
import app.ui.SettingsHolder;
import app.ui.SubWControl;
import app.ui.ZoneControlView;

/**
 * The activity is its own ControlHost, AppContext and ActivityRef, so the ProtocolCodec,
 * ZoneControlView, BleControl and ReceiverHandler it creates are all given this activity as their
 * context.
 */
public class MainActivity extends BaseActivity implements ControlHost, AppContext, ActivityRef {
    /**
     * Built near the end of onCreate, after every layout rectangle exists. bleReceivedData and
     * startBleSearch call into it directly, so neither may run before onCreate has finished.
     */
    public ZoneControlView mainView;
    /**
     * Each dialog field holds the latest dialog of its kind so that onStart can dismiss it before
     * checking again. Without that, a rerun of onStart would show a new dialog on top of the old
     * one.
     */
    public AlertDialog gpsDialog;
    public AlertDialog bleDialog;
    public AlertDialog bleAdminDialog;
    public AlertDialog messageDialog;
    public AlertDialog bluetoothDialog;
    /**
     * Holds the scaled screen rectangles computed once in onCreate. Its scale, margins and system
     * bar heights are the inputs every rectangle there is derived from.
     */
    public LayoutMetrics screenLayout;
    /**
     * Device state shared by the receive path and the send helpers. bleState holds the audio
     * settings, and connection holds the limits that incoming values are checked against.
     */
    public BleApp systemData;
    public SharedPreferences prefs;
    public String appPackageName;
    public ImageView topBar, bottomBar, background;
    /**
     * Stays null until startBleSearch runs, and sendBleCommand drops every request while it is
     * null.
     */
    public BleControl bleManager = null;
    /**
     * Set in onCreate. It holds the receive queue that bleReceivedData keeps between calls, and
     * the command packets (fixedCmd, sourceCmd, loudCmd, sysParaCmd and others) that requests are
     * built from.
     */
    public ProtocolCodec protocolHandler = null;
    /**
     * Read from prefs in onCreate and set to true in memory there when it is false. onStart
     * returns at once while it is false.
     */
    public Boolean isPrivacyAgreed = Boolean.FALSE;
    /**
     * Created once with the activity, so that onStart and onDestroy unregister the same instance
     * that was registered.
     */
    public final ReceiverHandler bleReceiver = new ReceiverHandler(2, this);
    /**
     * Collects the permissions for the request with code 1001 on API 31 and later. onStart appends
     * to it and passes it on as a String array.
     */
    public final ArrayList blePermissions = new ArrayList<>();
    /**
     * Set to true on every onResume. onPause sets it to false only when this app's process has
     * left foreground importance.
     */
    public boolean isForeground = false;

    /**
     * Registers the saved state provider under the key "androidx:appcompat" and the context
     * listener during construction, so both are in place before onCreate runs.
     */
    public MainActivity() {
        savedStateRegistry.registerSavedStateProvider("androidx:appcompat", new SavedStateProvider(this));
        addOnContextAvailableListener(new ContextAvailableListener(this));
    }

    /**
     * Builds a non-cancellable confirm dialog whose buttons use PermissionDialogListener with
     * codes 0 and 14. It is stored in messageDialog so that a later onStart dismisses it.
     */
    public static void showMessageDialog(MainActivity activity, String message) {
        activity.messageDialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("取消", new PermissionDialogListener(activity, 0))
                .setPositiveButton("确定", new PermissionDialogListener(activity, 14))
                .create();
        // The window is fetched after create and before show, so the bottom gravity applies on the
        // first display.
        activity.messageDialog.getWindow().setGravity(Gravity.BOTTOM);
        activity.messageDialog.show();
    }

    /**
     * The BleControl is created only on the first call. Later calls, such as a rerun of onStart,
     * keep the same instance and only reset the pair view title to the searching text.
     */
    public final void startBleSearch() {
        Log.d("MainActivity", "bleOn: ");
        if(bleManager == null) {
            bleManager = new BleControl(this, this);
        }
        this.mainView.blePairView.title.setText(R.string.ble_searching);
    }

    /**
     * Appends the received bytes to the codec queue, takes at most one complete frame off its
     * front, and dispatches that frame's payload by command. Framing problems are reported through
     * showError. A short buffer keeps its bytes for the next call, while a bad header empties the
     * queue.
     */
    public final void bleReceivedData(Vector received) {
        ProtocolCodec mProto = this.protocolHandler;
        // packet starts with command 76. It becomes 75 for an incomplete frame and 74 for a
        // checksum failure. In those cases it still reaches the dispatch switch below, without a
        // payload taken from the frame.
        FramePacket packet = new FramePacket(76);
        // The bytes are copied onto the end of the queue, so a partial frame left by an earlier
        // call is completed by this one.
        mProto.queue.addAll(new Vector(received));
        // Six bytes is the smallest frame: two header bytes, the length, two command bytes and the
        // checksum, with an empty payload. Shorter data is reported and left in the queue for the
        // next call.
        if (mProto.queue.size() < 6) {
            mProto.showError("getAnswer: len error " + mProto.queue.size() + ",", mProto.queue);
        }
        else if (((Byte) mProto.queue.get(0)).byteValue() == 85 && ((Byte) mProto.queue.get(1)).byteValue() == -86) {
            // Frame: 0x55 0xAA, length, command (2 bytes), payload, checksum
            int frameLength = (((Byte) mProto.queue.get(2)).byteValue() & 0xff) + 6;
            // frameLength is the length byte, read unsigned, plus the six fixed bytes; a length of
            // 0x03 gives 9. While the queue is shorter than that, nothing is removed, so the rest
            // of the frame can arrive in a later call.
            if (mProto.queue.size() < frameLength) {
                packet.command = 75;
                mProto.showError("getAnswer: data error " + mProto.queue.size() + ",", mProto.queue);
            }
            else {
                // Only the first frame is consumed here. Any bytes after it stay in the queue and
                // are parsed on the next call, not in this one.
                List frame = mProto.queue.subList(0, frameLength);
                List rest = mProto.queue.subList(frameLength, mProto.queue.size());
                // The remainder becomes the new queue. frame stays a view of the old queue,
                // which is no longer changed, so that view remains valid.
                mProto.queue = new Vector<>(rest);
                Vector frameCopy = new Vector<>(frame);
                // The loop adds every byte from the length byte through the last byte, which is
                // the checksum itself. The frame is accepted when the 8-bit sum is zero. Example:
                // length 1, command 0x01 0x01 and payload 0x05 add up to 8, so the checksum byte
                // must be 0xF8.
                int end = (((Byte) frameCopy.get(2)).byteValue() & 0xff) + 4;
                byte checksum = 0;
                for (int idx = 0; idx < end; idx++)
                    checksum = (byte) (((Byte) frameCopy.get(idx + 2)).byteValue() + checksum);
                // A frame that fails the checksum has already been taken off the queue, so the
                // next call starts at the byte after it.
                if (!(checksum == 0)) {
                    mProto.showError("getAnswer: checksum error,", new Vector<>(frame));
                    packet.command = 74;
                }
                else {
                    // The command is the two bytes after the length, read big-endian and cast to
                    // short. 0x01 0x01 gives 257. 0x83 0x01 gives 33537, which wraps to -31999 in
                    // a short, so commands with the top bit set appear as negative cases below.
                    short command = (short) (((((Byte) frame.get(3)).byteValue() & 0xff) << 8)
                            + (((Byte) frame.get(4)).byteValue() & 0xff));
                    int index;
                    // Each command listed maps to its own index between 1 and 76, and any other
                    // command gets 0. Example: 257 maps to 1, 258 to 3 and -31999 to 20.
                    switch (command) {
                        case -31999: index = 20; break;
                        case -31998: index = 22; break;
                        case -31996: index = 24; break;
                        case -31995: index = 26; break;
                        case -4: index = 73; break;
                        case -3: index = 74; break;
                        case -2: index = 75; break;
                        case -1: index = 76; break;
                        case -32511: index = 2; break;
                        case -32510: index = 4; break;
                        case -32509: index = 6; break;
                        case -32508: index = 8; break;
                        case -32253: index = 10; break;
                        case -32252: index = 12; break;
                        case -32251: index = 14; break;
                        case -32250: index = 16; break;
                        case -32249: index = 18; break;
                        case -31987: index = 28; break;
                        case -31986: index = 30; break;
                        case -31985: index = 32; break;
                        case -31743: index = 34; break;
                        case -31231: index = 64; break;
                        case 1025: index = 33; break;
                        case 1537: index = 63; break;
                        case 769: index = 19; break;
                        case 770: index = 21; break;
                        case 772: index = 23; break;
                        case 773: index = 25; break;
                        case -31487: index = 48; break;
                        case -31486: index = 50; break;
                        case -31485: index = 52; break;
                        case -31484: index = 54; break;
                        case -31483: index = 56; break;
                        case -31482: index = 58; break;
                        case -31481: index = 60; break;
                        case -31480: index = 62; break;
                        case 515: index = 9; break;
                        case 516: index = 11; break;
                        case 517: index = 13; break;
                        case 518: index = 15; break;
                        case 519: index = 17; break;
                        case 781: index = 27; break;
                        case 782: index = 29; break;
                        case 783: index = 31; break;
                        case 1027: index = 35; break;
                        case 1028: index = 37; break;
                        case 1029: index = 39; break;
                        case 1030: index = 41; break;
                        case 1031: index = 43; break;
                        case 1032: index = 45; break;
                        case 1281: index = 47; break;
                        case 1282: index = 49; break;
                        case 1283: index = 51; break;
                        case 1284: index = 53; break;
                        case 1285: index = 55; break;
                        case 1286: index = 57; break;
                        case 1287: index = 59; break;
                        case 1288: index = 61; break;
                        case 2049: index = 65; break;
                        case 2050: index = 67; break;
                        case 2051: index = 69; break;
                        case 2052: index = 71; break;
                        case -31741: index = 36; break;
                        case -31740: index = 38; break;
                        case -31739: index = 40; break;
                        case -31738: index = 42; break;
                        case -31737: index = 44; break;
                        case -31736: index = 46; break;
                        case -30719: index = 66; break;
                        case -30718: index = 68; break;
                        case -30717: index = 70; break;
                        case -30716: index = 72; break;
                        case 257: index = 1; break;
                        case 258: index = 3; break;
                        case 259: index = 5; break;
                        case 260: index = 7; break;
                        default: index = 0; break;
                    }
                    packet.command = index;
                    // payloadEnd is the length byte plus 5, so the slice from 5 takes exactly
                    // length bytes and leaves out the trailing checksum. With a length of 0 the
                    // payload is empty.
                    int payloadEnd = (((Byte) frame.get(2)).byteValue() & 0xff) + 5;
                    // The frame is copied into an array so that Arrays.asList can give a list that
                    // subList can slice.
                    Byte[] frameBytes = new Byte[frame.size()];
                    for(int idx = 0; idx < frame.size(); idx++)
                        frameBytes[idx] = (Byte)frame.get(idx);
                    List payloadBytes = Arrays.asList(frameBytes).subList(5, payloadEnd);
                    packet.setPayload(new Vector<>(payloadBytes));
                }
            }
        }
        else {
            // Without the 0x55 0xAA header the whole queue is discarded, including any frame that
            // starts later in it. Framing resumes only with data that begins with the header.
            mProto.showError("getAnswer:  head error " + mProto.queue.size() + ",", mProto.queue);
            mProto.queue = new Vector<>();
        }

        // Dispatch uses the value CommandIndex.indexOf returns for packet.command. A branch that
        // decodes its payload in this method reports a bad payload through reportLengthError or
        // reportDataError, and then leaves the state it would have set untouched.
        switch (CommandIndex.indexOf(packet.command)) {
            case 1:
                // Once the system parameters parse, the device is sent the fixed, volume, EQ,
                // audio mode, source, beep and audio mode requests in that order. Each one is a
                // separate write through sendBleCommand.
                if (this.protocolHandler.parseSysPara(packet, this.systemData)) {
                    this.mainView.updateSystemParams();
                    ProtocolCodec codec = this.protocolHandler;
                    Log.d("MyProtocol", "syncDevice: ");
                    MainActivity activity = (MainActivity) codec.appContext;
                    BleConnection connection = activity.systemData.connection;
                    // activity is the codec's appContext cast back to MainActivity, so these
                    // writes go through sendBleCommand like any other request and are dropped
                    // while bleManager is null.
                    activity.sendBleCommand(codec.fixedCmd.toBytes());
                    activity.sendBleCommand(codec.volumeCmd.toBytes());
                    activity.sendBleCommand(codec.eqCmd.toBytes());
                    AudioMode mode = AudioMode.MODE_Unknown;
                    // sendBtAudioMode runs once before the source request is built and once more after
                    // the status request is queued.
                    codec.sendBtAudioMode();
                    Vector request = codec.sourceCmd.toBytes();
                    ((MainActivity) codec.appContext).sendBleCommand(request);
                    activity.sendBleCommand(codec.beepCmd.toBytes());
                    this.protocolHandler.sendBtAudioMode();
                }
                return;
            // Mode answer: only the first payload byte is read, and an empty payload is a length
            // error.
            case 5: {
                ProtocolCodec codec = this.protocolHandler;
                Byte[] bytes = new Byte[packet.payload.size()];
                for(int idx = 0; idx < packet.payload.size(); idx++) {
                    bytes[idx] = (Byte)packet.payload.get(idx);
                }
                if(packet.payload.size() < 1) {
                    codec.reportLengthError(packet);
                    return;
                }
                // The first payload byte selects the mode. 1 to 16 map in order from MODE_RADIO to
                // MODE_ISDB, 32 maps to MODE_RearCamera, and any other value, 0 included, is
                // MODE_Unknown.
                int modeCode = bytes[0].byteValue() & 0xff;
                AudioMode defaultMode = AudioMode.MODE_Unknown;
                AudioMode audioMode;
                if (modeCode != 32) {
                    switch(modeCode) {
                        case 1:
                            audioMode = AudioMode.MODE_RADIO;
                            break;
                        case 2:
                            audioMode = AudioMode.MODE_USB;
                            break;
                        case 3:
                            audioMode = AudioMode.MODE_SD;
                            break;
                        case 4:
                            audioMode = AudioMode.MODE_MUSIC;
                            break;
                        case 5:
                            audioMode = AudioMode.MODE_VIDEO;
                            break;
                        case 6:
                            audioMode = AudioMode.MODE_PICTURE;
                            break;
                        case 7:
                            audioMode = AudioMode.MODE_BTAUDIO;
                            break;
                        case 8:
                            audioMode = AudioMode.MODE_AUXIN;
                            break;
                        case 9:
                            audioMode = AudioMode.MODE_AUX2;
                            break;
                        case 10:
                            audioMode = AudioMode.MODE_AVIN;
                            break;
                        case 11:
                            audioMode = AudioMode.MODE_PHONELINK;
                            break;
                        case 12:
                            audioMode = AudioMode.MODE_DAB;
                            break;
                        case 13:
                            audioMode = AudioMode.MODE_GPS;
                            break;
                        case 14:
                            audioMode = AudioMode.MODE_DVD;
                            break;
                        case 15:
                            audioMode = AudioMode.MODE_FRONTCAMERA;
                            break;
                        case 16:
                            audioMode = AudioMode.MODE_ISDB;
                            break;
                        default:
                            audioMode = AudioMode.MODE_Unknown;
                            break;
                    }
                }
                else {
                    audioMode = AudioMode.MODE_RearCamera;
                }
                // Only a recognised mode leads to the source request below. An unknown code is
                // reported as a data error and nothing is sent.
                if(audioMode == AudioMode.MODE_Unknown) {
                    codec.reportDataError(packet);
                    return;
                }
                Log.d("MainActivity", "bleReceivedData: GetModeAnswer");
                ProtocolCodec sender = this.protocolHandler;
                Vector request = sender.sourceCmd.toBytes();
                ((MainActivity) sender.appContext).sendBleCommand(request);
                return;
            }
            // Device link answer: the flags in systemData are set only when the payload has at
            // least one byte.
            case 7: {
                ProtocolCodec codec = this.protocolHandler;
                BleApp mData = this.systemData;
                Byte[] bytes = new Byte[packet.payload.size()];
                for(int idx = 0; idx < packet.payload.size(); idx++) {
                    bytes[idx] = (Byte)packet.payload.get(idx);
                }
                Boolean ok;
                if(packet.payload.size() < 1) {
                    codec.reportLengthError(packet);
                    ok = Boolean.FALSE;
                }
                else {
                    // Bit 0 marks USB, bit 1 the SD card and bit 4 Bluetooth, and the other bits
                    // are ignored. Example: 0x13 sets all three flags, while 0x02 sets only the SD
                    // card flag.
                    byte linkBits = bytes[0];
                    mData.usbExist = (linkBits & 1) != 0;
                    mData.sdCardExist = (linkBits & 2) != 0;
                    mData.bluetoothExist = (linkBits & 0x10) != 0;
                    Log.d("MyProtocol", "getDeviceLinkAnswer: isUSBExist = " + mData.usbExist + ", isSDCardExist = " + mData.sdCardExist + ", isBlueToothExist = " + mData.bluetoothExist);
                    ok = Boolean.TRUE;
                }
                if(ok) {
                    // syncDeviceLink starts true in onCreate, so the success message is logged
                    // only for the first valid answer. Every valid answer clears the flag.
                    if(this.systemData.syncDeviceLink)
                        Log.d("MainActivity", "bleReceivedData: isSyncDeviceLink success");
                    this.systemData.syncDeviceLink = Boolean.FALSE;
                }
                return;
            }
            // The play and pause answers have no payload to check. They only switch the play icon
            // and then leave the switch.
            case 19:
                Log.d("MainActivity", "bleReceivedData: PlayAnswer");
                this.mainView.updatePlayIcon(true);
                break;
            case 21:
                Log.d("MainActivity", "bleReceivedData: PauseAnswer");
                this.mainView.updatePlayIcon(false);
                break;
            case 23:
            // These three answers are accepted with no action.
            case 25:
            case 33:
                return;
            case 31: {
                Boolean paused = Boolean.TRUE;
                ProtocolCodec codec = this.protocolHandler;
                Byte[] bytes = new Byte[packet.payload.size()];
                for(int idx = 0; idx < packet.payload.size(); idx++) {
                    bytes[idx] = (Byte)packet.payload.get(idx);
                }
                Boolean ok;
                // The length check requires 11 bytes, although the checks below read only bytes 1
                // to 6.
                if(packet.payload.size() < 11) {
                    codec.reportLengthError(packet);
                    ok = Boolean.FALSE;
                }
                else {
                    // A zero at byte 1 leads to the pause icon, and any other value to the play
                    // icon. Byte 2 must be 0 to 3. The big-endian value in bytes 3 and 4 must not
                    // exceed the one in bytes 5 and 6: 0x00 0x10 (16) against 0x00 0x20 (32)
                    // passes, and the reverse fails.
                    boolean stopped = bytes[1].byteValue() == 0;
                    int repeatMode = bytes[2].byteValue() & 0xff;
                    if ((repeatMode == 0 || repeatMode == 1 || repeatMode == 2 || repeatMode == 3)
                            && ((bytes[3].byteValue() & 0xff) << 8) + (bytes[4].byteValue() & 0xff)
                            <= ((bytes[5].byteValue() & 0xff) << 8) + (bytes[6].byteValue() & 0xff)) {
                        paused = stopped;
                        ok = Boolean.TRUE;
                    }
                    else {
                        codec.reportDataError(packet);
                        ok = Boolean.FALSE;
                    }
                }
                if(ok) {
                    Log.d("MainActivity", "bleReceivedData: GetPlayStatusAnswer");
                    if(paused) {
                        this.mainView.updatePlayIcon(false);
                    }
                    else {
                        this.mainView.updatePlayIcon(true);
                    }
                }
                return;
            }
            case 35:
            case 45:
                this.mainView.updateVolume();
                return;
            case 37: {
                ProtocolCodec codec = this.protocolHandler;
                SettingsHolder newStatus = this.systemData.bleState;
                Byte[] bytes = new Byte[packet.payload.size()];
                for(int idx = 0; idx < packet.payload.size(); idx++) {
                    bytes[idx] = (Byte)packet.payload.get(idx);
                }
                Boolean ok;
                parse: {
                    // The answer needs 17 bytes and is accepted only while the connection is
                    // marked connected. Otherwise it is reported as a data error.
                    if(packet.payload.size() < 17) {
                        codec.reportLengthError(packet);
                        ok = Boolean.FALSE;
                    }
                    else {
                        BleConnection mConnect = ((MainActivity) codec.appContext).systemData.connection;
                        if(mConnect.connected) {
                            boolean zone1Mute = bytes[0].byteValue() != 0;
                            int zone1Volume = bytes[1].byteValue() & 0xff;
                            // Each value is checked against the connection limit for its kind.
                            // With the defaults from onCreate that is at most 50 for the zone 1
                            // volume and at most 20 for bass, treble and balance. A zone 1 volume
                            // byte of 51 rejects the whole answer.
                            if(zone1Volume <= mConnect.maxZoneVolume.intValue()) {
                                EqPreset zone1Eq = EqPreset.fromCode(bytes[2].byteValue() & 0xff);
                                EqPreset unknownEq = EqPreset.EQ_Unknown;
                                int zone1Bass;
                                int zone1Treble;
                                int zone1Balance;
                                // The assignments inside the condition run only as far as the
                                // checks pass. The variables are read only after the whole
                                // condition has held, so none is used unassigned.
                                if (zone1Eq != unknownEq && (zone1Bass = bytes[3].byteValue() & 0xff) <= mConnect.maxTone.intValue()
                                        && (zone1Treble = bytes[4].byteValue() & 0xff) <= mConnect.maxTone.intValue()
                                        && (zone1Balance = bytes[5].byteValue() & 0xff) <= mConnect.maxBalance.intValue()) {
                                    boolean loud = bytes[6].byteValue() != 0;
                                    boolean zone2Mute = bytes[7].byteValue() != 0;
                                    int subWVolume = bytes[8].byteValue() & 0xff;
                                    // Bytes 8 to 12 are checked the same way, for the subwoofer
                                    // volume and for a second EQ code with its tone and balance
                                    // values. Bytes 9 to 12 are only validated, not stored, and
                                    // byte 13 is never read.
                                    if (subWVolume <= mConnect.maxSubVolume.intValue() && EqPreset.fromCode(bytes[9].byteValue() & 0xff) != unknownEq
                                            && (bytes[10].byteValue() & 0xff) <= mConnect.maxTone.intValue()
                                            && (bytes[11].byteValue() & 0xff) <= mConnect.maxTone.intValue()
                                            && (bytes[12].byteValue() & 0xff) <= mConnect.maxBalance.intValue()) {
                                        int extraVolume;
                                        // Byte 14 is read only when the connection reports
                                        // extended volume; otherwise the stored extraVolume is
                                        // kept. A value above maxExtraVolume (20 by default)
                                        // leaves the parse block through break parse, with the
                                        // answer rejected.
                                        if(mConnect.extendedVolume) {
                                            extraVolume = bytes[14].byteValue() & 0xff;
                                            if(extraVolume > mConnect.maxExtraVolume.intValue()) {
                                                codec.reportDataError(packet);
                                                ok = Boolean.FALSE;
                                                break parse;
                                            }
                                        }
                                        else {
                                            extraVolume = newStatus.extraVolume;
                                        }
                                        boolean beep = bytes[15].byteValue() != 0;
                                        // An unknown SubWControl code at byte 16 rejects the
                                        // answer. Nothing is written before this last check
                                        // passes, so a rejected answer never leaves bleState
                                        // half-updated.
                                        SubWControl subWControl = SubWControl.fromCode(bytes[16].byteValue() & 0xff);
                                        if(subWControl != SubWControl.SubWControl_unKnown) {
                                            Log.d("MyProtocol", CommandCodes.label(packet.command) + ": zone1Mute=" + zone1Mute + ", zone1Volume=" + zone1Volume + ", zone1Eq=" + zone1Eq + ", zone1Bass=" + zone1Bass + ", zone1Treble=" + zone1Treble + ", zone1Balance=" + zone1Balance + ", beep=" + beep + ", loud=" + loud + ", subW=" + subWControl);
                                            newStatus.zone1Mute = zone1Mute;
                                            newStatus.zone1Volume = zone1Volume;
                                            newStatus.zone1Eq = zone1Eq;
                                            newStatus.zone1Bass = zone1Bass;
                                            newStatus.zone1Treble = zone1Treble;
                                            newStatus.zone1Balance = zone1Balance;
                                            newStatus.zone2Mute = zone2Mute;
                                            newStatus.subWVolume = subWVolume;
                                            newStatus.extraVolume = extraVolume;
                                            newStatus.beep = beep;
                                            newStatus.loud = loud;
                                            newStatus.subWControl = subWControl;
                                            // The master fields copy zone 1, except masterMute,
                                            // which is true only when both zones are muted.
                                            newStatus.masterVolume = newStatus.zone1Volume;
                                            newStatus.masterMute = newStatus.zone1Mute && newStatus.zone2Mute;
                                            newStatus.masterEq = newStatus.zone1Eq;
                                            newStatus.masterBass = newStatus.zone1Bass;
                                            newStatus.masterTreble = newStatus.zone1Treble;
                                            newStatus.masterBalance = newStatus.zone1Balance;
                                            ok = Boolean.TRUE;
                                        }
                                        else {
                                            codec.reportDataError(packet);
                                            ok = Boolean.FALSE;
                                        }
                                    }
                                    else {
                                        codec.reportDataError(packet);
                                        ok = Boolean.FALSE;
                                    }
                                }
                                else {
                                    codec.reportDataError(packet);
                                    ok = Boolean.FALSE;
                                }
                            }
                            else {
                                codec.reportDataError(packet);
                                ok = Boolean.FALSE;
                            }
                        }
                        else {
                            codec.reportDataError(packet);
                            ok = Boolean.FALSE;
                        }
                    }
                }
                if(ok) {
                    Log.d("MainActivity", "bleReceivedData: GetVolumeAnswer + beep = " + this.systemData.bleState.beep + ", loud = " + this.systemData.bleState.loud + ", subW = " + this.systemData.bleState.subWControl);
                    this.mainView.updateVolume();
                }
                return;
            }
            case 39:
                Log.d("MainActivity", "bleReceivedData: SetAudioWith10BandEQAnswer");
                this.mainView.updateVolume();
                return;
            case 41: {
                ProtocolCodec codec = this.protocolHandler;
                BleApp mData = this.systemData;
                Byte[] bytes = new Byte[packet.payload.size()];
                for(int idx = 0; idx < packet.payload.size(); idx++) {
                    bytes[idx] = (Byte)packet.payload.get(idx);
                }
                Boolean ok;
                parse: {
                    // The answer needs 19 bytes: nine fixed fields followed by ten band levels at
                    // bytes 9 to 18.
                    if (packet.payload.size() < 19) {
                        codec.reportLengthError(packet);
                        ok = Boolean.FALSE;
                    }
                    else {
                        boolean masterMute = bytes[0].byteValue() != 0;
                        int masterVolume = bytes[1].byteValue() & 0xff;
                        // masterVolume is checked against maxVolume (50 by default), not against
                        // the zone limit used by the other volume answer.
                        if(masterVolume <= mData.connection.maxVolume.intValue()) {
                            BleConnection mConnect = mData.connection;
                            boolean extended = mConnect.extendedVolume;
                            SettingsHolder newStatus = mData.bleState;
                            int extraVolume;
                            if(extended) {
                                extraVolume = bytes[2].byteValue() & 0xff;
                                if(extraVolume > mConnect.maxExtraVolume.intValue()) {
                                    codec.reportDataError(packet);
                                    ok = Boolean.FALSE;
                                    break parse;
                                }
                            }
                            else {
                                extraVolume = newStatus.extraVolume;
                            }
                            EqPreset masterEq = EqPreset.fromCode(bytes[3].byteValue() & 0xff);
                            int masterBalance;
                            int masterFader;
                            // Balance and fader share the maxBalance limit, which is 20 by
                            // default.
                            if(masterEq != EqPreset.EQ_Unknown && (masterBalance = bytes[4].byteValue() & 0xff) <= mConnect.maxBalance.intValue()
                                    && (masterFader = bytes[5].byteValue() & 0xff) <= mConnect.maxBalance.intValue()) {
                                boolean beep = bytes[6].byteValue() != 0;
                                boolean loud = bytes[7].byteValue() != 0;
                                SubWControl subWControl = SubWControl.fromCode(bytes[8].byteValue() & 0xff);
                                if (subWControl != SubWControl.SubWControl_unKnown) {
                                    int[] bandLevels = new int[10];
                                    StringBuilder sb = new StringBuilder();
                                    // The loop reads the band levels one at a time. Reaching band
                                    // 10 commits everything and leaves through break parse. A
                                    // level above maxBand (50 by default) breaks the loop and
                                    // falls through to the data error after it.
                                    int band = 0;
                                    while (true) {
                                        if (band >= 10) {
                                            Log.d("MyProtocol", "getAudioWith10BandEQAnswer: " + sb);
                                            newStatus.masterMute = masterMute;
                                            newStatus.masterVolume = masterVolume;
                                            newStatus.extraVolume = extraVolume;
                                            newStatus.masterEq = masterEq;
                                            newStatus.masterBalance = masterBalance;
                                            newStatus.masterFader = masterFader;
                                            newStatus.beep = beep;
                                            newStatus.loud = loud;
                                            newStatus.subWControl = subWControl;
                                            // The ordinal of masterEq picks which preset's ten
                                            // bands take the levels: 0 user, 1 pop, 2 classic, 3
                                            // rock, 4 jazz, 5 beat, 6 flat. Any other ordinal
                                            // stores the rest of the answer but changes no bands.
                                            switch(newStatus.masterEq.ordinal()) {
                                                case 0:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.userEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                case 1:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.popEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                case 2:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.classicEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                case 3:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.rockEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                case 4:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.jazzEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                case 5:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.beatEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                case 6:
                                                    for (int idx = 0; idx < 10; idx++) {
                                                        EqBand eqBand = newStatus.flatEq.bands[idx];
                                                        int level = bandLevels[idx];
                                                        eqBand.level = level;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            ok = Boolean.TRUE;
                                            break parse;
                                        }
                                        if ((bandLevels[band] = bytes[band + 9].byteValue() & 0xff) > mConnect.maxBand.intValue()) {
                                            break;
                                        }
                                        sb.append(bandLevels[band]);
                                        sb.append(" ");
                                        band++;
                                    }
                                    // Reached only when a band level was over the limit. Nothing
                                    // in bleState has been written yet at this point.
                                    codec.reportDataError(packet);
                                    ok = Boolean.FALSE;
                                }
                                else {
                                    codec.reportDataError(packet);
                                    ok = Boolean.FALSE;
                                }
                            }
                            else {
                                codec.reportDataError(packet);
                                ok = Boolean.FALSE;
                            }
                        }
                        else {
                            codec.reportDataError(packet);
                            ok = Boolean.FALSE;
                        }
                    }
                }
                if(ok) {
                    Log.d("MainActivity", "bleReceivedData: GetAudioWith10BandEQAnswer");
                    this.mainView.updateVolume();
                }
                return;
            }
            // Parsing is handed to the codec, and the view refreshes only when the codec reports
            // success.
            case 43:
                if (this.protocolHandler.parseAudioGeneralPara(packet, this.systemData.bleState)) {
                    this.mainView.updateVolume();
                }
                return;
            case 63: {
                ProtocolCodec codec = this.protocolHandler;
                BleApp mData = this.systemData;
                Vector payload = packet.payload;
                if (payload.size() < 1) {
                    codec.reportLengthError(packet);
                }
                else {
                    Byte[] bytes = new Byte[payload.size()];
                    for(int idx = 0; idx < payload.size(); idx++) {
                        bytes[idx] = (Byte)payload.get(idx);
                    }
                    // Each payload byte, read unsigned, becomes one char of pendingName, so the name
                    // has as many chars as the payload has bytes.
                    int nameLength = payload.size();
                    // pendingName is reset before the loop, so a new answer replaces the old name
                    // instead of adding to it. Example: the payload 0x41 0x42 gives "AB".
                    mData.pendingName = "";
                    for (int idx = 0; idx < nameLength; idx++) {
                        if (idx == nameLength - 1) {
                            mData.pendingName = String.format(Locale.CHINA, "%s%c", mData.pendingName, bytes[idx] & 0xff);
                        } else {
                            mData.pendingName = String.format(Locale.CHINA, "%s%c", mData.pendingName, bytes[idx] & 0xff);
                        }
                    }
                }
                // The view refresh runs even after a length error, because that branch does not
                // return.
                Log.d("MainActivity", "bleReceivedData: SetAudioWith10BandEQAnswer");
                this.mainView.updateVolume();
                return;
            }
            case 69: {
                Log.d("MainActivity", "bleReceivedData: GetLedStatusAnswer");
                ProtocolCodec codec = this.protocolHandler;
                BleApp mData = this.systemData;
                Vector payload = packet.payload;
                // Copying stops at the payload size, so a short payload cannot be read past its
                // end before the length check reports it.
                Byte[] bytes = new Byte[3];
                for(int idx = 0; idx < Math.min(payload.size(), bytes.length); idx++) {
                    bytes[idx] = (Byte)payload.get(idx);
                }
                Boolean ok;
                if(packet.payload.size() < 3) {
                    codec.reportLengthError(packet);
                    ok = Boolean.FALSE;
                }
                else {
                    // Any non-zero byte turns an LED flag on, so 0xFF and 0x01 both read as on.
                    mData.led1 = bytes[0].byteValue() != 0;
                    mData.led2 = bytes[1].byteValue() != 0;
                    mData.led3 = bytes[2].byteValue() != 0;
                    ok = Boolean.TRUE;
                }
                if(ok) {
                    this.mainView.updateLedStatus();
                }
                return;
            }
            case 71: {
                // Decoded the same way as the LED status answer: the first three bytes set the
                // three flags, and the LED view refreshes only on success.
                Log.d("MainActivity", "bleReceivedData: LedControlAnswer");
                ProtocolCodec codec = this.protocolHandler;
                BleApp mData = this.systemData;
                Vector payload = packet.payload;
                Byte[] bytes = new Byte[3];
                for(int idx = 0; idx < Math.min(payload.size(), bytes.length); idx++) {
                    bytes[idx] = (Byte)payload.get(idx);
                }
                Boolean ok;
                if(packet.payload.size() < 3) {
                    codec.reportLengthError(packet);
                    ok = Boolean.FALSE;
                }
                else {
                    mData.led1 = bytes[0].byteValue() != 0;
                    mData.led2 = bytes[1].byteValue() != 0;
                    mData.led3 = bytes[2].byteValue() != 0;
                    ok = Boolean.TRUE;
                }
                if(ok) {
                    this.mainView.updateLedStatus();
                }
                return;
            }
            // Any other index only logs the label that CommandCodes gives for the raw command
            // value.
            default:
                Log.d("MainActivity", "bleReceivedData: Command = ".concat(CommandCodes.label(packet.command)));
                return;
        }
    }

    /**
     * Sets up the window, the default device state, every layout rectangle, the codec and the
     * views, in that order. All rectangles are computed before ZoneControlView is constructed.
     */
    @Override
    public final void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // FEATURE_NO_TITLE must be requested before setContentView, which throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, which fits the use
        // of the real display size for the layout below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // The package name is fixed here rather than taken from the context. onStart passes it to
        // PackageManager.checkPermission.
        appPackageName = "com.veltavo.drbtm2";
        Log.d("MainActivity", "onCreate: appPackageName = " + appPackageName);
        systemData = new BleApp();
        Log.d("BleApp", "SystemData: ");
        // bleReceivedData checks incoming values against these limits: 50 for the volumes, the
        // subwoofer and the band levels, and 20 for extra volume, tone and balance.
        BleConnection connection = new BleConnection();
        connection.extendedVolume = false;
        connection.connected = false;
        connection.maxVolume = 50;
        connection.maxZoneVolume = 50;
        connection.maxSubVolume = 50;
        connection.maxExtraVolume = 20;
        connection.maxTone = 20;
        connection.maxBalance = 20;
        connection.maxBand = 50;
        connection.ready = false;
        systemData.connection = connection;
        // Tone, balance and fader start at 7. extraVolume starts at half the extra volume limit,
        // 20 / 2 = 10.
        SettingsHolder settingsHolder = new SettingsHolder();
        settingsHolder.masterVolume = 0;
        settingsHolder.masterMute = false;
        settingsHolder.masterFader = 7;
        settingsHolder.masterBalance = 7;
        settingsHolder.beep = false;
        settingsHolder.loud = false;
        settingsHolder.subWControl = SubWControl.SubWControl_OFF;
        settingsHolder.masterBass = 7;
        settingsHolder.masterTreble = 7;
        settingsHolder.zone1Volume = 0;
        settingsHolder.subWVolume = 0;
        settingsHolder.auxVolume = 0;
        settingsHolder.extraVolume = this.systemData.connection.maxExtraVolume.intValue() / 2;
        settingsHolder.zone1Mute = false;
        settingsHolder.zone1Eq = EqPreset.EQ_USER;
        settingsHolder.zone1Bass = 7;
        settingsHolder.zone1Treble = 7;
        settingsHolder.zone1Balance = 7;
        settingsHolder.zone2Mute = false;
        settingsHolder.masterEq = EqPreset.EQ_USER;
        // Each EQ preset gets its own band set. The 10-band answer in bleReceivedData writes into
        // the set that matches masterEq.
        settingsHolder.userEq = new EqPresetBands(EqPreset.EQ_USER);
        settingsHolder.popEq = new EqPresetBands(EqPreset.EQ_POP);
        settingsHolder.classicEq = new EqPresetBands(EqPreset.EQ_CLASSIC);
        settingsHolder.rockEq = new EqPresetBands(EqPreset.EQ_ROCK);
        settingsHolder.jazzEq = new EqPresetBands(EqPreset.EQ_JAZZ);
        settingsHolder.beatEq = new EqPresetBands(EqPreset.EQ_BEAT);
        settingsHolder.flatEq = new EqPresetBands(EqPreset.EQ_FLAT);
        this.systemData.bleState = settingsHolder;
        this.systemData.led1 = true;
        this.systemData.led2 = false;
        this.systemData.led3 = false;
        this.systemData.autoConnect = false;
        this.systemData.confirmNew = false;
        this.systemData.manualDisconnect = false;
        this.systemData.usbExist = false;
        this.systemData.sdCardExist = false;
        this.systemData.bluetoothExist = false;
        this.systemData.scanning = false;
        this.systemData.pendingName = "xxxxxxxx";
        // Starting at true makes the first valid device link answer log the sync success message.
        this.systemData.syncDeviceLink = true;
        AudioMode lastMode = AudioMode.MODE_Unknown;

        // The layout is designed for a 2160x3840 canvas and scaled to the screen.
        screenLayout = new LayoutMetrics();
        Window window = getWindow();
        Rect screenWindowRect = new Rect();
        // The visible display frame is only logged. Its rectangle is overwritten below with the
        // real display size.
        window.getDecorView().getWindowVisibleDisplayFrame(screenWindowRect);
        Log.d("LayoutMetrics", "getWindowRect: " + screenWindowRect);
        Resources resources = getResources();
        // The system bar heights come from the platform dimension resources and fall back to 0
        // when a resource is missing.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        screenLayout.statusBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        resources = getResources();
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        screenLayout.navigationBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Point size = new Point();
        // getRealSize includes the area of the system bars, so the layout is sized for the whole
        // physical screen.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        Log.d("LayoutMetrics", "getWindowRect: getRealSize = " + size);
        Log.d("LayoutMetrics", "getWindowRect: dm.density = " + displayMetrics.density + ", dm.scaledDensity = " + displayMetrics.scaledDensity+ ", dm.densityDpi = " + displayMetrics.densityDpi + ",fullscreen Width=" + displayMetrics.widthPixels + ", Height=" + displayMetrics.heightPixels);
        Log.d("LayoutMetrics", "getWindowRect: statusBarHeight=" + screenLayout.statusBarHeight + ", navigationBarHeight=" + screenLayout.navigationBarHeight);
        screenWindowRect.left = 0;
        screenWindowRect.top = 0;
        int screenWidth = screenWindowRect.right = size.x;
        int screenHeight = screenWindowRect.bottom = size.y;
        float fullWidth = screenWidth;
        screenLayout.fullScreenWidth = fullWidth;
        float fullHeight = screenHeight;
        screenLayout.fullScreenHeight = fullHeight;
        // The scale is the smaller of the two axis ratios, so the 2160 by 3840 canvas fits on the
        // screen and the other axis is centred with equal margins. Example: a 1080 by 2340 screen
        // gives 0.5 and about 0.609, so the scale is 0.5 and the top and bottom margins are (2340
        // - 1920) / 2 = 210.
        float fcoH = fullWidth / 2160.0F;
        float fcoV = fullHeight / 3840.0F;
        String str;
        if(fcoH < fcoV) {
            screenLayout.scale = fcoH;
            screenLayout.leftMargin = 0.0F;
            screenLayout.rightMargin = 0.0F;
            screenLayout.bottomMargin = screenLayout.topMargin = (fullHeight - fcoH * 3840.0F) / 2.0F;
            str = "lands";
        } else {
            screenLayout.scale = fcoV;
            screenLayout.topMargin = 0.0F;
            screenLayout.bottomMargin = 0.0F;
            screenLayout.rightMargin = screenLayout.leftMargin = (fullWidth - fcoV * 2160.0F) / 2.0F;
            str = "Port";
        }
        Log.d("LayoutMetrics", str);
        float scale = screenLayout.scale;
        float contentWidth = scale * 2160.0F;
        float contentHeight = scale * 3840.0F;
        // fontCo always equals the scale, since contentHeight is scale * 3840 divided again by
        // 3840.
        float fontCo = screenLayout.fontCo = contentHeight / 3840.0F;
        Log.d("LayoutMetrics", "fullScreenWidth = " + fullWidth);
        Log.d("LayoutMetrics", "fullScreenHeight = " + fullHeight);
        Log.d("LayoutMetrics", "leftMargin = " + screenLayout.leftMargin);
        Log.d("LayoutMetrics", "rightMargin = " + screenLayout.rightMargin);
        Log.d("LayoutMetrics", "topMargin = " + screenLayout.topMargin);
        Log.d("LayoutMetrics", "bottomMargin = " + screenLayout.bottomMargin);
        Log.d("LayoutMetrics", "contentUIWidth = " + contentWidth);
        Log.d("LayoutMetrics", "contentUIHeight = " + contentHeight);
        Log.d("LayoutMetrics", "scale = " + screenLayout.scale);
        Log.d("LayoutMetrics", "fontCo = " + fontCo);

        // System bar heights only count when the margins are larger than them
        float topMargin = screenLayout.topMargin;
        // Example: a 210 pixel top margin with a 63 pixel status bar keeps statusInset at 63,
        // while a zero top margin sets it to 0. navInset follows the same rule against the bottom
        // margin.
        float statusInset = screenLayout.statusBarHeight;
        if(!(topMargin > statusInset))
            statusInset = 0.0F;
        float bottomMargin = screenLayout.bottomMargin;
        float navInset = screenLayout.navigationBarHeight;
        if(!(bottomMargin > navInset))
            navInset = 0.0F;

        // top bar
        scale = screenLayout.scale;
        // The bars span the canvas width plus both side margins. The top bar height is 456 canvas
        // units plus the top margin minus statusInset; with scale 0.5, a 210 margin and a 63 inset
        // that is 228 + 210 - 63 = 375.
        float barWidth = scale * 2160.0F + screenLayout.leftMargin + screenLayout.rightMargin;
        Rect topBarRect = screenLayout.topBarRect = new Rect(0, 0, (int) (barWidth + 0.0F),
                (int) (scale * 456.0F + topMargin - statusInset + 0.0F));

        // bottom bar
        scale = screenLayout.scale;
        barWidth = scale * 2160.0F + screenLayout.leftMargin + screenLayout.rightMargin;
        // The bottom bar is anchored to the bottom of the screen: its height is 480 canvas units
        // plus the bottom margin minus navInset, and its top is the screen height minus that
        // height. With a 2340 screen, a 210 margin and a 126 inset it is 324 tall and starts at
        // 2016.
        float barHeight = scale * 480.0F + screenLayout.bottomMargin - navInset;
        float barTop = fullHeight - barHeight;
        Rect bottomBarRect = screenLayout.bottomBarRect = new Rect(0, (int) barTop,
                (int) (barWidth + 0.0F), (int) (barTop + barHeight));

        // page background
        scale = screenLayout.scale;
        barWidth = scale * 2160.0F + screenLayout.leftMargin + screenLayout.rightMargin;
        float left = scale * 0.0F;
        // The background starts where the top bar ends, and it is 2913 canvas units tall plus both
        // insets.
        float top = scale * 456.0F + screenLayout.topMargin - statusInset;
        screenLayout.backgroundRect = new Rect((int) left, (int) top, (int) (left + barWidth),
                (int) (top + (2913.0F * scale + statusInset + navInset)));

        ItemLayout itemLayout = new ItemLayout();
        screenLayout.itemLayout = itemLayout;
        scale = screenLayout.scale;
        left = 106.0F * scale + screenLayout.leftMargin;
        top = scale * 500.0F + screenLayout.topMargin;
        // listBounds is in screen coordinates. The item rectangles after it carry no
        // margins and are relative to their container.
        itemLayout.listBounds = new Rect((int) left, (int) top, (int) (left + 1950.0F * scale), (int) (top + scale * 1789.0F));
        scale = screenLayout.scale;
        left = scale * 100.0F;
        top = scale * 0.0F;
        itemLayout.thumbBounds = new Rect((int) left, (int) top, (int) (left + 1750.0F * scale), (int) (top + scale * 266.0F));
        scale = screenLayout.scale;
        left = 30.0F * scale;
        top = scale * 266.0F;
        itemLayout.padding = new Rect((int) left, (int) top, (int) (left + 1890.0F * scale), (int) (top + scale * 1512.0F));
        scale = screenLayout.scale;
        top = scale * 0.0F;
        int origin = (int) top;
        Rect infoRect = itemLayout.itemBounds = new Rect(origin, origin, (int) (1850.0F * scale + top), (int) (top + scale * 250.0F));
        scale = screenLayout.scale;
        left = 50.0F * scale;
        float height = scale * 100.0F;
        top = (infoRect.height() - height) / 2.0F;
        // nameBounds is centred vertically in infoRect. At scale 0.5 infoRect is 125 high and
        // nameBounds is 50 high, starting at 37.
        itemLayout.nameBounds = new Rect((int) left, (int) top, (int) (left + 1300.0F * scale), (int) (top + height));
        height = screenLayout.scale * 100.0F;
        // buttonBounds keeps a 71:23 width-to-height ratio and sits at infoRect's right edge. At
        // scale 0.5 it is about 154 by 50.
        float width = 71.0F * height / 23.0F;
        left = itemLayout.itemBounds.width() - width;
        // buttonBounds' top adds the height of nameBounds and subtracts its own. Both are scale *
        // 100 tall, so the button lines up with nameBounds; at scale 0.5 both start at 37.
        top = (itemLayout.itemBounds.height() - height) / 2.0F + itemLayout.nameBounds.height() - height;
        int downloadLeft = (itemLayout.buttonBounds = new Rect((int) left, (int) top, (int) (left + width), (int) (top + height))).left;
        float gap = downloadLeft - itemLayout.nameBounds.right;
        float spacing = screenLayout.scale * 10.0F;
        float detailWidth = gap - spacing;
        // statusBounds fills the gap between nameBounds and buttonBounds. Its left works out to
        // nameBounds.right, and its right ends scale * 10 before buttonBounds.
        left = downloadLeft - detailWidth - spacing;
        top = (itemLayout.itemBounds.height() - height) / 2.0F;
        float detailHeight = screenLayout.scale * 100.0F;
        itemLayout.statusBounds = new Rect((int) left, (int) top, (int) (left + detailWidth), (int) (top + detailHeight));
        scale = screenLayout.scale;
        // The item scale is four times the layout scale but never below 2. Scale 0.5 gives 2,
        // scale 0.4 would give 1.6 and is raised to 2, and scale 1 gives 4.
        if((itemLayout.scale = 4.0F * scale) < 2.0F)
            itemLayout.scale = 2.0F;

        // title
        top = 216.0F * scale - statusInset + screenLayout.topMargin;
        // The title, settings and power rectangles sit in the top bar, so, like the bar, they are
        // moved up by statusInset.
        width = 629.0F * scale;
        // The title is centred in the content width and then shifted by the left margin. At scale
        // 0.5 with no side margin, the 314.5 pixel wide title starts at 382.
        left = (contentWidth - width) / 2.0F + screenLayout.leftMargin;
        screenLayout.titleRect = new Rect((int) left, (int) top, (int) (left + width), (int) (top + scale * 164.0F));
        // settings button
        scale = screenLayout.scale;
        left = 1852.0F * scale + screenLayout.leftMargin;
        top = scale * 213.0F - statusInset + screenLayout.topMargin;
        screenLayout.settingRect = new Rect((int) left, (int) top, (int) (left + 156.0F * scale), (int) (top + scale * 165.0F));
        scale = screenLayout.scale;
        // The controls over the bottom bar add navInset and the top margin to their canvas
        // position.
        top = 3437.0F * scale + navInset + screenLayout.topMargin;
        width = scale * 288.0F;
        left = (contentWidth - width) / 2.0F + screenLayout.leftMargin;
        // The centre button is square, 288 canvas units on each side.
        screenLayout.centerButtonRect = new Rect((int) left, (int) top, (int) (left + width), (int) (top + width));
        // function button
        scale = screenLayout.scale;
        left = 612.0F * scale + screenLayout.leftMargin;
        top = scale * 3500.0F + navInset + screenLayout.topMargin;
        screenLayout.funcButtonRect = new Rect((int) left, (int) top, (int) (left + scale * 178.0F), (int) (top + scale * 163.0F));
        // back button
        scale = screenLayout.scale;
        left = scale * 1371.0F + screenLayout.leftMargin;
        top = 3500.0F * scale + navInset + screenLayout.topMargin;
        screenLayout.backRect = new Rect((int) left, (int) top, (int) (left + scale * 178.0F), (int) (top + scale * 163.0F));

        // The four function rectangles share the same left edge and size. Their tops are at 2901,
        // 3200, 2440 and 2649 canvas units, and do not depend on the bar insets.
        scale = screenLayout.scale;
        left = scale * 161.0F + screenLayout.leftMargin;
        top = 2901.0F * scale + screenLayout.topMargin;
        screenLayout.functionRect = new Rect((int) left, (int) top, (int) (left + scale * 500.0F), (int) (top + scale * 196.0F));
        scale = screenLayout.scale;
        left = scale * 161.0F + screenLayout.leftMargin;
        top = 3200.0F * scale + screenLayout.topMargin;
        screenLayout.bottomFunction1Rect = new Rect((int) left, (int) top, (int) (left + scale * 500.0F), (int) (top + scale * 196.0F));
        scale = screenLayout.scale;
        left = scale * 161.0F + screenLayout.leftMargin;
        top = 2440.0F * scale + screenLayout.topMargin;
        screenLayout.bottomFunction2Rect = new Rect((int) left, (int) top, (int) (left + scale * 500.0F), (int) (top + scale * 196.0F));
        scale = screenLayout.scale;
        left = 161.0F * scale + screenLayout.leftMargin;
        top = 2649.0F * scale + screenLayout.topMargin;
        screenLayout.bottomFunction3Rect = new Rect((int) left, (int) top, (int) (left + 500.0F * scale), (int) (top + scale * 196.0F));

        // button1Rect and button2Rect share one size, 350 by 136 canvas units, and differ only in
        // their top.
        scale = screenLayout.scale;
        left = scale * 1590.0F + screenLayout.leftMargin;
        top = 2419.0F * scale + screenLayout.topMargin;
        float buttonWidth = 350.0F * scale;
        float buttonHeight = scale * 136.0F;
        screenLayout.button1Rect = new Rect((int) left, (int) top, (int) (left + buttonWidth), (int) (top + buttonHeight));
        scale = screenLayout.scale;
        left = 1590.0F * scale + screenLayout.leftMargin;
        top = scale * 2631.0F + screenLayout.topMargin;
        screenLayout.button2Rect = new Rect((int) left, (int) top, (int) (left + buttonWidth), (int) (top + buttonHeight));

        // phone volume bar
        scale = screenLayout.scale;
        left = scale * 464.0F + screenLayout.leftMargin;
        top = 2815.0F * scale + screenLayout.topMargin;
        Rect phoneVolumeRect = screenLayout.phoneVolumeRect = new Rect((int) left, (int) top, (int) (left + scale * 1594.0F), (int) (top + scale * 300.0F));
        // car volume bar
        scale = screenLayout.scale;
        left = 464.0F * scale + screenLayout.leftMargin;
        top = 3115.0F * scale + screenLayout.topMargin;
        Rect carVolumeRect = screenLayout.carVolumeRect = new Rect((int) left, (int) top, (int) (left + 1594.0F * scale), (int) (top + scale * 300.0F));
        scale = screenLayout.scale;
        left = scale * 461.0F + screenLayout.leftMargin;
        top = scale * 2835.0F + screenLayout.topMargin;
        // The down step sits at the left end of each volume bar. The up step is placed so that its
        // right edge meets the bar's right edge.
        float stepWidth = scale * 150.0F;
        float stepHeight = scale * 130.0F;
        screenLayout.phoneVolumeDownRect = new Rect((int) left, (int) top, (int) (left + stepWidth), (int) (top + stepHeight));
        left = phoneVolumeRect.right - stepWidth;
        top = screenLayout.scale * 2835.0F + screenLayout.topMargin;
        screenLayout.phoneVolumeUpRect = new Rect((int) left, (int) top, (int) (left + stepWidth), (int) (top + stepHeight));
        scale = screenLayout.scale;
        left = 461.0F * scale + screenLayout.leftMargin;
        top = scale * 3117.0F + screenLayout.topMargin;
        stepWidth = scale * 150.0F;
        stepHeight = scale * 130.0F;
        screenLayout.carVolumeDownRect = new Rect((int) left, (int) top, (int) (left + stepWidth), (int) (top + stepHeight));
        left = carVolumeRect.right - stepWidth;
        top = screenLayout.scale * 3117.0F + screenLayout.topMargin;
        screenLayout.carVolumeUpRect = new Rect((int) left, (int) top, (int) (left + stepWidth), (int) (top + stepHeight));

        scale = screenLayout.scale;
        left = 529.0F * scale + screenLayout.leftMargin;
        top = scale * 588.0F + screenLayout.topMargin;
        screenLayout.ledTitleRect = new Rect((int) left, (int) top, (int) (left + 1102.0F * scale), (int) (top + scale * 170.0F));
        RectHolder rectHolder = new RectHolder(21);
        screenLayout.ledHolder = rectHolder;
        scale = screenLayout.scale;
        left = 531.0F * scale + screenLayout.leftMargin;
        top = 588.0F * scale + screenLayout.topMargin;
        // ledRect is in screen coordinates, while circleRect and playIndicatorRect below are
        // measured from its top.
        Rect ledRect = new Rect((int) left, (int) top, (int) (left + scale * 1101.0F), (int) (top + scale * 693.0F));
        rectHolder.rect = ledRect;
        scale = screenLayout.scale;
        // Subtracting ledRect.top makes this top relative to the LED area. At scale 0.5 with a 210
        // margin, ledRect.top is 504 and this top is 376.5 - 504 + 210 = 82.5, which is 165 canvas
        // units.
        top = 753.0F * scale - ledRect.top + screenLayout.topMargin;
        screenLayout.circleRect = new Rect(0, (int) top, (int) (scale * 1101.0F + 0.0F), (int) (top + scale * 264.0F));
        scale = screenLayout.scale;
        top = 1017.0F * scale - rectHolder.rect.top + screenLayout.topMargin;
        screenLayout.playIndicatorRect = new Rect(0, (int) top, (int) (1101.0F * scale + 0.0F), (int) (top + scale * 264.0F));
        scale = screenLayout.scale;
        left = 411.5F * scale + screenLayout.leftMargin;
        top = 956.0F * scale + screenLayout.topMargin;
        // The logo is square, 1339 canvas units on each side, starting 411.5 units from the left.
        float logoSize = scale * 1339.0F;
        screenLayout.logoRect = new Rect((int) left, (int) top, (int) (left + logoSize), (int) (top + logoSize));
        scale = screenLayout.scale;
        left = 637.0F * scale + screenLayout.leftMargin;
        top = scale * 2167.0F + screenLayout.topMargin;
        screenLayout.throttleRect = new Rect((int) left, (int) top, (int) (left + 148.0F * scale), (int) (top + scale * 121.0F));
        scale = screenLayout.scale;
        left = 1371.0F * scale + screenLayout.leftMargin;
        top = 2167.0F * scale + screenLayout.topMargin;
        screenLayout.gearRect = new Rect((int) left, (int) top, (int) (left + 174.0F * scale), (int) (top + scale * 121.0F));
        scale = screenLayout.scale;
        width = 152.0F * scale;
        // carLogoRect is centred horizontally in the same way as the title.
        left = (contentWidth - width) / 2.0F + screenLayout.leftMargin;
        top = scale * 892.0F + screenLayout.topMargin;
        screenLayout.carLogoRect = new Rect((int) left, (int) top, (int) (left + width), (int) (top + 121.0F * scale));
        // power button
        scale = screenLayout.scale;
        left = 143.0F * scale + screenLayout.leftMargin;
        top = 213.0F * scale - statusInset + screenLayout.topMargin;
        // The power button is square, 165 canvas units on each side, at the same top as the
        // settings button but on the left of the top bar.
        float powerSize = scale * 165.0F;
        screenLayout.powerButtonRect = new Rect((int) left, (int) top, (int) (left + powerSize), (int) (top + powerSize));

        // home area between the bars
        RectGroup rectGroup = new RectGroup();
        screenLayout.homeLayout = rectGroup;
        scale = screenLayout.scale;
        left = scale * 0.0F + screenLayout.leftMargin;
        int barBottom = topBarRect.bottom;
        float currentTopMargin = screenLayout.topMargin;
        // Subtracting and adding the top margin cancel out, so the home area starts exactly at the
        // top bar's bottom and ends at the bottom bar's top.
        top = barBottom - currentTopMargin + currentTopMargin;
        float areaHeight = bottomBarRect.top - barBottom;
        Rect homeRect = rectGroup.area = new Rect((int) left, (int) top, (int) (left + scale * 2160.0F), (int) (top + areaHeight));
        scale = screenLayout.scale;
        float rowWidth = 1762.0F * scale;
        float rowHeight = scale * 396.0F;
        // centerRect is centred in the home area, in coordinates relative to that area. The upper
        // and lower rows have the same size and left edge and sit 562 canvas units above and below
        // it.
        left = (homeRect.width() - rowWidth) / 2.0F;
        top = (rectGroup.area.height() - rowHeight) / 2.0F;
        int rowLeft;
        int rowRight;
        Rect centerRect = new Rect(rowLeft = (int) left, (int) top, rowRight = (int) (left + rowWidth), (int) (top + rowHeight));
        rectGroup.centerRect = centerRect;
        // Example at scale 0.5: each row is 198 tall and the gap is 281, so the upper row starts
        // 479 above centerRect's top.
        top = centerRect.top - screenLayout.scale * 562.0F - rowHeight;
        rectGroup.playLeftRect = new Rect(rowLeft, (int) top, rowRight, (int) (top + rowHeight));
        float centerBottom = ((Rect) rectGroup.centerRect).bottom;
        top = screenLayout.scale * 562.0F + centerBottom;
        rectGroup.playRightRect = new Rect(rowLeft, (int) top, rowRight, (int) (top + rowHeight));
        scale = screenLayout.scale;
        // Each row gets one 544 by 202 canvas unit rectangle at its right edge, 36 units below its
        // top. playLeftDownRect belongs to the upper row, playRightDownRect to the centre row and
        // playLeftUpRect to the lower row.
        float subWidth = 544.0F * scale;
        float subHeight = 202.0F * scale;
        Rect upperRect = (Rect) rectGroup.playLeftRect;
        left = upperRect.right - subWidth;
        top = scale * 36.0F + upperRect.top;
        rectGroup.playLeftDownRect = new Rect((int) left, (int) top, (int) (left + subWidth), (int) (top + subHeight));
        Rect middleRect = (Rect) rectGroup.centerRect;
        left = middleRect.right - subWidth;
        float middleTop = middleRect.top;
        top = screenLayout.scale * 36.0F + middleTop;
        rectGroup.playRightDownRect = new Rect((int) left, (int) top, (int) (left + subWidth), (int) (top + subHeight));
        Rect lowerRect = (Rect) rectGroup.playRightRect;
        left = lowerRect.right - subWidth;
        float lowerTop = lowerRect.top;
        top = screenLayout.scale * 36.0F + lowerTop;
        rectGroup.playLeftUpRect = new Rect((int) left, (int) top, (int) (left + subWidth), (int) (top + subHeight));

        // The codec is created here, after systemData, so bleReceivedData and the send helpers
        // find it already set.
        this.protocolHandler = new ProtocolCodec(this);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Fullscreen is cleared and the window draws the system bar backgrounds in transparent
        // colour, so the content shows under them.
        wl.flags = wl.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(wl);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Only the direct children of the content frame get fitsSystemWindows; views nested deeper
        // keep their own setting.
        ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
        int n = viewGroup.getChildCount();
        int i = 0;
        while(i < n) {
            View view = viewGroup.getChildAt(i);
            if(view instanceof ViewGroup) {
                view.setFitsSystemWindows(true);
                ((ViewGroup) view).setClipToPadding(true);
            }
            i++;
        }

        // getPreferences reads this activity's own private preferences file. The address and name
        // are null when no device has been stored.
        prefs = getPreferences(MODE_PRIVATE);
        systemData.deviceAddress = prefs.getString("bleDeviceAddr", null);
        systemData.deviceName = prefs.getString("bleDeviceName", null);
        Log.d("MainActivity",  "onCreate: bleDeviceAddr = " + systemData.deviceAddress + ", bleDeviceName = " + systemData.deviceName);
        // The key is spelled "isPravicyAgree", and it must stay that way to read values that are
        // already stored.
        isPrivacyAgreed = prefs.getBoolean("isPravicyAgree", false);
        Log.d("MainActivity", "onCreate: isPravicyAgree = " + isPrivacyAgreed);
        // lastAddress and lastName start empty on each creation. Only the stored address and name
        // last across restarts.
        systemData.lastAddress = null;
        systemData.lastName = null;
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mainLayout.setBackgroundColor(Color.BLACK);

        // The views are added in the order background, top bar, bottom bar, main view, so each
        // later view draws over the earlier ones.
        background = new ImageView(this);
        this.background.setBackground(getDrawable(R.drawable.page_background));
        mainLayout.addView(background);
        // addView on a FrameLayout gives the child FrameLayout.LayoutParams, which is why this
        // cast holds. The margins put the view's corner at its rectangle's corner.
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) background.getLayoutParams();
        Rect backgroundRect = screenLayout.backgroundRect;
        params1.leftMargin = backgroundRect.left;
        params1.topMargin = backgroundRect.top;
        params1.width = backgroundRect.width();
        params1.height = screenLayout.backgroundRect.height();
        background.setLayoutParams(params1);
        background.requestLayout();

        topBar = new ImageView(this);
        topBar.setBackground(getDrawable(R.drawable.bar_top));
        mainLayout.addView(topBar);
        // The params object is the view's own, so changing it and calling requestLayout applies
        // the new size without setLayoutParams.
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) topBar.getLayoutParams();
        Rect topRect = screenLayout.topBarRect;
        params2.leftMargin = topRect.left;
        params2.topMargin = topRect.top;
        params2.width = topRect.width();
        params2.height = screenLayout.topBarRect.height();
        topBar.requestLayout();

        bottomBar = new ImageView(this);
        bottomBar.setBackground(getDrawable(R.drawable.bar_bottom));
        mainLayout.addView(bottomBar);
        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
        Rect bottomRect = screenLayout.bottomBarRect;
        params3.leftMargin = bottomRect.left;
        params3.topMargin = bottomRect.top;
        params3.width = bottomRect.width();
        params3.height = screenLayout.bottomBarRect.height();
        bottomBar.requestLayout();

        mainView = new ZoneControlView(this, this);
        mainLayout.addView(mainView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        // mainView sits at the origin as a square whose side is the screen height. The
        // screenLayout rectangles, which already include the margins, can therefore be used in its
        // coordinates.
        params.height = params.width = (int) screenLayout.fullScreenHeight;
        mainView.requestLayout();

        // The flag is changed only in memory and is not written back to prefs.
        if(!isPrivacyAgreed)
            isPrivacyAgreed = Boolean.TRUE;
    }

    /**
     * Finds this app's process among the running processes and clears isForeground only when that
     * process has left foreground importance. The loop stops at the first matching process.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Log.d("MainActivity", "onPause: ");
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if(appProcess.processName.equals(getPackageName())) {
                if(appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.d("MainActivity", "Background App:" + appProcess.processName);
                    isForeground = false;
                } else {
                    Log.d("MainActivity", "Foreground App:" + appProcess.processName);
                }
                return;
            }
        }
    }

    /**
     * Runs the checks in a fixed order: location service, location permissions, BLUETOOTH,
     * BLUETOOTH_ADMIN, BLUETOOTH_SCAN on API 31 and later, and then the adapter. The first failing
     * step shows a dialog or requests permissions and ends the pass. onRequestPermissionsResult
     * calls onStart again after a grant, so the checks restart from the top.
     */
    @Override
    public final void onStart() {
        super.onStart();
        boolean bLoc = false;
        if(!isPrivacyAgreed)
            return;
        Log.d("MainActivity", "onStart: checkPermission");

        // Every earlier dialog is dismissed first, because this pass may show a new dialog of the
        // same kind.
        if(bluetoothDialog != null)
            bluetoothDialog.dismiss();

        if(messageDialog != null)
            messageDialog.dismiss();

        if(bleDialog != null)
            bleDialog.dismiss();

        if(bleAdminDialog != null)
            bleAdminDialog.dismiss();

        if(gpsDialog != null)
            gpsDialog.dismiss();

        // Location counts as on when either the GPS or the network provider is enabled. With both
        // off, a dialog with listener codes 9 and 8 asks for it and the pass ends.
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            bLoc = true;
        if (!bLoc && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            String str = getResources().getString(R.string.NeedGPSLocationOn);
            gpsDialog = new AlertDialog.Builder(this)
                    .setMessage(str)
                    .setCancelable(false)
                    .setNegativeButton("取消", new PermissionDialogListener(this, 9))
                    .setPositiveButton("确定", new PermissionDialogListener(this, 8))
                    .create();
            gpsDialog.getWindow().setGravity(Gravity.BOTTOM);
            gpsDialog.show();
        }
        else {
            Log.d("MainActivity", "onStart: isLocServiceEnable = true");
            Dialog dialog;
            PackageManager pm = getPackageManager();
            int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int permission2 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // Both location permissions must be granted. If not, they are requested with code 100,
            // and this check repeats once they are granted.
            if (permission == PackageManager.PERMISSION_GRANTED
                    && permission2 == PackageManager.PERMISSION_GRANTED) {
                int sdkLevel = 0;
                // BLUETOOTH and BLUETOOTH_ADMIN are checked through PackageManager for the fixed
                // package name. A missing one shows its own dialog instead of a permission
                // request.
                if (pm.checkPermission(Manifest.permission.BLUETOOTH, appPackageName)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "checkPermission: 有 BLUETOOTH 权限");
                    // WRITE_SETTINGS is only logged and does not change the flow.
                    if (pm.checkPermission(Manifest.permission.WRITE_SETTINGS, appPackageName) == PackageManager.PERMISSION_GRANTED)
                        Log.d("MainActivity", "checkPermission: 有 WRITE_SETTINGS 权限");
                    else
                        Log.d("MainActivity", "checkPermission: 没有 WRITE_SETTINGS 权限");
                    if (pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, appPackageName)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.d("MainActivity", "checkPermission: 有 BLUETOOTH_ADMIN 权限");
                        // sdkLevel holds the SDK level only from here on. It stays 0 on the dialog
                        // paths.
                        sdkLevel = Build.VERSION.SDK_INT;
                        String str = "Product Model: " + Build.MODEL + "," + sdkLevel + "," + Build.VERSION.RELEASE;
                        Log.d("MainActivity", "checkPermission: " + str);
                        Log.d("MainActivity", "onStart: checkPermission() = true");
                        // From API 31 the scan permission is required as well. Without it,
                        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested with code 1001 and
                        // this pass ends.
                        if (sdkLevel >= 31) {
                            if (getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_SCAN, appPackageName)
                                    != PackageManager.PERMISSION_GRANTED) {
                                Log.d("MainActivity", "checkPermission: 没有 BLUETOOTH_SCAN 权限");
                                blePermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                                blePermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                                // The result comes back to onRequestPermissionsResult under code
                                // 1001.
                                requestPermissions((String[]) blePermissions.toArray(new String[0]), 1001);
                                return;
                            }
                            Log.d("MainActivity", "checkPermission: 有 BLUETOOTH_SCAN 权限");
                        }
                        BluetoothAdapter mBluetoothAdapter = null;
                        // A missing BluetoothManager leaves the adapter null, which leads to the
                        // not-supported toast below.
                        BluetoothManager mBluetoothManager  = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        if (mBluetoothManager  != null) {
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            ReceiverHandler receiverHandler = bleReceiver;
                            // The receiver for adapter state and scan mode changes is registered
                            // on every pass that reaches this point, once the registration of an
                            // earlier pass is dropped. From API 33 registration goes through
                            // ReceiverCompat.
                            try {
                                unregisterReceiver(receiverHandler);
                            } catch (IllegalArgumentException ignored) {
                                // No earlier pass registered it.
                            }
                            if (sdkLevel >= 33) {
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                                filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                                ReceiverCompat.registerActivityReceiver(this, receiverHandler, filter);
                            }
                            else {
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                                filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                                registerReceiver(receiverHandler, filter);
                            }
                        }
                        // An enabled adapter starts the search, and a disabled one shows the
                        // prompt to turn Bluetooth on.
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.isEnabled()) {
                                Log.d("MainActivity", "mBluetoothAdapter is Enabled");
                                startBleSearch();
                            }
                            else {
                                Log.d("MainActivity", "mBluetoothAdapter is Disabled");
                                showBluetoothNotOpenDialog();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_ble_not_supported, Toast.LENGTH_SHORT).show();
                            Log.d("MainActivity", "mBluetoothAdapter == null");
                            return;
                        }
                    }
                    else {
                        Log.d("MainActivity", "checkPermission: 没有 BLUETOOTH_ADMIN 权限");
                        bleAdminDialog = new AlertDialog.Builder(this)
                                .setMessage("是否允许\"Driven\"使用蓝牙管理功能")
                                .setCancelable(false)
                                .setNegativeButton("禁止", new PermissionDialogListener(this, 13))
                                .setPositiveButton("仅使用期间允许", new PermissionDialogListener(this, 12))
                                .create();
                        // The buttons carry listener codes 13 and 12, and this pass ends once the
                        // dialog is shown.
                        bleAdminDialog.getWindow().setGravity(Gravity.BOTTOM);
                        dialog = bleAdminDialog;
                        dialog.show();
                    }
                }
                else {
                    Log.d("MainActivity", "checkPermission: 没有 BLUETOOTH 权限");
                    bleDialog = new AlertDialog.Builder(this)
                            .setMessage("是否允许Driven使用蓝牙功能")
                            .setCancelable(false)
                            .setNegativeButton("禁止", new PermissionDialogListener(this, 11))
                            .setPositiveButton("仅使用期间允许", new PermissionDialogListener(this, 10))
                            .create();
                    // The buttons carry listener codes 11 and 10, and this pass ends once the
                    // dialog is shown.
                    bleDialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog = bleDialog;
                    dialog.show();
                }
            }
            else {
                // The answer to request code 100 arrives in onRequestPermissionsResult.
                String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(permissions, 100);
            }
        }
    }

    /**
     * Sends the three LED states as one payload on the shared loudCmd packet, 0xFF for on and 0 for
     * off.
     */
    public final void sendLedStatus() {
        Log.d("MainActivity", "controlLed: ");
        ProtocolCodec mProto = this.protocolHandler;
        Log.d("MyProtocol", "setLedStatus: ");
        Byte[] bytes = new Byte[3];
        // systemData is reached through the codec's appContext, which must be a MainActivity for
        // this cast to hold.
        MainActivity activity = (MainActivity)mProto.appContext;
        BleApp mData = activity.systemData;
        if(mData.led1) {
            bytes[0] = -1;
        }
        else
            bytes[0] = 0;
        if(mData.led2) {
            bytes[1] = -1;
        }
        else
            bytes[1] = 0;
        if(mData.led3) {
            bytes[2] = -1;
        }
        else
            bytes[2] = 0;
        // The payload holds the three bytes in the order led1, led2, led3.
        Vector payload = new Vector<>(Arrays.asList(bytes).subList(0, 3));
        FramePacket packet = mProto.loudCmd;
        packet.setPayload(payload);
        activity.sendBleCommand(packet.toBytes());
    }

    /**
     * Packs the current settings into a 16-byte payload on the sysParaCmd packet and sends it.
     * Byte order: master mute, master volume, extra volume, EQ code, bass, treble, balance, fader,
     * beep, loud, subwoofer code, zone 1 volume, subwoofer volume, aux volume, zone 1 mute, zone 2
     * mute.
     */
    public final void sendMediaVolume() {
        Log.d("MainActivity", "mediaVolume: ");
        ProtocolCodec mProto = this.protocolHandler;
        SettingsHolder newStatus = this.systemData.bleState;
        Byte[] bytes = new Byte[16];
        Byte on = 1;
        Byte off = 0;
        // Flags are sent as 1 for on and 0 for off, unlike the LED payload, which uses 0xFF for
        // on.
        if(newStatus.masterMute) {
            bytes[0] = on;
        }
        else
            bytes[0] = off;
        // Each number keeps only its low 8 bits, so a value above 255 wraps; 300 is sent as 44.
        bytes[1] = (byte)(newStatus.masterVolume.intValue() & 0xff);
        bytes[2] = (byte)(newStatus.extraVolume.intValue() & 0xff);
        bytes[3] = (byte)(newStatus.masterEq.code.intValue() & 0xff);
        bytes[4] = (byte)(newStatus.masterBass.intValue() & 0xff);
        bytes[5] = (byte)(newStatus.masterTreble.intValue() & 0xff);
        bytes[6] = (byte)(newStatus.masterBalance.intValue() & 0xff);
        bytes[7] = (byte)(newStatus.masterFader.intValue() & 0xff);
        if(newStatus.beep) {
            bytes[8] = on;
        }
        else
            bytes[8] = off;
        if(newStatus.loud) {
            bytes[9] = on;
        }
        else
            bytes[9] = off;
        bytes[10] = (byte)(newStatus.subWControl.code.intValue() & 0xff);
        bytes[11] = (byte)(newStatus.zone1Volume.intValue() & 0xff);
        bytes[12] = (byte)(newStatus.subWVolume.intValue() & 0xff);
        bytes[13] = (byte)(newStatus.auxVolume.intValue() & 0xff);
        if(newStatus.zone1Mute) {
            bytes[14] = on;
        }
        else
            bytes[14] = off;
        if(newStatus.zone2Mute) {
            bytes[15] = on;
        }
        else
            bytes[15] = off;
        Vector payload = new Vector<>(Arrays.asList(bytes).subList(0, 16));
        FramePacket packet = mProto.sysParaCmd;
        packet.setPayload(payload);
        Vector request = packet.toBytes();
        ((MainActivity)mProto.appContext).sendBleCommand(request);
    }

    public final void showBluetoothNotOpenDialog() {
        bluetoothDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.BluetoothNotOpen)
                .setCancelable(false)
                .setNegativeButton(R.string.Cancel, new PermissionDialogListener(this, 2))
                .setPositiveButton(R.string.Confirm, new PermissionDialogListener(this, 1))
                .create();
        bluetoothDialog.getWindow().setGravity(Gravity.BOTTOM);
        bluetoothDialog.show();
    }

    /**
     * Requests are dropped silently until startBleSearch has created bleManager, and also while
     * its service is null.
     */
    public final void sendBleCommand(Vector sendVector) {
        Log.d("MainActivity", "sendBleCommand: ");
        if(bleManager == null)
            return;
        BleService mService = this.bleManager.service;
        if(mService != null) {
            // A copy of the request is queued, so later changes to the caller's vector do not
            // alter it.
            mService.writeQueue.add(new Vector(sendVector));
            // While a write is running, the request is only queued. Otherwise the retry count is
            // reset, and the queue is processed when a write characteristic is known and the link
            // is connected. If not, a toast reports the disconnect and the whole queue is cleared,
            // earlier requests included.
            if(!mService.writing) {
                Log.d("BleService", "sendData: gattCharacteristic_write = " + mService.pendingCharacteristic + ", mConnectionState =" + mService.connectionState);
                mService.retryCount = 0;
                if(mService.pendingCharacteristic != null &&
                        mService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    mService.processWriteQueue();
                }
                else {
                    Toast.makeText(mService, mService.getResources().getString(R.string.BleDisconnect),
                            Toast.LENGTH_LONG).show();
                    mService.writing = false;
                    mService.writeQueue.removeAllElements();
                }
            }
        }
    }

    /**
     * Only logs the request code; no result is acted on here.
     */
    @Override
    public final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        Log.d("MainActivity", "onActivityResult: requestCode = " + paramInt1);
    }

    public void onClickAgree(View paramView) {
        Log.d("MainActivity", "onClickAgree: ");
        throw new NullPointerException();
    }

    /**
     * System.exit ends the whole process, not only this activity.
     */
    public void onClickDisagree(View paramView) {
        Log.d("MainActivity", "onClickDisagree: ");
        System.exit(0);
    }

    /**
     * Unregisters the receiver, allowing for the case where onStart never registered it, and calls
     * destroy on bleManager when one was created.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(bleReceiver != null) {
            try {
                unregisterReceiver(bleReceiver);
            } catch (IllegalArgumentException ignored) {
                // The receiver is only registered once the Bluetooth checks in onStart pass.
            }
        }

        if (bleManager != null) {
            bleManager.destroy();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
        Log.d("MainActivity", "onRequestPermissionsResult: requestCode = " + paramInt);
        Log.d("MainActivity", "onRequestPermissionsResult: permissions = " + Arrays.toString(paramArrayOfString));
        Log.d("MainActivity", "onRequestPermissionsResult: grantResults = " + Arrays.toString(paramArrayOfInt));
        super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
        // Results with fewer than two entries are ignored, so an empty result does nothing.
        if (paramArrayOfInt.length < 2)
            return;
        switch (paramInt) {
            default: return;
            case 100: {
                // Code 100 needs both location results granted (0). Otherwise a denial dialog with
                // listener code 7 is shown and onStart is not run again.
                if (paramArrayOfInt[0] != 0 || paramArrayOfInt[1] != 0) {
                    Dialog dialog = new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.PermissionDenied))
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.Confirm), new PermissionDialogListener(this, 7))
                            .create();
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog.show();
                    return;
                }
                // onStart is called directly, so the whole check sequence runs again, this time
                // past the location permission step.
                onStart();
                return;
            }
            case 1001:
                // For code 1001 the process ends if any result is denied (-1). When all are
                // granted, onStart runs the checks again from the start.
                for(int i = 0; i < paramArrayOfInt.length; i++) {
                    if(paramArrayOfInt[i] == -1) {
                        Log.d("MainActivity", "checkPermission: 有权限没有通过");
                        System.exit(0);
                        return;
                    }
                }
                onStart();
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Log.d("MainActivity", "onRestart: ");
    }

    @Override
    public final void onResume() {
        // Orientation 0 is landscape. Any other requested orientation is reset to 1, portrait, the
        // value onCreate already set.
        if(getRequestedOrientation() != 0)
            setRequestedOrientation(1);
        super.onResume();
        // isForeground becomes true on every resume, and only onPause clears it again.
        if(!isForeground)
            isForeground = true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("MainActivity", "onWindowFocusChanged: ");
    }
}
