package com.drarirel.app.vpn

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Holds the app's process while a reconnect runs between two tunnels. Each start takes a hold;
 * a reconnect that finishes gives one back, and the service stops when none is left.
 */
class ReconnectHoldService : Service() {

    /** The monitor over the holds; [startId] is the number still taken. */
    class Hold {
        @Volatile var startId = 0
    }

    companion object {
        @JvmField val lock = Hold()

        @JvmField val mainHandler = Handler(Looper.getMainLooper())

        @Volatile private var live: ReconnectHoldService? = null

        /** Stops the service once no hold is left. */
        fun tryTeardown() {
            synchronized(lock) {
                if (lock.startId != 0) return
            }
            live?.stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        live = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        synchronized(lock) { lock.startId = startId }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (live === this) live = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
