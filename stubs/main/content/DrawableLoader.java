/*
 * Stand-in for the AndroidX drawable helper (not served under this name). It loads a drawable
 * resource through the context's theme; the other drawable helper names in stubs/ call it.
 */
package content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {
    public static final Object lock = new Object();

    private DrawableLoader() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
