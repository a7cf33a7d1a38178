/*
 * Parses the backend's bypass answer into a list of domain names; a missing domains array gives an
 * empty list.
 */
package app.bypass

import org.json.JSONObject

/** Domains that are routed around the tunnel. */
data class BypassList(val domains: List<String>) {
    companion object {
        fun fromJson(json: JSONObject): BypassList {
            val domains = json.optJSONArray("domains")
            return BypassList((0 until (domains?.length() ?: 0)).map { domains!!.getString(it) })
        }
    }
}
