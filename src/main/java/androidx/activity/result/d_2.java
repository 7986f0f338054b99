package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens a permission page for the app: c is the activity, d the app's package name.
 */
public final class d_2 {
    public final Object c;
    public final Object d;

    public d_2(Activity activity, String packageName) {
        this.c = activity;
        this.d = packageName;
    }

    /**
     * Opens the app of the given package, the vendor's security centre; without it, this app's
     * details page.
     */
    public void f(String pkg) {
        Activity activity = (Activity) c;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            u();
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Opens this app's details page in Settings.
     */
    public void u() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", (String) d, null));
        ((Activity) c).startActivity(intent);
    }
}
