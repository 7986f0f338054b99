/*
 * Checks that starting MainActivity on a 360x640 dp, xxhdpi screen places each control of the main
 * view exactly on the rectangle LayoutMetrics computed for it. It also checks that the pair, LED
 * and zone volume panels start hidden and that the seek bar thumb is resized to the bar's height.
 * Every position is compared through one helper that reads a view's frame relative to its parent.
 */
package com.veltavo.drbtm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.ui.LayoutMetrics;
import app.ui.ZoneControlView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Builds the frame from left, top, right and bottom, which are relative to the parent, so the
     * expected rectangle must use the parent's coordinates too; Rect equality compares all four
     * edges.
     */
    private static void assertAt(Rect expected, View view) {
        assertEquals(expected, new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Test
    public void startLaysOutTheMainScreenFromTheDesignRectangles() {
        AndroidHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.idle();
        ZoneControlView screen = activity.mainView;
        LayoutMetrics metrics = activity.screenLayout;
        // 1080x1920 against the 2160x3840 design
        assertEquals(0.5f, metrics.scale, 0.001f);
        assertAt(metrics.logoRect, screen.circularVolumeDial);
        // Some controls share one rectangle, such as the master button and its label, so they must
        // overlap exactly.
        assertAt(metrics.ledTitleRect, screen.masterButton);
        assertAt(metrics.ledTitleRect, screen.masterVolumeLabel);
        assertEquals("Master", screen.masterVolumeLabel.getText().toString());
        assertAt(metrics.carVolumeRect, screen.bassSeekBar);
        assertAt(metrics.phoneVolumeRect, screen.trebleSeekBar);
        assertAt(metrics.bottomFunction1Rect, screen.bassTitle);
        assertAt(metrics.functionRect, screen.trebleTitle);
        assertEquals("-10", screen.bassMinLabel.getText().toString());
        assertEquals("10", screen.trebleMaxLabel.getText().toString());
        assertAt(metrics.button1Rect, screen.zone1Toggle);
        assertAt(metrics.button2Rect, screen.zone2Toggle);
        assertAt(metrics.bottomFunction2Rect, screen.zone1Label);
        assertAt(metrics.centerButtonRect, screen.playButton);
        assertAt(metrics.funcButtonRect, screen.prevButton);
        assertAt(metrics.backRect, screen.nextButton);
        assertAt(metrics.powerButtonRect, screen.phoneButton);
        assertAt(metrics.settingRect, screen.ledButton);
        // the pair, LED and volume panels start hidden
        assertEquals(View.INVISIBLE, screen.blePairView.getVisibility());
        assertEquals(View.INVISIBLE, screen.ledPanel.getVisibility());
        assertEquals(View.INVISIBLE, screen.zoneVolumePanel.getVisibility());
        // Hidden panels are still laid out, so their frames can be checked as well.
        assertAt(metrics.itemLayout.listBounds, screen.blePairView);
        assertAt(metrics.homeLayout.area, screen.ledPanel);
        assertAt((Rect) metrics.ledHolder.rect, screen.zoneVolumePanel);
        // The thumb must exist before its height is compared below.
        assertTrue(screen.bassSeekBar.thumb != null);
        // the thumb is rebuilt as a square as tall as the bar, at any screen density
        assertEquals(screen.bassSeekBar.getHeight(), screen.bassSeekBar.thumb.getIntrinsicHeight());
    }
}
