/*
 * At class load the static block builds a two-address probe list and a two-entry name-to-address
 * map in a LinkedHashMap, sized by mapCapacity(2) and keeping insertion order.
 */
package app.vpn;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;

public final class NetworkProbeConfig {

    static {
        CollectionsKt.listOf(new String[]{"https://speed.cloudflare.com/__down?bytes=10000000", "https://proof.ovh.net/files/10Mb.dat"});
        Pair[] probeHosts = {new Pair("Instagram", "https://www.instagram.com/"), new Pair("YouTube", "https://www.youtube.com/")};
        MapsKt.putAll(new LinkedHashMap<>(MapsKt.mapCapacity(2)), probeHosts);
    }
}
