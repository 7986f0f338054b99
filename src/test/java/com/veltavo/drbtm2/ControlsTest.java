/*
 * Robolectric tests that drive the home screen's controls by clicks and synthetic touches, then
 * check the frames a simulated head unit received and the unit's state. Every test starts from a
 * fresh link made in connected, and Ui.settle follows each action before anything is checked.
 * Frames are read by position: the 16-bit code at bytes 3 and 4, high byte first, and the payload
 * from byte 5.
 */
package com.veltavo.drbtm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.KnobControl;
import app.ui.ZoneControlView;
import headunit.HeadUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ControlsTest {
    private HeadUnit car;
    private MainActivity activity;
    private ZoneControlView screen;

    @Before
    public void connected() {
        // The host is prepared before the activity starts and the unit is powered on before the
        // connect, so each test begins on zone 0 with the unit's state loaded.
        AndroidHost.prepare();
        car = new HeadUnit("00:11:22:33:44:55", "CarAudio");
        car.powerOn();
        activity = Ui.start();
        Ui.connect(activity, car);
        screen = activity.mainView;
    }

    private byte[] last() {
        // The newest frame the unit received; throws IndexOutOfBoundsException if none has
        // arrived.
        return car.received.get(car.received.size() - 1);
    }

    private int lastCode() {
        byte[] frame = last();
        // Masking keeps a byte such as 0x84 from sign-extending, so 0x84 and 0x08 give 0x8408 and
        // not a negative int.
        return ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
    }

    /** Payload byte i of the last frame the unit received. */
    private int lastPayload(int i) {
        return last()[5 + i] & 0xff;
    }

    private int playIcon() {
        // The resource id the background was created from is what tells the play and pause icons
        // apart.
        return shadowOf(screen.playButton.getBackground()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and no meta keys are set; the event goes
        // back to its pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the dial's thumb along the ring to the given angle (-240 to 60, -90 on top). */
    private void dragDial(double degrees) {
        KnobControl dial = screen.circularVolumeDial;
        View thumb = dial.thumbView;
        // The press lands on the centre of the thumb.
        touch(dial, MotionEvent.ACTION_DOWN, (thumb.getLeft() + thumb.getRight()) / 2f,
                (thumb.getTop() + thumb.getBottom()) / 2f);
        // Point on the ring of dial.radius around the dial's centre; y grows downward, so -90 is
        // the top, and -27, 213 degrees into the 300-degree sweep from -240, lies right of centre
        // and a little above it.
        float x = (float) (dial.getWidth() / 2 + dial.radius * Math.cos(Math.toRadians(degrees)));
        float y = (float) (dial.getHeight() / 2 + dial.radius * Math.sin(Math.toRadians(degrees)));
        touch(dial, MotionEvent.ACTION_MOVE, x, y);
        touch(dial, MotionEvent.ACTION_MOVE, x, y);
        touch(dial, MotionEvent.ACTION_UP, x, y);
        Ui.settle();
    }

    @Test
    public void mediaButtonsSendTheirCommandsAndThePlayAnswersSwitchTheIcon() {
        assertEquals(R.drawable.button_play, playIcon());
        // Play sends 0x0301 and the unit starts playing, and the icon shows pause; a second click
        // stops play and the icon goes back.
        screen.playButton.performClick();
        Ui.settle();
        assertEquals(0x0301, lastCode());
        assertTrue(car.playing);
        assertEquals(R.drawable.button_pause, playIcon());
        screen.playButton.performClick();
        Ui.settle();
        assertFalse(car.playing);
        assertEquals(R.drawable.button_play, playIcon());

        // Next then previous leaves the unit on track 1.
        screen.nextButton.performClick();
        Ui.settle();
        assertEquals(0x0304, lastCode());
        screen.prevButton.performClick();
        Ui.settle();
        assertEquals(0x0305, lastCode());
        assertEquals(1, car.track);
    }

    @Test
    public void draggingTheDialSendsTheLevelOfEachZone() {
        // the media volume frame carries master at byte 1, zone 1 at 11 and zone 2 at 12
        int[] bytes = {1, 11, 12};
        for (int zone = 0; zone < 3; zone++) {
            // Each pass drags to the same angle in the current zone, then opens the panel and
            // presses volume2Button, which moves on one zone: 0, 1, then 2.
            assertEquals(zone, screen.zone);
            dragDial(-27);
            // 0x0408 is the code of command index 45 in CommandCodes.
            assertEquals(0x0408, lastCode());
            assertEquals(35, lastPayload(bytes[zone]));
            assertEquals(35, car.audio[bytes[zone]]);
            screen.masterButton.performClick();
            Ui.settle();
            screen.zoneVolumePanel.volume2Button.performClick();
            Ui.settle();
        }
        // Zone 2's level ends up in subWVolume, the field behind payload byte 12.
        assertEquals(35, (int) activity.systemData.bleState.masterVolume);
        assertEquals(35, (int) activity.systemData.bleState.zone1Volume);
        assertEquals(35, (int) activity.systemData.bleState.subWVolume);
    }

    @Test
    public void theZoneButtonsCycleTheZoneAndTheMasterButtonTogglesThePanel() {
        // The first press shows the panel at the height DeferredTask kind 8 recorded after layout.
        screen.masterButton.performClick();
        Ui.settle();
        assertEquals(View.VISIBLE, screen.zoneVolumePanel.getVisibility());
        assertEquals(screen.zoneVolumePanel.expandedHeight, screen.zoneVolumePanel.getHeight());
        assertTrue(screen.zoneVolumePanel.expandedHeight > 0);

        // Choosing a zone hides the panel; the main label names the chosen zone, the panel title
        // offers the next, and the dial shows that zone's stored volume, 20 for zone 1 and 25 for
        // master.
        screen.zoneVolumePanel.volume2Button.performClick();
        Ui.settle();
        assertEquals(1, screen.zone);
        assertEquals(View.INVISIBLE, screen.zoneVolumePanel.getVisibility());
        assertEquals("Zone 1", screen.masterVolumeLabel.getText().toString());
        assertEquals("Zone 2", screen.zoneVolumePanel.titleLabel.getText().toString());
        assertEquals(20, screen.circularVolumeDial.arc.progress);

        screen.masterButton.performClick();
        Ui.settle();
        // volume3Button from zone 1 goes back to master, zone 0.
        screen.zoneVolumePanel.volume3Button.performClick();
        Ui.settle();
        assertEquals(0, screen.zone);
        assertEquals("Master", screen.masterVolumeLabel.getText().toString());
        assertEquals(25, screen.circularVolumeDial.arc.progress);

        // Two presses open the panel and close it again.
        screen.masterButton.performClick();
        Ui.settle();
        screen.masterButton.performClick();
        Ui.settle();
        assertEquals(View.INVISIBLE, screen.zoneVolumePanel.getVisibility());
    }

    @Test
    public void theZoneTogglesSendTheirStateInBytes14And15() {
        // Turning zone 2 on sends 1 in both bytes, then turning zone 1 off sends 0 and 1, so every
        // frame carries both switches.
        screen.zone2Toggle.performClick();
        Ui.settle();
        assertEquals(0x0408, lastCode());
        assertEquals(1, lastPayload(14));
        assertEquals(1, lastPayload(15));
        screen.zone1Toggle.performClick();
        Ui.settle();
        assertEquals(0, lastPayload(14));
        assertEquals(1, lastPayload(15));
        assertFalse(screen.zone1Toggle.isChecked());
    }

    @Test
    public void movingTheBassAndTrebleBarsSendsTheNewLevel() {
        int[] bytes = {4, 5};
        View[] bars = {screen.bassSeekBar, screen.trebleSeekBar};
        for (int i = 0; i < 2; i++) {
            View bar = bars[i];
            // Press at 20 % of the width and move to 80 % on the middle line; the frame count is
            // taken before the release because only the release sends.
            float y = bar.getHeight() / 2f;
            touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, y);
            touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, y);
            int sent = car.received.size();
            touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y);
            Ui.settle();
            int level = ((android.widget.SeekBar) bar).getProgress();
            // Exactly one frame per release, with the bar's progress in byte 4 for bass or 5 for
            // treble.
            assertEquals(sent + 1, car.received.size());
            assertEquals(0x0408, lastCode());
            assertTrue(level > 10);
            assertEquals(level, lastPayload(bytes[i]));
        }
        // The listener also stored the bass level in the shared state.
        assertEquals(screen.bassSeekBar.getProgress(), (int) activity.systemData.bleState.masterBass);
    }

    @Test
    public void theLedPanelTogglesSendAllThreeStates() {
        screen.ledButton.performClick();
        Ui.settle();
        assertEquals(View.VISIBLE, screen.ledPanel.getVisibility());

        // Turning toggle1 on with the other two already on makes all three bytes 0xFF, -1 as a
        // signed byte; toggle3 then clears only the third.
        screen.ledPanel.toggle1.performClick();
        Ui.settle();
        assertEquals(0x0804, lastCode());
        assertArrayEquals(new byte[] {-1, -1, -1}, Arrays.copyOfRange(last(), 5, 8));
        screen.ledPanel.toggle3.performClick();
        Ui.settle();
        assertArrayEquals(new byte[] {-1, -1, 0}, car.leds);
        assertNotEquals(screen.ledPanel.toggle3.isChecked(), screen.ledPanel.toggle1.isChecked());

        // A second press of the LED button hides the panel.
        screen.ledButton.performClick();
        Ui.settle();
        assertEquals(View.INVISIBLE, screen.ledPanel.getVisibility());
    }
}
