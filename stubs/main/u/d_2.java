/*
 * Stand-in for an AndroidX resource helper (not served under this name): only its lock object is
 * read.
 */
package u;

public final class d_2 {
    public static final Object a = new Object();

    private d_2() {
    }
}
