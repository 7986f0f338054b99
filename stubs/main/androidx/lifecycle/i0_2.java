/*
 * Stand-in for the Kotlin parameter check (not served under this name): a null parameter throws
 * NullPointerException naming it.
 */
package androidx.lifecycle;

public final class i0_2 {
    private i0_2() {
    }

    public static void g(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("parameter " + name + " must not be null");
        }
    }
}
