package app.vpn

/** The VPN service's state, process-wide. The order matters: observers switch on the ordinal. */
enum class ConnectionState { Disconnected, Connecting, Connected, Reconnecting, Failed }
