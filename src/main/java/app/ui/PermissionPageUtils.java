/*
 * Starts a Settings page or another app's screen through the stored activity; openPackage falls
 * back to openAppDetails, so a package that is missing still opens a page.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens a permission page for the app of the activity, whose package name is packageName.
 */
public final class PermissionPageUtils {
    public final Activity activity;
    public final String packageName;

    public PermissionPageUtils(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    /**
     * Opens the app of the given package, the vendor's security centre; without it, this app's
     * details page.
     */
    public void openPackage(String pkg) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            openAppDetails();
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Opens this app's details page in Settings.
     */
    public void openAppDetails() {
        // The data is a package: URI built from this app's name, which the details action uses to
        // pick the app to show.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        activity.startActivity(intent);
    }
}
