/*
 * Times a plain TCP connect to the target's host and port and turns it into a Working or Failed
 * result.
 */
package app.probe

import android.content.Context
import okhttp3.OkHttpClient
import java.net.InetSocketAddress
import java.net.Socket

/** Measures how long a server's probe endpoint takes to accept a connection. */
class ProbeRunner(context: Context, client: OkHttpClient) {
    fun probe(target: ProbeTarget, timeoutMs: Int = 3000): ProbeResult {
        val started = System.currentTimeMillis()
        val host = target.host
        val port = target.port
        // A missing endpoint, a refused connect or a timeout past timeoutMs all leave latency
        // null, which makes the result Failed.
        val latency = if (host == null || port == null) null else runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            (System.currentTimeMillis() - started).toInt()
        }.getOrNull()
        val status = if (latency != null) ProbeStatus.Working else ProbeStatus.Failed
        return ProbeResult(target.transport, status, latency, started, "")
    }
}
