package app.vpn

/**
 * What VpnConnectionManager.requestConnect did with a request: Ignored (already connecting or
 * connected), Rejected (no subscription or no VPN consent) or Started.
 */
class StartupListener {
    companion object {
        @JvmField
        val Ignored = StartupListener()

        @JvmField
        val Rejected = StartupListener()

        @JvmField
        val Started = StartupListener()
    }
}
