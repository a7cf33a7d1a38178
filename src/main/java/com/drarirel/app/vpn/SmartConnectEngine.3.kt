package com.drarirel.app.vpn

import kotlin.jvm.internal.Ref
import android.content.Context
import android.provider.Settings
import android.util.Log
import config.ProfileSource
import app.connect.VpnConfigRepository
import diag.DiagCollector
import diag.DiagLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import serverlist.ServerListParser
import vkclient.VkTurnResolver
import vkturn.VkServer
import vkturn.VkTurnParams
import vpncore.ConnectFailed
import vpncore.ConnectPlan
import vpncore.ConnectTier
import app.vpn.ConnectionState
import vpncore.EngineStatus
import app.vpn.OperatorNameReader
import app.vpn.ProtocolConfig
import app.vpn.ProtocolRunner
import app.vpn.VpnProtocol

class SmartConnectEngine(
    private val appContext: Context,
    val configRepo: VpnConfigRepository,
    private val carrierProvider: OperatorNameReader,
    private val runners: Map<String, ProtocolRunner>,
    private val _status: MutableStateFlow<EngineStatus>,
) {
    private var currentVk: VkTurnParams? = null

    private val diagCollector by lazy { DiagCollector(appContext, carrierProvider) }

    private val diagLog by lazy { DiagLog.forDir(appContext.filesDir) }

    /**
     * Tries the VK TURN servers one by one, taken from the cached server list
     * when [cacheOnly] is set, else freshly fetched. Returns true as soon as
     * one of them connects.
     */
    private suspend fun tryVkTurnTierFull(
        protocolLocked: Boolean,
        plan: ConnectPlan,
        attempts: Ref.IntRef,
        label: String,
        aborted: Ref.LongRef,
        lastFailure: Ref.BooleanRef,
        lastProtocol: Ref.BooleanRef,
        triedKeys: Set<String>,
        userInitiated: Boolean,
        tier: ConnectTier,
        winner: Ref.BooleanRef,
        cacheOnly: Boolean,
    ): Boolean {
        // The VK tier is skipped when the account is locked to a protocol and the plan is not
        // VK_ONLY, or when no "vkturn" runner is registered.
        if ((protocolLocked && plan != ConnectPlan.VK_ONLY) || runners["vkturn"] == null) return false
        var servers: List<VkServer> = if (cacheOnly) {
            val json = configRepo.store.prefs.getString("servers_json", null)
            // A missing or blank stored list is passed to the parser as null rather than as an
            // empty string.
            ServerListParser.parseVkServers(if (json == null || json.isBlank()) null else json)
        } else {
            // Any fetch failure becomes an empty list, so this tier returns false instead of
            // throwing.
            runCatching { configRepo.fetchVkServers() }.getOrDefault(emptyList())
        }
        // VK_ONLY keeps the listed server order; other plans shuffle it on every call.
        if (plan != ConnectPlan.VK_ONLY) {
            servers = servers.shuffled()
        }
        if (servers.isEmpty()) return false
        Log.i(TAG, "PHASE_VK cacheOnly=$cacheOnly try=${servers.map { it.id }}")
        // A null, blank or unreadable Android ID falls back to "unknown".
        val deviceId = runCatching { Settings.Secure.getString(appContext.contentResolver, "android_id") }
            .getOrNull()
            ?.takeIf { !it.isBlank() }
            ?: "unknown"
        var index = 0
        for (server in servers) {
            // The index is 1-based and also counts servers whose resolve failed. With 3 servers
            // where the first fails, the second is reported as 2 of 3.
            index++
            // The attempt budget is shared with the rest of the connect chain.
            if (attempts.element >= 6) return false
            // A server that fails to resolve is skipped here without any further check against the
            // attempt budget.
            val vkConfig = runCatching {
                VkTurnResolver.resolve(10811, server.peer, server.vkLink, server.password, deviceId)
            }.getOrNull() ?: continue
            val configJson = JSONObject()
                .put("peer", vkConfig.peer)
                .put("vk_links", JSONArray(vkConfig.vkLinks))
                .put("password", vkConfig.password)
                .put("device_id", vkConfig.deviceId)
                .put("local_socks_port", vkConfig.localSocksPort)
                .toString()
            val config = ProtocolConfig(
                server.id,
                server.name,
                configJson,
                VpnProtocol.VkTurn,
                mapOf("vkturn" to "true"),
            )
            val profile = configRepo.toProfile(config, ProfileSource.Network)
            // currentVk is non-null only while this profile is being tried.
            currentVk = VkTurnParams(index, servers.size, cacheOnly, cacheOnly, false)
            // The finally block clears currentVk even if tryProfile throws or is cancelled, so the
            // VK parameters never leak into a later attempt.
            try {
                if (tryProfile(
                        label, aborted, attempts, lastFailure, lastProtocol, triedKeys,
                        userInitiated, tier, winner, profile,
                    )
                ) {
                    return true
                }
            } finally {
                currentVk = null
            }
        }
        return false
    }

    /** Reports that the only protocol enabled for the account failed; always returns false. */
    private fun failLocked(protocolName: String): Boolean {
        Log.w(TAG, "PROTOCOL_LOCK: $protocolName did not connect; staying disconnected")
        DrariRelService.updateState(ConnectionState.Failed)
        _status.value = ConnectFailed(
            "Для вашего аккаунта включён только $protocolName, и он сейчас не подключился. Попробуйте ещё раз или напишите в поддержку",
            false,
        )
        return false
    }

    /** Reports a denied VPN permission; always returns false. */
    private fun failNoVpnConsent(where: String): Boolean {
        Log.w(TAG, "NO_VPN_CONSENT ($where): chain aborted, nothing booked against servers, emergency skipped")
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            running = false,
            lastError = "VPN permission denied",
            tunStatus = "not started",
        )
        DrariRelService.updateState(ConnectionState.Failed)
        _status.value = ConnectFailed("Нужно разрешение на VPN", true)
        return false
    }

    /** Reports an inactive subscription; always returns false. */
    private fun failPaywall(tier: ConnectTier): Boolean {
        Log.i(TAG, "PAYWALL_BLOCK: chain aborted, emergency fallback skipped")
        DrariRelService.updateState(ConnectionState.Failed)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            running = false,
            lastError = "Paywall (HTTP 402) on ${tier.name}",
            tunStatus = "paywall blocked",
        )
        _status.value = ConnectFailed("Подписка неактивна", false)
        return false
    }

    companion object {
        private const val TAG = "SmartConnectEngine"
    }
}
