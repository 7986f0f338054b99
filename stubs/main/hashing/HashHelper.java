/*
 * Stand-in for the AndroidX hash helper (not served under this name).
 */
package hashing;

import java.util.Objects;

public final class HashHelper {
    private HashHelper() {
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
