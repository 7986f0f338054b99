/*
 * Walks the startup checks MainActivity runs before it creates its Bluetooth manager. They cover
 * location being on, the location permissions, the Bluetooth and Bluetooth admin manifest
 * permissions, the scan and connect runtime permissions, Bluetooth being on and an adapter being
 * present. Each test removes one condition, then checks the dialog, toast or permission request
 * that results. Where a choice is offered, it also checks that yes opens the right settings page
 * and that no ends the app through ExitTrap. The manager stays null while a check fails; once the
 * condition is restored, the checks run again and a service appears. A final test checks that
 * teardown unregisters receivers and unbinds the service.
 */
package com.veltavo.drbtm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import app.ui.BleControl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartupChecksTest {
    /**
     * The location pair requested with code 100; assertArrayEquals compares in order, so the order
     * here must match the request.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Runs before each test, so permission and adapter changes made by one test do not carry into
     * the next.
     */
    @Before
    public void host() {
        AndroidHost.prepare();
    }

    /** Takes a permission of the manifest away from the app, as a user does in Settings. */
    private static void revoke(String permission) {
        // Edits the package info in place by filtering the name out of requestedPermissions; the
        // other entries keep their order, and a name that is absent leaves the list unchanged.
        PackageInfo info = shadowOf(AndroidHost.app().getPackageManager())
                .getInternalMutablePackageInfo(AndroidHost.app().getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(permission)).toArray(String[]::new);
    }

    /**
     * The answer must throw ExitTrap.Exit while the trap is open; try-with-resources closes the
     * trap even when the assertion fails.
     */
    private static void assertExits(int button) {
        try (ExitTrap trap = new ExitTrap()) {
            assertThrows(ExitTrap.Exit.class, () -> Ui.answer(button));
        }
    }

    /**
     * Takes the next started intent off the shadow's queue; if nothing was started, the shadow
     * returns null and this throws NullPointerException.
     */
    private static String nextAction(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void locationOffAsksToTurnItOnOrEnds() {
        AndroidHost.setLocation(false);
        MainActivity activity = Ui.start();
        assertEquals("Location is off. Turn it on to search for devices.", Ui.dialogMessage());
        // Yes must open the location settings page.
        Ui.yes();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextAction(activity));
        // Shown again so the negative answer can be tried on the same dialog.
        activity.gpsDialog.show();
        assertExits(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void missingLocationPermissionsAreRequestedAndTheChecksRunAgainOnceGranted() {
        shadowOf(AndroidHost.app()).denyPermissions(LOCATION);
        MainActivity activity = Ui.start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // With the location permissions missing, no manager is created yet.
        assertNull(activity.bleManager);

        shadowOf(AndroidHost.app()).grantPermissions(LOCATION);
        // Both results are 0, PERMISSION_GRANTED, so the checks must run again and create the
        // service.
        activity.onRequestPermissionsResult(100, LOCATION, new int[] {0, 0});
        Ui.settle();
        assertNotNull(activity.bleManager.service);
    }

    @Test
    public void aDeniedLocationPermissionShowsPermissionDenied() {
        shadowOf(AndroidHost.app()).denyPermissions(LOCATION);
        MainActivity activity = Ui.start();
        // -1 is PERMISSION_DENIED; one denied entry out of two is enough to show the denial and
        // keep the manager null.
        activity.onRequestPermissionsResult(100, LOCATION, new int[] {0, -1});
        assertEquals("Permission denied", Ui.dialogMessage());
        assertNull(activity.bleManager);
        assertExits(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void withoutBluetoothPermissionTheMessageLeadsToThisAppsDetailsPage() {
        // With BLUETOOTH not declared, a first dialog is answered yes, which leads to a second
        // asking to open the permission page.
        revoke(Manifest.permission.BLUETOOTH);
        MainActivity activity = Ui.start();
        assertTrue(activity.bleDialog.isShowing());
        Ui.yes();
        assertEquals("Bluetooth permission is needed. Open the permission page?", Ui.dialogMessage());
        Ui.yes();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        // The data URI names this app's own package, so the details page opens for this app.
        assertEquals("package:com.veltavo.drbtm2", page.getDataString());
        activity.bleDialog.show();
        assertExits(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void withoutBluetoothAdminAVendorsOwnPermissionPageIsOpened() {
        revoke(Manifest.permission.BLUETOOTH_ADMIN);
        // A vendor manufacturer is set and that vendor's security app is registered with a MAIN
        // and LAUNCHER filter, so it can be resolved and started.
        ShadowBuild.setManufacturer("OPPO");
        ComponentName safeCenter = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.Main");
        shadowOf(AndroidHost.app().getPackageManager()).addActivityIfNotPresent(safeCenter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AndroidHost.app().getPackageManager()).addIntentFilterForActivity(safeCenter, launcher);

        MainActivity activity = Ui.start();
        assertTrue(activity.bleAdminDialog.isShowing());
        // Two yes answers must start the vendor's package instead of the generic details page.
        Ui.yes();
        Ui.yes();
        assertEquals("com.coloros.safecenter", shadowOf(activity).getNextStartedActivity().getPackage());
        activity.bleAdminDialog.show();
        assertExits(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void withoutBluetoothScanScanAndConnectAreRequested() {
        // With BLUETOOTH_SCAN not declared, scan and connect are requested together under code
        // 1001.
        revoke(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity activity = Ui.start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                request.requestedPermissions);
        assertNull(activity.bleManager);
        try (ExitTrap trap = new ExitTrap()) {
            // Granting scan but denying connect with -1 must end the app.
            assertThrows(ExitTrap.Exit.class, () -> activity.onRequestPermissionsResult(1001,
                    request.requestedPermissions, new int[] {0, -1}));
        }

        PackageInfo info = shadowOf(AndroidHost.app().getPackageManager())
                .getInternalMutablePackageInfo(AndroidHost.app().getPackageName());
        // Undoes revoke by copying into an array one longer and putting BLUETOOTH_SCAN back at the
        // end before the grant is delivered.
        info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, info.requestedPermissions.length + 1);
        info.requestedPermissions[info.requestedPermissions.length - 1] = Manifest.permission.BLUETOOTH_SCAN;
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] {0, 0});
        Ui.settle();
        assertNotNull(activity.bleManager.service);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndTheSearchStartsWhenItIsOn() {
        AndroidHost.setBluetooth(false);
        MainActivity activity = Ui.start();
        assertEquals("Bluetooth is off. Turn it on?", Ui.dialogMessage());
        Ui.yes();
        // Compared as a plain string against the Bluetooth settings action.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", nextAction(activity));
        assertNull(activity.bleManager);

        AndroidHost.setBluetooth(true);
        // Bluetooth is turned on in the host and the state-change broadcast with STATE_ON is sent;
        // together they must create the manager and start scanning.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Ui.settle();
        assertNotNull(activity.bleManager.service);
        assertTrue(activity.bleManager.service.scanning);
        // The pair panel title shows that the search is running.
        assertEquals("Searching…", activity.mainView.blePairView.title.getText().toString());

        activity.bluetoothDialog.show();
        assertExits(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void withoutAnAdapterBleIsNotSupported() {
        // No adapter at all: only a toast, and no manager.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Ui.start();
        assertEquals("Bluetooth LE is not supported", ShadowToast.getTextOfLatestToast());
        assertNull(activity.bleManager);
    }

    @Test
    public void aNewPassDismissesTheDialogsOfTheLastOne() {
        AndroidHost.setLocation(false);
        MainActivity activity = Ui.start();
        assertTrue(activity.gpsDialog.isShowing());
        AndroidHost.setLocation(true);
        // A second onStart runs the checks again; the location dialog from the first pass must be
        // dismissed, and the now-passing checks must create the service.
        activity.onStart();
        Ui.settle();
        assertFalse(activity.gpsDialog.isShowing());
        assertNotNull(activity.bleManager.service);
    }

    @Test
    public void destroyUnregistersTheReceiversAndUnbindsTheService() {
        // setup goes through create, start and resume, so the receivers are registered before they
        // are checked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.settle();
        MainActivity activity = controller.get();
        ShadowApplication app = shadowOf(AndroidHost.app());
        // Receivers are matched by identity, so only this activity's own receiver counts.
        assertTrue(app.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == activity.bleReceiver));
        // Full teardown through pause and stop before destroy, as the system would run it.
        controller.pause().stop().destroy();
        assertFalse(app.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == activity.bleReceiver));
        assertFalse(app.getRegisteredReceivers().stream().anyMatch(
                w -> w.broadcastReceiver == activity.bleManager.bleReceiveHandler));
        // Robolectric records each unbound connection; the manager's connection must be among
        // them.
        assertTrue(app.getUnboundServiceConnections().contains(activity.bleManager.mServiceConnection));
        // a BleControl made while Bluetooth is off bound nothing, and ends without error
        AndroidHost.setBluetooth(false);
        new BleControl(activity, activity).destroy();
    }
}
