/*
 * Builds one value on demand, chosen by selector. Selectors 0 to 11 create a fresh Compose
 * MutableState with structural equality, and 12 returns null. 13 assembles a DNS-over-HTTPS
 * resolver, 14 returns SmartConnectEngine.isInitialized(), and every other value returns
 * SmartConnectEngine.initFlag(). Callers must know which selector they hold to cast the Object
 * result. Any Throwable raised while building, including checked ones from address parsing, passes
 * out unchanged.
 */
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

public final class DeferredProvider implements Function0 {

    /**
     * Fixed at construction, so one instance always yields the same kind of value; cases 0 to 11
     * and 13 build a new object on each invoke().
     */
    public final int selector;

    public DeferredProvider(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        try {
            switch (selector) {
                case 0: {
                    // With structural equality, writing an equal value, such as false over false,
                    // does not count as a change for recomposition.
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 1: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 2: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 3: {
                    // Cases 3 and 4 start at "yearly", case 5 at null and case 11 at true; the
                    // rest start at false.
                    return SnapshotStateKt.mutableStateOf("yearly", SnapshotStateKt.structuralEqualityPolicy());
                }
                case 4: {
                    return SnapshotStateKt.mutableStateOf("yearly", SnapshotStateKt.structuralEqualityPolicy());
                }
                case 5: {
                    return SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 6: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 7: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 8: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 9: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 10: {
                    return SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 11: {
                    return SnapshotStateKt.mutableStateOf(true, SnapshotStateKt.structuralEqualityPolicy());
                }
                case 12: {
                    Lazy reporter = ErrorReporter.instance;
                    return null;
                }
                case 13: {
                    // Connect and read timeouts of 4 and 6 seconds apply to the DoH HTTP calls
                    // made through this client.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder(); builder.connectTimeout(4L, TimeUnit.SECONDS); builder.readTimeout(6L, TimeUnit.SECONDS); OkHttpClient client = builder.build();
                    // The endpoint can be overridden through the drarirel.doh.url system property;
                    // HttpUrl.get throws IllegalArgumentException if the string is not a valid
                    // http or https URL.
                    HttpUrl dohUrl = HttpUrl.get(System.getProperty("drarirel.doh.url", "https://8.8.8.8/dns-query"));
                    // The bootstrap hosts are IP literals, so InetAddress.getByName returns them
                    // without a lookup and the resolver can reach its endpoint before DNS works.
                    List bootstrapHosts = CollectionsKt.listOf(new InetAddress[]{
                            InetAddress.getByName("8.8.8.8"),
                            InetAddress.getByName("8.8.4.4"),
                            InetAddress.getByName("1.1.1.1")
                    });
                    // includeIPv6(false) limits answers to IPv4 addresses.
                    return new DnsOverHttps.Builder().client(client).url(dohUrl).bootstrapDnsHosts(bootstrapHosts).includeIPv6(false).build();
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
        // The cast to T is erased at runtime, so no check happens and the original Throwable
        // propagates; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
