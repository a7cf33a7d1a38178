package app.vpn;

import app.connect.ConnectionPrefs;

/** What the VPN service takes from the singleton component. */
public interface VpnServiceEntryPoint {
    ConnectionPrefs preferences();
}
