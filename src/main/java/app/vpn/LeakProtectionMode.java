/*
 * Four leak-protection modes: OFF, STRICT, PREFERRED and PICKED.
 */
package app.vpn;

public enum LeakProtectionMode {
    OFF,
    STRICT,
    PREFERRED,
    PICKED
}
