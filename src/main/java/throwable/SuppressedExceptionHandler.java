package throwable;

import androidx.lifecycle.i0_2;

import platform.PlatformSupport;

/**
 * Implementation of {@link PlatformSupport} that attaches an exception as suppressed to its cause.
 */
public class SuppressedExceptionHandler extends PlatformSupport {
    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {
        // Both arguments are checked before use, ahead of attaching anything.
        i0_2.g(cause, "cause");
        i0_2.g(exception, "exception");
        // Throwable.addSuppressed throws if exception is null or is cause itself.
        cause.addSuppressed(exception);
    }
}
