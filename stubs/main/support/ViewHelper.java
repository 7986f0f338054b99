/*
 * Stand-in for an AndroidX view helper (not served under this name); it only keeps its view.
 */
package support;

import android.view.View;

public final class ViewHelper {
    public final View view;

    public ViewHelper(View view) {
        this.view = view;
    }
}
