/*
 * Stand-in for an AndroidX drawable helper (not served under this name): loads a drawable through
 * content.DrawableLoader.
 */
package u;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class b_2 {
    private b_2() {
    }

    public static Drawable b(Context context, int id) {
        return content.DrawableLoader.getDrawable(context, id);
    }
}
