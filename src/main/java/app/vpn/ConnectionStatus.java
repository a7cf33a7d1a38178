/*
 * Three connection states; SurfaceState carries one as its status.
 */
package app.vpn;

public enum ConnectionStatus {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
