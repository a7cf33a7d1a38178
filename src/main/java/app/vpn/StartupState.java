/*
 * Three startup outcomes, with a shared StartupListener and an atomic counter starting at zero.
 */
package app.vpn;

import java.util.concurrent.atomic.AtomicLong;

public enum StartupState {
    READY,
    FAILED,
    WAIT;

    public static final StartupListener listener = new StartupListener();
    public static final AtomicLong counter = new AtomicLong(0L);
}
