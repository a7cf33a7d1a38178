// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, a wireguard-android fork): the native
// Go backend can't run on the JVM/Robolectric, so this plain-Java version is written from its callers.
package org.amnezia.awg.config;

/** Thrown by {@link Config#parse} for malformed config text; the message names the problem. */
public class BadConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadConfigException(String message) {
        super(message);
    }

    public BadConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
