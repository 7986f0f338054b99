/*
 * Stand-in for the AndroidX saved-state provider that MainActivity registers (not served under
 * this name); it only keeps its activity.
 */
package base;

import android.app.Activity;

public final class SavedStateProvider {
    public final Activity activity;

    public SavedStateProvider(Activity activity) {
        this.activity = activity;
    }
}
