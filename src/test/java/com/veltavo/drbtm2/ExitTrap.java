/*
 * Test helper that catches System.exit: while it is the security manager, an exit throws Exit with
 * the status instead of ending the JVM, and every other permission check passes. Opened in
 * try-with-resources, close puts the earlier manager back.
 */
package com.veltavo.drbtm2;

import java.security.Permission;

/**
 * Stops System.exit in a test: the call throws Exit instead of ending the JVM.
 */
@SuppressWarnings("removal")
public final class ExitTrap extends SecurityManager implements AutoCloseable {
    public static final class Exit extends SecurityException {
        public final int status;

        Exit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /**
     * Field initializers run before the constructor body, so this captures the manager in place
     * before this one installs itself.
     */
    private final SecurityManager previous = System.getSecurityManager();

    public ExitTrap() {
        System.setSecurityManager(this);
    }

    @Override
    public void checkExit(int status) {
        // The status travels in the exception, so a test can assert which code was asked for.
        throw new Exit(status);
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
    }

    @Override
    public void close() {
        System.setSecurityManager(previous);
    }
}
