/*
 * Stand-in for the AndroidX list popup (not served under this name): its popup window (y), the
 * handler (u) and the resize runnable (q) that PopupTouchListener drives.
 */
package i;

import android.os.Handler;
import android.widget.PopupWindow;

public class n2 {
    public PopupWindow y;
    public Handler u;
    public Runnable q;
}
