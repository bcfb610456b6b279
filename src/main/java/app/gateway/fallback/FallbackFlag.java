/*
 * One process-wide flag, kept in a static AtomicBoolean that starts as false.
 */
package app.gateway.fallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether the host being tried is reached by direct ip connect.
 */
public class FallbackFlag {

    public static final AtomicBoolean ipConnectFlag = new AtomicBoolean();
}
