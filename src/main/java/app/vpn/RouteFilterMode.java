/*
 * Four route filter modes, from NONE through FILTERED, as plain constants.
 */
package app.vpn;

public enum RouteFilterMode {
    NONE,
    VK_ONLY,
    AMINYX_ONLY,
    FILTERED
}
