package app.vpn

/** Diagnostic view of the last connection attempt, shown in the UI's debug panel. */
data class DebugInfo(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val error: String? = null,
    val state: String? = null,
    val protocol: VpnProtocol? = null,
    val message: String? = null,
    val lastErrorDetail: String? = null,
    val tunnelStats: String? = null,
) {
    /** The same info with the error cleared, for Java callers that cannot name copy's arguments. */
    fun withoutError(): DebugInfo = copy(error = null)
}
