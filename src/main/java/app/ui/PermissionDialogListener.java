/*
 * Answers the buttons of many app dialogs through one listener, and the type fixed at construction
 * picks the action. Several types cancel the dialog and end the process. Others open a system
 * settings screen, show a further message dialog, or change the remembered BLE device in the
 * activity's shared systemData and prefs. The default branch builds a PermissionPageUtils for the
 * app package and tries to open a permission screen specific to the maker reported by
 * Build.MANUFACTURER. Each branch cancels or dismisses the dialog.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.veltavo.drbtm2.BleService;
import com.veltavo.drbtm2.MainActivity;
import com.veltavo.drbtm2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    /* Selects which dialog this listener answers */
    public final int type;

    /**
     * Activity whose systemData, bleManager, prefs and mainView the branches read and change.
     */
    public final MainActivity activity;

    public PermissionDialogListener(MainActivity activity, int i) {
        this.type = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (this.type) {
            // Types 0, 2, 7, 9, 11 and 13 behave the same way: they cancel the dialog, then
            // System.exit(0) ends the whole process, not just this activity.
            case 0:
                dialog.cancel();
                System.exit(0);
                return;
            case 1:
                // Opens the system Bluetooth settings screen through its standard action string.
                activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                dialog.dismiss();
                return;
            case 2:
                dialog.cancel();
                System.exit(0);
                return;
            // Backs out of a pairing. It hides the pair panel, drops any live link and forgets its
            // device.
            case 3:
                activity.mainView.blePairView.setVisibility(View.INVISIBLE);
                BleService bleService = activity.bleManager.service;
                if (bleService != null) {
                    // The link is dropped only when a service exists; the last-device fields are
                    // cleared either way.
                    bleService.disconnect();
                }
                BleApp bleApp = activity.systemData;
                // With lastAddress null, ButtonClickListener's type 2 hide path is allowed to
                // restart scanning.
                bleApp.lastAddress = null;
                bleApp.lastName = null;
                dialog.dismiss();
                return;
            // Keeps the device of the live link as the current one. Only the in-memory fields
            // change here; nothing is written to prefs.
            case 4:
                BleApp bleApp2 = activity.systemData;
                bleApp2.deviceName = bleApp2.lastName;
                bleApp2.deviceAddress = bleApp2.lastAddress;
                dialog.dismiss();
                return;
            // Forgets the device completely: current and last fields are cleared first, so the
            // prefs calls below write null for both keys, which SharedPreferences treats as
            // removing them.
            case 5:
                BleApp bleApp3 = activity.systemData;
                bleApp3.deviceName = null;
                bleApp3.deviceAddress = null;
                bleApp3.lastAddress = null;
                bleApp3.lastName = null;
                SharedPreferences.Editor editEdit = activity.prefs.edit();
                editEdit.putString("bleDeviceAddr", activity.systemData.deviceAddress);
                editEdit.putString("bleDeviceName", activity.systemData.deviceName);
                // apply() stores the change in memory at once and writes it to disk in the
                // background.
                editEdit.apply();
                // Disconnects only when a manager exists and the connection flag is set, so an
                // idle app skips the call.
                if (activity.bleManager != null && activity.systemData.connection.connected) {
                    BleService bleService2 = activity.bleManager.service;
                    if (bleService2 != null) {
                        bleService2.disconnect();
                    }
                }
                dialog.dismiss();
                return;
            case 6:
                dialog.dismiss();
                return;
            case 7:
                dialog.cancel();
                System.exit(0);
                return;
            case 8:
                // Opens the system location settings screen.
                activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                dialog.dismiss();
                return;
            case 9:
                dialog.cancel();
                System.exit(0);
                return;
            case 10:
                // Types 10 and 12 both open a further message dialog that shows the
                // NeedBluetoothPermission text.
                MainActivity.showMessageDialog(activity, activity.getResources().getString(R.string.NeedBluetoothPermission));
                dialog.dismiss();
                return;
            case 11:
                dialog.cancel();
                System.exit(0);
                return;
            case 12:
                MainActivity.showMessageDialog(activity, activity.getResources().getString(R.string.NeedBluetoothPermission));
                dialog.dismiss();
                return;
            case 13:
                dialog.cancel();
                System.exit(0);
                return;
            // Manufacturer names match exactly and are case-sensitive, so "samsung" and "vivo"
            // must stay lower case. An unlisted maker, or a failed vendor launch, falls back to
            // openAppDetails().
            default:
                // The helper's packageName and activity fields are used directly by the branches
                // below to build and start the intents.
                PermissionPageUtils permissionPageUtils = new PermissionPageUtils(activity, activity.appPackageName);
                String manufacturer = Build.MANUFACTURER;
                Log.d("PermissionPageUtils", "jumpPermissionPage --- name : " + manufacturer);
                switch (manufacturer) {
                    case "Coolpad":
                        // Coolpad, OPPO and vivo each pass a fixed package name to openPackage.
                        permissionPageUtils.openPackage("com.yulong.android.security:remote");
                        break;
                    case "Xiaomi": {
                        // Reads the MIUI version to pick the matching permission editor
                        String rom = null;
                        BufferedReader reader = null;
                        try {
                            // Runs getprop as a child process and reads only its first output
                            // line; no output gives a null line, and an IOException leaves rom
                            // null, and both end in openAppDetails.
                            Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
                            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                            String line = reader.readLine();
                            reader.close();
                            rom = line;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block also closes the reader when readLine throws;
                            // closing a BufferedReader that is already closed has no effect.
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.d("PermissionPageUtils", "goMiaoMiMainager --- rom : " + rom);
                        Intent intent = new Intent();
                        // Only V6 to V9 map to an editor activity, and the two pairs differ only
                        // in the target class. Any other version, null included, calls
                        // openAppDetails(), and the break skips startActivityForResult.
                        if ("V6".equals(rom) || "V7".equals(rom)) {
                            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", permissionPageUtils.packageName);
                        } else if ("V8".equals(rom) || "V9".equals(rom)) {
                            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", permissionPageUtils.packageName);
                        } else {
                            permissionPageUtils.openAppDetails();
                            break;
                        }
                        // Request code 1 is the one used by each vendor launch in this switch.
                        permissionPageUtils.activity.startActivityForResult(intent, 1);
                        break;
                    }
                    // LG, Sony and HUAWEI catch any Exception from the launch and fall back to
                    // openAppDetails().
                    case "LG":
                        try {
                            // The package name is given as the intent action, and the explicit
                            // component picks the screen that opens.
                            Intent intent5 = new Intent(permissionPageUtils.packageName);
                            intent5.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity"));
                            permissionPageUtils.activity.startActivityForResult(intent5, 1);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                            permissionPageUtils.openAppDetails();
                        }
                        break;
                    case "OPPO":
                        permissionPageUtils.openPackage("com.coloros.safecenter");
                        break;
                    case "Sony":
                        try {
                            Intent intent6 = new Intent(permissionPageUtils.packageName);
                            intent6.setComponent(new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity"));
                            permissionPageUtils.activity.startActivityForResult(intent6, 1);
                        } catch (Exception e5) {
                            e5.printStackTrace();
                            permissionPageUtils.openAppDetails();
                        }
                        break;
                    case "vivo":
                        permissionPageUtils.openPackage("com.bairenkeji.icaller");
                        break;
                    case "Meizu":
                        try {
                            Intent intent2 = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            intent2.putExtra("packageName", permissionPageUtils.packageName);
                            permissionPageUtils.activity.startActivityForResult(intent2, 1);
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                            permissionPageUtils.openAppDetails();
                        }
                        break;
                    case "samsung":
                        permissionPageUtils.openAppDetails();
                        break;
                    case "HUAWEI":
                        try {
                            Intent intent3 = new Intent(permissionPageUtils.packageName);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent3.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
                            permissionPageUtils.activity.startActivityForResult(intent3, 1);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            permissionPageUtils.openAppDetails();
                        }
                        break;
                    default:
                        permissionPageUtils.openAppDetails();
                        break;
                }
                // Reached after every maker branch, fallbacks included.
                dialog.dismiss();
                return;
        }
    }
}
