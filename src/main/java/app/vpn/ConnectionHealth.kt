package app.vpn

/** The verdict on one connection attempt. The order matters: penalties are looked up by ordinal. */
enum class ConnectionHealth {
    Healthy, DeadHandshake, NoInternet, HealthProbePlatform, NoTraffic, DeadDataPath;

    fun describe(): String = when (this) {
        Healthy -> "tunnel healthy"
        DeadHandshake -> "no handshake with the server"
        NoInternet -> "tunnel up but no internet through it"
        HealthProbePlatform -> "health probe blocked on this network"
        NoTraffic -> "no traffic through the tunnel"
        DeadDataPath -> "handshake but no data path"
    }
}
