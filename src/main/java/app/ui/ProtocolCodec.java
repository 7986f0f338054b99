/*
 * Builds and decodes the frames exchanged with the BLE audio device. The constructor creates one
 * FramePacket per command code and keeps the ones this code uses in fields. The send path sets a
 * payload, serialises it with toBytes and passes the bytes to MainActivity.sendBleCommand through
 * appContext. The two parse methods copy a received payload into a SettingsHolder or the shared
 * SystemParams; parseAudioGeneralPara clamps against whatever limits parseSysPara last stored.
 * Parse errors are logged and also shown as a toast with a hex dump of the payload.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.veltavo.drbtm2.MainActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public final class ProtocolCodec {
    public final FramePacket audioParaCmd;
    public final FramePacket prevCmd;
    public final FramePacket modeCmd;
    public final FramePacket eqCmd;
    public final FramePacket sysParaCmd;
    public final FramePacket fixedCmd;
    public final FramePacket sourceCmd;
    public final FramePacket loudCmd;
    public final FramePacket beepCmd;
    public final FramePacket nextCmd;
    public final FramePacket playPauseCmd;
    public final FramePacket volumeCmd;
    public Vector queue;
    /**
     * Cast to MainActivity for sending, for toasts and for reading systemData, so it must be a
     * MainActivity.
     */
    public final AppContext appContext;

    public ProtocolCodec(AppContext appContext) {
        Log.d("MyProtocol", "MyProtocol: Init");
        this.appContext = appContext;
        this.queue = new Vector();
        // Each frame is keyed by its command code; for example 19 is play/pause, 23 is next and 25
        // is previous.
        this.audioParaCmd = new FramePacket(1);
        this.playPauseCmd = new FramePacket(19);
        new FramePacket(21);
        this.nextCmd = new FramePacket(23);
        this.prevCmd = new FramePacket(25);
        new FramePacket(35);
        new FramePacket(37);
        new FramePacket(27);
        this.volumeCmd = new FramePacket(7);
        new FramePacket(5);
        this.modeCmd = new FramePacket(3);
        new FramePacket(33);
        this.eqCmd = new FramePacket(43);
        new FramePacket(39);
        new FramePacket(41);
        this.sysParaCmd = new FramePacket(45);
        new FramePacket(13);
        new FramePacket(47);
        new FramePacket(49);
        new FramePacket(51);
        new FramePacket(53);
        new FramePacket(55);
        this.fixedCmd = new FramePacket(63);
        new FramePacket(57);
        new FramePacket(59);
        new FramePacket(15);
        new FramePacket(17);
        new FramePacket(29);
        this.sourceCmd = new FramePacket(31);
        new FramePacket(61);
        new FramePacket(65);
        new FramePacket(67);
        this.loudCmd = new FramePacket(71);
        this.beepCmd = new FramePacket(69);
    }

    public final void sendBtAudioMode() {
        AudioMode audioMode = AudioMode.MODE_BTAUDIO;
        // The array has two slots, but subList(0, 1) keeps only the first, so the payload is one
        // byte: MODE_BTAUDIO's code 7 becomes 0x07.
        Byte[] bArr = new Byte[2];
        bArr[0] = (byte) (audioMode.code.intValue() & 255);
        Vector vector = new Vector(Arrays.asList(bArr).subList(0, 1));
        FramePacket framePacket = this.modeCmd;
        // The same modeCmd frame is reused for every mode send.
        framePacket.setPayload(vector);
        Vector vectorToBytes = framePacket.toBytes();
        AppContext appContext = this.appContext;
        ((MainActivity) appContext).sendBleCommand(vectorToBytes);
    }

    /**
     * The message prefix is CommandCodes.label applied to the frame's command, followed by a hex dump of the
     * payload.
     */
    public final void reportLengthError(FramePacket framePacket) {
        showError(CommandCodes.label(framePacket.command) + " len error. ", framePacket.payload);
    }

    /**
     * Same message format as reportLengthError, with "data error." in place of "len error.".
     */
    public final void reportDataError(FramePacket framePacket) {
        showError(CommandCodes.label(framePacket.command) + " data error. ", framePacket.payload);
    }

    /**
     * Accepted payload sizes are 14 and 16 or more; bytes past the sixteenth are not read.
     * Settings are written only at the very end, so a rejected frame leaves them untouched.
     */
    public final Boolean parseAudioGeneralPara(FramePacket framePacket, SettingsHolder settings) {
        Vector payload = framePacket.payload;
        // The copy stops at whichever ends first, so for a 14-byte payload slots 14 and 15 stay
        // null until they are filled below.
        Byte[] bytes = new Byte[16];
        for (int i = 0; i < payload.size() && i < bytes.length; i++) {
            bytes[i] = (Byte) payload.get(i);
        }
        StringBuilder sb = new StringBuilder();
        // The hex dump covers the whole payload, bytes past the sixteenth included.
        for (int i = 0; i < payload.size(); i++) {
            sb.append(String.format("%02X ", payload.get(i)));
        }
        Log.d("MyProtocol", "getAudioGeneralParaAnswer: len = " + payload.size() + ", data = " + sb);
        // Older devices omit the two zone switches; treat them as on
        if (framePacket.payload.size() == 14) {
            bytes[14] = (byte) 1;
            bytes[15] = (byte) 1;
        } else if (framePacket.payload.size() < 16) {
            reportLengthError(framePacket);
            return Boolean.FALSE;
        }
        SystemParams limits = ((MainActivity) appContext).systemData.sysParams;
        // Any nonzero byte counts as true.
        boolean mute = bytes[0].byteValue() != 0;
        // Masking with 0xff reads the byte as unsigned, so 0xC8 gives 200, not -56; with maxVolume
        // 50 it is then clamped to 50.
        int volume = bytes[1].byteValue() & 0xff;
        if (volume > limits.maxVolume.intValue()) {
            volume = limits.maxVolume;
        }
        int subwooferLevel = bytes[2].byteValue() & 0xff;
        if (subwooferLevel > limits.maxSubwooferLevel.intValue()) {
            subwooferLevel = limits.maxSubwooferLevel;
        }
        // Unknown EQ codes become EQ_USER.
        EqPreset eq = EqPreset.fromCode(bytes[3].byteValue() & 0xff);
        if (eq == EqPreset.EQ_Unknown) {
            eq = EqPreset.EQ_USER;
        }
        int bass = bytes[4].byteValue() & 0xff;
        if (bass > limits.maxToneLevel.intValue()) {
            bass = limits.maxToneLevel;
        }
        int treble = bytes[5].byteValue() & 0xff;
        if (treble > limits.maxToneLevel.intValue()) {
            treble = limits.maxToneLevel;
        }
        int balance = bytes[6].byteValue() & 0xff;
        if (balance > limits.maxBalance.intValue()) {
            balance = limits.maxBalance;
        }
        int fader = bytes[7].byteValue() & 0xff;
        if (fader > limits.maxBalance.intValue()) {
            fader = limits.maxBalance;
        }
        boolean beep = bytes[8].byteValue() != 0;
        boolean loud = bytes[9].byteValue() != 0;
        // Unknown subwoofer codes become OFF.
        SubWControl subW = SubWControl.fromCode(bytes[10].byteValue() & 0xff);
        if (subW == SubWControl.SubWControl_unKnown) {
            subW = SubWControl.SubWControl_OFF;
        }
        int rawVolume1 = bytes[11].byteValue() & 0xff;
        // Unlike the master volume, an output volume above maxVolume is replaced by defaultVolume
        // rather than clamped: raw 60 with max 50 and default 30 gives 30.
        int outputVolume1 = rawVolume1 > limits.maxVolume.intValue() ? limits.defaultVolume.intValue() : rawVolume1;
        int rawVolume2 = bytes[12].byteValue() & 0xff;
        int outputVolume2 = rawVolume2 > limits.maxVolume.intValue() ? limits.defaultVolume.intValue() : rawVolume2;
        int rawVolume3 = bytes[13].byteValue() & 0xff;
        int outputVolume3 = rawVolume3 > limits.maxVolume.intValue() ? limits.defaultVolume.intValue() : rawVolume3;
        boolean zone1Enabled = bytes[14].byteValue() != 0;
        boolean zone2Enabled = bytes[15].byteValue() != 0;
        Log.d("MyProtocol",
                "getAudioGeneralParaAnswer: mute=" + mute + ", volume=" + volume + ", eq=" + eq + ", fader=" + fader + ", balance="
                + balance + ", beep=" + beep + ", loud=" + loud + ", subW=" + subW);
        settings.masterMute = mute;
        settings.masterVolume = volume;
        settings.extraVolume = subwooferLevel;
        settings.masterEq = eq;
        settings.masterBass = bass;
        settings.masterTreble = treble;
        settings.masterBalance = balance;
        settings.masterFader = fader;
        settings.beep = beep;
        settings.loud = loud;
        settings.subWControl = subW;
        settings.zone1Volume = outputVolume1;
        // Bytes 12 and 13 go to subWVolume and auxVolume.
        settings.subWVolume = outputVolume2;
        settings.auxVolume = outputVolume3;
        // The zone switches land in zone1Mute and zone2Mute; for a 14-byte payload both are true
        // from the filled slots.
        settings.zone1Mute = zone1Enabled;
        settings.zone2Mute = zone2Enabled;
        return Boolean.TRUE;
    }

    public final Boolean parseSysPara(FramePacket framePacket, BleApp bleApp) {
        Vector payload = framePacket.payload;
        // The array is sized to the payload, and the length check after the copy rejects anything
        // under 15 bytes; bytes past index 14 are ignored.
        Byte[] bytes = new Byte[payload.size()];
        for (int i = 0; i < payload.size(); i++) {
            bytes[i] = (Byte) payload.get(i);
        }
        if (framePacket.payload.size() < 15) {
            showError("getSysParaAnswerAnswer: len error,", framePacket.payload);
            return Boolean.FALSE;
        }
        SystemParams sysParams = bleApp.sysParams;
        // Bit 7 of byte 1 flags ISDB support; for example 0x81 gives true.
        sysParams.isModeISDBExist = (bytes[1].byteValue() & 0x80) != 0;
        // Bits 0 and 1 of byte 7 mark zone support; 0x03 enables both zones.
        sysParams.zone1Supported = (bytes[7].byteValue() & 1) != 0;
        sysParams.zone2Supported = (bytes[7].byteValue() & 2) != 0;
        sysParams.maxVolume = bytes[8].byteValue() & 0xff;
        sysParams.defaultVolume = bytes[9].byteValue() & 0xff;
        sysParams.maxAuxLevel = bytes[10].byteValue() & 0xff;
        sysParams.maxSubwooferLevel = bytes[11].byteValue() & 0xff;
        sysParams.maxToneLevel = bytes[12].byteValue() & 0xff;
        // Capped at 14 before the zero check below, so maxToneLevel ends up between 1 and 14; the
        // same holds for maxBalance.
        if (sysParams.maxToneLevel.intValue() > 14) {
            sysParams.maxToneLevel = 14;
        }
        sysParams.maxBalance = bytes[13].byteValue() & 0xff;
        if (sysParams.maxBalance.intValue() > 14) {
            sysParams.maxBalance = 14;
        }
        sysParams.maxExtraLevel = bytes[14].byteValue() & 0xff;
        // Fall back to defaults where the device reports no limit
        if (sysParams.maxVolume.intValue() <= 0) {
            sysParams.maxVolume = 50;
        }
        if (sysParams.defaultVolume.intValue() <= 0) {
            sysParams.defaultVolume = 50;
        }
        if (sysParams.maxAuxLevel.intValue() <= 0) {
            sysParams.maxAuxLevel = 50;
        }
        if (sysParams.maxSubwooferLevel.intValue() <= 0) {
            sysParams.maxSubwooferLevel = 20;
        }
        if (sysParams.maxToneLevel.intValue() <= 0) {
            sysParams.maxToneLevel = 14;
        }
        if (sysParams.maxBalance.intValue() <= 0) {
            sysParams.maxBalance = 14;
        }
        if (sysParams.maxExtraLevel.intValue() <= 0) {
            sysParams.maxExtraLevel = 50;
        }
        Log.d("MyProtocol",
                "getSysParaAnswerAnswer: bytes[0] = " + String.format("%02x", bytes[0]) + ", bytes[1] = "
                + String.format("%02x", bytes[1]) + ", isModeISDBExist = " + sysParams.isModeISDBExist);
        return Boolean.TRUE;
    }

    public final void showError(String str, Vector vector) {
        // Builds a message such as "X len error. len: 3 = 01 02 03 ", with the prefix ahead of the
        // payload size and then each byte as two upper-case hex digits.
        String strC = str + String.format(Locale.CHINA, "len: %d = ", Integer.valueOf(vector.size()));
        StringBuilder sb = new StringBuilder(strC);
        for (int i = 0; i < vector.size(); i++) {
            sb.append(String.format(Locale.CHINA, "%02X ", vector.get(i)));
        }
        String string = sb.toString();
        Log.d("MyProtocol", string);
        AppContext appContext = this.appContext;
        // Duration 1 is Toast.LENGTH_LONG; the same text is also logged a second time below.
        Toast.makeText((MainActivity) appContext, string, 1).show();
        Log.d("MyProtocol", "showError: " + string);
    }
}
