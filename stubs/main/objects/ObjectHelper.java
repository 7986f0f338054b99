/*
 * Stand-in for the AndroidX equality helper (not served under this name); null equals only null.
 */
package objects;

import java.util.Objects;

public final class ObjectHelper {
    private ObjectHelper() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
