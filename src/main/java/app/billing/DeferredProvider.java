package app.billing;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

import app.vpn.ErrorReporter;
import com.drarirel.app.vpn.SmartConnectEngine;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Returns a value picked by selector, building a fresh object on every call. Any selector other
 * than 0 to 14 falls to the default branch.
 */
public final class DeferredProvider implements Function0 {

    public final int selector;

    public DeferredProvider(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        try {
            // Selectors 0–2 and 6–10 wrap false, 11 wraps true, 3 and 4 wrap "yearly", and 5 wraps
            // a null string.
            switch (selector) {
                case 0: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 1: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 2: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 3: {
                    String s = "yearly";
                    MutableState a0 = SnapshotStateKt.mutableStateOf(s, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 4: {
                    String s = "yearly";
                    MutableState a0 = SnapshotStateKt.mutableStateOf(s, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 5: {
                    String s = null;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(s, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 6: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 7: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 8: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 9: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 10: {
                    Boolean b = false;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 11: {
                    Boolean b = true;
                    MutableState a0 = SnapshotStateKt.mutableStateOf(b, SnapshotStateKt.structuralEqualityPolicy());
                    return a0;
                }
                case 12: {
                    Lazy lRef = ErrorReporter.instance;
                    return null;
                }
                case 13: {
                    OkHttpClient.Builder tB = new OkHttpClient.Builder(); TimeUnit sS = TimeUnit.SECONDS; tB.connectTimeout(4L, sS); tB.readTimeout(6L, sS); OkHttpClient cl = tB.build();
                    // The endpoint host is an IP literal, so reaching it needs no earlier name
                    // lookup.
                    HttpUrl gQ = HttpUrl.get(System.getProperty("drarirel.doh.url", "https://8.8.8.8/dns-query"));
                    // getByName on an IP literal only parses the text and sends no DNS query. It
                    // still declares UnknownHostException, which reaches rethrow below.
                    List dN = CollectionsKt.listOf(new InetAddress[]{
                            InetAddress.getByName("8.8.8.8"),
                            InetAddress.getByName("8.8.4.4"),
                            InetAddress.getByName("1.1.1.1")
                    });
                    // Each call builds its own client and resolver, and nothing here caches them.
                    DnsOverHttps dns = new DnsOverHttps.Builder().client(cl).url(gQ).bootstrapDnsHosts(dN).includeIPv6(false).build();
                    return dns;
                }
                case 14: {
                    return SmartConnectEngine.isInitialized();
                }
                default: {
                    return SmartConnectEngine.initFlag();
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves invoke() as the same object, unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as UnknownHostException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
