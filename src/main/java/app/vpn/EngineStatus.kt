package app.vpn

/**
 * What the smart connect engine is doing, for the UI: Idle, Connecting (ConnectingState),
 * Connected (ConnectedState), a failure with its message, or Disconnected.
 */
abstract class EngineStatus {
    object Idle : EngineStatus()

    object Disconnected : EngineStatus()
}

/** The engine gave up; [needsPermission] is set when the user must still allow the VPN. */
data class ConnectFailed(val message: String, val needsPermission: Boolean) : EngineStatus()
