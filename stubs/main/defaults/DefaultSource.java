/*
 * Stand-in for the Kotlin default random source (not served under this name); nothing calls its
 * members.
 */
package defaults;

import source.Source;

public class DefaultSource extends Source {
}
