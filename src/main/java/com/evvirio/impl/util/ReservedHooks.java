package com.evvirio.impl.util;

/**
 * The enabled flag is false and no method reads it. init and release are the only public entry
 * points.
 */
public final class ReservedHooks {
    private static final boolean enabled = false;

    // All methods are no-op stubs.
    public static void init() {}
    private static void sync() {}
    private static void flush() {}
    private static void reset() {}
    public static void release() {}
}
