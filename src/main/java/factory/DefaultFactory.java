package factory;

import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

import throwable.SuppressedExceptionHandler;

/**
 * Extension of {@link SuppressedExceptionHandler} that supplies a
 * {@link PlatformThreadLocalRandom}.
 */
public class DefaultFactory extends SuppressedExceptionHandler {

    /**
     * Returns a new {@link PlatformThreadLocalRandom} on each call.
     */
    @Override
    public final Random defaultPlatformRandom() {
        // A fresh instance on every call, so callers never share one source.
        return new PlatformThreadLocalRandom();
    }
}
