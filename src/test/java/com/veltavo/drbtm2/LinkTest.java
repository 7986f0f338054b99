/*
 * Drives the main screen against simulated car head units over Robolectric's Bluetooth shadows.
 * The tests cover the pair panel, the connect and disconnect prompts, automatic linking of the
 * remembered unit, the first sync after linking, and the write queue's retries. They also cover
 * how a device list update keeps the selection. Each test starts from a freshly prepared host with
 * two units, of which only the car is powered on. It then starts MainActivity through Ui and
 * checks views, stored preferences and the codes the unit received. Ui.settle sits between an
 * action and the checks that depend on it.
 */
package com.veltavo.drbtm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui.BleScanResult;
import app.ui.SlidingDevicePanel;
import headunit.HeadUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LinkTest {
    /**
     * The unit the tests link to; it is powered on before every test.
     */
    private HeadUnit car;
    /**
     * A second unit, left off until a test powers it on, used for the list contents and for
     * switching devices.
     */
    private HeadUnit other;

    /**
     * Runs before each test, so every test sees a newly prepared host and units with known
     * addresses and names.
     */
    @Before
    public void host() {
        AndroidHost.prepare();
        car = new HeadUnit("00:11:22:33:44:55", "CarAudio");
        other = new HeadUnit("00:11:22:33:44:66", "Other");
        car.powerOn();
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) AndroidHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Reads which drawable resource the phone button's background was created from, so tests can
     * tell the linked icon from the unlinked one.
     */
    private static int phoneIcon(MainActivity activity) {
        return shadowOf(activity.mainView.phoneButton.getBackground()).getCreatedFromResId();
    }

    /**
     * The address MainActivity keeps in its preferences under bleDeviceAddr, or null when none is
     * stored.
     */
    private static String prefsAddress(MainActivity activity) {
        return activity.prefs.getString("bleDeviceAddr", null);
    }

    @Test
    public void phoneButtonShowsEachNamedDeviceOnceAndHidesThePanel() {
        MainActivity activity = Ui.start();
        // Kept so the test can prove the phone button starts a new scan that replaces the results
        // list.
        Object firstScan = activity.bleManager.service.scanResults;
        other.powerOn();
        // An advertiser with no name; it must not appear among the listed names.
        BluetoothDevice unnamed = adapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(unnamed, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -70, 0));

        // The first click opens the pair panel.
        activity.mainView.phoneButton.performClick();
        Ui.settle();
        assertEquals(View.VISIBLE, activity.mainView.blePairView.getVisibility());
        assertNotSame(firstScan, activity.bleManager.service.scanResults);
        assertEquals(Arrays.asList("CarAudio", "Other"), Ui.names(activity));
        // Powering the car on again must not add a second row for the same unit.
        car.powerOn();
        Ui.settle();
        assertEquals(2, Ui.names(activity).size());
        assertEquals("Idle", Ui.status(activity, "CarAudio"));

        // A second click hides the panel again.
        activity.mainView.phoneButton.performClick();
        Ui.settle();
        assertEquals(View.INVISIBLE, activity.mainView.blePairView.getVisibility());
    }

    @Test
    public void connectingFromTheListSyncsTheUnitOntoTheScreen() {
        MainActivity activity = Ui.start();
        Ui.connect(activity, car);

        assertTrue(car.isLinked());
        assertEquals(View.INVISIBLE, activity.mainView.blePairView.getVisibility());
        assertEquals("Linked", Ui.status(activity, "CarAudio"));
        // The linked row's name is drawn in red.
        assertEquals(Color.RED, ((TextView) Ui.row(activity, "CarAudio").findViewById(R.id.blepair_item_name)).getCurrentTextColor());
        assertEquals(R.drawable.phone_connect, phoneIcon(activity));
        assertEquals("00:11:22:33:44:55", prefsAddress(activity));
        assertEquals("CarAudio", activity.prefs.getString("bleDeviceName", null));
        // index 1, then name, link, audio, mode, play status, LEDs and mode again
        assertEquals(Arrays.asList(0x0101, 0x0601, 0x0104, 0x0407, 0x0102, 0x030F, 0x0803, 0x0102), Ui.codes(car, 0));
        assertEquals("CarAudio", activity.systemData.pendingName);
        // The dial, tone bars, zone and LED toggles and play button must all reflect the unit's
        // state after the sync.
        assertEquals(25, activity.mainView.circularVolumeDial.arc.progress);
        assertEquals(9, activity.mainView.bassSeekBar.getProgress());
        assertEquals(5, activity.mainView.trebleSeekBar.getProgress());
        assertEquals("-10", activity.mainView.trebleMinLabel.getText().toString());
        assertTrue(activity.mainView.zone1Toggle.isChecked());
        assertFalse(activity.mainView.zone2Toggle.isChecked());
        assertFalse(activity.mainView.ledPanel.toggle1.isChecked());
        assertTrue(activity.mainView.ledPanel.toggle2.isChecked());
        assertEquals(R.drawable.button_play, shadowOf(activity.mainView.playButton.getBackground()).getCreatedFromResId());
        // A clean connect shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anotherDeviceIsConnectedOnlyAfterYes() {
        other.powerOn();
        MainActivity activity = Ui.start();
        Ui.connect(activity, car);

        // Tapping another row while one unit is linked asks before switching.
        Ui.tapRow(activity, "Other");
        assertEquals("Disconnect the current device and connect this one?", Ui.dialogMessage());
        // Answering no leaves the current link and its stored address untouched.
        Ui.no();
        assertTrue(car.isLinked());
        assertEquals("00:11:22:33:44:55", activity.systemData.deviceAddress);

        Ui.tapRow(activity, "Other");
        Ui.yes();
        assertFalse(car.isLinked());
        assertTrue(other.isLinked());
        assertEquals("00:11:22:33:44:66", prefsAddress(activity));
        assertEquals("Linked", Ui.status(activity, "Other"));
    }

    @Test
    public void theRememberedDeviceConnectsByItself() {
        // Stores an address and name before start, as an earlier session would have, so startup
        // links without the list being used. commit writes synchronously, so the values are in
        // place before the activity reads them.
        AndroidHost.app().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("bleDeviceAddr", "00:11:22:33:44:55").putString("bleDeviceName", "CarAudio").commit();
        MainActivity activity = Ui.start();
        assertTrue(car.isLinked());
        assertTrue(activity.systemData.connection.connected);
        assertEquals(R.drawable.phone_connect, phoneIcon(activity));
    }

    @Test
    public void disconnectingARowForgetsTheDeviceAndScansAgain() {
        MainActivity activity = Ui.start();
        Ui.connect(activity, car);
        // Tapping the row of the linked unit offers to disconnect it instead.
        Ui.tapRow(activity, "CarAudio");
        assertEquals("Disconnect this device?", Ui.dialogMessage());
        Ui.yes();

        // After yes, the link, the stored address and the connection flag are all cleared, the
        // icon returns to the unlinked drawable and a new scan is running.
        assertFalse(car.isLinked());
        assertNull(prefsAddress(activity));
        assertNull(activity.systemData.deviceAddress);
        assertFalse(activity.systemData.connection.connected);
        assertEquals(R.drawable.phone, phoneIcon(activity));
        assertEquals("Idle", Ui.status(activity, "CarAudio"));
        assertTrue(activity.bleManager.service.scanning);
    }

    @Test
    public void aLinkThatDropsShowsBleDisconnectAndTheRememberedUnitIsLinkedAgain() {
        MainActivity activity = Ui.start();
        Ui.connect(activity, car);
        // Counts what the unit has received so far, so later codes are read from that index
        // onward.
        int sent = car.received.size();
        car.dropLink();
        Ui.settle();
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());
        // still advertising, the unit is found by the new scan and synced again
        assertTrue(car.isLinked());
        // The first code after relinking matches the one the first sync began with, showing a full
        // sync ran again.
        assertEquals(0x0101, (int) Ui.codes(car, sent).get(0));
        assertEquals(R.drawable.phone_connect, phoneIcon(activity));
    }

    @Test
    public void aUnitThatRefusesTheMtuIsLinkedAtTheDefaultOne() {
        // The unit refuses the MTU request; linking must still complete and the sync must still
        // reach the name step.
        car.acceptsMtu = false;
        MainActivity activity = Ui.start();
        Ui.connect(activity, car);
        assertTrue(activity.systemData.connection.connected);
        assertEquals("CarAudio", activity.systemData.pendingName);
    }

    @Test
    public void unacknowledgedWritesAreRetriedThenDroppedAndTheQueueGoesOn() {
        MainActivity activity = Ui.start();
        Ui.connect(activity, car);
        // Stops acknowledgements so the next command stays pending.
        car.acknowledging = false;
        int sent = car.received.size();
        activity.mainView.nextButton.performClick();
        activity.mainView.prevButton.performClick();
        // the previous command waits behind the pending one
        assertEquals(Arrays.asList(0x0304), Ui.codes(car, sent));
        // Both commands are still queued: the unacknowledged one at the head and the waiting one
        // behind it.
        assertEquals(2, activity.bleManager.service.writeQueue.size());
        // After 500 ms without an acknowledgement the pending write is sent a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(0x0304, 0x0304), Ui.codes(car, sent));
        // One more second covers the third send and the drop, so three copies of the same code are
        // followed by the waiting command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // third try, then dropped: the next command goes out
        assertEquals(Arrays.asList(0x0304, 0x0304, 0x0304, 0x0305), Ui.codes(car, sent));
        // Only the waiting command is left once the first has been dropped.
        assertEquals(1, activity.bleManager.service.writeQueue.size());
        // With acknowledgements back, the remaining command is acknowledged and leaves the queue.
        car.acknowledging = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Ui.settle();
        assertEquals(0, activity.bleManager.service.writeQueue.size());
        assertEquals(12, car.track);
    }

    @Test
    public void sendingWithoutALinkShowsBleDisconnectAndEmptiesTheQueue() {
        MainActivity activity = Ui.start();
        // No unit is linked, so the click must show the toast, clear the queue and send nothing.
        activity.mainView.playButton.performClick();
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.bleManager.service.writeQueue.size());
        assertTrue(car.received.isEmpty());
    }

    /**
     * Wraps each address in a BleScanResult with value 0 and names the device after its address
     * from character 12 on; for an address ending 44:03 the name is "44:03".
     */
    private static ArrayList<BleScanResult> results(String... addresses) {
        ArrayList<BleScanResult> results = new ArrayList<>();
        for (String address : addresses) {
            BluetoothDevice device = adapter().getRemoteDevice(address);
            shadowOf(device).setName(address.substring(12));
            results.add(new BleScanResult(device, 0));
        }
        return results;
    }

    @Test
    public void aListUpdateDropsLostDevicesAndKeepsTheSelection() {
        MainActivity activity = Ui.start();
        SlidingDevicePanel panel = activity.mainView.blePairView;
        panel.updateListItems(results("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03"));
        // Selects the third row, the device named 44:03.
        panel.adapter.selectedPosition = 2;
        // The second update keeps only 44:03 of the old rows and adds 44:04.
        panel.updateListItems(results("00:11:22:33:44:03", "00:11:22:33:44:04"));

        assertEquals(2, panel.adapter.getCount());
        assertEquals("44:03", ((BleScanResult) panel.adapter.getItem(0)).name);
        assertEquals("44:04", ((BleScanResult) panel.adapter.getItem(1)).name);
        // The selection follows the device rather than the index: 44:03 moved from position 2 to
        // 0.
        assertEquals(0, panel.adapter.selectedPosition);
        // Rows are numbered again from "1" after the update.
        assertEquals("1", ((HashMap) panel.adapter.devices.get(0)).get("index"));
    }
}
