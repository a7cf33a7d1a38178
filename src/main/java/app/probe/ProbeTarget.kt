package app.probe

import app.connect.ServerEntry

/** One server to probe over one transport; the server's location holds its probe endpoint "host:port". */
data class ProbeTarget(val server: ServerEntry, val transport: String) {
    val host: String? get() = server.location.substringBeforeLast(':', "").ifEmpty { null }
    val port: Int? get() = server.location.substringAfterLast(':', "").toIntOrNull()
}

/** The transports a probe can measure. */
object ProbeTransports {
    val supported = setOf("tcp", "udp")
}
