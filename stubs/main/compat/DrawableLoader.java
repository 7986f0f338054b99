/*
 * Stand-in for an AndroidX compat drawable helper (not served under this name): loads a drawable
 * through content.DrawableLoader.
 */
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {
    private DrawableLoader() {
    }

    public static Drawable load(Context context, int id) {
        return content.DrawableLoader.getDrawable(context, id);
    }
}
