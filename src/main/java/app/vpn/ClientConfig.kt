package app.vpn

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The proxy core's JSON client config for a share link (tuic://, hysteria2:// or vless://): a SOCKS
 * inbound on 127.0.0.1:10810, the port XrayVpnIntents hands the service, and one outbound to the
 * link's server. [block] may adjust the config before it is written out.
 */
internal fun buildClientConfig(uri: String, logLevel: String = "info", block: JSONObject.() -> Unit): String {
    val link = URI(uri)
    val query = link.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
    val user = link.userInfo.orEmpty()
    val outbound = JSONObject().put("type", link.scheme).put("tag", "proxy").put("server", link.host).put("server_port", link.port)
    when (link.scheme) {
        "tuic" -> outbound.put("uuid", user.substringBefore(':')).put("password", user.substringAfter(':', ""))
            .put("congestion_control", query["congestion_control"] ?: "bbr")
        "hysteria2" -> {
            outbound.put("password", user)
            query["obfs"]?.let { outbound.put("obfs", JSONObject().put("type", it).put("password", query["obfs-password"].orEmpty())) }
        }
        "vless" -> {
            outbound.put("uuid", user).put("flow", query["flow"].orEmpty())
            query["type"]?.takeIf { it != "tcp" }?.let { type ->
                outbound.put("transport", JSONObject().put("type", type).put("service_name", query["serviceName"].orEmpty()).put("path", query["path"].orEmpty()))
            }
        }
        else -> throw IllegalArgumentException("Unsupported link: ${link.scheme}")
    }
    val tls = JSONObject().put("enabled", link.scheme != "vless" || query["security"] == "tls" || query["security"] == "reality")
    query["sni"]?.let { tls.put("server_name", it) }
    query["alpn"]?.let { tls.put("alpn", JSONArray(it.split(","))) }
    if (query["insecure"] == "1") tls.put("insecure", true)
    if (query["security"] == "reality") {
        tls.put("reality", JSONObject().put("enabled", true).put("public_key", query["pbk"].orEmpty()).put("short_id", query["sid"].orEmpty()))
    }
    outbound.put("tls", tls)
    val config = JSONObject()
        .put("log", JSONObject().put("level", logLevel))
        .put("inbounds", JSONArray().put(JSONObject().put("type", "socks").put("listen", "127.0.0.1").put("listen_port", 10810)))
        .put("outbounds", JSONArray().put(outbound))
    config.block()
    return config.toString()
}

// Percent-decoding only: a "+" in a key or password stays a "+".
private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

/** Config text helpers for the runners. */
object SmartStore {
    /** The client config for a config stored as a share link; [decode] first turns the stored text into the link. */
    fun decrypt(text: String, decode: (String) -> String): String = buildClientConfig(decode(text)) { }
}
