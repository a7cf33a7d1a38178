package com.drarirel.app.vpn

import android.content.Context
import android.os.SystemClock

/** The service's own tunnel reading: a readable summary and whether a fresh handshake was seen. */
data class TunnelStats(val summary: String, val connected: Boolean)

/** The context the VPN service runs with; the app keeps the system's locale and configuration. */
fun wrapContext(base: Context): Context = base

/** When the current connect run began, for the timings in the logs. */
object ConnectTrace {
    @Volatile
    var startedAt = 0L
        private set

    fun begin() {
        startedAt = SystemClock.elapsedRealtime()
    }
}
