// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, a wireguard-android fork): the native
// Go backend can't run on the JVM/Robolectric, so this plain-Java version is written from its callers.
package org.amnezia.awg.backend;

/** A tunnel handle the app hands to {@link GoBackend}; told about every state change. */
public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State { DOWN, TOGGLE, UP }
}
