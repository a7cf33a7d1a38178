/*
 * Enumerates seven vendor constants, the last one being GENERIC.
 */
package app.vpn;

public enum OemVendor {
    XIAOMI,
    HUAWEI,
    OPPO,
    VIVO,
    SAMSUNG,
    REALME,
    GENERIC;

    OemVendor() {
    }
}
