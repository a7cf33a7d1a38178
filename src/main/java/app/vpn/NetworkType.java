/*
 * Kinds of active network: Wi-Fi, cellular, other, or none at all.
 */
package app.vpn;

public enum NetworkType {
    WIFI,
    CELLULAR,
    OTHER,
    NONE
}
