/*
 * Stand-in for the AndroidX compat seek bar (not served under this name): a plain SeekBar.
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarBase extends SeekBar {
    public SeekBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
