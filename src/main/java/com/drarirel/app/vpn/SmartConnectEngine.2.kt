package com.drarirel.app.vpn

import android.os.SystemClock
import android.util.Log
import connect.ConnectionProfile
import connect.EmergencyCandidate
import connect.ProfileSource
import app.connect.SmartConnectStore
import app.connect.VpnConfigRepository
import connect.protocolAllowed
import diag.parseFailure
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import app.vpn.AttemptTrace
import app.vpn.ConnectionHealth
import app.vpn.ConnectionState
import vpn.EngineStatus
import app.vpn.NetworkType
import app.vpn.ProtocolConfig
import vpn.VpnPermissionException
import app.vpn.VpnProtocol
import vpn.runGuarded

class SmartConnectEngine {
    val configRepo: VpnConfigRepository
    private val _status: MutableStateFlow<EngineStatus>

    @Volatile
    private var lastAttempt: AttemptTrace? = null

    /**
     * Last resort once the normal routes are exhausted: tries the embedded
     * emergency candidates and, if none of them connects, publishes the failure.
     */
    suspend fun emergencyThenFail(
        attempts: Ref.IntRef,
        networkType: NetworkType,
        networkVlessFailed: Ref.BooleanRef,
        emergencyActive: Ref.BooleanRef,
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        reason: String,
        statusMessage: String,
        errorText: String,
        errorDetail: String,
    ): Boolean {
        // Leave room for the emergency attempts under the overall attempt cap.
        attempts.element = minOf(attempts.element, 3)
        val entitlementCache = configRepo.entitlementCache
        // Without an active entitlement the list is empty, so tryEmergencyRoutes returns false at
        // once and the failure below is published.
        val candidates = if (!entitlementCache.hasActiveEntitlement()) {
            Log.i(
                "VpnConfigRepository",
                "Embedded emergency suppressed: no active entitlement (status=" + entitlementCache.status() + ")"
            )
            emptyList<EmergencyCandidate>()
        } else {
            configRepo.emergencyConfigProvider.candidatesFor(networkType)
        }
        val ordered = orderEmergencyCandidates(candidates, networkType, networkVlessFailed.element)
        if (tryEmergencyRoutes(
                emergencyActive, attempts, networkType, lockedProtocol, startedAt, budgetArmed,
                triedProfiles, ignoreRejections, networkVlessFailed, ordered, reason
            )
        ) {
            return true
        }
        DrariRelService.setState(ConnectionState.Failed)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            connected = false,
            lastError = errorText,
            lastErrorDetail = errorDetail,
        )
        _status.value = EngineStatus(statusMessage, false)
        return false
    }

    suspend fun tryEmergencyRoutes(
        emergencyActive: Ref.BooleanRef,
        attempts: Ref.IntRef,
        networkType: NetworkType,
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        networkVlessFailed: Ref.BooleanRef,
        candidates: List<EmergencyCandidate>,
        reason: String,
    ): Boolean {
        if (candidates.isEmpty()) return false
        Log.w("SmartConnectEngine", "EMERGENCY_FALLBACK_USED reason=$reason candidates=${candidates.size}")
        // With the flag set, tryProfile skips the 38 s budget for these attempts. The earlier
        // clamp to 3 leaves them at least 3 of the 6.
        emergencyActive.element = true
        for (candidate in candidates) {
            if (attempts.element >= 6) return false
            // Candidates that fail to resolve or lack config text or a protocol are skipped
            // without using an attempt.
            val resolved = configRepo.resolveEmergency(candidate) ?: continue
            val configText = resolved.configText ?: continue
            val protocol = resolved.protocol ?: continue
            val server = candidate.server
            val config = ProtocolConfig(
                resolved.serverId ?: server.id,
                resolved.serverName ?: server.name,
                configText,
                protocolNameToVpnProtocol(protocol),
                resolved.hints.asMap() + ("emergency" to "true"),
            )
            for (variant in profileVariants(VpnConfigRepository.profileFor(config, resolved.source), networkType)) {
                if (tryProfile(
                        lockedProtocol, startedAt, attempts, emergencyActive, budgetArmed, triedProfiles,
                        ignoreRejections, networkType, networkVlessFailed, variant
                    )
                ) {
                    return true
                }
                // Stop trying variants at the cap. The outer loop's check then returns false.
                if (attempts.element >= 6) break
            }
        }
        return false
    }

    suspend fun tryProfile(
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        attempts: Ref.IntRef,
        emergencyActive: Ref.BooleanRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        networkType: NetworkType,
        networkVlessFailed: Ref.BooleanRef,
        profile: ConnectionProfile,
        validated: Boolean = false,
    ): Boolean {
        if (!protocolAllowed(lockedProtocol, profile.config.protocol.name)) {
            Log.i(
                "SmartConnectEngine",
                "PROTOCOL_LOCK: skip ${profile.config.protocol} ${profile.name} (locked to $lockedProtocol)"
            )
            return false
        }
        val elapsed = SystemClock.elapsedRealtime() - startedAt.element
        val count = attempts.element
        val emergency = emergencyActive.element
        val armed = budgetArmed.element
        // Hard cap of 6 attempts; normal routes also share a 38 s time budget.
        if (count >= 6 || !emergency && (armed || count != 0) && elapsed >= 38000L) {
            // Log only when the time budget, not the attempt cap, caused the stop.
            if (!emergency && count < 6) {
                Log.i("SmartConnectEngine", "Normal-route budget spent (${elapsed}ms); falling through to emergency")
            }
            return false
        }
        // This runs before the rejection check, so a skipped or repeated profile name is never
        // retried in this run and uses no attempt.
        if (!triedProfiles.add(profile.name)) return false
        if (!ignoreRejections) {
            val key = SmartConnectStore.keyFor(profile.name, networkType)
            if (configRepo.smartStore.prefs.getString(key, null) == "LTE_BAD") {
                Log.i("SmartConnectEngine", "Skipping rejected ${networkType.name} profile=${profile.name}")
                return false
            }
        }
        // The rotation notice and 600 ms pause come only between attempts, never before the first.
        if (attempts.element > 0) {
            showRouteRotation(networkType, profile)
            delay(600L)
        }
        // The count rises before the attempt, so failed attempts also use up the cap.
        attempts.element++
        val health = runGuarded { attemptProfile(profile) }
        val diag = buildDiag(profile, health, networkType)
        recordAttempt(profile, health, diag)
        if (health == ConnectionHealth.Healthy) {
            acceptProfile(profile, networkType, startedAt.element, diag)
            return true
        }
        val last = lastAttempt
        // A denied VPN permission ends the whole run by throwing instead of moving to the next
        // profile. The runner is stopped first.
        if (last != null && last.failed && parseFailure(last.detail).code == "vpn_denied") {
            stopRunnerForProfile(profile)
            throw VpnPermissionException("no VPN permission")
        }
        if (health == ConnectionHealth.DeadDataPath) {
            configRepo.markDeadDataPath(networkType, profile)
        }
        // This flag is passed to orderEmergencyCandidates when the emergency candidates are
        // ordered.
        if (profile.source == ProfileSource.Network && profile.config.protocol == VpnProtocol.VLESS) {
            networkVlessFailed.element = true
        }
        // The validated flag only changes the log line. The failure path is the same.
        if (validated) {
            Log.w("SmartConnectEngine", "Validated ${networkType.name} cache rejected: ${health.describe()}")
        }
        reportFailureIfRemote(profile, health, networkType, diag)
        stopRunnerForProfile(profile)
        return false
    }

    companion object
}
