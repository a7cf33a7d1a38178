package app.hints

/**
 * Per-server tuning the backend sends beside a config: the ports, MTUs and VLESS routes the
 * engine may try. Each list is comma-separated, as the engine splits it.
 */
data class ConnectHints(
    val portOptions: String? = null,
    val mtuOptions: String? = null,
    val routeOptions: String? = null,
) {
    /** The hints under the keys the engine reads from ProtocolConfig.extra. */
    fun asMap(): Map<String, String> = buildMap {
        portOptions?.let { put("port_options", it) }
        mtuOptions?.let { put("mtu_options", it) }
        routeOptions?.let { put("route_options", it) }
    }
}
