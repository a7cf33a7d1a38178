/*
 * Polls a started runner's stats every 500 ms until they show a recent handshake or 8 s pass. It
 * then turns the last reading into a Healthy or DeadHandshake verdict, with an attempt detail to
 * record. Stats are read once before any wait, so a runner that has already handshaken returns
 * without delay.
 */
package com.drarirel.app.vpn

import android.os.SystemClock
import app.connect.ServerProfile
import app.vpn.AttemptDetail
import app.vpn.ConnectionHealth
import app.vpn.ProtocolRunner
import kotlinx.coroutines.delay

/** Decides whether a started runner really reaches its server: it waits up to 8 s for a fresh handshake. */
class ConnectionHealthChecker {

    data class HealthCheck(val health: ConnectionHealth, val probe: AttemptDetail?)

    suspend fun check(runner: ProtocolRunner, profile: ServerProfile): HealthCheck {
        val started = SystemClock.elapsedRealtime()
        var stats = runner.readStats()
        /**
         * A null reading counts as no handshake. The deadline is checked before each sleep, so a
         * runner that never handshakes is read one last time up to 500 ms past 8 s.
         */
        while (stats?.hasRecentHandshake != true && SystemClock.elapsedRealtime() - started < HANDSHAKE_WAIT_MS) {
            delay(POLL_MS)
            stats = runner.readStats()
        }
        val healthy = stats?.hasRecentHandshake == true
        /**
         * When healthy, the error fields are null. On failure the cause is the stats summary, or
         * "no_stats" when there was no reading. A host without a port gives "host:0", and no host
         * leaves the endpoint null.
         */
        val detail = AttemptDetail(
            errorKind = if (healthy) null else "handshake",
            cause = if (healthy) null else stats?.summary ?: "no_stats",
            endpoint = profile.host?.let { "$it:${profile.port ?: 0}" },
            elapsedMs = SystemClock.elapsedRealtime() - started,
            bytesIn = stats?.rxBytes,
            bytesOut = stats?.txBytes,
        )
        return HealthCheck(if (healthy) ConnectionHealth.Healthy else ConnectionHealth.DeadHandshake, detail)
    }

    private companion object {
        const val HANDSHAKE_WAIT_MS = 8_000L
        const val POLL_MS = 500L
    }
}
