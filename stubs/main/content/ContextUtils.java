/*
 * Stand-in for the AndroidX context helper (not served under this name): checks a permission of
 * this process.
 */
package content;

import android.content.Context;
import android.os.Process;

public final class ContextUtils {
    public static final Object lock = new Object();

    private ContextUtils() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
