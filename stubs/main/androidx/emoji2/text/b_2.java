/*
 * Stand-in for an AndroidX text helper (not served under this name): starts and builds the
 * platform's PrecomputedText.Params.
 */
package androidx.emoji2.text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public final class b_2 {
    private b_2() {
    }

    public static PrecomputedText.Params.Builder f(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static PrecomputedText.Params l(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
