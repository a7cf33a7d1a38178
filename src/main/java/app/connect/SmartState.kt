package app.connect

import app.vpn.NetworkType

/** The last server that worked on one network type, as SmartConnectStore stores it. */
data class SmartState(
    val networkType: NetworkType,
    val serverId: String,
    val protocol: String,
    val serverName: String?,
    val connectTime: Int?,
    val timestamp: Long,
    val profileId: String?,
    val transport: String?,
    val port: Int?,
    val mtu: Int?,
    val peer: String?,
    val source: String?,
)
