package app.dns

import android.content.Context
import okhttp3.Dns

/** The system's own resolver, the second choice after DNS-over-HTTPS. */
class DnsResolverProvider(context: Context) {
    fun resolver(): Dns = Dns.SYSTEM
}
