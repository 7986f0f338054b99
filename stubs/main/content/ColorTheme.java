/*
 * Stand-in for an AndroidX resource helper (not served under this name): loads a drawable through
 * content.DrawableLoader.
 */
package content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ColorTheme {
    private ColorTheme() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return DrawableLoader.getDrawable(context, id);
    }
}
