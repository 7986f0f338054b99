/*
 * Stand-in for the Kotlin random source type (not served under this name); nothing calls its
 * members.
 */
package source;

public abstract class Source {
}
