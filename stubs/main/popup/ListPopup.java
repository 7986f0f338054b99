/*
 * Stand-in for the AndroidX list popup (not served under this name): its popup window, the
 * handler and the resize runnable that PopupTouchListener drives.
 */
package popup;

import android.os.Handler;
import android.widget.PopupWindow;

public class ListPopup {
    public PopupWindow window;
    public Handler handler;
    public Runnable resizeRunnable;
}
