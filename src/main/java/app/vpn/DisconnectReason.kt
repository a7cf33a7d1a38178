package app.vpn

/** Why the connection manager ends a session. */
enum class DisconnectReason { UserStop, TransportFailure, AuthExpired, SystemRevoke, Explicit, EntitlementLost }
