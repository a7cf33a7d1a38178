/*
 * Records what went wrong in a connection attempt: DiagnosticsCollector seeds a Params record with
 * the network and carrier, DiagClassifier and parseFailure sort failure text into buckets and
 * codes, and DiagLog appends attempt and config-fetch failures as JSON lines to one file. Each
 * written line gets an "at" field in epoch milliseconds.
 */
package com.drarirel.app.diagnostics

import android.content.Context
import app.connect.ServerProfile
import app.vpn.ConnectionHealth
import app.vpn.NetworkType
import app.vpn.OperatorNameReader
import org.json.JSONObject
import vkturn.VkTurnParams
import java.io.File

/** Builds the diagnostics record of a connection attempt. */
class DiagnosticsCollector(private val context: Context, private val carrier: OperatorNameReader) {

    /** One attempt's diagnostics; the engine fills in what it knows. */
    data class Params(
        val network: NetworkType? = null,
        val networkType: String? = null,
        val carrier: String? = null,
        val reason: String? = null,
        val cause: String? = null,
        val probeEndpoint: String? = null,
        val probeElapsedMs: Long? = null,
        val handshakeTimeMs: Long? = null,
        val serverHost: String? = null,
        val serverPort: Int? = null,
        val health: String? = null,
        val mtu: Int? = null,
        val runnerStartMs: Long? = null,
        val healthCheckMs: Long? = null,
        val httpStatus: Int? = null,
        val bytesIn: Long? = null,
        val bytesOut: Long? = null,
        val emergency: Boolean = false,
        val errorCode: String? = null,
        val vk: VkTurnParams? = null,
    )

    /**
     * networkType is the enum constant's name in lower case, and the carrier name is read afresh
     * on each call.
     */
    fun baseParams(network: NetworkType): Params =
        Params(network = network, networkType = network.name.lowercase(), carrier = carrier.readOperatorName())
}

/** How an engine start failed: a reason bucket and a finer cause. */
data class EngineStartClass(val bucket: String, val cause: String)

object DiagClassifier {
    /**
     * Matching is on lower-cased substrings and the first matching branch wins: "VPN permission
     * denied" gives permission/vpn_denied, "Handshake timed out" gives engine_start/timeout, and
     * null or blank text gives null.
     */
    fun classifyEngineStart(error: String?): EngineStartClass? {
        if (error.isNullOrBlank()) return null
        val text = error.lowercase()
        return when {
            "vpn_denied" in text || "permission" in text -> EngineStartClass("permission", "vpn_denied")
            "timeout" in text || "timed out" in text -> EngineStartClass("engine_start", "timeout")
            "config" in text -> EngineStartClass("engine_start", "bad_config")
            else -> EngineStartClass("engine_start", "other")
        }
    }
}

/** A failure text split into its leading code ("vpn_denied: ...") and the rest. */
data class ParsedFailure(val code: String?, val message: String?)

fun parseFailure(detail: String?): ParsedFailure {
    /**
     * The code is the trimmed text before the first colon, kept only when it is lower-case letters
     * and underscores: "vpn_denied: no consent" gives vpn_denied, while text with no colon yields
     * an empty prefix and so a null code. The message is always the whole detail, code included.
     */
    val code = detail?.substringBefore(':', "")?.trim()?.takeIf { it.matches(Regex("[a-z_]+")) }
    return ParsedFailure(code, detail)
}

/** Appends failed attempts, one JSON object per line, to diag/attempts.log under [dir]. */
class DiagLog private constructor(private val file: File) {

    /**
     * The error falls back to the exception's simple class name when it has no message.
     */
    fun recordConfigFetchFailure(serverId: String, protocol: String, error: Exception, elapsedMs: Long) =
        append(JSONObject().put("event", "config_fetch_failed").put("server_id", serverId).put("protocol", protocol)
            .put("error", error.message ?: error.javaClass.simpleName).put("elapsed_ms", elapsedMs))

    /**
     * When detail is null, or one of its fields is, org.json drops that key instead of writing a
     * null.
     */
    fun recordFailure(profile: ServerProfile, result: ConnectionHealth, detail: DiagnosticsCollector.Params?) =
        append(JSONObject().put("event", "attempt_failed").put("server_id", profile.config.serverId).put("profile", profile.name)
            .put("health", result.name).put("reason", detail?.reason).put("cause", detail?.cause).put("network", detail?.networkType))

    /**
     * Only calls on the same DiagLog are serialized, since forDir makes a new instance each time;
     * mkdirs creates the diag folder on first write.
     */
    @Synchronized
    private fun append(json: JSONObject) {
        file.parentFile?.mkdirs()
        file.appendText(json.put("at", System.currentTimeMillis()).toString() + "\n")
    }

    companion object {
        fun forDir(dir: File): DiagLog = DiagLog(File(dir, "diag/attempts.log"))
    }
}
