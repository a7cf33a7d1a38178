/*
 * Five stop reasons, from UserStop through RunnerRotation; ordinals follow this order.
 */
package app.vpn;

public enum StopReason {
    UserStop,
    SystemRevoke,
    EntitlementLost,
    Reconnect,
    RunnerRotation
}
