/*
 * Stand-in for the AndroidX context-available listener that MainActivity adds (not served under
 * this name); it only keeps its activity.
 */
package base;

import android.app.Activity;

public final class ContextAvailableListener {
    public final Activity activity;

    public ContextAvailableListener(Activity activity) {
        this.activity = activity;
    }
}
