package factory;

import defaults.DefaultSource;
import source.Source;

import throwable.SuppressedExceptionHandler;

/**
 * Extension of {@link SuppressedExceptionHandler} that supplies a {@link DefaultSource}.
 */
public class DefaultFactory extends SuppressedExceptionHandler {

    /**
     * Returns a new {@link DefaultSource} on each call.
     */
    @Override
    public final Source createSource() {
        // A fresh instance on every call, so callers never share one source.
        return new DefaultSource();
    }
}
