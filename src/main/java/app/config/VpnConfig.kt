package app.config

import app.vpn.VpnProtocol

/** A tunnel config the user brings in: a wg-quick text for WireGuard or AmneziaWG. */
data class VpnConfig(val name: String, val protocol: VpnProtocol, val text: String)
