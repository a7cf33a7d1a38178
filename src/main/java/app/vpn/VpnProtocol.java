/*
 * The seven tunnel protocols; ProtocolConfig.copy$default keeps or replaces one.
 */
package app.vpn;

public enum VpnProtocol {
    WireGuard,
    AmneziaWG,
    VLESS,
    Hysteria2,
    TUIC,
    Aminyx,
    VkTurn
}
