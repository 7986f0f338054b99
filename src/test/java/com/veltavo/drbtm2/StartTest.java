package com.veltavo.drbtm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import headunit.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndLaysOut() {
        AndroidHost.prepare();
        HeadUnit unit = new HeadUnit("00:11:22:33:44:55", "CarAudio");
        unit.powerOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.idle();
        assertNotNull(activity.mainView);
        System.out.println("scan: " + activity.bleManager.service.scanResults.size());
    }
}
