package app.vpn

import app.connect.EmergencyCandidate

/** Emergency order on cellular after VLESS failed: XHTTP, then AmneziaWG, then Reality, then the rest. */
class EmergencyOrderComparator : Comparator<EmergencyCandidate> {
    override fun compare(a: EmergencyCandidate, b: EmergencyCandidate): Int = rank(a) - rank(b)

    private fun rank(candidate: EmergencyCandidate): Int {
        val config = candidate.config
        val text = config.configText
        return when {
            config.protocol == VpnProtocol.VLESS && "type=xhttp" in text -> 0
            config.protocol == VpnProtocol.AmneziaWG -> 1
            config.protocol == VpnProtocol.VLESS && "security=reality" in text -> 2
            else -> 3
        }
    }
}
