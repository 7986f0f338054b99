/*
 * Stand-in for the AndroidX permission request helper (not served under this name): asks the
 * activity for the permissions; the answer comes to its onRequestPermissionsResult.
 */
package permission;

import android.app.Activity;

public final class PermissionRequester {
    private PermissionRequester() {
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
