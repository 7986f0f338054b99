/*
 * Robolectric tests of frame decoding and encoding: answers built with HeadUnit.frame go straight
 * into MainActivity.bleReceivedData, bypassing Bluetooth, and the shared state, views, toasts and
 * logs are checked afterwards. The cases cover each answer code, frames split over notifications,
 * bad header, checksum, length and range that must leave the state as it was, the code behind each
 * of the 76 command indices, the limits and audio answers, and the checksum FramePacket appends.
 */
package com.veltavo.drbtm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.ui.CommandCodes;
import app.ui.EqPreset;
import app.ui.FramePacket;
import app.ui.SettingsHolder;
import app.ui.SubWControl;
import app.ui.SystemParams;
import eq.EqBand;
import headunit.HeadUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FramesTest {
    private HeadUnit car;
    private MainActivity activity;

    @Before
    public void connected() {
        AndroidHost.prepare();
        car = new HeadUnit("00:11:22:33:44:55", "CarAudio");
        car.powerOn();
        activity = Ui.start();
        Ui.connect(activity, car);
    }

    private void receive(byte[] bytes) {
        // Bytes are boxed into the Vector<Byte> that bleReceivedData takes, and settled before the
        // caller checks anything.
        Vector<Byte> vector = new Vector<>();
        for (byte b : bytes) {
            vector.add(b);
        }
        activity.bleReceivedData(vector);
        Ui.settle();
    }

    private void answer(int code, int... payload) {
        // Each int is narrowed to a byte, so 0xff arrives as -1 and 0xe9 as -23; only the low
        // eight bits count.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        receive(HeadUnit.frame(code, bytes));
    }

    private SettingsHolder state() {
        return activity.systemData.bleState;
    }

    private int playIcon() {
        return shadowOf(activity.mainView.playButton.getBackground()).getCreatedFromResId();
    }

    @Test
    public void everyAnswerKindUpdatesTheStateItNames() {
        // 0x13 sets bits 0, 1 and 4, and all three media flags must come out true.
        answer(0x0104, 0x13);
        assertTrue(activity.systemData.usbExist && activity.systemData.sdCardExist && activity.systemData.bluetoothExist);
        // 0x0301 and 0x0302 switch the icon to pause and back to play; the 11-byte play status
        // answer 0x030F shows pause again.
        answer(0x0301);
        assertEquals(R.drawable.button_pause, playIcon());
        answer(0x0302);
        assertEquals(R.drawable.button_play, playIcon());
        answer(0x030F, 7, 1, 0, 0, 3, 0, 9, 0, 0, 0, 0);
        assertEquals(R.drawable.button_pause, playIcon());
        // Four bytes give four characters, a lone 0xE9 being é, so the name is not read as UTF-8,
        // where 0xE9 alone is invalid.
        answer(0x0601, 'C', 'a', 'f', 0xe9);
        assertEquals("Caf\u00e9", activity.systemData.pendingName);
        // In the LED answers a nonzero byte checks its toggle and zero clears it, as 1 and 0xff
        // show.
        answer(0x0803, 1, 0, 0);
        assertTrue(activity.mainView.ledPanel.toggle1.isChecked());
        assertFalse(activity.mainView.ledPanel.toggle3.isChecked());
        answer(0x0804, 0, 0, 0xff);
        assertFalse(activity.mainView.ledPanel.toggle1.isChecked());
        assertTrue(activity.mainView.ledPanel.toggle3.isChecked());

        // audio general: mute, volume, extra, EQ, bass, treble, balance, fader, beep, loud, subW,
        // zone 1, subwoofer and aux volumes, zone switches
        answer(0x0407, 0, 30, 5, 2, 3, 11, 6, 8, 1, 0, 0, 12, 13, 14, 0, 1);
        // EQ code 2 is EQ_CLASSIC, the bars and dial take bass 3, treble 11 and volume 30, and the
        // switch bytes 0 and 1 turn zone 1 off and zone 2 on.
        assertEquals(30, (int) state().masterVolume);
        assertEquals(EqPreset.EQ_CLASSIC, state().masterEq);
        assertEquals(3, activity.mainView.bassSeekBar.getProgress());
        assertEquals(11, activity.mainView.trebleSeekBar.getProgress());
        assertEquals(30, activity.mainView.circularVolumeDial.arc.progress);
        assertFalse(activity.mainView.zone1Toggle.isChecked());
        assertTrue(activity.mainView.zone2Toggle.isChecked());

        // zone volume answer: zone 1 mute, volume, EQ, bass, treble, balance, loud, zone 2 mute,
        // subwoofer volume, its EQ, bass, treble, balance, -, extra, beep, subW control
        answer(0x0404, 1, 17, 3, 4, 5, 6, 1, 1, 18, 0, 1, 1, 1, 0, 0, 1, 0);
        // masterVolume follows zone 1's 17 and masterMute its mute byte 1, and EQ code 3 is
        // EQ_ROCK.
        assertEquals(17, (int) state().zone1Volume);
        assertEquals(18, (int) state().subWVolume);
        assertEquals(17, (int) state().masterVolume);
        assertTrue(state().masterMute);
        assertEquals(EqPreset.EQ_ROCK, state().zone1Eq);

        // audio with ten EQ bands: mute, volume, extra, EQ, balance, fader, beep, loud, subW, bands
        answer(0x0406, 0, 22, 3, 4, 9, 10, 0, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(22, (int) state().masterVolume);
        assertEquals(EqPreset.EQ_JAZZ, state().masterEq);
        assertEquals(10, (int) state().masterFader);
        assertFalse(state().masterMute);
        // The ten band levels 1 to 10 land in the preset the EQ code chose, here jazzEq.
        EqBand[] bands = state().jazzEq.bands;
        assertEquals(1, bands[0].level);
        assertEquals(10, bands[9].level);

        // a valid mode answer asks for the play status again; an unknown mode is a data error
        int sent = car.received.size();
        answer(0x0103, 7);
        // The only code sent since the mark is 0x030F, and the rejected mode adds none.
        assertEquals(Arrays.asList(0x030F), Ui.codes(car, sent));
        answer(0x0103, 17);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("data error"));
        assertEquals(Arrays.asList(0x030F), Ui.codes(car, sent));
    }

    @Test
    public void aFrameSplitOverTwoNotificationsIsDecodedOnceComplete() {
        // "Split" gives 5 payload bytes, an 11-byte frame; the first 7 decode nothing and the name
        // stays as before, until the second part completes it.
        byte[] frame = HeadUnit.frame(0x0601, "Split".getBytes());
        receive(Arrays.copyOfRange(frame, 0, 7));
        assertEquals("CarAudio", activity.systemData.pendingName);
        receive(Arrays.copyOfRange(frame, 7, frame.length));
        assertEquals("Split", activity.systemData.pendingName);
    }

    @Test
    public void badFramesShowAnErrorAndLeaveTheStateAsItWas() {
        byte[] good = HeadUnit.frame(0x0601, "Bad".getBytes());
        // Each bad frame is a copy of a good one with one change: header byte 1, then the last
        // byte, the checksum, raised by one.
        byte[] header = good.clone();
        header[1] = 0x55;
        receive(header);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("head error"));
        byte[] checksum = good.clone();
        checksum[good.length - 1]++;
        receive(checksum);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("checksum error"));
        // a frame shorter than its length byte says waits for the rest
        receive(Arrays.copyOfRange(HeadUnit.frame(0x0803, new byte[] {0, 0, 0}), 0, 8));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("data error"));
        assertEquals(8, activity.protocolHandler.queue.size());
        // None of the three bad frames changed the name or the LED toggles.
        assertEquals("CarAudio", activity.systemData.pendingName);
        assertTrue(activity.mainView.ledPanel.toggle2.isChecked());

        // a level above the unit's limits (zone 1 volume 51 of 50)
        activity.protocolHandler.queue.clear();
        answer(0x0404, 0, 51, 0, 4, 5, 6, 1, 1, 18, 0, 1, 1, 1, 0, 0, 1, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("data error"));
        // 20 is zone 1's volume from before, so the rejected answer changed nothing.
        assertEquals(20, (int) state().zone1Volume);
        // unknown EQ and subwoofer codes
        answer(0x0404, 0, 10, 7, 4, 5, 6, 1, 1, 18, 0, 1, 1, 1, 0, 0, 1, 0);
        answer(0x0404, 0, 10, 0, 4, 5, 6, 1, 1, 18, 0, 1, 1, 1, 0, 0, 1, 1);
        // A band level of 51 is rejected too; had any of these three been taken, master volume
        // would read 10 or 22, not 25.
        answer(0x0406, 0, 22, 3, 4, 9, 10, 0, 1, 0, 1, 2, 3, 4, 51, 6, 7, 8, 9, 10);
        assertEquals(20, (int) state().zone1Volume);
        assertEquals(25, (int) state().masterVolume);
    }

    @Test
    public void everyCommandIndexTravelsUnderTheCodeThatMapsBackToIt() {
        // Every code goes into a set, to show that no two indices share one.
        Set<Integer> codes = new HashSet<>();
        // indices that bleReceivedData handles; the others are logged under the index they map to
        Set<Integer> handled = new HashSet<>(Arrays.asList(1, 5, 7, 19, 21, 23, 25, 31, 33, 35, 37, 39, 41, 43, 45, 63, 69, 71));
        for (int index = 1; index <= 76; index++) {
            // A packet with no payload is six bytes, its code at bytes 3 and 4.
            Vector bytes = new FramePacket(index).toBytes();
            codes.add(((Byte) bytes.get(3) & 0xff) << 8 | ((Byte) bytes.get(4) & 0xff));
            if (handled.contains(index)) {
                continue;
            }
            // Cleared so the last MainActivity entry belongs to this frame.
            ShadowLog.clear();
            activity.bleReceivedData(bytes);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
            assertEquals("bleReceivedData: Command = " + CommandCodes.label(index), logs.get(logs.size() - 1).msg);
        }
        // 76 distinct codes mean no two of the 76 indices share a code.
        assertEquals(76, codes.size());
    }

    @Test
    public void theLimitsAnswerCapsToneAndBalanceAndFallsBackOnZeros() {
        SystemParams limits = activity.systemData.sysParams;
        // Zeros fall back to the defaults 50, 20 and 50, while the tone and balance limits of 32
        // and 15 are held at 14.
        answer(0x0101, 1, 0x80, 0, 0, 0, 0, 0, 2, 60, 0, 0, 0, 32, 15, 0);
        assertTrue(limits.isModeISDBExist);
        assertFalse(limits.zone1Supported);
        assertTrue(limits.zone2Supported);
        assertEquals(60, (int) limits.maxVolume);
        assertEquals(50, (int) limits.defaultVolume);
        assertEquals(20, (int) limits.maxSubwooferLevel);
        assertEquals(14, (int) limits.maxToneLevel);
        assertEquals(14, (int) limits.maxBalance);
        assertEquals(50, (int) limits.maxExtraLevel);
        // 14 bytes are too few
        answer(0x0101, 1, 0, 0, 0, 0, 0, 0, 3, 40, 20, 40, 20, 14);
        // The short answer raises a len error and leaves maxVolume at the 60 from the first
        // answer.
        assertEquals(60, (int) limits.maxVolume);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("len error"));
    }

    @Test
    public void theAudioAnswerClampsLevelsAndReadsFourteenBytesAsBothZonesOn() {
        // limits of the unit: volume 40, default 20, subwoofer 20, tone and balance 14
        answer(0x0407, 1, 45, 25, 9, 15, 16, 15, 15, 0, 1, 7, 41, 12, 99);
        assertTrue(state().masterMute);
        assertEquals(40, (int) state().masterVolume);
        assertEquals(20, (int) state().extraVolume);
        assertEquals(EqPreset.EQ_USER, state().masterEq);
        assertEquals(14, (int) state().masterBass);
        assertEquals(14, (int) state().masterBalance);
        assertEquals(SubWControl.SubWControl_OFF, state().subWControl);
        assertEquals(20, (int) state().zone1Volume);
        assertEquals(12, (int) state().subWVolume);
        assertEquals(20, (int) state().auxVolume);
        assertTrue(state().zone1Mute && state().zone2Mute);
        // 15 bytes are too few
        answer(0x0407, 0, 5, 5, 1, 5, 5, 5, 5, 0, 0, 0, 5, 5, 5, 0);
        assertEquals(40, (int) state().masterVolume);
        // bytes past the sixteenth are left unread
        answer(0x0407, 0, 5, 5, 1, 5, 5, 5, 5, 0, 0, 0, 5, 5, 5, 0, 1, 9);
        // The 17-byte answer is taken, so masterVolume becomes its 5.
        assertEquals(5, (int) state().masterVolume);
    }

    @Test
    public void framesCarryAChecksumThatMakesTheirBytesSumToZero() {
        // FramePacket(45) is the 0x0408 frame; four payload bytes give 10 bytes, six of them
        // framing.
        FramePacket packet = new FramePacket(45);
        packet.setPayload(new Vector<>(Arrays.asList((byte) 1, (byte) 2, (byte) -3, (byte) 100)));
        Vector bytes = packet.toBytes();
        assertEquals(10, bytes.size());
        // The sum starts at index 2, leaving the two header bytes out, and its low eight bits must
        // be zero even though the Byte values are signed.
        int sum = 0;
        for (int i = 2; i < bytes.size(); i++) {
            sum += (Byte) bytes.get(i);
        }
        assertEquals(0, sum & 0xff);
        // An empty payload still gives a six-byte frame.
        assertEquals(6, new FramePacket(1).toBytes().size());
        // payloads of 123 to 255 bytes: 125 put the checksum past index 127, 200 make a length
        // byte above 127
        for (int size : new int[] {125, 200}) {
            packet.setPayload(new Vector<>(Collections.nCopies(size, (byte) 7)));
            bytes = packet.toBytes();
            // Framing stays six bytes for long payloads, and the sum still comes to zero.
            assertEquals(size + 6, bytes.size());
            sum = 0;
            for (int i = 2; i < bytes.size(); i++) {
                sum += (Byte) bytes.get(i);
            }
            assertEquals(0, sum & 0xff);
        }
    }
}
