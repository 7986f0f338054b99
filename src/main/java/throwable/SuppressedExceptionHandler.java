package throwable;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

/**
 * Implementation of {@link PlatformImplementations} that attaches an exception as suppressed to its
 * cause.
 */
public class SuppressedExceptionHandler extends PlatformImplementations {
    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {
        // Both arguments are checked before use, ahead of attaching anything.
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed throws if exception is null or is cause itself.
        cause.addSuppressed(exception);
    }
}
