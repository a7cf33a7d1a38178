package app.vpn

import java.net.URI
import java.net.URLEncoder

/** Makes a VLESS route variant: the same vless:// link on another port, SNI, gRPC service or path. */
object VlessRouteRewriter {
    fun withRoute(port: Int, configText: String, sni: String?, serviceName: String?, path: String?): String {
        val uri = runCatching { URI(configText.trim()) }.getOrNull() ?: return configText
        if (uri.scheme != "vless" || uri.host == null) return configText
        val params = LinkedHashMap<String, String>()
        // Pairs keep their order and raw encoding; a key without '=' maps to an empty value, and a
        // repeated key keeps its last value.
        uri.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach { params[it.substringBefore("=")] = it.substringAfter("=", "") }
        sni?.let { params["sni"] = encode(it) }
        serviceName?.let { params["serviceName"] = encode(it) }
        path?.let { params["path"] = encode(it) }
        val query = if (params.isEmpty()) "" else "?" + params.entries.joinToString("&") { "${it.key}=${it.value}" }
        val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
        return "vless://${uri.rawUserInfo}@${uri.host}:$port${uri.rawPath.orEmpty()}$query$fragment"
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
