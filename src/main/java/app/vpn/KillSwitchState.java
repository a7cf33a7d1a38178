/*
 * Four kill-switch states, with UNKNOWN and NOT_ENFORCED besides OFF and ACTIVE.
 */
package app.vpn;

public enum KillSwitchState {
    OFF,
    UNKNOWN,
    NOT_ENFORCED,
    ACTIVE
}
