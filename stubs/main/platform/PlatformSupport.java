/*
 * Stand-in for the Kotlin platform implementations (not served under this name): how a
 * suppressed exception is attached, and which random source is the default.
 */
package platform;

import defaults.DefaultSource;
import source.Source;

public abstract class PlatformSupport {

    public abstract void addSuppressed(Throwable cause, Throwable exception);

    public Source createSource() {
        return new DefaultSource();
    }
}
