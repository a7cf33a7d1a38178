package app.vpn;

import java.util.LinkedHashMap;

/**
 * Lists two download test URLs and two named sites to probe, Instagram and YouTube.
 */
public final class NetworkProbeConfig {

    static {
        w4.m_2.q(new String[]{"https://speed.cloudflare.com/__down?bytes=10000000", "https://proof.ovh.net/files/10Mb.dat"});
        v4.h_2[] probeHosts = {new v4.h_2("Instagram", "https://www.instagram.com/"), new v4.h_2("YouTube", "https://www.youtube.com/")};
        w4.x_2.h(new LinkedHashMap<>(w4.x_2.d(2)), probeHosts);
    }
}
